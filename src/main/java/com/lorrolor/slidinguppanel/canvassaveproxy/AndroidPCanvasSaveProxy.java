/*
 * Wraps a single Canvas and answers every save request with that canvas's own save(), whether or
 * not hardware acceleration is on. isFor compares by reference, so callers can tell whether this
 * proxy already wraps a given canvas and reuse it.
 */
package com.lorrolor.slidinguppanel.canvassaveproxy;

import android.graphics.Canvas;
import android.util.Log;

/**
 * Canvas save proxy for Android P and above; always uses the default {@link Canvas#save()}.
 */
class AndroidPCanvasSaveProxy implements CanvasSaveProxy {

    private static final String TAG = "CanvasSaveProxy";

    private final Canvas mCanvas;

    AndroidPCanvasSaveProxy(Canvas canvas) {
        Log.d(TAG, "New AndroidPCanvasSaveProxy");
        this.mCanvas = canvas;
    }

    @Override
    public int save() {
        //Regardless of if hardware acceleration is on or not, use default canvas save
        return mCanvas.save();
    }

    @Override
    public boolean isFor(Canvas canvas) {
        return canvas == mCanvas;
    }
}
