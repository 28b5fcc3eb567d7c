// Stand-in for XPopup (com.lxj.xpopup): a popup shown next to an anchor view (XPopup.Builder.atView):
// below it, or above it when there is no room below; centred when there is no anchor.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public abstract class AttachPopupView extends BasePopupView {

    protected FrameLayout attachPopupContainer;

    public AttachPopupView(Context context) {
        super(context);
        attachPopupContainer = new PopupContainer();
        addView(attachPopupContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View atView = popupInfo.atView;
        if (atView == null) return;
        int[] anchor = new int[2];
        int[] self = new int[2];
        atView.getLocationInWindow(anchor);
        getLocationInWindow(self);
        int width = attachPopupContainer.getMeasuredWidth();
        int height = attachPopupContainer.getMeasuredHeight();
        int x = Math.max(0, Math.min(anchor[0] - self[0], getWidth() - width));
        int below = anchor[1] - self[1] + atView.getHeight();
        int y = below + height <= getHeight() ? below : Math.max(0, anchor[1] - self[1] - height);
        attachPopupContainer.layout(x, y, x + width, y + height);
    }
}
