/*
 * Writes timestamped, redacted entries to logcat and to an app-private file, and passes each level
 * and event to Diagnostics.legacy. initialize must run with a context before anything reaches the
 * file; until then only logcat and Diagnostics get entries. Before appending, each write prunes
 * lines older than the retention window no more than once per interval, then moves the file to a
 * single backup once it reaches 2 MiB. Every public entry point synchronizes on the class, so the
 * file path, prune time and rotation are handled by one thread at a time.
 */
package com.seltezo.orderprinter;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Local client log file with redaction, size-based rotation and daily
 * retention pruning.
 */
final class ClientLog {
    private static final String TAG = "EasyOrders";
    /**
     * Rotation threshold; it also caps the starting buffer size when a file is compacted.
     */
    private static final long MAX_BYTES = 2 * 1024 * 1024;
    private static final long RETENTION_PRUNE_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    private static final long MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;
    private static final int MAX_DETAIL_CHARS = 512;
    private static final Pattern SENSITIVE_PAIR = Pattern.compile(
            "(?i)\\b(password(?:_hash)?|session[_-]?token|authorization|username|comment|note|without[_-]?options|extras|counters|variation|search|query|device[_-]?id|device[_-]?name|table(?:[_-]?label)?|label|host|ip|server[_-]?host|printer[_-]?host)\\s*[=:]\\s*(?:\\\"[^\\\"]*\\\"|'[^']*'|.*?)(?=\\s+\\b[A-Za-z][A-Za-z0-9_-]{0,40}\\s*[=:]|$)");
    private static final Pattern ERROR_TAIL = Pattern.compile("(?i)\\berror\\s*[=:]");
    /**
     * Stays null until initialize gets a context; while it is null, write and pruning skip all
     * file work.
     */
    private static File logFile;

    /**
     * Time of the last prune, zero before the first; write compares against it to throttle
     * pruning.
     */
    private static long lastRetentionPruneAt;

    private ClientLog() {}

    static synchronized void initialize(Context context) {
        // Later calls do nothing, so the first non-null context fixes the path; that first call
        // prunes at once instead of waiting for the interval.
        if (logFile != null || context == null) return;
        logFile = new File(context.getFilesDir(), "easyorders_client.log");
        pruneExpiredRecords(true);
    }

    static synchronized void info(String event, String detail) {
        Log.i(TAG, event + " " + safe(detail));
        write("INFO", event, detail);
        Diagnostics.legacy(Diagnostics.INFO, event);
    }

    static synchronized void warning(String event, String detail) {
        Log.w(TAG, event + " " + safe(detail));
        write("WARN", event, detail);
        Diagnostics.legacy(Diagnostics.WARNING, event);
    }

    static synchronized void error(String event, String detail) {
        Log.e(TAG, event + " " + safe(detail));
        write("ERROR", event, detail);
        Diagnostics.legacy(Diagnostics.ERROR, event);
    }

    /**
     * Called only from the synchronized methods, so it runs under the class lock; any exception
     * drops the entry instead of reaching the caller.
     */
    private static void write(String level, String event, String detail) {
        if (logFile == null) return;
        try {
            pruneExpiredRecords(false);
            rotateIfNeeded();
            // The pattern gives 23 characters of date and time plus a five-character offset such
            // as +0000, the 28-character prefix that parseTimestamp reads back.
            String stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT).format(new Date());
            String line = stamp + " [" + level + "] " + safe(event) + " " + safe(detail) + "\n";
            try (FileOutputStream stream = new FileOutputStream(logFile, true)) {
                stream.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) { }
    }

    private static void rotateIfNeeded() {
        if (!logFile.exists() || logFile.length() < MAX_BYTES) return;
        File backup = new File(logFile.getParentFile(), "easyorders_client.log.1");
        // Only one backup exists; an older one is replaced, and the next append creates a new main
        // file.
        if (backup.exists()) backup.delete();
        logFile.renameTo(backup);
    }

    private static void pruneExpiredRecords(boolean force) {
        if (logFile == null) return;
        long now = System.currentTimeMillis();
        if (!force && now - lastRetentionPruneAt < RETENTION_PRUNE_INTERVAL_MS) return;
        // Prune one interval early so entries never outlive MAX_AGE_MS between daily runs.
        long cutoff = now - (MAX_AGE_MS - RETENTION_PRUNE_INTERVAL_MS);
        // With a seven-day maximum and a one-day interval, the cutoff is six days before now; the
        // backup file is pruned by the same rule.
        compactFile(logFile, cutoff);
        compactFile(new File(logFile.getParentFile(), "easyorders_client.log.1"), cutoff);
        lastRetentionPruneAt = now;
    }

    private static void compactFile(File file, long cutoff) {
        if (file == null || !file.exists()) return;
        StringBuilder retained = new StringBuilder((int) Math.min(file.length(), MAX_BYTES));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                     new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                long timestamp = parseTimestamp(line);
                // A line with no readable stamp gets -1, which is below any cutoff, so it is
                // dropped.
                if (timestamp >= cutoff) retained.append(line).append('\n');
            }
        } catch (Exception ignored) { return; }
        try (FileOutputStream stream = new FileOutputStream(file, false)) {
            stream.write(retained.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) { }
    }

    private static long parseTimestamp(String line) {
        // The first 28 characters must be exactly the stamp that write produces; strict parsing
        // and the end-index check reject partial or malformed prefixes.
        if (line == null || line.length() < 28) return -1;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);
        formatter.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = formatter.parse(line.substring(0, 28), position);
        if (parsed == null || position.getIndex() != 28) return -1;
        return parsed.getTime();
    }

    private static String safe(String value) {
        if (value == null) return "";
        // Keep each entry on one line and emit a bounded value only after known
        // sensitive keys have been redacted explicitly.
        String sanitized = value.replace('\r', ' ').replace('\n', ' ')
                .replaceAll("[\\p{Cntrl}&&[^\\t]]", " ");
        // The key keeps its original case and the separator becomes =, so "Password: x" becomes
        // "Password=[redacted]".
        sanitized = SENSITIVE_PAIR.matcher(sanitized).replaceAll("$1=[redacted]");
        // Drop everything after an error token.
        Matcher errorTail = ERROR_TAIL.matcher(sanitized);
        // Everything from the first error= or error: onward is replaced; for example "code=500
        // error: timeout" becomes "code=500 error=[redacted]".
        if (errorTail.find()) sanitized = sanitized.substring(0, errorTail.start()) + "error=[redacted]";
        if (sanitized.length() <= MAX_DETAIL_CHARS) return sanitized;
        // Truncation runs last, on text that is already redacted; the result is 512 characters
        // plus the ellipsis.
        return sanitized.substring(0, MAX_DETAIL_CHARS) + "…";
    }
}
