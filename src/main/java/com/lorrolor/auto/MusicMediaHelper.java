/*
 * Turns one music tab's feed into the browsable, playable list that Android Auto shows. The
 * constructor reads the tab's settings from string resources and resolves its feed type through
 * MusicListingHelper.GetAcctType. loadMusicList detaches a browser Result and starts
 * MusicListingHelper.LoadData with this object as listener. The load answers through setTrackItems
 * (JSON tracks) or setFeedItems (feed maps), which build mTracks, store the raw items in the
 * shared FeedAccount singleton and send the Result. playTrack, next/previous and search then find
 * a description in mTracks and read its stored index back into FeedAccount to resolve a URL per
 * feed type, so a load must finish before playback works.
 */
package com.lorrolor.auto;

import android.content.Context;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.service.media.MediaBrowserService;
import android.util.Log;

import com.lorrolor.CommonFunctions;
import com.lorrolor.R;
import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.GetAudioMackStreamTask;
import com.lorrolor.music.MusicListingHelper;
import com.lorrolor.music.MusicPlayerActivity;
import com.soundcloud.api.Stream;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one tab; it gets load callbacks from MusicListingHelper and skip/search
 * calls from the media session. Its state is the pending browser result and the track list built
 * from the last load.
 */
public class MusicMediaHelper implements MusicListingHelper.OnFeedLoadListener, AutoMediaService.MediaSessionNavigationDelegate {

    /**
     * Extras key for the track length in whole seconds; buildMediaMetadata turns it into
     * milliseconds.
     */
    private static final String DURATION_KEY = "duration";
    /**
     * Extras key for the item's position in the loaded list, which playTrack uses to index the
     * matching raw array held in FeedAccount, so that array must still hold the same load.
     */
    private static final String TRACK_INDEX_KEY = "track_index";
    /**
     * Detached browser result waiting for a load callback; null when nothing is pending, and each
     * callback sends it once and clears it.
     */
    private MediaBrowserService.Result<List<MediaBrowser.MediaItem>> mPendingResult;
    private final MusicTabNumber mTabNum;
    /**
     * Null until the first load callback; each load replaces it, and list order matches each
     * entry's TRACK_INDEX_KEY.
     */
    private List<MediaDescription> mTracks;
    /**
     * Fallback icon for tracks with no artwork_url; set from the first item's user avatar or from
     * the feed image URL.
     */
    private String mAlbumArtUrl = "";
    /**
     * Taken from the GetAcctType payload and passed on to LoadData.
     */
    private final String mAudioSource;
    private final FeedAccount.AccountType mFeedType;
    private final String mDictKey;
    private final Context mContext;
    /**
     * Kept with mTabSrc so loadMusicList can call GetAcctType again with the same arguments.
     */
    private final String mTabName;
    private final String mTabSrc;
    // Set while a music feed's first answer, from the track database, may come before its download.
    private boolean mAwaitFeed;

    /**
     * ordinal() + 1 gives the tab number 1 to 5 passed to GetAcctType, and toString() ("TAB_3")
     * prefixes every media id this helper builds.
     */
    public enum MusicTabNumber { TAB_1, TAB_2, TAB_3, TAB_4, TAB_5 }

