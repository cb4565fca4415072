package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientLogTest {
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private Context context;
    private File log;
    private File backup;
    private long now;

    @Before
    public void setUp() throws Exception {
        now = System.currentTimeMillis();
        context = RuntimeEnvironment.getApplication();
        log = new File(context.getFilesDir(), "easyorders_client.log");
        backup = new File(context.getFilesDir(), "easyorders_client.log.1");
        log.delete();
        backup.delete();
        restart();
    }

    private static Field field(String name) throws Exception {
        Field field = ClientLog.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** ClientLog keeps its file in a static field; start it as a new process would. */
    private void restart() throws Exception {
        field("logFile").set(null, null);
        ClientLog.initialize(context);
    }

    private static String stamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date(millis));
    }

    private static void write(File file, String text, StandardOpenOption... options) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), options);
    }

    @Test
    public void redactsSensitiveValuesAndKeepsEachEntryOnOneBoundedLine() throws Exception {
        ClientLog.info("app.sent", "table=12 password=\"a b\" status=ok host: 10.0.0.5 port=9100");
        ClientLog.warning("app.sync\nfake [ERROR]\u0007line", "code=7 error=timeout at 10.0.0.5 user=x");
        char[] longDetail = new char[600];
        Arrays.fill(longDetail, 'x');
        ClientLog.error("app.crash", new String(longDetail));

        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith(
                " [INFO] app.sent table=[redacted] password=[redacted] status=ok host=[redacted] port=9100"));
        assertTrue(lines.get(1), lines.get(1).endsWith(" [WARN] app.sync fake [ERROR] line code=7 error=[redacted]"));
        assertTrue(lines.get(2).endsWith(" [ERROR] app.crash " + new String(longDetail, 0, 512) + "…"));
    }

    @Test
    public void rotatesOnceTheFileReachesTwoMegabytes() throws Exception {
        write(backup, "previous backup\n");
        byte[] almostFull = new byte[2 * 1024 * 1024 - 47]; // the next entry is 47 bytes
        Arrays.fill(almostFull, (byte) 'a');
        Files.write(log.toPath(), almostFull);

        ClientLog.info("app.first", "");
        assertEquals(2 * 1024 * 1024, log.length());
        assertEquals("previous backup\n", new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));

        ClientLog.info("app.second", "");
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).endsWith(" [INFO] app.second "));
        String rotated = new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8);
        assertTrue(rotated.startsWith("aaa"));
        assertTrue(rotated.endsWith(" [INFO] app.first \n"));
    }

    @Test
    public void prunesEntriesOlderThanSixDaysAtStartAndThenOncePerDay() throws Exception {
        String kept = stamp(now - 4 * DAY) + " kept";
        write(log, stamp(now - 8 * DAY) + " old\n"
                + stamp(now - 6 * DAY - 60_000L) + " within a week but past six days\n"
                + kept + "\nline without a stamp\n");
        write(backup, stamp(now - 7 * DAY) + " old backup\n" + stamp(now - DAY) + " kept backup\n");

        restart();
        assertEquals(Arrays.asList(kept), Files.readAllLines(log.toPath(), StandardCharsets.UTF_8));
        assertEquals(Arrays.asList(stamp(now - DAY) + " kept backup"),
                Files.readAllLines(backup.toPath(), StandardCharsets.UTF_8));

        write(log, stamp(now - 8 * DAY) + " stale\n", StandardOpenOption.APPEND);
        ClientLog.info("app.soon", "");
        assertEquals(3, Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).size());

        field("lastRetentionPruneAt").setLong(null, System.currentTimeMillis() - DAY);
        ClientLog.info("app.next.day", "");
        List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertEquals(kept, lines.get(0));
        assertTrue(lines.get(1).endsWith(" app.soon "));
        assertTrue(lines.get(2).endsWith(" app.next.day "));
    }
}
