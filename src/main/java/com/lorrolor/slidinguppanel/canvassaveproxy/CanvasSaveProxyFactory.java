/*
 * Builds the CanvasSaveProxy for a canvas. The proxies are package-private, so the layout asks
 * this factory for one. Canvas.save() without flags is valid from the oldest supported release up
 * to Android P and later (where save(int) with clip-only flags throws), so every canvas gets the
 * AndroidPCanvasSaveProxy.
 */
package com.lorrolor.slidinguppanel.canvassaveproxy;

import android.graphics.Canvas;

public class CanvasSaveProxyFactory {

    public CanvasSaveProxy create(Canvas canvas) {
        return new AndroidPCanvasSaveProxy(canvas);
    }
}
