/*
 * What SlidingUpPanelLayout needs from a canvas while it clips the main content in drawChild: a
 * save() that works on every Android version, and a way to tell whether a proxy already wraps the
 * canvas being drawn on, so one proxy is kept per canvas instead of one per frame.
 */
package com.lorrolor.slidinguppanel.canvassaveproxy;

import android.graphics.Canvas;

public interface CanvasSaveProxy {

    /**
     * Saves the wrapped canvas's matrix and clip; returns the count to hand to Canvas.restoreToCount.
     */
    int save();

    /**
     * True when this proxy wraps exactly the given canvas object.
     */
    boolean isFor(Canvas canvas);
}
