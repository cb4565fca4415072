/*
 * Keeps the self-update state for one Android activity: it asks an injected source for update
 * metadata, stores a validated update descriptor in private shared preferences, downloads the APK
 * into the cache directory while checking its size and SHA-256, and hands the verified file to the
 * platform installer. Network and file work run on short-lived named threads, and their outcomes
 * are posted back with runOnUiThread, where the busy flags, status text and descriptor change and
 * the single state listener is called. Preferences carry state across activity restarts: the
 * descriptor, the downloaded file path, a flag set while waiting for the unknown-sources
 * permission, an install error text and the last version already announced by notification. The
 * host calls onResume to pick up a pending install or error and start a throttled check, then
 * beginUpdate to download or reuse a cached package; both install paths recheck the file with
 * verifyApk first.
 */
package com.seltezo.orderprinter;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Activity-local controller for app self-update: metadata checks, downloads,
 * APK verification and installation.
 */
final class AppUpdateManager {
    /**
     * Preference file name and keys shared with other classes of the package; the required_update
     * key holds the descriptor JSON written by UpdateDescriptor.toJson, and an install error
     * stored under install_error is shown and then removed by onResume.
     */
    static final String PREFS = "easyorders_updates";
    static final String KEY_REQUIRED_UPDATE = "required_update";
    static final String KEY_DOWNLOADED_APK = "downloaded_apk";
    static final String KEY_AWAITING_PERMISSION = "awaiting_install_permission";
    static final String KEY_INSTALL_ERROR = "install_error";
    static final String KEY_NOTIFIED_VERSION = "notified_version";
    static final String EXTRA_OPEN_UPDATE_SETTINGS = "open_update_settings";
    static final String INSTALL_RESULT_ACTION =
            "com.seltezo.orderprinter.UPDATE_INSTALL_RESULT";

    /**
     * Supplies update metadata for the running version code and the base URL that relative
     * download URLs are resolved against. fetchMetadata is only called from a background thread,
     * and any exception it throws is turned into a status message.
     */
    interface UpdateSource {
        JSONObject fetchMetadata(int currentVersionCode) throws Exception;
        String serverBaseUrl();
    }

    /**
     * Minimum gap between unforced checks, so repeated onResume calls within 30 seconds do not
     * contact the server again.
     */
    private static final long CHECK_INTERVAL_MS = 30_000L;
    // Upper bound for the size of a downloaded update APK.
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;
    private static final String UPDATE_CHANNEL_ID = "easyorders_updates";
    /**
     * Used both as the notification ID and as the PendingIntent request code, so each new update
     * notification replaces the previous one and cancel in clearAvailableUpdate removes it.
     */
    private static final int UPDATE_NOTIFICATION_ID = 42017;

    private final Activity activity;
    private final UpdateSource source;
    private final SharedPreferences preferences;

    /**
     * Latest known update, whether or not it is mandatory; null when none is stored or the
     * installed version already matches it. hasUpdate and isUpdateRequired both derive from it.
     */
    private UpdateDescriptor requiredUpdate;
    private long lastCheckAt;
    /**
     * These three flags make up isBusy; each is only changed on the UI thread, except that
     * background threads read requiredUpdate when verifying.
     */
    private boolean checking;
    private boolean downloading;
    private boolean installCommitStarted;
    private String statusMessage = "";
    private Runnable stateListener;

    /**
     * Restores the descriptor saved by an earlier run. If the app has since been updated to that
     * version or newer, the stale descriptor, cached APK and notification are cleared at once, so
     * the screen does not offer an update that is already installed.
     */
    AppUpdateManager(Activity activity, UpdateSource source) {
        this.activity = activity;
        this.source = source;
        preferences = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
        requiredUpdate = UpdateDescriptor.fromStored(preferences.getString(KEY_REQUIRED_UPDATE, ""));
        if (requiredUpdate != null && currentVersionCode() >= requiredUpdate.latestVersionCode) {
            clearAvailableUpdate();
        }
        ensureUpdateNotificationChannel();
    }

