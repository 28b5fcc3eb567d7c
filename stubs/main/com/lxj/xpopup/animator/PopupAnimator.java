// Stand-in for XPopup (com.lxj.xpopup): a popup's show animation, run by BasePopupView.show().
package com.lxj.xpopup.animator;

import android.view.View;

import com.lxj.xpopup.enums.PopupAnimation;

/**
 * This stub has no dismiss step, so a popup vanishes at once; XPopup's PopupAnimator also declares
 * animateDismiss.
 */
public abstract class PopupAnimator {
    protected final View targetView;
    protected final int animationDuration;
    protected final PopupAnimation popupAnimation;

    public PopupAnimator(View targetView, int animationDuration, PopupAnimation popupAnimation) {
        this.targetView = targetView;
        this.animationDuration = animationDuration;
        this.popupAnimation = popupAnimation;
    }

    /** Puts the target in its state before the show animation. */
    public abstract void initAnimator();

    /** Animates the target to its shown state. */
    public abstract void animateShow();
}
