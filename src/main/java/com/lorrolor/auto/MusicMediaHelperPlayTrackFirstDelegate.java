/*
 * Holds what a playTrack call captured until GetAudioMackStreamTask returns a stream, then starts
 * that track through MediaBrowserUtils.HandlePlay.
 */
package com.lorrolor.auto;

import android.content.Context;
import android.media.MediaDescription;
import android.media.MediaPlayer;
import android.media.session.MediaSession;

import com.lorrolor.music.GetAudioMackStreamTask;

// Forwards the resolved stream to MusicMediaHelper together with the captured
// context, session, player, description and playback actions.
final class MusicMediaHelperPlayTrackFirstDelegate implements GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate {
   private final MediaDescription description;
   private final MusicMediaHelper helper;
   private final MediaPlayer player;
   private final long playbackActions;
   private final MediaSession session;
   private final Context context;

   /**
    * All six values are final, so each instance stays tied to the one track and session it was
    * built for.
    */
   MusicMediaHelperPlayTrackFirstDelegate(MusicMediaHelper musicmediahelper, Context context, MediaSession mediasession, MediaPlayer mediaplayer, MediaDescription mediadescription, long actions) {
      this.helper = musicmediahelper;
      this.context = context;
      this.session = mediasession;
      this.player = mediaplayer;
      this.description = mediadescription;
      this.playbackActions = actions;
   }

   @Override
   public final void playAudioMackStream(String s) {
      // Passing true makes HandlePlay reset the player and load the URI that buildMediaMetadata
      // sets as the metadata's media ID, instead of only publishing a stopped state.
      MediaBrowserUtils.HandlePlay(this.context, this.session, this.player, this.helper.buildMediaMetadata(this.description, s), this.playbackActions, true);
   }
}
