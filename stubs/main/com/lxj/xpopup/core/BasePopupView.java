// Stand-in for XPopup (com.lxj.xpopup): the popup itself, a full-size layer added over its
// activity's content that holds one container with the popup's own layout.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.lxj.xpopup.animator.PopupAnimator;

/**
 * show() adds the popup over its activity's content (android.R.id.content), full size, dimmed when
 * popupInfo says so. The first show inflates getImplLayoutId() into the container (child 0, the
 * popupContentView) and calls onCreate() once. dismiss() calls beforeDismiss(), removes the popup,
 * then calls onDismiss(). Both run on the activity's UI thread.
 */
public abstract class BasePopupView extends FrameLayout {

    /** Shadow colour of the dim background. */
    private static final int SHADOW_COLOR = Color.argb(127, 0, 0, 0);

    public PopupInfo popupInfo = new PopupInfo();

    private boolean isCreated = false;
    private boolean isShowing = false;

    public BasePopupView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
    }

    /** Layout inflated into the container on the first show; 0 or less is none. */
    protected int getImplLayoutId() {
        return 0;
    }

    /** Upper bound of the content width in px; 0 or less is none. */
    public int getMaxWidth() {
        return popupInfo.maxWidth;
    }

    /** Width of the content in px; 0 or less lets the content decide. */
    public int getPopupWidth() {
        return popupInfo.popupWidth;
    }

    public int getAnimationDuration() {
        return popupInfo.animationDuration;
    }

    /** The container holding the popup's layout (what the animator moves). */
    public View getPopupContentView() {
        return getChildAt(0);
    }

    /** The show animation; null shows the content at once. */
    public PopupAnimator getPopupAnimator() {
        return null;
    }

    /** The activity of this popup's context. */
    public Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new IllegalStateException("A popup needs an Activity context");
    }

    /** Called once, after the layout is inflated and before the first show completes. */
    protected void onCreate() {
        // for subclasses: look up and fill the views of the layout
    }

    /** Called first in dismiss(), while the popup is still shown. */
    protected void beforeDismiss() {
        // for subclasses
    }

    /** Called last in dismiss(), after the popup is removed. */
    protected void onDismiss() {
        // for subclasses
    }

    public boolean isShow() {
        return isShowing;
    }

    public BasePopupView show() {
        getActivity().runOnUiThread(this::doShow);
        return this;
    }

    public void dismiss() {
        getActivity().runOnUiThread(this::doDismiss);
    }

    private void doShow() {
        if (isShowing) return;
        if (!isCreated) {
            isCreated = true;
            int layoutId = getImplLayoutId();
            if (layoutId > 0) {
                LayoutInflater.from(getContext()).inflate(layoutId, (ViewGroup) getPopupContentView(), true);
            }
            onCreate();
        }
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewGroup host = getActivity().findViewById(android.R.id.content);
        host.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(popupInfo.hasShadowBg || popupInfo.hasBlurBg ? SHADOW_COLOR : Color.TRANSPARENT);
        isShowing = true;
        // Focus inside the popup, so the back key comes here first.
        EditText editText = popupInfo.isRequestFocus ? findEditText(this) : null;
        if (editText != null) editText.requestFocus();
        else requestFocus();
        PopupAnimator animator = getPopupAnimator();
        if (animator != null) {
            animator.initAnimator();
            animator.animateShow();
        }
    }

    /**
     * Removal happens at once here; XPopup first runs the animator's dismiss animation and calls
     * onDismiss after it ends.
     */
    private void doDismiss() {
        if (!isShowing) return;
        beforeDismiss();
        isShowing = false;
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        onDismiss();
        if (popupInfo.isDestroyOnDismiss) {
            ((ViewGroup) getPopupContentView()).removeAllViews();
            isCreated = false;
        }
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Takes every touch while shown; a tap outside the content dismisses when allowed. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && popupInfo.dismissOnTouchOutside) {
            Rect content = new Rect();
            getPopupContentView().getHitRect(content);
            if (!content.contains((int) event.getX(), (int) event.getY())) {
                dismiss();
            }
        }
        return true;
    }

    /** Back dismisses when allowed; either way the activity below does not get it. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (isShowing && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && popupInfo.dismissOnBackPressed) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * The container of the popup's layout. Its width is getPopupWidth() when that is above 0, and
     * at most getMaxWidth() when that is above 0 (never wider than the popup).
     */
    protected class PopupContainer extends FrameLayout {
        public PopupContainer() {
            super(BasePopupView.this.getContext());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int size = MeasureSpec.getSize(widthMeasureSpec);
            int mode = MeasureSpec.getMode(widthMeasureSpec);
            int popupWidth = getPopupWidth();
            int maxWidth = getMaxWidth();
            if (popupWidth > 0) {
                size = mode == MeasureSpec.UNSPECIFIED ? popupWidth : Math.min(popupWidth, size);
                mode = MeasureSpec.EXACTLY;
            }
            if (maxWidth > 0 && (mode == MeasureSpec.UNSPECIFIED || size > maxWidth)) {
                size = maxWidth;
                if (mode == MeasureSpec.UNSPECIFIED) mode = MeasureSpec.AT_MOST;
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(size, mode), heightMeasureSpec);
        }
    }
}
