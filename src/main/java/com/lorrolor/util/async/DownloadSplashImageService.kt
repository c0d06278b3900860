/*
 * Downloads an image from a URL given in a start intent and saves it as a PNG splash screen file
 * in the app's external files directory. A client starts the service with ACTION_START_DOWNLOAD
 * and an "imageUrl" extra. onStartCommand checks the intent and hands the URL to
 * DownloadImageTask, whose callback writes the bitmap and then stops the service. Binding only
 * returns the service instance through LocalBinder.
 */
package com.lorrolor.util.async

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.Binder
import android.os.IBinder
import android.util.Log

import com.lorrolor.DownloadImageTask

import java.io.File
import java.io.FileOutputStream

class DownloadSplashImageService : Service() {

    companion object {
        /**
         * This is the only action onStartCommand accepts; any other action on a non-null intent
         * throws IllegalArgumentException.
         */
        const val ACTION_START_DOWNLOAD = "DownloadSplashService:Start"
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent?): IBinder { return binder }

    inner class LocalBinder : Binder() { // Class for clients to access.  Because we know this service always runs in the same process as its clients, we don't need to deal with IPC.
        fun getService(): DownloadSplashImageService = this@DownloadSplashImageService
    }

    /**
     * The system calls this method when another component, such as an activity, requests that the service be started, by calling startService().
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent does no work and returns START_NOT_STICKY.
        if (intent != null) {
            when(intent.action) {
                ACTION_START_DOWNLOAD -> {
                    val extras = intent.extras
                    if (extras != null) {
                        // The extra is read untyped and cast to String when the task is executed,
                        // so it must hold a String URL.
                        val url = extras["imageUrl"] ?: throw NullPointerException("Intent extra \"file\" is null. Please provide a file path to save the audio recording to.")
                        DownloadImageTask(null){ _, bitmap ->
                            if (bitmap != null) {
                                // The path is fixed, so each saved download replaces the previous
                                // splash.png.
                                val splashImage = File(getExternalFilesDir(null), "/SplashScreen/splash.png")
                                try {
                                    val dirDestination = File(getExternalFilesDir(null), "/SplashScreen")
                                    // The directory must exist before the stream opens, because
                                    // FileOutputStream does not create missing parent directories.
                                    if (!dirDestination.exists()) {
                                        dirDestination.mkdirs()
                                    }

                                    val fout = FileOutputStream(splashImage)
                                    // PNG is lossless, so Android ignores the quality value of
                                    // 100.
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout)
                                    fout.close()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            } else Log.d(javaClass.simpleName, "Splash image bitmap is null.")
                            // This runs after both a saved bitmap and a null one, so the service
                            // stops once the download attempt ends.
                            stopSelf()
                        }.execute(url as String)
                    } else
                        throw NullPointerException("Intent extra \"file\" is null. Please provide a file path to save the audio recording to.")
                }
                else -> throw IllegalArgumentException("Unexpected action received: ${intent.action}")
            }
            // This is returned as soon as the task is started, before the download finishes.
            return START_STICKY
        } else
            return START_NOT_STICKY
    }
}
