// Stand-in for XPopup (com.lxj.xpopup): the settings of one popup, filled by XPopup.Builder.
package com.lxj.xpopup.core;

import android.view.View;

/**
 * A popup of this stand-in lives inside its activity's content view, between the activity's own
 * status and navigation bars: hasStatusBar, hasNavigationBar, isLightStatusBar and
 * navigationBarColor are kept as given and leave those bars as they are.
 */
public class PopupInfo {
    /** Tapping outside the content dismisses the popup. */
    public boolean dismissOnTouchOutside = true;
    /** The back key dismisses the popup (otherwise the popup takes the key and stays). */
    public boolean dismissOnBackPressed = true;
    /** A dim background behind the content. */
    public boolean hasShadowBg = true;
    /** A blurred background; drawn as the dim background here. */
    public boolean hasBlurBg = false;
    /** Dismissing drops the content, so a later show builds it again (onCreate runs again). */
    public boolean isDestroyOnDismiss = false;
    /** Showing focuses the content's first EditText. */
    public boolean isRequestFocus = true;
    /** Corner radius (px) of the loading popup's background. */
    public float borderRadius = 15f;
    /** Upper bound of the content width in px; 0 is none. */
    public int maxWidth = 0;
    /** Width of the content in px; 0 lets the content decide. */
    public int popupWidth = 0;
    /** Duration of the show animation in ms. */
    public int animationDuration = 300;
    public boolean hasStatusBar = true;
    public boolean hasNavigationBar = true;
    public boolean isLightStatusBar = false;
    public int navigationBarColor = 0;
    /** Anchor of an AttachPopupView. */
    public View atView;
}
