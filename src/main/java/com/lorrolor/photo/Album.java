/*
 * One photo album as read from the album XML (an ALBUM element and its PIC children), or the
 * single album built from the owner's Instagram feed. Albums sort newest first by their datetime
 * (seconds; the Instagram album carries the largest int so it comes first), photos by their id,
 * which for Instagram is the position in the feed.
 */
package com.lorrolor.photo;

import java.util.ArrayList;
import java.util.List;

public class Album implements Comparable<Album> {

	public String albumID;
	public String albumName;
	public String albumDesc;
	public String albumDateTime;
	/**
	 * photoID of the picture shown for the album in the gallery list.
	 */
	public String albumDefaultImageID;
	public List<Photo> photoList = new ArrayList<>();

	/**
	 * The photo named by albumDefaultImageID, or the first photo when none matches; null for an
	 * empty album.
	 */
	public Photo defaultPhoto() {
		for (Photo photo : photoList) {
			if (photo.photoID != null && photo.photoID.equals(albumDefaultImageID)) {
				return photo;
			}
		}
		return photoList.isEmpty() ? null : photoList.get(0);
	}

	@Override
	public int compareTo(Album other) {
		return compareNumbers(other.albumDateTime, albumDateTime);
	}

	/**
	 * Compares as numbers when both parse, otherwise as text; a missing value sorts first.
	 */
	static int compareNumbers(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		try {
			return Long.compare(Long.parseLong(a.trim()), Long.parseLong(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}

	public static class Photo implements Comparable<Photo> {
		public String photoDir;
		public String photoID;
		/**
		 * Address of the full-size picture.
		 */
		public String photoURL;
		public String photoDateTime;
		public String photoTitle;
		public boolean instagramPhoto = false;

		/**
		 * Address to load for the grid and list thumbnails. The feeds give one address per
		 * picture, so this is the picture itself.
		 */
		public String getThumbURL() {
			return photoURL;
		}

		@Override
		public int compareTo(Photo other) {
			return compareNumbers(photoID, other.photoID);
		}
	}
}
