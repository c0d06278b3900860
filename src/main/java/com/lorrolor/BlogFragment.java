/*
 * Builds one blog-post page. It picks a layout from saved preferences and reads the post at index
 * iSelected from the FeedAccount singleton's parallel arrays: title, date, description and
 * picture. The description is wrapped in an HTML document and shown in a WebView that loads a
 * local script and stylesheet. The picture downloads asynchronously into an ImageView; tapping it
 * stores the index in FeedAccount and opens BlogPhotoActivity. A container can call onPageSelected
 * when the page becomes visible, which stores the index as current and logs an analytics event,
 * and scrollToTop to reset the scroll position.
 */
package com.lorrolor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Blog Fragment that will show user's blog post
 */

public class BlogFragment extends Fragment {
	private ImageView logoImageView;
	private String strImage;
	private WebView mWebView;
	private String strOwnerDesignBlogs;
	/**
	 * Position of this post in every FeedAccount array read below; the no-argument constructor
	 * leaves it at 0.
	 */
	private int iSelected = 0;
	private String sTwitter;
	private String sSecColor;


	public BlogFragment() {
	}

	public BlogFragment(int i) {
		iSelected = i;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		String strDarkTheme = getResources().getString(R.string.bDarkTheme);
		// Dark theme comes from a build-time string resource and is on only when that string is
		// exactly "Y".
		boolean bDarkTheme = strDarkTheme.equals("Y");
		Log.i(getClass().getSimpleName(), "Selected Index: " + iSelected);

		View rootView;

		// inflate the layout for this fragment
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		this.strOwnerDesignBlogs = mySharedPreferences.getString("OWNER_DESIGN_BLOGS", "");
		Log.v(getClass().getSimpleName(), "Owner Design Blogs:" + strOwnerDesignBlogs);
		// Values "1" and "2" both inflate blog_largepic. Any other value inflates blog, including
		// the empty default when the preference is unset.
		switch (strOwnerDesignBlogs) {
			case "1":

				rootView = inflater.inflate(R.layout.blog_largepic, container, false);
				break;
			case "2":
				rootView = inflater.inflate(R.layout.blog_largepic, container, false);
				break;
			default:
				rootView = inflater.inflate(R.layout.blog, container, false);
				break;
		}

		super.onCreateView(inflater, container, savedInstanceState);
		String sZoneID = mySharedPreferences.getString("AdPublisherID", "");
		sTwitter = mySharedPreferences.getString("OWNER_TWITTER", getActivity().getResources().getString(R.string.twitter));
		sSecColor = mySharedPreferences.getString("OWNER_SECCOLOR", getActivity().getResources().getString(R.string.owner_sec_color));

		Log.i(getClass().getSimpleName(), "Zone ID: " + sZoneID);
		Log.i(getClass().getSimpleName(), "Twitter: " + sTwitter);

		mWebView = (WebView) rootView.findViewById(R.id.webView);
		// JavaScript is enabled so the onload handlers injected into image tags below can run once
		// the script asset is loaded.
		if (mWebView != null) {
			mWebView.setWebChromeClient(new WebChromeClient());
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setDefaultTextEncodingName("utf-8");
		}

		try {
			TextView textTitleView = (TextView) rootView.findViewById(R.id.titleTextView);
			if (textTitleView != null) {
				// The title array is indexed without a length check, so iSelected must be within
				// it; a null entry leaves the layout's text unchanged.
				String strTitle = FeedAccount.getInstance().getTitleArray()[iSelected];
				if (strTitle != null) {
					textTitleView.setText(strTitle);
				}
			}

			TextView textView = (TextView) rootView.findViewById(R.id.dateTextView);
			SimpleDateFormat formatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US);
			Date parsedDate;
			// A stored date matching EEE, d MMM yyyy HH:mm z is shown as weekday, full month name,
			// two-digit day and year. If parsing throws, the catch below also skips the dark-theme
			// colouring that follows in this try.
			if (FeedAccount.getInstance().getDateArray().length > iSelected) {
				parsedDate = formatter.parse(FeedAccount.getInstance().getDateArray()[iSelected]);

				SimpleDateFormat formatter2 = new SimpleDateFormat("EEE, MMMM dd, yyyy", Locale.US);

				textView.setText(formatter2.format(parsedDate));
			}

			if (bDarkTheme) {
				textTitleView.setTextColor(Color.WHITE);
				textTitleView.setBackgroundColor(Color.BLACK);
				// An empty dateColor resource falls back to white; otherwise the value must be a
				// colour string that Color.parseColor accepts.
				if (!getResources().getString(R.string.dateColor).equals("")) {
					textView.setTextColor(Color.parseColor(getResources().getString(R.string.dateColor)));
				} else {
					textView.setTextColor(Color.WHITE);
				}
				textView.setBackgroundColor(Color.BLACK);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		String strStory = null;
		if (FeedAccount.getInstance().getDescriptionArray().length > iSelected) {
			strStory = FeedAccount.getInstance().getDescriptionArray()[iSelected];
		}
		// A missing or null description becomes an empty body, and newlines become <br /> so line
		// breaks survive HTML rendering.
		if (strStory == null) {
			strStory = "";
		}
		strStory = strStory.replaceAll("\n", "<br />");
		Log.v(getClass().getSimpleName(), "Story: " + strStory);

		// swap the image class for the loading class used by blog_v3.js
		strStory = strStory.replace("content-image", "divBlogPage_Image_Loading");

		// Only ids bvimg1 to bvimg15 are rewritten. For i = 3, id="bvimg3" gains class
		// divBlogPage_Image_ImgTag and onload="handleStoryImage('divBlogPage_Image3', 'bvimg3');".
		// The contains check for bvimg1 also matches bvimg10, but replace targets the exact quoted
		// id, so only the matching tag changes.
		for (int i = 1; i <= 15; i++) {
			if (strStory.contains("bvimg" + i)) {
				strStory = strStory.replace(" id=\"bvimg" + i + "\"", " id=\"bvimg" + i + "\" class=\"divBlogPage_Image_ImgTag\" onload=\"handleStoryImage('divBlogPage_Image" + i + "', 'bvimg" + i + "');\"");
			}
		}

		// The header ends inside an open <body tag so that attributes can be appended; the closing
		// > is added after the theme step.
		String header = "" +
				"<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4" +
				".01 Transitional//EN\" \"http://www.w3" +
				".org/TR/html4" +
				"/loose.dtd\"><html><head>" +
				"<script type=\"text/javascript\" src=\"file:///android_asset/www/blog_v3.js\"></script>" +
				"<meta name=\"viewport\" id=\"viewport\" content=\"width=device-width,user-scalable=yes," +
				"initial-scale=1.0\" />" +

				"<link rel=\"stylesheet\" href=\"file:///android_asset/www/common.css\" type=\"text/css\" charset=\"iso-8859-1\"/><title>" +
				"</title></head><body ";

		// With a secondary colour set, the body gets link="#" plus the stored value, so the
		// preference is expected without a leading #; for example, FF0000 gives link="#FF0000".
		if (sSecColor != null && !sSecColor.equalsIgnoreCase("")) {
			header = "" +
					"<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4" +
					".01 Transitional//EN\" \"http://www.w3" +
					".org/TR/html4" +
					"/loose.dtd\"><html><head>" +
					"<script type=\"text/javascript\" src=\"file:///android_asset/www/blog_v3.js\"></script>" +
					"<meta name=\"viewport\" id=\"viewport\" content=\"width=device-width,user-scalable=yes," +
					"initial-scale=1.0\" />" +

					"<link rel=\"stylesheet\" href=\"file:///android_asset/www/common.css\" type=\"text/css\" charset=\"iso-8859-1\"/><title>" +
					"</title></head><body link=\"#" + sSecColor + "\"";
		}

		if (bDarkTheme) {
			Log.v(getClass().getSimpleName(), "Set Dark Theme");
			header += " bgcolor=\"black\" text=\"white\" ";
			mWebView.setBackgroundColor(Color.BLACK);
			rootView.setBackgroundColor(Color.BLACK);
		}

		header += ">";
		strStory = strStory + "</body></html>";

		strStory = header + strStory;

		// Locks the hosting activity to portrait each time this page's view is created.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mWebView.loadDataWithBaseURL("", strStory, "text/html", "utf-8", "");

		mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		mWebView.setScrollContainer(false);
		mWebView.setFocusableInTouchMode(false);

		// Like the title, the picture array is read at iSelected without a length check. A null or
		// empty entry hides the image's parent container. Otherwise the progress bar in that
		// container is shown and the download starts.
		strImage = FeedAccount.getInstance().getPicArray()[iSelected];

		Log.v(getClass().getSimpleName(), "Load Image: " + strImage);

		this.logoImageView = (ImageView) rootView.findViewById(R.id.logoImageView);

		if (strImage == null || strImage.equalsIgnoreCase("")) {
			View lnImage = (View) rootView.findViewById(R.id.logoImageView).getParent();
			if (lnImage != null) {
				lnImage.setVisibility(View.GONE);
			}
		} else if (logoImageView != null) {
			this.logoImageView.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					FeedAccount.getInstance().setItemInView(iSelected);

					startActivity(new Intent(getActivity(), BlogPhotoActivity.class));
				}
			});

