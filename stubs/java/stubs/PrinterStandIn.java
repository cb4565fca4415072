// Stand-in for a kitchen/bar ESC/POS network printer: takes raw TCP jobs and writes each raster image as a PNG.
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class PrinterStandIn {
  private final ServerSocket server;
  private final Path outDir;
  private final List<Path> pngs = new ArrayList<>();
  private byte[] lastJob;
  private int jobCount;

  private PrinterStandIn(int port, Path outDir) throws Exception {
    System.setProperty("java.awt.headless", "true");
    this.outDir = Files.createDirectories(outDir);
    server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread(this::serve, "printer-stand-in");
    thread.setDaemon(true);
    thread.start();
  }

  public static PrinterStandIn start(int port, Path outDir) throws Exception {
    return new PrinterStandIn(port, outDir);
  }

  public int port() {
    return server.getLocalPort();
  }

  public void stop() {
    try {
      server.close();
    } catch (Exception ignored) {
    }
  }

  /** PNG files written so far, one per raster image, in arrival order. */
  public synchronized List<Path> jobs() {
    return new ArrayList<>(pngs);
  }

  /** The raw bytes of the last job received, or null. */
  public synchronized byte[] lastJob() {
    return lastJob;
  }

  /** Waits until at least {@code count} PNGs exist (or the timeout passes) and returns them. */
  public synchronized List<Path> waitForJobs(int count, long timeoutMillis) throws InterruptedException {
    long end = System.currentTimeMillis() + timeoutMillis;
    while (pngs.size() < count && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
    return jobs();
  }

  private void serve() {
    while (!server.isClosed()) {
      try (Socket socket = server.accept()) {
        socket.setSoTimeout(10_000);
        ByteArrayOutputStream job = new ByteArrayOutputStream();
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[8192];
        try {
          for (int n; (n = in.read(buffer)) >= 0; ) job.write(buffer, 0, n);
        } catch (SocketTimeoutException ignored) {
          // a client that keeps the connection open: print what arrived
        }
        if (job.size() > 0) record(job.toByteArray());
      } catch (Exception ignored) {
        // closed or a broken connection: nothing printed
      }
    }
  }

  /** Walks the ESC/POS stream: ESC @ (init), GS v 0 (raster), LF (feed), GS V (cut); other bytes are skipped. */
  private void record(byte[] data) throws Exception {
    List<Path> written = new ArrayList<>();
    int job;
    synchronized (this) {
      job = ++jobCount;
    }
    int i = 0;
    while (i < data.length) {
      int b = data[i] & 0xFF;
      if (b == 0x1B && i + 1 < data.length && data[i + 1] == '@') {
        i += 2;
      } else if (b == 0x1D && i + 7 < data.length && data[i + 1] == 'v' && data[i + 2] == '0') {
        // The scaling mode byte at i + 3 is ignored, unlike a real printer.
        int bytesPerRow = (data[i + 4] & 0xFF) | (data[i + 5] & 0xFF) << 8;
        int height = (data[i + 6] & 0xFF) | (data[i + 7] & 0xFF) << 8;
        int start = i + 8;
        if (bytesPerRow == 0 || height == 0 || start + bytesPerRow * height > data.length) break;
        BufferedImage image = new BufferedImage(bytesPerRow * 8, height, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < height; y++) {
          for (int x = 0; x < bytesPerRow * 8; x++) {
            boolean black = (data[start + y * bytesPerRow + x / 8] & (0x80 >> (x % 8))) != 0;
            image.setRGB(x, y, black ? 0xFF000000 : 0xFFFFFFFF);
          }
        }
        Path file = outDir.resolve(String.format("job-%04d%s.png", job,
            written.isEmpty() ? "" : "-" + (written.size() + 1)));
        ImageIO.write(image, "png", file.toFile());
        written.add(file);
        i = start + bytesPerRow * height;
      } else if (b == 0x1D && i + 2 < data.length && data[i + 1] == 'V') {
        int mode = data[i + 2] & 0xFF;
        i += mode == 65 || mode == 66 ? 4 : 3;
      } else {
        i++;
      }
    }
    synchronized (this) {
      lastJob = data;
      pngs.addAll(written);
      notifyAll();
    }
  }
}
