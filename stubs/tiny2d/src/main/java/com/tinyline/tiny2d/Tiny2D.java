// Stand-in for the tiny2d renderer (not served by any registry): fills rectangles into a
// TinyBuffer with the state's fill colour, alpha and translation. Coordinates are fixed point
// with 8 fractional bits (256 is one pixel).
package com.tinyline.tiny2d;

public class Tiny2D {
  private static final int FIX_BITS = 8;

  private TinyBuffer target;
  private final TinyState state = new TinyState();

  /** The key is accepted as it is. */
  public static void init(int[] key) {
  }

  public void setTarget(TinyBuffer buffer) {
    target = buffer;
    invalidate();
  }

  public TinyState getState() {
    return state;
  }

  /** The whole buffer becomes the clip. */
  public void invalidate() {
    state.devClip = new TinyRect(0, 0, target.width, target.height);
  }

  public void clearRect(TinyRect rect) {
    for (int y = Math.max(0, rect.ymin); y < Math.min(target.height, rect.ymax); y++) {
      for (int x = Math.max(0, rect.xmin); x < Math.min(target.width, rect.xmax); x++) {
        target.pixels32[x + y * target.width] = 0;
      }
    }
  }

  /** Fills the rectangle at (x, y) of the given width and height, blending source over. */
  public void drawRect(int x, int y, int width, int height) {
    if (state.fillColor == TinyColor.NONE) {
      return;
    }
    int color = state.fillColor.value;
    int alpha = ((color >>> 24) * state.globalAlpha) / 255;
    int left = Math.max(state.devClip.xmin, (x + state.devMat.tx) >> FIX_BITS);
    int top = Math.max(state.devClip.ymin, (y + state.devMat.ty) >> FIX_BITS);
    int right = Math.min(state.devClip.xmax, (x + width + state.devMat.tx) >> FIX_BITS);
    int bottom = Math.min(state.devClip.ymax, (y + height + state.devMat.ty) >> FIX_BITS);
    for (int row = top; row < bottom; row++) {
      for (int col = left; col < right; col++) {
        int index = col + row * target.width;
        target.pixels32[index] = blend(target.pixels32[index], color, alpha);
      }
    }
  }

  /** The pixels are written straight into the target, so there is nothing left to send. */
  public void sendPixels() {
  }

  private static int blend(int dst, int src, int alpha) {
    int dstAlpha = dst >>> 24;
    int outAlpha = alpha + dstAlpha * (255 - alpha) / 255;
    int result = outAlpha << 24;
    for (int shift = 0; shift < 24; shift += 8) {
      int s = (src >> shift) & 0xff;
      int d = (dst >> shift) & 0xff;
      int c = outAlpha == 0 ? 0 : (s * alpha + d * dstAlpha * (255 - alpha) / 255) / outAlpha;
      result |= c << shift;
    }
    return result;
  }
}
