package com.lorrolor.auto;

import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.media.session.PlaybackState;

import com.lorrolor.AppDriver;
import com.lorrolor.MainActivity;
import com.lorrolor.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import com.lorrolor.radio.SystemPlayer;

import java.util.List;

/**
 * The start command's Android Auto part (bash start.sh auto [POSITION]; not in the default test run): the
 * app is opened once as a new user would, then the car connects to AutoMediaService as its host, browses
 * the root and each list under it, and plays the item at POSITION (default 0) of each list, printing what
 * it shows: the items, the playback state and the now-playing title.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoStart {

    @Test
    public void start() throws Exception {
        AppDriver.startServer();
        SystemPlayer.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        AppDriver.follow(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get(), MainActivity.class, 15000);

        AutoHost car = new AutoHost();
        String click = System.getProperty("click", "");
        int position = click.isEmpty() ? 0 : Integer.parseInt(click);
        System.out.println("=== car connected, root " + car.browser.getRoot());
        for (MediaBrowser.MediaItem item : car.children(car.browser.getRoot())) {
            System.out.println("  " + item.getDescription().getTitle() + (item.isBrowsable() ? " >" : " (play)") + "  [" + item.getMediaId() + "]");
            if (!item.isBrowsable()) continue;
            List<MediaBrowser.MediaItem> children = car.children(item.getMediaId());
            for (MediaBrowser.MediaItem child : children) System.out.println("      " + child.getDescription().getTitle());
            if (children.size() <= position) continue;
            MediaBrowser.MediaItem chosen = children.get(position);
            System.out.println("=== play " + chosen.getDescription().getTitle());
            car.play(chosen.getMediaId());
            AppDriver.waitFor(() -> car.state() == PlaybackState.STATE_PLAYING || car.state() == PlaybackState.STATE_ERROR, 10000);
            String started = car.title();
            AppDriver.waitFor(() -> !String.valueOf(car.title()).equals(started), 5000);
            System.out.println("  state " + car.state() + " (3 = playing, 7 = error), now playing: " + car.title());
        }
        car.disconnect();
    }
}
