/*
 * Process-wide holder for the blog list shown by BlogsFragment and paged through by BlogActivity.
 * The six arrays are parallel: BlogsFragment replaces them all together with arrays of one size,
 * so a row position indexes the id, title, link, date, description and picture of the same post.
 * selectionIndex is the post tapped in the list (BlogActivity's first page), currentIndex the
 * post on screen (set as pages are selected, read by the share action), and itemInView the post
 * whose picture was tapped (read by BlogPhotoActivity). Fields are plain and unsynchronized.
 */
package com.lorrolor;

public class FeedAccount {

	private static FeedAccount ourInstance = new FeedAccount();

	public static FeedAccount getInstance() {
		return ourInstance;
	}

	private String[] itemIDArray;
	private String[] titleArray;
	private String[] linkArray;
	private String[] dateArray;
	private String[] descriptionArray;
	private String[] picArray;

	private int selectionIndex = 0;
	private int currentIndex = 0;
	private int itemInView = 0;

	/**
	 * Title of the blog tab, used as BlogActivity's action bar title.
	 */
	private String blogTitle = "";

	private FeedAccount() {
	}

	public String[] getItemIDArray() {
		return itemIDArray;
	}

	public void setItemIDArray(String[] itemIDArray) {
		this.itemIDArray = itemIDArray;
	}

	public String[] getTitleArray() {
		return titleArray;
	}

	public void setTitleArray(String[] titleArray) {
		this.titleArray = titleArray;
	}

	public String[] getLinkArray() {
		return linkArray;
	}

	public void setLinkArray(String[] linkArray) {
		this.linkArray = linkArray;
	}

	public String[] getDateArray() {
		return dateArray;
	}

	public void setDateArray(String[] dateArray) {
		this.dateArray = dateArray;
	}

	public String[] getDescriptionArray() {
		return descriptionArray;
	}

	public void setDescriptionArray(String[] descriptionArray) {
		this.descriptionArray = descriptionArray;
	}

	public String[] getPicArray() {
		return picArray;
	}

	public void setPicArray(String[] picArray) {
		this.picArray = picArray;
	}

	public int getSelectionIndex() {
		return selectionIndex;
	}

	public void setSelectionIndex(int selectionIndex) {
		this.selectionIndex = selectionIndex;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public int getItemInView() {
		return itemInView;
	}

	public void setItemInView(int itemInView) {
		this.itemInView = itemInView;
	}

	public String getBlogTitle() {
		return blogTitle;
	}

	public void setBlogTitle(String blogTitle) {
		this.blogTitle = blogTitle;
	}
}
