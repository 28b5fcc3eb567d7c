package com.fennoza.library.utils;

/**
 * Can not modify
 */
public class BR {
  /**
   * Id 0 is the data binding slot that signals all properties changed.
   */
  public static final int _all = 0;

}
