/*
 * Loads the selected track into the music player screen and starts playback through
 * MediaPlayerService, choosing the data source by the player account type held in the FeedAccount
 * singleton. RSS-style feeds, JSON track arrays, live radio streams and Mixcloud embeds each fill
 * the title, artist, artwork, duration and description views. Each then either starts the service
 * with a stream URL or local file path, or asks an async task for a stream URL whose result comes
 * back through one of the delegate interfaces. After that the same call wires the play/pause,
 * skip, repeat, speed and buy/download buttons to the current track. It needs activity and
 * loadingDialog set beforehand and must run on a thread with a Looper, since it builds a Handler
 * and touches views.
 */
package com.lorrolor.music;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.RetrieveFeedTask;
import com.lorrolor.SearchTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the delegate for the player service, the related-music search and the stream, download
 * and token tasks, so every asynchronous result started from loadCurrentTrack comes back to this
 * same object.
 */
public class MusicPlayerFunctions implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate, GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate, DownloadFileTask.DownloadFileTaskDelegate, GetSoundCloudStreamTask.GetSoundCloudStreamTaskDelegate
{
	/**
	 * Host screen whose views are looked up by id throughout; loadCurrentTrack does nothing while
	 * it is null.
	 */
	private BVActivity activity;
	/**
	 * Static, so the repeat setting is shared by every instance and outlives the screen that
	 * toggled it; only the repeat button flips it.
	 */
	private static boolean repeat;
	private String sArtist, sPermalink, sTitle, sDownloadURL;
	/**
	 * Shown before a network lookup and dismissed on every error path below; it must be non-null
	 * before loadCurrentTrack runs, since no null check guards it.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * One-based position inside a playlist's "tracks" array; the playlist branch subtracts one to
	 * index the array, so the default 1 selects element 0.
	 */
	private int iTrack = 1;
	private Handler handler;
	/**
	 * bNextTrack forces a fresh load even when the current selection is already playing or paused;
	 * bIgnoreRepeat is raised by the forward button. Both are cleared whenever a new track
	 * actually loads.
	 */
	private boolean bNextTrack = false, bIgnoreRepeat = false;
	/**
	 * Id of the track being played, used to build local file names and to decide whether the
	 * download button shows a trash or download icon.
	 */
	private String currentTrackId = "";
	private boolean bAutoDownload = false;
	/**
	 * Gates the 30-second skip, 15-second rewind and playback-speed controls; nothing in this
	 * method sets it.
	 */
	private boolean isAudioSourcePodcast = false;
	/**
	 * Cleared each time a live stream loads and passed whole to RecentlyPlayedActivity as an
	 * intent extra, which works because HashMap is Serializable.
	 */
	private HashMap<Long, RecentlyPlayedModel> recentlyPlayedMap = new HashMap<>();
	/**
	 * Held in a field because its WebViewClient and WebChromeClient keep reacting after
	 * loadCurrentTrack has returned.
	 */
	private WebView mWebMixcloud;
	
	

