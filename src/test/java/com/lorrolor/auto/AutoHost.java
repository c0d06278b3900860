package com.lorrolor.auto;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.service.media.MediaBrowserService;

import com.lorrolor.AppDriver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test support playing the car's part (Android Auto as the host): binds AutoMediaService as the system
 * would, connects a MediaBrowser to it, browses, and sends the session's transport commands the way the
 * system's session service passes them on. What the app publishes on its session (playback states and
 * metadata) is recorded, as the system's session service would receive it.
 */
public final class AutoHost {

    public final AutoMediaService service;
    public final MediaBrowser browser;
    public final List<Object> published = new CopyOnWriteArrayList<>();
    private final MediaSession.Callback commands;

    public AutoHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = new ComponentName(app, AutoMediaService.class);
        Intent bind = new Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(component);
        service = Robolectric.buildService(AutoMediaService.class, bind).create().get();
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(bind));

        MediaSession session = ReflectionHelpers.getField(service, "mSession");
        Object system = ReflectionHelpers.getField(session, "mBinder");
        Class<?> iSession = Class.forName("android.media.session.ISession", false, session.getClass().getClassLoader());
        ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(iSession.getClassLoader(), new Class<?>[]{iSession}, (proxy, m, args) -> {
            if (m.getName().equals("setPlaybackState") || m.getName().equals("setMetadata")) published.add(args[0]);
            return m.invoke(system, args);
        }));
        commands = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");

        final boolean[] connected = new boolean[1];
        browser = new MediaBrowser(app, component, new MediaBrowser.ConnectionCallback() {
            @Override
            public void onConnected() {
                connected[0] = true;
            }
        }, null);
        browser.connect();
        if (!AppDriver.waitFor(() -> connected[0], 5000)) throw new AssertionError("the browser did not connect");
    }

    /** The children the service lists under the id, or null when it does not answer in time. */
    public List<MediaBrowser.MediaItem> children(String parentId) {
        final List<List<MediaBrowser.MediaItem>> got = new CopyOnWriteArrayList<>();
        browser.subscribe(parentId, new MediaBrowser.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowser.MediaItem> children) {
                got.add(children);
            }
        });
        AppDriver.waitFor(() -> !got.isEmpty(), 15000);
        browser.unsubscribe(parentId);
        return got.isEmpty() ? null : got.get(0);
    }

    public void play(String mediaId) {
        commands.onPlayFromMediaId(mediaId, null);
    }

    public MediaSession.Callback commands() {
        return commands;
    }

    public int state() {
        for (int i = published.size() - 1; i >= 0; i--)
            if (published.get(i) instanceof PlaybackState) return ((PlaybackState) published.get(i)).getState();
        return PlaybackState.STATE_NONE;
    }

    /** The title of the last metadata published, or null. */
    public String title() {
        return metadata(MediaMetadata.METADATA_KEY_TITLE);
    }

    /** The value under the key in the last metadata published, or null. */
    public String metadata(String key) {
        for (int i = published.size() - 1; i >= 0; i--)
            if (published.get(i) instanceof MediaMetadata) return ((MediaMetadata) published.get(i)).getString(key);
        return null;
    }

    public void disconnect() {
        RadioMediaHelper.CancelMetadataRetrieverTask();
        browser.disconnect();
        service.onDestroy();
    }
}
