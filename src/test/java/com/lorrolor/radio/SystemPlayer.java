package com.lorrolor.radio;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

/**
 * Test support standing in for the system's media player (ShadowMediaPlayer): every stream or file
 * opens and plays, except one refused, whose opening fails as the platform player's does on a dead URL.
 */
public final class SystemPlayer {

    private SystemPlayer() {
    }

    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    public static void refuse(String url) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("Server returned HTTP 404 for " + url));
    }
}