	/**
	 * Fills the player for FeedAccount's current player selection and starts audio, or, if the
	 * service already plays or has paused the current selection and bNextTrack is not set, hands
	 * the screen to setPlayerContent instead of restarting it. Error paths show a dialog, dismiss
	 * loadingDialog and return before the button wiring at the end.
	 */
	public void loadCurrentTrack()
	{
		// Nothing can be looked up or started without the screen, so the call is a no-op rather
		// than a crash.
		if(activity == null)
		{
			return;
		}
		
		// Runs before the delegate is registered, so the controls exist before any service
		// callback could reach them.
		setPlayerControls();
		
		// Registers this object for service callbacks; the play/pause listener later checks
		// isCurrentDelegate against this same object.
		MediaPlayerController.getInstance().setDelegate(this);
		
		// Read once here and captured by the image-download callbacks below, which is why it is a
		// local that is never reassigned.
		boolean bBlurredBackground = activity.getResources().getString(R.string.blurredBackground).equalsIgnoreCase("Y");
		
		File file;

		// The owner preference can enable the mini player even when the bMiniPlayer resource is
		// off; every mini-player update below checks both.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String allowMiniPlayer = sharedPreferences.getString("OWNER_MINI_PLAYER", "");
		// Normalised to "" so the many equalsIgnoreCase calls on it cannot throw.
		if(allowMiniPlayer == null) allowMiniPlayer = "";

		// The switch below on the account type would throw a NullPointerException on a null enum,
		// so a missing type ends here with a dialog whose OK collapses the mini player.
		if(FeedAccount.getInstance().getAcctTypePlayer() == null)
		{
			new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
					.setTitle("Error").setMessage("Please reload the track.").setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							collapseMiniPlayer();
						}
					}).show();
			loadingDialog.dismiss();
			return;
		}

		if(activity.getResources().getString(R.string.bDarkTheme).equals("Y"))
		{
			Log.v(this.getClass().getSimpleName(), "Set Dark Theme");
			LinearLayout mainFrame = activity.findViewById(R.id.descFrame);
			mainFrame.setBackgroundColor(Color.BLACK);
		}
		
		// Index into whichever track list the account type selects; every branch except live radio
		// reads it.
		final int selectionIndex = FeedAccount.getInstance().getSelectionIndexPlayer();
		
		// The no-argument Handler binds to the calling thread's Looper, so this method has to be
		// called from a Looper thread such as the main thread.
		this.handler = new Handler();
		
		this.bAutoDownload = false;

		// Reuses the running playback when the user is only reopening the player; the service is
		// queried three times, so all three calls must see the same service instance.
		if(!bNextTrack && MediaPlayerController.getInstance().getMediaPlayerService() != null && (MediaPlayerController.getInstance().getMediaPlayerService().isCurrentSelectionPlaying() || MediaPlayerController.getInstance().getMediaPlayerService().isCurrentSelectionPaused()))
		{
			setPlayerContent();
		}
		else
		{
			// A fresh load consumes both flags, so a later reopen of the same track does not
			// restart it and a user skip does not leak into the next automatic advance.
			bNextTrack = false;
			bIgnoreRepeat = false;

			switch(FeedAccount.getInstance().getAcctTypePlayer())
			{
				// RSS-style feeds, where each item is a string map with keys such as "title",
				// "guid", "media:url" and "itunes:duration".
				case AT_BLOGTALK:
				case AT_MUSICFEED:
				case AT_MUSICFEED2:
				{
					
					// Shown unconditionally for these feeds, because the local-file check used by
					// the JSON branch is not done here.
					loadingDialog.show();
					
					if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
					{
						((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
					}
					
					// AT_MUSICFEED2 keeps its items and URL apart from the primary feed; the URL
					// chosen here later decides how the duration string is parsed.
					List<Map<String, String>> feedDict;
					String feedURL;
					if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2)
					{
						feedDict = FeedAccount.getInstance().getFeedItems2();
						feedURL = FeedAccount.getInstance().getFeedURL2();
					}
					else
					{
						feedDict = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL());
						feedURL = FeedAccount.getInstance().getFeedURL();
					}
					
					// selectionIndex must be a valid list index; this lookup sits outside the try
					// below, so an out-of-range index propagates out of the method instead of
					// showing the error dialog.
					Map<String, String> selDict = feedDict.get(selectionIndex);
					
					String sTitle = selDict.get("title");
					
					((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setText(sTitle);

					if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
					{
						((TextView)activity.findViewById(R.id.miniPlayerSongName)).setText(sTitle);
					}
					
					try
					{
						String sId = selDict.get("guid");
						String sTrackId;
						if(sId != null)
						{
							// Keeps only the digits of the guid to form a file-name-friendly id;
							// for example "track-12a34" becomes "1234", and a missing guid gives
							// "".
							sTrackId = sId.replaceAll("[\\D]", "");
						}
						else
						{
							sTrackId = "";
						}
						
						currentTrackId = sTrackId;
						
						ImageView albumImageView = activity.findViewById(R.id.albumImageView);
						FileInputStream fis = null;
						boolean bImageFound = false;
						// Cached artwork lives in the app's private files directory as
						// <trackId>.jpg; only when that file is absent or cannot be decoded is the
						// image downloaded.
						file = activity.getFileStreamPath(sTrackId + ".jpg");
						
						//try to load album image from local file
						if(file.exists())
						{
							// An OutOfMemoryError or IOException while decoding leaves bImageFound
							// false, so the code falls back to the network image instead of
							// failing the load.
							try
							{
								fis = new FileInputStream(file);
								Bitmap bmp = BitmapFactory.decodeStream(fis);
								albumImageView.setImageBitmap(bmp);

								if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
								{
									((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageBitmap(bmp);
								}
							
								bImageFound = true;
							}
							catch(OutOfMemoryError o)
							{
								o.printStackTrace();
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							finally
							{
								// Closes the stream on every path, including after a failed
								// decode.
								try
								{
									if(fis != null)
									{
										fis.close();
									}
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
						
						if(!bImageFound)
						{
							// The episode's own itunes:image:href wins; the feed-level image is
							// the fallback, and with neither the default album image set earlier
							// stays.
							String sImageURL = null;

							sImageURL = selDict.get("itunes:image:href");
							
							//If not set for this episode, use feed image
							if(sImageURL == null)
								sImageURL = FeedAccount.getInstance().getFeedImageURL();
							
							if(sImageURL != null)
							{
								// The large layout swaps "-large" for "-crop" in the URL, so an
								// address ending in "-large.jpg" is requested as "-crop.jpg"; URLs
								// without that text are unchanged.
								if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
									sImageURL = sImageURL.replace("-large", "-crop");
								
								Log.i(this.getClass().getSimpleName(), "Download Image: " + sImageURL);
								
								// On completion the album view's height is set to its width to
								// keep it square, and the bitmap is copied to the mini player.
								DownloadImageTask dlImageTask = new DownloadImageTask(albumImageView, new DownloadImageTask.DownloadImageDelegate()
								{
									@Override
									public void imageDownloadFinished(ImageView imageView, Bitmap image)
									{
										ImageView imageView1 = activity.findViewById(R.id.albumImageView);
										int width = imageView1.getWidth();
										imageView1.getLayoutParams().height = width;

										// The outer allowMiniPlayer is reassigned above, so it is
										// not effectively final and cannot be captured by this
										// anonymous class; the preference is read again here
										// instead.
										SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
										String allowMiniPlayer = sharedPreferences.getString("OWNER_MINI_PLAYER", "");
										if(allowMiniPlayer == null) allowMiniPlayer = "";
										if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
										{
											((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageBitmap(image);
										}
									}
								});
								
								dlImageTask.execute(new String[] { sImageURL } );
							}
						}

						// Artist falls back from itunes:author to the configured musictitle string
						// and then to the app name, so the artist label is not left blank when
						// those strings are set.
						this.sArtist = selDict.get("itunes:author");

						//If no author, try to load station name
						if(this.sArtist == null || this.sArtist.equals(""))
						{
							this.sArtist = activity.getResources().getString(R.string.musictitle);

							//If station name not in config file, use app name
							if(this.sArtist == null || this.sArtist.equals(""))
							{
								this.sArtist = activity.getResources().getString(R.string.app_name);
							}
						}

						View artistView = activity.findViewById(R.id.artistTextViewPlayer);
						if(artistView != null)
							((TextView)artistView).setText(this.sArtist);

						if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
						{
							View miniArtistView = activity.findViewById(R.id.miniPlayerArtistName);
							if(miniArtistView != null)
								((TextView)miniArtistView).setText(this.sArtist);
						}

						// Duration and publish date are shown only in the small layout, whose
						// views these ids refer to.
						if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
						{
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
							final String trackDurationStr = selDict.get("itunes:duration");
							if(trackDurationStr != null && !trackDurationStr.equals(""))
							{
								// Feeds from these hosts give itunes:duration as plain seconds.
								// For "125", iMinutes is 2 and fSeconds is 125 - 120 = 5, shown as
								// "2:05". A value parseInt cannot read throws and reaches the
								// general catch below.
								if(feedURL.contains("podomatic") || feedURL.contains("spreaker"))
								{
									int iMinutes = Integer.parseInt(trackDurationStr) / 60;
									float fSeconds = Float.parseFloat(trackDurationStr) - (iMinutes * 60);
									fSeconds = Math.round(fSeconds);
									
									((TextView)activity.findViewById(R.id.timeLeftTextView)).setText(iMinutes + ":" + (fSeconds < 10 ? "0" + (int)fSeconds : (int)fSeconds));
								}
								else
								{
									// Other feeds use HH:mm:ss; the hour field is folded into
									// minutes, so "01:02:03" gives 1 * 60 + 2 = 62 minutes and 3
									// seconds, shown as "62:03".
									Date trackDuration = sdf.parse(trackDurationStr);
									Calendar c = Calendar.getInstance();
									c.setTime(trackDuration);
			
									int seconds = c.get(Calendar.SECOND) % 60;
									int minutes = (c.get(Calendar.MINUTE)) + (c.get(Calendar.HOUR) * 60);
		
									((TextView)activity.findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
								}
							}
		
							// pubDate must be present and match this pattern; otherwise parse
							// throws, and the catch below shows an error and returns before the
							// stream is started.
							final String episodePublishDateStr = selDict.get("pubDate");
							SimpleDateFormat sdf2 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
							Date episodePublishDate = sdf2.parse(episodePublishDateStr);
							
							String sDate = DateFormat.format("MMM dd, yyyy", episodePublishDate).toString();					
							((TextView)activity.findViewById(R.id.dateTextView)).setText(sDate);
						}

						if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
						{
							// The summary is plain text turned into HTML by replacing newlines
							// with <br/>; in the dark theme a link to the bundled local.css is
							// prepended so the WebView matches the theme.
							final String sDesc = selDict.get("itunes:summary");
							if(sDesc != null && activity.findViewById(R.id.descTextView) != null)
							{
								String sIframe;
								
								Log.v(this.getClass().getSimpleName(), "Desc 3: " + sDesc);
								sIframe = sDesc.replace("\n", "<br/>");
								
								if(activity.getResources().getString(R.string.bDarkTheme).equals("Y"))
								{
									sIframe = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + sIframe;
								}
								
								final WebView webView = activity.findViewById(R.id.descTextView);
								webView.setWebChromeClient(new WebChromeClient());

								//Lock orientation to portrait
								activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

								webView.loadData(sIframe,"text/html; charset=UTF-8", null);
							}
						}

						// Kept in fields so that later actions on this track can read the feed's
						// link and title.
						this.sPermalink = selDict.get("link");
						this.sTitle = selDict.get("title");
						Log.v(this.getClass().getSimpleName(), "Permalink: " + this.sPermalink);
						
						((SeekBar)activity.findViewById(R.id.seekBarPlayer)).setProgress(0);
						
						// Stream address of the episode; the service receives it unchanged in the
						// "url" extra.
						final String sTrackURL = selDict.get("media:url");
						
					
						// The service takes its source from the intent extras: "url" is what to
						// play, "metadata" false marks an on-demand track, and "mini_player" true
						// requests mini-player handling.
						try
						{
							Intent i = new Intent(activity, MediaPlayerService.class);
							i.putExtra("url", sTrackURL);
							i.putExtra("metadata", false);
							i.putExtra("mini_player", true);
							// From API 26 a service started while the app may be in the background
							// has to be started with startForegroundService; older releases use
							// startService.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							{
								activity.startForegroundService(i);
							}
							else
							{
								activity.startService(i);
							}
							
							CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_MUSICPLAYER));					
						}
						catch (Exception e)
						{
							// The dialog is posted to the UI thread, and its OK collapses the mini
							// player so a failed track does not leave an empty player open.
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
											.setTitle("Error").setMessage("There was an error loading the specified track. Please try again later.").setPositiveButton("OK", new DialogInterface.OnClickListener()
											{
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													collapseMiniPlayer();
												}
											}).show();
									
									loadingDialog.dismiss();
								}
							});
							e.printStackTrace();
							return;
						}
					}
					catch(OutOfMemoryError outOfMemoryError)
					{
						(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
						: new AlertDialog.Builder(activity))
								.setTitle("Error").setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.").setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										collapseMiniPlayer();
									}
								}).show();
						loadingDialog.dismiss();
						outOfMemoryError.printStackTrace();
						return;
					}
					catch (Exception e2)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
								: new AlertDialog.Builder(activity))
										.setTitle("Error")
										.setMessage("There was an error playing the specified track. Please try again later.")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												collapseMiniPlayer();
											}
										}).show();
								loadingDialog.dismiss();
							}
						});
						e2.printStackTrace();
						return;
					}
				}
				break;
				// JSON track sources; each item is a JSONObject with fields such as "id", "title",
				// "duration" and optional "tracks" for playlists.
				case AT_SOUNDCLOUD:
				case AT_AUDIOMACK:
				case AT_AUDIOMACK2:
				case AT_AUDIOMACK3:
				case AT_AUDIOMACK4:
				case AT_AUDIOMACK5:
				case AT_AUDIOMACK_DICT:
				case AT_JSONFEED:
				{
					
					try
					{
						// Resets the mini-player artwork first so the previous track's image is
						// not shown while the new one loads.
						if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
						{
							((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
						}
						
						final JSONArray arr;
						JSONObject obj = null;
						// Each Audiomack variant keeps its own array in FeedAccount; the
						// dictionary variant is keyed by the player's JSON key and the JSON feed
						// by the feed URL.
						if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK)
						{
							arr = FeedAccount.getInstance().getAmTrackArray();
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2)
						{
							arr = FeedAccount.getInstance().getAmTrackArray2();
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3)
						{
							arr = FeedAccount.getInstance().getAmTrackArray3();
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4)
						{
							arr = FeedAccount.getInstance().getAmTrackArray4();
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5)
						{
							arr = FeedAccount.getInstance().getAmTrackArray5();
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT)
						{
							arr = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED)
						{
							arr = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						else
						{
							// Types not matched above, including AT_SOUNDCLOUD, read the
							// SoundCloud array; optJSONObject yields null for an index out of
							// range.
							arr = FeedAccount.getInstance().getScTrackArray();
							if(arr != null)
							{
								obj = arr.optJSONObject(selectionIndex);
							}
						}
						
						// A missing array or entry ends the call quietly; the loading dialog has
						// not been shown yet, so there is nothing to dismiss, and no buttons are
						// wired.
						if(obj == null)
						{
							return;
						}
	
						
						//Check to see if file has previously been downloaded
						String sTrackID = obj.getString("id");
						boolean bTrackDownloaded = isDownloaded(sTrackID);
						// The loading dialog is shown only when the track has to be streamed; a
						// downloaded track starts from local storage without it.
						if(!bTrackDownloaded)
						{
							loadingDialog.show();
						}
						
						//check for playlist
						if(obj.has("track_type") && obj.getString("track_type").equalsIgnoreCase("1") && !obj.has("tracks"))
						{
							loadMixtapeSongs(obj);
						}
						
						String sImageURL = null;
						if(obj.has("artwork_url"))
							sImageURL = obj.getString("artwork_url");

						ImageView albumImageView = activity.findViewById(R.id.albumImageView);
						FileInputStream fis;
						boolean bImageFound = false;
						file = activity.getFileStreamPath(sTrackID + ".jpg");
						
						//try to load album image from local file
						if(file.exists())
						{
							fis = null;
							try
							{
								fis = new FileInputStream(file);
								Bitmap bmp = BitmapFactory.decodeStream(fis);
								albumImageView.setImageBitmap(bmp);
								
								LinearLayout mainLayout = activity.findViewById(R.id.musicPlayer);
								// The blurred background is drawn from the same bitmap when the
								// resource flag is on.
								if(bBlurredBackground)
								{
									activity.setBlurredBackground(bmp, mainLayout);
								}

								if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
								{
									((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageBitmap(bmp);
								}

								bImageFound = true;
							}
							catch(OutOfMemoryError o)
							{
								o.printStackTrace();
							}
							catch (IOException e)
							{
								Log.e(this.getClass().getSimpleName(), "IOException");
								e.printStackTrace();
							}
							finally
							{
								try
								{
									if(fis != null)
									{
										fis.close();
									}
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}
						}
						
						if(!bImageFound)
						{
								//If not set for this episode, use feed image
								if((sImageURL == null || sImageURL.equals("null")))
								{
									JSONObject userObj = arr.getJSONObject(0).getJSONObject("user");
									sImageURL = userObj.getString("avatar_url");
								}
									
								if(sImageURL != null)
								{
									if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
										sImageURL = sImageURL.replace("-large", "-crop");
									
									Log.i(this.getClass().getSimpleName(), "Download Image: " + sImageURL);
									
									// In this branch the callback makes the album view square by
									// copying its height into its width, the reverse of the RSS
									// branch, then updates the mini player and the blurred
									// background.
									DownloadImageTask dlImageTask = new DownloadImageTask(albumImageView, new DownloadImageTask.DownloadImageDelegate()
									{
										@Override
										public void imageDownloadFinished(ImageView imageView, Bitmap image)
										{
											ImageView imageV = activity.findViewById(R.id.albumImageView);
											int width = imageV.getHeight();
											imageV.getLayoutParams().width = width;

											SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
											String allowMiniPlayer = sharedPreferences.getString("OWNER_MINI_PLAYER", "");
											if(allowMiniPlayer == null) allowMiniPlayer = "";
											if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
											{
												((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageBitmap(image);
											}
											
											LinearLayout mainLayout = activity.findViewById(R.id.musicPlayer);
											if(bBlurredBackground)
											{
												activity.setBlurredBackground(image, mainLayout);
											}
										}
									});
									
									dlImageTask.execute(new String[] { sImageURL } );
								}
							}	
									
						if(obj.has("title"))
						{
							final String sTitle = obj.getString("title");
							((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setText(sTitle);

							if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
							{
								((TextView)activity.findViewById(R.id.miniPlayerSongName)).setText(sTitle);
							}
						}
						
						// Without an "artist" field the app name is used as the artist.
						this.sArtist = "";
						if(obj.has("artist"))
						{
							this.sArtist = obj.getString("artist");
						}
						else
						{
							this.sArtist = activity.getResources().getString(R.string.app_name);
						}
						

						View artistView = activity.findViewById(R.id.artistTextViewPlayer);
						if(artistView != null)
							((TextView)artistView).setText(this.sArtist);
							

						if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
						{
							((TextView)activity.findViewById(R.id.miniPlayerArtistName)).setText(this.sArtist);
						}
						

						// In the small layout the artist label is overwritten with the station
						// title, or the app name when that is empty, so the value set just above
						// shows only in the large layout and mini player.
						if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
						{
							this.sArtist = activity.getResources().getString(R.string.musictitle);

							if(this.sArtist.equals(""))
							{
								this.sArtist = activity.getResources().getString(R.string.app_name);
							}
							
							((TextView)activity.findViewById(R.id.artistTextViewPlayer)).setText(this.sArtist);

							// The JSON duration is in milliseconds; 215000 gives 215 seconds, so 3
							// minutes and 35 seconds, shown as "3:35".
							final int trackDuration = obj.getInt("duration");
							long seconds = (trackDuration / 1000) % 60;
							long minutes = (trackDuration / 1000) / 60;

							((TextView)activity.findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
		
							final String episodePublishDateStr = obj.getString("created_at");
							// created_at must look like "yyyy/MM/dd HH:mm:ss" followed by a
							// numeric offset such as "+0000"; a mismatch throws and ends in the
							// error dialog.
							SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
							Date episodePublishDate = sdf2.parse(episodePublishDateStr);
							
							String sDate = DateFormat.format("MMM dd, yyyy", episodePublishDate).toString();					
							((TextView)activity.findViewById(R.id.dateTextView)).setText(sDate);
							
							
							// Absent descriptions arrive as the text "null" and are skipped; in
							// the dark theme an inline style sets a black background and white
							// text.
							String sDesc = obj.getString("description");
							if(sDesc != null && !sDesc.equals("null") && activity.findViewById(R.id.descTextView) != null)
							{
								Log.v(this.getClass().getSimpleName(), "Desc 4: " + sDesc);
								sDesc = sDesc.replace("\n", "<br/>");
								
								if(activity.getResources().getString(R.string.bDarkTheme).equals("Y"))
								{
									String sDescBlack = "<style>body, html {\tbackground: #000000; color:white;}</style>";
									sDesc = sDescBlack + sDesc;
								}
								
								final WebView webView = activity.findViewById(R.id.descTextView);
								webView.setWebChromeClient(new WebChromeClient());
								
								//Lock orientation to portrait
								activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

								webView.loadData(sDesc,"text/html; charset=UTF-8", null);
							}
						}
						
						// Each of these is read only when present, so a field missing from this
						// track keeps the previous track's value.
						if(obj.has("permalink_url"))
							this.sPermalink = obj.getString("permalink_url");
						
						if(obj.has("title"))
							this.sTitle = obj.getString("title");
						
						if(obj.has("download_url"))
						{
							this.sDownloadURL = obj.getString("download_url");
						}
						
						((SeekBar)activity.findViewById(R.id.seekBarPlayer)).setProgress(0);
						
						
						// Rebuilds the related-music row when the layout has it and the resource
						// enables it; the first child is an empty square spacer.
						if(activity.findViewById(R.id.layoutSearch) != null && activity.getResources().getString(R.string.bShowLayoutSearch).equals("Y"))
						{
							//Reset search results layout
							LinearLayout layoutSearch = activity.findViewById(R.id.layoutSearch);
							layoutSearch.removeAllViews();

							DisplayMetrics displayMetrics = new DisplayMetrics();
							activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
							int width = displayMetrics.widthPixels;
							// The spacer side is 92% of a fifth of the screen width, with the
							// fifth taken in integer arithmetic: at 1080 px that is 1080 / 5 =
							// 216, then 216 * 0.92 = 198.72, truncated to 198.
							int margin = (int)(width / 5 * 0.92);
							LinearLayout adFrame = new LinearLayout(activity);
							adFrame.setLayoutParams(new LinearLayout.LayoutParams(margin, margin));
							
							layoutSearch.addView(adFrame);

							// Searches by sArtist as it stands after the steps above; for the
							// "search" JSON key only the text before the first hyphen is used, so
							// "Artist - Song" searches "Artist".
							String sSearch = this.sArtist;
							String sTempTrackID = obj.getString("id");
							if(FeedAccount.getInstance().getJsonKeyPlayer() != null && FeedAccount.getInstance().getJsonKeyPlayer().equalsIgnoreCase("search"))
							{
								String[] split = this.sArtist.split("-");
								if(split.length > 0)
								{
									sSearch = split[0].trim();
								}
							}

							// A "trackid" field, when present, replaces "id" as the track passed
							// to the search.
							if (obj.has("trackid")) {
								sTempTrackID = obj.getString("trackid");
							}

							// Asks for up to 50 music results; they arrive through this object's
							// SearchTaskDelegate methods.
							SearchTask task = new SearchTask(this, activity, SearchTask.SearchType.ST_MUSIC, sSearch, 50, sTempTrackID);
							task.execute(new String[]{ "" });
						}


						
						// A downloaded single track plays from Downloads/<package name>/<id>.mp3;
						// playlists skip this and go through the per-song logic below.
						if(bTrackDownloaded)
						{
							//check for playlist
							if(!obj.has("tracks"))
							{
								String sFilePath;
									try
									{
										if(sTrackID != null && !sTrackID.equalsIgnoreCase(""))
										{
											this.currentTrackId = obj.getString("id");
											
											Intent i;
											
											sFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + activity.getPackageName() + "/" + sTrackID + ".mp3";
											File details = new File(sFilePath);
											if(details.exists())
											{
												i = new Intent(activity, MediaPlayerService.class);
												i.putExtra("url", sFilePath);
												i.putExtra("metadata", false);
												i.putExtra("mini_player", true);
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
												{
													activity.startForegroundService(i);
												}
												else
												{
													activity.startService(i);
												}
											}
											else
											{
												// When the record says downloaded but the file is
												// gone, the user chooses between deleting the record
												// and downloading again.
												new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
												  .setTitle("File Not Available")
												  .setMessage("The local version of this file is not available.")
												  .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
												      public void onClick(DialogInterface dialog, int whichButton) {
												          deleteItem();
												      }
												  })
												  .setNegativeButton("Download Again", new DialogInterface.OnClickListener() {
												      @Override
												      public void onClick(DialogInterface dialog, int which) {
												          downloadAgain();
												      }
												  }).show();
											}
											// Leaves the switch whether or not the file existed,
											// so no stream lookup follows and control goes
											// straight to the button wiring.
											break;
										}
									}
									catch(Exception exception)
									{
										exception.printStackTrace();
									}
							}
						}
						
						// The condition is true for the SoundCloud and JSON-feed types; every
						// Audiomack variant goes to the branches after it instead.
						if(FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_AUDIOMACK && FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_AUDIOMACK2 && FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_AUDIOMACK3 && FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_AUDIOMACK4 && FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_AUDIOMACK5 && FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_AUDIOMACK_DICT)
						{
							String sStreamURL = "";
							Intent i;
							// The JSON-feed branch plays the record's streaming_url directly.
							if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED)
							{
								sStreamURL = obj.getString("streaming_url");
								
								// On a system whose os.name is "qnx" or a device whose
								// manufacturer is "amazon", the https scheme is replaced with http
								// before playing.
								if(System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon"))
								{
									sStreamURL = sStreamURL.replace("https://", "http://");
								}
								
								Log.i(this.getClass().getSimpleName(), "Load Track URL: " + sStreamURL);
								i = new Intent(activity, MediaPlayerService.class);
								i.putExtra("url", sStreamURL);
								i.putExtra("metadata", false);
								i.putExtra("mini_player", true);
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								{
									activity.startForegroundService(i);
								}
								else
								{
									activity.startService(i);
								}
								
								CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_MUSICPLAYER));	
							}
							else //SoundCloud
							{
								// The stream itself is found in two steps: a client-credentials
								// token is requested with the configured SoundCloud key and
								// secret, then GetSoundCloudStreamTask resolves the track id with
								// that token and reports back through this object's delegate
								// method.
								final String stream_url = obj.getString("id");
								this.currentTrackId = obj.getString("id");
								
								Map<String,String> params = new HashMap<String,String>();
						        params.put("grant_type", "client_credentials");
						        params.put("client_id", com.lorrolor.CommonFunctions.getAPIKey(activity, "CLIENT_ID_SC"));
						        params.put("client_secret", com.lorrolor.CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_SC"));

						        RetrieveFeedTask getSoundCloudAuth = new RetrieveFeedTask(new RetrieveFeedTask.RetrieveFeedTaskDelegate()
								{
									@Override
									public void retrieveFeedComplete(String result)
									{
										try
										{
											Log.i("GetSoundCloudStreams", "Token response received");
											JSONObject resultObj = new JSONObject(result);
											// A response without access_token ends the callback
											// without a stream request or dialog.
											if(!resultObj.has("access_token"))
											{
												return;
											}
											GetSoundCloudStreamTask getSoundCloudStreamTask = new GetSoundCloudStreamTask(MusicPlayerFunctions.this, resultObj.getString("access_token"));
											getSoundCloudStreamTask.execute(new String[] { stream_url });
										}
										catch(Exception e2)
										{
											e2.printStackTrace();
											activity.runOnUiThread(new Runnable()
											{
												@Override
												public void run()
												{
													new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
															.setTitle("Error")
															.setMessage("There was an error playing the specified track. Please try again later. [ERROR = 378]")
															.setPositiveButton("OK", new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which)
																{
																	// Unlike the other error dialogs, this one closes
																	// the whole screen when dismissed.
																	activity.finish();
																}
															}).show();
													loadingDialog.dismiss();
												}
											});
										}
									}
								}, null, "", "", "", params);
						        getSoundCloudAuth.execute(new String[] { "https://api.soundcloud.com/oauth2/token" });
							}
						}
						else if(!obj.has("tracks"))
						{
							if(obj.has("id"))
							{
								this.currentTrackId = obj.getString("id");
								boolean bStreamLoaded = false;
								
								// The dictionary variant can carry a ready streaming_url; it is
								// used when audioSource is present and not "6" and the URL is
								// non-empty. In every other case bStreamLoaded stays false and
								// GetAudioMackStreamTask looks up the stream by id with the
								// configured Audiomack key and secret.
								if(FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT && obj.has("audioSource") && !obj.getString("audioSource").equals("6") && obj.has("streaming_url") && !obj.getString("streaming_url").equals(""))
								{
									String sStreamURL = obj.getString("streaming_url");
									
									if(System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon"))
									{
										sStreamURL = sStreamURL.replace("https://", "http://");
									}
									
									Log.i(this.getClass().getSimpleName(), "Load Track URL: " + sStreamURL);
									Intent i = new Intent(activity, MediaPlayerService.class);
									i.putExtra("url", sStreamURL);
									i.putExtra("metadata", false);
									i.putExtra("mini_player", true);
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
									{
										activity.startForegroundService(i);
									}
									else
									{
										activity.startService(i);
									}
									
									CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_MUSICPLAYER));	
									bStreamLoaded = true;
								}
								
								if(!bStreamLoaded)
								{
									//find streaming_url for track
									String clientID = CommonFunctions.getAPIKey(activity, "CLIENT_ID_AM");
									String clientSecret = CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_AM");
									GetAudioMackStreamTask getAudioMackStreamTask = new GetAudioMackStreamTask(this, clientID, clientSecret);
									getAudioMackStreamTask.execute(new String[] { obj.getString("id") });
								}
							}
							// A single Audiomack track counts as a playlist of length 1.
							FeedAccount.getInstance().setTrackLength(1);
						}
						else
						{
							//Playlist
							final int seekToTrack = iTrack - 1;
							final JSONArray playlist = obj.getJSONArray("tracks");
							JSONObject playlistObj = null;
							if(playlist != null)
							{
								playlistObj = playlist.optJSONObject(seekToTrack);
							}
							
							// Records the playlist length for FeedAccount's other readers.
							FeedAccount.getInstance().setTrackLength(playlist.length());
							
							if(playlistObj != null)
							{
								if(playlistObj.has("title"))
								{
									final String sTitle = playlistObj.getString("title");
									((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setText(sTitle);

									if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
									{
										((TextView)activity.findViewById(R.id.miniPlayerSongName)).setText(sTitle);
									}
								}
								
								// Each playlist song is identified by song_id, which becomes
								// currentTrackId and drives the local-file check and the stream
								// lookup.
								if(playlistObj.has("song_id"))
								{
									final String trackId = playlistObj.getString("song_id");
									this.currentTrackId = trackId;
									boolean bAlreadyDownloaded = isDownloaded(trackId);
									
									//Check to see if file has previously been downloaded
									if(!bAlreadyDownloaded)
									{
										loadingDialog.show();
									}
									
									if(bAlreadyDownloaded)
									{
										try
										{
											String sFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + activity.getPackageName() + "/" + this.currentTrackId + ".mp3";
											File details = new File(sFilePath);
											if(details.exists())
											{
												Intent i = new Intent(activity, MediaPlayerService.class);
												i.putExtra("url", sFilePath);
												i.putExtra("metadata", false);
												i.putExtra("mini_player", true);
												if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
												{
													activity.startForegroundService(i);
												}
												else
												{
													activity.startService(i);
												}
												
												CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_MUSICPLAYER));	
												// Leaves the switch only when the local file was
												// started; a missing file or an exception falls
												// through to the stream lookup below.
												break;
											}
										}
										catch(Exception exception)
										{
											exception.printStackTrace();
										}
									}
									
									//find streaming_url for track
									String clientID = CommonFunctions.getAPIKey(activity, "CLIENT_ID_AM");
									String clientSecret = CommonFunctions.getAPIKey(activity, "CLIENT_SECRET_AM");
									GetAudioMackStreamTask getAudioMackStreamTask = new GetAudioMackStreamTask(this, clientID, clientSecret);
									getAudioMackStreamTask.execute(new String[] { this.currentTrackId });
								}
							}
						}
					}
					catch(OutOfMemoryError outOfMemoryError)
					{
						new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
								.setTitle("Error").setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.").setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										collapseMiniPlayer();
									}
								}).show();
						loadingDialog.dismiss();
						outOfMemoryError.printStackTrace();
						return;
					}
					catch (final Exception e)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Error").setMessage("There was an error playing the specified track. Please try again later.").setPositiveButton("OK", new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											collapseMiniPlayer();
										}
									}).show();
									
									loadingDialog.dismiss();
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
						});
						e.printStackTrace();
						return;
					}
				}
				break;
				// Live radio reads its title, image and stream arrays from the radio package's
				// FeedAccount, all indexed by that class's selection index rather than the music
				// selectionIndex.
				case AT_LISTENLIVE:
				{
					
					loadingDialog.show();
					
					try
					{
						this.sTitle = com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
						com.lorrolor.radio.FeedAccount.getInstance().setCurrentTitle(this.sTitle);
						((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setText(this.sTitle);

						if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
						{
							((TextView)activity.findViewById(R.id.miniPlayerSongName)).setText(this.sTitle);
						}
						
						// The mini player has no separate artist for a live stream, so the station
						// title fills both of its lines.
						if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
						{
							((TextView)activity.findViewById(R.id.miniPlayerArtistName)).setText(this.sTitle);
						}
						
						String sImageURL = com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
						
						// Only the large layout shows station artwork: the bundled
						// listenlive_large image goes in first and is replaced when the download
						// finishes; an empty URL keeps the bundled image.
						if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
						{
							((ImageView)activity.findViewById(R.id.albumImageView)).setImageResource(R.drawable.listenlive_large);
							if(!sImageURL.equalsIgnoreCase(""))
							{
								Log.i(this.getClass().getSimpleName(), "Download Image: " + sImageURL);
								
								DownloadImageTask dlImageTask = new DownloadImageTask((ImageView)activity.findViewById(R.id.albumImageView), new DownloadImageTask.DownloadImageDelegate()
								{

									@Override
									public void imageDownloadFinished(ImageView imageView, Bitmap image)
									{
										ImageView imageV = activity.findViewById(R.id.albumImageView);
										// The album view is squared by copying its width into its
										// height before the mini player and blurred background are
										// updated.
										int height = imageV.getWidth();
										imageV.getLayoutParams().height = height;

										SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
										String allowMiniPlayer = sharedPreferences.getString("OWNER_MINI_PLAYER", "");
										if(allowMiniPlayer == null) allowMiniPlayer = "";
										if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || allowMiniPlayer.equalsIgnoreCase("Y"))
										{
											((ImageView)activity.findViewById(R.id.miniPlayerAlbum)).setImageBitmap(image);
										}
										
										LinearLayout mainLayout = activity.findViewById(R.id.musicPlayer);
										if(bBlurredBackground)
										{
											activity.setBlurredBackground(image, mainLayout);
										}
									}
								});
								
								dlImageTask.execute(new String[] { sImageURL } );
							}
						}
						
						// A live stream has no per-item link, so the configured site string serves
						// as the permalink.
						this.sPermalink = activity.getResources().getString(R.string.site);
						
						((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setText(this.sTitle);

						String streamURL = com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
						
						try
						{
							// "metadata" true marks a live stream, and "notification_controls"
							// false is passed for it; the mini_player extra the track branches
							// send is left out here.
							Intent i = new Intent(activity, MediaPlayerService.class);
							i.putExtra("url", streamURL);
							i.putExtra("metadata", true);
							i.putExtra("notification_controls", false);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							{
								activity.startForegroundService(i);
							}
							else
							{
								activity.startService(i);
							}
							
							// Logs a radio-player event rather than the music-player event used
							// for on-demand tracks.
							CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_RADIOPLAYER));	
						}
						catch (Exception e)
						{
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
									: new AlertDialog.Builder(activity))
											.setTitle("Error").setMessage("There was an error loading the stream. Please try again later.")
											.setPositiveButton("OK", new DialogInterface.OnClickListener() {
												// The OK button only closes the dialog; unlike the
												// track branches the mini player stays open.
												@Override
												public void onClick(DialogInterface dialog, int which)
												{
													
												}
											}).show();
									
									loadingDialog.dismiss();
								}
							});
							e.printStackTrace();
							return;
						}
					}
					catch(OutOfMemoryError outOfMemoryError)
					{
						new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
								.setTitle("Error").setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.").setPositiveButton("OK", new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										collapseMiniPlayer();
									}
								}).show();
						loadingDialog.dismiss();
						outOfMemoryError.printStackTrace();
						return;
					}
					catch(Exception e)
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert).setTitle("Error").setMessage("There was an error playing the stream. Please try again later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										
									}
								}).show();
								
								loadingDialog.dismiss();
							}
						});
						e.printStackTrace();
						return;
					}
				}
				break;
				// Mixcloud is not played by MediaPlayerService: the track is embedded as
				// Mixcloud's web widget in a WebView.
				case AT_MIXCLOUD:
				{
					loadingDialog.show();
					
					String username = "";
					String trackname = "";
					try
					{
						// A JSON error leaves username and trackname empty and the load carries on
						// with an empty widget feed.
						final JSONArray tracks = FeedAccount.getInstance().getMcTrackArray();
						JSONObject track = null;
						if (tracks != null)
						{
							track = tracks.optJSONObject(selectionIndex);
						}

						if (track != null)
						{
							JSONObject userObj = track.getJSONObject("user");
							username = userObj.getString("username");
							trackname = track.getString("slug");
							sPermalink = track.getString("permalink_url");
							sTitle = track.getString("name");
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					
					// When offline the user is told and the retry button is shown; break leaves
					// the switch, and the Mixcloud check after it returns before any buttons are
					// wired.
					if(!Connectivity.isNetworkOnline(activity))
					{
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert)
								: new AlertDialog.Builder(activity))
										.setTitle("Error")
										.setMessage("No Internet Connection. Please try again later.")
										.setPositiveButton("OK", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												
											}
										}).show();
								
								loadingDialog.dismiss();
								Button retryButton = activity.findViewById(R.id.retryButton);
								retryButton.setVisibility(View.VISIBLE);
							}
						});
						break;
					}

					DisplayMetrics displaymetrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					int height = displaymetrics.heightPixels;
					int width = displaymetrics.widthPixels;
					float density = displaymetrics.density;
					// The viewport is sized in density-independent pixels: a 1080 px wide screen
					// at density 2.625 gives 411.
					final int widthInDP = (int)(width / density);
					int heightInDP = (int)(height / density);

					Log.i(this.getClass().getSimpleName(), "Width = " + widthInDP + ". Height = " + heightInDP);

					// The page is a full-size iframe with the widget on a black background;
					// username and trackname are placed into the widget's feed parameter between
					// encoded slashes.
					String sHTML = "<html>" +
									"<head>" +
									"<style>*{margin:0;padding:0} html, body {height:100%;width:100%;overflow:hidden} table {height:100%;width:100%;table-layout:static;border-collapse:collapse} iframe {height:100%;width:100%} .header {border-bottom:1px solid #000} .content {height:100%}</style>" + 
									"<meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = " + widthInDP + "\"/>" +
									"</head>" +
									"<body style=\"background:#000000;margin-top:0px;margin-left:0px\">" + 
									
									"<center>" +
										"<iframe src=\"https://www.mixcloud.com/widget/iframe/?embed_type=widget_standard&amp;embed_uuid=8b23e775-7fe3-4777-ad59-c92b3098b777&amp;feed=https%3A%2F%2Fwww.mixcloud.com%2F" + username + "%2F" + trackname + "%2F&amp;hide_cover=0&amp;hide_tracklist=0&amp;replace=0\" frameborder=\"0\"></iframe>" +
									"</center>" +
									
									"</body>" +
								"</html>";
					
					
					// Copied into a local so the SSL callback can capture it; the callback opens
					// the address held at this moment even if sPermalink changes later.
					String strMixcloudURL = sPermalink;
					mWebMixcloud = activity.findViewById(R.id.webView);
					if(mWebMixcloud == null)
					{
						return;
					}

					mWebMixcloud.setWebViewClient(new WebViewClient()
					{
						// On an SSL error the page load is cancelled, the permalink is opened in
						// an external viewer, and the mini player is closed.
						public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(strMixcloudURL));
							activity.startActivity(intent);
							handler.cancel();
							closeMiniPlayer();
						}

						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
						{
							Log.i(this.getClass().getSimpleName(), "onErrorReceived (" + failingUrl + "): " + description);
						}
					});

					mWebMixcloud.setWebChromeClient(new WebChromeClient()
					{
						public void onProgressChanged(WebView view, int progress)
						{
							Log.i(this.getClass().getSimpleName(), "Progress Loading: " + progress);
							// For Mixcloud this is the only place the loading dialog is dismissed
							// on success, once the page reports 100 percent progress.
							if(progress == 100)
							{
								loadingDialog.dismiss();
							}
						}
					});

					// The widget needs JavaScript and DOM storage; loading with an empty base URL
					// keeps the page off the file scheme, and universal file access is turned off.
					mWebMixcloud.getSettings().setJavaScriptEnabled(true);
					mWebMixcloud.setVerticalScrollBarEnabled(false);


					mWebMixcloud.getSettings().setDefaultTextEncodingName("utf-8");
					mWebMixcloud.getSettings().setDomStorageEnabled(true);
					mWebMixcloud.getSettings().setAllowUniversalAccessFromFileURLs(false);
					mWebMixcloud.loadDataWithBaseURL("", sHTML, "text/html", "utf-8", null);
				}
				break;
				default:
				{

				}
			}
		}

		// The embedded widget has its own controls, so none of the native buttons below are wired
		// for Mixcloud.
		if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MIXCLOUD)
		{
			return;
		}

		// Inside the anonymous listener "this" is the listener, so this alias is needed to ask the
		// service whether this object is still its delegate.
		final MusicPlayerFunctions functionView = this;

		final ImageButton playPauseButton = activity.findViewById(R.id.playPauseButton);
		playPauseButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Toggles only when the service is prepared and still reports to this object;
				// otherwise the whole track is reloaded, for example after another player took
				// over the service.
				if(MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPrepared() && MediaPlayerController.getInstance().getMediaPlayerService().isCurrentDelegate(functionView))
				{
					MediaPlayerController.getInstance().getMediaPlayerService().togglePlayPause();
				}
				else
				{
					loadCurrentTrack();
				}
			}
		});
		
		// The optional top frame forwards taps to the play/pause button, so both share one
		// handler.
		final RelativeLayout btnTopFrame = activity.findViewById(R.id.btnTopFrame);
		if(btnTopFrame != null)
		{
			btnTopFrame.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((ImageButton)activity.findViewById(R.id.playPauseButton)).callOnClick();
				}
			});
		}

		final TextView playbackSpeedButton = activity.findViewById(R.id.playbackSpeedButton);
		if(isAudioSourcePodcast)
		{
			// Adds 30000 ms to the position, so 60000 becomes 90000; Math.toIntExact throws
			// ArithmeticException if the sum no longer fits in an int.
			activity.findViewById(R.id.fastForwardButton).setOnClickListener(view -> {
				MediaPlayerService mediaPlayer = MediaPlayerController.getInstance().getMediaPlayerService();
				if(mediaPlayer != null && mediaPlayer.isPlaying())
				{
					//Skip 30 seconds
					long currentPosition = mediaPlayer.getCurrentPosition();
					mediaPlayer.seekTo(Math.toIntExact(currentPosition + 30000L));
				}
			});

			// Subtracts 15000 ms, so a position of 60000 becomes 45000.
			activity.findViewById(R.id.rewindButton).setOnClickListener(view -> {
				MediaPlayerService mediaPlayer = MediaPlayerController.getInstance().getMediaPlayerService();
				if(mediaPlayer != null  && mediaPlayer.isPlaying())
				{
					//Rewind 15 seconds
					long aLong = mediaPlayer.getCurrentPosition() - 15000L;
					mediaPlayer.seekTo(Math.toIntExact(aLong));
				}
			});

			//Set Playback speed menu option
			playbackSpeedButton.setText("1x");
			// Each tap steps the speed by 0.5 while it is below 2.0, then wraps to 0.5: 1.0, 1.5,
			// 2.0, 0.5, 1.0. The label goes through the "#.#" pattern, so 1.5 reads "1.5x" and 2.0
			// reads "2x". Taps while paused are ignored.
			playbackSpeedButton.setOnClickListener(view -> {
				MediaPlayerService mediaPlayer = MediaPlayerController.getInstance().getMediaPlayerService();
				if(mediaPlayer != null && mediaPlayer.isPlaying())
				{
					float currentPlaybackSpeed = mediaPlayer.getPlaybackSpeed();
					float newPlaybackSpeed = currentPlaybackSpeed < 2.0f ? currentPlaybackSpeed + 0.5f : 0.5f;
					mediaPlayer.setPlaybackSpeed(newPlaybackSpeed);
					NumberFormat decimalFormat = new DecimalFormat("#.#");
					playbackSpeedButton.setText(String.format(Locale.getDefault(), "%sx", decimalFormat.format(newPlaybackSpeed)));
				}
			});
		}

		//If Listen Live, show the recently played button instead
		ImageButton recentlyPlayedButton = activity.findViewById(R.id.recentlyPlayedActivityButton);
		ImageButton recordMessageButton = activity.findViewById(R.id.recordMessageActivityButton);
		// Live radio hides the speed control, resets the recently played list and shows its
		// button; the recording button appears only when OWNER_RADIO_RECORDING is "Y". The return
		// skips the skip, repeat and download wiring, which do not apply to a stream.
		if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_LISTENLIVE)
		{
			if(playbackSpeedButton != null) playbackSpeedButton.setVisibility(View.INVISIBLE);
			recentlyPlayedMap.clear();
			recentlyPlayedButton.setVisibility(View.VISIBLE);
			recentlyPlayedButton.setOnClickListener(view -> {
				Log.d(this.getClass().getSimpleName(), recentlyPlayedMap.size() + recentlyPlayedMap.toString());
				activity.startActivity(new Intent(activity, RecentlyPlayedActivity.class).putExtra("recentlyPlayedList", recentlyPlayedMap));
			});

			String allowRecord = sharedPreferences.getString("OWNER_RADIO_RECORDING", "");
			if(allowRecord.equalsIgnoreCase("Y"))
			{
				recordMessageButton.setVisibility(View.VISIBLE);
				recordMessageButton.setOnClickListener(view -> {
					activity.startActivity(new Intent(activity, RecordMessageActivity.class));
				});
			}
			else
			{
				recordMessageButton.setVisibility(View.GONE);
			}

			return;
		}
		else
		{
			recentlyPlayedButton.setVisibility(View.GONE);
			recordMessageButton.setVisibility(View.GONE);
		}

		// The flag is raised before nextTrack runs so the advance is seen as a user skip;
		// loadCurrentTrack clears it again when the next track loads.
		final ImageButton forwardButton = activity.findViewById(R.id.forwardButton);
		forwardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				bIgnoreRepeat = true;
				nextTrack();
			}
		});
		
		final ImageButton backwardButton = activity.findViewById(R.id.backwardButton);
		backwardButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				previousTrack();
			}
		});
		
		final ImageButton repeatButton = activity.findViewById(R.id.repeatButton);
		repeatButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Flips the shared static flag, swaps the icon to match, and refreshes the
				// previous/forward buttons, whose state depends on repeat.
				repeat = !repeat;
				if(repeat)
				{
					((ImageButton)activity.findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat);
				}
				else
				{
					((ImageButton)activity.findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat_default);
				}
				updatePreviousForwardButtons();
			}
		});

		// The owner preference OWNER_ALLOW_SAVED and the allowSaved resource each enable
		// downloads; either being "Y" gives every track a download or delete button and suppresses
		// the buy button.
		String allowSaved = sharedPreferences.getString("OWNER_ALLOW_SAVED", "");
		if(allowSaved == null)
		{
			return;
		}

		boolean downloadsAllowed = activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y") || allowSaved.equalsIgnoreCase("Y");
		
		// bOn means a buy button was set up, bOff a download or delete button; the visibility code
		// at the end reads both.
		boolean bOn, bOff;
		bOn = false;
		bOff = false;
		boolean bTrackDownloaded = false;
		
		if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_SOUNDCLOUD || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2 || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3 || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4 || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5 || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT)
		{
			try
			{
				String sBuyURL = null;
				boolean bDownload = false;
				//Check SoundCloud for Buy/Download URL
				if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK)
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getAmTrackArray();
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("buy_link"))
							sBuyURL = scTrackObject.getString("buy_link");
						
						if(scTrackObject.has("download_url"))
							bDownload = !scTrackObject.getString("download_url").equalsIgnoreCase("");
					}
				}
				else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK2)
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getAmTrackArray2();
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("buy_link"))
							sBuyURL = scTrackObject.getString("buy_link");
						
						if(scTrackObject.has("download_url"))
							bDownload = !scTrackObject.getString("download_url").equalsIgnoreCase("");
					}
				}
				else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK3)
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getAmTrackArray3();
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("buy_link"))
							sBuyURL = scTrackObject.getString("buy_link");
						
						if(scTrackObject.has("download_url"))
							bDownload = !scTrackObject.getString("download_url").equalsIgnoreCase("");
					}
				}
				else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK4)
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getAmTrackArray4();
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("buy_link"))
							sBuyURL = scTrackObject.getString("buy_link");
						
						if(scTrackObject.has("download_url"))
							bDownload = !scTrackObject.getString("download_url").equalsIgnoreCase("");
					}
				}
				else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK5)
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getAmTrackArray5();
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("buy_link"))
							sBuyURL = scTrackObject.getString("buy_link");
						
						if(scTrackObject.has("download_url"))
							bDownload = !scTrackObject.getString("download_url").equalsIgnoreCase("");
					}
				}
				else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_AUDIOMACK_DICT)
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("buy_link"))
							sBuyURL = scTrackObject.getString("buy_link");
						
						if(scTrackObject.has("download_url"))
							bDownload = !scTrackObject.getString("download_url").equalsIgnoreCase("");
					}
				}
				else
				{
					final JSONArray scTrackArray = FeedAccount.getInstance().getScTrackArray();
					JSONObject scTrackObject = null;
					if(scTrackArray != null)
					{
						scTrackObject = scTrackArray.optJSONObject(selectionIndex);
					}
					
					if(scTrackObject != null)
					{
						if(scTrackObject.has("purchase_url"))
							sBuyURL = scTrackObject.getString("purchase_url");
						
						if(scTrackObject.has("downloadable"))
							bDownload = scTrackObject.getBoolean("downloadable");
					}
				}
				
				final String sPurchaseURL = sBuyURL;

				// A buy link must be longer than 4 characters, which rejects both "" and the
				// four-letter "null" that getString returns for a JSON null; global downloads win
				// over buying.
				if(sBuyURL != null && sBuyURL.length() > 4 && !downloadsAllowed)
				{
					bOn = true;

					// Layouts have one of two button ids; whichever is found is cast to
					// ImageButton.
					View btnView = activity.findViewById(R.id.buyDownloadButton);
					if(btnView == null)
						btnView = activity.findViewById(R.id.buyDownloadImageButton);

					if(btnView != null)
					{
						((ImageButton)btnView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.buy_default));
						btnView.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								String sPurchaseMod = sPurchaseURL;
								Log.v(this.getClass().getSimpleName(), "Purchase URL: " + sPurchaseURL);
								// Store links get a partner parameter: for itunes.apple.com an at=
								// parameter goes at the "?" or is appended when there is no query;
								// for amazon.com a tag= parameter goes at the "?" unless one is
								// already present, or linkCode and tag are appended when there is
								// no query. Other links open as they are.
								if(sPurchaseURL.contains("itunes.apple.com"))
								{
									if(sPurchaseURL.contains("?"))
									{
										sPurchaseMod = sPurchaseURL.replace("?", "?at=ITUNES_AFFILIATE_TOKEN");
									}
									else
									{
										sPurchaseMod += "?at=ITUNES_AFFILIATE_TOKEN";
									}
								}
								else if(sPurchaseURL.contains("amazon.com"))
								{
									//Add affiliate code to url
									if(sPurchaseURL.contains("?"))
									{
										if(!sPurchaseURL.contains("tag="))
											sPurchaseMod = sPurchaseURL.replace("?", "?tag=AMAZON_ASSOCIATE_TAG");
									}
									else
									{
										sPurchaseMod += "?linkCode=as2&tag=AMAZON_ASSOCIATE_TAG";
									}
								}

								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(sPurchaseMod));
								activity.startActivity(intent);
								Log.v(this.getClass().getSimpleName(), "Track Event: Buy Song, " + sPurchaseMod);
								CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_BUY_SONG));
							}
						});
					}
				}
				else if (bDownload || downloadsAllowed)
				{
					View btnView = activity.findViewById(R.id.buyDownloadButton);
					if(btnView == null)
						btnView = activity.findViewById(R.id.buyDownloadImageButton);

					if(btnView != null)
					{
						// The downloaded state is checked once here, so the trash or download
						// listener chosen now stays until the next loadCurrentTrack.
						bTrackDownloaded = isDownloaded(this.currentTrackId);
						if(bTrackDownloaded)
						{
							((ImageButton)btnView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.trash_default));
							btnView.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									promptDelete();
								}
							});
						}
						else
						{
							((ImageButton)btnView).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.download_default));
							btnView.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									downloadSong();
								}
							});
						}
					}

					bOff = true;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED || FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2)
		{
			//Check for purchase:href in item
			final Map<String, String> itemMap;
			if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_MUSICFEED2)
			{
				itemMap = FeedAccount.getInstance().getFeedItems2().get(selectionIndex);
			}
			else
			{
				itemMap = FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()).get(selectionIndex);
			}
			
			try
			{
				final String purchaseURL = itemMap.get("purchase:href");
				final String downloadURL = itemMap.get("download:url");
				if(purchaseURL != null && purchaseURL.length() > 4 && !downloadsAllowed)
				{
					bOn = true;

					((ImageButton)activity.findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(purchaseURL));
							activity.startActivity(intent);
							Log.v(this.getClass().getSimpleName(), "Track Event: Buy Song, " + purchaseURL);
							CommonFunctions.FirebaseLogEvent(activity, this.getClass().getSimpleName(), activity.getResources().getString(R.string.GA_BUY_SONG));
						}
					});
				}
				else if((downloadURL != null && !downloadURL.equals("")) || downloadsAllowed)
				{
					bTrackDownloaded = isDownloaded(this.currentTrackId);
					((ImageButton)activity.findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if(isDownloaded(currentTrackId))
							{
								promptDelete();
							}
							else
							{
								downloadSong();
							}
						}
					});
					
					bOff = true;
				}
			}
			catch(Exception e)
			{
				
			}
		}
		
		// With neither buy nor download available the button is hidden and the title may use four
		// lines; otherwise it is shown, with two title lines.
		View btnView = activity.findViewById(R.id.buyDownloadButton);

		if(btnView != null)
		{
			ImageButton btnImageView = (ImageButton)btnView;
			if(!bOn && !bOff)
			{
				((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setMaxLines(4);
				btnImageView.setVisibility(View.GONE);
			}
			else
			{
				if(bTrackDownloaded)
				{
					btnImageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.trash_default));
				}
				((TextView)activity.findViewById(R.id.titleTextViewPlayer)).setMaxLines(2);
				btnImageView.setVisibility(View.VISIBLE);
			}
		}
		
		// The image-button layout always stays visible and its icon is chosen in order of
		// priority: buy, then trash for a downloaded track, then download, else a blank image.
		btnView = activity.findViewById(R.id.buyDownloadImageButton);
		if(btnView != null)
		{
			ImageButton btnImageView = (ImageButton)btnView;
			if(bOn)
			{
				btnImageView.setImageResource(R.drawable.buy_default);
			}
			else if(bTrackDownloaded)
			{
				btnImageView.setImageResource(R.drawable.trash_default);
			}
			else if(bOff)
			{
				btnImageView.setImageResource(R.drawable.download_default);
			}
			else
			{
				btnImageView.setImageResource(R.drawable.blank_image);
			}
		}

		// The previous and forward buttons are refreshed once the download button state is
		// settled.
		if(FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_LISTENLIVE)
		{
			updatePreviousForwardButtons();
		}
	}

}
