/*
 * Turns a ticket bitmap into an ESC/POS byte job and sends raw bytes to a network printer over a
 * plain TCP socket. printBitmap builds the job with printJob and hands it to sendRaw. sendRaw can
 * bind the socket to a given Android Network and wraps every I/O failure in DeliveryException,
 * whose outcomeUnknown flag says whether the failure came after the connection was made.
 */
package com.seltezo.orderprinter;

import android.graphics.Bitmap;
import android.net.Network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

final class EscPosPrinter {
  private static final int CONNECT_TIMEOUT_MS = 5000;
  private static final int WRITE_TIMEOUT_MS = 8000;

  void printBitmap(String ip, int port, Bitmap bitmap) throws IOException {
    sendRaw(ip, port, printJob(bitmap));
  }

  void sendRaw(String ip, int port, byte[] payload) throws IOException {
    sendRaw(ip, port, payload, null);
  }

  void sendRaw(String ip, int port, byte[] payload, Network network) throws IOException {
    if (ip == null || ip.trim().isEmpty()) throw new IOException("Printer IP is empty.");
    if (payload == null || payload.length == 0) throw new IOException("Print payload is empty.");
    boolean connected = false;
    try (Socket socket = new Socket()) {
      if (network != null) network.bindSocket(socket);
      socket.connect(new InetSocketAddress(ip.trim(), port), CONNECT_TIMEOUT_MS);
      // This flips only after connect returns, so a failure while writing or flushing reports
      // outcomeUnknown true: part or all of the payload may already have reached the printer.
      connected = true;
      socket.setSoTimeout(WRITE_TIMEOUT_MS);
      OutputStream output = socket.getOutputStream();
      output.write(payload);
      output.flush();
    } catch (IOException error) {
      throw new DeliveryException(error.getMessage(), connected, error);
    }
  }

  static final class DeliveryException extends IOException {
    final boolean outcomeUnknown;

    DeliveryException(String message, boolean outcomeUnknown, Throwable cause) {
      super(message, cause);
      this.outcomeUnknown = outcomeUnknown;
    }
  }

  byte[] printJob(Bitmap bitmap) throws IOException {
    if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
      throw new IOException("Ticket image is empty.");
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    output.write(new byte[] {0x1B, 0x40});
    output.write(rasterCommand(bitmap));
    output.write(new byte[] {0x0A, 0x0A, 0x0A});
    output.write(new byte[] {0x1D, 0x56, 0x41, 0x10});
    return output.toByteArray();
  }

  private byte[] rasterCommand(Bitmap source) {
    Bitmap bitmap =
        source.getConfig() == Bitmap.Config.ARGB_8888
            ? source
            : source.copy(Bitmap.Config.ARGB_8888, false);
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    // Rows pack 8 pixels per byte, most significant bit first, rounded up: width 384 gives 48
    // bytes, and width 10 gives 2 with the last 6 bits left 0. The header then carries bytesPerRow
    // and height as low byte then high byte, so height 600 is written as 88, 2.
    int bytesPerRow = (width + 7) / 8;
    ByteArrayOutputStream raster = new ByteArrayOutputStream();
    raster.write(0x1D);
    raster.write('v');
    raster.write('0');
    raster.write(0);
    raster.write(bytesPerRow & 0xFF);
    raster.write((bytesPerRow >> 8) & 0xFF);
    raster.write(height & 0xFF);
    raster.write((height >> 8) & 0xFF);
    for (int y = 0; y < height; y++) {
      for (int xByte = 0; xByte < bytesPerRow; xByte++) {
        int value = 0;
        for (int bit = 0; bit < 8; bit++) {
          int x = (xByte * 8) + bit;
          if (x < width && isBlack(bitmap.getPixel(x, y))) {
            value |= 0x80 >> bit;
          }
        }
        raster.write(value);
      }
    }
    return raster.toByteArray();
  }

  private boolean isBlack(int color) {
    // Averages red, green and blue, ignoring alpha: (100,150,200) averages 150 and prints black,
    // while (200,200,200) stays blank.
    int luminance = ((color >> 16 & 0xFF) + (color >> 8 & 0xFF) + (color & 0xFF)) / 3;
    return luminance < 180;
  }
}