    /**
     * Resolves the tab's feed type, dictionary key and audio source once; loading and playback
     * both branch on the type fixed here.
     */
    public MusicMediaHelper(Context context, MusicTabNumber tabNum) {
        mContext = context;
        mTabNum = tabNum;
        String tabName = null;
        String tabSrc = null;

        // The user id and name go into the FeedAccount singleton before GetAcctType runs.
        FeedAccount.getInstance().setBVUserID(context.getResources().getString(R.string.userid));
        FeedAccount.getInstance().setBVUsername(context.getResources().getString(R.string.username));

        // TAB_1 sets no name and no source, so both stay null; TAB_2 sets only a source and is the
        // one tab passed true as the second argument.
        switch (tabNum) {
            case TAB_2:
                tabSrc = context.getString(R.string.SecondMusicTabSource); break;
            case TAB_3:
                tabName = context.getString(R.string.tabMusicType3);
                tabSrc = context.getString(R.string.tabMusicSource3);
                break;
            case TAB_4:
                tabName = context.getString(R.string.tabMusicType4);
                tabSrc = context.getString(R.string.tabMusicSource4);
                break;
            case TAB_5:
                tabName = context.getString(R.string.tabMusicType5);
                tabSrc = context.getString(R.string.tabMusicSource5);
                break;
        }
        mTabName = tabName;
        mTabSrc = tabSrc;
        // For TAB_3 this passes false, tab number 3 and the tabMusicType3/tabMusicSource3 strings,
        // with the two trailing arguments null.
        MusicListingHelper.AcctTypePayload payload = MusicListingHelper.GetAcctType(context,
                tabNum == MusicTabNumber.TAB_2,
                tabNum.ordinal() + 1,
                tabName, tabSrc, null, null);
        mFeedType = payload.feedType;
        mDictKey = payload.dictKey;
        mAudioSource = payload.audioSource;
    }

    /**
     * Media ids are the tab prefix plus the title, for example "TAB_3" + "Intro" gives
     * "TAB_3Intro", so the prefix alone tells which helper owns an id.
     */
    public boolean isMusicTrack(String mediaId) {
        return mediaId.startsWith(mTabNum.toString());
    }

