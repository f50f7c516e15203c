/*
 * Writes strings, shorts, ints and filler runs to the wrapped stream, little-endian, lowest byte
 * first, one byte per write.
 */
package com.valdevel.appcore.server;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes numbers in little-endian byte order, as the bitmap format wants them.
 */
public class LEDataOutputStream extends FilterOutputStream {

  public LEDataOutputStream(OutputStream out) {
    super(out);
  }

  public void writeStringBytes(String s) throws IOException {
    for (int i = 0; i < s.length(); i++) {
      // The cast keeps only the low eight bits of each char.
      write((byte) s.charAt(i));
    }
  }

  public void writeShort(int value) throws IOException {
    write(value & 0xff);
    write((value >> 8) & 0xff);
  }

  public void writeInt(int value) throws IOException {
    // For 0x12345678 this writes 78 56, then 34 12.
    writeShort(value);
    writeShort(value >> 16);
  }

  public void fillNBytes(int n, byte value) throws IOException {
    for (int i = 0; i < n; i++) {
      write(value);
    }
  }
}
