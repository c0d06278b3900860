/*
 * ViewPager for the photo pages and the sliders at the top of the grid tabs. A drag over a zoomed
 * TouchImageView pans the picture until its edge is reached, and only then turns the page. The
 * sliders can also turn their pages by themselves: enableAutoScroll sets the pace and starts it,
 * startAutoscroll and stopAutoscroll follow the tab's visibility, and a touch restarts the wait
 * so the pager doesn't move right after the user has swiped it.
 */
package com.lorrolor.photo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lorrolor.BVActivity;

import java.util.Timer;
import java.util.TimerTask;

public class ExtendedViewPager extends ViewPager {

    private BVActivity autoScrollActivity;
    private int autoScrollSecs = 0;
    private Timer autoScrollTimer;
    /**
     * Set by startAutoscroll, cleared by stopAutoscroll; survives a detach from the window.
     */
    private boolean autoScrollWanted = false;

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            // dx > 0 is a drag to the right, which reveals the picture's left side.
            return v.canScrollHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }

    /**
     * Turns a page every `seconds` seconds, on the activity's UI thread, starting now.
     */
    public void enableAutoScroll(BVActivity activity, int seconds) {
        autoScrollActivity = activity;
        autoScrollSecs = seconds;
        startAutoscroll();
    }

    /**
     * Does nothing until enableAutoScroll has been called.
     */
    public void startAutoscroll() {
        if (autoScrollActivity == null || autoScrollSecs <= 0) {
            return;
        }
        stopAutoscroll();
        autoScrollWanted = true;
        long period = autoScrollSecs * 1000L;
        autoScrollTimer = new Timer("ExtendedViewPager.autoscroll", true);
        autoScrollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final BVActivity activity = autoScrollActivity;
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showNextPage();
                    }
                });
            }
        }, period, period);
    }

    public void stopAutoscroll() {
        autoScrollWanted = false;
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer = null;
        }
    }

    private void showNextPage() {
        PagerAdapter adapter = getAdapter();
        if (autoScrollTimer == null || adapter == null || adapter.getCount() < 2) {
            return;
        }
        setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && autoScrollTimer != null) {
            startAutoscroll();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A slider cell scrolled back into view picks up where it stopped.
        if (autoScrollWanted) {
            startAutoscroll();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer thread would otherwise keep the pager and its activity alive.
        boolean wanted = autoScrollWanted;
        stopAutoscroll();
        autoScrollWanted = wanted;
        super.onDetachedFromWindow();
    }
}
