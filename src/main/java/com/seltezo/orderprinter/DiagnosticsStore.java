/*
 * Holds diagnostic JSON events in a local SQLite outbox until they are uploaded, next to a second
 * table with the highest sequence seen per diagnostic session. enqueue writes an event in one
 * transaction, dropping rows older than seven days and capping the outbox at 2000 rows. oldest
 * returns one session's events in creation order, and the caller removes the delivered ones by
 * passing the batch's ids to delete. lastSequence reads the stored high-water mark back from disk,
 * and the session delete methods clear both tables together. Every non-private method is
 * synchronized on the instance, so these calls never interleave.
 */
package com.seltezo.orderprinter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiagnosticsStore extends SQLiteOpenHelper {
  private static final String DB_NAME = "easyorders_diagnostics.db";
  private static final int DB_VERSION = 2;
  private static final String TABLE = "diagnostic_outbox";

  private static final String SEQUENCE_TABLE = "diagnostic_sequence";
  private static final int MAX_ROWS = 2000;
  /**
   * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; pruneExpired drops rows whose created_at is older
   * than now minus this.
   */
  private static final long MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;

  DiagnosticsStore(Context context) {
    super(context, DB_NAME, null, DB_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL(
        "CREATE TABLE " + TABLE + " ("
            + "event_id TEXT PRIMARY KEY,"
            + "diagnostic_session_id TEXT NOT NULL,"
            + "payload_json TEXT NOT NULL,"
            + "created_at INTEGER NOT NULL,"
            + "sequence INTEGER NOT NULL"
            + ")");
    db.execSQL("CREATE INDEX idx_diagnostic_outbox_session_created "
        + "ON " + TABLE + "(diagnostic_session_id, created_at, sequence)");
    createSequenceTable(db);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // A version 1 database has only the outbox, so the sequence table is created and seeded with
    // each session's MAX(sequence) from stored events; INSERT OR IGNORE leaves existing rows
    // alone.
    if (oldVersion < 2) {
      createSequenceTable(db);
      db.execSQL(
          "INSERT OR IGNORE INTO " + SEQUENCE_TABLE
              + "(diagnostic_session_id, last_sequence) "
              + "SELECT diagnostic_session_id, MAX(sequence) FROM " + TABLE
              + " GROUP BY diagnostic_session_id");
    }
  }

  /**
   * Events without an event_id are dropped. A duplicate event_id is ignored by CONFLICT_IGNORE,
   * yet persistSequence still runs. If any step throws, endTransaction rolls back the age prune,
   * the insert and the overflow trim together.
   */
  synchronized void enqueue(JSONObject event, long nowMs, long sequence) {
    if (event == null) return;
    String eventId = event.optString("event_id", "");
    if (eventId.isEmpty()) return;
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      pruneExpired(db, nowMs);
      ContentValues values = new ContentValues();
      values.put("event_id", eventId);
      // A missing session id is stored as an empty string; oldest rejects a blank session, so such
      // rows leave only through pruning or the bulk deletes.
      values.put("diagnostic_session_id", event.optString("diagnostic_session_id", ""));
      values.put("payload_json", event.toString());
      values.put("created_at", nowMs);
      values.put("sequence", sequence);
      db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
      persistSequence(db, event.optString("diagnostic_session_id", ""), sequence);
      pruneOverflow(db);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * The limit is clamped to 1..100, so 0 becomes 1 and 500 becomes 100. Expired rows are pruned
   * first so they are never handed out.
   */
  synchronized Batch oldest(String sessionId, int limit) {
    int safeLimit = Math.max(1, Math.min(100, limit));
    String safeSession = sessionId == null ? "" : sessionId.trim();
    if (safeSession.isEmpty()) return new Batch(new ArrayList<>(), new JSONArray());
    SQLiteDatabase db = getWritableDatabase();
    pruneExpired(db, System.currentTimeMillis());
    List<String> ids = new ArrayList<>();
    JSONArray events = new JSONArray();
    try (Cursor cursor =
        db.query(
            TABLE,
            new String[] {"event_id", "payload_json"},
            "diagnostic_session_id=?",
            new String[] {safeSession},
            null,
            null,
            "created_at ASC, sequence ASC",
            String.valueOf(safeLimit))) {
      while (cursor.moveToNext()) {
        try {
          // A payload that no longer parses is deleted instead of returned, so it cannot sit at
          // the head of every batch; its id is added only after parsing succeeds, which keeps ids
          // and events index-aligned.
          JSONObject event = new JSONObject(cursor.getString(1));
          ids.add(cursor.getString(0));
          events.put(event);
        } catch (Exception ignored) {
          db.delete(TABLE, "event_id=?", new String[] {cursor.getString(0)});
        }
      }
    }
    return new Batch(ids, events);
  }

  synchronized void delete(List<String> eventIds) {
    if (eventIds == null || eventIds.isEmpty()) return;
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      for (String eventId : eventIds) {
        if (eventId != null && !eventId.isEmpty()) {
          db.delete(TABLE, "event_id=?", new String[] {eventId});
        }
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  synchronized void deleteSession(String sessionId) {
    String safeSession = sessionId == null ? "" : sessionId.trim();
    if (safeSession.isEmpty()) return;
    SQLiteDatabase db = getWritableDatabase();
    db.delete(TABLE, "diagnostic_session_id=?", new String[] {safeSession});
    db.delete(SEQUENCE_TABLE, "diagnostic_session_id=?", new String[] {safeSession});
  }

  synchronized void deleteAllExcept(String keepSessionId) {
    String safeSession = keepSessionId == null ? "" : keepSessionId.trim();
    if (safeSession.isEmpty()) {
      deleteAll();
      return;
    }
    SQLiteDatabase db = getWritableDatabase();
    db.delete(TABLE, "diagnostic_session_id<>?", new String[] {safeSession});
    db.delete(SEQUENCE_TABLE, "diagnostic_session_id<>?", new String[] {safeSession});
  }

  synchronized void deleteAll() {
    SQLiteDatabase db = getWritableDatabase();
    db.delete(TABLE, null, null);
    db.delete(SEQUENCE_TABLE, null, null);
  }

  /**
   * Returns 0 for a blank session or a missing row, and clamps a negative stored value to 0.
   */
  synchronized long lastSequence(String sessionId) {
    String safeSession = sessionId == null ? "" : sessionId.trim();
    if (safeSession.isEmpty()) return 0;
    try (Cursor cursor =
        getReadableDatabase()
            .query(
                SEQUENCE_TABLE,
                new String[] {"last_sequence"},
                "diagnostic_session_id=?",
                new String[] {safeSession},
                null,
                null,
                null,
                "1")) {
      return cursor.moveToFirst() ? Math.max(0, cursor.getLong(0)) : 0;
    }
  }

  /**
   * Unlike the other lookups the id is not trimmed, and null counts rows stored with an empty
   * session id.
   */
  synchronized int count(String sessionId) {
    try (Cursor cursor =
        getReadableDatabase()
            .rawQuery(
                "SELECT COUNT(*) FROM " + TABLE + " WHERE diagnostic_session_id=?",
                new String[] {sessionId == null ? "" : sessionId})) {
      return cursor.moveToFirst() ? cursor.getInt(0) : 0;
    }
  }

  private void pruneExpired(SQLiteDatabase db, long nowMs) {
    db.delete(TABLE, "created_at<?", new String[] {String.valueOf(nowMs - MAX_AGE_MS)});
  }

  /**
   * The cap is global across sessions: with 2003 rows, excess is 3 and the three oldest rows by
   * created_at then sequence are deleted, whatever sessions they belong to.
   */
  private void pruneOverflow(SQLiteDatabase db) {
    int count;
    try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null)) {
      count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
    }
    int excess = count - MAX_ROWS;
    if (excess <= 0) return;
    db.execSQL("DELETE FROM " + TABLE + " WHERE event_id IN ("
        + "SELECT event_id FROM " + TABLE + " ORDER BY created_at ASC, sequence ASC LIMIT " + excess + ")");
  }

  private static void createSequenceTable(SQLiteDatabase db) {
    db.execSQL(
        "CREATE TABLE IF NOT EXISTS " + SEQUENCE_TABLE + " ("
            + "diagnostic_session_id TEXT PRIMARY KEY,"
            + "last_sequence INTEGER NOT NULL"
            + ")");
  }

  /**
   * The insert succeeds only for a new session; otherwise the conditional update matches only a
   * smaller stored value. With 5 stored, sequence 3 changes nothing and 8 stores 8. Blank sessions
   * and sequences of 0 or below are never recorded.
   */
  private static void persistSequence(SQLiteDatabase db, String sessionId, long sequence) {
    String safeSession = sessionId == null ? "" : sessionId.trim();
    if (safeSession.isEmpty() || sequence <= 0) return;
    ContentValues values = new ContentValues();
    values.put("diagnostic_session_id", safeSession);
    values.put("last_sequence", sequence);
    long inserted = db.insertWithOnConflict(
        SEQUENCE_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    if (inserted < 0) {
      // Row already exists: only move the stored sequence forward.
      ContentValues update = new ContentValues();
      update.put("last_sequence", sequence);
      db.update(
          SEQUENCE_TABLE,
          update,
          "diagnostic_session_id=? AND last_sequence<?",
          new String[] {safeSession, String.valueOf(sequence)});
    }
  }

  /**
   * Returned by oldest: eventIds.get(i) is the outbox key of events at index i, which is why
   * isEmpty needs to check only the id list.
   */
  static final class Batch {
    final List<String> eventIds;
    final JSONArray events;
    Batch(List<String> eventIds, JSONArray events) {
      this.eventIds = eventIds;
      this.events = events;
    }
    boolean isEmpty() {
      return eventIds.isEmpty();
    }
  }
}
