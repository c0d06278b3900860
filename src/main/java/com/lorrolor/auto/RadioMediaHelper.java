/*
 * Supplies radio stations to an Android media browser service: a downloaded station list and a
 * single standalone station read from preferences. loadRadioList fetches JSON, builds browsable
 * items and caches matching MediaMetadata in mRadioStations. Lookup, search, next/previous
 * navigation and the last-played index all read that cache, so until a download has parsed they
 * find nothing. List items carry a prefixed media ID in the browser, while the cached metadata
 * stores the bare stream URL. A static timer, shared by all instances, polls the playing stream's
 * title every second and pushes changes into the media session.
 */
package com.lorrolor.auto;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.music.MetadataRetriever;
import com.lorrolor.music.MusicPlayerFunctions;
import com.lorrolor.radio.RadioListFragment;
import com.soundcloud.api.Http;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioMediaHelper implements AutoMediaService.MediaSessionNavigationDelegate {
	/**
	 * Only the presence of this key matters: IsRadioMetadata and saveCurrentStation test
	 * containsKey, never the value.
	 */
	private static final String METADATA_KEY_IS_RADIO_MEDIA = "is_radio";
	private static final String STANDALONE_RADIO_STATION_ID = "radio";
	/**
	 * Prefix put before a stream URL to form the browser media ID of a list station.
	 */
	private static final String RADIO_LIST_ID_CANARY = "RADIO_LIST";
	/**
	 * Timer period in milliseconds between stream title polls.
	 */
	private static final int METADATA_INTERVAL = 1000;

	/**
	 * Static, so it spans instances; StartMetadataRetrieverTask cancels it before scheduling,
	 * which keeps at most one updater running.
	 */
	private static Timer MetadataTimer;

	private final MediaBrowserService mService;
	/**
	 * Null until the first download parses, then replaced as a whole list by loadRadioList.
	 */
	private List<MediaMetadata> mRadioStations = null;

	public RadioMediaHelper(MediaBrowserService service) {
		mService = service;
	}

	/**
	 * True for IDs built in loadRadioList, which are the prefix followed by the stream URL.
	 */
	public boolean isRadioListStation(String mediaId) {
		return mediaId.startsWith(RADIO_LIST_ID_CANARY);
	}

	/**
	 * Exact, case-sensitive match; a list ID never equals it because list IDs start with the
	 * prefix.
	 */
	public boolean isStandaloneRadioStation(String mediaId) {
		return mediaId.equals(STANDALONE_RADIO_STATION_ID);
	}

	public MediaMetadata getRadioListStation(String mediaId) {
		// Expects an ID that passed isRadioListStation; an ID shorter than the prefix makes
		// substring throw.
		String stationUrl = mediaId.substring(RADIO_LIST_ID_CANARY.length());
		// Before the station list has been downloaded no station is known, as in performSearch.
		if (mRadioStations != null) {
			for (MediaMetadata metadata : mRadioStations) {
				// Compares with the bare URL, because cached metadata stores the media ID without
				// the prefix.
				if (metadata.getDescription().getMediaId() != null
						&& metadata.getDescription().getMediaId().equals(stationUrl)) {
					return metadata;
				}
			}
		}

		return null;
	}

	public MediaMetadata getStandaloneRadioStation() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
		String radioUrl = prefs.getString("OWNER_AUDIOSTREAM", mService.getString(R.string.listenlive));
		// An empty URL, whether stored or from the resource default, means there is no standalone
		// station.
		if (radioUrl.equalsIgnoreCase("")) {
			return null;
		}
		String stationName = prefs.getString("OWNER_AUDIOSTREAMNAME", mService.getString(R.string.listenlivetitle));

		Bitmap radioIcon = null;
		// The icon is optional; a missing file, a read error or an undecodable image leaves it
		// null and the station is still built.
		if (mService.getFileStreamPath("radio_photo.jpg").exists()) {
			try (FileInputStream fis = mService.openFileInput("radio_photo.jpg")) {
				radioIcon = BitmapFactory.decodeStream(fis);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The media ID is the raw stream URL, and the marker key lets IsRadioMetadata recognise it
		// as radio.
		return new MediaMetadata.Builder()
				.putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, radioIcon)
				.putString(MediaMetadata.METADATA_KEY_TITLE, stationName)
				.putString(MediaMetadata.METADATA_KEY_ARTIST, "") //We set the title dynamically with stream metadata
				.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, radioUrl)
				.putString(METADATA_KEY_IS_RADIO_MEDIA, "true")
				.build();
	}

	public static void saveCurrentStation(Context ctx, MediaMetadata newStation) {
		// Null or non-radio metadata leaves the stored last station unchanged.
		if (newStation == null) {
			return;
		}

		if (newStation.containsKey(METADATA_KEY_IS_RADIO_MEDIA)) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			SharedPreferences.Editor editor = prefs.edit();
			// findIndexOfLastStationPlayed reads this same key to resume at this station.
			editor.putString("LAST_PLAYED_RADIO_STATION_URL",
					newStation.getString(MediaMetadata.METADATA_KEY_MEDIA_ID));
			editor.apply();
		}
	}

	public void loadRadioList(Resources resources, final MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result) {
		// Detaching lets the service return now and send the list later from the download
		// callback.
		result.detach();

		//call async method
		loadRadioList(resources, new OnRadioListLoadListener() {
			@Override
			public void onRadioListLoad(List<MediaBrowser.MediaItem> list) {
				result.sendResult(list);

			}
		});
	}

	public void loadRadioList(Resources resources, final OnRadioListLoadListener listener) {
		// The resource URL holds USERID and USERNAME placeholders filled from other string
		// resources.
		String radioListUrl = resources.getString(R.string.url_getRadioList)
				.replace("USERID", resources.getString(R.string.userid))
				.replace("USERNAME", resources.getString(R.string.username));

		RetrieveFeedTask task = new RetrieveFeedTask(
				result -> {
					try {
						JSONArray radioListJSON = RadioListFragment.parseJSON(Http.formatJSON(result));

						// The cached list is replaced only after a successful download and parse.
						// A JSONException part-way keeps the previous list, and the listener gets
						// an empty list.
						List<MediaMetadata> stations = new ArrayList<>();
						List<MediaBrowser.MediaItem> radioStations = new ArrayList<>();

						// A null parse result still replaces the cache, with an empty list, and
						// the listener gets no items.
						if (radioListJSON != null) {
							for (int i = 0; i < radioListJSON.length(); i++) {
								JSONObject subObj = radioListJSON.getJSONObject(i);
								Bundle extras = new Bundle();
								extras.putString("testExtra", "testValue");
								MediaDescription desc = new MediaDescription.Builder()
										.setTitle(subObj.getString("name"))
										.setIconUri(Uri.parse(subObj.getString("radio_image")))
										.setMediaId(RADIO_LIST_ID_CANARY + subObj.getString("streamurl"))
										.setMediaUri(Uri.parse(subObj.getString("streamurl")))
										.build();

								MediaMetadata metadata = new MediaMetadata.Builder()
										.putText(MediaMetadata.METADATA_KEY_TITLE, desc.getTitle())
										.putText(MediaMetadata.METADATA_KEY_ARTIST, "") //We set the title dynamically with stream metadata
										.putText(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI, desc.getIconUri() != null ? desc.getIconUri().toString() : "")
										.putText(MediaMetadata.METADATA_KEY_MEDIA_ID, subObj.getString("streamurl"))
										.putString(METADATA_KEY_IS_RADIO_MEDIA, "true")
										.build();

								stations.add(metadata);

								radioStations.add(new MediaBrowser.MediaItem(desc, MediaBrowser.MediaItem.FLAG_PLAYABLE));
							}
						}

						// The cache is set before the listener runs, so a callback that looks up
						// or navigates stations sees the new list.
						mRadioStations = stations;
						listener.onRadioListLoad(radioStations);

					} catch (JSONException e) {
						e.printStackTrace();
						listener.onRadioListLoad(new ArrayList<>());
					}
				},
				null,
				"",
				"",
				"radiolist.json"
		);

		task.execute(radioListUrl);
	}

	public long getRadioListAllowedPlaybackActions() {
		// The list allows skipping between stations; the standalone set below leaves out skip
		// actions.
		return PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY
				| PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
				| PlaybackState.ACTION_SKIP_TO_PREVIOUS;
	}

	public long getStanadloneRadioAllowedPlaybackActions() {
		return PlaybackState.ACTION_PLAY_FROM_MEDIA_ID | PlaybackState.ACTION_PLAY
				| PlaybackState.ACTION_PLAY_PAUSE;
	}

	/**
	 * Performs a search of the current radio list
	 *
	 * @param query Search query to execute
	 * @return The first matching station, the first station for a generic radio query, or null
	 */
	public MediaMetadata performSearch(String query) {
		// The query is matched with contains against the title lowercased in English, so a
		// lowercase query is expected: "jazz" matches "Smooth Jazz". An empty query matches the
		// first station with a title inside the loop.
		if (mRadioStations != null) {
			for (MediaMetadata metadata : mRadioStations) {
				if (metadata.getDescription().getTitle() != null && metadata.getDescription().getTitle().toString().toLowerCase(Locale.ENGLISH).contains(query)) {
					return metadata;
				}
			}

			// Fallback for a generic request: "play radio" matches no title here but contains
			// "radio", so the first station is returned.
			if (query.contains(STANDALONE_RADIO_STATION_ID) || query.isEmpty()) {
				if (mRadioStations.size() > 0) {
					return mRadioStations.get(0);
				} else {
					return null;
				}
			} else {
				return null;
			}
		}

		return null;
	}

	/**
	 * MediaSessionNavigationDelegate Methods
	 */

	@Override
	public MediaMetadata getNextTrack(MediaMetadata current, Context ctx, MediaSession session,
									  MediaPlayer player, String radioListUrl) {
		if (mRadioStations != null) {
			if (current != null) {
				// indexOf is tried first; findIndexByMediaId catches metadata that describes a
				// cached station but is not found by indexOf.
				int index = mRadioStations.indexOf(current);

				//try find it if the first search starting from index 0 returns -1
				if (index == -1) {
					index = findIndexByMediaId(current);
				}

				if (index != -1) {
					index++;
					// Wraps past the end: with 3 stations, index 2 becomes 3 and 3 % 3 picks
					// station 0. Unknown stations are returned unchanged.
					current = mRadioStations.get(index % mRadioStations.size());
				}
			}
		}

		return current;
	}

	@Override
	public MediaMetadata getPreviousTrack(MediaMetadata current, Context ctx, MediaSession session,
										  MediaPlayer player, String radioListUrl) {
		if (mRadioStations != null && current != null) {
			int index = mRadioStations.indexOf(current);

			//try find it if the first search starting from index 0 returns -1
			if (index == -1) {
				index = findIndexByMediaId(current);
			}

			// Wraps before the start: with 3 stations, index 0 moves to station 2.
			if (index == 0) {
				current = mRadioStations.get(mRadioStations.size() - 1);
			} else if (index != -1) {
				index--;
				current = mRadioStations.get(index);
			}
		}

		return current;
	}

	/**
	 * Case-insensitive comparison of media ID text; expects every cached station and current to
	 * have a media ID.
	 */
	private int findIndexByMediaId(MediaMetadata current) {
		for (int i = 0; i < mRadioStations.size(); i++) {
			if (mRadioStations.get(i).getText(MediaMetadata.METADATA_KEY_MEDIA_ID).toString()
					.equalsIgnoreCase(current.getText(MediaMetadata.METADATA_KEY_MEDIA_ID).toString())) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Returns 0, the first station, when nothing is stored or the stored URL is not in the list;
	 * reads the cache, so the list must be loaded.
	 */
	public int findIndexOfLastStationPlayed() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mService);
		String mediaId = prefs.getString("LAST_PLAYED_RADIO_STATION_URL", "");

		if (mediaId.equalsIgnoreCase("")) {
			return 0;
		}

		// The stored value is a bare stream URL, matching the media ID of cached metadata.
		for (int i = 0; i < mRadioStations.size(); i++) {
			if (mRadioStations.get(i).getText(MediaMetadata.METADATA_KEY_MEDIA_ID).toString()
					.equalsIgnoreCase(mediaId)) {
				return i;
			}
		}

		return 0;
	}

	public interface OnRadioListLoadListener {
		void onRadioListLoad(List<MediaBrowser.MediaItem> items);
	}

	public static boolean IsRadioMetadata(MediaMetadata metadata) {
		return metadata.containsKey(METADATA_KEY_IS_RADIO_MEDIA);
	}

	/**
	 * Nulling the field lets the next start create a fresh Timer, since a cancelled Timer cannot
	 * schedule again.
	 */
	public static void CancelMetadataRetrieverTask() {
		if (MetadataTimer != null) {
			MetadataTimer.cancel();
			MetadataTimer = null;
		}
	}

	public static void StartMetadataRetrieverTask(String streamUrl, MediaSession mediaSession, Context ctx) {
		CancelMetadataRetrieverTask();
		Log.d("RadioMediaHelper", "scheduling metadata retriever task...");
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			String streamImages = prefs.getString("UPDATE_SONG_IMAGE", "");
			// Image updates are enabled only when the preference is "Y", in any case.
			boolean bStreamImages = streamImages.equalsIgnoreCase("Y");

			MetadataUpdaterTask updaterTask = new MetadataUpdaterTask(streamUrl, mediaSession, bStreamImages);
			MetadataTimer = new Timer();
			// First poll after 10 ms, then every METADATA_INTERVAL ms.
			MetadataTimer.schedule(updaterTask, 10, METADATA_INTERVAL);
		} catch (MalformedURLException ex) {
			// A bad stream URL means no timer; the earlier cancel has already stopped any previous
			// polling.
			Log.e("RadioMediaHelper", "error making metadata updater task: ", ex);
		}
	}

	public static class MetadataUpdaterTask extends TimerTask {
		/**
		 * Held weakly so the timer does not keep the session alive; once it is collected, run
		 * cancels the shared timer.
		 */
		private final WeakReference<MediaSession> mSessionRef;
		private final MetadataRetriever mRetriever;
		private String previousTitle;
		private final boolean bUpdateSongImage;

		public MetadataUpdaterTask(String streamUrl, MediaSession session, boolean bUpdateSongImage) throws MalformedURLException {
			mSessionRef = new WeakReference<>(session);

			mRetriever = new MetadataRetriever();
			mRetriever.setStreamUrl(new URL(streamUrl));
			this.bUpdateSongImage = bUpdateSongImage;

			// Sentinel so the first poll counts its title as new unless the stream reports exactly
			// this text.
			previousTitle = "Initial Title Set To Force A Change";
		}

		@Override
		public void run() {
			MediaSession session = mSessionRef.get();
			if (session == null) {
				CancelMetadataRetrieverTask();
			} else {
				try {
					mRetriever.refreshMeta();
					// The title is compared after extra spaces are removed and ignoring case, so
					// spacing or case changes alone push nothing.
					String currentTitle = CommonFunctions.removeExtraSpaces(mRetriever.getStreamTitle());

					boolean newTitle = !previousTitle.equalsIgnoreCase(currentTitle);
					// Updated on every successful poll; when refreshMeta throws, this line is
					// skipped and the previous title is kept.
					previousTitle = currentTitle;

					if (newTitle) {

						if (bUpdateSongImage) {
							if (!mRetriever.getStreamTitle().equalsIgnoreCase("")) {
								// The stream title replaces the title of the current media, and
								// the description title of that media goes into the artist field.
								session.setMetadata(new MediaMetadata.Builder(MediaBrowserUtils.GetCurrentMedia())
										.putText(MediaMetadata.METADATA_KEY_ARTIST, MediaBrowserUtils.GetCurrentMedia().getDescription().getTitle())
										.putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
										.build());

								// Image lookup runs only when the raw stream title is non-empty.
								MusicPlayerFunctions.updateSongImage(currentTitle, null, true, null, null, false, session, null);
							} else {
								session.setMetadata(new MediaMetadata.Builder(MediaBrowserUtils.GetCurrentMedia())
										.putText(MediaMetadata.METADATA_KEY_ARTIST, MediaBrowserUtils.GetCurrentMedia().getDescription().getTitle())
										.putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
										.build());
							}
						} else {
							session.setMetadata(new MediaMetadata.Builder(MediaBrowserUtils.GetCurrentMedia())
									.putText(MediaMetadata.METADATA_KEY_ARTIST, MediaBrowserUtils.GetCurrentMedia().getDescription().getTitle())
									.putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle)
									.build());
						}

					}
				} catch (IOException ex) {
					// An I/O failure is logged and polling continues on the next tick.
					Log.e("RadioMediaHelper", "Error retrieving stream metadata: ", ex);
				}
			}
		}
	}

}
