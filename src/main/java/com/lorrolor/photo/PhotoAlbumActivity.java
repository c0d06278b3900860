/*
 * Shows the photos of the currently selected album as a grid of thumbnails and opens the full
 * photo view when one is tapped. The album and its photos come from the shared FeedAccount, using
 * the album index set before this screen started, and a tap writes the photo index there before
 * moving on. The layout either stands alone or is placed inside a sliding panel when the mini
 * player is turned on by a resource flag or by the owner preference. A banner task is created on
 * start and told about pause, resume and destroy.
 */
package com.lorrolor.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.lorrolor.BVActivity;
import com.lorrolor.CommonFunctions;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

import java.util.List;

public class PhotoAlbumActivity extends BVActivity implements AdapterView.OnItemClickListener {

	private LoadBannerTask bannerAd;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		String owner_mini_player = pref.getString("OWNER_MINI_PLAYER", "" );
		if (owner_mini_player == null)
			owner_mini_player = "";

		// The mini player is used if either the resource flag or the stored owner preference is
		// "Y", case-insensitively.
		if (!getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") && !owner_mini_player.equalsIgnoreCase("Y")) {
			setContentView(R.layout.photo_album);
		} else {
			//If using mini player, add the content layout into the sliding panel.
			setContentView (R.layout.view_with_mini_player);
			SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			LayoutInflater inflater = (LayoutInflater)this.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			View contentView = inflater.inflate(R.layout.photo_album, layout, false);
			// The fixed id gives the inflated content a known identity inside the sliding panel,
			// whose child slot 0 holds the main content.
			contentView.setId(BVActivity.MAIN_LAYOUT_ID);
			layout.addView(contentView, 0);
		}

		//Customized Toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(getTitle());

		String color = pref.getString("OWNER_PRIMARYCOLOR", "" );
		// The owner's colour takes priority; the resource colour is only the fallback when the
		// preference is empty.
		if (color == null || color.equalsIgnoreCase(""))
			color = getResources().getString(R.color.action_bar_bg_color);
		if (color != null && !color.equalsIgnoreCase("")) {
			try {
				// Stripping then re-adding "#" accepts both "FF0000" and "#FF0000"; an unparseable
				// value throws and is caught, leaving the default bar colour.
				color = color.replace("#", "");
				ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + color)));
				// setStatusBarColor only exists from API 21, so older devices keep their default
				// status bar.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(Color.parseColor("#"+color));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}



        // Requires the album list to be loaded and the current album index to be in range,
        // otherwise this throws and the screen fails to open.
        Album album = FeedAccount.getInstance().getAlbums()
                .get(FeedAccount.getInstance().getCurrentAlbumIndex());

		ab.setTitle(album.albumName);

		GridView gridView = (GridView) findViewById(R.id.gridView);
		gridView.setAdapter(new PhotoAlbumRowAdapter (this));
		gridView.setOnItemClickListener (this);


		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") || owner_mini_player.equalsIgnoreCase("Y")) {
			initMiniPlayer();
			// The mini player is only shown when the media service exists and reports an open
			// player.
			if (MediaPlayerController.getInstance().getMediaPlayerService() != null && MediaPlayerController.getInstance().getMediaPlayerService().isPlayerOpen()) {
				loadMiniPlayer(false, true);
			}
		}

		bannerAd = new LoadBannerTask(this);
		bannerAd.execute();

		CommonFunctions.FirebaseLogEvent(this, this.getClass().getSimpleName(), this.getString(R.string.GA_PHOTO_ALBUM));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (bannerAd != null)
			bannerAd.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bannerAd != null)
			bannerAd.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bannerAd != null) {
			bannerAd.onDestroy();
			bannerAd = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled; only the home arrow does anything, closing this
		// screen.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.finish();
				break;
		}
		return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The tapped grid position is stored as the shared photo index before the photo page
		// activity is started.
		FeedAccount.getInstance().setCurrentPhotoIndex(position);
		Intent intent = new Intent(PhotoAlbumActivity.this, PhotoPageActivity.class);
		startActivity(intent);

	}

	/**
	 * Created on the first adapter construction of this activity and then reused by its later
	 * adapters.
	 */
	private LayoutInflater inflater = null;

	public class PhotoAlbumRowAdapter extends BaseAdapter {
		private Activity activity;
		List<Album.Photo> photos;

		public PhotoAlbumRowAdapter(Activity a) {
			activity = a;
			// The photo list is read once here, so later changes to the selected album do not
			// reach an existing adapter.
			photos = FeedAccount.getInstance().getCurrentAlbumPhotos();
			if (inflater == null)
				inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return (photos == null) ? 0 : photos.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh row is inflated on every call and convertView is ignored, so each thumbnail
			// gets its own views.
			View vi = inflater.inflate(R.layout.photo_album_item, null);

			if (photos != null && photos.size() != 0) {

				final Album.Photo photo = photos.get(position);
				ImageView imageView = (ImageView) vi.findViewById(R.id.imageView);

				final FeedAccount feedAccount = FeedAccount.getInstance();
				// Check if the bitmap is already downloaded
				Bitmap bitmap = feedAccount.getImage(photo.getThumbURL());

				// If downloaded, set image to the imageview
				if (bitmap != null) {
					// The progress bar is hidden only for a cached bitmap; on a miss it stays
					// visible while the download task fills imageView.
					vi.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
					imageView.setImageBitmap(bitmap);
				} else {
					new DownloadImageTask(imageView).execute(photo.getThumbURL());
				}
			}

			return vi;
		}
	}
}