    /**
     * Answers a different still-pending result with an empty list so that browser request is not
     * left waiting. The new result is detached so it can be sent later from a load callback.
     */
    public void loadMusicList(MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result) {
        if (mPendingResult != null && mPendingResult != result) {
            mPendingResult.sendResult(new ArrayList<>());
        }
        mPendingResult = result;
        mPendingResult.detach();
        // FeedAccount is shared by all tabs and the last helper made set it, so this tab's account
        // is set again before loading, as the app's music tabs do when selected.
        MusicListingHelper.GetAcctType(mContext, mTabNum == MusicTabNumber.TAB_2, mTabNum.ordinal() + 1, mTabName, mTabSrc, null, null);
        // Computed before LoadData starts: true only for AT_MUSICFEED when FeedAccount holds no
        // cached items for the current feed URL, so setFeedItems may skip an empty first answer.
        mAwaitFeed = mFeedType == FeedAccount.AccountType.AT_MUSICFEED
                && FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL()) == null;
        // Loads page 1 with this helper as listener; the answer arrives later in setTrackItems or
        // setFeedItems.
        MusicListingHelper.LoadData(mContext, mFeedType, false, 1,
                mDictKey, null, mAudioSource, this, null, null, null);
    }

    /**
     * Needs mTracks from a finished load. It publishes BUFFERING and the track's metadata first,
     * then resolves the URL per feed type; some branches play at once and others after an async
     * task calls back.
     */
    public void playTrack(String mediaId, Context context, MediaSession session,
                          MediaPlayer mediaPlayer, String folderName) {
        MediaDescription description;
        int index;

        // Without a load there is nothing to look up, so it logs and returns without changing the
        // playback state.
        if (mTracks == null) {
            Log.e("MusicMediaHelper", "error playing media ("
                    + mediaId + "), null tracks");
            return;
        }
        long actions = getAllowablePlaybackActions();
        index = getMediaDescriptionIndex(mediaId);
        // An id not in the current list, for example one from an older load, ends with
        // STATE_ERROR.
        if (index == -1) {
            session.setPlaybackState(MediaBrowserUtils.BuildState(actions,
                    PlaybackState.STATE_ERROR, 0));
            return;
        }

        session.setPlaybackState(MediaBrowserUtils.BuildState(actions,
                PlaybackState.STATE_BUFFERING, 0));

        description = mTracks.get(index);
        // Metadata with an empty path lets the screen show the title and art while the URL is
        // still being resolved.
        session.setMetadata(buildMediaMetadata(description, ""));

        // check track index
        int trackIndex = 0;
        // Defaults to index 0 when the description has no extras; both load callbacks put
        // TRACK_INDEX_KEY on each entry they build.
        if (description.getExtras() != null) {
            trackIndex = description.getExtras().getInt(TRACK_INDEX_KEY);
        }
        Log.d("MusicMediaHelper", "Playing track '" + description.getTitle() + "'; mediaId = "
                + mediaId + ", feedType = " + mFeedType);


        // resolve the playback url for the feed type
        switch (mFeedType) {
            case AT_BLOGTALK:
            case AT_MUSICFEED:
            case AT_MUSICFEED2:
                String url = "";
                // AT_MUSICFEED2 reads the list that setFeedItems stored with setFeedItems2; the
                // other two types read the list stored under the current feed URL. The item's
                // "media:url" becomes the play path.
                Map<String,String> feedDict = (mFeedType == FeedAccount.AccountType.AT_MUSICFEED2 ?
                        FeedAccount.getInstance().getFeedItems2() :
                        FeedAccount.getInstance().getFeedArrayDict(FeedAccount.getInstance().getFeedURL())).get(trackIndex);

                url = feedDict.get("media:url");
                MediaBrowserUtils.HandlePlay(
                        context, session, mediaPlayer,
                        buildMediaMetadata(description, url), actions, true);
                break;

            // A JSON feed item streams from "streaming_url" unless it has "downloadId". In that
            // case it plays the file at the public Downloads directory + "/" + folderName + "/" +
            // downloadId + ".mp3", for example folderName "Music" and id "a1" give
            // ".../Music/a1.mp3". If the file does not exist, nothing is played.
            case AT_JSONFEED:
                String url_json = "";
                JSONObject track = null;
                try {
                    track = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).
                            optJSONObject(trackIndex);
                    if(!track.has("downloadId")) {
                        url_json = track.getString("streaming_url");

                        Log.i(getClass().getSimpleName(), "Load Track URL: " + url_json);

                        MediaBrowserUtils.HandlePlay(
                                context, session, mediaPlayer,
                                buildMediaMetadata(description, url_json), actions, true);
                    } else {
                        // track is downloaded--play locally
                        try {
                            String fileUrl = track.getString("downloadId");
                            if(!fileUrl.equalsIgnoreCase("")) {
                                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
                                        "/" + folderName + "/" + fileUrl + ".mp3";

                                File dlFile = new File(path);
                                if (dlFile.exists()) {
                                    MediaBrowserUtils.HandlePlay(
                                            context, session, mediaPlayer,
                                            buildMediaMetadata(description, path), actions, true);
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.e("MusicMediaHelper", "error playing soundcloud track: ", e);
                    session.setPlaybackState(MediaBrowserUtils.BuildState(actions,
                            PlaybackState.STATE_ERROR, 0));
                }
                break;

            // SoundCloud items stream from "stream_url" with "?consumer_key=" and the app's
            // CLIENT_ID_SC key appended. That URL is resolved by an async task before playing;
            // items with "downloadId" play from the same Downloads path as JSON feed items.
            case AT_SOUNDCLOUD:
                String scAPIUrl = "";
                track = null;
                try {
                    track = FeedAccount.getInstance().getScTrackArray().optJSONObject(trackIndex);
                    if(!track.has("downloadId")) {
                        String streamUrl = track.getString("stream_url");
                        Log.i(getClass().getSimpleName(), "Load Track URL: " + streamUrl);
                        scAPIUrl = streamUrl +
                                "?consumer_key=" + CommonFunctions.getAPIKey(context, "CLIENT_ID_SC");

                        // Cant just pass this URL to the MediaPlayer...need to resolve and get the streamURL
                        MusicPlayerActivity.SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate streamResultDelegate =
                                new MusicPlayerActivity.SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate() {
                                    @Override
                                    public void resolveResult(Stream resultStream) {
                                        String outStream = resultStream.streamUrl;

                                        try {
                                            Log.i(getClass().getSimpleName(), "Load Track URL: " + outStream);
                                            MediaBrowserUtils.HandlePlay(
                                                    context, session, mediaPlayer,
                                                    buildMediaMetadata(description, outStream), actions, true);
                                        } catch (Exception e) {
                                            Log.e("MusicMediaHelper", "error playing soundcloud track: ", e);
                                            session.setPlaybackState(MediaBrowserUtils.BuildState(actions,
                                                    PlaybackState.STATE_ERROR, 0));
                                        }
                                    }

                                    @Override
                                    public void resolveError(Exception e) {
                                        Log.e("MusicMediaHelper", "error playing soundcloud track: ", e);
                                        session.setPlaybackState(MediaBrowserUtils.BuildState(actions,
                                                PlaybackState.STATE_ERROR, 0));
                                    }
                                };

                        MusicPlayerActivity.SoundCloudAPIResolveTask mClientResolveTask =
                                new MusicPlayerActivity.SoundCloudAPIResolveTask(streamResultDelegate);
                        mClientResolveTask.execute(scAPIUrl);
                    } else
                    {
                        // track is downloaded--play locally
                        try {
                            String fileUrl = track.getString("downloadId");
                            if(!fileUrl.equalsIgnoreCase("")) {
                                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
                                        "/" + folderName + "/" + fileUrl + ".mp3";

                                File dlFile = new File(path);
                                if (dlFile.exists()) {
                                    MediaBrowserUtils.HandlePlay(
                                            context, session, mediaPlayer,
                                            buildMediaMetadata(description, path), actions, true);
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.e("MusicMediaHelper", "error playing soundcloud track: ", e);
                    session.setPlaybackState(MediaBrowserUtils.BuildState(actions,
                            PlaybackState.STATE_ERROR, 0));
                }
                break;

            case AT_AUDIOMACK:
            case AT_AUDIOMACK2:
            case AT_AUDIOMACK3:
            case AT_AUDIOMACK4:
            case AT_AUDIOMACK5:
            case AT_AUDIOMACK_DICT:
                track = null;
                try {
                    // Each AudioMack type keeps its own array in FeedAccount; AT_AUDIOMACK_DICT
                    // reads the array stored under FeedAccount's JSON key rather than the feed
                    // URL.
                    if(mFeedType == FeedAccount.AccountType.AT_AUDIOMACK) {
                        track = FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex);
                    } else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK2) {
                        track = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex);
                    }

                    else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK3) {
                        track = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex);
                    }

                    else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK4) {
                        track = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex);
                    }

                    else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK5) {
                        track = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex);
                    } else if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                        track = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex);
                    }  else {
                        track = FeedAccount.getInstance().getScTrackArray().optJSONObject(trackIndex);
                    }

                    if(!track.has("downloadId")) {
                        // Cant just pass this URL to the MediaPlayer...need to resolve and get the streamURL
                        if (mFeedType == FeedAccount.AccountType.AT_AUDIOMACK
                                || mFeedType == FeedAccount.AccountType.AT_AUDIOMACK2
                                || mFeedType == FeedAccount.AccountType.AT_AUDIOMACK3
                                || mFeedType == FeedAccount.AccountType.AT_AUDIOMACK4
                                || mFeedType == FeedAccount.AccountType.AT_AUDIOMACK5
                                || mFeedType == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
                            // An item with no "tracks" array is a single song: if it has an "id",
                            // its stream URL is fetched async and the first delegate plays it, and
                            // the track length is set to 1 either way.
                            if (!track.has("tracks")) {
                                if (track.has("id")) {

                                    // fetch the audiomack stream url
                                    final MediaDescription finalDescription1 = description;
                                    String clientId = CommonFunctions.getAPIKey(context, "CLIENT_ID_AM");
                                    String clientSecret = CommonFunctions.getAPIKey(context, "CLIENT_SECRET_AM");
                                    GetAudioMackStreamTask audioMackTask = new GetAudioMackStreamTask(
                                            new MusicMediaHelperPlayTrackFirstDelegate(this, context, session, mediaPlayer, finalDescription1, actions),
                                            clientId, clientSecret);
                                    audioMackTask.execute(track.getString("id"));
                                }
                                FeedAccount.getInstance().setTrackLength(1);
                            } else {
                                // An item with a "tracks" array is an album: the length becomes
                                // the album's track count (12 for a 12-song album), the index
                                // resets to 0, and only the first song is started here.
                                JSONArray tracks = track.getJSONArray("tracks");
                                JSONObject aTrack = tracks.optJSONObject(0);
                                FeedAccount.getInstance().setTrackLength(tracks.length());
                                FeedAccount.getInstance().setTrackIndex(0);

                                // The first song plays only if it has "song_id"; a downloaded copy
                                // is tried first and the stream fetch is the fallback.
                                if (aTrack.has("song_id")) {
                                    try {
                                        if(aTrack.has("downloadId")) {
                                            // track is downloaded--play locally
                                            String fileUrl = aTrack.getString("downloadId");
                                            if(!fileUrl.equalsIgnoreCase("")) {
                                                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                                        .getAbsolutePath() +
                                                        "/" + folderName + "/" + fileUrl + ".mp3";

                                                File dlFile = new File(path);
                                                if (dlFile.exists()) {
                                                    MediaBrowserUtils.HandlePlay(
                                                            context, session, mediaPlayer,
                                                            buildMediaMetadata(description, path), actions, true);
                                                    // Returning here keeps the stream fetch below from
                                                    // also starting once the local file plays.
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    catch (JSONException e) {
                                        Log.e(getClass().getSimpleName(), "JSONException");
                                        e.printStackTrace();
                                    }
                                    catch(Exception e1) {
                                        e1.printStackTrace();
                                    }

                                    // fetch the audiomack stream url
                                    final MediaDescription finalDescription1 = description;
                                    String clientId = CommonFunctions.getAPIKey(context, "CLIENT_ID_AM");
                                    String clientSecret = CommonFunctions.getAPIKey(context, "CLIENT_SECRET_AM");
                                    GetAudioMackStreamTask audioMackTask = new GetAudioMackStreamTask(
                                            new MusicMediaHelperPlayTrackSecondDelegate(this, context, session, mediaPlayer, finalDescription1, actions),
                                            clientId, clientSecret);

                                    // The second delegate handles the album song's result; the
                                    // first handled the single-song case.
                                    audioMackTask.execute(aTrack.getString("song_id"));
                                }
                            }
                        }
                    } else {
                        // track is downloaded--play locally
                        try {
                            String fileUrl = track.getString("downloadId");
                            if(!fileUrl.equalsIgnoreCase("")) {
                                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                        .getAbsolutePath() +
                                        "/" + folderName + "/" + fileUrl + ".mp3";

                                File dlFile = new File(path);
                                if (dlFile.exists()) {
                                    MediaBrowserUtils.HandlePlay(
                                            context, session, mediaPlayer,
                                            buildMediaMetadata(description, path), actions, true);
                                }
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.e("MusicMediaHelper", "error playing soundcloud track: ", e);
                    session.setPlaybackState(MediaBrowserUtils.BuildState(actions,
                            PlaybackState.STATE_ERROR, 0));
                }
                break;
            // Live streams ignore the track index and play the entry at the radio FeedAccount's
            // selection index in its stream array; an out-of-range index or a missing array ends
            // in STATE_ERROR.
            case AT_LISTENLIVE:
                try {
                    MediaBrowserUtils.HandlePlay(
                            context, session, mediaPlayer,
                            buildMediaMetadata(description, com.lorrolor.radio.FeedAccount.getInstance().
                            getStreamArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()]),
                            actions, true);
                } catch (Exception e) {
                    Log.e("MusicMediaHelper", "error playing listenlive track: ", e);
                    session.setPlaybackState(MediaBrowserUtils.BuildState(actions,
                            PlaybackState.STATE_ERROR, 0));
                }
                break;
            // A mixcloud track always ends in STATE_ERROR.
            case AT_MIXCLOUD:
                // mixcloud playback is not supported
                session.setPlaybackState(MediaBrowserUtils.BuildState(actions,
                        PlaybackState.STATE_ERROR, 0));
                break;
        }
    }

    /**
     * The play URL or local path is stored as METADATA_KEY_MEDIA_ID, which is how it reaches
     * HandlePlay. A stored duration of 215 seconds becomes 215000 ms, and no extras gives 0.
     */
    MediaMetadata buildMediaMetadata(MediaDescription description, String filePath) {
        return new MediaMetadata.Builder()
                .putText(MediaMetadata.METADATA_KEY_TITLE,
                        description.getTitle())
                .putText(MediaMetadata.METADATA_KEY_ARTIST,
                        description.getSubtitle())
                .putText(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
                        description.getIconUri() != null ? description.getIconUri().toString() : "")
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, filePath)
                .putLong(MediaMetadata.METADATA_KEY_DURATION,
                        description.getExtras() != null ? description.getExtras().getInt(DURATION_KEY) * 1000L : 0)
                .build();
    }

    @Override
    public void setTrackItems(JSONArray trackItems) {
        if (trackItems == null) {
            if (mPendingResult != null) {
                mPendingResult.sendResult(new ArrayList<>());
            }
            mPendingResult = null;
            return;
        }
        if (mPendingResult == null) {
            return;
        }

        Log.d("MusicMediaHelper", "MusicMediaHelper setTrackItems called!");

        setFeedTitle(FeedAccount.getInstance().getFeedTitle());
        List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
        mTracks = new ArrayList<>();
        try {
            String trackAlbumArtUrl;
            // The first item's "user" avatar becomes the default art for every track that has no
            // "artwork_url".
            if (trackItems.length() > 0
                    && trackItems.getJSONObject(0).optJSONObject("user") != null) {
                mAlbumArtUrl = trackItems.getJSONObject(0).getJSONObject("user").getString("avatar_url");
            }

            for (int i = 0; i < trackItems.length(); i++) {
                JSONObject trackItem = trackItems.getJSONObject(i);
                String trackName = trackItem.has("title") ? trackItem.getString("title") : "";
                trackAlbumArtUrl = trackItem.has("artwork_url") ? trackItem.getString("artwork_url") : mAlbumArtUrl;
                String trackArtist = trackItem.has("artist") ? trackItem.getString("artist") : "";
                Bundle extras = new Bundle();
                extras.putInt(TRACK_INDEX_KEY, i);
                try {
                    // "duration" is read as milliseconds, so 215000 becomes 215 seconds.
                    // "song_duration" is parsed as HH:mm:ss, so "00:03:35" gives 0*3600 + 3*60 +
                    // 35 = 215. A failed parse is only logged, and the track is still listed with
                    // duration 0.
                    if (trackItem.has("duration") && !trackItem.getString("duration").isEmpty()) {
                        extras.putInt(DURATION_KEY, trackItem.getInt("duration") / 1000);
                    } else if (trackItem.has("song_duration")) {
                        Date date = new SimpleDateFormat("HH:mm:ss", Locale.US).parse(trackItem.getString("song_duration"));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        extras.putInt(DURATION_KEY, cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND));
                    }
                } catch (Exception e) {
                    Log.e("MusicMediaHelper", "error getting track duration: ", e);
                }
                Log.d("MusicMediaHelper", "track " + trackName + "; " + extras.getInt(DURATION_KEY) + " s");
                // Two tracks with the same title get the same media id, and lookups then always
                // find the first of them.
                MediaDescription description = new MediaDescription.Builder()
                        .setTitle(trackName)
                        .setSubtitle(trackArtist)
                        .setIconUri(Uri.parse(trackAlbumArtUrl))
                        .setMediaId(mTabNum.toString() + trackName)
                        .setExtras(extras)
                        .build();
                mTracks.add(description);
                mediaItems.add(new MediaBrowser.MediaItem(description,
                        MediaBrowser.MediaItem.FLAG_PLAYABLE));
            }
        } catch (JSONException e) {
            Log.e("MusicMediaHelper", "Music MediaHelper setTrackItems error: ", e);
            mPendingResult.sendResult(new ArrayList<>());
            mPendingResult = null;
            return;
        }
        // Stores the raw array where playTrack will read it by index; the other feed types are not
        // stored here.
        switch (mFeedType) {
            case AT_SOUNDCLOUD:
                FeedAccount.getInstance().setScTrackArray(trackItems);
                break;
            case AT_AUDIOMACK:
                FeedAccount.getInstance().setAmTrackArray(trackItems);
                break;
            case AT_MIXCLOUD:
                FeedAccount.getInstance().setAmTrackArrayDict(
                        FeedAccount.getInstance().getFeedURL(), trackItems);
                break;
        }
        mPendingResult.sendResult(mediaItems);
        mPendingResult = null;
    }


    @Override
    public void setFeedItems(List<Map<String, String>> podcasts, String imageUrl, FeedAccount.AccountType type) {
        MediaBrowserService.Result<List<MediaBrowser.MediaItem>> result = mPendingResult;
        if (result == null) {
            return;
        }
        // An empty list from the database is not the answer; the download answers.
        if (mAwaitFeed) {
            mAwaitFeed = false;
            if (podcasts != null && podcasts.isEmpty()) return;
        }

        if (podcasts == null) {
            result.sendResult(new ArrayList<>());
            mPendingResult = null;
            return;
        }
        mAlbumArtUrl = imageUrl;

        // Uses the type passed in, not mFeedType, to pick where the items go; playTrack's feed
        // case reads them from the matching place.
        if(type == FeedAccount.AccountType.AT_MUSICFEED2) {
            FeedAccount.getInstance().setFeedItems2(podcasts);
            FeedAccount.getInstance().setFeedImageURL(imageUrl);
        } else {
            FeedAccount.getInstance().setFeedArrayDict(
                    FeedAccount.getInstance().getFeedURL(), podcasts);
            FeedAccount.getInstance().setFeedImageURL(imageUrl);
        }

        List<MediaBrowser.MediaItem> mediaItems = new ArrayList<>();
        mTracks = new ArrayList<>();
        for (int i = 0; i < podcasts.size(); i++) {
            Map<String, String> podcast = podcasts.get(i);
            // The per-item iTunes image, or else the feed image, is used as the icon, with
            // "1400x1400" in the URL changed to "320x240". If both are null, the icon URI is
            // parsed from "".
            String audioUrl = podcast.get("itunes:image:href");
            audioUrl = audioUrl != null ? audioUrl : imageUrl;
            String itunesImageURL = "";

            if(audioUrl != null) {
                itunesImageURL = audioUrl.replace("1400x1400", "320x240");
            }

            Bundle extras = new Bundle();
            extras.putInt(TRACK_INDEX_KEY, i);
            try {
                if (podcast.get("itunes:duration") != null) {
                    int duration = 0;
                    // Feed URLs containing "podomatic" or "spreaker" give durations as plain
                    // seconds ("215"). Others are parsed as HH:mm:ss, so "01:02:03" gives 3723,
                    // and a value that fails to parse is logged and left out.
                    if (FeedAccount.getInstance().getFeedURL().contains("podomatic") ||
                            FeedAccount.getInstance().getFeedURL().contains("spreaker")) {
                        duration = Integer.parseInt(podcast.get("itunes:duration"));
                        extras.putInt(DURATION_KEY, duration);
                    } else {
                        Date date = new SimpleDateFormat("HH:mm:ss", Locale.US)
                                .parse(podcast.get("itunes:duration"));
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        duration = cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60 + cal.get(Calendar.SECOND);
                        extras.putInt(DURATION_KEY, duration);
                    }
                }
            } catch (Exception e) {
                Log.e("MusicMediaHelper", "error getting song duration: ", e);
            }
            Log.d("MusicMediaHelper", "track " + podcast.get("title") + "; " + extras.getInt(DURATION_KEY) + " s");
            MediaDescription description = new MediaDescription.Builder()
                    .setTitle(podcast.get("title"))
                    .setSubtitle(podcast.get("artist"))
                    .setIconUri(Uri.parse(itunesImageURL))
                    .setMediaId(mTabNum.toString() + podcast.get("title"))
                    .setExtras(extras)
                    .build();
            mTracks.add(description);
            mediaItems.add(new MediaBrowser.MediaItem(description,
                    MediaBrowser.MediaItem.FLAG_PLAYABLE));
        }
        mPendingResult.sendResult(mediaItems);
        mPendingResult = null;
    }

    @Override
    public void setFeedTitle(String feedTitle) {}

    @Override
    public MediaMetadata getNextTrack(MediaMetadata metadata, Context context,
                                      MediaSession session, MediaPlayer mediaPlayer, String folderName) {
        if (metadata == null) return null;
        int index = getMediaDescriptionIndex(mTabNum.toString() + metadata.getDescription().getTitle());
        index = (index + 1) % mTracks.size();
        playTrack(mTracks.get(index).getMediaId(), context, session, mediaPlayer, folderName);
        return null;
    }

    @Override
    public MediaMetadata getPreviousTrack(MediaMetadata metadata, Context context,
                                          MediaSession session, MediaPlayer mediaPlayer, String folderName) {
        if (metadata == null) return null;
        int index = getMediaDescriptionIndex(mTabNum.toString() + metadata.getDescription().getTitle());
        index = index <= 0 ? mTracks.size() : index;
        index = index - 1;
        playTrack(mTracks.get(index).getMediaId(), context, session, mediaPlayer, folderName);
        return null;
    }

    /**
     * Plays the first track whose English-lowercased title contains searchKey and returns true;
     * the key itself is not lowercased, so a key with capital letters matches nothing. Returns
     * false when there is no match or no list yet.
     */
    public boolean performSearch(String searchKey, Context context, MediaSession session,
                                 MediaPlayer mediaPlayer, String folderName) {
        if (mTracks != null) {
            for (MediaDescription description : mTracks) {
                if (description.getTitle() != null
                        && description.getTitle().toString()
                        .toLowerCase(Locale.ENGLISH).contains(searchKey)) {
                    playTrack(description.getMediaId(), context, session, mediaPlayer, folderName);
                    return true;
                }
            }
        }
        return false;
    }

    public FeedAccount.AccountType getFeedType() {
        return mFeedType;
    }

    /**
     * Linear scan of mTracks that returns the first exact media-id match or -1; mTracks must be
     * non-null.
     */
    private int getMediaDescriptionIndex(String mediaId) {
        int index = 0;
        for (MediaDescription description : mTracks) {
            if (description.getMediaId() != null
                    && description.getMediaId().equals(mediaId)) {
                return index;
            }
            Log.d("MusicMediaHelper", description.getMediaId() + " != " + mediaId);
            index++;
        }
        return -1;
    }

    /**
     * These actions go into every playback state built here; pause alone and stop are not among
     * them.
     */
    public long getAllowablePlaybackActions() {
        return PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_PLAY_FROM_MEDIA_ID;
    }
}
