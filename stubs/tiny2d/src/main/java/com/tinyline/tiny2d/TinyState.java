// Stand-in for the tiny2d renderer (not served by any registry): the drawing state.
package com.tinyline.tiny2d;

public class TinyState {
  public TinyRect devClip;
  public TinyMatrix devMat = new TinyMatrix();
  public TinyColor strokeColor = TinyColor.NONE;
  public TinyColor fillColor = TinyColor.NONE;
  /** 0 (transparent) to 255 (opaque). */
  public int globalAlpha = 0xff;
}
