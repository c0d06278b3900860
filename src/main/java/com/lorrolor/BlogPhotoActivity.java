/*
 * Full-size, zoomable view of a blog post's main picture, opened when the picture is tapped in
 * BlogFragment. The post is the one FeedAccount holds as the item in view; its picture address is
 * the small one from the feed with "-s.jpg" turned into ".jpg", as BlogFragment does. The post's
 * title goes in the action bar. A post without a picture closes the screen.
 */
package com.lorrolor;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

public class BlogPhotoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoom_image);

        FeedAccount feedAccount = FeedAccount.getInstance();
        int index = feedAccount.getItemInView();
        String[] pics = feedAccount.getPicArray();
        if (pics == null || index < 0 || index >= pics.length || pics[index] == null || pics[index].isEmpty()) {
            Log.w(getClass().getSimpleName(), "No picture for blog item " + index);
            finish();
            return;
        }

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            String[] titles = feedAccount.getTitleArray();
            if (titles != null && index < titles.length && titles[index] != null) {
                ab.setTitle(titles[index]);
            }
        }

        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        new DownloadImageTask((ImageView) findViewById(R.id.zoomImageView)).execute(pics[index].replace("-s.jpg", ".jpg"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
