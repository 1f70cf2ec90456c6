/*
 * Stand-in for the sliding-menu library (not served by any registry). A working RelativeLayout:
 * the menu lies behind, the content lies above and slides aside to show it. Called members only.
 */
package com.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private float fadeDegree;
    private boolean menuShowing;
    private OnOpenListener openListener;
    private OnOpenedListener openedListener;
    private OnCloseListener closeListener;
    private OnClosedListener closedListener;
    private float downX;
    private float downY;
    private float downTranslation;
    private boolean dragging;
    private boolean tapToClose;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Inflates the menu layout into the layer behind the content. */
    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
    }

    private void setContent(View content) {
        above.removeAllViews();
        above.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Moves the activity's content view above the menu and puts this view in its place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View page = content.getChildCount() > 0 ? content.getChildAt(0) : null;
        if (page != null) {
            content.removeView(page);
            setContent(page);
        }
        content.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The content takes a drag anywhere (TOUCHMODE_FULLSCREEN, the only mode the app asks for). */
    public void setTouchModeAbove(int touchMode) {
    }

    public void setShadowWidthRes(int dimenRes) {
        shadowWidth = getResources().getDimensionPixelSize(dimenRes);
    }

    public void setShadowDrawable(int drawableRes) {
        shadow = getResources().getDrawable(drawableRes);
    }

    public void setBehindOffsetRes(int dimenRes) {
        behindOffset = getResources().getDimensionPixelSize(dimenRes);
        // The menu layer is as wide as the open menu, so all of it shows beside the content.
        ((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
    }

    public void setFadeDegree(float fadeDegree) {
        this.fadeDegree = fadeDegree;
    }

    /** The menu lies on the left (LEFT, the only side the app asks for). */
    public void setMode(int mode) {
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showContent() {
        slideTo(false);
    }

    public void toggle() {
        slideTo(!menuShowing);
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - behindOffset);
    }

    private void slideTo(final boolean open) {
        boolean changed = open != menuShowing;
        menuShowing = open;
        if (changed && open && openListener != null) {
            openListener.onOpen();
        } else if (changed && !open && closeListener != null) {
            closeListener.onClose();
        }
        // Every slide here takes a fixed 250 ms from wherever the content stands; the library
        // scales its settle time with the distance and fling speed.
        ValueAnimator animator = ValueAnimator.ofFloat(above.getTranslationX(), open ? menuWidth() : 0f);
        animator.setDuration(250);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        if (changed) {
            animator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    if (open && openedListener != null) {
                        openedListener.onOpened();
                    } else if (!open && closedListener != null) {
                        closedListener.onClosed();
                    }
                }
            });
        }
        animator.start();
    }

    private void setOffset(float translation) {
        // Only the content moves here and the menu layer stays put, while the library also scrolls
        // the menu by its behind scroll scale, a fraction of the content's travel.
        above.setTranslationX(translation);
        int width = menuWidth();
        float fraction = width == 0 ? 0f : translation / width;
        // The fade lowers the menu layer's own alpha, so it shows what lies beneath it; the
        // library instead paints black over the menu with alpha fadeDegree times the closed
        // fraction.
        behind.setAlpha(1f - fadeDegree * (1f - fraction));
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setOffset(menuShowing ? menuWidth() : 0f);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow != null && shadowWidth > 0) {
            int left = (int) above.getTranslationX() - shadowWidth;
            shadow.setBounds(left, 0, left + shadowWidth, getHeight());
            shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downTranslation = above.getTranslationX();
                dragging = false;
                // With the menu open, a touch on the visible strip of content closes it.
                tapToClose = menuShowing && downX > downTranslation;
                return tapToClose;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return tapToClose || dragging;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    setOffset(Math.max(0, Math.min(menuWidth(), downTranslation + dx)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    slideTo(above.getTranslationX() > menuWidth() / 2f);
                } else if (tapToClose) {
                    showContent();
                }
                dragging = false;
                tapToClose = false;
                return true;
            default:
                return false;
        }
    }
}
