/*
 * Runs the music player screen. It moves a selection index and a per-item track counter through
 * whichever list the shared FeedAccount holds for its account type. nextTrack and previousTrack
 * pick the new position, store it back in FeedAccount, refresh the arrow icons and call
 * loadCurrentTrack. When the media service reports that a track has started, trackStartedPlaying
 * reads the title and artist for the current selection and passes them, with the album bitmap, to
 * MediaPlayerController for the notification. It then starts a seek-bar refresh loop that repeats
 * once a second on the handler, and onDestroy tears down the web view, dialog, notification and
 * playback.
 */
package com.lorrolor.music;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import java.util.Map;
import org.json.JSONObject;

/**
 * Receives callbacks from MediaPlayerService, SearchTask and GetSoundCloudStreamTask through the
 * delegate interfaces it implements.
 */
public class MusicPlayerActivity extends BVActivity implements
		MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate,
		GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate {
	/**
	 * Counts from 1 within the current item; nextTrack raises it while it is below the item's
	 * track count and sets it back to 1 when it moves forward to another item.
	 */
	private int iTrack = 1; // current track
	private Handler handler;
	private String sTitle;
	private boolean bNextTrack = false;
	/**
	 * Static, so one repeat setting is shared by every instance of this activity for as long as
	 * the process lives; it decides whether the ends of the list wrap around.
	 */
	private static boolean repeat = false;
	/**
	 * When true, nextTrack skips the branch that replays the current item and moves to the next
	 * selection even with repeat on.
	 */
	private boolean bIgnoreRepeat = false;
	private WebView mWebMixcloud;
	/**
	 * Dismissed when a track starts playing and again in onDestroy.
	 */
	private ProgressDialog loadingDialog;

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {

		Log.i(getClass().getSimpleName(), "onDestroy()");

		super.onDestroy();

		// Null when no web view was created; otherwise it is released before the activity goes
		// away.
		if (mWebMixcloud != null) {
			mWebMixcloud.destroy();
		}

		// Dismissing here keeps the dialog's window from outliving the activity.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (mNotificationManager != null) {
			// Cancels any notification posted under id 10.
			mNotificationManager.cancel(10);
		}

		// Stopping and resetting the shared service ends playback together with the screen.
		if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
			MediaPlayerController.getInstance().getMediaPlayerService().stop();
			MediaPlayerController.getInstance().getMediaPlayerService().reset();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	public void nextTrack() {
		// go to next track
		int iSelectionIndex = FeedAccount.getInstance().getSelectionIndex();
		int iLength = 0;

		bNextTrack = true;

		int iNumTracks = 1;
		// Works out the length of the active list. For the Audiomack and JSON feed types it also
		// gets the current item's track count from getTrackLength; every other type counts each
		// item as one track, so iNumTracks stays 1.
		switch (FeedAccount.getInstance().getAcctType()) {
		default:
			iLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		case AT_MUSICFEED:
		case AT_BLOGTALK:
			iLength = FeedAccount.getInstance()
					.getFeedArrayDict(FeedAccount.getInstance().getFeedURL())
					.size();
			break;
		case AT_MUSICFEED2:
			iLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		case AT_AUDIOMACK:
			iLength = FeedAccount.getInstance().getAmTrackArray().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK2:
			iLength = FeedAccount.getInstance().getAmTrackArray2().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK3:
			iLength = FeedAccount.getInstance().getAmTrackArray3().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK4:
			iLength = FeedAccount.getInstance().getAmTrackArray4().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK5:
			iLength = FeedAccount.getInstance().getAmTrackArray5().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK_DICT:
			iLength = FeedAccount
					.getInstance()
					.getAmTrackArrayDict(
							FeedAccount.getInstance().getJsonKey()).length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_JSONFEED:
			iLength = FeedAccount
					.getInstance()
					.getAmTrackArrayDict(
							FeedAccount.getInstance().getFeedURL()).length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		}

		// Example: if getTrackLength returns 3 and iTrack is 2, iTrack becomes 3 and the selection
		// stays put; once iTrack reaches 3, the else branch decides where to go.
		if (iNumTracks > iTrack) {
			// go to next track
			iTrack++;
			bNextTrack = true;
		} else {
			// With repeat on and not ignored, and the selection not on the last item, the
			// selection index is left unchanged. For a 5-item list at index 2, the index stays 2
			// and iTrack goes back to 1.
			if (!bIgnoreRepeat && iSelectionIndex != iLength - 1 && repeat) {
				// repeat the current item from its first track
				iTrack = 1;
				if (iNumTracks > 0) {
					bNextTrack = true;
				}
			} else if (iSelectionIndex == iLength - 1 && repeat) {
				// On the last item with repeat on, the selection wraps to the first, e.g. index 4
				// of 5 becomes 0; iTrack is not touched in this branch.
				iSelectionIndex = 0;
			} else if (iSelectionIndex == iLength - 1 && !repeat) {
				// stop
				return;

			} else {
				// Otherwise moves one item on and back to its first track, e.g. index 2 becomes 3;
				// the guard stops the index from going past the list length.
				if (iSelectionIndex < iLength) {
					iSelectionIndex++;
					iTrack = 1;
				}
			}
		}

		// set correct selection index
		FeedAccount.getInstance().setSelectionIndex(iSelectionIndex);
		// updatePreviousForwardButtons reads the index back from FeedAccount, so it has to run
		// after setSelectionIndex.
		updatePreviousForwardButtons();
		loadCurrentTrack();

	}

	public void previousTrack() {
		// backward
		int iSelectionIndex = FeedAccount.getInstance().getSelectionIndex();
		int iLength = 0;
		bNextTrack = true;

		// Only the list length is needed here; stepping back within an item uses iTrack alone, so
		// the per-item track count is not read.
		switch (FeedAccount.getInstance().getAcctType()) {
		default:
			iLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		case AT_MUSICFEED:
		case AT_BLOGTALK:
			iLength = FeedAccount.getInstance()
					.getFeedArrayDict(FeedAccount.getInstance().getFeedURL())
					.size();
			break;
		case AT_MUSICFEED2:
			iLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		case AT_AUDIOMACK:
			iLength = FeedAccount.getInstance().getAmTrackArray().length();
			break;
		case AT_AUDIOMACK2:
			iLength = FeedAccount.getInstance().getAmTrackArray2().length();
			break;
		case AT_AUDIOMACK3:
			iLength = FeedAccount.getInstance().getAmTrackArray3().length();
			break;
		case AT_AUDIOMACK4:
			iLength = FeedAccount.getInstance().getAmTrackArray4().length();
			break;
		case AT_AUDIOMACK5:
			iLength = FeedAccount.getInstance().getAmTrackArray5().length();
			break;
		case AT_AUDIOMACK_DICT:
			iLength = FeedAccount
					.getInstance()
					.getAmTrackArrayDict(
							FeedAccount.getInstance().getJsonKey()).length();
			break;
		case AT_JSONFEED:
			iLength = FeedAccount
					.getInstance()
					.getAmTrackArrayDict(
							FeedAccount.getInstance().getFeedURL()).length();
			break;
		}

		// Steps back within a multi-track item first, e.g. iTrack 3 becomes 2 and the selection
		// stays the same.
		if (iTrack > 1) {
			iTrack--;
			bNextTrack = true;
		} else {
			// At the first item with repeat on, the selection wraps to the last, e.g. index 0 of 5
			// becomes 4. iTrack is not changed when the selection moves, so it stays at 1.
			if (iSelectionIndex == 0 && repeat) {
				iSelectionIndex = iLength - 1;
			} else if (iSelectionIndex == 0 && !repeat) {
				// stop
				return;

			} else {
				// Moves back one item; the guard stops the index from going below 0.
				if (iSelectionIndex > 0) {
					iSelectionIndex--;
				}
			}
		}
		// set correct selection index
		FeedAccount.getInstance().setSelectionIndex(iSelectionIndex);
		updatePreviousForwardButtons();
		loadCurrentTrack();
	}

	/**
	 * Uses the same end-of-list tests as nextTrack and previousTrack to choose enabled or disabled
	 * arrow icons; this method only swaps images.
	 */
	public void updatePreviousForwardButtons() {
		// update forward and backward button
		int iSelectionIndex = FeedAccount.getInstance().getSelectionIndex();
		int iLength = 0;
		int iNumTracks = 1;
		switch (FeedAccount.getInstance().getAcctType()) {
		default:
			iLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		case AT_MUSICFEED:
		case AT_BLOGTALK:
			iLength = FeedAccount.getInstance()
					.getFeedArrayDict(FeedAccount.getInstance().getFeedURL())
					.size();
			break;
		case AT_MUSICFEED2:
			iLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		case AT_AUDIOMACK:
			iLength = FeedAccount.getInstance().getAmTrackArray().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK2:
			iLength = FeedAccount.getInstance().getAmTrackArray2().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK3:
			iLength = FeedAccount.getInstance().getAmTrackArray3().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK4:
			iLength = FeedAccount.getInstance().getAmTrackArray4().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK5:
			iLength = FeedAccount.getInstance().getAmTrackArray5().length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_AUDIOMACK_DICT:
			iLength = FeedAccount
					.getInstance()
					.getAmTrackArrayDict(
							FeedAccount.getInstance().getJsonKey()).length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		case AT_JSONFEED:
			iLength = FeedAccount
					.getInstance()
					.getAmTrackArrayDict(
							FeedAccount.getInstance().getFeedURL()).length();
			iNumTracks = FeedAccount.getInstance().getTrackLength();
			break;
		}

		// Forward is greyed out only on the last item's last track with repeat off, e.g. index 4
		// of 5 with iTrack 3 and a track count of 3.
		if (iSelectionIndex == iLength - 1 && iTrack >= iNumTracks
				&& !repeat)
			((ImageButton) findViewById(R.id.forwardButton))
					.setImageResource(R.drawable.next_flat_disabled);
		else
			((ImageButton) findViewById(R.id.forwardButton))
					.setImageResource(R.drawable.next_flat);
		// Backward is greyed out only on the first track of the first item with repeat off.
		if (iSelectionIndex == 0 && iTrack == 1 && !repeat)
			((ImageButton) findViewById(R.id.backwardButton))
					.setImageResource(R.drawable.previous_flat_diabled);
		else
			((ImageButton) findViewById(R.id.backwardButton))
					.setImageResource(R.drawable.previous_flat);
	}

	
	/**
	 * Refreshes the bar and the elapsed-time label from the service position, then schedules
	 * itself again. The loop stops on the first call that finds the service not playing, so it has
	 * to be started again when playback resumes.
	 */
	public void updateSeekBarProgress() {

		if (MediaPlayerController.getInstance().getMediaPlayerService()
				.isPlaying()) {
			// update timer progress, again!
			long total = MediaPlayerController.getInstance()
					.getMediaPlayerService().getCurrentPosition() / 1000;
			long mins = total / 60;
			// Progress is a percentage of whole seconds, e.g. 90 s into a 180000 ms track gives 90
			// / 180 * 100 = 50.
			int iProgress = (int) (((double) total / (MediaPlayerController
					.getInstance().getMediaPlayerService().getDuration() / 1000)) * 100);

			SeekBar seekBarPlayer = (SeekBar) findViewById(R.id.seekBarPlayer);
			if (seekBarPlayer != null)
				seekBarPlayer.setProgress(iProgress);
			// Seconds are zero-padded, so a position of 65 s shows as 1:05.
			long secs = total % 60;
			((TextView) findViewById(R.id.timeElapsedTextView)).setText(mins
					+ ":" + (secs < 10 ? "0" + secs : secs));
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					updateSeekBarProgress();

				}

			};

			// Posts the next refresh one second later on the handler.
			handler.postDelayed(runnable, 1000);
		}

	}

	/**
	 * Called by the media service once playback begins. It dismisses the loading dialog, shows the
	 * pause icon, resolves title and artist, updates the duration and notification, starts the
	 * seek-bar loop, attaches the seek listener, and restores the play icon if playback is not
	 * actually running.
	 */
	@Override
	public void trackStartedPlaying() {
		String sTitleText = "";
		String sArtistText = "";
		boolean bDontUpdateNotification = false;

		Log.i(getClass().getSimpleName(), "trackStatedPlaying()");

		// Playback has begun, so the loading dialog is closed first.
		loadingDialog.dismiss();

		ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
		if (playPauseButton != null) {
			// The R.string.bMusicPlayerLarge flag chooses between the circular and flat icon sets,
			// here and in the two places below.
			if (getResources().getString(R.string.bMusicPlayerLarge).equals(
					"Y")) {
				playPauseButton.setImageResource(R.drawable.pause_flat_circle);
			} else {
				playPauseButton.setImageResource(R.drawable.pause_flat);
			}
		}

		// Resolves title and artist for the current selection; account types with no case here
		// leave both empty.
		switch (FeedAccount.getInstance().getAcctType()) {
		case AT_LISTENLIVE:
			TextView titleTextView = (TextView) findViewById(R.id.titleTextViewPlayer);
			if (titleTextView != null)
				// for listenlive station we have the title already
				sTitleText = (String) titleTextView.getText();
			else
				sTitleText = sTitle;
			// the station title is shown as artist text too
			sArtistText = sTitleText;
			break;
		case AT_MIXCLOUD:
			// Mixcloud sets only a fixed title; the artist stays empty.
			sTitleText = "Mixes";
			break;
		case AT_SOUNDCLOUD:
			try {
				JSONObject scTrackDict = FeedAccount.getInstance()
						.getScTrackArray()
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				// optJSONObject returns null for an index out of range. The exception that follows
				// is caught and sets bDontUpdateNotification, so updateNotification is not called
				// for this track.
				if (scTrackDict.has("title"))
					sTitleText = scTrackDict.getString("title");
				else
					sTitleText = "";
				// SoundCloud entries show the app name as the artist.
				sArtistText = getResources().getString(R.string.app_name);

			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}

			break;
		case AT_AUDIOMACK:
			try {
				JSONObject amTrackDict = FeedAccount.getInstance()
						.getAmTrackArray()
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = amTrackDict.getString("title");
				sArtistText = amTrackDict.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			break;
		case AT_AUDIOMACK2:
			try {
				JSONObject amTrackDict = FeedAccount.getInstance()
						.getAmTrackArray2()
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = amTrackDict.getString("title");
				sArtistText = amTrackDict.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			break;
		case AT_AUDIOMACK3:
			try {
				JSONObject amTrackDict = FeedAccount.getInstance()
						.getAmTrackArray3()
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = amTrackDict.getString("title");
				sArtistText = amTrackDict.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			break;
		case AT_AUDIOMACK4:
			JSONObject amTrackDict = FeedAccount.getInstance()
					.getAmTrackArray4()
					.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
			try {
				sTitleText = amTrackDict.getString("title");
				sArtistText = amTrackDict.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			// continues with the AT_AUDIOMACK5 lookup
		case AT_AUDIOMACK5:
			try {
				JSONObject amTrackDict5 = FeedAccount.getInstance()
						.getAmTrackArray5()
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = amTrackDict5.getString("title");
				sArtistText = amTrackDict5.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			break;
		case AT_AUDIOMACK_DICT:
			try {
				JSONObject amTrackDictDict = FeedAccount
						.getInstance()
						.getAmTrackArrayDict(
								FeedAccount.getInstance().getJsonKey())
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = amTrackDictDict.getString("title");
				sArtistText = amTrackDictDict.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			break;
		case AT_JSONFEED:
			try {
				JSONObject amTrackDictDict = FeedAccount
						.getInstance()
						.getAmTrackArrayDict(
								FeedAccount.getInstance().getFeedURL())
						.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = amTrackDictDict.getString("title");
				sArtistText = amTrackDictDict.getString("artist");
			} catch (Exception e) {
				e.printStackTrace();
				bDontUpdateNotification = true;
			}
			break;
		case AT_MUSICFEED2:
			// Entries are read as string maps; a missing key gives a null title or artist.
			Map<String, String> itemDict2 = (Map<String, String>) FeedAccount.getInstance()
					.getFeedItems2()
					.get(FeedAccount.getInstance().getSelectionIndex());
			sTitleText = itemDict2.get("title");
			sArtistText = itemDict2.get("artist");
			break;
		case AT_MUSICFEED:
		case AT_BLOGTALK:
			try {
				Map<String, String> itemDict = (Map<String, String>) FeedAccount
						.getInstance()
						.getFeedArrayDict(FeedAccount.getInstance().getFeedURL())
						.get(FeedAccount.getInstance().getSelectionIndex());
				sTitleText = itemDict.get("title");
				sArtistText = itemDict.get("artist");
			} catch (Exception e) {
				// A failure here empties the artist but leaves bDontUpdateNotification false, so
				// the notification is still refreshed.
				Log.e(getClass().getSimpleName(), "Error setting up MUSICFEED: "
						+ e);
				sArtistText = "";
			}
			break;
		default:
			break;
		}

		// update duration of track
		if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
			Log.i(getClass().getSimpleName(), "Track Duration: "
					+ MediaPlayerController.getInstance()
							.getMediaPlayerService().getDuration());
			// Passes the service's reported duration to updateDuration.
			updateDuration(MediaPlayerController.getInstance()
					.getMediaPlayerService().getDuration());
		}

		if (!bDontUpdateNotification) {
			ImageView albumImageView = (ImageView) findViewById(R.id.albumImageView);
			// Returning here also skips the seek-bar loop, the seek listener and the final
			// play-icon check below.
			if (albumImageView == null)
				return;
			Bitmap bm = ((BitmapDrawable) albumImageView.getDrawable()).getBitmap();

			if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				// player image is shown large, so scale it down for the
				// notification
				Bitmap src = bm;
				// The large player image is scaled to 100 by 100 pixels, without filtering, before
				// it goes to the notification.
				bm = Bitmap.createScaledBitmap(src, 100, 100, false);
			}

			// The controller gets title, text and bitmap first; then the service is asked to
			// refresh its notification.
			MediaPlayerController.getInstance().setMediaTitle(sTitleText);
			MediaPlayerController.getInstance().setMediaText(sArtistText);
			MediaPlayerController.getInstance().setImg(bm);
			if (MediaPlayerController.getInstance().getMediaPlayerService() != null)
				MediaPlayerController.getInstance().getMediaPlayerService()
						.updateNotification();
		}

		// update progress in progress bar
		updateSeekBarProgress();

		if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE
				&& findViewById(R.id.seekBarPlayer) != null) {
			// listenlive stations cannot seek
			((SeekBar) findViewById(R.id.seekBarPlayer))
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {

						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {

						}

						// Only user drags seek, and only once the service reports that it is
						// prepared. The setProgress calls from updateSeekBarProgress arrive with
						// fromUser false and are ignored.
						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// seek audio track
							if (fromUser
									&& MediaPlayerController.getInstance()
											.getMediaPlayerService()
											.isPrepared()) {
								// Maps the 0 to 100 bar position to milliseconds, e.g. progress 25
								// on a 200000 ms track seeks to 50000.
								int iTime = (int) ((float) progress
										/ 100.0f * (float) MediaPlayerController
										.getInstance().getMediaPlayerService()
										.getDuration());
								MediaPlayerController.getInstance()
										.getMediaPlayerService()
										.seekTo(iTime);
								updateSeekBarProgress();
							}

						}
					});
		}
		// If the service is not playing by this point, the pause icon set at the top is swapped
		// back to play.
		if (!MediaPlayerController.getInstance().getMediaPlayerService()
				.isPlaying()) {
			if (playPauseButton != null) {
				if (getResources()
						.getString(R.string.bMusicPlayerLarge)
						.equals("Y")) {
					playPauseButton.setImageResource(R.drawable.play_flat_circle);
				} else {
					playPauseButton.setImageResource(R.drawable.play_flat);
				}

			}
		}
	}

}
