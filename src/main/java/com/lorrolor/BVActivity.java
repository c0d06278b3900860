/*
 * Base activity that wires up the shared sliding mini player. It finds the player views, hooks the
 * play/pause button, reacts to panel slides, and opens or closes the panel on request. Subclasses
 * call initMiniPlayer after placing their main content under MAIN_LAYOUT_ID, and only then call
 * loadMiniPlayer, which relies on the views and mPlayer set there. It also offers a blurred,
 * darkened background made from a bitmap, and a simple alert dialog.
 */
package com.lorrolor;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.RenderScript;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerController;
import com.lorrolor.music.MusicPlayerFunctions;
import com.lorrolor.music.PlayPauseView;
import com.lorrolor.slidinguppanel.SlidingUpPanelLayout;

/*
 * Base Activity class
 * File holds setup for the Sliding Up Panel (Mini Player)
 */

public class BVActivity extends AppCompatActivity {
    /**
     * Id given to the inflated main content so initMiniPlayer and fragment transactions can find
     * it inside the sliding panel.
     */
    public static final int MAIN_LAYOUT_ID = 1996; //sliding start page uses Linear Layout.  add main layout as view onto this
    protected LinearLayout mainLayout;
    protected RelativeLayout mMiniView;
    protected LinearLayout playerLayout;
    public SlidingUpPanelLayout mMiniPlayer;

    public MusicPlayerFunctions mPlayer;

