/*
 * Shows one video from the shared FeedAccount feed: the title, a description, a downloaded
 * thumbnail and a Play button. onCreate picks the item at the stored selection index, either from
 * a JSON array under a key or from parallel title/description/video-ID arrays, and builds both the
 * permalink and the embed URL from the video ID. Play either hands the watch URL to an external
 * viewer or stops any audio and opens VideoFullScreen, showing an interstitial first the first
 * time. The banner ad follows the activity lifecycle, and the share menu item sends the title,
 * permalink and current thumbnail bitmap.
 */
package com.lorrolor.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.InterstitialAd;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.ShareItem;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeActivity extends BVActivity {

	/**
	 * Filled in onCreate from the feed; the Play listener reads videoId when tapped, and the share
	 * handler reads sVideoTitle and sPermalink.
	 */
	private String videoId;
	private String imageURL;
	private String strKey;
	/**
	 * Index into whichever feed array is in use, read from FeedAccount rather than from the
	 * launching intent.
	 */
	private int selectionIndex = 0;
	private String sVideoTitle;
	private String sVideoDesc = "";
	private String sPermalink;
	private LoadBannerTask bannerAd;
	/**
	 * Set to true only inside the interstitial callback, so after one completed ad later taps go
	 * straight to the player.
	 */
	private boolean hasShownAd = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// The mini-player layout is used if either the resource flag or the owner preference is
		// "Y" (case-insensitive); the same test is repeated further down to start the mini player.
		String bEnableMiniPlayerOwner = settings.getString("OWNER_MINI_PLAYER", "");
		if (bEnableMiniPlayerOwner == null) {
			bEnableMiniPlayerOwner = "";
		}
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || bEnableMiniPlayerOwner.equalsIgnoreCase("Y")) {
			setContentView(R.layout.view_with_mini_player);
			SlidingUpPanelLayout slidingUpPanelLayout = findViewById(R.id.sliding_layout);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The video layout is inflated into the sliding panel with id 1996 and added as the
			// panel's first child.
			View view = layoutInflater.inflate(R.layout.youtube, slidingUpPanelLayout, false);
			view.setId(BVActivity.MAIN_LAYOUT_ID);
			slidingUpPanelLayout.addView(view, 0);
		} else {
			setContentView(R.layout.youtube);
		}

		MobileAds.initialize(this);

		RequestConfiguration configuration = new
				RequestConfiguration.Builder()
				.setTestDeviceIds(null)
				.build();
		MobileAds.setRequestConfiguration(configuration);

		// Loaded up front so it can be ready by the time Play is tapped; the load callback does
		// nothing.
		final InterstitialAd admobInterstitialAd = new InterstitialAd(this);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		admobInterstitialAd.loadAd(false, () -> Unit.INSTANCE);

		// Custom action bar
		Toolbar toolbar = findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		ActionBar actionBar = YoutubeActivity.this.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// The owner preference wins and the resource color is the fallback; any '#' is stripped
		// and one added back, so "FF0000" and "#FF0000" both parse. A bad value is caught and
		// leaves the default colors.
		String strColor = settings.getString("OWNER_PRIMARYCOLOR", "");
		if (strColor.equalsIgnoreCase("")) {
			strColor = getResources().getString(R.color.action_bar_bg_color);
		}
		if (!strColor.equalsIgnoreCase("")) {
			try {
				strColor = strColor.replace("#", "");
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + strColor));
				if (actionBar != null) {
					actionBar.setBackgroundDrawable(colorDrawable);
				}
				// Window.setStatusBarColor exists only from API 21.
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					getWindow().setStatusBarColor(Color.parseColor("#" + strColor));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		YoutubeActivity.this.setTitle("Videos");

		// Get details about video to play
		strKey = FeedAccount.getInstance().getJsonKey();
		selectionIndex = FeedAccount.getInstance().getSelectionIndex();
		// A non-empty JSON key selects the keyed JSON array; otherwise the parallel arrays are
		// indexed directly. In the JSON path "description" is optional and stays "".
		if (strKey != null && !strKey.equalsIgnoreCase("")) {
			try {
				JSONArray arrayDict = FeedAccount.getInstance().getItemArrayDict(strKey);
				if (arrayDict != null) {
					JSONObject webItem = arrayDict.getJSONObject(selectionIndex);
					if (webItem != null) {
						videoId = webItem.getString("videoid");
						imageURL = FeedAccount.getInstance().youtubeLargeThumbnailURL(videoId);
						sVideoTitle = webItem.getString("title");
						if (webItem.has("description")) {
							sVideoDesc = webItem.getString("description");
						}
						sPermalink = "https://www.youtube.com/watch?v=" + videoId;
					}
				}
			} catch (Exception e) {
				// Any JSON or index failure shows a dialog and returns early, so the Play
				// listener, thumbnail, description view and banner ad are never set up.
				e.printStackTrace();
				new AlertDialog.Builder(this)
						.setTitle("Error")
						.setMessage("Unable to load this content. Please try again later.")
						.setPositiveButton("OK", null)
						.show();
				return;
			}
		} else {
			videoId = FeedAccount.getInstance().getVideoIDArray()[selectionIndex];
			imageURL = FeedAccount.getInstance().youtubeLargeThumbnailURL(videoId);
			sVideoTitle = FeedAccount.getInstance().getTitleArray()[selectionIndex];
			// Only the array path runs the description through parseDescription.
			sVideoDesc = parseDescription(FeedAccount.getInstance().getDescriptionArray()[selectionIndex]);
			sPermalink = "https://www.youtube.com/watch?v=" + videoId;
		}

		// The resource flag blanks the description even if the feed supplied one.
		if (getResources().getString(R.string.bHideVideoDesc).equalsIgnoreCase("Y")) {
			sVideoDesc = "";
		}

		WebView webView = findViewById(R.id.titleDescWebView);
		webView.setBackgroundColor(Color.BLACK);
		webView.getSettings().setDefaultTextEncodingName("utf-8");

		// An empty interstitial ad unit ID makes Play skip the ad entirely.
		final String admobInterstitialAdUnitId = preferences.getString("AD_ID_INTERSTITIAL", "");
		final ProgressBar loadingSplashAd = findViewById(R.id.progress_bar);

		Button playButton = findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On QNX or Amazon devices the watch URL goes to whatever handles ACTION_VIEW
				// instead of the embedded player; failure to start it is only logged.
				if (System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
					try {
						Intent intentURL = new Intent(Intent.ACTION_VIEW,
								Uri.parse("http://www.youtube.com/watch?v=" + videoId));
						startActivity(intentURL);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// Any track the media service is currently playing is stopped first, so audio
					// does not keep playing under the video.
					if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
						if (MediaPlayerController.getInstance().getMediaPlayerService().isCurrentSelectionPlaying()) {
							MediaPlayerController.getInstance().getMediaPlayerService().stop();
						}
					}
					final Intent intent = new Intent(YoutubeActivity.this, VideoFullScreen.class);
					intent.putExtra("video_url", "https://www.youtube.com/embed/" + videoId + "?autoplay=1&rel=0&fs=0&showinfo=0&modestbranding=1&showsearch=0");
					// NO_HISTORY keeps the full-screen player out of the back stack once the user
					// leaves it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					if (!hasShownAd && !admobInterstitialAdUnitId.isEmpty()) {
						// The progress bar stays visible until the interstitial callback runs;
						// that callback hides it, starts the player and marks the ad as shown.
						loadingSplashAd.setVisibility(View.VISIBLE);
						admobInterstitialAd.showInterstitial(() -> {
							loadingSplashAd.setVisibility(View.GONE);
							YoutubeActivity.this.startActivity(intent);
							hasShownAd = true;
							return Unit.INSTANCE;
						});
					} else {
						YoutubeActivity.this.startActivity(intent);
					}
				}
			}
		});

		ImageView imageView = findViewById(R.id.youtubeView);
		DownloadImageTask task = new DownloadImageTask(imageView);
		task.execute(imageURL);

		// Title and description are HTML-escaped; String.valueOf turns a null title into the text
		// "null".
		String html = "<html><head><meta charset=\"UTF-8\"></head><body>" +
				"<h2 style=\"color:#ffffff;\">" + TextUtils.htmlEncode(String.valueOf(sVideoTitle)) + "</h2>" +
				"<p style=\"color:#ffffff;\">" + TextUtils.htmlEncode(String.valueOf(sVideoDesc)) + "</p></body></html>";
		webView.loadDataWithBaseURL("", html, "text/html", "utf-8", "");

		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || bEnableMiniPlayerOwner.equalsIgnoreCase("Y")) {
			this.initMiniPlayer();
			// The mini player is only shown if the media service already has a player open.
			if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
				loadMiniPlayer(false, true);
			}
		}

		//banner ad
		bannerAd = new LoadBannerTask(this);
		bannerAd.execute();

		CommonFunctions.FirebaseLogEvent(this, getClass().getSimpleName(), getString(R.string.GA_VIDEOPAGE));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// bannerAd is null when onCreate returned early on a load error, hence the checks in each
		// lifecycle hook.
		if (bannerAd != null) {
			bannerAd.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bannerAd != null) {
			bannerAd.onResume();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bannerAd != null) {
			bannerAd.onDestroy();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.youtube_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity; every item, handled or not, reports true.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		}
		if (item.getItemId() == R.id.shareButtonMenu) {
			// The bitmap stays null if the thumbnail has not finished downloading or the drawable
			// is not a BitmapDrawable (the cast failure is caught), and sharing then goes ahead
			// without an image.
			Bitmap bitmap = null;
			try {
				ImageView imageView = this.findViewById(R.id.youtubeView);
				BitmapDrawable bitmapDrawable = (BitmapDrawable) imageView.getDrawable();
				if (bitmapDrawable != null) {
					bitmap = bitmapDrawable.getBitmap();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			ShareItem sharer = new ShareItem(YoutubeActivity.this);
			sharer.setCustomCaption(this.getResources().getString(R.string.shareVideoCaption),this.getResources().getString(R.string.shareVideoCaptionMaxLength));
			sharer.Share(sVideoTitle,sPermalink,bitmap);
		}
		return true;
	}

	/**
	 * Takes the text between the first "span>" and the next "<span"; e.g. "ab<span>Hi<span>" gives
	 * start 4, end 10 and returns "Hi". If either marker is missing, the whole string is converted
	 * from HTML to plain text.
	 */
	private String parseDescription(String description) {
		int start = description.indexOf("span>");
		int end = description.indexOf("<span", start + 5);
		if (start >= 0 && end >= 0) {
			return description.substring(start + 5, end);
		} else {
			return Html.fromHtml(description).toString();
		}
	}
}
