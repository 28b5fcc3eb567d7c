package com.fennoza.library.utils;

/**
 * Can not modify
 */
public final class R {
  private R() {
  }
  
}
