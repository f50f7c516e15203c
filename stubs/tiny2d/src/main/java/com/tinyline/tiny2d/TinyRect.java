// Stand-in for the tiny2d renderer (not served by any registry): a rectangle in device pixels.
package com.tinyline.tiny2d;

public class TinyRect {
  public int xmin;
  public int ymin;
  public int xmax;
  public int ymax;

  public TinyRect(int xmin, int ymin, int xmax, int ymax) {
    this.xmin = xmin;
    this.ymin = ymin;
    this.xmax = xmax;
    this.ymax = ymax;
  }
}
