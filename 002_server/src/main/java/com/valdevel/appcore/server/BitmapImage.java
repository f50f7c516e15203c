package com.valdevel.appcore.server;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Creates a bitmap file from an image
 */
public class BitmapImage {
  private int width;
  private int height;
  private int[] pixelData;

  public BitmapImage(int width, int height, int[] pixelData) {
    this.width = width;
    this.height = height;
    this.pixelData = pixelData;
  }

  public void saveAsBitmap(OutputStream out) throws IOException {
    LEDataOutputStream dout = new LEDataOutputStream(out);
    dout.writeStringBytes("BM");

    // precalculations

    int headerSize = 54;
    int pixeldatasize = width * height * 4;
    int filesize = headerSize + pixeldatasize;

    dout.writeInt(filesize);
    dout.writeInt(0); // reserved

    dout.writeInt(headerSize);

    // write BITMAPINFOHEADER

    dout.writeInt(40);

    dout.writeInt(width);
    dout.writeInt(height);

    dout.writeShort(1); // planes (must be 1)

    dout.writeShort(32); // bits per pixel (1, 4, 8, 16(15), 24, 32)

    dout.writeInt(0); // compression type: BI_RGB (uncompressed)

    dout.writeInt(pixeldatasize); // size of image in bytes

    // resolutions and palette counts: the remaining 16 header bytes are zero
    dout.fillNBytes(headerSize - 38, (byte) 0); // complete the headers data

    // write pixel data

    int paddingPerLine = (width * height * 4) % 4;
    if (paddingPerLine != 0) {
      paddingPerLine = 4 - paddingPerLine;
    }

    for (int y = height - 1; y >= 0; y--) {
      for (int x = 0; x < width; x++) {
        byte alpha = (byte) ((pixelData[x + y * width]) >> 24);
        byte blue = (byte) (((pixelData[x + y * width]) << 8) >> 24);
        byte green = (byte) (((pixelData[x + y * width]) << 16) >> 24);
        byte red = (byte) (((pixelData[x + y * width]) << 24) >> 24);
        dout.write(red);
        dout.write(green);
        dout.write(blue);
        dout.write(alpha);
      }
      if (y != 0 && paddingPerLine != 0) {
        dout.fillNBytes(paddingPerLine, (byte) 0);
      }
    }

    out.close();
  }
}
