/*
 * Shows the app's photo albums as a list and a header image above it. Albums come first from
 * cached XML files on disk and are later refreshed from the network. onCreateView loads the
 * FeedAccount singleton from resources and preferences, shows any saved header, and starts
 * LoadCachedFilesTask. onPageSelected starts RefreshHeaderTask and RefreshIfNeededTask; the second
 * may start DownloadAlbumsTask. Every album path ends in setAlbums on the main thread, which
 * stores the list in FeedAccount. The row adapter and the click handler both read that list back
 * from FeedAccount, and listLoaded records whether a list is already on screen.
 */
package com.lorrolor.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadCachedFileTask;
import com.lorrolor.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PhotoGalleryFragment extends Fragment implements LoadCachedFileTask.LoadCachedFilesTaskDelegate, AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener
{
	/**
	 * DownloadAlbumsTask writes the downloaded album XML to this file, and LoadCachedFilesTask
	 * reads it back on the next onCreateView.
	 */
	private static final String cacheFilename = "gallery.xml";
	/**
	 * Only read here, by LoadCachedFilesTask; nothing in this class writes it.
	 */
	private static final String instagramCacheFilename = "instagram_gallery.xml";
	/**
	 * Used for both the connect and the read timeout, converted to milliseconds, so each of those
	 * steps may take up to this many seconds before failing.
	 */
	private static final int timeoutSeconds = 20; // how long until we give up on network connection

	/**
	 * Static, so it is shared by every PhotoGalleryRowAdapter and by every instance of this
	 * fragment. It is bound to the Context it came from, and onDestroy clears it only when that
	 * Context is this fragment's activity.
	 */
	private static LayoutInflater inflater = null;

	// variables for UI
	private ProgressBar  loadingBar;
	private ListView     photoListView;
	private ImageView    logoImageView;
	/**
	 * Controls whether setAlbums(null) shows the error dialog. onRefresh and refresh reset it
	 * before downloading, so a failed pull-to-refresh shows the dialog. RefreshIfNeededTask does
	 * not reset it, so a failed background refresh after a cached list has loaded stays silent.
	 */
	private boolean      listLoaded = false;
	/**
	 * Set by parseHeaderURL from the "link" attribute. It is read when the header is clicked, so
	 * the most recent parse decides where the click goes.
	 */
	private String       strHeaderLink;
	/**
	 * Also read by the row adapter, which uses it to override row and text colours.
	 */
	private boolean      bDarkTheme = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Seeds the FeedAccount singleton before any task starts, because every task below and in
		// onPageSelected asks FeedAccount for its URLs.
		FeedAccount.getInstance().setAID(getResources().getString(R.string.aid));
		FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		String instagram = sharedPrefs.getString("OWNER_INSTAGRAM", "");
        Log.v(this.getClass().getSimpleName(), "Instagram: " + instagram);

        FeedAccount.getInstance().setInstagram(instagram);

		// Null when no update time has been stored yet. It is passed without a Context here, while
		// parseXML passes one after a download.
		String storedLastUpdate = sharedPrefs.getString("lastUpdate", null);
		Log.v(this.getClass().getSimpleName(), "storedLastUpdate: " + storedLastUpdate);
		FeedAccount.getInstance().setLastUpdate(storedLastUpdate, null);

		FeedAccount.getInstance().setSaveFileDir(getActivity().getFilesDir().getAbsolutePath() + File.pathSeparator + "cache");

		Log.v(this.getClass().getSimpleName(), "Save File Dir:  " + getActivity().getFilesDir().getAbsolutePath() + File.pathSeparator + "cache");

		View view = inflater.inflate(R.layout.photo_gallery, container, false);
		this.loadingBar = (ProgressBar)view.findViewById(R.id.listProgressBar);
		this.photoListView = (ListView)view.findViewById(R.id.listView);
		this.logoImageView = (ImageView)view.findViewById(R.id.logoImageView);

		// Dark theme is on only when the string resource is exactly "Y".
		if (getResources().getString(R.string.bDarkTheme).equals("Y"))
		{
			Log.v(this.getClass().getSimpleName(), "Set Dark Theme");
			this.photoListView.setBackgroundColor(Color.BLACK);
			this.bDarkTheme = true;
		}

		SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout)view.findViewById(R.id.ptr_layout);
		ptrLayout.setOnRefreshListener(this);

		// Shows the header saved by an earlier download right away. It then reloads blogs.xml so
		// that loadCachedFileComplete can restore the header's click link without going to the
		// network.
		if (getActivity().getFileStreamPath("photos_header.jpg").exists())
		{
			FileInputStream fis = null;

			try
			{
				fis = getActivity().openFileInput("photos_header.jpg");
				Bitmap mainTile = BitmapFactory.decodeStream(fis);

				if (this.logoImageView != null)
				{
					logoImageView.setImageBitmap(mainTile);

					// Runs only when the logo view exists, so without it the cached link is not
					// restored.
					new LoadCachedFileTask(this, getActivity(), "blogs.xml").execute();
				}
			}
			catch (OutOfMemoryError e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (fis != null)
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

		// The cached album load always starts, whether or not a header was found.
		new LoadCachedFilesTask(this).execute();

		return view;
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Compares Context identity, so an inflater that an adapter created for another activity
		// survives this fragment's destruction.
		if (inflater != null && inflater.getContext() == getActivity())
		{
			inflater = null;
		}
	}


	/*
	onPageSelected() gets called when this particular fragment is actually selected
	 */
	public void onPageSelected()
	{
		// Sets the title from the TAB_PHOTOS preference, falling back to the resource string. It
		// then shows the header spinner, refreshes the Instagram handle in FeedAccount, and starts
		// the header check and the album refresh check.
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		String strTitle = prefs.getString("TAB_PHOTOS", getString(R.string.tabPhotos));

		// update title
		((BVActivity)getActivity()).getSupportActionBar().setTitle(strTitle);

		// show the loading animation for header logo
		if (getView() != null)
		{
			// The spinner is found as a sibling of the logo through the logo's parent.
			// RefreshHeaderTask hides it again, either in onPostExecute or in the download
			// callback.
			View parentView = (View)getView().findViewById(R.id.logoImageView).getParent();

			if (parentView != null)
			{
				ProgressBar bar = (ProgressBar)parentView.findViewById(R.id.progressBar);

				if (bar != null)
				{
					bar.setVisibility(View.VISIBLE);
				}
			}
		}

		String instagram = prefs.getString("OWNER_INSTAGRAM", "");
		Log.v(this.getClass().getSimpleName(), "Instagram: " + instagram);

		FeedAccount.getInstance().setInstagram(instagram);

		new RefreshHeaderTask(this).execute();
		new RefreshIfNeededTask(this).execute();

		CommonFunctions.FirebaseLogEvent(requireContext(), this.getClass().getSimpleName(), getString(R.string.GA_PHOTOS));
	}


	/**
	 * Returns a header image URL to download, or null when none is needed. The constructor
	 * argument is ignored; the inner class reaches the fragment directly.
	 */
	public class RefreshHeaderTask extends AsyncTask<String, Void, String>
	{
		public RefreshHeaderTask(PhotoGalleryFragment f)
		{
		}

		@Override
		protected String doInBackground(String... params)
		{
			String headerURL = null;

			// First check the Header Date and Header URL (string values)
			Log.v(this.getClass().getSimpleName(), "Photos sHeaderDate: " + FeedAccount.getHeaderDate());
			Log.v(this.getClass().getSimpleName(), "Photos sHeaderURL: " + FeedAccount.getHeaderURL());

			// When the stored date or URL is empty, for example after onRefresh clears the date,
			// the header XML is fetched and parsed. Otherwise the stored date alone is checked
			// with shouldUpdateHeader, without any network access.
			if (FeedAccount.getHeaderDate().equalsIgnoreCase("") || FeedAccount.getHeaderURL().equalsIgnoreCase(""))
			{
				// First check the Refresh Check URL (if one exist)
				String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();
				Log.v(this.getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);

				// A null check URL means no header feed is configured, so the spinner is hidden
				// and nothing is downloaded.
				if (refreshCheckURL == null)
				{
					// don't need to verify header URL or do anything...
					return null;
				}

				String result = "";
				InputStreamReader isReader = null;
				FileOutputStream fos       = null;

				try
				{
					URL url = new URL(refreshCheckURL);
					URLConnection urlConnection = url.openConnection();
					urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
					urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
					InputStream stream = urlConnection.getInputStream();
					isReader = new InputStreamReader(stream);

					BufferedReader bufRead = new BufferedReader(isReader);

					String line;
					while ((line = bufRead.readLine()) != null)
					{
						result += line;
					}
					bufRead.close();

					// The raw XML is saved before parsing, so the next onCreateView can restore
					// the header link from blogs.xml even if parsing here throws.
					fos = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
					fos.write(result.getBytes());
					fos.close();

					// Besides returning the image URL, this may set strHeaderLink and post the
					// click listener. It returns null when the lastupdate attribute says no update
					// is due.
					headerURL = parseHeaderURL(result);
				}
				catch (Exception e1)
				{
					// Any network, file or parse failure leaves headerURL null, which
					// onPostExecute treats as nothing to update.
					e1.printStackTrace();
				}
				finally
				{
					if (isReader != null)
					{
						try
						{
							isReader.close();
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
						}
					}
					try
					{
						if (fos != null)
						{
							fos.close();
						}
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}
			}
			else
			{
				Log.v(this.getClass().getSimpleName(), "Use Stored Values to check header");

				try
				{
					// A ParseException from the date check falls through to the null return below.
					if (FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate()))
					{
						Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
						return FeedAccount.getHeaderURL();
					}
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
				return null;
			}

			return headerURL;
		}

		@Override
		protected void onPostExecute(String headerURL)
		{
			// The task can outlive the fragment's view; without this check the findViewById calls
			// below would fail.
			if (getView() == null)
			{
				return;
			}

			if (headerURL == null)
			{
				View parentView = (View)getView().findViewById(R.id.logoImageView).getParent();

				if (parentView != null)
				{
					ProgressBar bar = (ProgressBar)parentView.findViewById(R.id.progressBar);

					if (bar != null)
					{
						bar.setVisibility(View.INVISIBLE);
					}
				}

				return;
			}

			// turn off animation and save header image to disk
			new DownloadImageTask((ImageView) getView().findViewById(R.id.logoImageView), new DownloadImageTask.DownloadImageDelegate()
			{
				@Override
				public void imageDownloadFinished(ImageView iv, Bitmap bmpImage)
				{
					// The fragment may have been detached while the image downloaded;
					// requireActivity below would throw then.
					if (getActivity() == null) return;
// - Start cleanup of old image
					File fleHeaderImage = requireActivity().getFileStreamPath("photos_header.jpg");

					if (fleHeaderImage.exists())
					{
						fleHeaderImage.delete();
					}

// - Save off current image
					FileOutputStream fos = null;

					try
					{
						fos = getActivity().openFileOutput("photos_header.jpg", Context.MODE_PRIVATE);
						// Written as JPEG at quality 100 under the same name onCreateView reads
						// next time.
						bmpImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);

						fos.flush();
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
					finally
					{
						try
						{
							if (fos != null)
							{
								fos.close();
							}
						}
						catch (IOException e1)
						{
							e1.printStackTrace();
						}
					}

// - Animation done so turn off progress bar
					if (getView() != null)
					{
						View parentView = (View)getView().findViewById(R.id.logoImageView).getParent();

						if (parentView != null)
						{
							ProgressBar bar = (ProgressBar)parentView.findViewById(R.id.progressBar);

							if (bar != null)
							{
								bar.setVisibility(View.INVISIBLE);
							}
						}
					}

// - Store the date that the image was last updated - saved to preferences
					try
					{
						// Stored in the "MyPreferences" file, not in the default preferences that
						// hold the other values read in this class.
						SharedPreferences prefs = requireActivity().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("lastheaderupdate", FeedAccount.getHeaderDate());
						editor.apply();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}).execute(headerURL);
		}
	}


	/*
	Parse the header image URL from the header XML && store the header link if found
	 */
	private String parseHeaderURL(String result) throws Exception
	{
		// Walks the XML events and reads the link and lastupdate attributes of a photosheader
		// element. It returns the first non-whitespace text as the image URL. For example, for a
		// photosheader element with link L, lastupdate D and text U, it returns U when
		// shouldUpdateHeader(D) is true and null otherwise. In both cases a click on the logo
		// opens L, because the link is handled before the return.
		Log.v(this.getClass().getSimpleName(), "parseHeaderURL");

		XmlPullParserFactory pullParserFactory;

		pullParserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();

		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(result));

		int eventType = parser.getEventType();

		String currentTag = "";
		String headerURL = null;
		boolean bMoveOn = true;

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			// TEXT events have no name, so currentTag keeps the last start or end tag seen. Text
			// is therefore matched to the element it follows.
			if (parser.getName() != null)
			{
				currentTag = parser.getName();
			}

			switch (eventType)
			{
				case XmlPullParser.START_TAG:

					if (currentTag.equalsIgnoreCase("photosheader"))
					{
						int count = parser.getAttributeCount();

						for (int i=0; i<count; i++)
						{
							String name = parser.getAttributeName(i);

							if (name.equalsIgnoreCase("link"))
							{
								strHeaderLink = parser.getAttributeValue(null, name);

								if (!strHeaderLink.equalsIgnoreCase(""))
								{
									// Posted to the main looper because this method runs on
									// RefreshHeaderTask's background thread, and views may be
									// changed only on the main thread.
									Handler mainHandler = new Handler(Looper.getMainLooper());

									Runnable myRunnable = new Runnable()
									{
										@Override
										public void run()
										{
											logoImageView.setOnClickListener(new View.OnClickListener()
											{
												@Override
												public void onClick(View v)
												{
													Intent pageIntent = new Intent(Intent.ACTION_VIEW);

													pageIntent.setData(Uri.parse(strHeaderLink));
													startActivity(pageIntent);

													CommonFunctions.FirebaseLogEvent(requireContext(), this.getClass().getSimpleName(), getString(R.string.GA_LAUNCH_HEADER_LINK));

												}
											});
										}
									};

									mainHandler.post(myRunnable);
								}
							}

							if (name.equalsIgnoreCase("lastupdate"))
							{
								String value = parser.getAttributeValue(null, name);

								if (!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), value))
								{
									Log.v(this.getClass().getSimpleName(), "Checked Header Date.  No need to update");
									// Checked only after every attribute has been read, so the
									// link listener is installed even when no new image is needed.
									bMoveOn = false;
								}
							}
						}
					}

					if (!bMoveOn)
					{
						return null;
					}

					break;

				case XmlPullParser.TEXT:

					if (currentTag.equalsIgnoreCase("photosheader"))
					{
						if (!parser.isWhitespace())
						{
							// found image URL
							Log.v(this.getClass().getSimpleName(), "More recent header available.  Update It.");
							return parser.getText();
						}
					}

					break;
			}

			eventType = parser.next();
		}

		Log.v(this.getClass().getSimpleName(), "Reached End of Document so Return");

		return headerURL;
	}


	/*
	Parse the photos stuff
	 */
	private List<Album> parseXML(Context context, String result, boolean bUpdateLastUpdate) throws XmlPullParserException, IOException
	{
		List<Album> list = new ArrayList<>();

		XmlPullParserFactory pullParserFactory;

		pullParserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();

		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(result));

		Album album = null;
		Album.Photo photo = null;

		int eventType = parser.getEventType();

		String currentTag = "";

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (parser.getName() != null)
			{
				currentTag = parser.getName();
			}

			switch (eventType)
			{
				case XmlPullParser.START_TAG:

					if (currentTag.equalsIgnoreCase("ALBUM"))
					{
						// An ALBUM start tag while another album is still open is ignored, so
						// nested albums merge into the outer one.
						if (album == null)
						{
							album = new Album();

							int count = parser.getAttributeCount();

							for (int i=0; i<count; i++)
							{
								String name = parser.getAttributeName(i);

								if (name.equalsIgnoreCase("albumid"))
								{
									album.albumID = parser.getAttributeValue(null, name);
								}
								else if (name.equalsIgnoreCase("albumname"))
								{
									album.albumName = parser.getAttributeValue(null, name);
								}
								else if (name.equalsIgnoreCase("description"))
								{
									album.albumDesc = parser.getAttributeValue(null, name);
								}
								else if (name.equalsIgnoreCase("datetime"))
								{
									album.albumDateTime = parser.getAttributeValue(null, name);
								}
								else if (name.equalsIgnoreCase("defaultpictureid"))
								{
									album.albumDefaultImageID = parser.getAttributeValue(null, name);
								}
							}
						}
					}
					else if (currentTag.equalsIgnoreCase("PIC"))
					{
						// Only one PIC is built at a time; a nested PIC start is ignored in the
						// same way.
						if (photo == null)
						{
							photo = new Album.Photo();

							int count = parser.getAttributeCount();

							for (int i=0; i<count; i++)
							{
								String name = parser.getAttributeName(i);

								if (name.equalsIgnoreCase("dir"))
								{
									photo.photoDir = parser.getAttributeValue(null, name);
								}
								else if (name.equalsIgnoreCase("pictureid"))
								{
									photo.photoID = parser.getAttributeValue(null, name);
								}
								else if (name.equalsIgnoreCase("url"))
								{
									photo.photoURL = parser.getAttributeValue(null, name);
								}
								else if (name.equalsIgnoreCase("datetime"))
								{
									photo.photoDateTime = parser.getAttributeValue(null, name);
								}
							}
						}
					}

					break;

				case XmlPullParser.TEXT:

					if (currentTag.equalsIgnoreCase("PIC"))
					{
						if (photo != null)
						{
							// Each text chunk overwrites the last one, so the title is the final
							// text event inside the PIC. Once the PIC ends, photo is null and
							// later text is dropped.
							photo.photoTitle = parser.getText();
						}
					}

					break;

				case XmlPullParser.END_TAG:

					if (currentTag.equalsIgnoreCase("ALBUM"))
					{
						if (album != null)
						{
							// Photos are sorted once, when their album closes, using Album.Photo's
							// ordering.
							Collections.sort(album.photoList);
							list.add(album);
							album = null;
						}
					}

					if (currentTag.equalsIgnoreCase("PIC"))
					{
						if (photo != null)
						{
							if (album != null)
							{
								// A PIC outside any ALBUM is discarded when it ends.
								album.photoList.add(photo);
							}

							photo = null;
						}
					}
			}

			eventType = parser.next();
		}

		if (bUpdateLastUpdate)
		{
			// Keep track of the last update
			SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US);
			sdf.setLenient(false);
			FeedAccount.getInstance().setLastUpdate(sdf.format(new Date()), context);
		}

		Collections.sort(list);

		return list;
	}


	/*
	Parse the Instagram photos into a single album
	 */
	private Album parseInstagramXML(String result) throws XmlPullParserException, IOException
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		XmlPullParserFactory pullParserFactory;

		Album album = new Album();

		album.albumName = "Instagram";
		album.albumDesc = "Photos from @" + sharedPrefs.getString("OWNER_INSTAGRAM", "");
		album.albumDateTime = "2147483647";
		album.albumDefaultImageID = "0";

		pullParserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();

		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(result));

		Album.Photo photo = null;

		int eventType = parser.getEventType();

		String currentTag = "";

		int index = 0;

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (parser.getName() != null)
			{
				currentTag = parser.getName();
			}

			switch (eventType)
			{
				case XmlPullParser.START_TAG:

					if (currentTag.equalsIgnoreCase("item"))
					{
						if (photo == null)
						{
							photo = new Album.Photo();
							photo.instagramPhoto = true;
						}
					}

					break;

				case XmlPullParser.TEXT:

					if (currentTag.equalsIgnoreCase("title"))
					{
						// The null guard keeps the first title text, so any later title text
						// inside the same item is ignored.
						if (photo != null && photo.photoTitle == null)
						{
							photo.photoTitle = parser.getText();
						}
					}
					else if (currentTag.equalsIgnoreCase("url"))
					{
						if (photo != null && photo.photoURL == null)
						{
							photo.photoURL = parser.getText();
						}
					}

					break;

				case XmlPullParser.END_TAG:

					if (currentTag.equalsIgnoreCase("item"))
					{
						if (photo != null)
						{
							// The index grows only when an item actually ends, so IDs have no
							// gaps.
							photo.photoID = "" + index;
							album.photoList.add(photo);
							photo = null;
							index++;
						}
					}

					break;
			}

			eventType = parser.next();
		}

		Collections.sort(album.photoList);

		return album;
	}


	/**
	 * Forces a network reload. The UI changes are wrapped in try so that a missing view cannot
	 * stop the download from starting.
	 */
	public void refresh()
	{
		try
		{
			if (getView() != null)
			{
				SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
				ptrLayout.setRefreshing(true);
			}

			this.listLoaded = false;
			this.loadingBar.setVisibility(View.VISIBLE);
			this.photoListView.setEnabled(false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		new DownloadAlbumsTask(this).execute();
	}


	/*
	Scroll the List View to the Top of its List
	 */
	public void scrollToTop()
	{
		this.photoListView.smoothScrollToPosition(0);
	}


	/**
	 * Pull-to-refresh callback. Besides reloading the albums, it clears the stored header date so
	 * RefreshHeaderTask takes its network branch.
	 */
	@Override
	public void onRefresh()
	{
		this.listLoaded = false;
		this.loadingBar.setVisibility(View.VISIBLE);
		this.photoListView.setEnabled(false);

		new DownloadAlbumsTask(this).execute();

		// Must come before RefreshHeaderTask starts so that its doInBackground sees the empty
		// date.
		FeedAccount.setHeaderDate("");

		View parentView = (View)getActivity().findViewById(R.id.logoImageView).getParent();

		if (parentView != null)
		{
			ProgressBar bar = (ProgressBar)parentView.findViewById(R.id.progressBar);

			if (bar != null)
			{
				bar.setVisibility(View.VISIBLE);
			}
		}

		new RefreshHeaderTask(this).execute(new String[] {});
	}


	/*
	Gets called after the albums are loaded
	 */
	public void setAlbums(List<Album> albums)
	{
		if (albums == null)
		{
			if (!listLoaded)
			{
				AlertDialog.Builder builder;

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
				}
				else
				{
					builder = new AlertDialog.Builder(getActivity());
				}

				builder.setTitle("")
					.setMessage("We couldn't retrieve photos for this app. Please try again later.")
					.setPositiveButton("OK", null).show();
			}

			this.loadingBar.setVisibility(View.INVISIBLE);
			this.photoListView.setEnabled(true);

			// if we don't have any data, set empty row adapter
			if (getView() != null)
			{
				ListView lv = (ListView) getView().findViewById(R.id.listView);

				if (getView() != null)
				{
					SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
					ptrLayout.setRefreshing(false);
				}

				// The adapter reads FeedAccount, so a failed reload still shows earlier albums, or
				// the placeholder row when FeedAccount's list is null.
				lv.setAdapter(new PhotoGalleryRowAdapter(getActivity()));
				lv.setOnItemClickListener(this);
			}

			return;
		}

		// Must come before the adapter is built, because the adapter's constructor reads the list
		// from FeedAccount once.
		FeedAccount.getInstance().setAlbums(albums);

		PhotoGalleryRowAdapter adapter = new PhotoGalleryRowAdapter(getActivity());

		if (this.photoListView != null)
		{
			this.photoListView.setAdapter(adapter);
			this.photoListView.setOnItemClickListener(this);
			this.photoListView.setEnabled(true);
		}

		if (this.loadingBar != null)
		{
			this.loadingBar.setVisibility(View.INVISIBLE);
		}

		if (getView() != null)
		{
			SwipeRefreshLayout ptrLayout = (SwipeRefreshLayout)getView().findViewById(R.id.ptr_layout);
			ptrLayout.setRefreshing(false);
		}

		this.listLoaded = true;
	}


	/**
	 * Downloads the album XML from FeedAccount's default URL, saves it to cacheFilename and parses
	 * it with the last-update stamp. It returns null on any failure. Unlike LoadCachedFilesTask,
	 * it does not add an Instagram album.
	 */
	public class DownloadAlbumsTask extends AsyncTask<String, Void, List<Album>>
	{
		private PhotoGalleryFragment fragment;

		public DownloadAlbumsTask(PhotoGalleryFragment f)
		{
			fragment = f;
		}

		@Override
		protected List<Album> doInBackground(String... params)
		{
			List<Album> albums = null;

			String xmlURL = FeedAccount.getInstance().defaultAlbumXMLURL();
			String result = null;
			InputStreamReader isReader = null;
			FileOutputStream fos = null;

			try
			{
				URL url = new URL(xmlURL);
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				urlConnection.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				InputStream stream = urlConnection.getInputStream();
				isReader = new InputStreamReader(stream);

				// readLine drops line breaks and the lines are joined without a separator, so the
				// saved cache holds the document without its line breaks.
				result = "";

				BufferedReader bufRead = new BufferedReader(isReader);

				String line;
				while ((line = bufRead.readLine()) != null)
				{
					result += line;
				}

				bufRead.close();

				// The cache file is replaced before parsing, so the next cached load sees this
				// response.
				fos = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
				fos.write(result.getBytes());
				fos.close();

				albums = parseXML(getActivity(), result, true);
			}
			catch (FileNotFoundException e1)
			{
				// Logged quietly; albums stays null, so setAlbums runs its failure path.
				Log.v(this.getClass().getSimpleName(), "File Not Available.");
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			finally
			{
				if (isReader != null)
				{
					try
					{
						isReader.close();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}
			}

			return albums;
		}

		@Override
		protected void onPostExecute(List<Album> albums)
		{
			fragment.setAlbums(albums);
		}
	}


	/**
	 * Shows one row per album. The list is read from FeedAccount once, when the adapter is built,
	 * so it must be rebuilt to show new albums.
	 */
	public class PhotoGalleryRowAdapter extends BaseAdapter
	{
		private Activity activity;
		private List<Album> albums;

		public PhotoGalleryRowAdapter(Activity a)
		{
			this.activity = a;
			this.albums = FeedAccount.getInstance().getAlbums();

			// The inflater is a static field shared by every adapter instance. It is fetched when
			// it is null or belongs to another activity.
			if (inflater == null || inflater.getContext() != this.activity)
			{
				try
				{
					inflater =  (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		@Override
		public int getCount()
		{
			// A null list gives one row, so getView can draw the "no photos" placeholder; an empty
			// list gives no rows.
			return albums == null ? 1 : albums.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View vi;

			// Even positions use the plain row layout and odd positions the alternate one; for
			// example, position 3 gets the alternate. convertView is ignored, so every call
			// inflates a new view.
			if ((position % 2) == 0)
			{
				vi = inflater.inflate(R.layout.photo_gallery_row, parent, false);
			}
			else
			{
				vi = inflater.inflate(R.layout.photo_gallery_row_alt, parent, false);
			}

			if (this.albums == null || this.albums.size() == 0)
			{
				// Replaces the row inflated above with the placeholder layout.
				vi = inflater.inflate(R.layout.no_photos_listing_row, parent, false);

				return vi;
			}

			Album album = this.albums.get(position);

			TextView titleTextView = (TextView)vi.findViewById(R.id.titleTextView);
			titleTextView.setText( album.albumName );
			// The colour string must be in a format Color.parseColor accepts, or it throws
			// IllegalArgumentException.
			titleTextView.setTextColor(Color.parseColor(this.activity.getResources().getString(R.string.photosTitleColor)));

			TextView descTextView = (TextView)vi.findViewById(R.id.descTextView);
			descTextView.setText( album.albumDesc );

			if (!album.photoList.isEmpty())
			{
				ImageView imageView = (ImageView)vi.findViewById(R.id.thumbImageView);

				// defaultPhoto may return null, in which case no thumbnail is loaded. Otherwise a
				// new download starts on every getView call.
				Album.Photo photo = album.defaultPhoto();

				if (photo != null)
				{
					String photoURL = photo.getThumbURL();

					new DownloadImageTask(imageView).execute(photoURL);
				}
			}

			if (bDarkTheme)
			{
				// Overrides the title colour set from the resource above.
				titleTextView.setTextColor(Color.WHITE);
				descTextView.setTextColor(Color.WHITE);
				vi.setBackgroundColor(Color.BLACK);
			}

			return vi;
		}
	}


	/*
	Get Called When row in album list is clicked
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
	{
		// The album screen is opened without extras. It relies on this shared index matching the
		// list that setAlbums stored.
		FeedAccount.getInstance().setCurrentAlbumIndex(position);

		Intent intent = new Intent(getActivity(), PhotoAlbumActivity.class);
		startActivity(intent);
	}


	/**
	 * Reads gallery.xml, parses it without touching the last-update stamp, appends the Instagram
	 * album when its cache exists, and posts setAlbums to the main thread. It always returns null,
	 * and onPostExecute is not overridden. A missing gallery.xml ends quietly, with no setAlbums
	 * call.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String>
	{
		public LoadCachedFilesTask(PhotoGalleryFragment f)
		{

		}

		@Override
		protected String doInBackground(String... params)
		{
			try
			{
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));

				StringBuffer buffer = new StringBuffer();
				String line;

				try {
				while ((line = bufferedReader.readLine()) != null)
				{
					// Puts back the line breaks that readLine removed.
					buffer.append(line + "\n");
				}
				} finally {
					bufferedReader.close();
				}

				// false keeps a cache read from counting as a fresh update.
				final List<Album> finalAlbums = parseXML(getActivity(), buffer.toString(), false);

				// If the Instagram cache is missing, the gallery cache just parsed is shown
				// without the Instagram album.
				Album instagramAlbum = null;

				try
				{
					bufferedReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(instagramCacheFilename)));

					buffer = new StringBuffer();

					try {
					while ((line = bufferedReader.readLine()) != null)
					{
						buffer.append(line + "\n");
					}
					} finally {
						bufferedReader.close();
					}

					instagramAlbum = parseInstagramXML(buffer.toString());
				}
				catch (FileNotFoundException e)
				{
					Log.v(this.getClass().getSimpleName(), "Instagram File Not Available.");
				}

				final Album finalInstagramAlbum = instagramAlbum;

				if (finalInstagramAlbum != null)
				{
					finalAlbums.add(finalInstagramAlbum);
				}

				// Written on this background thread before the posted setAlbums runs on the main
				// thread.
				listLoaded = true;

				if (finalAlbums == null)
				{
					listLoaded = false;
					throw new Exception();
				}

				// setAlbums changes views, so it is posted to the main looper instead of being
				// called from this background thread.
				Handler mainHandler = new Handler(Looper.getMainLooper());

				Runnable myRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						setAlbums(finalAlbums);
					}
				};

				mainHandler.post(myRunnable);
			}
			catch (FileNotFoundException e)
			{
				Log.v(this.getClass().getSimpleName(), "File Not Available.");
				listLoaded = false;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				listLoaded = false;
			}

			return null;
		}
	}


	/**
	 * LoadCachedFileTask calls this with the contents of blogs.xml; null means the file was not
	 * read. It is parsed only for its side effect of restoring strHeaderLink and the logo click
	 * listener, and the returned URL is discarded.
	 */
	@Override
	public void loadCachedFileComplete(String result)
	{
		if (result != null)
		{
			try
			{
				parseHeaderURL(result);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Fetches the body at FeedAccount's refresh-check URL, joining its lines without separators,
	 * so a body of "1" plus a newline still reads as "1". Only "1", compared without case, starts
	 * DownloadAlbumsTask. With no check URL it returns "1", forcing a download. A network failure
	 * leaves the result "", which starts nothing.
	 */
	public class RefreshIfNeededTask extends AsyncTask<String, Void, String>
	{
		private PhotoGalleryFragment fragment;

		public RefreshIfNeededTask(PhotoGalleryFragment f)
		{
			this.fragment = f;
		}

		@Override
		protected String doInBackground(String... params)
		{
			Log.v(this.getClass().getSimpleName(), "PhotoGalleryFragment...RefreshIfNeededTask");

			// Determine if any refresh needs to be done.
			String refreshCheckURL = FeedAccount.getInstance().refreshCheckURL();

			// If no check is defined, then just do the refresh
			if (refreshCheckURL == null)
			{
				return "1";
			}

			String result = "";
			InputStreamReader isReader = null;

			try
			{
				URL url = new URL(refreshCheckURL);
				URLConnection urlConnection = url.openConnection();
				urlConnection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				urlConnection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				InputStream stream = urlConnection.getInputStream();
				isReader = new InputStreamReader(stream);

				BufferedReader bufRead = new BufferedReader(isReader);

				String line;
				while ((line = bufRead.readLine()) != null)
				{
					result += line;
				}

				bufRead.close();
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
			finally
			{
				if (isReader != null)
				{
					try
					{
						isReader.close();
					}
					catch (IOException e1)
					{
						e1.printStackTrace();
					}
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (result == null)
			{
				return;
			}

			if (result.equalsIgnoreCase("1"))
			{
				// loadingBar is shown here without resetting listLoaded, unlike in refresh and
				// onRefresh.
				loadingBar.setVisibility(View.VISIBLE);

				if (photoListView != null)
				{
					photoListView.setEnabled(false);
				}

				new DownloadAlbumsTask(fragment).execute();
			}
		}
	}
}
