// Stand-in for XPopup (com.lxj.xpopup): a popup centred over the activity, scaling and fading in.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.lxj.xpopup.animator.PopupAnimator;
import com.lxj.xpopup.animator.ScaleAlphaAnimator;
import com.lxj.xpopup.enums.PopupAnimation;
import com.lxj.xpopup.util.XPopupUtils;

public abstract class CenterPopupView extends BasePopupView {

    protected FrameLayout centerPopupContainer;

    public CenterPopupView(Context context) {
        super(context);
        centerPopupContainer = new PopupContainer();
        addView(centerPopupContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /** The root of the inflated layout; null before the first show. */
    public View getContentView() {
        return centerPopupContainer.getChildAt(0);
    }

    /** popupInfo.maxWidth, or 80% of the app width when that is 0. */
    @Override
    public int getMaxWidth() {
        return popupInfo.maxWidth == 0 ? (int) (XPopupUtils.getAppWidth(getContext()) * 0.8f) : popupInfo.maxWidth;
    }

    @Override
    public PopupAnimator getPopupAnimator() {
        return new ScaleAlphaAnimator(getPopupContentView(), getAnimationDuration(), PopupAnimation.ScaleAlphaFromCenter);
    }
}