			View parent = (View) rootView.findViewById(R.id.logoImageView).getParent();
			if (parent != null) {
				ProgressBar progressBar = (ProgressBar) parent.findViewById(R.id.progressBar);

				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}

			// The suffix -s.jpg is rewritten to .jpg before download, so photo-s.jpg becomes
			// photo.jpg; other URLs pass through unchanged.
			strImage = strImage.replace("-s.jpg", ".jpg");
			new DownloadImageTask(logoImageView, null).execute(strImage);
		}


		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
		scrollView.fullScroll(View.FOCUS_UP);
		scrollView.scrollTo(0, 0);

		String strTipShown = mySharedPreferences.getString("PREF_TIP_BLOG", "");
		// The tip dialog appears while PREF_TIP_BLOG is not "Y". The flag is committed as "Y" on
		// every view creation, so later creations skip the dialog.
		if (strTipShown == null || !strTipShown.equalsIgnoreCase("Y")) {

			new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert)
					.setTitle("Tips").setMessage("Click Main Image to Enlarge it.\n\nSwipe for more articles.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();

		}
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putString("PREF_TIP_BLOG", "Y");
		editor.commit();

		return rootView;
	}

	/**
	 * Stores this page's index as FeedAccount's current index and logs a blog screen event;
	 * requireContext throws if the fragment is not attached.
	 */
	public void onPageSelected() {

		Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
		FeedAccount.getInstance().setCurrentIndex(iSelected);

		CommonFunctions.FirebaseLogEvent(requireContext(), getClass().getSimpleName(), getString(R.string.GA_BLOG));
	}

	/**
	 * Does nothing while no view exists; otherwise it expects the layout to contain
	 * R.id.scrollView.
	 */
	public void scrollToTop() {
		if (getView() != null) {
			ScrollView scrollView = (ScrollView) getView().findViewById(R.id.scrollView);
			scrollView.fullScroll(View.FOCUS_UP);
		}
	}
}
