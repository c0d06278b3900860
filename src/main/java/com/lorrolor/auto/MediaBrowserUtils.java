/*
 * Starts playback for a MediaSession and keeps the session's state and metadata in step with a
 * MediaPlayer. HandlePlay publishes the new item at once. When asked to load it, it resets the
 * player, points it at the item's media ID as a URI and prepares it asynchronously. Listeners set
 * on the player later report playing or error, and add the duration for items that are not radio.
 * bPrepared and CurrentMedia are static, so all callers share the last item handled and whether
 * its preparation finished.
 */
package com.lorrolor.auto;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

public class MediaBrowserUtils
{
    private static boolean bPrepared;
    private static MediaMetadata CurrentMedia;
	
	public static MediaMetadata GetCurrentMedia(){
		return CurrentMedia;
	}

    public static boolean isPrepared() {
        return bPrepared;
    }
	
	/**
	 * Speed 1 and the elapsedRealtime timestamp let controllers advance the shown position
	 * themselves between updates.
	 */
	public static PlaybackState BuildState(long actions, int state, int iCurrentPosition){
		return new PlaybackState.Builder()
                .setActions( actions )
                .setState( state, iCurrentPosition, 1, SystemClock.elapsedRealtime() )
                .build();
	}
	
	public static void HandlePlay(final Context context, final MediaSession session, final MediaPlayer mMediaPlayer, MediaMetadata metadata, final long actions, boolean bCheckDataSource){
		
		if(mMediaPlayer == null){
			return;
		}
		
		// Shows buffering when a new source will be loaded. With the flag off, only the metadata
		// and a stopped state are published, and the player is left as it is.
		if(bCheckDataSource){
			session.setPlaybackState( BuildState(actions, PlaybackState.STATE_BUFFERING, mMediaPlayer.getCurrentPosition() ) );
		}else{
			session.setPlaybackState( BuildState(actions, PlaybackState.STATE_STOPPED, mMediaPlayer.getCurrentPosition() ) );
		}
		session.setMetadata(metadata);
		CurrentMedia = metadata;
		// Cleared before loading, so isPrepared stays false until onPrepared runs for this item.
		bPrepared = false;
		
		if(bCheckDataSource){
			try {
                    mMediaPlayer.reset();
                    mMediaPlayer.setDataSource(context, Uri.parse( metadata.getDescription().getMediaId() ));
            }catch (IOException e) {
				Log.e("MediaBrowserUtils", "failed to set data source", e);
				session.setPlaybackState( BuildState(actions, PlaybackState.STATE_ERROR, mMediaPlayer.getCurrentPosition()) );
				return;
			}
			

			// Reports an error when offline but does not return, so preparation goes on and a
			// later onPrepared or onError replaces this state.
			if(!HasInternetConnection(context)){
				session.setPlaybackState( BuildState(actions, PlaybackState.STATE_ERROR, mMediaPlayer.getCurrentPosition()) );
			}
			
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					bPrepared = true;
					mediaPlayer.start();
					session.setPlaybackState( BuildState(actions, PlaybackState.STATE_PLAYING, mediaPlayer.getCurrentPosition()) );

                    mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
						@Override
						public void onBufferingUpdate(MediaPlayer mp,  int percent) {
                            // getDuration is 0 or less while unknown, so the duration is added
                            // only once it is known. The metadata is rebuilt from the original
                            // each time.
                            if(!RadioMediaHelper.IsRadioMetadata(metadata) && mp.getDuration() > 0) {
                                MediaMetadata newMetadata = new MediaMetadata.Builder(metadata).putLong(MediaMetadata.METADATA_KEY_DURATION, mp.getDuration()).build();
                                session.setMetadata(newMetadata);
                            }
						}
					});
				}
			});
			
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
		        @Override
		        public boolean onError(MediaPlayer mp, int what, int extra) {
		            bPrepared = false;
		            session.setPlaybackState( BuildState(actions, PlaybackState.STATE_ERROR, mp.getCurrentPosition()) );
		            // Returning true marks the error as handled, so the player does not then call
		            // its completion listener.
		            return true;
		        }
		    });

			// Drops the previous item's listener, which holds that item's metadata, so it cannot
			// republish it while this one prepares.
			mMediaPlayer.setOnBufferingUpdateListener(null);
			mMediaPlayer.prepareAsync();

            if(RadioMediaHelper.IsRadioMetadata(metadata)) {
				String strRadioURL = metadata.getDescription().getMediaId();
				RadioMediaHelper.StartMetadataRetrieverTask(strRadioURL, session, context);
                RadioMediaHelper.saveCurrentStation(context, metadata);
            }else{
				RadioMediaHelper.CancelMetadataRetrieverTask();
			}
		}
	}
	
	private static boolean HasInternetConnection(Context context){
		 ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm==null)
            return false;

        NetworkInfo info = cm.getActiveNetworkInfo();
        return !(info == null || !info.isAvailable()) && info.isConnected();
	}

}
