// Stand-in for the tiny2d renderer (not served by any registry): a translation in fixed point.
package com.tinyline.tiny2d;

public class TinyMatrix {
  public int tx;
  public int ty;

  /** The identity. */
  public TinyMatrix() {
  }

  public void translate(int dx, int dy) {
    tx += dx;
    ty += dy;
  }
}
