// Stand-in for the tiny2d renderer (not served by any registry): a solid ARGB colour.
package com.tinyline.tiny2d;

public class TinyColor {
  /** No paint at all. */
  public static final TinyColor NONE = new TinyColor(0);

  public int value;

  public TinyColor(int argb) {
    value = argb;
  }
}
