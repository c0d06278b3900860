/*
 * Full-screen view of the selected album's photos, opened from the album grid. It pages through
 * the photos of the album FeedAccount holds as current, starting at FeedAccount's current photo
 * index, and writes the index back as the user swipes. Each page is a zoomable picture
 * downloaded from the photo's address (or taken from FeedAccount's image cache), with the photo's
 * title shown below it and "n of m" under the album name in the action bar.
 */
package com.lorrolor.photo;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;

import java.util.List;

public class PhotoPageActivity extends AppCompatActivity {

	private List<Album.Photo> photos;
	private TextView captionTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_page);

		FeedAccount feedAccount = FeedAccount.getInstance();
		// The albums are gone when the process was restarted on this screen: go back to the list.
		if (feedAccount.getAlbums() != null) {
			photos = feedAccount.getCurrentAlbumPhotos();
		}
		if (photos == null || photos.isEmpty()) {
			Log.w(getClass().getSimpleName(), "No album photos to show");
			finish();
			return;
		}

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle(feedAccount.getAlbums().get(feedAccount.getCurrentAlbumIndex()).albumName);
		}

		captionTextView = (TextView) findViewById(R.id.photoCaptionTextView);
		ExtendedViewPager pager = (ExtendedViewPager) findViewById(R.id.photoPager);
		pager.setAdapter(new PhotoPagerAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				FeedAccount.getInstance().setCurrentPhotoIndex(position);
				showPhotoInfo(position);
			}
		});

		int index = Math.max(0, Math.min(feedAccount.getCurrentPhotoIndex(), photos.size() - 1));
		pager.setCurrentItem(index, false);
		showPhotoInfo(index);
	}

	private void showPhotoInfo(int position) {
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setSubtitle((position + 1) + " of " + photos.size());
		}
		String title = photos.get(position).photoTitle;
		if (title == null || title.trim().isEmpty()) {
			captionTextView.setVisibility(View.GONE);
		} else {
			captionTextView.setText(title.trim());
			captionTextView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return photos.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			FrameLayout page = new FrameLayout(container.getContext());
			TouchImageView imageView = new TouchImageView(container.getContext());
			page.addView(imageView, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			ProgressBar progressBar = new ProgressBar(container.getContext());
			// DownloadImageTask hides the view with this id beside the picture once it is done.
			progressBar.setId(R.id.progressBar);
			page.addView(progressBar, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			String photoURL = photos.get(position).photoURL;
			Bitmap cached = FeedAccount.getInstance().getImage(photoURL);
			if (cached != null) {
				imageView.setImageBitmap(cached);
				progressBar.setVisibility(View.GONE);
			} else if (photoURL != null && !photoURL.isEmpty()) {
				// Full-size pictures are not put in FeedAccount's cache, which never lets go of them.
				new DownloadImageTask(imageView).execute(photoURL);
			} else {
				progressBar.setVisibility(View.GONE);
			}

			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
