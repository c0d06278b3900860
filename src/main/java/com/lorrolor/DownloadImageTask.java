/*
 * Downloads one image address in the background and decodes it into a Bitmap. On the main thread
 * the bitmap is put into the ImageView given to the constructor (when there is one and the
 * download worked), the progress bar beside that view is hidden, and the delegate, if any, is told
 * the result. The delegate is called even when the download failed, with a null bitmap, so
 * callers can stop waiting.
 */
package com.lorrolor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    public interface DownloadImageDelegate {
        void imageDownloadFinished(ImageView imageView, Bitmap bitmap);
    }

    private static final int TIMEOUT_MS = 15000;
    /**
     * Redirects are followed by hand, since HttpURLConnection won't switch between http and https.
     */
    private static final int MAX_REDIRECTS = 5;

    private final ImageView imageView;
    private final DownloadImageDelegate delegate;

    public DownloadImageTask(ImageView imageView) {
        this(imageView, null);
    }

    public DownloadImageTask(ImageView imageView, DownloadImageDelegate delegate) {
        this.imageView = imageView;
        this.delegate = delegate;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null || urls[0].trim().isEmpty()) {
            return null;
        }
        String address = urls[0].trim();
        HttpURLConnection connection = null;
        try {
            for (int i = 0; i <= MAX_REDIRECTS; i++) {
                URL url = new URL(address);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                connection.setInstanceFollowRedirects(false);
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
                    address = new URL(url, connection.getHeaderField("Location")).toString();
                    connection.disconnect();
                    connection = null;
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    Log.w(getClass().getSimpleName(), "Image download failed (" + code + "): " + address);
                    return null;
                }
                InputStream in = connection.getInputStream();
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            }
            Log.w(getClass().getSimpleName(), "Too many redirects: " + urls[0]);
        } catch (Exception | OutOfMemoryError e) {
            Log.e(getClass().getSimpleName(), "Image download error: " + address, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageView != null) {
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            // Layouts put a progressBar next to the image while it loads.
            if (imageView.getParent() instanceof View) {
                View progressBar = ((View) imageView.getParent()).findViewById(R.id.progressBar);
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }
        if (delegate != null) {
            delegate.imageDownloadFinished(imageView, bitmap);
        }
    }
}
