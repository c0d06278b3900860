/*
 * Serves the app's tabs and media to a media browsing client through a MediaBrowserService, and
 * plays them on one shared MediaPlayer driven by a MediaSession. onCreate builds five music
 * helpers, wires the session callback, the audio focus listener and the completion listener, then
 * preloads a radio station based on the configured tabs; the radio helper is already built as a
 * field. Browsing starts at onGetRoot, and onLoadChildren returns either the tab list built from
 * preferences or hands a tab id to its helper. Each play request picks a helper, stores it in
 * mNavDelegate and stores its allowed actions in mAllowedPlaybackActions, and later skip, pause,
 * stop and completion calls reuse both fields. Static methods let other code switch the service
 * component on or off from the same preference that decides whether tabs are shown.
 */
package com.lorrolor.auto;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.service.media.MediaBrowserService;
import android.util.Log;

import com.lorrolor.R;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerController;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AutoMediaService extends MediaBrowserService {

    /**
     * One helper per music tab, created in onCreate with TAB_1 to TAB_5. Play and search requests
     * are offered to them in order 1 to 5, so the first helper that claims a media id or a query
     * handles it.
     */
    private MusicMediaHelper mMusicHelper;
    private MusicMediaHelper mMusicHelper2;
    private MusicMediaHelper mMusicHelper3;
    private MusicMediaHelper mMusicHelper4;
    private MusicMediaHelper mMusicHelper5;
    /**
     * Built during construction, before onCreate runs, and handed this service instance; it serves
     * the radio list tabs, the standalone station and radio searches.
     */
    private final RadioMediaHelper mRadioHelper = new RadioMediaHelper(AutoMediaService.this);

    /**
     * onGetRoot hands this id to every client, and onLoadChildren treats it as the request for the
     * top-level tab list.
     */
    private static final String BROWSER_ROOT_ID = "BV_ROOT";
    /**
     * Tab ids double as the media id of each top-level item and as the parentId that
     * onLoadChildren routes on. Each list/grid pair maps to the same helper, and tabs 3 to 5 only
     * exist in grid form.
     */
    private static final String MUSIC_TAB = "music";
    private static final String MUSIC_GRID_TAB = "musicgrid";
    private static final String MUSIC_TAB_2 = "music2";
    private static final String MUSIC_GRID_TAB_2 = "musicgrid2";
    private static final String MUSIC_GRID_TAB_3 = "musicgrid3";
    private static final String MUSIC_GRID_TAB_4 = "musicgrid4";
    private static final String MUSIC_GRID_TAB_5 = "musicgrid5";
    /**
     * "radio" becomes one playable top-level item; "radiolist" and "radiogrid" are browsable lists
     * loaded by the radio helper.
     */
    private static final String RADIO_STATION_TAB = "radio";
    private static final String RADIO_LIST_TAB = "radiolist";
    private static final String RADIO_GRID_TAB = "radiogrid";

    /**
     * Source of the next and previous tracks for skip and auto-advance. onPlayFromMediaId clears
     * it first, and the branches that set it are the radio list and the music tabs. While it is
     * null, skipping and track completion play nothing.
     */
    private MediaSessionNavigationDelegate mNavDelegate;
    /**
     * Bitmask of PlaybackState actions put into every state this service publishes. Each play path
     * replaces it with the chosen helper's set, and pause, stop and resume reuse whatever value
     * was set last.
     */
    private long mAllowedPlaybackActions = PlaybackState.ACTION_PLAY |
            PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT |
            PlaybackState.ACTION_PLAY_FROM_MEDIA_ID;

    /**
     * Stays null if session construction in onCreate throws, which is why onDestroy checks it
     * before release.
     */
    private MediaSession mSession;

    /**
     * Fetched on each onPlay that has current media; until then stopAfListener does nothing.
     */
    private AudioManager am;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * Built only on API 26 and later and kept, so that the same request object can be passed to
     * abandonAudioFocusRequest.
     */
    private AudioFocusRequest afRequest;
    /**
     * The single player that every helper and callback receives; it is released only in onDestroy.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Set only when a transient focus loss paused a playing player. A later focus gain restarts
     * playback only while this is true, and then clears it.
     */
    private boolean isTransient = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(getClass().getSimpleName(), "onCreate");

        // Each helper is tied to its tab number. processTab asks each helper for its feed type to
        // decide whether that tab is listed.
        mMusicHelper = new MusicMediaHelper(this, MusicMediaHelper.MusicTabNumber.TAB_1);
        mMusicHelper2 = new MusicMediaHelper(this, MusicMediaHelper.MusicTabNumber.TAB_2);
        mMusicHelper3 = new MusicMediaHelper(this, MusicMediaHelper.MusicTabNumber.TAB_3);
        mMusicHelper4 = new MusicMediaHelper(this, MusicMediaHelper.MusicTabNumber.TAB_4);
        mMusicHelper5 = new MusicMediaHelper(this, MusicMediaHelper.MusicTabNumber.TAB_5);

        mMediaPlayer = new MediaPlayer();

        // Registered through requestAudioFocus in onPlay; it changes only the player and never
        // publishes a new session state.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {

                Log.i(getClass().getSimpleName(), "onAudioFocusChange = " + focusChange);

                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // resume playback
                        if (mMediaPlayer != null && isTransient) {
                            mMediaPlayer.start();
                            isTransient = false;
                        }
                        // Runs after the possible restart, so both a resumed player and one that
                        // kept playing while ducked return to full volume.
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                            mMediaPlayer.setVolume(1.0f, 1.0f);
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        // Lost focus for an unbounded amount of time: stop and reset a player
                        // that is playing
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            // stop followed by reset returns the player to its idle state, so it
                            // must get a new data source before it can play again.
                            mMediaPlayer.stop();
                            mMediaPlayer.reset();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        // Lost focus for a short time, but we have to stop
                        // playback. We don't release the media player because playback
                        // is likely to resume
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            // pause keeps the data source and position, so the start call on focus
                            // gain resumes where it stopped.
                            mMediaPlayer.pause();
                            isTransient = true;
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        // Lost focus for a short time, but it's ok to keep playing
                        // at an attenuated level
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                            mMediaPlayer.setVolume(0.1f, 0.1f);
                        break;
                }
            }
        };

        // Captured for the anonymous classes below, where this would refer to the callback object
        // rather than the service.
        final Context context = this;
        // Receives transport controls from the session and from media buttons, routes them to the
        // helpers and publishes states built by MediaBrowserUtils.
        MediaSession.Callback mediaSessionCallback = new MediaSession.Callback() {
            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                // Cleared first, so an id that no branch accepts leaves skip inert instead of
                // stepping through the previously used list.
                mNavDelegate = null;
                Log.d(getClass().getSimpleName(), "onPlayFromMediaId. mediaId = " + mediaId);
                super.onPlayFromMediaId(mediaId, extras);

                // Checks run in order: radio list, standalone radio, then music tabs 1 to 5. An id
                // matching none of them plays nothing and leaves mAllowedPlaybackActions
                // unchanged.
                if (mRadioHelper.isRadioListStation(mediaId)) {
                    mNavDelegate = mRadioHelper;
                    MediaMetadata metadata = mRadioHelper.getRadioListStation(mediaId);
                    // The actions are stored before HandlePlay, so the first published state
                    // already carries the radio list's controls.
                    mAllowedPlaybackActions = mRadioHelper.getRadioListAllowedPlaybackActions();
                    if (metadata != null) {
                        MediaBrowserUtils.HandlePlay(context, mSession, mMediaPlayer, metadata, mAllowedPlaybackActions, true);
                    } else {
                        // The station list is not downloaded yet, e.g. when the car resumes a
                        // station first thing: it is loaded, then the station plays if it is listed.
                        mRadioHelper.loadRadioList(getResources(), stations -> {
                            MediaMetadata station = mRadioHelper.getRadioListStation(mediaId);
                            if (station != null) MediaBrowserUtils.HandlePlay(context, mSession, mMediaPlayer, station, mAllowedPlaybackActions, true);
                        });
                    }
                } else if (mRadioHelper.isStandaloneRadioStation(mediaId)) {
                    // This branch does not set mNavDelegate, so it stays null from above and skip
                    // or completion has no effect on this station.
                    MediaMetadata metadata = mRadioHelper.getStandaloneRadioStation();
                    mAllowedPlaybackActions = mRadioHelper.getStanadloneRadioAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(context, mSession, mMediaPlayer, metadata, mAllowedPlaybackActions, true);
                } else if (mMusicHelper.isMusicTrack(mediaId)) {
                    // For music the helper's playTrack starts playback itself with the shared
                    // player; the delegate and the allowed actions are stored right after the call
                    // returns.
                    mMusicHelper.playTrack(mediaId, context, mSession, mMediaPlayer, getPackageName());
                    mNavDelegate = mMusicHelper;
                    mAllowedPlaybackActions = mMusicHelper.getAllowablePlaybackActions();
                } else if (mMusicHelper2.isMusicTrack(mediaId)) {
                    mMusicHelper2.playTrack(mediaId, context, mSession, mMediaPlayer, getPackageName());
                    mNavDelegate = mMusicHelper2;
                    mAllowedPlaybackActions = mMusicHelper2.getAllowablePlaybackActions();
                } else if (mMusicHelper3.isMusicTrack(mediaId)) {
                    mMusicHelper3.playTrack(mediaId, context, mSession, mMediaPlayer, getPackageName());
                    mNavDelegate = mMusicHelper3;
                    mAllowedPlaybackActions = mMusicHelper3.getAllowablePlaybackActions();
                } else if (mMusicHelper4.isMusicTrack(mediaId)) {
                    mMusicHelper4.playTrack(mediaId, context, mSession, mMediaPlayer, getPackageName());
                    mNavDelegate = mMusicHelper4;
                    mAllowedPlaybackActions = mMusicHelper4.getAllowablePlaybackActions();
                } else if (mMusicHelper5.isMusicTrack(mediaId)) {
                    mMusicHelper5.playTrack(mediaId, context, mSession, mMediaPlayer, getPackageName());
                    mNavDelegate = mMusicHelper5;
                    mAllowedPlaybackActions = mMusicHelper5.getAllowablePlaybackActions();
                }
            }

            @Override
            public void onPlayFromSearch(String query, Bundle extras) {
                Log.d("TestMediaBrowser", "Search Query: " + query);
                // Locale.ENGLISH keeps case folding independent of the device locale; with trim, "
                // Radio One " becomes "radio one". A null query throws here.
                String normalizedQuery = query.toLowerCase(Locale.ENGLISH).trim();

                super.onPlayFromSearch(normalizedQuery, extras);
                // Search order: a radio list match, then the standalone station if the query
                // contains "radio", then music tabs 1 to 5, then the radio fallback below.
                // Example: "jazz radio" with no list match and a non-null standalone station plays
                // the standalone station. mNavDelegate is not cleared here, so a search that plays
                // nothing keeps the previous delegate.
                MediaMetadata metadata = mRadioHelper.performSearch(normalizedQuery);
                if (metadata != null) {
                    mNavDelegate = mRadioHelper;
                    mAllowedPlaybackActions = mRadioHelper.getRadioListAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(context, mSession, mMediaPlayer, metadata, mAllowedPlaybackActions, true);
                    return;
                } else if (normalizedQuery.contains("radio")) {
                    metadata = mRadioHelper.getStandaloneRadioStation();
                    if (metadata != null) {
                        mNavDelegate = mRadioHelper;
                        mAllowedPlaybackActions = mRadioHelper.getStanadloneRadioAllowedPlaybackActions();
                        MediaBrowserUtils.HandlePlay(context, mSession, mMediaPlayer, metadata, mAllowedPlaybackActions, true);
                        return;
                    }
                }

                if (mMusicHelper.performSearch(normalizedQuery, context, mSession, mMediaPlayer, getPackageName())) {
                    mNavDelegate = mMusicHelper;
                    mAllowedPlaybackActions = mMusicHelper.getAllowablePlaybackActions();
                    return;
                } else if (mMusicHelper2.performSearch(normalizedQuery, context, mSession, mMediaPlayer, getPackageName())) {
                    mNavDelegate = mMusicHelper2;
                    mAllowedPlaybackActions = mMusicHelper2.getAllowablePlaybackActions();
                    return;
                } else if (mMusicHelper3.performSearch(normalizedQuery, context, mSession, mMediaPlayer, getPackageName())) {
                    mNavDelegate = mMusicHelper3;
                    mAllowedPlaybackActions = mMusicHelper3.getAllowablePlaybackActions();
                    return;
                } else if (mMusicHelper4.performSearch(normalizedQuery, context, mSession, mMediaPlayer, getPackageName())) {
                    mNavDelegate = mMusicHelper4;
                    mAllowedPlaybackActions = mMusicHelper4.getAllowablePlaybackActions();
                    return;
                } else if (mMusicHelper5.performSearch(normalizedQuery, context, mSession, mMediaPlayer, getPackageName())) {
                    mNavDelegate = mMusicHelper5;
                    mAllowedPlaybackActions = mMusicHelper5.getAllowablePlaybackActions();
                    return;
                }

                // Fallback when nothing matched: search the radio list for the literal "radio",
                // then try the standalone station. If both return null nothing plays.
                metadata = mRadioHelper.performSearch("radio");
                if (metadata != null) {
                    mNavDelegate = mRadioHelper;
                    mAllowedPlaybackActions = mRadioHelper.getRadioListAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(context, mSession, mMediaPlayer, metadata, mAllowedPlaybackActions, true);
                }
                else {
                    metadata = mRadioHelper.getStandaloneRadioStation();
                    if (metadata != null) {
                        mNavDelegate = mRadioHelper;
                        mAllowedPlaybackActions = mRadioHelper.getStanadloneRadioAllowedPlaybackActions();
                        MediaBrowserUtils.HandlePlay(context, mSession, mMediaPlayer, metadata, mAllowedPlaybackActions, true);
                    }
                }
            }

            @Override
            public void onPrepareFromSearch(String query, Bundle extras) {
                super.onPrepareFromSearch(query, extras);
            }

            @Override
            public void onPrepare() {
                super.onPrepare();
            }

            // Skip goes only through the delegate. A null result, or the very object already
            // current, means nothing is played.
            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                if (mNavDelegate != null) {
                    MediaMetadata nextState = mNavDelegate.getNextTrack(MediaBrowserUtils.GetCurrentMedia(), context, mSession, mMediaPlayer, getPackageName());
                    if (nextState != null && nextState != MediaBrowserUtils.GetCurrentMedia()) {
                        MediaBrowserUtils.HandlePlay(context, mSession, mMediaPlayer, nextState, mAllowedPlaybackActions, true);
                    }
                }
            }

            // Mirrors onSkipToNext, asking the delegate for the track before the current one.
            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                if (mNavDelegate != null) {
                    MediaMetadata previousState = mNavDelegate.getPreviousTrack(MediaBrowserUtils.GetCurrentMedia(), context, mSession, mMediaPlayer, getPackageName());
                    if (previousState != null && previousState != MediaBrowserUtils.GetCurrentMedia()) {
                        MediaBrowserUtils.HandlePlay(context, mSession, mMediaPlayer, previousState, mAllowedPlaybackActions, true);
                    }
                }
            }

            @Override
            public void onPlay() {
                super.onPlay();
                Log.d(getClass().getSimpleName(), "onPlay. MediaBrowserUtils.GetCurrentMedia() = " + MediaBrowserUtils.GetCurrentMedia());
                if (MediaBrowserUtils.GetCurrentMedia() != null) {
                    if (MediaBrowserUtils.isPrepared()) {
                        // an already prepared track is simply resumed.  Otherwise,
                        // it is handed to HandlePlay
                        mMediaPlayer.start();
                        mSession.setPlaybackState(
                                MediaBrowserUtils.BuildState(mAllowedPlaybackActions,
                                        PlaybackState.STATE_PLAYING,
                                        mMediaPlayer.getCurrentPosition())
                        );
                    } else {
                        MediaBrowserUtils.HandlePlay(context, mSession, mMediaPlayer,
                                MediaBrowserUtils.GetCurrentMedia(), mAllowedPlaybackActions, true);
                    }

                    // Request audio Focus
                    am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                    // API 26 and later require an AudioFocusRequest with media and music
                    // attributes; older releases use the stream-based call with the same listener.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        afRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_MEDIA)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                        .build())
                                .setOnAudioFocusChangeListener(afChangeListener)
                                .build();
                        am.requestAudioFocus(afRequest);
                    } else {
                        am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    }

                    // Stops the app's other player service when one is reported, so two sources do
                    // not play at once. Any exception is printed and swallowed so that onPlay
                    // still completes.
                    try {
                        if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
                            MediaPlayerController.getInstance().getMediaPlayerService().stop();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPause() {
                // Pauses in place and publishes STATE_PAUSED with the current position; audio
                // focus is kept.
                super.onPause();
                mMediaPlayer.pause();
                mSession.setPlaybackState(
                        MediaBrowserUtils.BuildState(mAllowedPlaybackActions,
                                PlaybackState.STATE_PAUSED,
                                mMediaPlayer.getCurrentPosition())
                );
            }

            @Override
            public void onStop() {
                super.onStop();
                // Pauses only when the player is playing, then publishes STATE_STOPPED with the
                // position and abandons audio focus.
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.pause();
                mSession.setPlaybackState(
                        MediaBrowserUtils.BuildState(mAllowedPlaybackActions,
                                PlaybackState.STATE_STOPPED,
                                mMediaPlayer.getCurrentPosition())
                );
                stopAfListener();
            }

            // The overrides from here on only call the defaults. The default onMediaButtonEvent
            // turns media button key events into calls such as onPlay, onPause and onSkipToNext on
            // this callback.
            @Override
            public void onCommand(String command, Bundle extras, ResultReceiver cb) {
                super.onCommand(command, extras, cb);
            }

            @Override
            public void onCustomAction(String action, Bundle extras) {
                super.onCustomAction(action, extras);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }
        };

        // A finished track calls onSkipToNext on this same callback object, so auto-advance
        // follows mNavDelegate. With no delegate, playback simply ends.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Automatic advance happens when the track completes. It reuses the same
                // navigation path as the skip button.
                if (mediaPlayer != null) {
                    mediaSessionCallback.onSkipToNext();
                }
            }
        });

        try {
            // The flags let the session receive media buttons and transport controls.
            // setSessionToken links the session to this browser service. If any step throws, the
            // exception is printed and the token is not set.
            mSession = new MediaSession(this, "BVMusicSession");
            mSession.setCallback(mediaSessionCallback);
            mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mSession.setActive(true);
            setSessionToken(mSession.getSessionToken());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs last, because the preload passes mSession and mMediaPlayer to HandlePlay and both
        // must already exist.
        preloadRadioStation();
    }

    @Override
    public void onDestroy() {
        // Focus is abandoned and the radio retrieval task cancelled before the session and player
        // are released, so nothing keeps using them afterwards.
        stopAfListener();
        RadioMediaHelper.CancelMetadataRetrieverTask();
        if (mSession != null)
            mSession.release();
        if (mMediaPlayer != null)
            mMediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stops audio when the app's task is removed; the player stays allocated until onDestroy
        // releases it.
        mMediaPlayer.stop();
    }

    private void preloadRadioStation() {
        // when the service is created, we check the top level content to see if
        // "Radio List" is present.  If it is, the last played radio station becomes
        // the "default" on navigation controls.

        boolean containsRadioListTab = false;

        // getTopLevelChildren reads the current preferences. When OWNER_ANDROID_AUTO is not "Y" it
        // returns only the "NoTabs" item, so the standalone path runs and finds no "radio" tab.
        List<MediaBrowser.MediaItem> topLevelChildren = getTopLevelChildren();
        for (MediaBrowser.MediaItem i : topLevelChildren) {
            if (i.getMediaId() != null) {
                if (i.getMediaId().equals(RADIO_LIST_TAB) || i.getMediaId().equals(RADIO_GRID_TAB)) {
                    containsRadioListTab = true;
                }
            }
        }

        if (containsRadioListTab) {
            preloadLastRadioStation();
        }
        else {
            preloadStandaloneRadioStation();
        }
    }

    private void preloadLastRadioStation() {

        final Context context = this;
        // Loads asynchronously. An empty list preloads nothing; otherwise the index of the last
        // station played picks an item from the loaded list. HandlePlay gets false here, where the
        // user-driven play paths pass true.
        mRadioHelper.loadRadioList(getResources(), mediaIds -> {
            if (mediaIds.size() > 0) {
                mNavDelegate = mRadioHelper;
                int idx = mRadioHelper.findIndexOfLastStationPlayed();
                MediaMetadata metadata = mRadioHelper.getRadioListStation(((MediaBrowser.MediaItem) mediaIds.get(idx)).getMediaId());
                mAllowedPlaybackActions = mRadioHelper.getRadioListAllowedPlaybackActions();
                MediaBrowserUtils.HandlePlay(context, mSession, mMediaPlayer, metadata, mAllowedPlaybackActions, false);
            }
        });
    }

    /**
     * Preloads the standalone station only when a "radio" tab is configured; mNavDelegate is not
     * set on this path.
     */
    private void preloadStandaloneRadioStation() {
        Log.d(getClass().getSimpleName(), "preloadStandaloneRadioStation()");
        List<MediaBrowser.MediaItem> topLevelChildren = getTopLevelChildren();
        for (MediaBrowser.MediaItem i : topLevelChildren) {
            if (i.getMediaId() != null) {
                if (i.getMediaId().equals(RADIO_STATION_TAB)) {
                    MediaMetadata metadata = mRadioHelper.getStandaloneRadioStation();
                    mAllowedPlaybackActions = mRadioHelper.getStanadloneRadioAllowedPlaybackActions();
                    MediaBrowserUtils.HandlePlay(this, mSession, mMediaPlayer, metadata, mAllowedPlaybackActions, false);
                }
            }
        }
    }

    /**
     * Every caller receives the same root id with no extras; clientPackageName, clientUid and
     * rootHints are not consulted.
     */
    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.d(getClass().getSimpleName(), "onGetRoot()");
        return new BrowserRoot(BROWSER_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowser.MediaItem>> result) {
        Log.d(getClass().getSimpleName(), "onLoadChildren()");
        // Any id other than the root is a tab. Known tabs hand the Result to their helper and
        // return, so this method never sends a result for them itself.
        if(!parentId.equals(BROWSER_ROOT_ID)) {
            if (parentId.equals(RADIO_LIST_TAB) || parentId.equals(RADIO_GRID_TAB)) {
                mRadioHelper.loadRadioList(getResources(), result);
                return;
            }
            else if (parentId.equals(MUSIC_TAB) || parentId.equals(MUSIC_GRID_TAB)) {
                mMusicHelper.loadMusicList(result);
                return;
            }
            else if (parentId.equals(MUSIC_TAB_2) || parentId.equals(MUSIC_GRID_TAB_2)) {
                mMusicHelper2.loadMusicList(result);
                return;
            }

            // Tabs 3 to 5 have no list form, so only their grid ids are matched.
            if (parentId.equals(MUSIC_GRID_TAB_3)) {
                mMusicHelper3.loadMusicList(result);
                return;
            }

            if (parentId.equals(MUSIC_GRID_TAB_4)) {
                mMusicHelper4.loadMusicList(result);
                return;
            }

            if (parentId.equals(MUSIC_GRID_TAB_5)) {
                mMusicHelper5.loadMusicList(result);
                return;
            }

            // Unknown ids, such as "NoTabs", get an empty list so the client's request is still
            // answered.
            result.sendResult(new ArrayList<MediaBrowser.MediaItem>());
            return;
        }

        result.sendResult(getTopLevelChildren());
    }

    /**
     * Builds the root items from preferences on every call, so tab changes show up on the next
     * browse or preload.
     */
    private List<MediaBrowser.MediaItem> getTopLevelChildren() {
        final List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing OWNER_ANDROID_AUTO reads as "N", which shows only the placeholder item.
        // Missing TAB values read as empty.
        String isOwnerAndroidAuto = preferences.getString("OWNER_ANDROID_AUTO", "N");
        String tab1 = preferences.getString("TAB1", "");
        String tab2 = preferences.getString("TAB2", "");
        String tab3 = preferences.getString("TAB3", "");
        String tab4 = preferences.getString("TAB4", "");
        String tab5 = preferences.getString("TAB5", "");

        Log.d(getClass().getSimpleName(), "OWNER_ANDROID_AUTO = " + isOwnerAndroidAuto);
        if (isOwnerAndroidAuto.equalsIgnoreCase("Y")) {
            // A non-empty preference wins; an empty one falls back to the matching string
            // resource. Example: TAB1 "music" and TAB2 "radio" give [music] first, then radio is
            // inserted at index 0, giving [radio, music].
            if (!tab1.equalsIgnoreCase("")) {
                processTab(tab1, R.string.tab1_icon, mediaItems);
            } else {
                processTab(getString(R.string.tab1), R.string.tab1_icon, mediaItems);
            }

            if (!tab2.equalsIgnoreCase("")) {
                processTab(tab2, R.string.tab2_icon, mediaItems);
            } else {
                processTab(getString(R.string.tab2), R.string.tab2_icon, mediaItems);
            }

            if (!tab3.equalsIgnoreCase("")) {
                processTab(tab3, R.string.tab3_icon, mediaItems);
            } else {
                processTab(getString(R.string.tab3), R.string.tab3_icon, mediaItems);
            }

            if (!tab4.equalsIgnoreCase("")) {
                processTab(tab4, R.string.tab4_icon, mediaItems);
            } else {
                processTab(getString(R.string.tab4), R.string.tab4_icon, mediaItems);
            }

            if (!tab5.equalsIgnoreCase("")) {
                processTab(tab5, R.string.tab5_icon, mediaItems);
            } else {
                processTab(getString(R.string.tab5), R.string.tab5_icon, mediaItems);
            }
        } else {
            Log.d(getClass().getSimpleName(), "Android Auto isn't enabled so don't show tabs");

            // Placeholder with flags 0, so it is neither browsable nor playable; it only shows the
            // no-tabs title and subtitle.
            final MediaDescription.Builder description = new MediaDescription.Builder();
            description.setMediaId("NoTabs");
            description.setTitle(getString(R.string.android_auto_no_tabs_title));
            description.setSubtitle(getString(R.string.android_auto_no_tabs_subtitle));
            final MediaBrowser.MediaItem mediaItem = new MediaBrowser.MediaItem(description.build(), 0);
            mediaItems.add(0, mediaItem);
        }

        return mediaItems;
    }
    /**
     * Adds at most one item for a tab id. Unknown or empty titles add nothing. Music tabs whose
     * helper reports the AT_MIXCLOUD feed type are skipped. Radio tabs go to the front and all
     * others are appended.
     */
    private void processTab(String title, int icon, List<MediaBrowser.MediaItem> mediaItems) {
        if (title != null && !title.isEmpty()) {
            // Appending at the current size keeps the order of TAB1 to TAB5 for every tab except
            // the radio ones.
            int position = mediaItems.size();

            final MediaDescription.Builder description = new MediaDescription.Builder();
            description.setMediaId(title);

            boolean validTab = false;

            if (title.equals(RADIO_STATION_TAB) || title.equals(RADIO_LIST_TAB) || title.equals(RADIO_GRID_TAB)) {
                position = 0; // as we want radio station as first item
                validTab = true;
                description.setTitle(getString(R.string.tabLive));
                description.setIconBitmap(getIconOrDefault(icon, R.drawable.tab_icon_microphone));
            }

            if ((title.equals(MUSIC_TAB) || title.equals(MUSIC_GRID_TAB)) &&
                    mMusicHelper.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                validTab = true;
                description.setTitle(getString(R.string.tabMusic));
                description.setIconBitmap(getIconOrDefault(icon, R.drawable.tab_icon_music));
            }

            if ((title.equals(MUSIC_TAB_2) || title.equals(MUSIC_GRID_TAB_2)) &&
                    mMusicHelper2.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                validTab = true;
                description.setTitle(getString(R.string.SecondMusicTabName));
                description.setIconBitmap(getIconOrDefault(icon, R.drawable.tab_icon_music2));
            }

            if (title.equals(MUSIC_GRID_TAB_3) &&
                    mMusicHelper3.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                validTab = true;
                description.setTitle(getString(R.string.tabMusic3));
                description.setIconBitmap(getIconOrDefault(icon, R.drawable.tab_icon_music3));
            }

            if (title.equals(MUSIC_GRID_TAB_4) &&
                    mMusicHelper4.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                validTab = true;
                description.setTitle(getString(R.string.tabMusic4));
                description.setIconBitmap(getIconOrDefault(icon, R.drawable.tab_icon_music4));
            }

            if (title.equals(MUSIC_GRID_TAB_5) &&
                    mMusicHelper5.getFeedType() != FeedAccount.AccountType.AT_MIXCLOUD) {
                validTab = true;
                description.setTitle(getString(R.string.tabMusic5));
                description.setIconBitmap(getIconOrDefault(icon, R.drawable.tab_icon_music5));
            }

            if (validTab) {
                // Only the single "radio" item is playable, so the client plays it through
                // onPlayFromMediaId. The list and grid tabs are browsable and open through
                // onLoadChildren.
                int browsableOrPlayable = MediaBrowser.MediaItem.FLAG_BROWSABLE;
                if (title.equals(RADIO_STATION_TAB))
                    browsableOrPlayable = MediaBrowser.MediaItem.FLAG_PLAYABLE;

                final MediaBrowser.MediaItem mediaItem = new MediaBrowser.MediaItem(description.build(), browsableOrPlayable);
                mediaItems.add(position, mediaItem);
            }
        }
    }

    /**
     * The resource string names a drawable; an empty name falls back to the default drawable.
     * getIdentifier returns 0 when no drawable has that name.
     */
    private Bitmap getIconOrDefault(int resId, int defaultDrawableId) {
        final String iconResName = getString(resId);
        Bitmap source;

        if (iconResName.isEmpty()) {
            source = BitmapFactory.decodeResource(getResources(), defaultDrawableId);
        } else {
            int iconResId = getResources().getIdentifier(iconResName, "drawable", getPackageName());
            source = BitmapFactory.decodeResource(getResources(), iconResId);
        }

        boolean nightMode = isNightMode();
        Log.d(getClass().getSimpleName(),"is night mode? " + nightMode);

        if (nightMode) {
            // In night mode the icon is copied into a mutable ARGB_8888 bitmap, which Canvas
            // needs, one pixel narrower and shorter, so a 48x48 icon becomes 47x47. SRC_IN with
            // white keeps each pixel's alpha and turns its colour white, leaving a white
            // silhouette.
            source = Bitmap.createBitmap(source, 0, 0, source.getWidth() - 1, source.getHeight() - 1)
                    .copy(Bitmap.Config.ARGB_8888, true);
            Paint p = new Paint();
            ColorFilter filter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            p.setColorFilter(filter);

            Canvas canvas = new Canvas(source);
            canvas.drawBitmap(source, 0, 0, p);
        }

        Log.d(getClass().getSimpleName(),"is night mode? " + isNightMode());

        return source;
    }

    private boolean isNightMode() {
        // Only the night bits of uiMode are compared; UNDEFINED, and any value not listed, counts
        // as day.
        switch (getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                return true;

            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                return false;
        }

        return false;
    }

    /**
     * Implemented by every helper that can be stored in mNavDelegate, which covers the radio
     * helper and the five music helpers. Returning null or the current metadata object makes skip
     * play nothing.
     */
    public interface MediaSessionNavigationDelegate {
        // given a current state, derive the "next" state of the media session
        MediaMetadata getNextTrack(MediaMetadata currentMetadata, Context context, MediaSession mediaSession, MediaPlayer mediaPlayer, String packageName);
        MediaMetadata getPreviousTrack(MediaMetadata currentMetadata, Context context, MediaSession mediaSession, MediaPlayer mediaPlayer, String packageName);
    }

    /**
     * Reads the same preference as getTopLevelChildren; only "Y", in either case, counts as
     * enabled.
     */
    public static boolean IsAndroidAutoEnabled(final Context context) {
        Log.d("AutoMediaService", "IsAndroidAutoEnabled().  context = " + context);
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("OWNER_ANDROID_AUTO", "N").equalsIgnoreCase("Y");
    }

    /**
     * Enables the service component only when the preference is "Y" and disables it otherwise;
     * DONT_KILL_APP keeps the app's process running while the setting changes. It needs to be
     * called again after the preference changes for the component state to follow.
     */
    public static void ValidateAndroidAutoService(final Context context) {
        // turn off the service by default
        int enableService = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        // a preference controls whether this package will appear in the android auto list
        if (IsAndroidAutoEnabled(context))
            enableService = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;

        // update the package manager
        final PackageManager pm = context.getPackageManager();
        final ComponentName componentName = new ComponentName(context, AutoMediaService.class);
        pm.setComponentEnabledSetting(componentName, enableService, PackageManager.DONT_KILL_APP);
    }

    /**
     * Abandons focus with the same request or listener that was used to gain it. It does nothing
     * before the first onPlay has set am, and it is called from both onStop and onDestroy.
     */
    private void stopAfListener() {
        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (afRequest != null)
                    am.abandonAudioFocusRequest(afRequest);
            } else {
                if (afChangeListener != null)
                    am.abandonAudioFocus(afChangeListener);
            }
        }
    }
}
