/*
 * Builds every screen of the app in code and owns the sign-in session, which is kept in shared
 * preferences. It sends JSON over HTTP to a primary address and falls back to a standby address.
 * After login, a terms screen must be accepted before the main tabs and the five-second meta poll
 * start. The poll refreshes the QR add-on state and redraws the QR tab when that state changes.
 * The activity also acts as host, data source, update source and diagnostics transport for the
 * controllers it creates, and each of those routes its requests through call().
 */
package com.seltezo.orderprinter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's start: sign-in, service terms, the main screen and the EasyOrders server client. */
public class MainActivity extends Activity implements GuestQrController.Host, SavedHistoryController.Source,
        GuestMenuTranslations.Source, AppUpdateManager.UpdateSource, Diagnostics.Transport {
    /**
     * Name of the preferences file that holds the token, account, user JSON, printers, server
     * addresses and language; it is package-visible.
     */
    static final String PREFS = "session";
    /**
     * Delay between meta polls, which run only while the activity is resumed, signed in and past
     * the terms screen.
     */
    private static final long POLL_MS = 5_000L;
    /**
     * ARGB palette with full alpha, used for every view built here and handed to the controllers.
     */
    private static final int INK = 0xFF1F2933, MUTED = 0xFF6B7280, SURFACE = Color.WHITE, SUBTLE = 0xFFF3F4F6,
            BORDER = 0xFFD1D5DB, ACCENT = 0xFF0F766E, WARNING = 0xFFB45309, DANGER = 0xFFB91C1C;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance is kept so that removeCallbacks(poll) cancels exactly the pending
     * poll; a new method reference each time would not match it.
     */
    private final Runnable poll = this::poll;
    private final HistoryUi historyUi = new HistoryUi();
    private final MenuUi menuUi = new MenuUi();
    private SharedPreferences session;
    private GuestQrController qr;
    private SavedHistoryController history;
    private SavedPeriodsController periods;
    private AppUpdateManager updates;
    private ServiceTermsController terms;
    private View bell;
    /**
     * Key of the current tab. Any value other than "history", "periods" or "settings" draws the QR
     * tab.
     */
    private String section = "qr";
    /**
     * Last add-on status from the meta poll; reset to "off" on sign-out.
     */
    private String qrStatus = "off";
    /**
     * Last "qr" object from the meta poll, replaced whole on each successful poll and compared as
     * text to detect changes.
     */
    private JSONObject addon = new JSONObject();
    /**
     * Set while a full-screen editor page is shown. Back presses run it, and showMain and
     * showSignIn clear it. The automatic redraws from the poll and the update listener are skipped
     * while it is set, so they never replace the page.
     */
    private Runnable pageBack;
    private boolean resumed;
    /**
     * Ensures the notification permission is requested at most once per activity instance.
     */
    private boolean askedToNotify;
    /**
     * Written by the worker thread and read on the main thread, hence volatile. It stops a new
     * meta request from starting while the previous one, slower than POLL_MS, is still running.
     */
    private volatile boolean polling;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Loaded first because signedIn(), serverUrl() and call() all read it.
        session = getSharedPreferences(PREFS, MODE_PRIVATE);
        qr = new GuestQrController(this, this, INK, MUTED, SURFACE, BORDER, ACCENT, WARNING);
        history = new SavedHistoryController(historyUi, this);
        periods = new SavedPeriodsController(historyUi, this);
        updates = new AppUpdateManager(this, this);
        // Asks for notification permission once an update exists. The settings tab is redrawn only
        // when it is visible, no editor page covers it and a session exists.
        updates.setStateListener(() -> {
            if (updates.hasUpdate()) askToNotify();
            if ("settings".equals(section) && pageBack == null && signedIn()) showMain();
        });
        Diagnostics.setTransport(this);
        // openFrom only changes the section; the next line decides which screen appears.
        openFrom(getIntent());
        if (signedIn()) showMain(); else showSignIn();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent redraws only when it asks for update settings and a session exists;
        // otherwise the current screen stays.
        if (openFrom(intent) && signedIn()) showMain();
    }

    private boolean openFrom(Intent intent) {
        // Returns false for a null intent or one without the extra, and leaves the section
        // unchanged in that case.
        if (intent == null || !intent.getBooleanExtra(AppUpdateManager.EXTRA_OPEN_UPDATE_SETTINGS, false)) return false;
        section = "settings";
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        Diagnostics.setAppForeground(true);
        updates.onResume();
        // Removing before posting keeps a single poll chain queued across pause and resume cycles.
        // The first poll runs at once rather than after POLL_MS.
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    @Override
    protected void onPause() {
        // Cleared first so that any poll posted later, for example by background(), returns at
        // once.
        resumed = false;
        handler.removeCallbacks(poll);
        Diagnostics.setAppForeground(false);
        updates.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        updates.onDestroy();
        if (terms != null) terms.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        // The QR controller handles results first; only the ones it does not claim reach the
        // superclass.
        if (!qr.onResult(code, result, data)) super.onActivityResult(code, result, data);
    }

    @Override
    public void onBackPressed() {
        // An editor page takes back presses for itself; without one the default back behaviour
        // applies.
        if (pageBack != null) pageBack.run();
        else super.onBackPressed();
    }

    // ---- Server client -------------------------------------------------------------------------

    private boolean signedIn() {
        // A session exists exactly when a non-empty token is stored. The empty default covers both
        // never signed in and signed out.
        return !session.getString("token", "").isEmpty();
    }

    private String serverUrl() {
        // A stored server_url overrides the build-time default.
        return session.getString("server_url", BuildConfig.EASYORDERS_SERVER_URL);
    }

    /**
     * Sends the stored token. With an empty token, send adds no Authorization header.
     */
    JSONObject call(String method, String path, JSONObject body) throws Exception {
        return send(method, path, body, session.getString("token", ""));
    }

    /**
     * Tries the primary base and then the standby. Only an IOException moves on to the next base.
     * The first base that answers decides the outcome: status 400 or above throws Failure,
     * anything else returns the parsed body. Example: primary unreachable and standby answers 200,
     * so two attempts are recorded and the standby's body is returned.
     */
    private JSONObject send(String method, String path, JSONObject body, String token) throws Exception {
        String[] bases = {serverUrl(), session.getString("standby_url", BuildConfig.EASYORDERS_STANDBY_URL)};
        IOException unreachable = null;
        // Uploading diagnostics is not itself reported, or every upload would queue another event.
        boolean reported = !"/api/diagnostics/events".equals(path);
        for (int attempt = 0; attempt < bases.length; attempt++) {
            // Skips an empty address, and skips the standby when it equals the primary so the same
            // host is not tried twice.
            if (bases[attempt].isEmpty() || attempt > 0 && bases[attempt].equals(bases[0])) continue;
            // Each attempt gets its own id, which is sent as X-Request-Id and logged with that
            // attempt.
            String requestId = Diagnostics.newRequestId();
            long started = SystemClock.elapsedRealtime();
            int status = 0;
            String text;
            String answeredId = "";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(bases[attempt] + path).openConnection();
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(15_000);
                connection.setRequestMethod(method);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Accept-Language", UiStrings.language());
                connection.setRequestProperty("X-Request-Id", requestId);
                // Sign-in passes an empty token and sign-out passes the captured one, so both
                // control this header explicitly.
                if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream output = connection.getOutputStream()) {
                        output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                // An IOException thrown while sending the body or reading the status also falls
                // through to the next base.
                status = connection.getResponseCode();
                // The server's echoed id can be absent, so null is mapped to an empty string when
                // it is recorded.
                answeredId = connection.getHeaderField("X-Request-Id");
                // For statuses of 400 and above the body comes from the error stream, which
                // HttpURLConnection uses for failures.
                text = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            } catch (IOException failure) {
                // Status is still 0 here when no response code was read before the failure.
                if (reported) Diagnostics.networkAttempt(method, path, status, SystemClock.elapsedRealtime() - started,
                        attempt + 1, attempt > 0, failure, "", requestId, "");
                unreachable = failure;
                continue;
            }
            if (reported) Diagnostics.networkAttempt(method, path, status, SystemClock.elapsedRealtime() - started,
                    attempt + 1, attempt > 0, null, "", requestId, answeredId == null ? "" : answeredId);
            // A body that does not start with "{" (empty, HTML or plain text) becomes an empty
            // object, so the error code and message below fall back to their defaults.
            JSONObject answer = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
            // A 401 on a token-bearing request ends the local session on the UI thread. Login
            // requests have an empty token, so their 401 stays an error shown on the sign-in card.
            if (status == 401 && !token.isEmpty()) runOnUiThread(this::signedOut);
            if (status >= 400) {
                // Example: status 503 with no message field gives the fallback "HTTP 503", which
                // is passed through UiStrings.error.
                throw new SavedHistoryController.Failure(status, answer.optString("error"),
                        UiStrings.error(answer.optString("message", "HTTP " + status)), null);
            }
            return answer;
        }
        // Reached only when every base failed or was skipped; with both addresses empty, the
        // second exception is thrown.
        throw unreachable != null ? unreachable : new IOException("No server address is set.");
    }

    private static String read(InputStream input) throws IOException {
        // The error stream can be null when there is no body, so an empty string is returned
        // instead.
        if (input == null) return "";
        try (InputStream in = input) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Collects the whole body before decoding it as UTF-8, so multi-byte characters split
            // across 8 KiB reads stay intact.
            for (int read; (read = in.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
            return bytes.toString("UTF-8");
        }
    }

    /**
     * Picks a message in this order: the Failure's own message, a generic connection text for any
     * other IOException, the exception's message, and finally a generic retry text.
     */
    String errorText(Exception error) {
        if (error instanceof SavedHistoryController.Failure && error.getMessage() != null) return error.getMessage();
        if (error instanceof IOException) return UiStrings.ui("Δεν ήταν δυνατή η σύνδεση με τον server.");
        String message = error.getMessage();
        return message == null || message.isEmpty() ? UiStrings.ui("Κάτι πήγε στραβά. Δοκιμάστε ξανά.") : message;
    }

    @Override
    public JSONObject request(String method, String path, JSONObject body) throws Exception {
        return call(method, path, body);
    }

    @Override
    public JSONObject get(String url) throws Exception {
        return call("GET", url, null);
    }

    @Override
    public JSONObject post(String url, JSONObject payload) throws Exception {
        return call("POST", url, payload);
    }

    @Override
    public JSONObject load() throws Exception {
        return call("GET", "/api/guest/menu/english", null);
    }

    @Override
    public JSONObject save(JSONObject body) throws Exception {
        try {
            return call("POST", "/api/guest/menu/english", body);
        } catch (SavedHistoryController.Failure failure) {
            // Status 409 is rethrown as the translations' own Conflict type; every other Failure
            // passes through unchanged.
            if (failure.status == 409) throw new GuestMenuTranslations.Conflict(failure.getMessage());
            throw failure;
        }
    }

    @Override
    public JSONObject fetchMetadata(int currentVersionCode) throws Exception {
        return call("GET", "/api/app/update?version_code=" + currentVersionCode, null);
    }

    @Override
    public String serverBaseUrl() {
        return serverUrl();
    }

    @Override
    public boolean ready() {
        // Readiness means having a session.
        return signedIn();
    }

    @Override
    public void upload(JSONArray events) throws Exception {
        // Uses the same path that send excludes from attempt reporting.
        JSONObject result = call("POST", "/api/diagnostics/events", new JSONObject().put("events", events));
        int rejected = result.optInt("rejected");
        // A batch only partly taken is logged as a warning with the accepted and rejected counts.
        if (rejected > 0) {
            ClientLog.warning("diagnostics.upload_rejected",
                    Diagnostics.rejectedBatchWarningDetails(result.optInt("accepted"), rejected, 1));
        }
    }

    // ---- Sign-in, terms, sign-out --------------------------------------------------------------

    private void showSignIn() {
        // The sign-in screen has no back page.
        pageBack = null;
        LinearLayout page = vertical();
        page.setGravity(Gravity.CENTER_HORIZONTAL);
        page.setPadding(dp(24), dp(48), dp(24), dp(24));
        page.setBackgroundColor(SUBTLE);
        LinearLayout card = card();
        TextView title = text(getString(R.string.app_name), 24, INK, true);
        card.addView(title, params(0, 16));
        EditText user = input(UiStrings.ui("Όνομα χρήστη"), InputType.TYPE_CLASS_TEXT);
        EditText password = input(UiStrings.ui("Κωδικός πρόσβασης"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        card.addView(user, params(0, 8));
        card.addView(password, params(0, 12));
        TextView error = text("", 14, DANGER, false);
        error.setVisibility(View.GONE);
        card.addView(error, params(0, 8));
        Button signIn = button(UiStrings.ui("Σύνδεση"), true);
        card.addView(signIn, params(0, 0));
        page.addView(card, params(0, 0));
        signIn.setOnClickListener(view -> {
            // Disabled so repeated taps cannot start parallel logins. It is re-enabled only on
            // failure, because success replaces the whole screen.
            signIn.setEnabled(false);
            error.setVisibility(View.GONE);
            Diagnostics.beginLoginAttempt();
            // Both fields are read on the UI thread before the worker starts; the password is not
            // trimmed.
            String name = user.getText().toString().trim();
            String secret = password.getText().toString();
            new Thread(() -> {
                try {
                    // An empty token means no Authorization header is sent and a 401 does not
                    // trigger signedOut.
                    JSONObject result = send("POST", "/api/session/login",
                            new JSONObject().put("username", name).put("password", secret), "");
                    runOnUiThread(() -> signedIn(result));
                } catch (Exception failure) {
                    runOnUiThread(() -> {
                        signIn.setEnabled(true);
                        error.setText(errorText(failure));
                        error.setVisibility(View.VISIBLE);
                    });
                }
            }, "sign-in").start();
        });
        setContentView(scroll(page));
    }

    /**
     * Stores the login response and then shows the terms screen. The main screen and polling start
     * only from the terms accept callback.
     */
    private void signedIn(JSONObject result) {
        JSONObject account = result.optJSONObject("account");
        String diagnosticSession = result.optString("diagnostic_session_id");
        // A missing account gives id 0 and an empty name. An absent user or printers value is
        // stored as the text "null", which user() and printers() then parse into an empty object
        // or list.
        session.edit().putString("token", result.optString("token"))
                .putString("diagnostic_session_id", diagnosticSession)
                .putLong("account_id", account == null ? 0 : account.optLong("id"))
                .putString("account_name", account == null ? "" : account.optString("name"))
                .putString("user", String.valueOf(result.optJSONObject("user")))
                .putString("printers", String.valueOf(result.optJSONArray("printers"))).apply();
        Diagnostics.bindServerSession(diagnosticSession);
        // The guard holds only while this terms controller is still current and a session exists.
        // The accept callback ignores the version it receives.
        terms = new ServiceTermsController(historyUi, this, () -> terms != null && signedIn(),
                version -> {
                    terms = null;
                    section = "qr";
                    showMain();
                    // Posted explicitly because poll returned early while terms was set, so no
                    // poll chain is pending.
                    handler.post(poll);
                }, this::signOut);
        setContentView(terms.view());
        terms.load();
    }

    /** The update notice is a notification, which Android 13+ shows only once the user allows them. */
    private void askToNotify() {
        // Skipped when it was already asked, below API 33, or when the permission is already
        // granted. Nothing here handles the request code 1 result.
        if (askedToNotify || android.os.Build.VERSION.SDK_INT < 33 || checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        askedToNotify = true;
        requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    private void signOut() {
        // The token is captured before signedOut clears it, so the logout request still
        // authenticates.
        String token = session.getString("token", "");
        new Thread(() -> {
            try {
                send("POST", "/api/session/logout", new JSONObject(), token);
            } catch (Exception ignored) {
                // The session is dropped on this device either way.
            }
        }, "sign-out").start();
        // The local session ends at once, without waiting for the server to answer.
        signedOut();
    }

    private void signedOut() {
        // Makes repeated calls, such as several 401s arriving together, do nothing after the
        // first.
        if (!signedIn()) return;
        // server_url, standby_url and the language key are kept, so the next sign-in uses the same
        // server and language.
        session.edit().remove("token").remove("diagnostic_session_id").remove("account_id").remove("account_name")
                .remove("user").remove("printers").apply();
        Diagnostics.resetSession();
        if (terms != null) terms.cancel();
        terms = null;
        qr.clear();
        history.reset();
        periods.reset();
        section = "qr";
        qrStatus = "off";
        showSignIn();
    }

    /**
     * Parsed again on each call. Missing or unparseable JSON gives an empty object, so role and
     * permission reads fall back to their defaults.
     */
    private JSONObject user() {
        try {
            return new JSONObject(session.getString("user", "{}"));
        } catch (Exception invalid) {
            return new JSONObject();
        }
    }

    private List<JSONObject> printers() {
        try {
            return list(new JSONArray(session.getString("printers", "[]")));
        } catch (Exception ignored) {
            return new ArrayList<>(); // No printers stored.
        }
    }

    private static List<JSONObject> list(JSONArray array) throws org.json.JSONException {
        List<JSONObject> objects = new ArrayList<>();
        // getJSONObject throws on a non-object element, and printers() then returns an empty list
        // for the whole array.
        for (int i = 0; i < array.length(); i++) objects.add(array.getJSONObject(i));
        return objects;
    }

    private static boolean owner(JSONObject user) {
        return "owner".equals(user.optString("role"));
    }

    /** Whether the user may manage the tables' QR codes while the add-on is in this state. */
    private static boolean export(String status, JSONObject user) {
        return QrRequestRules.canManageCodes(status, user.optBoolean("can_manage_products"), owner(user));
    }

    private long account() {
        return session.getLong("account_id", 0);
    }

    // ---- Main screen ---------------------------------------------------------------------------

    private void showMain() {
        // Rebuilds the whole view tree each time. Tab clicks, poll changes and language changes
        // all simply call it again.
        pageBack = null;
        LinearLayout screen = vertical();
        screen.setBackgroundColor(SUBTLE);
        LinearLayout header = row();
        header.setPadding(dp(16), dp(12), dp(12), dp(12));
        header.setBackgroundColor(SURFACE);
        LinearLayout titles = vertical();
        titles.addView(text(getString(R.string.app_name), 20, INK, true));
        titles.addView(text(session.getString("account_name", ""), 13, MUTED, false));
        header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The bell view is kept so badgeChanged can refresh it; each redraw replaces it.
        bell = qr.bell();
        header.addView(bell, new LinearLayout.LayoutParams(dp(48), dp(48)));
        screen.addView(header);
        LinearLayout tabs = row();
        tabs.setPadding(dp(8), dp(8), dp(8), 0);
        // Each pair is a section key and a label; the labels are passed through UiStrings.
        String[][] sections = {{"qr", "QR"}, {"history", "Ιστορικό"}, {"periods", "Περίοδοι"},
                {"settings", "Ρυθμίσεις"}};
        for (String[] entry : sections) {
            Button tab = button(UiStrings.ui(entry[1]), entry[0].equals(section));
            tab.setPadding(0, 0, 0, 0);
            tab.setSingleLine(true);
            tab.setOnClickListener(view -> {
                if ("history".equals(entry[0])) history.invalidate(); // periods may have been removed meanwhile
                section = entry[0];
                showMain();
            });
            LinearLayout.LayoutParams weighted = new LinearLayout.LayoutParams(0, dp(48), 1);
            weighted.setMargins(dp(4), 0, dp(4), 0);
            tabs.addView(tab, weighted);
        }
        screen.addView(tabs);
        LinearLayout content = vertical();
        content.setPadding(dp(12), dp(12), dp(12), dp(24));
        ScrollView scroll = scroll(content);
        // Zero height with weight 1 makes the scroll area fill the space below the header and
        // tabs.
        screen.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(screen);
        if ("history".equals(section)) history.render(content);
        else if ("periods".equals(section)) periods.render(content);
        else if ("settings".equals(section)) drawSettings(content);
        else drawQr(content);
    }

    private void drawQr(LinearLayout content) {
        LinearLayout card = card();
        card.addView(text(UiStrings.ui("Πρόσθετο παραγγελιών QR"), 17, INK, true), params(0, 6));
        boolean enabled = QrRequestRules.enabled(qrStatus);
        card.addView(text(QrAddonStatus.label(qrStatus), 15, enabled ? ACCENT : MUTED, true), params(0, 4));
        // The remaining count is passed only when it is numeric; a missing value stays null
        // instead of becoming 0.
        Object remaining = addon.opt("remaining_requests");
        for (String[] line : QrAddonStatus.details(qrStatus, addon.optString("ends_at"),
                addon.optString("grace_ends_at"), remaining instanceof Number ? ((Number) remaining).intValue() : null,
                HistoryText.isoDate(System.currentTimeMillis(), java.util.TimeZone.getDefault()))) {
            card.addView(text(line[0] + ": " + line[1], 14, INK, false));
        }
        if (!enabled) {
            card.addView(text(UiStrings.ui("Οι παραγγελίες QR είναι απενεργοποιημένες για αυτόν τον λογαριασμό."),
                    14, MUTED, false), params(6, 0));
        }
        content.addView(card, params(0, 12));
        // Tables are shown only to users that QrRequestRules allows for the current status.
        if (export(qrStatus, user())) qr.showTablesIn(content);
    }

    private void drawSettings(LinearLayout content) {
        LinearLayout language = card();
        language.addView(text(UiStrings.ui("Γλώσσα"), 17, INK, true), params(0, 6));
        RadioGroup choices = new RadioGroup(this);
        String[][] languages = {{"el", "Ελληνικά"}, {"en", "English"}};
        for (String[] entry : languages) {
            RadioButton option = new RadioButton(this);
            option.setText(entry[1]);
            option.setTextColor(INK);
            option.setId(View.generateViewId());
            choices.addView(option);
            // Pre-checks the option that matches the active language.
            if (entry[0].equals(UiStrings.language())) option.setChecked(true);
            option.setOnClickListener(view -> setLanguage(entry[0]));
        }
        language.addView(choices);
        content.addView(language, params(0, 12));

        LinearLayout update = card();
        update.addView(text(UiStrings.ui("Ενημέρωση εφαρμογής"), 17, INK, true), params(0, 6));
        update.addView(text(UiStrings.ui("Τρέχουσα έκδοση: ") + updates.currentVersionName(), 14, INK, false));
        if (updates.hasUpdate()) {
            update.addView(text(UiStrings.ui("Διαθέσιμη έκδοση: ") + updates.availableVersionName(), 14, ACCENT, true));
            if (!updates.releaseNotes().isEmpty()) update.addView(text(updates.releaseNotes(), 14, MUTED, false));
        }
        if (!updates.statusMessage().isEmpty()) {
            update.addView(text(updates.statusMessage(), 14, MUTED, false), params(4, 0));
        }
        Button action = button(UiStrings.ui(updates.hasUpdate() ? "Εγκατάσταση ενημέρωσης" : "Έλεγχος για ενημέρωση"),
                true);
        // Disabled while the update manager is busy. The label and the action switch between
        // installing and checking, depending on whether an update exists.
        action.setEnabled(!updates.isBusy());
        action.setOnClickListener(view -> {
            if (updates.hasUpdate()) updates.beginUpdate();
            else updates.checkForUpdates(true);
        });
        update.addView(action, params(10, 0));
        content.addView(update, params(0, 12));

        LinearLayout account = card();
        account.addView(text(user().optString("name"), 15, INK, true), params(0, 8));
        Button signOut = button(UiStrings.ui("Αποσύνδεση"), false);
        signOut.setOnClickListener(view -> signOut());
        account.addView(signOut);
        content.addView(account);
    }

    private void setLanguage(String language) {
        // Choosing the current language does nothing. Otherwise the language is applied, saved
        // under UiStrings' key, passed to the update manager and the screen redrawn.
        if (language.equals(UiStrings.language())) return;
        UiStrings.setLanguage(language);
        session.edit().putString(UiStrings.LANGUAGE_KEY, language).apply();
        updates.onLanguageChanged();
        showMain();
    }

    /**
     * Cancels any pending run first and stops the chain while paused, signed out or on the terms
     * screen. It reschedules before doing any work, so the five-second cadence continues after
     * failures and while an earlier request is still running, which skips only this round.
     */
    private void poll() {
        handler.removeCallbacks(poll);
        if (!resumed || !signedIn() || terms != null) return;
        handler.postDelayed(poll, POLL_MS);
        if (polling) return;
        polling = true;
        // The account and user are captured on the main thread before the worker reads them.
        long account = account();
        JSONObject user = user();
        new Thread(() -> {
            try {
                JSONObject meta = call("GET", "/api/sync/meta", null);
                JSONObject state = meta.optJSONObject("qr");
                JSONObject addonState = state == null ? new JSONObject() : state;
                String status = addonState.optString("status", "off");
                qr.noteMeta(account, QrRequestRules.enabled(status), user.optBoolean("can_approve"),
                        export(status, user), addonState.optString("requests_revision"));
                Diagnostics.syncCycle(true, null);
                runOnUiThread(() -> {
                    // Compares both the status and the full add-on JSON text. Example: only
                    // remaining_requests falling from 5 to 4 still counts as a change and redraws
                    // the QR tab.
                    boolean changed = !status.equals(qrStatus) || !addonState.toString().equals(addon.toString());
                    qrStatus = status;
                    addon = addonState;
                    // Redraws only on the QR tab with no editor page, no terms screen and a live
                    // session.
                    if (changed && "qr".equals(section) && pageBack == null && terms == null && signedIn()) showMain();
                });
            } catch (Exception failure) {
                Diagnostics.syncCycle(false, failure);
            }
            Diagnostics.flushAsync();
            // Cleared after both success and failure, with diagnostics flushed once per cycle.
            polling = false;
        }, "meta-poll").start();
    }

    // ---- GuestQrController.Host ----------------------------------------------------------------

    @Override
    public boolean admin() {
        // Only the "owner" role counts as admin.
        return owner(user());
    }

    @Override
    public void badgeChanged() {
        if (bell != null) qr.refreshBell(bell);
    }

    @Override
    public void newRequests() {
        toast(UiStrings.ui("Νέο αίτημα από QR τραπεζιού."));
    }

    @Override
    public void accepted(JSONObject response, long account) throws Exception {
        // Drops responses that belong to a different account from the current session. Printers
        // sent in the response take precedence over the stored list.
        if (account != account()) return;
        JSONObject request = response.optJSONObject("request");
        JSONArray named = response.optJSONArray("printers");
        if (request != null) printTicket(request, named == null ? printers() : list(named));
    }

    @Override
    public void recover(JSONObject request, long account) {
        // The account check runs on the UI thread so it sees the session as it is when the dialog
        // would appear.
        runOnUiThread(() -> {
            if (account != account() || isFinishing()) return;
            new AlertDialog.Builder(this)
                    .setTitle(UiStrings.ui("Έλεγχος εκτύπωσης"))
                    .setMessage(UiStrings.ui("Τυπώθηκε το δελτίο για το τραπέζι ") + request.optString("table_label")
                            + UiStrings.ui("; Αν όχι, τυπώστε το ξανά."))
                    .setPositiveButton(UiStrings.ui("Νέα εκτύπωση"), (dialog, which) -> background(() ->
                            printTicket(request, printers())))
                    .setNeutralButton(UiStrings.ui("Τυπώθηκε"), (dialog, which) -> background(() ->
                            call("POST", printPath(request), new JSONObject().put("confirmed", true))))
                    .setNegativeButton(UiStrings.ui("Άκυρο"), null)
                    .show();
        });
    }

    @Override
    public void openEnglishMenu() {
        runOnUiThread(() -> new GuestMenuEditor(menuUi, this).open());
    }

    /**
     * Like Runnable but allowed to throw, so background() can route any failure to a toast.
     */
    private interface Job {
        void run() throws Exception;
    }

    /**
     * On success it posts a poll so the new state appears promptly; any exception becomes a toast
     * built from errorText.
     */
    private void background(Job job) {
        new Thread(() -> {
            try {
                job.run();
                handler.post(poll);
            } catch (Exception failure) {
                runOnUiThread(() -> toast(errorText(failure)));
            }
        }, "qr-print").start();
    }

    /**
     * Renders the ticket once and sends the same bitmap to each printer in turn, recording an
     * outcome for each one. An IOException from one printer does not stop the others. Example: two
     * printers where the second refuses the connection give "printed" and "failed". A
     * DeliveryException flagged outcomeUnknown gives "unknown". All outcomes go in one POST.
     */
    private void printTicket(JSONObject request, List<JSONObject> printers) throws Exception {
        Bitmap ticket = new TicketRenderer().render(orderTicket(request));
        JSONArray deliveries = new JSONArray();
        EscPosPrinter printer = new EscPosPrinter();
        for (JSONObject target : printers) {
            JSONObject delivery = new JSONObject().put("printer_id", target.optLong("id"))
                    .put("printer", target.optString("name"));
            try {
                // The port defaults to 9100 when a printer has none.
                printer.printBitmap(target.optString("host"), target.optInt("port", 9100), ticket);
                delivery.put("outcome", "printed");
            } catch (IOException failure) {
                boolean unknown = failure instanceof EscPosPrinter.DeliveryException
                        && ((EscPosPrinter.DeliveryException) failure).outcomeUnknown;
                delivery.put("outcome", unknown ? "unknown" : "failed").put("error", String.valueOf(failure.getMessage()));
            }
            deliveries.put(delivery);
        }
        // With no printers, the POST still carries an empty deliveries array.
        call("POST", printPath(request), new JSONObject().put("deliveries", deliveries));
    }

    /** Where a ticket's print outcome is reported. */
    private static String printPath(JSONObject request) {
        // The id is URI-encoded so it stays a single path segment.
        return "/api/guest/requests/" + Uri.encode(request.optString("id")) + "/print";
    }

    static OrderTicket orderTicket(JSONObject request) {
        List<OrderItem> items = new ArrayList<>();
        JSONArray lines = request.optJSONArray("lines");
        // A missing lines array gives a ticket with no items, and non-object entries are skipped.
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line == null) continue;
            String name = line.optString("name");
            // Example: name "Coffee" with variation "Large" becomes "Coffee · Large".
            if (!line.optString("variation").isEmpty()) name += " · " + line.optString("variation");
            List<String> notes = new ArrayList<>();
            for (String kind : new String[] {"extras", "without"}) {
                JSONArray choices = line.optJSONArray(kind);
                if (choices == null || choices.length() == 0) continue;
                // Example: extras ["milk", "sugar"] become "+ milk, sugar"; "without" choices are
                // listed the same way after their own prefix.
                StringBuilder text = new StringBuilder("extras".equals(kind) ? "+ " : "Χωρίς: ");
                for (int j = 0; j < choices.length(); j++) text.append(j > 0 ? ", " : "").append(choices.optString(j));
                notes.add(text.toString());
            }
            JSONObject counters = line.optJSONObject("counters");
            // Example: {"shot": 2} adds the note "2× shot", in the order the JSON object yields
            // its keys.
            for (Iterator<String> keys = counters == null ? null : counters.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                notes.add(counters.optInt(key) + "× " + key);
            }
            if (!line.optString("note").isEmpty()) notes.add(line.optString("note"));
            // Quantity defaults to 1, unit price to 0 and product id to -1 when absent; the notes
            // are joined with " · ".
            items.add(new OrderItem(line.optInt("quantity", 1), name, String.join(" · ", notes), line.optDouble("unit_price", 0),
                    line.optLong("product_id", -1)));
        }
        return new OrderTicket(request.optString("table_label"), "QR", request.optString("note"),
                request.optInt("number"), items);
    }

    // ---- Sales period report -------------------------------------------------------------------

    private void showSalesPeriodReport(JSONObject report) {
        // Shows a preview of the report followed by a printer picker.
        OrderTicket ticket = ReportTicketFactory.ticket(HistoryReport.fromJson(report));
        LinearLayout body = vertical();
        body.setPadding(dp(20), dp(8), dp(20), dp(8));
        body.addView(text(ticket.generalNotes, 14, MUTED, false), params(0, 8));
        String category = null;
        for (OrderItem item : ticket.items) {
            // A heading is added whenever the category differs from the previous item's, so items
            // of one category that are not adjacent get the heading again.
            if (!item.categoryName.equals(category)) {
                category = item.categoryName;
                body.addView(text(category, 15, INK, true), params(8, 2));
            }
            // Shows the line total only when it exists and is positive; otherwise the item's notes
            // take its place.
            String amount = item.hasLineTotal && item.lineTotal > 0 ? HistoryText.money(item.lineTotal) : item.notes;
            body.addView(text(item.quantity + "× " + item.name + (amount.isEmpty() ? "" : "  " + amount), 14, INK,
                    false));
        }
        body.addView(text(UiStrings.ui("Σύνολο: ") + HistoryText.money(ticket.total), 16, INK, true), params(10, 4));
        for (String note : ticket.noteLines) body.addView(text(note, 13, MUTED, false));
        List<JSONObject> printers = printers();
        List<String> names = new ArrayList<>();
        for (JSONObject printer : printers) names.add(printer.optString("name"));
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, names));
        body.addView(text(UiStrings.ui("Εκτυπωτής"), 14, MUTED, false), params(12, 0));
        body.addView(spinner);
        // The positive button gets no listener here. It is wired after the dialog is shown, so a
        // print click does not dismiss the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(ticket.title)
                .setView(scroll(body))
                .setPositiveButton(UiStrings.ui("Εκτύπωση"), null)
                .setNegativeButton(UiStrings.ui("Κλείσιμο"), null)
                .create();
        dialog.setOnShowListener(new SalesPeriodReportShowListener(this, dialog, printers, report, spinner));
        dialog.show();
    }

    /**
     * Runs from the show listener, which is when getButton returns the real button.
     */
    void onSalesPeriodReportShown(AlertDialog dialog,
            List<JSONObject> printers, JSONObject report, Spinner spinner, DialogInterface shown) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            int chosen = spinner.getSelectedItemPosition();
            // Covers having no printers and a spinner with no selection, which reports position
            // -1.
            if (printers.isEmpty() || chosen < 0) {
                toast(UiStrings.ui("Δεν υπάρχει εκτυπωτής για την αναφορά."));
                return;
            }
            JSONObject printer = printers.get(chosen);
            // Disabled while printing and re-enabled once an outcome is known, whether printed or
            // failed.
            view.setEnabled(false);
            new Thread(() -> {
                String outcome;
                try {
                    // The ticket is rebuilt from the report JSON and rendered with its own 80 mm
                    // options, separately from the preview.
                    Bitmap ticket = new TicketRenderer().render(ReportTicketFactory.ticket(HistoryReport.fromJson(report)),
                            new TicketRenderer.Options(TicketRenderer.WIDTH_80MM, 1f, 1f, 26, true, true, false, false, true, false, true, true,
                                    true, true, true, true, true, "", UiStrings.ui("Ώρα"), "", "",
                                    UiStrings.ui("Σύνολο"), UiStrings.ui("ΤΕΛΟΣ"), "  - ", "", "{qty}x {name}", ""));
                    new EscPosPrinter().printBitmap(printer.optString("host"), printer.optInt("port", 9100), ticket);
                    outcome = UiStrings.ui("Η αναφορά τυπώθηκε.");
                } catch (Exception failure) {
                    // Any exception, including one from rendering, becomes this message with its
                    // text appended.
                    outcome = UiStrings.ui("Ο εκτυπωτής δεν απάντησε: ") + failure.getMessage();
                }
                String text = outcome;
                runOnUiThread(() -> {
                    view.setEnabled(true);
                    toast(text);
                });
            }, "report-print").start();
        });
    }

    // ---- Shared view helpers (one palette) -----------------------------------------------------

    int dp(int value) {
        // Example: at density 2.0, dp(12) gives 24 px; results are rounded to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private TextView text(String value, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private Button button(String label, boolean primary) {
        Button view = new Button(this);
        view.setText(label);
        view.setAllCaps(false);
        view.setTextColor(primary ? Color.WHITE : INK);
        // Primary buttons have a white label on an accent fill; secondary buttons have ink text on
        // a surface fill with a border.
        view.setBackground(panel(primary ? ACCENT : SURFACE, primary ? ACCENT : BORDER, 8));
        view.setMinHeight(dp(44));
        return view;
    }

    private EditText input(String hint, int inputType) {
        EditText view = new EditText(this);
        view.setHint(hint);
        // Single-line unless the type is exactly multi-line text; the password type, for example,
        // stays single-line.
        view.setSingleLine(inputType != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE));
        view.setInputType(inputType);
        view.setTextColor(INK);
        return view;
    }

    private Drawable panel(int color, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setStroke(dp(1), stroke);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    private LinearLayout card() {
        LinearLayout layout = vertical();
        layout.setPadding(dp(16), dp(14), dp(16), dp(14));
        layout.setBackground(panel(SURFACE, BORDER, 12));
        return layout;
    }

    private LinearLayout.LayoutParams params(int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(topDp), 0, dp(bottomDp));
        return params;
    }

    private ScrollView scroll(View child) {
        ScrollView scroll = new ScrollView(this);
        // Lets short content stretch to fill the viewport.
        scroll.setFillViewport(true);
        scroll.addView(child);
        return scroll;
    }

    /** SavedHistoryController.Ui (history, periods, terms): fullWidthParams takes the bottom margin. */
    private final class HistoryUi implements SavedHistoryController.Ui {
        public Context context() { return MainActivity.this; }
        public boolean allowed() { return signedIn() && !isFinishing(); }
        public void runOnUiThread(Runnable task) { MainActivity.this.runOnUiThread(task); }
        public String errorText(Exception exception) { return MainActivity.this.errorText(exception); }
        public void toast(String text) { MainActivity.this.toast(text); }
        public int dp(int value) { return MainActivity.this.dp(value); }
        public int surfaceColor() { return SURFACE; }
        public int subtleSurfaceColor() { return SUBTLE; }
        public int primaryColor() { return ACCENT; }
        public int textColor() { return INK; }
        public int mutedColor() { return MUTED; }
        public int borderColor() { return BORDER; }
        public int dangerColor() { return DANGER; }
        public int onColor(int color) {
            // Weighs the channels 299/587/114, with a threshold of 150,000 out of a maximum of
            // 255,000. Example: ACCENT (15, 118, 110) gives 86,291, so the text is white; white
            // gives 255,000, so the text is ink.
            return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 150_000 ? INK : Color.WHITE;
        }
        /**
         * Dialogs may use up to three quarters of the screen height.
         */
        public int dialogMaxHeight() { return getResources().getDisplayMetrics().heightPixels * 3 / 4; }
        public boolean expandedByDefault() { return false; }
        public String itemName(String name) { return name; }
        public String extrasText(String extras) { return extras; }
        public Drawable panel(int color, int stroke, int radius) { return MainActivity.this.panel(color, stroke, radius); }
        public void textSize(TextView view, float sp) { view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); }
        /**
         * Sets the maximum size and one line; the text is not shrunk to fit.
         */
        public void autoFit(TextView view, float maximumSp) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, maximumSp);
            view.setMaxLines(1);
        }
        public TextView small(String text) { return text(text, 14, INK, false); }
        public TextView sectionTitle(String text) { return text(text, 17, INK, true); }
        public TextView empty(String text) { return text(text, 14, MUTED, false); }
        public Button primaryButton(String text) { return button(text, true); }
        public Button secondaryButton(String text) { return button(text, false); }
        public LinearLayout vertical() { return MainActivity.this.vertical(); }
        public LinearLayout row() { return MainActivity.this.row(); }
        public LinearLayout.LayoutParams fullWidthParams(int bottomDp) { return params(0, bottomDp); }
        public LinearLayout.LayoutParams weightedParams(int rightDp) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(0, 0, dp(rightDp), 0);
            return params;
        }
        public LinearLayout card() { return MainActivity.this.card(); }
        public void styleDialog(AlertDialog dialog) {
            // The background is applied only when the dialog has a window.
            if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(panel(SURFACE, BORDER, 12));
        }
        public AlertDialog.Builder dialog() { return new AlertDialog.Builder(MainActivity.this); }
        public void showReport(JSONObject report) { showSalesPeriodReport(report); }
    }

    /** GuestMenuEditor.Ui (English menu, full screen): fullWidthParams takes the top margin. */
    private final class MenuUi implements GuestMenuEditor.Ui {
        /**
         * The menu editor is open only to a signed-in owner.
         */
        public boolean allowed() { return signedIn() && admin(); }
        public void exit() {
            section = "qr";
            showMain();
        }
        public void toast(String message) { MainActivity.this.toast(message); }
        public void runOnUiThread(Runnable action) { MainActivity.this.runOnUiThread(action); }
        public String errorText(Exception error) { return MainActivity.this.errorText(error); }
        public void confirm(String title, String message, String confirm, Runnable confirmed) {
            new AlertDialog.Builder(MainActivity.this).setTitle(title).setMessage(message)
                    .setPositiveButton(confirm, (dialog, which) -> confirmed.run())
                    .setNegativeButton(UiStrings.ui("Άκυρο"), null).show();
        }
        /**
         * Sets pageBack, so the system back key and this back button run the same action, and
         * redraws from the poll and update listener stay off while the page is shown.
         */
        public LinearLayout page(String title, String subtitle, String backLabel, Runnable back) {
            LinearLayout page = MainActivity.this.vertical();
            page.setPadding(dp(16), dp(12), dp(16), dp(24));
            page.setBackgroundColor(SUBTLE);
            Button backButton = button("‹ " + backLabel, false);
            backButton.setOnClickListener(view -> back.run());
            page.addView(backButton, params(0, 12));
            page.addView(text(title, 22, INK, true));
            page.addView(text(subtitle, 14, MUTED, false), params(0, 12));
            pageBack = back;
            setContentView(scroll(page));
            return page;
        }
        public LinearLayout card() { return MainActivity.this.card(); }
        public LinearLayout vertical() { return MainActivity.this.vertical(); }
        public TextView label(String text) { return text(text, 15, INK, true); }
        public TextView small(String text) { return text(text, 14, INK, false); }
        public TextView empty(String text) { return text(text, 14, MUTED, false); }
        public EditText input(String hint, int inputType) { return MainActivity.this.input(hint, inputType); }
        public Button primaryButton(String text) { return button(text, true); }
        public Button secondaryButton(String text) { return button(text, false); }
        /**
         * Same as a secondary button but with a 36 dp minimum height instead of 44.
         */
        public Button compactButton(String text) {
            Button view = button(text, false);
            view.setMinHeight(dp(36));
            return view;
        }
        public LinearLayout.LayoutParams fullWidthParams(int topDp) { return params(topDp, 0); }
        public int dp(int value) { return MainActivity.this.dp(value); }
        public int textColor() { return INK; }
        public int warningColor() { return WARNING; }
        public int dangerColor() { return DANGER; }
    }
}
