/*
 * Tests the diagnostics pipeline under Robolectric. Events recorded through the static Diagnostics
 * facade are handed to the executor in its EXECUTOR field, stored as rows in a DiagnosticsStore
 * outbox, and sent by flushAsync through a pluggable Transport. The facade keeps process-wide
 * static state, so setUp resets it by reflection, and every test waits on the executor through
 * drain before asserting. The tests cover batching per session, backoff after failed uploads,
 * binding a server session, filtering of recorded input, and the outbox's ordering and pruning
 * rules.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * One day in milliseconds, 86,400,000. The store test uses it to place an event seven days
     * after earlier rows, which makes the age pruning visible.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private Context context;
    /**
     * A separate store handle over the same context. Tests use it to seed outbox rows and read
     * them back without going through the Diagnostics facade.
     */
    private DiagnosticsStore db;

    /** Records every upload; fails while {@code fail} is set. */
    private static final class FakeTransport implements Diagnostics.Transport {
        /**
         * A thread-safe list, because uploads are appended on the diagnostics executor while the
         * test thread reads them.
         */
        final List<JSONArray> uploads = new CopyOnWriteArrayList<>();
        /**
         * Volatile, because the test thread sets this flag while the executor reads it.
         */
        volatile boolean fail;

        @Override public boolean ready() {
            return true;
        }

        @Override public void upload(JSONArray events) throws Exception {
            // The batch is recorded before the failure check, so a failed attempt still counts.
            // The backoff test counts every try this way.
            uploads.add(events);
            if (fail) throw new IOException("offline");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Diagnostics is process-wide static state: drop the store of an earlier test.
        context = RuntimeEnvironment.getApplication();
        // Drain first, so no write queued by the previous test lands after the store has been
        // swapped out.
        drain();
        // Clears the static store field by reflection, so the following initialize call starts
        // with it unset.
        Field store = Diagnostics.class.getDeclaredField("store");
        store.setAccessible(true);
        store.set(null, null);
        Diagnostics.initialize(context);
        // With no transport set, nothing uploads while a test seeds events. connectivityRecovered
        // then clears any wait left by an earlier test's failures, and resetSession starts a new
        // session id.
        Diagnostics.setTransport(null);
        Diagnostics.connectivityRecovered();
        Diagnostics.resetSession();
        db = new DiagnosticsStore(context);
    }

    /** Waits for the diagnostics thread to finish what was handed to it. */
    private static void drain() throws Exception {
        // Submits a no-op to the private executor and blocks on its future for up to 5 s. If the
        // executor stalls, get throws TimeoutException and the test fails.
        Field executor = Diagnostics.class.getDeclaredField("EXECUTOR");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get(5, TimeUnit.SECONDS);
    }

    private static void flush() throws Exception {
        Diagnostics.flushAsync();
        drain();
    }

    private static void recordStep(int count) throws Exception {
        // The count travels as item_count metadata, so the batching test can match each event's
        // position against its sequence.
        Diagnostics.record(Diagnostics.INFO, Diagnostics.SYSTEM, "test.step", Diagnostics.SUCCESS,
                "", "", "", "", Diagnostics.fields("item_count", count));
        drain();
    }

    private static JSONObject event(String session, String id) throws Exception {
        return new JSONObject().put("event_id", id).put("diagnostic_session_id", session);
    }

    @Test
    public void flushUploadsOnlyThisSessionOldestFirstInBatchesAndEmptiesTheOutbox() throws Exception {
        // This foreign-session row is 1 s older than every recorded event. If flush did not filter
        // by session, it would head the first batch.
        db.enqueue(event("other-session-1", "foreign"), System.currentTimeMillis() - 1_000L, 1);
        for (int i = 1; i <= 55; i++) recordStep(i);
        FakeTransport transport = new FakeTransport();
        Diagnostics.setTransport(transport);
        flush();

        // The 55 events split into batches of 50 and 5.
        assertEquals(2, transport.uploads.size());
        assertEquals(50, transport.uploads.get(0).length());
        assertEquals(5, transport.uploads.get(1).length());
        // The counter runs from 1 to 55 across both batches. Sequence and item_count must both
        // equal it, which shows oldest-first order and a sequence that starts at 1 in the new
        // session.
        int expected = 1;
        for (JSONArray batch : transport.uploads) {
            for (int i = 0; i < batch.length(); i++, expected++) {
                JSONObject event = batch.getJSONObject(i);
                assertEquals(expected, event.getLong("sequence"));
                assertEquals(expected, event.getJSONObject("metadata").getInt("item_count"));
                assertEquals(Diagnostics.sessionId(), event.getString("diagnostic_session_id"));
            }
        }
        assertEquals(0, Diagnostics.queuedCount());
        // The current session's outbox is empty, while the foreign session's single row is left in
        // place.
        assertEquals(1, db.count("other-session-1"));
    }

    @Test
    public void failedUploadsBackOffExponentiallyUpToFiveMinutesUntilConnectivityRecovers() throws Exception {
        recordStep(1);
        FakeTransport transport = new FakeTransport();
        transport.fail = true;
        Diagnostics.setTransport(transport);
        Field nextUploadAt = Diagnostics.class.getDeclaredField("nextUploadAt");
        nextUploadAt.setAccessible(true);
        // Each failure doubles the wait from 5 s. Doubling 160,000 would give 320,000, so the wait
        // is capped at 300,000 and stays there.
        long[] backoffs = {5_000L, 10_000L, 20_000L, 40_000L, 80_000L, 160_000L, 300_000L, 300_000L};
        for (long backoff : backoffs) {
            // Zeroing the next-allowed time stands in for the wait having elapsed.
            nextUploadAt.setLong(null, 0L); // the previous wait is over
            long before = System.currentTimeMillis();
            flush();
            long next = nextUploadAt.getLong(null);
            // The upload time lies between before and the current time, so the next allowed time
            // must be that instant plus the expected backoff.
            assertTrue(next >= before + backoff && next <= System.currentTimeMillis() + backoff);
            // This second flush runs with the wait still pending and must not reach the transport.
            // That is why uploads ends at exactly backoffs.length, which is 8.
            flush(); // still waiting: no upload
        }
        assertEquals(backoffs.length, transport.uploads.size());
        assertEquals(1, Diagnostics.queuedCount());

        transport.fail = false;
        // connectivityRecovered triggers an upload itself while a backoff is still pending, and
        // this time the upload succeeds.
        Diagnostics.connectivityRecovered();
        drain();
        assertEquals(backoffs.length + 1, transport.uploads.size());
        assertEquals(0, Diagnostics.queuedCount());
    }

    @Test
    public void bindingAServerSessionDropsOtherSessionsAndContinuesItsSequence() throws Exception {
        String server = "server-session-0001";
        // A server-session row whose last sequence is 7.
        db.enqueue(event(server, "server-7").put("sequence", 7), System.currentTimeMillis() - 1_000L, 7);
        recordStep(1);
        String local = Diagnostics.sessionId();

        // The id "short" is rejected and the local id stays in use. The padded id on the next call
        // is accepted after trimming.
        Diagnostics.bindServerSession("short");
        assertEquals(local, Diagnostics.sessionId());
        Diagnostics.bindServerSession(" " + server + " ");
        assertEquals(server, Diagnostics.sessionId());
        // Binding removes the local session's queued rows.
        assertEquals(0, db.count(local));

        recordStep(2);
        JSONArray events = db.oldest(server, 10).events;
        assertEquals(2, events.length());
        // The new event gets sequence 8, continuing after the server session's stored 7 and coming
        // second in the outbox.
        assertEquals(8, events.getJSONObject(1).getLong("sequence"));
    }

    @Test
    public void recordKeepsOnlyKnownCodesAndAllowedMetadata() throws Exception {
        // An event named "Bad Name!" is dropped entirely, so only the second event is stored.
        Diagnostics.record(Diagnostics.INFO, Diagnostics.UI, "Bad Name!", Diagnostics.SUCCESS,
                "", "", "", "", null);
        // Unknown severity, category and outcome become INFO, SYSTEM and unknown, and the name is
        // lowercased with underscores turned into dots. The action id "short" and the
        // printer/"kitchen 1" entity pair are dropped, while the request id is kept. In the
        // metadata, password, reason_code with a space and NaN duration_ms are removed, and the
        // rest keep insertion order.
        Diagnostics.record("LOUD", "OTHER", "Print_Job.Sent", "weird", "short", "req-00000001",
                "printer", "kitchen 1", Diagnostics.fields("operation", "print", "password", "secret",
                        "reason_code", "has space", "duration_ms", Double.NaN, "item_count", 3,
                        "failover", true));
        drain();

        JSONArray events = db.oldest(Diagnostics.sessionId(), 10).events;
        assertEquals(1, events.length());
        JSONObject event = events.getJSONObject(0);
        assertEquals("INFO SYSTEM print.job.sent unknown", event.getString("severity") + " "
                + event.getString("category") + " " + event.getString("event_name") + " "
                + event.getString("outcome"));
        assertFalse(event.has("action_id"));
        assertEquals("req-00000001", event.getString("request_id"));
        assertFalse(event.has("entity_type"));
        assertEquals("{\"operation\":\"print\",\"item_count\":3,\"failover\":true}",
                event.getJSONObject("metadata").toString());
    }

    @Test
    public void storeOrdersByTimeThenSequenceAndPrunesByAgeAndOverflow() throws Exception {
        long base = System.currentTimeMillis();
        String session = "session-aaaa";
        db.enqueue(event(session, "late"), base + 2_000L, 1);
        db.enqueue(event(session, "early-b"), base + 1_000L, 5);
        db.enqueue(event(session, "early-a"), base + 1_000L, 2);
        SQLiteDatabase sql = db.getWritableDatabase();
        // A raw row whose payload does not parse as JSON. After oldest runs, it is neither
        // returned nor counted.
        sql.execSQL("INSERT INTO diagnostic_outbox VALUES ('broken', ?, 'not json', ?, 3)",
                new Object[] {session, base + 1_500L});

        // Rows sort by time and then by sequence: the two rows at +1 s come out as sequence 2
        // before 5.
        assertEquals(Arrays.asList("early-a", "early-b", "late"), db.oldest(session, 10).eventIds);
        assertEquals(3, db.count(session));
        // A limit of 0 still returns one row.
        assertEquals(Arrays.asList("early-a"), db.oldest(session, 0).eventIds);
        assertTrue(db.oldest(" ", 10).isEmpty());
        // lastSequence gives the highest sequence in the session, which is 5.
        assertEquals(5, db.lastSequence(session));

        // weekLater is exactly 7 days after "late" but 7 days and 1 s after the early rows.
        // Enqueueing there prunes the early rows and keeps "late", so rows exactly 7 days old
        // survive.
        long weekLater = base + 2_000L + 7 * DAY;
        db.enqueue(event(session, "week-later"), weekLater, 6);
        assertEquals(Arrays.asList("late", "week-later"), db.oldest(session, 10).eventIds);

        sql.beginTransaction();
        // 1997 rows from another session plus 3 from this one make 2000 once "fills-2000" is
        // added. The count stays at 3, so nothing is pruned at that size.
        for (int i = 0; i < 1997; i++) {
            sql.execSQL("INSERT INTO diagnostic_outbox VALUES (?, 'session-bbbb', '{}', ?, ?)",
                    new Object[] {"b" + i, weekLater, i});
        }
        sql.setTransactionSuccessful();
        sql.endTransaction();
        db.enqueue(event(session, "fills-2000"), weekLater, 7);
        assertEquals(3, db.count(session));
        // The 2001st row pushes out the oldest row overall, "late", and leaves the other session's
        // 1997 rows untouched.
        db.enqueue(event(session, "overflows"), weekLater, 8);
        assertEquals(Arrays.asList("week-later", "fills-2000", "overflows"), db.oldest(session, 10).eventIds);
        assertEquals(1997, db.count("session-bbbb"));
    }
}
