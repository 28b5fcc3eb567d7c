// Stand-in for XPopup (com.lxj.xpopup): a popup at a fixed place, the top start corner of the
// activity's content.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

/**
 * Gravity pins the content top start; XPopup also applies popupInfo offsets.
 */
public abstract class PositionPopupView extends BasePopupView {

    protected FrameLayout positionPopupContainer;

    public PositionPopupView(Context context) {
        super(context);
        positionPopupContainer = new PopupContainer();
        addView(positionPopupContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.START));
    }
}
