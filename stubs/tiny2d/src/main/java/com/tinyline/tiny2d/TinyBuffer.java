// Stand-in for the tiny2d renderer (not served by any registry): the pixel buffer it draws into.
package com.tinyline.tiny2d;

public class TinyBuffer {
  public int width;
  public int height;
  /** ARGB, one int a pixel, row by row. */
  public int[] pixels32;
}
