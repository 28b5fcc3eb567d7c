package com.fennoza.library.net;

/**
 * Can not modify
 */
public class BR {
  /**
   * Data binding reserves id 0 to mean that every property changed.
   */
  public static final int _all = 0;

}