    /**
     * Precondition: the mini-player layout is set and the main content already carries
     * MAIN_LAYOUT_ID. Otherwise mainLayout is null, and the method logs and returns after creating
     * mPlayer but before any listener is attached.
     */
    protected void initMiniPlayer() {

        mMiniPlayer = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // The view with MAIN_LAYOUT_ID is cast to LinearLayout, so the subclass's main content
        // root must be one.
        mainLayout  = (LinearLayout) findViewById(BVActivity.MAIN_LAYOUT_ID);
        playerLayout = (LinearLayout) findViewById(R.id.playerLayout);
        mMiniView = (RelativeLayout) findViewById(R.id.miniView);
        mPlayer = new MusicPlayerFunctions(this);

        if(mainLayout == null) {
            Log.e(getClass().getSimpleName(),"ERROR: LAYOUT NOT SETUP FOR MINI PLAYER");
            return;
        }

        if(playerLayout != null) {
            // The full player stays invisible until the panel reaches full expansion in
            // onPanelSlide.
            playerLayout.setVisibility(View.INVISIBLE);
        }
        else {
            Log.e(getClass().getSimpleName(),"ERROR: LAYOUT NOT SETUP FOR MINI PLAYER");
        }

        //Set OnClick listener for play/pause on Mini-Player
        if(findViewById(R.id.bottombar_play) != null) {
            PlayPauseView playButton = (PlayPauseView) findViewById(R.id.bottombar_play);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles only when the service exists, is prepared and is already driven by
                    // this activity's mPlayer. In any other case this activity loads the current
                    // track itself.
                    if(MediaPlayerController.getInstance().getMediaPlayerService() != null &&
                            MediaPlayerController.getInstance().getMediaPlayerService().isPrepared() &&
                                MediaPlayerController.getInstance().getMediaPlayerService().isCurrentDelegate(mPlayer)) {
                        MediaPlayerController.getInstance().getMediaPlayerService().togglePlayPause();
                    }
                    else {
                        //Load the current track
                        mPlayer.loadCurrentTrack();
                    }
                }
            });

        }

        if(mMiniPlayer != null) {
            mMiniPlayer.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                    Log.i(getClass().getSimpleName(), "onPanelSlide, offset " + slideOffset);
                    // Offset 0 is collapsed, with main content and mini view shown. Between 0 and
                    // 1 the mini view hides while sliding. An offset of 1 or more means fully
                    // expanded: main content hidden, full player shown, mini view removed from
                    // layout.
                    if(slideOffset == 0.0f) {
                        // default collapsed state
                        mainLayout.setVisibility(View.VISIBLE);
                        mMiniView.setVisibility(View.VISIBLE);
                    }
                    else if (slideOffset > 0.0f && slideOffset < 1.0f) {
                        mMiniView.setVisibility(View.INVISIBLE);
                    }
                    else {
                        //fully expanded panel
                        mainLayout.setVisibility(View.INVISIBLE);
                        playerLayout.setVisibility(View.VISIBLE);
                        mMiniView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPanelExpanded(View panel) {
                    Log.i(getClass().getSimpleName(), "onPanelExpanded");
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    Log.i(getClass().getSimpleName(), "onPanelCollapsed");
                    // Moves the toolbar back when the panel closes down to the mini view.
                    mPlayer.moveToolbar(true);
                }

                @Override
                public void onPanelAnchored(View panel) {
                    Log.i(getClass().getSimpleName(), "onPanelAnchored");
                }

                @Override
                public void onPanelHidden(View panel) {
                    Log.i(getClass().getSimpleName(), "onPanelHidden");
                }
            });
        }
    }

    //Load Mini Player.  bNewTrack indicates load a new track
    public void loadMiniPlayer(boolean bNewTrack, boolean bCollapse) {
        // Without an account type on FeedAccount the panel is never opened and mPlayer is left
        // untouched.
        if(FeedAccount.getInstance().getAcctTypePlayer() == null) {
            Log.w(getClass().getSimpleName(),"No Acct Type set on player so don't load it");
            return;
        }

        android.os.Handler handler = new android.os.Handler();
        // Work runs 250 ms later on the current thread's looper. The panel view is looked up again
        // at that time rather than trusting the field.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMiniPlayer = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
                if (mMiniPlayer != null) {
                    // Expands only when collapse is not requested and the panel is currently
                    // hidden. Every other case collapses. For example, the onCreate call with
                    // bCollapse true always collapses.
                    if(!bCollapse && mMiniPlayer.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
                        //Panel hidden and no collapse requested, expand it
                        mMiniPlayer.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                    else {
                        //Otherwise collapse it to the default view
                        mMiniPlayer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }

                    if(mPlayer != null) {
                        mPlayer.initPlayer();
                        // A new track advances with setNextTrack(true) and is loaded. Otherwise
                        // the player just redisplays its current content.
                        if (bNewTrack) {
                            mPlayer.setNextTrack(true);
                            mPlayer.loadCurrentTrack();
                        } else {
                            mPlayer.setPlayerContent();
                        }

                        if (MediaPlayerController.getInstance().getMediaPlayerService() != null) {
                            // Marks the player open, so activities that check isPlayerOpen in
                            // onCreate reopen it.
                            MediaPlayerController.getInstance().getMediaPlayerService().setPlayerOpen(true);
                        }

                    } else {
                        Log.e(getClass().getSimpleName(), "Can't launch Mini Player.  mPlayer is null");
                    }

                } else {
                    Log.e(getClass().getSimpleName(), "Can't launch Mini Player.  View not found: R.id.sliding_layout");
                }
            }
        }, 250);
    }

    public void unloadMiniPlayer() {

        if(mPlayer != null) {
            mPlayer.closeMiniPlayer();
        }
    }

    /**
     * Only logs here. It is public and non-final, so subclasses can override it.
     */
    public void refreshActivityContent() {
        Log.i(getClass().getSimpleName(), "refreshActivityContent (BVActivity)");
    }

    //Set blurred background from input Bitmap source on the main layout
    public void setBlurredBackground(Bitmap bmImgSource) {
        // Targets mainLayout, which only initMiniPlayer sets.
        setBlurredBackground(bmImgSource, mainLayout);
    }

    //Set blurred background from input Bitmap source on the given view
    public void setBlurredBackground(Bitmap bmImgSource, View parentView) {
        Log.i(getClass().getSimpleName(),"setBlurredBackground: " + (bmImgSource != null));
        if(bmImgSource == null) {
            return;
        }

        // Blurs a mutable copy, leaving the caller's bitmap as it was. A null source returns early
        // and leaves the background unchanged.
        Bitmap sourceCopy = bmImgSource.copy(bmImgSource.getConfig(), true);
        RenderScript rs = RenderScript.create(this);
        Bitmap blurPass;
        try {
            RSBlurProcessor rsb = new RSBlurProcessor(rs);
            blurPass = rsb.blur(sourceCopy, 25.0f, 7);
        } finally {
            rs.destroy();
        }

        blurPass = darkenBitMap(blurPass);

        //Set final image as background
        Log.i(getClass().getSimpleName(), "mainLayout: " + mainLayout);
        parentView.setBackground(new BitmapDrawable(getResources(), blurPass));
    }

    //Darken the image
    private Bitmap darkenBitMap(Bitmap bm) {
        // Draws the bitmap onto its own canvas, so bm must be mutable and is changed in place and
        // returned.
        Canvas canvas = new Canvas(bm);

        Paint p = new Paint(Color.RED);
        // Multiplies each color channel by 0x7F/0xFF with nothing added, roughly halving
        // brightness: a channel of 200 becomes about 100.
        ColorFilter filter = new LightingColorFilter(0xFF7F7F7F, 0x00000000);
        p.setColorFilter(filter);
        canvas.drawBitmap(bm, new Matrix(), p);

        return bm;
    }
    
    //Displays a General Alert
    public void displayAlert(String title, String message) {
        // A null listener means OK just closes the dialog.
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

}
