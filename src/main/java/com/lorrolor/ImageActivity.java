/*
 * Shows one of the app's own pictures full screen, with pinch zoom. MainActivity.launchImage
 * opens it for a tapped view, passing the view's id name as the "image_name" extra; the drawable
 * of that same name is shown. An unknown name closes the screen.
 */
package com.lorrolor;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class ImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoom_image);

        String imageName = getIntent().getStringExtra("image_name");
        // Looked up in the package the resources were built under, which need not be the
        // application id.
        int resId = imageName == null ? 0 : getResources().getIdentifier(imageName, "drawable",
                getResources().getResourcePackageName(R.drawable.ic_launcher));
        if (resId == 0) {
            Log.w(getClass().getSimpleName(), "No drawable named " + imageName);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.zoomImageView)).setImageDrawable(ContextCompat.getDrawable(this, resId));

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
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
}
