package com.lorrolor.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.lorrolor.AppDriver;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * The host's part of playback in tests. Android would run MediaPlayerService for each start intent
 * the app sends, and MediaPlayer would play what the URL serves; here each started intent goes to
 * one service instance, and a URL is playable media (ShadowMediaPlayer) when the stand-in server
 * answers it with audio, or a local path exists. Its length follows from the bytes (104-byte MPEG
 * frames at 44.1 kHz, as the stand-in encodes them); a stream without a length is live.
 */
final class PlayerHost {

    private ServiceController<MediaPlayerService> controller;

    /**
     * Starts the app from its launcher intent as a fresh process would and selects the tab.
     */
    static MainActivity startMain(int tab) throws Exception {
        freshProcess();
        AppDriver.startServer();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        MainActivity main = AppDriver.follow(splash, MainActivity.class, 15000);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).select();
        AppDriver.waitFor(() -> false, 2000);
        return main;
    }

    /**
     * One test JVM runs every test: MainActivity's tab fragments and the FeedAccount singletons are
     * static, so they are made anew, as a new process has them.
     */
    static void freshProcess() throws Exception {
        com.lorrolor.TestAnalyticsApplication.newProcess();
    }

    /** Taps the row of the list shown by the tab's fragment of that type. */
    static void tapRow(MainActivity main, Class<? extends Fragment> type, int position) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                AdapterView<?> list = (AdapterView<?>) AppDriver.list(f.getView());
                AppDriver.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position, 10000);
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                return;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    /** Lets time pass on the main looper (handlers, media events), then runs the started services. */
    MediaPlayerService run(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppDriver.waitFor(() -> false, 300);
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent() == null || !i.getComponent().getClassName().equals(MediaPlayerService.class.getName())) continue;
            String url = i.getStringExtra("url");
            long bytes = url == null ? 0 : length(url);
            if (bytes != 0) {
                int millisLong = bytes < 0 ? 86_400_000 : (int) (bytes / 104 * 1152 / 44.1);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(millisLong, 0));
            }
            if (controller == null) controller = Robolectric.buildService(MediaPlayerService.class, i).create();
            controller.withIntent(i).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller == null ? null : controller.get();
    }

    /** Loads what the app started: runs services, waits for its network tasks, runs them again. */
    MediaPlayerService settle() throws Exception {
        run(300);
        AppDriver.waitFor(() -> false, 3000);
        return run(1000);
    }

    /** Ends the service as the system does when the process goes, and forgets the player's state. */
    void close() {
        if (controller != null) controller.destroy();
        MediaPlayerController.getInstance().setDelegate(null);
    }

    // Bytes of audio the URL or file holds: 0 if it is not audio, -1 for a stream without a length.
    private static long length(String url) {
        if (!url.startsWith("http")) return new File(url).length();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("HEAD");
            boolean audio = c.getResponseCode() < 300 && String.valueOf(c.getContentType()).startsWith("audio/");
            return audio ? c.getContentLengthLong() : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
