package com.lorrolor.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The mini player's play/pause button. Play() marks the track as playing, so the view draws the
 * pause symbol (two bars) the user can press next; Pause() marks it paused and draws the play
 * triangle. A new view starts paused.
 */
public class PlayPauseView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private boolean playing = false;

    public PlayPauseView(Context context) {
        super(context);
        init();
    }

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlayPauseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        setClickable(true);
        setContentDescription("Play");
    }

    public void Play() {
        playing = true;
        setContentDescription("Pause");
        invalidate();
    }

    public void Pause() {
        playing = false;
        setContentDescription("Play");
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The symbol fills half of the smaller side, centred in the padded area.
        float size = Math.min(width, height) / 2f;
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (width - size) / 2f;
        float top = getPaddingTop() + (height - size) / 2f;

        if (playing) {
            // Pause symbol: two bars, each a third of the symbol wide.
            float bar = size / 3f;
            canvas.drawRect(left, top, left + bar, top + size, paint);
            canvas.drawRect(left + size - bar, top, left + size, top + size, paint);
        } else {
            // Play symbol: a triangle pointing right.
            path.reset();
            path.moveTo(left, top);
            path.lineTo(left + size, top + size / 2f);
            path.lineTo(left, top + size);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
