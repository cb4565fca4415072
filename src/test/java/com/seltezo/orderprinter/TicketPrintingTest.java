/*
 * Checks EscPosPrinter's ESC/POS output and network delivery. A small bitmap pins the exact job
 * bytes. A rendered ticket is sent over a loopback socket to a printer thread and checked row by
 * row. Failing connections show whether a DeliveryException reports an unknown outcome.
 * Robolectric's native graphics mode is needed so that bitmaps hold real pixels and TicketRenderer
 * really draws.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TicketPrintingTest {
    private final EscPosPrinter printer = new EscPosPrinter();
    /**
     * Plays the printer by accepting one connection on its own thread while the test thread sends.
     */
    private final ExecutorService printerSide = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        // Stops any printer-side task still running when a test ends.
        printerSide.shutdownNow();
    }

    private static ServerSocket listen() throws IOException {
        // Port 0 takes any free port; a backlog of one on the loopback address is enough for a
        // single local connection.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @Test
    public void jobIsResetThenRasterOfThresholdedPixelsThenFeedAndCut() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(1, 0, Color.rgb(179, 179, 179)); // just darker than the threshold
        bitmap.setPixel(2, 0, Color.rgb(180, 180, 180));
        bitmap.setPixel(9, 0, Color.BLACK);
        bitmap.setPixel(8, 1, Color.RED);
        // Traced: ESC @ resets the printer. GS v 0 follows, with a width of 2 bytes (10 px rounded
        // up to 16) and a height of 2, both little-endian. Row 0 is 0xC0 (pixels 0 and 1) then
        // 0x40 (pixel 9). Row 1 is 0 then 0x80 (red pixel 8). The job ends with three line feeds
        // and GS V 65 with 16.
        byte[] expected = {0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 2, 0, 2, 0,
                (byte) 0xC0, 0x40, 0, (byte) 0x80, 0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x41, 0x10};
        assertArrayEquals(expected, printer.printJob(bitmap));
        assertThrows(IOException.class, () -> printer.printJob(null));
    }

    @Test
    public void renderedTicketReachesThePrinterAsOneRasterJob() throws Exception {
        OrderTicket ticket = new OrderTicket("ΠΑΡΑΓΓΕΛΙΑ", "12", "Maria", "", 41, 0L, Arrays.asList(
                new OrderItem(2, "Freddo espresso", "sketos"), new OrderItem(1, "Club sandwich", "")));
        Bitmap bitmap = new TicketRenderer().render(ticket);
        byte[] job;
        try (ServerSocket server = listen()) {
            Future<byte[]> received = printerSide.submit(() -> {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    // readAllBytes returns only at end of stream, so the whole job arrives only
                    // after printBitmap closes its connection.
                    return in.readAllBytes();
                }
            });
            printer.printBitmap("127.0.0.1", server.getLocalPort(), bitmap);
            job = received.get(5, TimeUnit.SECONDS);
        }

        int height = bitmap.getHeight();
        // A width of 576 px is 72 bytes per raster row, and a height above 255 makes the high
        // height byte nonzero.
        assertEquals(576, bitmap.getWidth());
        assertTrue(height > 255);
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0, 72, 0, (byte) height, (byte) (height >> 8)},
                Arrays.copyOfRange(job, 2, 10));
        // The length is 10 header bytes (2 for the reset plus 8 for the raster header), then the
        // image, then 7 trailer bytes (three line feeds and four cut bytes).
        assertEquals(10 + 72 * height + 7, job.length);
        boolean ink = false;
        for (int y = 0; y < height; y++) {
            for (int column = 0; column < 72; column++) {
                int bits = job[10 + y * 72 + column] & 0xFF;
                if (column < 3) assertEquals("left margin, row " + y, 0, bits); // 24 px padding
                ink |= bits != 0;
            }
        }
        // At least one byte has ink, so the ticket text was really drawn.
        assertTrue(ink);

        String longName = "Greek salad with extra feta olives capers cucumbers tomatoes and peppers";
        Bitmap wrapped = new TicketRenderer().render(
                ticket.withItems(Arrays.asList(new OrderItem(2, longName, "sketos"), new OrderItem(1, "Club sandwich", ""))));
        int extra = wrapped.getHeight() - height; // whole 42 px item rows
        assertTrue(extra > 0 && extra % 42 == 0);
    }

    @Test
    public void deliveryFailureTellsWhetherThePrinterMayHaveTheJob() throws Exception {
        IOException blank = assertThrows(IOException.class, () -> printer.sendRaw(" ", 9100, new byte[] {1}));
        IOException empty = assertThrows(IOException.class, () -> printer.sendRaw("127.0.0.1", 9100, new byte[0]));
        // A blank host and an empty payload fail as plain IOException, not as a delivery outcome.
        assertFalse(blank instanceof EscPosPrinter.DeliveryException);
        assertFalse(empty instanceof EscPosPrinter.DeliveryException);

        // The port comes from a server that is closed at once, so the connection is refused and
        // nothing can have reached the printer.
        int closedPort;
        try (ServerSocket server = listen()) {
            closedPort = server.getLocalPort();
        }
        EscPosPrinter.DeliveryException refused = assertThrows(EscPosPrinter.DeliveryException.class,
                () -> printer.sendRaw("127.0.0.1", closedPort, new byte[] {1}));
        assertFalse(refused.outcomeUnknown);

        try (ServerSocket server = listen()) {
            printerSide.submit(() -> {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(); // the job has started to arrive
                    socket.setSoLinger(true, 0); // then reset the connection
                }
                return null;
            });
            // 16 << 20 is 16 MiB, so the send is still writing when the printer side resets the
            // connection after reading the first byte; part of the job has arrived, and the
            // outcome is unknown.
            EscPosPrinter.DeliveryException reset = assertThrows(EscPosPrinter.DeliveryException.class,
                    () -> printer.sendRaw("127.0.0.1", server.getLocalPort(), new byte[16 << 20]));
            assertTrue(reset.outcomeUnknown);
        }
    }
}