    void onResume() {
        // An install error recorded while the activity was away ends any in-progress install and
        // replaces the status text; it is removed right after so it is only shown once.
        String installError = preferences.getString(KEY_INSTALL_ERROR, "").trim();
        if (!installError.isEmpty()) {
            installCommitStarted = false;
            statusMessage = UiStrings.ui("Η εγκατάσταση δεν ολοκληρώθηκε: ")
                    + UiStrings.error(installError);
            preferences.edit().remove(KEY_INSTALL_ERROR).apply();
        }
        // Coming back to the activity with an install still marked as started means the installer
        // returned without the app being replaced, because a finished update would restart the
        // process. While an update remains, the user is told to tap again.
        if (installCommitStarted) {
            // Clear the in-progress install state even if no install result was received.
            installCommitStarted = false;
            if (hasUpdate()) statusMessage =
                    UiStrings.ui("Η εγκατάσταση δεν ολοκληρώθηκε. Πατήστε ξανά για επανάληψη.");
        }
        // Resumes an install that was waiting for the unknown-sources permission, then runs an
        // unforced check, which the 30 second throttle may skip.
        if (hasUpdate()) continueAfterUnknownSourcesPermission();
        checkForUpdates(false);
        notifyStateChanged();
    }

    void onPause() { }

    /**
     * Background results that arrive after this still update fields but no longer call out to the
     * destroyed screen.
     */
    void onDestroy() { stateListener = null; }

    void setStateListener(Runnable stateListener) { this.stateListener = stateListener; }

    boolean hasUpdate() {
        // For example, installed code 5 and a stored latest code 7 gives true; once code 7 is
        // installed it is false even before the descriptor is cleared.
        return requiredUpdate != null && currentVersionCode() < requiredUpdate.latestVersionCode;
    }

    boolean isUpdateRequired() {
        // With installed 6, latest 7 and minimum 6 the update is offered but optional; with
        // installed 5 it is required. When the server omits the minimum it equals the latest, so
        // any available update is required.
        return hasUpdate() && currentVersionCode() < requiredUpdate.minimumVersionCode;
    }

    boolean isBusy() { return checking || downloading || installCommitStarted; }

