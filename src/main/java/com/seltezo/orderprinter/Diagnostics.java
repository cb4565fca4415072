/*
 * Records structured diagnostic events, checks every field against allow-lists and patterns, and
 * keeps them in a persistent store keyed by a diagnostic session id until a pluggable transport
 * uploads them in batches. initialize must run first, because enqueue drops every event while no
 * store exists. A single daemon thread persists events and runs uploads. An ERROR or CRITICAL
 * event, or 20 events persisted since the last flush, starts an upload, and failed uploads back
 * off exponentially. Changing or resetting the session deletes stored events of other sessions and
 * resets the sequence counter, and queued work tagged with a stale session id is discarded.
 */
package com.seltezo.orderprinter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class Diagnostics {
  /**
   * upload is expected to throw on failure, which leaves the batch in the store and starts
   * backoff. ready is checked before a flush starts and again before each batch.
   */
  interface Transport {
    boolean ready();
    void upload(JSONArray events) throws Exception;
  }

  /**
   * enqueue replaces a severity outside SEVERITIES with INFO.
   */
  static final String INFO = "INFO";
  static final String WARNING = "WARNING";
  static final String ERROR = "ERROR";
  static final String CRITICAL = "CRITICAL";
  /**
   * enqueue replaces a category outside CATEGORIES with SYSTEM.
   */
  static final String SYSTEM = "SYSTEM";
  static final String USER_ACTION = "USER_ACTION";
  static final String AUTH = "AUTH";
  static final String NETWORK = "NETWORK";
  static final String BACKEND = "BACKEND";
  static final String DATABASE = "DATABASE";
  static final String UI = "UI";
  /**
   * These are the outcome values; enqueue replaces anything outside OUTCOMES with UNKNOWN.
   */
  static final String ATTEMPT = "started";
  static final String SUCCESS = "succeeded";
  static final String FAILURE = "failed";
  static final String QUEUED = "queued";
  static final String CANCELLED = "cancelled";
  static final String COMPLETED = "completed";
  static final String BLOCKED = "blocked";
  static final String DEDUPLICATED = "deduplicated";
  static final String OFFLINE = "offline";
  static final String ONLINE = "online";
  static final String OPENED = "opened";
  static final String CLOSED = "closed";
  static final String CHANGED = "changed";
  static final String RETRYING = "retrying";
  static final String UNKNOWN = "unknown";

  /**
   * One flush run uploads at most 4 × 50 = 200 events; anything left waits for the next trigger.
   */
  private static final int MAX_BATCHES_PER_RUN = 4;
  private static final int BATCH_SIZE = 50;
  /**
   * A coalesced success key is logged at most once in this window.
   */
  private static final long QUIET_SYNC_SUCCESS_MS = 60_000L;
  /**
   * Successful routine polls faster than this are not recorded at all.
   */
  private static final long SLOW_BACKGROUND_REQUEST_MS = 3_000L;
  private static final long MAX_BACKOFF_MS = 300_000L;
  /**
   * Ids must be 8 to 128 characters, so shorter ones become empty and are omitted.
   */
  private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9._:-]{8,128}");
  /**
   * Event names must start with a lowercase letter and be 2 to 80 characters long.
   */
  private static final Pattern SAFE_NAME = Pattern.compile("[a-z][a-z0-9_.-]{1,79}");
  private static final Pattern SAFE_ENTITY_ID = Pattern.compile("[A-Za-z0-9._:-]{1,128}");
  /**
   * The zero minimum lets an empty string match, and the slash lets endpoint paths pass.
   */
  private static final Pattern SAFE_CODE_VALUE = Pattern.compile("[A-Za-z0-9._:/+()-]{0,128}");
  private static final Set<String> SEVERITIES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
      INFO, WARNING, ERROR, CRITICAL)));
  private static final Set<String> CATEGORIES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
      USER_ACTION, NETWORK, AUTH, BACKEND, DATABASE, UI, SYSTEM)));
  private static final Set<String> OUTCOMES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
      ATTEMPT, SUCCESS, FAILURE, QUEUED, CANCELLED, COMPLETED, BLOCKED, DEDUPLICATED,
      RETRYING, OFFLINE, ONLINE, OPENED, CLOSED, CHANGED, UNKNOWN)));
  private static final Set<String> ENTITY_TYPES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
      "account", "app", "category", "network", "order", "order_item", "order_line", "print_job",
      "printer", "product", "screen", "session", "setup", "sync", "table", "table_merge", "user")));
  /**
   * Metadata entries whose key is not in this list are dropped silently.
   */
  private static final Set<String> METADATA_KEYS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
      "operation", "screen", "source", "trigger", "reason_code", "error_type",
      "error_code", "stack_fingerprint", "thread_kind", "endpoint", "http_method",
      "status_code", "duration_ms", "transport_attempt", "failover",
      "server_request_id_match", "network_type", "state_from", "state_to",
      "retry_kind", "submission_id", "print_job_id", "order_uuid", "order_id",
      "event_row_id", "line_id", "product_id", "category_id", "printer_id",
      "table_id", "page_id", "quantity_before", "quantity_after", "item_count",
      "draft_count", "changed_count", "selected_count", "printer_count",
      "queued_count", "batch_count", "deduplicated", "offline", "served",
      "temporary", "remembered", "route", "delivery_method", "app_foreground")));

  /**
   * A single thread runs persisting and uploading in submission order. As a daemon thread it does
   * not keep the process alive.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "diagnostics-outbox");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Per-session event counter, restarted or resumed whenever the session changes.
   */
  private static final AtomicLong SEQUENCE = new AtomicLong();
  /**
   * Allows only one flush run at a time; cleared in the run's finally block.
   */
  private static final AtomicBoolean UPLOAD_RUNNING = new AtomicBoolean(false);
  /**
   * Counts events persisted asynchronously since the last successful flush.
   */
  private static final AtomicInteger EVENTS_SINCE_FLUSH = new AtomicInteger();
  /**
   * Maps a key to the time its success was last logged, guarded by the class lock. Re-putting a
   * key keeps its insertion position, so eviction removes the earliest inserted key, not the least
   * recently used one.
   */
  private static final Map<String, Long> COALESCED_SUCCESSES = new LinkedHashMap<>();

  private static volatile Context appContext;
  private static volatile DiagnosticsStore store;
  private static volatile Transport transport;
  private static volatile boolean appForeground;
  private static volatile int uploadFailures;
  private static volatile long nextUploadAt;
  private static volatile String diagnosticSessionId = UUID.randomUUID().toString();

  private Diagnostics() {
  }

  /**
   * The first call with a non-null context wins and later calls do nothing. The application
   * context is kept rather than the caller's.
   */
  static synchronized void initialize(Context context) {
    if (context == null || store != null) return;
    appContext = context.getApplicationContext();
    store = new DiagnosticsStore(appContext);
  }

  static void setTransport(Transport value) {
    transport = value;
  }

  static void setAppForeground(boolean foreground) {
    appForeground = foreground;
  }

  static String sessionId() {
    return diagnosticSessionId;
  }

  /**
   * Ignores ids that fail SAFE_ID and ids equal to the current one. Otherwise it deletes stored
   * events of every other session and resumes the sequence from the last stored number for this
   * id, so numbering continues. Without a store the sequence restarts at 0.
   */
  static synchronized void bindServerSession(String value) {
    String clean = firstValidSessionId(value);
    if (clean.isEmpty() || clean.equals(diagnosticSessionId)) return;
    diagnosticSessionId = clean;
    DiagnosticsStore currentStore = store;
    if (currentStore != null) {
      currentStore.deleteAllExcept(clean);
      SEQUENCE.set(currentStore.lastSequence(clean));
    } else {
      SEQUENCE.set(0L);
    }
  }

  /**
   * Starts a fresh random session and wipes every stored event.
   */
  static synchronized void resetSession() {
    diagnosticSessionId = UUID.randomUUID().toString();
    SEQUENCE.set(0L);
    DiagnosticsStore currentStore = store;
    if (currentStore != null) currentStore.deleteAll();
  }

  /**
   * Because the method is synchronized, the returned id is the one resetSession just created.
   */
  static synchronized String beginLoginAttempt() {
    resetSession();
    return diagnosticSessionId;
  }

  static String newActionId() {
    return UUID.randomUUID().toString();
  }

  static String newRequestId() {
    return UUID.randomUUID().toString();
  }

  /**
   * Returns the first candidate that passes SAFE_ID after trimming. For example, ("abc", "
   * session-12345 ") yields "session-12345", because "abc" is too short.
   */
  static String firstValidSessionId(String... candidates) {
    if (candidates == null) return "";
    for (String candidate : candidates) {
      String clean = safeId(candidate);
      if (!clean.isEmpty()) return clean;
    }
    return "";
  }

  /**
   * Reads alternating key/value pairs. Pairs with a non-String key are skipped, a trailing
   * unpaired element is ignored, and a repeated key keeps its last value. For example, fields("a",
   * 1, "b") gives {a=1}.
   */
  static Map<String, Object> fields(Object... keyValues) {
    Map<String, Object> values = new LinkedHashMap<>();
    if (keyValues == null) return values;
    for (int index = 0; index + 1 < keyValues.length; index += 2) {
      if (keyValues[index] instanceof String) values.put((String) keyValues[index], keyValues[index + 1]);
    }
    return values;
  }

  static void record(String severity, String category, String name, String outcome,
      String actionId, String requestId, String entityType, String entityId,
      Map<String, Object> typedMetadata) {
    enqueue(severity, category, name, outcome, actionId, requestId, entityType, entityId,
        typedMetadata, false);
  }

  /**
   * Records the started event and returns its action id, so that actionResult can later tag the
   * outcome with the same id.
   */
  static String action(String name, String entityType, String entityId,
      Map<String, Object> typedMetadata) {
    String actionId = newActionId();
    record(INFO, eventCategory(name), name, ATTEMPT, actionId, "", entityType, entityId, typedMetadata);
    return actionId;
  }

  static void actionResult(String severity, String name, String outcome, String actionId,
      String entityType, String entityId, Map<String, Object> typedMetadata) {
    record(severity, eventCategory(name), name, outcome, actionId, "", entityType, entityId, typedMetadata);
  }

  private static String eventCategory(String name) {
    return "auth.session".equals(name) || "account.password_change".equals(name)
        ? AUTH : USER_ACTION;
  }

  /**
   * Only names with the session., print., order., tables. or ui. prefixes are recorded; others
   * return silently. For example, "print.job_failed" becomes SYSTEM with a FAILURE outcome. The
   * lowered name is stored as the operation, which is dropped if it contains characters outside
   * SAFE_CODE_VALUE.
   */
  static void legacy(String severity, String name) {
    String clean = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    String category;
    if (clean.startsWith("session.")) category = AUTH;
    else if (clean.startsWith("print.") || clean.startsWith("order.") || clean.startsWith("tables.")) category = SYSTEM;
    else if (clean.startsWith("ui.")) category = UI;
    else return;
    String outcome = clean.contains("failed") || clean.contains("rejected") || ERROR.equals(severity)
        ? FAILURE : SUCCESS;
    record(severity, category, "legacy.signal", outcome, "", "", "", "",
        fields("operation", clean, "source", "legacy"));
  }

  static void networkAttempt(String method, String path, int statusCode, long durationMs, int attempt,
      boolean failover, Throwable failure, String actionId, String requestId, String responseRequestId) {
    // Success requires no exception and a 2xx status.
    boolean success = failure == null && statusCode >= 200 && statusCode < 300;
    // Coalescing applies only when no action id is given, so successes tied to a user action are
    // always recorded. For example, two GET /api/orders calls taking 4,500 ms within a minute log
    // only the first.
    if (success && (actionId == null || actionId.isEmpty()) && isNoisySyncPath(path)) {
      // Routine polling is coalesced, but slow background work remains observable.
      if (durationMs < SLOW_BACKGROUND_REQUEST_MS
          || !allowCoalescedSuccess("slow:" + method + ":" + path)) return;
    }
    // Duration is clamped to 0–600,000 ms and the attempt number to at least 1. The request-id
    // match is true only when the response echoes the exact id that was sent.
    Map<String, Object> fields = fields(
        "endpoint", safeEndpoint(path),
        "http_method", method == null ? "" : method.toUpperCase(Locale.ROOT),
        "status_code", statusCode,
        "duration_ms", Math.max(0L, Math.min(durationMs, 600_000L)),
        "transport_attempt", Math.max(1, attempt),
        "failover", failover,
        "server_request_id_match", !responseRequestId.isEmpty() && responseRequestId.equals(requestId),
        "error_type", failure == null ? "" : failure.getClass().getSimpleName());
    // A 5xx status or an exception gives ERROR, and any other non-2xx status, such as 404, gives
    // WARNING.
    record(success ? INFO : statusCode >= 500 || failure != null ? ERROR : WARNING,
        NETWORK, "network.request", success ? SUCCESS : FAILURE, actionId, requestId,
        "network", endpointEntity(path), fields);
  }

  /**
   * Writes on the calling thread instead of the executor, so the event is persisted before the
   * crash handler returns. Only a thread named "main" counts as main.
   */
  static void captureCrash(Thread thread, Throwable throwable) {
    String errorType = throwable == null ? "Unknown" : throwable.getClass().getSimpleName();
    String threadKind = thread != null && "main".equals(thread.getName()) ? "main" : "background";
    Map<String, Object> fields = fields(
        "error_type", errorType,
        "thread_kind", threadKind,
        "stack_fingerprint", stackFingerprint(throwable),
        "app_foreground", appForeground);
    fields.put("operation", "uncaught_crash");
    enqueue(CRITICAL, SYSTEM, "app.error", FAILURE, "", "", "app", "android", fields, true);
  }

  static void flushAsync() {
    Transport currentTransport = transport;
    DiagnosticsStore currentStore = store;
    // Skips the run when the transport is missing or not ready, when no store exists, during
    // backoff, or when a run is already in progress.
    if (currentTransport == null || currentStore == null || !currentTransport.ready()
        || System.currentTimeMillis() < nextUploadAt
        || !UPLOAD_RUNNING.compareAndSet(false, true)) return;
    // The captured id limits reads to this session, and the loop stops as soon as the session
    // changes mid-run.
    String flushSessionId = diagnosticSessionId;
    EXECUTOR.execute(() -> {
      try {
        for (int batchIndex = 0; batchIndex < MAX_BATCHES_PER_RUN && currentTransport.ready()
            && flushSessionId.equals(diagnosticSessionId); batchIndex++) {
          DiagnosticsStore.Batch batch = currentStore.oldest(flushSessionId, BATCH_SIZE);
          // Session is rechecked after the read, so a batch from a session reset in the meantime
          // is never sent.
          if (batch.isEmpty() || !flushSessionId.equals(diagnosticSessionId)) break;
          currentTransport.upload(batch.events);
          // Events are deleted only after upload returns, so a failed upload leaves the batch in
          // the store for the next attempt.
          currentStore.delete(batch.eventIds);
        }
        // Also reached when the loop stops early because the transport stopped being ready, which
        // clears backoff too.
        uploadFailures = 0;
        nextUploadAt = 0L;
        EVENTS_SINCE_FLUSH.set(0);
      } catch (Exception failure) {
        // Failures are capped at 8 and the exponent at 6. The first failure waits 5 s, the second
        // 10 s and the sixth 160 s, and from the seventh the 320 s value is cut to 300 s.
        uploadFailures = Math.min(8, uploadFailures + 1);
        long backoff = Math.min(MAX_BACKOFF_MS,
            (1L << Math.min(6, uploadFailures - 1)) * 5_000L);
        nextUploadAt = System.currentTimeMillis() + backoff;
      } finally {
        UPLOAD_RUNNING.set(false);
      }
    });
  }

  /**
   * Clears backoff so the flush can start at once instead of waiting out the delay.
   */
  static void connectivityRecovered() {
    nextUploadAt = 0L;
    uploadFailures = 0;
    flushAsync();
  }

  static void syncCycle(boolean success, Throwable failure) {
    // Routine poll health is represented by the coalesced network.request
    // events above; only failed cycles are recorded.
    if (success) return;
    record(WARNING, NETWORK, "sync.cycle", FAILURE,
        "", "", "network", "orders_setup",
        fields("operation", "poll",
            "error_type", failure == null ? "" : failure.getClass().getSimpleName(),
            "queued_count", queuedCount()));
  }

  /**
   * Counts only events stored for the current session.
   */
  static int queuedCount() {
    DiagnosticsStore currentStore = store;
    return currentStore == null ? 0 : currentStore.count(diagnosticSessionId);
  }

  static boolean canAttributeUserAction() {
    Transport currentTransport = transport;
    return currentTransport != null && currentTransport.ready();
  }

  /**
   * Drops the event when there is no store or the name is invalid. The sequence number is taken
   * before the JSON is built, so a build failure leaves a gap in the numbering.
   */
  private static void enqueue(String severity, String category, String name, String outcome,
      String actionId, String requestId, String entityType, String entityId,
      Map<String, Object> typedMetadata, boolean synchronous) {
    DiagnosticsStore currentStore = store;
    if (currentStore == null) return;
    String cleanName = safeEventName(name);
    if (cleanName.isEmpty()) return;
    long now = System.currentTimeMillis();
    long sequence = SEQUENCE.incrementAndGet();
    JSONObject event = new JSONObject();
    try {
      event.put("event_id", UUID.randomUUID().toString());
      event.put("occurred_at", now);
      event.put("diagnostic_session_id", diagnosticSessionId);
      event.put("sequence", sequence);
      event.put("severity", SEVERITIES.contains(severity) ? severity : INFO);
      event.put("category", CATEGORIES.contains(category) ? category : SYSTEM);
      event.put("event_name", cleanName);
      event.put("outcome", OUTCOMES.contains(outcome) ? outcome : UNKNOWN);
      putIfPresent(event, "action_id", safeId(actionId));
      putIfPresent(event, "request_id", safeId(requestId));
      String cleanEntityType = safeEntityType(entityType);
      String cleanEntityId = safeEntityId(entityId);
      // The entity pair is written only when both type and id are valid; otherwise both are
      // omitted.
      if (!cleanEntityType.isEmpty() && !cleanEntityId.isEmpty()) {
        event.put("entity_type", cleanEntityType);
        event.put("entity_id", cleanEntityId);
      }
      event.put("platform", "android");
      event.put("app_version", "0.8.4");
      event.put("app_version_code", 100);
      event.put("build_id", "100-cloud");
      event.put("context", safeContext());
      event.put("metadata", safeMetadata(typedMetadata));
    } catch (Exception failure) {
      return;
    }
    Runnable persist = () -> currentStore.enqueue(event, now, sequence);
    if (synchronous) {
      // Synchronous events skip EVENTS_SINCE_FLUSH and never trigger a flush.
      if (diagnosticSessionId.equals(event.optString("diagnostic_session_id", ""))) persist.run();
      return;
    }
    EXECUTOR.execute(() -> {
      // Events queued before a session switch are discarded when the executor reaches them.
      if (!diagnosticSessionId.equals(event.optString("diagnostic_session_id", ""))) return;
      persist.run();
      int pending = EVENTS_SINCE_FLUSH.incrementAndGet();
      // Only asynchronous events reach this check, and once a flush succeeds the counter restarts
      // at zero.
      if (ERROR.equals(severity) || CRITICAL.equals(severity) || pending >= 20) flushAsync();
    });
  }

  /**
   * If a lookup throws, the fields filled so far are still returned.
   */
  private static JSONObject safeContext() {
    JSONObject context = new JSONObject();
    try {
      context.put("os_family", "Android");
      context.put("os_version", safeOsVersion(android.os.Build.VERSION.RELEASE));
      context.put("os_api", android.os.Build.VERSION.SDK_INT);
      String device = (android.os.Build.MANUFACTURER == null ? "" : android.os.Build.MANUFACTURER)
          + " " + (android.os.Build.MODEL == null ? "" : android.os.Build.MODEL);
      context.put("device_model", safeContextValue(device.trim(), 64));
      context.put("network_type", networkType());
      context.put("app_state", appForeground ? "foreground" : "background");
    } catch (Exception ignored) {
    }
    return context;
  }

  /**
   * Booleans and integral numbers are kept as they are. Floats become doubles, and NaN or infinity
   * is dropped. Any other value is turned into a string and kept only if it passes
   * SAFE_CODE_VALUE, so "Order #5", with its space and '#', is dropped.
   */
  private static JSONObject safeMetadata(Map<String, Object> values) {
    JSONObject metadata = new JSONObject();
    if (values == null || values.isEmpty()) return metadata;
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if (!METADATA_KEYS.contains(key) || value == null) continue;
      try {
        if (value instanceof Boolean) metadata.put(key, value);
        else if (value instanceof Byte || value instanceof Short
            || value instanceof Integer || value instanceof Long) metadata.put(key, value);
        else if (value instanceof Float || value instanceof Double) {
          double number = ((Number) value).doubleValue();
          if (!Double.isNaN(number) && !Double.isInfinite(number)) metadata.put(key, number);
        } else {
          String clean = safeCodeValue(String.valueOf(value));
          if (!clean.isEmpty()) metadata.put(key, clean);
        }
      } catch (Exception ignored) {
      }
    }
    return metadata;
  }

  /**
   * Returns "none" when there is no active network or its capabilities, and UNKNOWN for any other
   * transport or an error.
   */
  private static String networkType() {
    Context context = appContext;
    if (context == null) return UNKNOWN;
    try {
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (manager == null) return UNKNOWN;
      Network network = manager.getActiveNetwork();
      NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
      if (capabilities == null) return "none";
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
    } catch (Exception ignored) {
    }
    return UNKNOWN;
  }

  /**
   * The query string is stripped before comparison, so "/api/orders?page=2" still counts as noisy.
   */
  private static boolean isNoisySyncPath(String path) {
    String clean = safeEndpoint(path);
    return "/api/sync/meta".equals(clean) || "/api/session/check".equals(clean)
        || "/api/orders".equals(clean) || "/api/orders/sync".equals(clean)
        || "/api/print/pending".equals(clean) || "/api/app/update".equals(clean)
        || "/api/setup".equals(clean);
  }

  /**
   * Returns true and stamps the key when it has not been logged in the last 60 s. The map is
   * trimmed back to 32 keys.
   */
  private static boolean allowCoalescedSuccess(String key) {
    synchronized (Diagnostics.class) {
      long now = System.currentTimeMillis();
      Long previous = COALESCED_SUCCESSES.get(key);
      if (previous != null && now - previous < QUIET_SYNC_SUCCESS_MS) return false;
      COALESCED_SUCCESSES.put(key, now);
      if (COALESCED_SUCCESSES.size() > 32) {
        String oldest = COALESCED_SUCCESSES.keySet().iterator().next();
        COALESCED_SUCCESSES.remove(oldest);
      }
      return true;
    }
  }

  /**
   * Hashes the class names and up to 64 frames for each of at most 8 throwables in the cause
   * chain. The first 12 bytes of the SHA-256 digest give a 24-character hex string. Line numbers
   * are part of the input, so the fingerprint changes when the crashing code moves.
   */
  private static String stackFingerprint(Throwable throwable) {
    if (throwable == null) return "unknown";
    try {
      StringBuilder canonical = new StringBuilder();
      Throwable current = throwable;
      int causes = 0;
      // The cap of 8 also ends the loop on a cyclic cause chain.
      while (current != null && causes++ < 8) {
        canonical.append(current.getClass().getName()).append('|');
        StackTraceElement[] frames = current.getStackTrace();
        for (int index = 0; index < frames.length && index < 64; index++) {
          StackTraceElement frame = frames[index];
          canonical.append(frame.getClassName()).append('#').append(frame.getMethodName())
              .append(':').append(frame.getFileName() == null ? "" : frame.getFileName())
              .append(':').append(frame.getLineNumber()).append('|');
        }
        current = current.getCause();
      }
      byte[] hash = MessageDigest.getInstance("SHA-256")
          .digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
      StringBuilder out = new StringBuilder();
      for (int index = 0; index < 12 && index < hash.length; index++) {
        out.append(String.format(Locale.ROOT, "%02x", hash[index]));
      }
      return out.toString();
    } catch (Exception ignored) {
      // Falls back to the simple class name if hashing throws.
      return throwable.getClass().getSimpleName();
    }
  }

  private static String safeEventName(String value) {
    if (value == null) return "";
    // Underscores become dots, so " Order_Created " becomes "order.created".
    String clean = value.trim().toLowerCase(Locale.ROOT).replace('_', '.');
    return SAFE_NAME.matcher(clean).matches() ? clean : "";
  }

  private static String safeId(String value) {
    if (value == null) return "";
    String clean = value.trim();
    return SAFE_ID.matcher(clean).matches() ? clean : "";
  }

  private static String safeEntityType(String value) {
    if (value == null) return "";
    String clean = value.trim().toLowerCase(Locale.ROOT);
    return ENTITY_TYPES.contains(clean) ? clean : "";
  }

  private static String safeEntityId(String value) {
    if (value == null) return "";
    String clean = value.trim();
    return SAFE_ENTITY_ID.matcher(clean).matches() ? clean : "";
  }

  private static String safeCodeValue(String value) {
    if (value == null) return "";
    String clean = value.trim();
    return SAFE_CODE_VALUE.matcher(clean).matches() ? clean : "";
  }

  private static String safeContextValue(String value, int maximum) {
    if (value == null) return UNKNOWN;
    // Disallowed characters become spaces, runs of whitespace collapse, and the result is cut to
    // the maximum; an empty result becomes UNKNOWN.
    String clean = value.replaceAll("[^A-Za-z0-9._+() -]", " ").replaceAll("\\s+", " ").trim();
    if (clean.length() > maximum) clean = clean.substring(0, maximum);
    return clean.isEmpty() ? UNKNOWN : clean;
  }

  private static String safeOsVersion(String value) {
    if (value == null) return UNKNOWN;
    // Each run of disallowed characters becomes one underscore, and leading or trailing
    // underscores are removed.
    String clean = value.trim().replaceAll("[^A-Za-z0-9._+()-]+", "_")
        .replaceAll("_+", "_").replaceAll("^_+|_+$", "");
    if (clean.length() > 64) clean = clean.substring(0, 64);
    return clean.isEmpty() ? UNKNOWN : clean;
  }

  /**
   * The batch count is clamped to 0–100, and the rejected and accepted counts to the batch count.
   * For example, (48, 5, 50) gives "accepted_count=48 rejected_count=5 batch_count=50", and the
   * result is empty when nothing was rejected.
   */
  static String rejectedBatchWarningDetails(int acceptedCount, int rejectedCount, int batchCount) {
    int safeBatchCount = Math.max(0, Math.min(100, batchCount));
    int safeRejectedCount = Math.max(0, Math.min(safeBatchCount, rejectedCount));
    if (safeRejectedCount == 0) return "";
    int safeAcceptedCount = Math.max(0, Math.min(safeBatchCount, acceptedCount));
    return "accepted_count=" + safeAcceptedCount
        + " rejected_count=" + safeRejectedCount
        + " batch_count=" + safeBatchCount;
  }

  /**
   * A path with any character outside SAFE_CODE_VALUE, such as a space, becomes empty.
   */
  private static String safeEndpoint(String path) {
    if (path == null) return "";
    int query = path.indexOf('?');
    String clean = query >= 0 ? path.substring(0, query) : path;
    return safeCodeValue(clean);
  }

  /**
   * Turns "/api/orders/sync" into "api:orders:sync".
   */
  private static String endpointEntity(String path) {
    String clean = safeEndpoint(path).replace('/', ':');
    while (clean.startsWith(":")) clean = clean.substring(1);
    return safeEntityId(clean);
  }

  /**
   * Empty and null values leave the key absent rather than writing an empty string.
   */
  private static void putIfPresent(JSONObject target, String key, String value) throws Exception {
    if (value != null && !value.isEmpty()) target.put(key, value);
  }
}
