/*
 * Process-wide holder for the blog categories list: parallel arrays of category ids and titles,
 * so that position n of the categories tab gives BlogsFragment the id and title of one category,
 * and the index of the category chosen. Fields are plain and unsynchronized.
 */
package com.lorrolor.categories;

public class FeedAccount {

    private static FeedAccount ourInstance = new FeedAccount();

    public static FeedAccount getInstance() {
        return ourInstance;
    }

    private String[] itemIDArray;
    private String[] titleArray;
    private int selectionIndex = 0;

    private FeedAccount() {
    }

    public String[] getItemIDArray() { return itemIDArray; }
    public void setItemIDArray(String[] itemIDArray) { this.itemIDArray = itemIDArray; }

    public String[] getTitleArray() { return titleArray; }
    public void setTitleArray(String[] titleArray) { this.titleArray = titleArray; }

    public int getSelectionIndex() { return selectionIndex; }
    public void setSelectionIndex(int selectionIndex) { this.selectionIndex = selectionIndex; }
}