    /**
     * Returns an empty string when the package lookup fails or the version name is missing, never
     * null.
     */
    String currentVersionName() {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return info.versionName != null ? info.versionName : "";
        } catch (Exception ex) { return ""; }
    }

    String availableVersionName() {
        return requiredUpdate == null ? "" : requiredUpdate.latestVersionName;
    }

    String releaseNotes() {
        return requiredUpdate == null ? "" : requiredUpdate.releaseNotes;
    }

    String statusMessage() { return statusMessage; }

    /**
     * Recreating the channel with the same ID updates its visible name and description into the
     * new language. The status text is rebuilt from the current state, and a forced check runs
     * only when no check, download or install is in progress.
     */
    void onLanguageChanged() {
        ensureUpdateNotificationChannel();
        if (!isBusy()) {
            statusMessage = hasUpdate()
                    ? UiStrings.ui("Η έκδοση ") + availableVersionName()
                    + UiStrings.ui(" είναι διαθέσιμη.")
                    : "";
            checkForUpdates(true);
        } else if (installCommitStarted) {
            statusMessage = UiStrings.ui("Εγκατάσταση ενημέρωσης...");
        } else if (downloading) {
            statusMessage = UiStrings.ui("Γίνεται λήψη από τον EasyOrders server...");
        } else {
            statusMessage = UiStrings.ui("Έλεγχος για ενημέρωση...");
        }
        notifyStateChanged();
    }

    /**
     * Pass force to bypass the 30 second throttle and show progress and errors; an unforced check
     * fails silently. The checking flag keeps at most one request in flight, and lastCheckAt is
     * set on every start, so a forced check also delays the next unforced one.
     */
    void checkForUpdates(boolean force) {
        long now = System.currentTimeMillis();
        if (checking || (!force && now - lastCheckAt < CHECK_INTERVAL_MS)) return;
        checking = true;
        lastCheckAt = now;
        if (force) statusMessage = UiStrings.ui("Έλεγχος για ενημέρωση...");
        notifyStateChanged();
        // The fetch runs off the UI thread; the result and failure are copied into effectively
        // final locals so the UI-thread lambda can capture them.
        Thread check = new Thread(() -> {
            JSONObject metadata = null;
            Exception failure = null;
            try { metadata = source.fetchMetadata(currentVersionCode()); }
            catch (Exception ex) { failure = ex; }
            JSONObject result = metadata;
            Exception error = failure;
            // Clearing checking and applying the result on the UI thread keeps all state changes
            // on one thread.
            activity.runOnUiThread(() -> {
                checking = false;
                if (error != null) {
                    if (force) {
                        statusMessage = UiStrings.ui("Δεν ήταν δυνατός ο έλεγχος του server: ")
                                + cleanMessage(error);
                    }
                    notifyStateChanged();
                    return;
                }
                handleMetadata(result);
            });
        }, "app-update-check");
        check.start();
    }

    /**
     * Handles a successful fetch. An unpublished or missing payload and an invalid descriptor each
     * only change the status text and leave any stored update untouched.
     */
    private void handleMetadata(JSONObject metadata) {
        if (metadata == null || !metadata.optBoolean("published", false)) {
            statusMessage = UiStrings.ui("Δεν υπάρχει δημοσιευμένη ενημέρωση.");
            notifyStateChanged();
            return;
        }
        UpdateDescriptor update = UpdateDescriptor.fromMetadata(metadata);
        if (update == null) {
            statusMessage = UiStrings.ui("Ο server επέστρεψε μη έγκυρα στοιχεία ενημέρωσης.");
            notifyStateChanged();
            return;
        }
        // The server reporting a version at or below the installed one wipes the stored update,
        // the cached APK and the notification.
        if (currentVersionCode() >= update.latestVersionCode) {
            clearAvailableUpdate();
            statusMessage = UiStrings.ui("Η εφαρμογή είναι ενημερωμένη.");
            notifyStateChanged();
            return;
        }
        // A new descriptor counts as changed when its version code or hash differs, for example a
        // rebuilt APK published under the same version code. Only then is the cached download
        // discarded and the status text reset; an identical update keeps its downloaded file.
        boolean changed = requiredUpdate == null
                || requiredUpdate.latestVersionCode != update.latestVersionCode
                || !requiredUpdate.sha256.equals(update.sha256);
        requiredUpdate = update;
        preferences.edit().putString(KEY_REQUIRED_UPDATE, update.toJson().toString()).apply();
        if (changed) {
            deleteDownloadedApk();
            statusMessage = UiStrings.ui("Η έκδοση ")
                    + update.latestVersionName + UiStrings.ui(" είναι διαθέσιμη.");
        }
        ClientLog.info(
                "app.update.available",
                "current=" + currentVersionCode()
                        + " latest=" + update.latestVersionCode
                        + " server_required=" + metadata.optBoolean("required", false)
                        + " minimum=" + update.minimumVersionCode);
        // The notification is posted at most once per latest version code, so repeated checks do
        // not re-alert.
        postUpdateNotification(update);
        notifyStateChanged();
    }

    /**
     * Returns early while a download or install is running. Without an update it forces a check
     * instead, and a cached APK is reverified on a background thread before reuse.
     */
    void beginUpdate() {
        if (downloading || installCommitStarted) return;
        if (!hasUpdate()) {
            statusMessage = UiStrings.ui("Δεν υπάρχει διαθέσιμη ενημέρωση.");
            notifyStateChanged();
            checkForUpdates(true);
            return;
        }
        File existing = downloadedApk();
        // A cached file is never installed on trust: verifyThenInstall rehashes it and deletes it
        // if it no longer matches the current descriptor.
        if (existing != null && existing.isFile()) {
            statusMessage = UiStrings.ui("Έλεγχος του πακέτου ενημέρωσης...");
            notifyStateChanged();
            Thread verify = new Thread(() -> verifyThenInstall(existing), "app-update-verify");
            verify.start();
            return;
        }
        downloading = true;
        statusMessage = UiStrings.ui("Γίνεται λήψη από τον EasyOrders server...");
        notifyStateChanged();
        // The descriptor is captured before the thread starts, so a check that replaces
        // requiredUpdate during the download does not change what this download is verified
        // against.
        UpdateDescriptor target = requiredUpdate;
        Thread download = new Thread(() -> {
            try {
                File apk = downloadAndVerify(target);
                // The path is saved before the install starts, so a later beginUpdate or the
                // permission-resume path can reuse the verified file without downloading again.
                preferences.edit().putString(KEY_DOWNLOADED_APK, apk.getAbsolutePath()).apply();
                ClientLog.info("app.update.downloaded",
                        "version=" + target.latestVersionCode + " bytes=" + apk.length());
                activity.runOnUiThread(() -> {
                    downloading = false;
                    notifyStateChanged();
                    continueInstall(apk);
                });
            } catch (Exception ex) {
                activity.runOnUiThread(() -> {
                    downloading = false;
                    statusMessage = UiStrings.ui("Η λήψη απέτυχε: ")
                            + cleanMessage(ex);
                    ClientLog.warning("app.update.download_failed",
                            "error=" + cleanMessage(ex));
                    notifyStateChanged();
                });
            }
        }, "app-update-download");
        download.start();
    }

    /**
     * Returns without posting, and without recording the version, when this version was already
     * announced, notifications are not permitted or the manager is missing, so a later check can
     * still post once permission is granted.
     */
    private void postUpdateNotification(UpdateDescriptor update) {
        int notifiedVersion = preferences.getInt(KEY_NOTIFIED_VERSION, 0);
        if (notifiedVersion == update.latestVersionCode) return;
        if (!canPostNotifications()) return;
        NotificationManager manager = (NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Tapping the notification brings the existing activity to the front with an extra asking
        // it to open the update settings, instead of stacking a new copy.
        Intent open = new Intent(activity, MainActivity.class)
                .putExtra(EXTRA_OPEN_UPDATE_SETTINGS, true)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent openPending = PendingIntent.getActivity(
                activity,
                UPDATE_NOTIFICATION_ID,
                open,
                flags);
        String body = UiStrings.ui("Έκδοση ")
                + update.latestVersionName
                + UiStrings.ui(". Εγκατάσταση όταν είστε έτοιμοι από τις Ρυθμίσεις.");
        if (!update.releaseNotes.isEmpty()) body = body + "\n\n" + update.releaseNotes;
        // Channels exist only from API 26; older releases get the builder without a channel, and
        // lines below set a low priority there in place of the channel importance.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(activity, UPDATE_CHANNEL_ID)
                : new Notification.Builder(activity);
        builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(UiStrings.ui("Διαθέσιμη ενημέρωση EasyOrders"))
                .setContentText(UiStrings.ui("Έκδοση ") + update.latestVersionName)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(openPending)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT < 26) builder.setPriority(Notification.PRIORITY_LOW);
        manager.notify(UPDATE_NOTIFICATION_ID, builder.build());
        preferences.edit().putInt(KEY_NOTIFIED_VERSION, update.latestVersionCode).apply();
    }

    /**
     * Creating a channel that already exists only updates its text, so this is called again
     * whenever the language changes.
     */
    private void ensureUpdateNotificationChannel() {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = (NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        NotificationChannel channel = new NotificationChannel(
                UPDATE_CHANNEL_ID,
                UiStrings.ui("Ενημερώσεις εφαρμογής"),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(UiStrings.ui(
                "Ήσυχες ειδοποιήσεις όταν υπάρχει νέα έκδοση EasyOrders."));
        channel.enableVibration(false);
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);
    }

    /**
     * Notification permission is a runtime permission only from API 33; earlier releases always
     * allow posting here.
     */
    private boolean canPostNotifications() {
        return Build.VERSION.SDK_INT < 33
                || activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void notifyStateChanged() {
        if (stateListener != null) stateListener.run();
    }

    /**
     * Runs on a background thread. A failed check deletes the cached file and its stored path, so
     * the next beginUpdate falls through to a fresh download.
     */
    private void verifyThenInstall(File apk) {
        try {
            verifyApk(apk, requiredUpdate);
            activity.runOnUiThread(() -> continueInstall(apk));
        } catch (Exception ex) {
            apk.delete();
            preferences.edit().remove(KEY_DOWNLOADED_APK).apply();
            activity.runOnUiThread(() -> {
                statusMessage = UiStrings.ui(
                        "Το αποθηκευμένο πακέτο δεν είναι έγκυρο. Θα γίνει νέα λήψη.");
                notifyStateChanged();
            });
        }
    }

    /**
     * Downloads into a fixed partial file and moves it to a version-named file only after the byte
     * count, the SHA-256 and the APK checks all pass, so the final name only ever holds a verified
     * package.
     */
    private File downloadAndVerify(UpdateDescriptor update) throws Exception {
        if (update.sizeBytes <= 0 || update.sizeBytes > MAX_APK_BYTES) {
            throw new IllegalArgumentException(UiStrings.ui("Μη έγκυρο μέγεθος APK"));
        }
        File directory = new File(activity.getCacheDir(), "updates");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException(
                    UiStrings.ui("Δεν δημιουργήθηκε ο φάκελος ενημερώσεων"));
        }
        File partial = new File(directory, "easyorders-update.part.apk");
        File destination = new File(directory,
                "easyorders-" + update.latestVersionCode + ".apk");
        // Any partial file left by an earlier failed attempt is removed before writing again.
        partial.delete();
        // Trailing slashes are trimmed and exactly one is added, so a base path such as app//
        // becomes app/ and a relative download path like files/u.apk resolves beneath it; an
        // absolute download URL replaces the base entirely.
        URL base = new URL(trimTrailingSlash(source.serverBaseUrl()) + "/");
        URL url = new URL(base, update.downloadUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(30_000);
        connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
        connection.setRequestProperty("X-EasyOrders-App-Version-Code",
                String.valueOf(currentVersionCode()));
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);
            // A declared length of zero or less means the server did not state one, and the check
            // is skipped; the byte count during reading still applies.
            long declared = Build.VERSION.SDK_INT >= 24
                    ? connection.getContentLengthLong() : connection.getContentLength();
            if (declared > 0 && declared != update.sizeBytes) {
                throw new IllegalStateException(
                        UiStrings.ui("Το μέγεθος του server δεν ταιριάζει"));
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(partial)) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Aborts as soon as the stream passes the expected size, so an oversized
                    // response is never fully written; for an expected 1000 bytes, a read that
                    // brings the total to 1001 stops here.
                    if (total > MAX_APK_BYTES || total > update.sizeBytes) {
                        throw new IllegalStateException(
                                UiStrings.ui("Το APK ξεπέρασε το αναμενόμενο μέγεθος"));
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            String actual = hex(digest.digest());
            // A short body is caught here because the total must equal the expected size exactly
            // as well as hash to the expected value.
            if (total != update.sizeBytes || !actual.equals(update.sha256)) {
                partial.delete();
                throw new SecurityException(
                        UiStrings.ui("Το SHA-256 του APK δεν ταιριάζει"));
            }
            // The package is also parsed to confirm its package name, version code and signer
            // before it is kept.
            verifyApk(partial, update);
            // Any older file with the same version name is removed first, so the rename is not
            // blocked by an existing destination.
            destination.delete();
            if (!partial.renameTo(destination)) {
                partial.delete();
                throw new IllegalStateException(
                        UiStrings.ui("Δεν αποθηκεύτηκε το APK"));
            }
            return destination;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Checks, in order, size, SHA-256, package name, version code and signing certificate against
     * the installed app; the first mismatch throws SecurityException with a matching message.
     */
    private void verifyApk(File apk, UpdateDescriptor update) throws Exception {
        if (!apk.isFile() || apk.length() != update.sizeBytes) {
            throw new SecurityException(UiStrings.ui("Μη έγκυρο αρχείο APK"));
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[65_536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equals(update.sha256)) {
            throw new SecurityException(UiStrings.ui("Το SHA-256 του APK δεν ταιριάζει"));
        }
        // From API 28 signing data is read from signingInfo, earlier from the signatures array;
        // the same flag is used for both packages so their data is comparable.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = activity.getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        PackageInfo installed = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), flags);
        if (candidate == null || !activity.getPackageName().equals(candidate.packageName)) {
            throw new SecurityException(
                    UiStrings.ui("Το APK δεν ανήκει στην EasyOrders"));
        }
        // The long version code is compared on API 28 and later, the int field before it.
        long candidateCode = Build.VERSION.SDK_INT >= 28
                ? candidate.getLongVersionCode() : candidate.versionCode;
        if (candidateCode != update.latestVersionCode) {
            throw new SecurityException(
                    UiStrings.ui("Ο κωδικός έκδοσης του APK δεν ταιριάζει"));
        }
        if (!sameSigningCertificate(installed, candidate)) {
            throw new SecurityException(
                    UiStrings.ui("Η υπογραφή του APK δεν ταιριάζει"));
        }
    }

    /**
     * Returns false when either side has no signer data or the signer counts differ. Otherwise the
     * certificate bytes are compared as sorted sets, so the same signers in a different order
     * still match.
     */
    private boolean sameSigningCertificate(PackageInfo left, PackageInfo right) {
        final Signature[] leftSignatures;
        final Signature[] rightSignatures;
        if (Build.VERSION.SDK_INT >= 28) {
            if (left.signingInfo == null || right.signingInfo == null) return false;
            leftSignatures = left.signingInfo.getApkContentsSigners();
            rightSignatures = right.signingInfo.getApkContentsSigners();
        } else {
            leftSignatures = left.signatures;
            rightSignatures = right.signatures;
        }
        if (leftSignatures == null || rightSignatures == null
                || leftSignatures.length != rightSignatures.length) return false;
        byte[][] leftBytes = signatureBytes(leftSignatures);
        byte[][] rightBytes = signatureBytes(rightSignatures);
        return Arrays.deepEquals(leftBytes, rightBytes);
    }

    private byte[][] signatureBytes(Signature[] signatures) {
        byte[][] result = new byte[signatures.length][];
        for (int i = 0; i < signatures.length; i++) result[i] = signatures[i].toByteArray();
        // Sorting by lowercase hex gives a stable order independent of how the platform listed the
        // signers.
        Arrays.sort(result, (left, right) -> hex(left).compareTo(hex(right)));
        return result;
    }

    /**
     * Does nothing once the update is gone or an install is already running. From API 26 the app
     * needs the unknown-sources permission, so it records that it is waiting and opens the system
     * settings page for this package; onResume resumes from there.
     */
    private void continueInstall(File apk) {
        if (!hasUpdate() || installCommitStarted) return;
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            statusMessage = UiStrings.ui(
                    "Επιτρέψτε μία φορά την εγκατάσταση από την EasyOrders και επιστρέψτε.");
            preferences.edit().putBoolean(KEY_AWAITING_PERMISSION, true).apply();
            notifyStateChanged();
            Intent settings = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(settings);
            return;
        }
        // The waiting flag is cleared before the install starts so a later resume does not start a
        // second install.
        preferences.edit().remove(KEY_AWAITING_PERMISSION).apply();
        installCommitStarted = true;
        statusMessage = UiStrings.ui("Εγκατάσταση ενημέρωσης...");
        notifyStateChanged();
        try {
            launchSystemInstaller(apk);
        } catch (Exception ex) {
            installCommitStarted = false;
            statusMessage = UiStrings.ui("Η εγκατάσταση δεν ξεκίνησε: ")
                    + cleanMessage(ex);
            ClientLog.warning("app.update.install_failed",
                    "error=" + cleanMessage(ex));
            notifyStateChanged();
        }
    }

    /** Resumes a pending install once the unknown-sources permission has been granted. */
    private void continueAfterUnknownSourcesPermission() {
        // Acts only when an install was left waiting for the permission and the permission is now
        // granted; otherwise the flag stays set for the next resume.
        if (!preferences.getBoolean(KEY_AWAITING_PERMISSION, false)) return;
        if (Build.VERSION.SDK_INT >= 26
                && !activity.getPackageManager().canRequestPackageInstalls()) return;
        File apk = downloadedApk();
        if (apk != null && apk.isFile()) continueInstall(apk);
    }

    /**
     * The file is verified once more right before it is handed over, and API 31 and later use a
     * PackageInstaller session while older releases open the installer activity.
     */
    private void launchSystemInstaller(File apk) throws Exception {
        verifyApk(apk, requiredUpdate);
        if (Build.VERSION.SDK_INT >= 31) {
            launchPackageInstallerSession(apk);
        } else {
            launchVisibleSystemInstaller(apk);
        }
    }

    /**
     * Installs the APK through a PackageInstaller session that does not request
     * user action (Android 12+).
     */
    private void launchPackageInstallerSession(File apk) throws Exception {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(activity.getPackageName());
        params.setSize(apk.length());
        params.setInstallReason(PackageManager.INSTALL_REASON_USER);
        params.setRequireUserAction(
                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        // The session must be abandoned if anything fails before commit; the committed flag lets
        // the finally block tell those cases apart.
        int sessionId = installer.createSession(params);
        boolean committed = false;
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite(
                         "base.apk", 0L, apk.length())) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                session.fsync(output);
            }

            // The result broadcast goes to the install receiver; using the session ID as the
            // request code gives each session its own PendingIntent.
            Intent result = new Intent(activity, UpdateInstallReceiver.class)
                    .setAction(INSTALL_RESULT_ACTION);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            PendingIntent callback = PendingIntent.getBroadcast(
                    activity, sessionId, result, flags);
            ClientLog.info("app.update.session_committed",
                    "version=" + requiredUpdate.latestVersionCode
                            + " session_id=" + sessionId
                            + " user_action=not_required");
            session.commit(callback.getIntentSender());
            committed = true;
        } finally {
            // Runs on every exit; after a successful commit the session belongs to the system and
            // is left alone.
            if (!committed) installer.abandonSession(sessionId);
        }
    }

    /** Opens the system installer for the APK (before Android 12). */
    private void launchVisibleSystemInstaller(File apk) {
        // The APK is exposed through a content URI under the app's own authority, named after the
        // cached file, rather than as a file path.
        Uri uri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(activity.getPackageName() + ".update-apk")
                .appendPath(apk.getName())
                .build();
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra("android.intent.extra.NOT_UNKNOWN_SOURCE", true);
        PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> handlers = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        // When no activity handles the install action, the same intent is retried as a plain view
        // action before giving up with an error.
        if (handlers.isEmpty()) {
            intent.setAction(Intent.ACTION_VIEW);
            handlers = packageManager.queryIntentActivities(
                    intent, PackageManager.MATCH_DEFAULT_ONLY);
        }
        if (handlers.isEmpty()) {
            throw new IllegalStateException(
                    UiStrings.ui("Δεν βρέθηκε ο εγκαταστάτης εφαρμογών Android"));
        }
        // Read access is granted to every matching handler, since the user may pick any of them.
        for (ResolveInfo handler : handlers) {
            if (handler.activityInfo != null) {
                activity.grantUriPermission(handler.activityInfo.packageName, uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        ClientLog.info("app.update.installer_opened",
                "version=" + requiredUpdate.latestVersionCode);
        activity.startActivity(intent);
    }

    /**
     * Returns null when no path is stored; a returned file may no longer exist, so callers check
     * isFile.
     */
    private File downloadedApk() {
        String path = preferences.getString(KEY_DOWNLOADED_APK, "").trim();
        return path.isEmpty() ? null : new File(path);
    }

    /**
     * Besides the file, the waiting-for-permission flag and any stored install error are dropped,
     * since both refer to the discarded package.
     */
    private void deleteDownloadedApk() {
        File file = downloadedApk();
        if (file != null) file.delete();
        preferences.edit().remove(KEY_DOWNLOADED_APK)
                .remove(KEY_AWAITING_PERMISSION).remove(KEY_INSTALL_ERROR).apply();
    }

    /**
     * Resets all update state to none, including the stored descriptor and the posted
     * notification; the notified version is kept, so the same version is not announced again.
     */
    private void clearAvailableUpdate() {
        requiredUpdate = null;
        installCommitStarted = false;
        statusMessage = "";
        deleteDownloadedApk();
        preferences.edit().remove(KEY_REQUIRED_UPDATE).apply();
        NotificationManager manager = (NotificationManager)
                activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(UPDATE_NOTIFICATION_ID);
    }

    /**
     * Returns 0 when the lookup fails, which makes any stored update count as available. Long
     * version codes above Integer.MAX_VALUE are clamped to it rather than wrapping to a negative
     * number.
     */
    private int currentVersionCode() {
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            long value = Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode;
            return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) value;
        } catch (Exception ex) { return 0; }
    }

    /**
     * A null value becomes an empty string, and all trailing slashes are removed, not just one.
     */
    private String trimTrailingSlash(String value) {
        String result = value == null ? "" : value.trim();
        while (result.endsWith("/")) result = result.substring(0, result.length() - 1);
        return result;
    }

    /**
     * Falls back to the exception's simple class name when the message is null or blank, so the
     * status text is never empty after the prefix.
     */
    private String cleanMessage(Exception ex) {
        String message = ex.getMessage();
        return message == null || message.trim().isEmpty()
                ? ex.getClass().getSimpleName()
                : UiStrings.error(message.trim());
    }

    /**
     * Masking with 0xff avoids sign extension, so the byte -1 becomes ff rather than a negative
     * value; output is lowercase, matching how descriptors normalize sha256.
     */
    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) result.append(String.format(Locale.US, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * Immutable snapshot of one published update, built only through fromMetadata, so every
     * instance has passed its validation.
     */
    private static final class UpdateDescriptor {
        final int latestVersionCode;
        final int minimumVersionCode;
        final String latestVersionName;
        final String downloadUrl;
        final String sha256;
        final long sizeBytes;
        final String releaseNotes;

        UpdateDescriptor(int latestVersionCode, int minimumVersionCode,
                         String latestVersionName, String downloadUrl, String sha256,
                         long sizeBytes, String releaseNotes) {
            this.latestVersionCode = latestVersionCode;
            this.minimumVersionCode = minimumVersionCode;
            this.latestVersionName = latestVersionName;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256;
            this.sizeBytes = sizeBytes;
            this.releaseNotes = releaseNotes;
        }

        static UpdateDescriptor fromMetadata(JSONObject value) {
            if (value == null) return null;
            int latest = value.optInt("latest_version_code", 0);
            // A missing minimum defaults to the latest version code, which makes the update
            // mandatory for every older install.
            int minimum = value.optInt("minimum_version_code", latest);
            String name = value.optString("latest_version_name", "").trim();
            String downloadUrl = value.optString("download_url", "").trim();
            String sha256 = value.optString("sha256", "").trim().toLowerCase(Locale.US);
            long size = value.optLong("size_bytes", 0);
            // Rejects the descriptor when codes are not positive, the minimum exceeds the latest,
            // the name or URL is blank, the hash is not 64 lowercase hex digits after lowercasing,
            // or the size is outside 1 to 100 MiB. For example latest 7 with minimum 8 returns
            // null.
            if (latest <= 0 || minimum <= 0 || minimum > latest || name.isEmpty()
                    || downloadUrl.isEmpty() || !sha256.matches("[0-9a-f]{64}")
                    || size <= 0
                    || size > MAX_APK_BYTES) return null;
            return new UpdateDescriptor(latest, minimum, name, downloadUrl, sha256, size,
                    value.optString("release_notes", "").trim());
        }

        /**
         * Stored JSON goes through the same validation as server data; blank or unparsable text
         * yields null.
         */
        static UpdateDescriptor fromStored(String raw) {
            if (raw == null || raw.trim().isEmpty()) return null;
            try { return fromMetadata(new JSONObject(raw)); }
            catch (Exception ex) { return null; }
        }

        /**
         * Writes the same keys that fromMetadata reads, so a stored descriptor round-trips through
         * fromStored unchanged.
         */
        JSONObject toJson() {
            JSONObject value = new JSONObject();
            try {
                value.put("latest_version_code", latestVersionCode);
                value.put("minimum_version_code", minimumVersionCode);
                value.put("latest_version_name", latestVersionName);
                value.put("download_url", downloadUrl);
                value.put("sha256", sha256);
                value.put("size_bytes", sizeBytes);
                value.put("release_notes", releaseNotes);
            } catch (Exception ignored) { }
            return value;
        }
    }
}
