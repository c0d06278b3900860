package com.lorrolor.music;

import android.graphics.Bitmap;

/**
 * Singleton that joins the screens to the running MediaPlayerService. The service registers
 * itself here when it is created and clears itself when it is destroyed, so
 * getMediaPlayerService is null while no service runs. The delegate set here receives the
 * service's callbacks; the title, text and image are what the playback notification shows.
 */
public class MediaPlayerController {

    private static final MediaPlayerController ourInstance = new MediaPlayerController();

    private MediaPlayerService mediaPlayerService;
    private MediaPlayerService.MediaPlayerServiceDelegate delegate;
    private String mediaTitle = "";
    private String mediaText = "";
    private Bitmap img;

    public static MediaPlayerController getInstance() {
        return ourInstance;
    }

    private MediaPlayerController() {
    }

    public MediaPlayerService getMediaPlayerService() {
        return mediaPlayerService;
    }

    // Called by the service itself from onCreate (with itself) and onDestroy (with null).
    void setMediaPlayerService(MediaPlayerService service) {
        this.mediaPlayerService = service;
    }

    public MediaPlayerService.MediaPlayerServiceDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(MediaPlayerService.MediaPlayerServiceDelegate delegate) {
        this.delegate = delegate;
    }

    public String getMediaTitle() {
        return mediaTitle;
    }

    public void setMediaTitle(String mediaTitle) {
        this.mediaTitle = mediaTitle == null ? "" : mediaTitle;
    }

    public String getMediaText() {
        return mediaText;
    }

    public void setMediaText(String mediaText) {
        this.mediaText = mediaText == null ? "" : mediaText;
    }

    public Bitmap getImg() {
        return img;
    }

    public void setImg(Bitmap img) {
        this.img = img;
    }
}
