// Stand-in for XPopup (com.lxj.xpopup): the kinds of show animation the app asks for.
package com.lxj.xpopup.enums;

/**
 * Only one value; XPopup's own enum lists many more animations.
 */
public enum PopupAnimation {
    /** Grows from 85% and fades in around the content's centre. */
    ScaleAlphaFromCenter
}
