package com.fennoza.library.net;

/**
 * Can not modify
 */
public final class R {
  private R() {
  }
  
}
