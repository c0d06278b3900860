/*
 * Layout that holds the screen's main content (child 0) and a sliding panel (child 1) drawn over
 * the bottom of it. Collapsed, the panel shows only its top getPanelHeight() pixels (the mini
 * player); expanded, it covers the whole layout (the full player); hidden, it sits below the
 * bottom edge. The main content always fills the layout: callers pad it themselves while the mini
 * player is open. The panel can be dragged up and down, a tap on the collapsed strip expands it,
 * and setPanelState moves it at once. Every move is reported to the PanelSlideListener as an
 * offset (0 collapsed, 1 expanded, below 0 towards hidden), and each resting state through its
 * own callback. With a single child there is no panel and the layout only shows the content.
 */
package com.lorrolor.slidinguppanel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.customview.widget.ViewDragHelper;

import com.lorrolor.slidinguppanel.canvassaveproxy.CanvasSaveProxy;
import com.lorrolor.slidinguppanel.canvassaveproxy.CanvasSaveProxyFactory;

public class SlidingUpPanelLayout extends ViewGroup {

    private static final int DEFAULT_PANEL_HEIGHT_DP = 68;
    private static final int DEFAULT_SHADOW_HEIGHT_DP = 4;

    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        HIDDEN,
        DRAGGING
    }

    /**
     * Told about every panel move and about each state the panel comes to rest in.
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        /**
         * Part of the listener contract; this layout has no anchor point, so it is never called.
         */
        void onPanelAnchored(View panel);

        void onPanelHidden(View panel);
    }

    private final int mPanelHeight;
    private int mShadowHeight;
    private final Drawable mShadowDrawable;
    private final int mTouchSlop;
    private final ViewDragHelper mDragHelper;
    private final CanvasSaveProxyFactory mCanvasSaveProxyFactory = new CanvasSaveProxyFactory();
    private CanvasSaveProxy mCanvasSaveProxy;
    private final Rect mTmpRect = new Rect();

    private PanelState mSlideState = PanelState.COLLAPSED;
    /**
     * 0 when collapsed, 1 when expanded; negative while moving below the collapsed position.
     */
    private float mSlideOffset = 0f;
    private PanelSlideListener mPanelSlideListener;
    private boolean mFirstLayout = true;
    // Set while setPanelState stops a drag, so the end of that drag does not place the panel.
    private boolean mSettingPanelState;

    // Touch bookkeeping: where the gesture started and whether it may move the panel.
    private float mInitialMotionX;
    private float mInitialMotionY;
    private boolean mIsUnableToDrag;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mPanelHeight = (int) (DEFAULT_PANEL_HEIGHT_DP * density + 0.5f);
        mShadowHeight = (int) (DEFAULT_SHADOW_HEIGHT_DP * density + 0.5f);
        mShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0x30000000, 0x00000000});
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDragHelper = ViewDragHelper.create(this, 0.5f, new DragHelperCallback());
        // The shadow is drawn in draw(), which a ViewGroup skips unless told otherwise.
        setWillNotDraw(false);
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public int getPanelHeight() {
        return mPanelHeight;
    }

    /**
     * Height in pixels of the shadow drawn above the panel; 0 removes it.
     */
    public void setShadowHeight(int shadowHeight) {
        mShadowHeight = shadowHeight;
        invalidate();
    }

    public PanelState getPanelState() {
        return mSlideState;
    }

    /**
     * Moves the panel straight to the given state. Before the first layout the state is only
     * stored, and the layout places the panel there without calling the listener.
     */
    public void setPanelState(PanelState state) {
        if (state == null || state == PanelState.DRAGGING) {
            throw new IllegalArgumentException("Panel state cannot be null or DRAGGING.");
        }
        if (mFirstLayout || getPanel() == null) {
            mSlideState = state;
            requestLayout();
            return;
        }
        if (state == mSlideState) {
            return;
        }
        mSettingPanelState = true;
        mDragHelper.abort();
        mSettingPanelState = false;
        moveTo(state);
    }

    private View getMainView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    // ---- geometry ----

    private int getCollapsedTop() {
        return getMeasuredHeight() - getPaddingBottom() - mPanelHeight;
    }

    private int getHiddenTop() {
        return getMeasuredHeight() - getPaddingBottom();
    }

    private int getSlideRange() {
        View panel = getPanel();
        return panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - mPanelHeight);
    }

    private int computePanelTop(float slideOffset) {
        return getCollapsedTop() - (int) (slideOffset * getSlideRange());
    }

    private float computeSlideOffset(int top) {
        int range = getSlideRange();
        int collapsedTop = getCollapsedTop();
        if (range == 0) {
            return top < collapsedTop ? 1f : (top > collapsedTop ? -1f : 0f);
        }
        return (float) (collapsedTop - top) / range;
    }

    private void moveTo(PanelState state) {
        View panel = getPanel();
        int top;
        if (state == PanelState.HIDDEN) {
            top = getHiddenTop();
        } else {
            top = computePanelTop(state == PanelState.EXPANDED ? 1f : 0f);
        }
        panel.offsetTopAndBottom(top - panel.getTop());
        mSlideOffset = state == PanelState.EXPANDED ? 1f : (state == PanelState.COLLAPSED ? 0f : computeSlideOffset(top));
        dispatchOnPanelSlide(panel);
        setStateAndNotify(state);
        invalidate();
    }

    private void dispatchOnPanelSlide(View panel) {
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelSlide(panel, mSlideOffset);
        }
    }

    private void setStateAndNotify(PanelState state) {
        mSlideState = state;
        View panel = getPanel();
        if (mPanelSlideListener == null) {
            return;
        }
        switch (state) {
            case EXPANDED:
                mPanelSlideListener.onPanelExpanded(panel);
                break;
            case COLLAPSED:
                mPanelSlideListener.onPanelCollapsed(panel);
                break;
            case HIDDEN:
                mPanelSlideListener.onPanelHidden(panel);
                break;
            default:
                break;
        }
    }

    // ---- measure and layout ----

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFirstLayout = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout takes all the room it is offered, whatever the mode.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(widthSize, heightSize);

        int layoutWidth = Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());
        int layoutHeight = Math.max(0, heightSize - getPaddingTop() - getPaddingBottom());

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            child.measure(childSpec(lp.width, layoutWidth), childSpec(lp.height, layoutHeight));
        }
    }

    private static int childSpec(int size, int available) {
        if (size == LayoutParams.MATCH_PARENT) {
            return MeasureSpec.makeMeasureSpec(available, MeasureSpec.EXACTLY);
        } else if (size == LayoutParams.WRAP_CONTENT) {
            return MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST);
        }
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        View main = getMainView();
        if (main != null && main.getVisibility() != GONE) {
            int top = getPaddingTop();
            main.layout(left, top, left + main.getMeasuredWidth(), top + main.getMeasuredHeight());
        }

        View panel = getPanel();
        if (panel != null && panel.getVisibility() != GONE) {
            if (mFirstLayout || mSlideState != PanelState.DRAGGING) {
                mSlideOffset = mSlideState == PanelState.EXPANDED ? 1f : 0f;
            }
            int top = mSlideState == PanelState.HIDDEN ? getHiddenTop() : computePanelTop(mSlideOffset);
            panel.layout(left, top, left + panel.getMeasuredWidth(), top + panel.getMeasuredHeight());
        }
        mFirstLayout = false;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    // ---- touch ----

    /**
     * The part of the panel that can be grabbed: the whole panel while it rests collapsed, only
     * its top strip otherwise, so lists inside the full player keep scrolling.
     */
    private boolean isDragAreaUnder(float x, float y) {
        View panel = getPanel();
        if (panel == null || panel.getVisibility() != VISIBLE) {
            return false;
        }
        int bottom = mSlideState == PanelState.COLLAPSED ? panel.getBottom() : panel.getTop() + mPanelHeight;
        return x >= panel.getLeft() && x < panel.getRight() && y >= panel.getTop() && y < bottom;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getPanel() == null) {
            mDragHelper.cancel();
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mInitialMotionX = ev.getX();
            mInitialMotionY = ev.getY();
            mIsUnableToDrag = !isDragAreaUnder(mInitialMotionX, mInitialMotionY);
        }
        if (mIsUnableToDrag) {
            mDragHelper.cancel();
            return false;
        }
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getPanel() == null) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mInitialMotionX = ev.getX();
            mInitialMotionY = ev.getY();
            mIsUnableToDrag = !isDragAreaUnder(mInitialMotionX, mInitialMotionY);
            if (mIsUnableToDrag) {
                return false;
            }
        }
        if (mIsUnableToDrag) {
            return false;
        }
        mDragHelper.processTouchEvent(ev);

        if (action == MotionEvent.ACTION_UP && mDragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            float dx = ev.getX() - mInitialMotionX;
            float dy = ev.getY() - mInitialMotionY;
            // A tap on the resting mini player opens the full player.
            if (dx * dx + dy * dy < mTouchSlop * mTouchSlop && mSlideState == PanelState.COLLAPSED
                    && isDragAreaUnder(ev.getX(), ev.getY())) {
                playSoundEffect(android.view.SoundEffectConstants.CLICK);
                setPanelState(PanelState.EXPANDED);
            }
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            postInvalidateOnAnimation();
        }
    }

    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return !mIsUnableToDrag && child == getPanel();
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mSlideState = PanelState.DRAGGING;
            mSlideOffset = computeSlideOffset(top);
            dispatchOnPanelSlide(changedView);
            invalidate();
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A fling decides the direction; otherwise the nearer end wins.
            boolean expand;
            if (yvel < 0) {
                expand = true;
            } else if (yvel > 0) {
                expand = false;
            } else {
                expand = mSlideOffset >= 0.5f;
            }
            mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), computePanelTop(expand ? 1f : 0f));
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state != ViewDragHelper.STATE_IDLE || mSlideState != PanelState.DRAGGING || mSettingPanelState) {
                return;
            }
            View panel = getPanel();
            if (panel == null) {
                return;
            }
            mSlideOffset = computeSlideOffset(panel.getTop());
            if (mSlideOffset >= 1f) {
                setStateAndNotify(PanelState.EXPANDED);
            } else if (mSlideOffset == 0f) {
                setStateAndNotify(PanelState.COLLAPSED);
            } else if (mSlideOffset < 0f) {
                setStateAndNotify(PanelState.HIDDEN);
            } else {
                // Stopped part way (the drag was cancelled): go to the nearer end.
                moveTo(mSlideOffset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED);
            }
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return getSlideRange();
        }

        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            int expandedTop = computePanelTop(1f);
            int collapsedTop = computePanelTop(0f);
            return Math.min(Math.max(top, expandedTop), collapsedTop);
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            return child.getLeft();
        }
    }

    // ---- drawing ----

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        View panel = getPanel();
        // Once the panel is raised the content under it is hidden, so the main view is clipped to
        // the part above the panel. Resting collapsed, the content is drawn whole under the strip.
        if (child == panel || panel == null || panel.getVisibility() != VISIBLE || mSlideOffset <= 0f) {
            return super.drawChild(canvas, child, drawingTime);
        }
        if (mCanvasSaveProxy == null || !mCanvasSaveProxy.isFor(canvas)) {
            mCanvasSaveProxy = mCanvasSaveProxyFactory.create(canvas);
        }
        int saveCount = mCanvasSaveProxy.save();
        canvas.getClipBounds(mTmpRect);
        mTmpRect.bottom = Math.min(mTmpRect.bottom, panel.getTop());
        canvas.clipRect(mTmpRect);
        boolean result = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(saveCount);
        return result;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        View panel = getPanel();
        if (panel == null || panel.getVisibility() != VISIBLE || mShadowHeight <= 0
                || mSlideState == PanelState.HIDDEN) {
            return;
        }
        mShadowDrawable.setBounds(panel.getLeft(), panel.getTop() - mShadowHeight, panel.getRight(), panel.getTop());
        mShadowDrawable.draw(canvas);
    }
}
