/*
 * Runs the staff side of guest QR ordering. It keeps a per-account cache of guest requests fetched
 * from the server, shows them behind a bell icon with a count badge, sends staff actions back, and
 * claims print tickets that QrRequestRules allows. Callers pass account metadata to noteMeta or
 * noteGate; these reset all state when the account changes, and noteMeta starts refresh when the
 * revision has moved, which in turn runs claimAutomaticTickets. Each Host.request call runs on a
 * worker thread, captures the account first and drops its result if the account changed meanwhile,
 * while views are built on the UI thread. A second area builds the table QR screen: status and
 * admin setting cards, a filterable gallery of per-table codes, and PNG or ZIP export that is
 * finished in onResult through the system document picker.
 */
package com.seltezo.orderprinter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cache state and the fetch, claim and action guards are read and written under this object's lock
 * or through volatile fields. View fields are handled in click handlers and runOnUiThread blocks.
 */
final class GuestQrController {
    /**
     * Callbacks into the owning screen. request is the single channel to the server, and every
     * other callback lets the owner react to what this controller decides.
     */
    interface Host {
        /**
         * Returns the parsed JSON reply. A thrown exception is caught by each caller, which shows
         * its message as a toast or falls back to a retry view.
         */
        JSONObject request(String method, String path, JSONObject body) throws Exception;
        boolean admin();
        void badgeChanged();
        void newRequests();
        /**
         * Receives the server reply for a manual accept that was not deduplicated, and for a
         * successful automatic ticket claim. It also gets the account that was current when the
         * call started.
         */
        void accepted(JSONObject response, long account) throws Exception;
        /**
         * Called from a worker thread when staff tap "Check printing" on a request with a print
         * notice. The queue dialog is dismissed first.
         */
        void recover(JSONObject response, long account) throws Exception;

        /**
         * No-op by default. Callers set size and color before this hook, so an override can
         * restyle the view last.
         */
        default void themeText(TextView view, float sp) {
        }

        /**
         * A null result makes button() build a plain Button with ink text and a 48 dp minimum
         * height.
         */
        default Button themedButton(String label, boolean destructive) {
            return null;
        }

        /**
         * A null result makes dialog() fall back to a stock AlertDialog.Builder on the activity.
         */
        default AlertDialog.Builder themedDialog() {
            return null;
        }

        /**
         * Forms the middle part of the SharedPreferences key for cleared request ids (see
         * clearedKey), so different scopes keep separate cleared sets for the same account.
         */
        default String notificationScope() {
            return "";
        }

        /**
         * Posted to the UI thread after a "complete" action on a bill request succeeds, and only
         * when the account has not changed.
         */
        default void billCompleted(String table) {
        }

        /**
         * Called from the English-menu card right after the tables dialog is dismissed.
         */
        void openEnglishMenu();
    }

    /**
     * Request code passed to startActivityForResult for the create-document picker. onResult uses
     * it to recognise its own results.
     */
    static final int SAVE_CARD = 8711;
    /**
     * SharedPreferences file that holds, per scope and account, the JSON array of request ids the
     * staff cleared from the queue.
     */
    private static final String CLEARED_PREFS = "easyorders_qr_notifications";
    private final Activity activity;
    private final Host host;
    /**
     * Palette colors. Views already built keep the colors they were created with, but the bell
     * reads these fields again on each draw.
     */
    private int ink;
    private int muted;
    private int surface;
    private int border;
    private int accent;
    private int warning;
    /**
     * -1 means no account. Background tasks capture this value before their network call and
     * compare it afterwards, so work from a previous account is dropped.
     */
    private volatile long account = -1L;
    /**
     * Server-side gates: enabled turns the feature on, approve means staff must accept QR orders,
     * and export allows table code listing and saving.
     */
    private volatile boolean enabled;
    private volatile boolean approve;
    private volatile boolean export;
    /**
     * This class only replaces the whole array and never edits it in place, so a reader that
     * copies the reference gets a stable snapshot.
     */
    private volatile JSONArray requests = new JSONArray();
    /**
     * Revision string of the last list stored. noteMeta compares it with the incoming revision to
     * decide whether to fetch again.
     */
    private String listedRevision = "";
    /**
     * Re-entry guards: at most one list fetch, one claim pass and one staff action run at a time.
     * Each is set and cleared under the lock.
     */
    private boolean fetching;
    private boolean claiming;
    private boolean acting;
    /**
     * Ids from the last fetch that were pending or accepted by the system. A later fetch compares
     * against this set to detect newly arrived requests.
     */
    private final Set<String> pendingIds = new HashSet<>();
    /**
     * Ids whose ticket this device claimed successfully. Such ids are never claimed again until
     * clear() resets the set.
     */
    private final Set<String> queuedTickets = new HashSet<>();
    /**
     * Per id, the SystemClock.elapsedRealtime() time before which no new claim attempt is made.
     */
    private final Map<String, Long> claimAfter = new HashMap<>();
    /**
     * False until the first successful fetch for the account. It suppresses the arrival alert on
     * that first load and guards pruning of cleared ids.
     */
    private boolean baseline;
    /**
     * Badge count last announced. publishBadge posts a callback only when the count differs from
     * this value.
     */
    private int lastBadgeCount;
    /**
     * The server clock from the last list, paired with the elapsedRealtime() value at receipt.
     * Together they estimate the current server time without trusting the device's wall clock.
     */
    private volatile long serverTime;
    private volatile long receivedAt;
    /**
     * Temporary export file waiting for the document picker. clear(), a newer export, or onResult
     * deletes it.
     */
    private File preparedExport;
    /**
     * The queue dialog and its content column. queueBody is set to null on dismiss, which turns
     * later renderQueue calls into no-ops.
     */
    private AlertDialog queueDialog;
    private LinearLayout queueBody;
    /**
     * Kept so clear() and the English-menu button can dismiss the tables dialog.
     */
    private AlertDialog tablesDialog;
    /**
     * The open page picker. Kept so that opening a new one dismisses the old one, and so clear()
     * can close it.
     */
    private AlertDialog pagesDialog;

    GuestQrController(Activity activity, Host host, int ink, int muted, int surface, int border, int accent, int warning) {
        this.activity = activity;
        this.host = host;
        this.ink = ink;
        this.muted = muted;
        this.surface = surface;
        this.border = border;
        this.accent = accent;
        this.warning = warning;
    }

    /**
     * Only future views and bell redraws pick up the new colors. Open dialogs and cards keep the
     * old palette until they are rebuilt.
     */
    void updatePalette(int ink, int muted, int surface, int border, int accent, int warning) {
        this.ink = ink;
        this.muted = muted;
        this.surface = surface;
        this.border = border;
        this.accent = accent;
        this.warning = warning;
    }

    /**
     * Returns english only when UiStrings reports "en"; any other language code gets the Greek
     * text.
     */
    static String localize(String greek, String english) {
        return "en".equals(UiStrings.language()) ? english : greek;
    }

    /**
     * Converts dp to pixels with rounding. At density 1.5, dp(1) = round(1.5) = 2 px and dp(6) = 9
     * px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Resets all per-account state. The approve and export flags are left alone, because callers
     * set them right after. It may run on a worker thread from noteMeta, which is why dismissing
     * the dialogs is posted to the UI thread.
     */
    synchronized void clear() {
        account = -1L;
        enabled = false;
        requests = new JSONArray();
        listedRevision = "";
        pendingIds.clear();
        baseline = false;
        lastBadgeCount = 0;
        queuedTickets.clear();
        claimAfter.clear();
        // A pending export belongs to the old account, so the file is deleted rather than offered
        // to the picker later.
        if (preparedExport != null) {
            preparedExport.delete();
            preparedExport = null;
        }
        // Dismissing queueDialog fires its dismiss listener, which sets queueBody to null and
        // stops further queue rendering.
        activity.runOnUiThread(() -> {
            if (queueDialog != null) queueDialog.dismiss();
            if (tablesDialog != null) tablesDialog.dismiss();
            if (pagesDialog != null) {
                pagesDialog.dismiss();
                pagesDialog = null;
            }
        });
    }

    /**
     * Entry point for each metadata update. host.request runs on the calling thread here, so the
     * caller must not be the UI thread. The lock covers only the state update; the fetch or claim
     * pass runs after it is released.
     */
    void noteMeta(long account, boolean enabled, boolean approve, boolean export, String revision)
            throws Exception {
        boolean refresh;
        synchronized (this) {
            // clear() resets account and enabled, so the new account and the flags must be
            // assigned after it, never before.
            if (this.account != account) {
                clear();
                this.account = account;
            }
            this.enabled = enabled;
            this.approve = approve;
            this.export = export;
            // When the feature is off, the cache is wiped but the account is kept, so re-enabling
            // later does not count as an account switch.
            if (!enabled) {
                boolean hadRequests = requests.length() > 0;
                clear();
                this.account = account;
                // Only needed when something was listed, so the host redraws its badge down to
                // zero.
                if (hadRequests) activity.runOnUiThread(host::badgeChanged);
                return;
            }
            publishBadge();
            // Example: with a baseline and listedRevision "r5", incoming "r6" triggers a fetch,
            // while incoming "r5" only runs the claim pass over the cached list.
            refresh = !baseline || !listedRevision.equals(revision);
        }
        if (refresh) refresh(revision);
        else claimAutomaticTickets();
    }

    /**
     * Same account and flag handling as noteMeta, but it never fetches, claims or updates the
     * badge.
     */
    synchronized void noteGate(long account, boolean enabled, boolean approve, boolean export) {
        if (this.account != account) {
            clear();
            this.account = account;
        }
        this.enabled = enabled;
        this.approve = approve;
        this.export = export;
    }

    /**
     * Fetches the full request list, stores it and announces changes. The revision argument is
     * used only when the reply has none. A second call while one is in flight returns at once, and
     * the finally block always clears the flag.
     */
    private void refresh(String revision) throws Exception {
        long expected;
        synchronized (this) {
            // Captures the account under the lock, so the check after the network call can tell if
            // a switch happened during the fetch.
            if (fetching || !enabled) return;
            fetching = true;
            expected = account;
        }
        try {
            // Runs without the lock so that a slow reply does not block other threads calling
            // synchronized methods.
            JSONObject response = host.request("GET", "/api/guest/requests", null);
            JSONArray rows = response.optJSONArray("requests");
            if (rows == null) rows = new JSONArray();
            Set<String> ids = new HashSet<>();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject request = rows.optJSONObject(i);
                // Requests accepted automatically (accepted_by "system", status "accepted") are
                // tracked too, so they raise the new-request alert like pending ones.
                if (request != null && (pending(request)
                        || "system".equals(request.optString("accepted_by"))
                        && "accepted".equals(request.optString("status")))) {
                    ids.add(request.optString("id"));
                }
            }
            count();
            boolean arrived;
            synchronized (this) {
                // A reply for a previous account, or one that arrives after the feature was turned
                // off, is thrown away without touching the cache.
                if (expected != account || !enabled) return;
                arrived = false;
                // Only a set difference counts as an arrival: an id seen in the previous fetch
                // never alerts again. On the first load the loop is skipped, so no alert fires.
                if (baseline) {
                    for (String id : ids) if (!pendingIds.contains(id)) {
                        arrived = true;
                        break;
                    }
                }
                requests = rows;
                // A missing server_time falls back to the device clock. receivedAt anchors the
                // elapsed time used by the serverNow estimates.
                serverTime = response.optLong("server_time", System.currentTimeMillis());
                receivedAt = SystemClock.elapsedRealtime();
                pendingIds.clear();
                pendingIds.addAll(ids);
                baseline = true;
                // Example: when showQueue calls refresh("") and the reply has no revision, "" is
                // stored, and the next noteMeta with a real revision fetches again.
                listedRevision = response.optString("revision", revision);
            }
            boolean shouldAlert = arrived;
            // The account and enabled flag are checked again on the UI thread, because a switch
            // can land between the post and its run.
            activity.runOnUiThread(() -> {
                if (expected != account || !enabled) return;
                if (shouldAlert) host.newRequests();
                publishBadge();
                if (queueDialog != null && queueDialog.isShowing()) renderQueue();
            });
            // Runs after every stored list, so tickets that newly qualify are claimed without
            // waiting for the next noteMeta.
            claimAutomaticTickets();
        } finally {
            synchronized (this) {
                fetching = false;
            }
        }
    }

    /**
     * Walks the cached list and claims print tickets that QrRequestRules.claimAutomatic allows.
     * Each claim is a blocking POST. A per-id back-off prevents repeated claims of the same
     * ticket, and a failed claim is swallowed, leaving its back-off in place.
     */
    private void claimAutomaticTickets() {
        long expected;
        JSONArray rows;
        long serverNow;
        synchronized (this) {
            if (claiming || !enabled) return;
            claiming = true;
            expected = account;
            rows = requests;
            // Server time is estimated as serverTime plus the time elapsed since receipt, floored
            // at zero. Example: server_time 1,000,000 received at elapsed 50,000 and now at 53,000
            // gives 1,003,000.
            serverNow = serverTime + Math.max(0, SystemClock.elapsedRealtime() - receivedAt);
        }
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject request = rows.optJSONObject(i);
                if (request == null) continue;
                JSONObject ticket = request.optJSONObject("print");
                // The rules receive who accepted the request, its kind and status, the ticket
                // state, and claim_until compared with the estimated server time.
                if (ticket == null || !QrRequestRules.claimAutomatic(request.optString("accepted_by"),
                        request.optString("kind"), request.optString("status"),
                        ticket.optString("state"), ticket.optLong("claim_until"), serverNow)) {
                    continue;
                }
                String id = request.optString("id");
                synchronized (this) {
                    if (expected != account || !enabled) return;
                    Long retryAt = claimAfter.get(id);
                    // Skips tickets this device has already queued and ids whose retry time has
                    // not come yet.
                    if (queuedTickets.contains(id)
                            || retryAt != null && retryAt > SystemClock.elapsedRealtime()) continue;
                    // The 15 s back-off is stored before the POST, so a slow or failing claim
                    // still blocks immediate retries from overlapping passes.
                    claimAfter.put(id, SystemClock.elapsedRealtime() + 15_000L);
                }
                try {
                    // The id is URI-encoded because it becomes a path segment.
                    JSONObject claim = host.request("POST",
                            "/api/guest/requests/" + Uri.encode(id) + "/ticket", new JSONObject());
                    if (expected != account || !enabled) return;
                    // host.accepted runs first; the id is marked queued afterwards, and only if
                    // the account has not changed meanwhile.
                    if (claim.optBoolean("claimed")) {
                        host.accepted(claim, expected);
                        synchronized (this) {
                            if (expected == account) queuedTickets.add(id);
                        }
                    } else if (claim.optLong("claim_expires_at") > serverNow) {
                        synchronized (this) {
                            if (expected == account) claimAfter.put(id, SystemClock.elapsedRealtime()
                                    + claim.optLong("claim_expires_at") - serverNow);
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        } finally {
            // Always released, including after an early return on an account switch, so the next
            // pass can run.
            synchronized (this) {
                claiming = false;
            }
        }
    }

    /**
     * Pending-ness depends on the current approve flag, so flipping approval changes the count and
     * badge without a refetch.
     */
    private boolean pending(JSONObject request) {
        return QrRequestRules.pending(request.optString("kind"), request.optString("status"), approve);
    }

    /**
     * Recounts and, when the count changed, posts badgeChanged to the UI thread and re-renders an
     * open queue. Equal counts post nothing, even if the rows changed.
     */
    private synchronized void publishBadge() {
        int visible = count();
        if (visible == lastBadgeCount) return;
        lastBadgeCount = visible;
        long expected = account;
        activity.runOnUiThread(() -> {
            if (expected == account) {
                host.badgeChanged();
                if (queueDialog != null && queueDialog.isShowing()) renderQueue();
            }
        });
    }

    /**
     * Only accepted requests with a print ticket qualify. The ticket state and accepted_at are
     * judged against the same estimated server time used for claims.
     */
    private boolean printNotice(JSONObject request) {
        JSONObject ticket = request.optJSONObject("print");
        if (ticket == null || !"accepted".equals(request.optString("status"))) return false;
        long serverNow = serverTime + Math.max(0, SystemClock.elapsedRealtime() - receivedAt);
        return QrRequestRules.printNotice(ticket.optString("state"), ticket.optLong("accepted_at"),
                serverNow);
    }

    /**
     * Number shown on the badge: rows that are pending or need printing attention. Always 0 while
     * disabled. It reads a snapshot of the requests reference, not the lock.
     */
    int count() {
        if (!enabled) return 0;
        int count = 0;
        JSONArray rows = requests;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject request = rows.optJSONObject(i);
            if (request != null && (pending(request) || printNotice(request))) count += 1;
        }
        return count;
    }

    /**
     * Builds a self-drawing bell: a bordered rounded square, a stroked bell outline in the ink
     * color, and an accent badge with the count when it is above zero. A tap opens the queue.
     */
    View bell() {
        View icon = new View(activity) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                float w = getWidth();
                float h = getHeight();
                paint.setColor(surface);
                paint.setStyle(Paint.Style.FILL);
                // The fill and then an inset stroke, both with 6 dp corners. Offsetting the stroke
                // by 1 px keeps it inside the view bounds.
                canvas.drawRoundRect(0, 0, w, h, dp(6), dp(6), paint);
                paint.setColor(border);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                canvas.drawRoundRect(1, 1, w - 1, h - 1, dp(6), dp(6), paint);
                canvas.save();
                // The bell glyph spans about 20 by 22 dp from its own origin, so shifting by half
                // of that centres it in the view.
                canvas.translate(w / 2 - dp(10), h / 2 - dp(11));
                paint.setColor(ink);
                paint.setStrokeWidth(dp(2));
                Path bell = new Path();
                bell.moveTo(dp(2), dp(16));
                bell.lineTo(dp(5), dp(12));
                bell.lineTo(dp(5), dp(7));
                bell.cubicTo(dp(5), 0, dp(15), 0, dp(15), dp(7));
                bell.lineTo(dp(15), dp(12));
                bell.lineTo(dp(18), dp(16));
                bell.close();
                canvas.drawPath(bell, paint);
                canvas.drawArc(dp(7), dp(17), dp(13), dp(22), 0, 180, false, paint);
                canvas.restore();
                // count() is computed at draw time, so an invalidate is enough to update the
                // badge.
                if (count() > 0) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(accent);
                    canvas.drawCircle(w - dp(10), dp(10), dp(9), paint);
                    paint.setColor(Color.WHITE);
                    paint.setTypeface(Typeface.DEFAULT_BOLD);
                    paint.setTextSize(dp(10));
                    paint.setTextAlign(Paint.Align.CENTER);
                    // Counts above nine show as "9+" so the text fits the 9 dp badge circle.
                    // Example: 12 pending becomes "9+", 4 stays "4".
                    canvas.drawText(count() > 9 ? "9+" : String.valueOf(count()), w - dp(10),
                            dp(13), paint);
                }
            }
        };
        refreshBell(icon);
        icon.setOnClickListener(v -> showQueue());
        return icon;
    }

    /**
     * Updates the spoken label with the current count and forces a redraw. The host calls this
     * after badgeChanged.
     */
    void refreshBell(View icon) {
        icon.setContentDescription(localize("Ειδοποιήσεις", "Notifications") + " · " + count());
        icon.invalidate();
    }

    private LinearLayout column() {
        LinearLayout out = new LinearLayout(activity);
        out.setOrientation(LinearLayout.VERTICAL);
        out.setPadding(dp(16), dp(10), dp(16), dp(12));
        return out;
    }

    /**
     * Body text view: 17 sp and bold when strong, else 15 sp. themeText runs before the bold
     * typeface is applied.
     */
    private TextView text(String value, boolean strong) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(ink);
        view.setTextSize(strong ? 17 : 15);
        host.themeText(view, strong ? 17f : 15f);
        view.setPadding(0, dp(3), 0, dp(5));
        if (strong) view.setTypeface(view.getTypeface(), Typeface.BOLD);
        return view;
    }

    private Button button(String label, Runnable action) {
        return button(label, false, action);
    }

    /**
     * Every button gets full-width layout params and the click action, whether the host themed it
     * or the fallback built it.
     */
    private Button button(String label, boolean destructive, Runnable action) {
        Button view = host.themedButton(label, destructive);
        if (view == null) {
            view = new Button(activity);
            view.setText(label);
            view.setAllCaps(false);
            view.setTextColor(ink);
            view.setMinHeight(dp(48));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(3), 0, dp(3));
        view.setLayoutParams(params);
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * Prefers the host's themed builder and falls back to the stock one.
     */
    private AlertDialog.Builder dialog() {
        AlertDialog.Builder builder = host.themedDialog();
        return builder != null ? builder : new AlertDialog.Builder(activity);
    }

    /**
     * Shows the cached list at once, then fetches a fresh copy on a background thread. refresh
     * re-renders the open dialog when the reply arrives.
     */
    private void showQueue() {
        queueBody = column();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(queueBody);
        queueDialog = dialog()
                .setTitle(localize("Ειδοποιήσεις", "Notifications"))
                .setView(scroll)
                .setNegativeButton(localize("Κλείσιμο", "Close"), null)
                .setOnDismissListener(dialog -> queueBody = null)
                .show();
        // Renders before the fetch, so an empty cache shows "No requests." until the reply lands.
        renderQueue();
        // Passing "" marks no known revision, so the fetch always runs unless another fetch is
        // already in flight.
        new Thread(() -> {
            try {
                refresh("");
            } catch (Exception e) {
                message(e.getMessage());
            }
        }, "qr-list").start();
    }

    /**
     * Rebuilds the whole queue from the cached requests: one card per visible request with its
     * lines, totals, notes, history and action buttons, plus a clear-completed button and an empty
     * state.
     */
    private void renderQueue() {
        if (queueBody == null) return;
        queueBody.removeAllViews();
        queueBody.addView(text(localize("Παραγγελίες πελατών και αιτήματα εξυπηρέτησης",
                "Customer orders and service requests"), false));
        // Ids cleared earlier by staff for this scope and account, loaded from preferences on
        // every render.
        Set<String> cleared = clearedIds();
        Set<String> currentIds = new HashSet<>();
        int visible = 0;
        int clearable = 0;
        for (int index = 0; index < requests.length(); index++) {
            JSONObject request = requests.optJSONObject(index);
            if (request == null) continue;
            String status = request.optString("status");
            String kind = request.optString("kind");
            String id = request.optString("id");
            currentIds.add(id);
            boolean notice = printNotice(request);
            // Cleared ids are hidden only as QrRequestRules.hiddenAfterClear decides from the
            // status and print notice, so a cleared request can reappear.
            if (QrRequestRules.hiddenAfterClear(cleared.contains(id), status, notice)) continue;
            // Rows without an id are never counted as clearable, because clearCompleted could not
            // store them.
            if (!id.isEmpty() && QrRequestRules.clearable(status, notice)) clearable += 1;
            visible += 1;
            LinearLayout card = card();
            queueBody.addView(card, cardGap());
            // Kind "order" and "bill" get their own headings; any other kind is shown as a waiter
            // call.
            String heading = "order".equals(kind)
                    ? localize("Παραγγελία", "Order")
                    : "bill".equals(kind)
                    ? localize("Λογαριασμός", "Bill request")
                    : localize("Κλήση σερβιτόρου", "Waiter call");
            card.addView(text(localize("Τραπέζι ", "Table ")
                    + request.optString("table_label") + " · " + heading, true));
            card.addView(text(statusLabel(status), false));
            // Without approval rights, staff see a sent order marked as awaiting approval instead
            // of the accept button.
            if ("order".equals(kind) && !approve && "sent".equals(status)) {
                card.addView(text(localize("Αναμονή έγκρισης", "Awaiting approval"), false));
            }
            JSONArray lines = request.optJSONArray("lines");
            if (lines != null) {
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.optJSONObject(i);
                    if (line == null) continue;
                    // Example line: quantity 2, name "Salad", variation "Large" gives "2× Salad ·
                    // Large", and extras and without lists follow on their own lines.
                    String item = line.optInt("quantity") + "× " + line.optString("name");
                    if (!line.optString("variation").isEmpty()) {
                        item += " · " + line.optString("variation");
                    }
                    // Extras are listed before without-choices because of the fixed array order.
                    for (String choiceKind : new String[] {"extras", "without"}) {
                        JSONArray choices = line.optJSONArray(choiceKind);
                        if (choices != null && choices.length() > 0) {
                            item += "\n" + localize(
                                    "without".equals(choiceKind) ? "Χωρίς: " : "Έξτρα: ",
                                    "without".equals(choiceKind) ? "Without: " : "Extras: ")
                                    + optionText(choices);
                        }
                    }
                    // Each counters entry adds its own line, like "3× key", in the JSON key
                    // iteration order.
                    JSONObject counters = line.optJSONObject("counters");
                    if (counters != null && counters.length() > 0) {
                        Iterator<String> keys = counters.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            item += "\n" + counters.optInt(key) + "× " + key;
                        }
                    }
                    if (!line.optString("note").isEmpty()) {
                        item += "\n" + line.optString("note");
                    }
                    if ("unavailable".equals(line.optString("change"))) {
                        item += " · " + localize("Μη διαθέσιμο", "Unavailable");
                    }
                    // Shown only when the server reports a previous price. Example in English:
                    // "12.00 € → 13.50 €".
                    if (line.has("previous_unit_price")) {
                        item += " · " + money(line.optDouble("previous_unit_price")) + " → "
                                + money(line.optDouble("unit_price"));
                    }
                    card.addView(text(item, false));
                }
            }
            if (request.has("total")) {
                card.addView(text(localize("Σύνολο: ", "Total: ")
                        + money(request.optDouble("total")), true));
            }
            if (!request.optString("note").isEmpty()) {
                card.addView(text(request.optString("note"), false));
            }
            if ("bill".equals(kind)) {
                card.addView(text(localize(
                        "card".equals(request.optString("payment"))
                                ? "Με κάρτα · πληρωμή στο τραπέζι"
                                : "Μετρητά · πληρωμή στο τραπέζι",
                        "card".equals(request.optString("payment"))
                                ? "Card · pay at the table"
                                : "Cash · pay at the table"), false));
            }
            if ("system".equals(request.optString("accepted_by"))) {
                card.addView(text(localize("Αυτόματη αποδοχή από το Tablora",
                        "Automatically accepted by Tablora"), false));
            }
            JSONArray actions = request.optJSONArray("actions");
            if (actions != null) for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i);
                if (action != null) card.addView(text(statusLabel(action.optString("action"))
                        + " · " + action.optString("username"), false));
            }
            // Accept appears only for sent orders when the user has approval rights. Decline also
            // covers orders awaiting customer confirmation.
            if ("order".equals(kind) && approve && "sent".equals(status)) {
                card.addView(button(localize("Αποδοχή παραγγελίας", "Accept order"), true,
                        () -> act(request, "accept", "")));
            }
            if ("order".equals(kind) && approve
                    && ("sent".equals(status) || "needs_confirmation".equals(status))) {
                card.addView(button(localize("Απόρριψη", "Decline"), () -> {
                    EditText reason = input(localize("Προαιρετικός λόγος (έως 200 χαρακτήρες)",
                            "Optional reason (up to 200 characters)"), 16);
                    // The filter caps typed input at 200 characters, matching the hint. The reason
                    // is sent as typed, so an empty reason is sent as "".
                    reason.setFilters(new InputFilter[] {new InputFilter.LengthFilter(200)});
                    dialog()
                            .setTitle(localize("Απόρριψη παραγγελίας", "Decline order"))
                            .setView(reason)
                            .setNegativeButton(localize("Άκυρο", "Cancel"), null)
                            .setPositiveButton(localize("Απόρριψη", "Decline"),
                                    (dialog, which) -> act(request, "decline",
                                            reason.getText().toString()))
                            .show();
                }));
            }
            // For bills and waiter calls, a sent request can be acknowledged or completed, and an
            // acknowledged one can only be completed.
            if (!"order".equals(kind) && "sent".equals(status)) {
                card.addView(button(localize("Ανάληψη αιτήματος", "Acknowledge"), true,
                        () -> act(request, "acknowledge", "")));
            }
            if (!"order".equals(kind)
                    && ("sent".equals(status) || "acknowledged".equals(status))) {
                card.addView(button(localize("Ολοκλήρωση", "Complete"), true,
                        () -> act(request, "complete", "")));
            }
            // ticket is non-null here, because printNotice returns true only when the print object
            // exists.
            if (notice) {
                JSONObject ticket = request.optJSONObject("print");
                boolean unknown = "unknown".equals(ticket.optString("state"));
                card.addView(text(localize(
                        unknown
                                ? "Ελέγξτε αν το δελτίο εκτυπώθηκε πριν από νέα προσπάθεια."
                                : "Το δελτίο χρειάζεται έλεγχο εκτύπωσης.",
                        unknown
                                ? "Check whether the ticket printed before retrying."
                                : "This ticket needs printing attention."), false));
                JSONArray deliveries = ticket.optJSONArray("deliveries");
                if (deliveries != null) for (int i = 0; i < deliveries.length(); i++) {
                    JSONObject delivery = deliveries.optJSONObject(i);
                    if (delivery != null && !delivery.optString("error").isEmpty()) {
                        card.addView(text(delivery.optString("printer") + ": "
                                + delivery.optString("error"), false));
                    }
                }
                // The account is captured before the dialog closes, so host.recover can tell if
                // the account changed while it works.
                card.addView(button(localize("Έλεγχος εκτύπωσης", "Check printing"), () -> {
                    long expected = account;
                    if (queueDialog != null) queueDialog.dismiss();
                    new Thread(() -> {
                        try {
                            host.recover(request, expected);
                        } catch (Exception e) {
                            message(e.getMessage());
                        }
                    }, "qr-print-check").start();
                }));
            }
        }
        // retainAll is true only when stale ids were removed, so preferences are written only on
        // change. The baseline check keeps an unloaded, empty list from wiping the stored set.
        if (baseline && cleared.retainAll(currentIds)) saveClearedIds(cleared);
        // Inserted at index 1, directly under the intro line and above the cards.
        if (clearable > 0) {
            queueBody.addView(button(localize("Καθαρισμός ολοκληρωμένων", "Clear completed")
                    + " (" + clearable + ")", this::clearCompleted), 1);
        }
        if (visible == 0) {
            queueBody.addView(text(localize("Δεν υπάρχουν αιτήματα.", "No requests."), false));
        }
    }

    /**
     * Adds every clearable id from the current list to the stored set, keeping ids cleared before,
     * then redraws the queue.
     */
    private void clearCompleted() {
        Set<String> cleared = clearedIds();
        JSONArray rows = requests;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject request = rows.optJSONObject(i);
            if (request == null || request.optString("id").isEmpty()) continue;
            if (QrRequestRules.clearable(request.optString("status"), printNotice(request))) {
                cleared.add(request.optString("id"));
            }
        }
        saveClearedIds(cleared);
        renderQueue();
    }

    /**
     * Example: scope "s" and account 42 give the key "cleared:s:42".
     */
    private String clearedKey() {
        return "cleared:" + host.notificationScope() + ":" + account;
    }

    /**
     * Returns an empty set when no account is set. On malformed stored JSON, the ids parsed before
     * the error are kept and the rest is ignored.
     */
    private Set<String> clearedIds() {
        Set<String> ids = new HashSet<>();
        if (account < 0) return ids;
        try {
            JSONArray values = new JSONArray(activity.getSharedPreferences(CLEARED_PREFS,
                    Activity.MODE_PRIVATE).getString(clearedKey(), "[]"));
            for (int index = 0; index < values.length(); index++) {
                ids.add(values.optString(index));
            }
        } catch (Exception ignored) {
        }
        return ids;
    }

    /**
     * Does nothing without an account. apply() writes asynchronously, but later reads in this
     * process already see the new value.
     */
    private void saveClearedIds(Set<String> ids) {
        if (account < 0) return;
        JSONArray values = new JSONArray();
        for (String id : ids) values.put(id);
        activity.getSharedPreferences(CLEARED_PREFS, Activity.MODE_PRIVATE)
                .edit().putString(clearedKey(), values.toString()).apply();
    }

    /**
     * Sends one staff action for a request on a worker thread, then always reloads the list,
     * including after a failure, so the cards match the server again.
     */
    private void act(JSONObject request, String action, String reason) {
        synchronized (this) {
            // A second tap while an action is in flight is ignored.
            if (acting) return;
            acting = true;
        }
        // Disables the top-level rows of the open queue. The refresh that follows rebuilds them
        // through renderQueue.
        if (queueBody != null) for (int index = 0; index < queueBody.getChildCount(); index++) {
            queueBody.getChildAt(index).setEnabled(false);
        }
        long expected = account;
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                // Sends back the snapshot_hash from the listed row along with the reason, which is
                // "" for every action except decline.
                body.put("snapshot_hash", request.optString("snapshot_hash"));
                body.put("reason", reason);
                JSONObject response = host.request("POST",
                        "/api/guest/requests/" + request.optString("id") + "/" + action, body);
                // After an account switch the reply is not passed on, but the finally block still
                // releases the guard.
                if (expected != account) return;
                // A reply with deduplicated set skips host.accepted, so it is not handed on a
                // second time.
                if ("accept".equals(action) && !response.optBoolean("deduplicated")) {
                    host.accepted(response, expected);
                }
                if ("complete".equals(action) && "bill".equals(request.optString("kind"))) {
                    String table = request.optString("table_label");
                    activity.runOnUiThread(() -> {
                        if (expected == account) host.billCompleted(table);
                    });
                }
            } catch (Exception e) {
                message(e.getMessage());
            } finally {
                // The flag is cleared before the reload, so a new action can start while the list
                // refreshes.
                synchronized (this) {
                    acting = false;
                }
                try {
                    // The reload passes "" as its revision. If it throws, the toast asks staff to
                    // refresh the list.
                    if (expected == account && enabled) refresh("");
                } catch (Exception e) {
                    message(localize("Ανανέωση λίστας…", "Refresh the list…"));
                }
            }
        }, "qr-action").start();
    }

    /**
     * Two decimals followed by the euro sign, with the locale's decimal mark. Example: 12.5 gives
     * "12.50 €" in English and "12,50 €" in Greek.
     */
    private static String money(double value) {
        Locale locale = "en".equals(UiStrings.language())
                ? Locale.UK : new Locale("el", "GR");
        return String.format(locale, "%.2f €", value);
    }

    private static String optionText(JSONArray values) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length(); i++) {
            if (i > 0) text.append(", ");
            text.append(values.optString(i));
        }
        return text.toString();
    }

    /**
     * Maps request statuses and action names to labels. renderQueue uses it for both.
     */
    private String statusLabel(String status) {
        switch (status) {
            case "accepted":
                return localize("Επιβεβαιώθηκε", "Accepted");
            case "needs_confirmation":
                return localize("Περιμένει επιβεβαίωση πελάτη για τις αλλαγές",
                        "Waiting for the customer to confirm changes");
            case "acknowledged":
                return localize("Ανέλαβε", "Acknowledged");
            case "done":
                return localize("Ολοκληρώθηκε", "Completed");
            case "declined":
                return localize("Απορρίφθηκε", "Declined");
            case "expired":
                return localize("Έληξε", "Expired");
            case "withdrawn":
                return localize("Αποσύρθηκε", "Withdrawn");
            // Catches "sent" and any unknown status or action name.
            default:
                return localize("Περιμένει το προσωπικό", "Waiting for staff");
        }
    }

    /**
     * Loads the table list and opens it in a dialog. The dialog opens only if the account is
     * unchanged and the feature is still enabled when the reply arrives.
     */
    void showTables() {
        if (!enabled || !export) return;
        message(localize("Φόρτωση κωδικών…", "Loading codes…"));
        long expected = account;
        new Thread(() -> {
            try {
                JSONObject response = host.request("GET", "/api/guest/tables", null);
                activity.runOnUiThread(() -> {
                    if (expected == account && enabled) showTablesDialog(response);
                });
            } catch (Exception e) {
                message(e.getMessage());
            }
        }, "qr-tables").start();
    }

    /**
     * Silently does nothing when the reply has no tables array, so renderTables never returns
     * false here.
     */
    private void showTablesDialog(JSONObject response) {
        if (response.optJSONArray("tables") == null) return;
        LinearLayout body = column();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        tablesDialog = dialog()
                .setTitle(localize("QR τραπεζιών", "Table QR codes"))
                .setView(scroll)
                .setNegativeButton(localize("Κλείσιμο", "Close"), null)
                .show();
        renderTables(body, response);
    }

    /**
     * Embeds the same table screen inside an existing layout instead of a dialog.
     */
    void showTablesIn(LinearLayout parent) {
        LinearLayout section = new LinearLayout(activity);
        section.setOrientation(LinearLayout.VERTICAL);
        parent.addView(section, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loadTablesInto(section);
    }

    /**
     * Shows a loading line, then replaces it with the rendered cards, or with a failure view whose
     * Retry button calls this method again.
     */
    private void loadTablesInto(LinearLayout section) {
        section.removeAllViews();
        if (!enabled || !export) return;
        section.addView(text(localize("Φόρτωση κωδικών…", "Loading codes…"), false));
        long expected = account;
        new Thread(() -> {
            try {
                JSONObject response = host.request("GET", "/api/guest/tables", null);
                activity.runOnUiThread(() -> {
                    // A section removed from the window before the reply arrives is left
                    // untouched.
                    if (expected != account || !enabled || !section.isAttachedToWindow()) return;
                    section.removeAllViews();
                    if (!renderTables(section, response)) tablesFailed(section, null);
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    if (expected != account || !enabled || !section.isAttachedToWindow()) return;
                    tablesFailed(section, e.getMessage());
                });
            }
        }, "qr-tables").start();
    }

    /**
     * Shows the failure text, the error message when there is one, and a Retry button.
     */
    private void tablesFailed(LinearLayout section, String reason) {
        section.removeAllViews();
        section.addView(text(localize("Οι κωδικοί δεν φορτώθηκαν.", "The codes did not load."), false));
        if (reason != null && !reason.isEmpty()) section.addView(text(reason, false));
        section.addView(button(localize("Επανάληψη", "Retry"), () -> loadTablesInto(section)));
    }

    /**
     * Builds the status card, the admin-only setting cards, and the table codes card. Returns
     * false when the reply lacks a tables array.
     */
    private boolean renderTables(LinearLayout body, JSONObject response) {
        JSONArray tables = response.optJSONArray("tables");
        if (tables == null) return false;
        // Only a real boolean counts as loaded. When it is missing or of another type, the
        // acceptance card and acceptance status lines are hidden.
        boolean confirmationLoaded = response.opt("confirmation_required") instanceof Boolean;
        // Shared mutable flags for the lambdas below: [0] ordering paused, [1] calls paused, [2]
        // staff confirmation required. The setting cards update them only after the server accepts
        // a change.
        boolean[] policy = {
                response.optBoolean("ordering_paused"),
                response.optBoolean("calls_paused"),
                response.optBoolean("confirmation_required", true)
        };
        LinearLayout status = card();
        body.addView(status, cardGap());
        // Handed to the setting cards so a successful change redraws the status card from the
        // updated policy array.
        Runnable renderStatus = () -> renderStatus(status, policy, confirmationLoaded);
        renderStatus.run();
        // Only admins get the acceptance, pause and English-menu cards.
        if (host.admin()) {
            if (confirmationLoaded) body.addView(acceptanceCard(policy, renderStatus), cardGap());
            body.addView(pauseCard(policy, renderStatus), cardGap());
            body.addView(englishMenuCard(), cardGap());
        }
        body.addView(tableCodesCard(response, tables), cardGap());
        return true;
    }

    /**
     * Rebuilds the status card from scratch on each call, so it can be run again after every
     * setting change.
     */
    private void renderStatus(LinearLayout card, boolean[] policy, boolean confirmationLoaded) {
        card.removeAllViews();
        card.addView(heading(localize("Κατάσταση", "Status"), R.drawable.ic_shield_check));
        card.addView(statusLine(localize("Παραγγελίες QR", "QR orders"),
                policy[0] ? localize("Σε παύση", "Paused")
                        : localize("Ενεργές", "On"), policy[0] ? warning : accent));
        card.addView(statusLine(localize("Κλήση σερβιτόρου και λογαριασμός",
                "Waiter calls and bills"), policy[1]
                ? localize("Σε παύση", "Paused")
                : localize("Ενεργά", "On"), policy[1] ? warning : accent));
        if (confirmationLoaded) card.addView(statusLine(
                localize("Αποδοχή παραγγελιών", "Order acceptance"),
                policy[2] ? localize("Από το προσωπικό", "By staff") : localize("Αυτόματη", "Automatic"),
                ink));
        // The explanation of the acceptance mode is left out while ordering is paused.
        if (confirmationLoaded && !policy[0]) card.addView(note(policy[2]
                ? localize("Οι νέες παραγγελίες QR περιμένουν στις ειδοποιήσεις των Τραπεζιών μέχρι να τις αποδεχτεί ή να τις απορρίψει κάποιος.",
                "New QR orders wait in Tables notifications until someone accepts or declines them.")
                : localize("Οι νέες παραγγελίες QR γίνονται δεκτές χωρίς έγκριση και ακολουθούν την κανονική ροή εκτύπωσης.",
                "New QR orders are accepted without approval and follow the normal printing flow.")));
        card.addView(note(localize("Για την εκτύπωση, διατηρήστε ανοικτή μία εφαρμογή προσωπικού συνδεδεμένη στο κατάστημα.",
                "Keep one staff app open and connected to the restaurant for ticket printing.")));
    }

    /**
     * Radio choice between staff confirmation and automatic acceptance. It posts the change, and
     * on failure restores the previous choice without sending a second request.
     */
    private LinearLayout acceptanceCard(boolean[] policy, Runnable refresh) {
        LinearLayout card = card();
        card.addView(heading(localize("Αποδοχή παραγγελιών QR", "Accepting QR orders"),
                R.drawable.ic_list_checks));
        RadioGroup group = new RadioGroup(activity);
        RadioButton staff = radio(localize("Επιβεβαίωση από το προσωπικό",
                "Staff confirm each order"));
        RadioButton automatic = radio(localize("Αυτόματη αποδοχή", "Accept automatically"));
        group.addView(staff);
        group.addView(note(localize("Οι νέες παραγγελίες περιμένουν στις ειδοποιήσεις των Τραπεζιών μέχρι να τις αποδεχτεί ή να τις απορρίψει κάποιος με το δικαίωμα «Έγκριση παραγγελιών QR».",
                "New orders wait in Tables notifications until someone with the “Approve QR orders” permission accepts or declines them.")));
        group.addView(automatic);
        group.addView(note(localize("Οι νέες παραγγελίες γίνονται δεκτές αμέσως και ακολουθούν την κανονική ροή εκτύπωσης. Οι κλήσεις σερβιτόρου και τα αιτήματα λογαριασμού παραμένουν στο προσωπικό.",
                "New orders are accepted at once and follow the normal printing flow. Waiter calls and bill requests still go to staff.")));
        group.check(policy[2] ? staff.getId() : automatic.getId());
        // Set while the code re-checks the old choice after a failure, so the listener ignores
        // that programmatic change.
        boolean[] ignoring = {false};
        group.setOnCheckedChangeListener((g, checked) -> {
            boolean required = checked == staff.getId();
            // Picking the mode that is already stored sends nothing.
            if (ignoring[0] || required == policy[2]) return;
            setChildrenEnabled(group, false);
            new Thread(() -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("confirmation_required", required);
                    host.request("POST", "/api/guest/settings", body);
                    // policy[2] changes only after a successful POST, so a failure leaves it at
                    // the value the revert reads.
                    activity.runOnUiThread(() -> {
                        policy[2] = required;
                        refresh.run();
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(() -> {
                        // The revert is posted before the re-enable in the finally block, so the
                        // group comes back showing the stored choice.
                        ignoring[0] = true;
                        group.check(policy[2] ? staff.getId() : automatic.getId());
                        ignoring[0] = false;
                    });
                    message(e.getMessage());
                } finally {
                    // Always posted, so the radio buttons never stay disabled after a request.
                    activity.runOnUiThread(() -> setChildrenEnabled(group, true));
                }
            }, "qr-confirmation").start();
        });
        card.addView(group);
        card.addView(note(localize("Η αλλαγή ισχύει για νέες παραγγελίες.",
                "The change applies to new orders.")));
        return card;
    }

    /**
     * Two checkboxes map row 0 to ordering_paused and row 1 to calls_paused. These are also
     * indexes 0 and 1 of policy, so the key order must match the policy layout.
     */
    private LinearLayout pauseCard(boolean[] policy, Runnable refresh) {
        LinearLayout card = card();
        card.addView(heading(localize("Παύση", "Pausing")));
        card.addView(note(localize("Η παύση διατηρεί τους κωδικούς σας. Οι ρυθμίσεις ισχύουν μόνο για νέα αιτήματα.",
                "Pausing keeps your printed codes. Settings apply only to new requests.")));
        for (int row = 0; row < 2; row += 1) {
            String key = row == 0 ? "ordering_paused" : "calls_paused";
            CheckBox option = new CheckBox(activity);
            option.setText(row == 0
                    ? localize("Παύση παραγγελιών QR", "Pause QR orders")
                    : localize("Παύση κλήσεων σερβιτόρου και λογαριασμού", "Pause waiter calls and bill requests"));
            option.setTextColor(ink);
            option.setTextSize(16);
            host.themeText(option, 16f);
            tintChoice(option);
            option.setMinHeight(dp(48));
            option.setChecked(policy[row]);
            int index = row;
            option.setOnCheckedChangeListener((button, checked) -> {
                // The box is disabled while its request runs, so the revert in the catch block
                // (posted before the re-enable) is ignored by this check.
                if (!option.isEnabled() || checked == policy[index]) return;
                option.setEnabled(false);
                new Thread(() -> {
                    try {
                        JSONObject body = new JSONObject();
                        body.put(key, checked);
                        host.request("POST", "/api/guest/settings", body);
                        activity.runOnUiThread(() -> {
                            policy[index] = checked;
                            refresh.run();
                        });
                    } catch (Exception e) {
                        // Puts the box back to the stored value after a failed save.
                        activity.runOnUiThread(() -> option.setChecked(policy[index]));
                        message(e.getMessage());
                    } finally {
                        activity.runOnUiThread(() -> option.setEnabled(true));
                    }
                }, "qr-pause").start();
            });
            card.addView(option);
        }
        return card;
    }

    /**
     * Explains the optional English names and opens the host's editor, closing the tables dialog
     * first.
     */
    private LinearLayout englishMenuCard() {
        LinearLayout card = card();
        card.addView(heading(localize("Μενού στα Αγγλικά", "English menu"), R.drawable.ic_languages));
        card.addView(note(localize(
                "Προαιρετικά αγγλικά ονόματα για κατηγορίες, προϊόντα και επιλογές. "
                        + "Όσοι πελάτες επιλέγουν Αγγλικά τα βλέπουν· ό,τι μένει κενό "
                        + "εμφανίζεται στα Ελληνικά. Τα δελτία κουζίνας, οι τιμές και οι "
                        + "οθόνες του προσωπικού δεν αλλάζουν.",
                "Optional English names for categories, products and choices. "
                        + "Customers who choose English see them; anything left empty "
                        + "appears in Greek. Kitchen tickets, prices and staff screens "
                        + "do not change.")));
        card.addView(button(localize("Επεξεργασία μενού στα Αγγλικά", "Edit the English menu"),
                () -> {
                    if (tablesDialog != null) tablesDialog.dismiss();
                    host.openEnglishMenu();
                }));
        return card;
    }

    /**
     * Builds the table codes section: a save-all button, an optional page filter, and a
     * collapsible, searchable gallery with one thumbnail per table. QR images load the first time
     * the gallery is shown.
     */
    private LinearLayout tableCodesCard(JSONObject response, JSONArray tables) {
        LinearLayout card = card();
        card.addView(heading(localize("QR τραπεζιών", "Table QR codes"), R.drawable.ic_qr_code));
        card.addView(note(localize("Κωδικοί για τα μόνιμα τραπέζια. Οι πελάτες ανοίγουν μόνο το μενού τους.",
                "Codes for permanent tables. Customers open only their own menu.")));
        if (tables.length() == 0) {
            card.addView(note(localize("Δεν υπάρχουν ακόμη μόνιμα τραπέζια.", "There are no permanent tables yet.")));
            return card;
        }
        card.addView(note(localize("Το «Άνοιγμα μενού πελάτη» χρησιμοποιεί τον πραγματικό σύνδεσμο του τραπεζιού, οπότε ό,τι σταλεί από εκεί φτάνει στο προσωπικό.",
                "“Open customer menu” uses the table's real link, so anything sent from it reaches your staff.")));

        GridLayout gallery = new GridLayout(activity);
        // Font scale and screen width pick the column count.
        TextView probe = note("");
        int screenWidthDp = activity.getResources().getConfiguration().screenWidthDp;
        // The screen-width part of the rule: 320 dp gives 1 column, 400 dp gives 2, and 600 dp or
        // more gives 3, unless the probe text size already forces compact.
        boolean compact = probe.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity > 17f
                || screenWidthDp < 340;
        int columns = compact ? 1 : (screenWidthDp >= 600 ? 3 : 2);
        gallery.setColumnCount(columns);
        gallery.setAlignmentMode(GridLayout.ALIGN_BOUNDS);
        // Once the real gallery width is known, each cell is resized to an equal share minus its
        // margins. Example: 600 px over 2 columns with 8 px margins on each side gives 284 px per
        // cell.
        gallery.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            if (width == oldRight - oldLeft) return;
            for (int child = 0; child < gallery.getChildCount(); child += 1) {
                View cell = gallery.getChildAt(child);
                GridLayout.LayoutParams cardParams =
                        (GridLayout.LayoutParams) cell.getLayoutParams();
                cardParams.width = Math.max(1, width / gallery.getColumnCount()
                        - cardParams.leftMargin - cardParams.rightMargin);
                cell.setLayoutParams(cardParams);
            }
        });
        String restaurant = response.optString("restaurant");
        card.addView(button(localize("Αποθήκευση QR όλων των τραπεζιών", "Save all table QR codes"),
                true, () -> prepareExport(restaurant, tables, true)));

        // pageKeys keeps one key per table index, including null entries, so
        // QrRequestRules.chosenPageIndexes can map selected pages back to table indexes.
        List<String> pageKeys = new ArrayList<>();
        Map<String, String> pageNames = new HashMap<>();
        for (int index = 0; index < tables.length(); index += 1) {
            boolean hasPageId = false;
            JSONObject table = tables.optJSONObject(index);
            String pageName = table == null ? "" : table.optString("page");
            if (table != null && table.has("page_id") && !table.isNull("page_id")) {
                hasPageId = true;
            }
            String pageKey = QrRequestRules.pageKey(hasPageId,
                    table == null ? 0 : table.optLong("page_id"), pageName);
            pageKeys.add(pageKey);
            if (!pageNames.containsKey(pageKey)) pageNames.put(pageKey, pageName);
        }
        // The page list shown to staff. Its names come from the first table seen with each key.
        List<String> selectableKeys = QrRequestRules.distinctPages(pageKeys);
        List<String> selectableNames = new ArrayList<>();
        for (String pageKey : selectableKeys) selectableNames.add(pageNames.get(pageKey));
        List<String> pageLabels = QrRequestRules.pageLabels(selectableNames,
                localize("Χωρίς σελίδα", "No page"));
        Map<String, String> pageLabelsByKey = new HashMap<>();
        for (int index = 0; index < selectableKeys.size(); index += 1) {
            pageLabelsByKey.put(selectableKeys.get(index), pageLabels.get(index));
        }
        // Insertion order is kept, so the page button lists pages in the order they were ticked.
        Set<String> selectedKeys = new LinkedHashSet<>();
        // One-element holder, so the text watcher and updateFilters share the current search text.
        String[] tableFilter = {""};
        LinearLayout tableList = new LinearLayout(activity);
        tableList.setOrientation(LinearLayout.VERTICAL);
        tableList.setVisibility(View.GONE);
        TextView noResults = note(localize("Κανένα τραπέζι δεν ταιριάζει στην αναζήτηση.",
                "No table matches the search."));
        noResults.setVisibility(View.GONE);
        // Created with empty labels and no-op actions. updateFilters sets the text, and click
        // handlers are attached later because they refer to each other.
        Button choosePages = button("", () -> {});
        Button saveFiltered = button("", () -> {
            JSONArray filtered = new JSONArray();
            for (int index : QrRequestRules.chosenPageIndexes(pageKeys, selectedKeys)) {
                JSONObject table = tables.optJSONObject(index);
                if (table != null) filtered.put(table);
            }
            prepareExport(restaurant, filtered, true);
        });
        Button toggleTables = button("", () -> {});
        boolean[] filterLoading = {false};
        // Array holder so the runnable can be referenced from listeners created before and after
        // it is assigned.
        Runnable[] updateFilters = new Runnable[1];
        updateFilters[0] = () -> {
            int selectedPages = QrRequestRules.chosenPageIndexes(pageKeys,
                    selectedKeys).size();
            choosePages.setText(pageChoiceLabel(selectedKeys, pageLabelsByKey,
                    selectableKeys.size()));
            saveFiltered.setText(localize("Αποθήκευση QR επιλεγμένων σελίδων", "Save QR for selected pages")
                    + " (" + selectedPages + ")");
            saveFiltered.setVisibility(selectedKeys.isEmpty() ? View.GONE : View.VISIBLE);
            toggleTables.setText(tableListLabel(tableList.getVisibility() == View.VISIBLE,
                    selectedPages));
            filterTables(gallery, tableFilter[0], selectedKeys, noResults);
        };
        choosePages.setOnClickListener(v -> choosePages(selectableKeys, pageLabels,
                selectedKeys, updateFilters[0]));
        // Opening the list starts loading missing images unless a load is already running.
        // filterLoading is cleared when that load finishes.
        toggleTables.setOnClickListener(v -> {
            tableList.setVisibility(tableList.getVisibility() == View.VISIBLE
                    ? View.GONE : View.VISIBLE);
            updateFilters[0].run();
            if (tableList.getVisibility() == View.VISIBLE && !filterLoading[0]) {
                filterLoading[0] = true;
                loadGalleryImages(gallery, tables, () -> filterLoading[0] = false);
            }
        });
        // The page picker and filtered save appear only when there are at least two distinct
        // pages.
        if (selectableKeys.size() > 1) {
            card.addView(choosePages);
            card.addView(saveFiltered);
        }
        card.addView(toggleTables);
        card.addView(tableList);
        EditText search = input(localize("Αναζήτηση τραπεζιού ή σελίδας", "Search table or page"), 16);
        search.setSingleLine(true);
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_FILTER);
        search.setMinHeight(dp(48));
        tableList.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            public void onTextChanged(CharSequence text, int start, int before, int count) {}
            public void afterTextChanged(android.text.Editable text) {
                tableFilter[0] = text.toString();
                filterTables(gallery, tableFilter[0], selectedKeys, noResults);
            }
        });
        tableList.addView(noResults);
        tableList.addView(gallery);
        // Null table entries get no thumbnail, so gallery children are added in table order only
        // while no entries are skipped.
        for (int index = 0; index < tables.length(); index += 1) {
            JSONObject table = tables.optJSONObject(index);
            if (table == null) continue;
            LinearLayout thumbnail = card();
            thumbnail.setPadding(dp(12), dp(14), dp(12), dp(14));
            GridLayout.LayoutParams cell = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED));
            // Initial width before layout. Example: 400 dp wide with 2 columns gives (400 − 88) /
            // 2 − 8 = 148 dp. The layout listener corrects it later.
            cell.width = dp(Math.max(1, (screenWidthDp - 88) / gallery.getColumnCount() - 8));
            cell.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            cell.setMargins(dp(4), dp(6), dp(4), dp(6));
            gallery.addView(thumbnail, cell);
            String pageName = table.optString("page");
            String pageKey = pageKeys.get(index);
            // filterTables reads this tag as {label, page name, page key} to decide visibility.
            thumbnail.setTag(new String[] {
                    table.optString("label"), pageName, pageKey
            });
            TextView tableName = text(localize("Τραπέζι ", "Table ")
                    + table.optString("label"), true);
            host.themeText(tableName, 14f);
            tableName.setTypeface(tableName.getTypeface(), Typeface.BOLD);
            tableName.setGravity(Gravity.CENTER);
            thumbnail.addView(tableName);
            if (!pageName.isEmpty()) {
                TextView page = note(pageLabelsByKey.get(pageKey));
                page.setGravity(Gravity.CENTER);
                thumbnail.addView(page);
            }
            ImageView image = new ImageView(activity) {
                // Height follows the width, capped at 144dp.
                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    int width = View.MeasureSpec.getSize(widthMeasureSpec);
                    int size = Math.min(dp(144), width);
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(
                            size, View.MeasureSpec.EXACTLY));
                }
            };
            // Marker that loadGalleryImages uses to find the image inside each thumbnail.
            image.setTag("qr-image");
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(true);
            image.setMaxHeight(dp(144));
            image.setContentDescription(localize("QR τραπεζιού ", "Table QR ") + table.optString("label"));
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageParams.setMargins(0, dp(10), 0, dp(12));
            thumbnail.addView(image, imageParams);
            Button save = button(localize("Αποθήκευση QR", "Save QR code"), () -> {
                JSONArray one = new JSONArray();
                one.put(table);
                prepareExport(response.optString("restaurant"), one, false);
            });
            host.themeText(save, 13f);
            thumbnail.addView(save);
            String menuUrl = table.optString("url");
            Button open = button(localize("Άνοιγμα μενού", "Open menu"), () -> openMenu(menuUrl));
            host.themeText(open, 13f);
            open.setContentDescription(localize("Άνοιγμα μενού πελάτη · τραπέζι ", "Open customer menu · table ")
                    + table.optString("label"));
            // A URL that QrRequestRules.menuUrlAllowed rejects leaves the button disabled.
            // openMenu runs the same check again.
            open.setEnabled(QrRequestRules.menuUrlAllowed(menuUrl));
            thumbnail.addView(open);
        }
        // First pass sets all button labels and applies the empty filter.
        updateFilters[0].run();
        return card;
    }

    /**
     * The page count appears only on the collapsed label. Example: "Show tables (3)".
     */
    private static String tableListLabel(boolean expanded, int selectedPages) {
        return expanded
                ? localize("Απόκρυψη τραπεζιών", "Hide tables")
                : localize("Εμφάνιση τραπεζιών", "Show tables") + " (" + selectedPages + ")";
    }

    /**
     * Example: nothing chosen out of 5 pages gives "Pages: all (5)"; two chosen give "Pages (2/5):
     * A, B" in choice order.
     */
    private static String pageChoiceLabel(Set<String> chosenPageKeys,
                                          Map<String, String> labelsByPageKey, int totalPages) {
        if (chosenPageKeys.isEmpty()) {
            return localize("Σελίδες: όλες", "Pages: all") + " (" + totalPages + ")";
        }
        StringBuilder names = new StringBuilder();
        for (String pageKey : chosenPageKeys) {
            if (names.length() > 0) names.append(", ");
            names.append(labelsByPageKey.get(pageKey));
        }
        return localize("Σελίδες", "Pages") + " (" + chosenPageKeys.size() + "/" + totalPages + "): "
                + names;
    }

    /**
     * Edits a copy of the selection in a multi-choice dialog. chosen changes only on Apply, where
     * it takes the ticked pages, or on "All pages", which empties it. Cancel leaves it as it was.
     */
    private void choosePages(List<String> pageKeys, List<String> pageLabels, Set<String> chosen,
                             Runnable update) {
        String[] names = pageLabels.toArray(new String[0]);
        int pageCount = pageKeys.size();
        boolean[] selected = new boolean[pageCount];
        for (int index = 0; index < pageCount; index += 1) {
            selected[index] = chosen.contains(pageKeys.get(index));
        }
        // Only one page picker stays open, and its reference is kept for clear().
        if (pagesDialog != null) pagesDialog.dismiss();
        pagesDialog = dialog()
                .setTitle(localize("Σελίδες τραπεζιών", "Table pages"))
                .setMultiChoiceItems(names, selected,
                        (dialog, which, checked) -> selected[which] = checked)
                .setPositiveButton(localize("Εφαρμογή", "Apply"), (dialog, which) -> {
                    chosen.clear();
                    for (int index = 0; index < selected.length; index += 1) {
                        if (selected[index]) chosen.add(pageKeys.get(index));
                    }
                    update.run();
                })
                .setNeutralButton(localize("Όλες οι σελίδες", "All pages"), (dialog, which) -> {
                    chosen.clear();
                    update.run();
                })
                .setNegativeButton(localize("Άκυρο", "Cancel"), null)
                .show();
        // Runs after show(), because the list view and neutral button exist only once the dialog
        // is shown.
        styleChoices(pagesDialog);
    }

    /**
     * Tints the check marks accent when checked and muted otherwise. The hierarchy listener also
     * tints rows the list adds later.
     */
    private void styleChoices(AlertDialog dialog) {
        ListView choices = dialog.getListView();
        ColorStateList marks = new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[0]},
                new int[] {accent, muted});
        for (int index = 0; index < choices.getChildCount(); index += 1) {
            tintMark(choices.getChildAt(index), marks);
        }
        choices.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                tintMark(child, marks);
            }

            public void onChildViewRemoved(View parent, View child) {}
        });
        Button reset = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (reset != null) reset.setTextColor(accent);
    }

    /**
     * Rows that are not CheckedTextView are left as they are.
     */
    private static void tintMark(View row, ColorStateList marks) {
        if (row instanceof CheckedTextView) {
            ((CheckedTextView) row).setCheckMarkTintList(marks);
        }
    }

    /**
     * Shows tables that match the search and chosen pages and re-packs visible cells into
     * consecutive grid slots, so hidden cells leave no gaps. Items without the String[] tag always
     * stay visible.
     */
    private static void filterTables(ViewGroup grid, String query, Set<String> chosenPageKeys,
                                     View empty) {
        int visible = 0;
        for (int index = 0; index < grid.getChildCount(); index += 1) {
            View item = grid.getChildAt(index);
            Object itemData = item.getTag();
            String[] fields = itemData instanceof String[] ? (String[]) itemData : null;
            boolean match = fields == null || QrRequestRules.tableShown(chosenPageKeys, query, fields[0],
                    fields[1], fields[2]);
            item.setVisibility(match ? View.VISIBLE : View.GONE);
            if (grid instanceof GridLayout) {
                GridLayout gallery = (GridLayout) grid;
                int columns = gallery.getColumnCount();
                GridLayout.LayoutParams cell = (GridLayout.LayoutParams) item.getLayoutParams();
                // Example with 2 columns and visible items a, b, c: they take (row 0, col 0), (0,
                // 1) and (1, 0), while hidden items get UNDEFINED specs.
                cell.rowSpec = GridLayout.spec(
                        match ? visible / columns : GridLayout.UNDEFINED);
                cell.columnSpec = GridLayout.spec(
                        match ? visible % columns : GridLayout.UNDEFINED);
                item.setLayoutParams(cell);
            }
            if (match) visible += 1;
        }
        empty.setVisibility(visible == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Rounded, bordered surface panel used for queue entries, setting sections and thumbnails.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(surface);
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), border);
        card.setBackground(background);
        return card;
    }

    /**
     * Vertical gap shared by all stacked cards.
     */
    private LinearLayout.LayoutParams cardGap() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(6), 0, dp(8));
        return params;
    }

    private TextView heading(String value) {
        TextView view = text(value, true);
        view.setPadding(0, 0, 0, dp(4));
        return view;
    }

    /**
     * Adds a 20 dp icon tinted accent at the start edge. mutate() keeps the tint from spreading to
     * other users of the same drawable.
     */
    private TextView heading(String value, int iconResource) {
        TextView view = heading(value);
        Drawable icon = activity.getDrawable(iconResource).mutate();
        icon.setTint(accent);
        icon.setBounds(0, 0, dp(20), dp(20));
        view.setCompoundDrawablesRelative(icon, null, null, null);
        view.setCompoundDrawablePadding(dp(10));
        return view;
    }

    /**
     * Muted 13 sp secondary text with extra line spacing.
     */
    private TextView note(String value) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(muted);
        view.setTextSize(13);
        host.themeText(view, 13f);
        view.setLineSpacing(dp(2), 1f);
        view.setPadding(0, dp(2), 0, dp(8));
        return view;
    }

    /**
     * Colors and bolds only the value after "label: ".
     */
    private TextView statusLine(String label, String value, int valueColor) {
        String full = label + ": " + value;
        SpannableString styled = new SpannableString(full);
        // Skips the label plus the two characters of ": ".
        int start = label.length() + 2;
        styled.setSpan(new ForegroundColorSpan(valueColor), start,
                styled.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        styled.setSpan(new StyleSpan(Typeface.BOLD), start,
                styled.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView view = new TextView(activity);
        view.setText(styled);
        view.setTextColor(ink);
        view.setTextSize(15);
        host.themeText(view, 15f);
        view.setPadding(0, dp(3), 0, dp(3));
        return view;
    }

    /**
     * Checked controls use accent, unchecked ones use muted.
     */
    private void tintChoice(CompoundButton control) {
        control.setButtonTintList(new ColorStateList(
                new int[][] {new int[] {android.R.attr.state_checked}, new int[0]},
                new int[] {accent, muted}));
    }

    /**
     * Hint input with a rounded surface background. The caller sets filters and input type.
     */
    private EditText input(String hint, float size) {
        EditText view = new EditText(activity);
        view.setHint(hint);
        view.setTextColor(ink);
        view.setHintTextColor(muted);
        view.setTextSize(size);
        host.themeText(view, size);
        GradientDrawable background = new GradientDrawable();
        background.setColor(surface);
        background.setStroke(dp(1), border);
        background.setCornerRadius(dp(8));
        view.setBackground(background);
        view.setPadding(dp(12), dp(10), dp(12), dp(10));
        return view;
    }

    /**
     * Styled radio button with a 48 dp minimum touch height.
     */
    private RadioButton radio(String label) {
        RadioButton view = new RadioButton(activity);
        view.setText(label);
        view.setTextColor(ink);
        view.setTextSize(16);
        host.themeText(view, 16f);
        tintChoice(view);
        view.setMinHeight(dp(48));
        return view;
    }

    /**
     * Changes only direct children, not deeper descendants.
     */
    private static void setChildrenEnabled(ViewGroup group, boolean enabled) {
        for (int index = 0; index < group.getChildCount(); index += 1) {
            group.getChildAt(index).setEnabled(enabled);
        }
    }

    /**
     * Checks the URL again before opening it, and shows a toast when no activity can handle the
     * intent.
     */
    private void openMenu(String url) {
        if (!QrRequestRules.menuUrlAllowed(url)) {
            message(localize("Ο σύνδεσμος του μενού δεν είναι διαθέσιμος.",
                    "The menu link is not available."));
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            message(localize("Δεν άνοιξε ο σύνδεσμος.", "The link did not open."));
        }
    }

    /**
     * Fetches QR matrices for thumbnails that still have no image and sets preview bitmaps one at
     * a time. It stops at the first failure and always runs finished on the UI thread.
     */
    private void loadGalleryImages(ViewGroup gallery, JSONArray tables, Runnable finished) {
        long expected = account;
        List<Integer> missing = new ArrayList<>();
        // Gallery child i is paired with table i. Images already set are skipped, so a later open
        // retries only what failed.
        for (int index = 0; index < tables.length() && index < gallery.getChildCount(); index += 1) {
            ImageView image = gallery.getChildAt(index).findViewWithTag("qr-image");
            if (image != null && image.getDrawable() == null) missing.add(index);
        }
        new Thread(() -> {
            try {
                for (int index : missing) {
                    // Stops between downloads after an account switch or when the feature is
                    // disabled.
                    if (expected != account || !enabled) return;
                    try {
                        JSONObject table = tables.getJSONObject(index);
                        JSONObject qr = host.request("GET",
                                "/api/guest/tables/" + table.getLong("id") + "/qr", null);
                        Bitmap bitmap = previewQr(qr);
                        activity.runOnUiThread(() -> {
                            // When the account changed or the child is gone, the bitmap is
                            // recycled instead of shown.
                            if (expected == account && index < gallery.getChildCount()) {
                                ImageView target = gallery.getChildAt(index)
                                        .findViewWithTag("qr-image");
                                target.setImageBitmap(bitmap);
                            } else {
                                bitmap.recycle();
                            }
                        });
                    } catch (Exception e) {
                        // One error toast, then the loop ends; the finally block still reports
                        // completion.
                        message(e.getMessage());
                        return;
                    }
                }
            } finally {
                // Always reached, so filterLoading in tableCodesCard never stays stuck at true.
                activity.runOnUiThread(finished);
            }
        }, "qr-gallery").start();
    }

    /**
     * Renders a printable card per table into a temporary file in the cache directory, as one PNG
     * or a ZIP of PNGs, then opens the system save picker. onResult copies the file to the chosen
     * location.
     */
    private void prepareExport(String restaurant, JSONArray tables, boolean zip) {
        if (!enabled || !export) return;
        long expected = account;
        message(localize("Προετοιμασία αρχείου…", "Preparing file…"));
        new Thread(() -> {
            File file = null;
            try {
                // The temporary file's suffix matches the output format, so it is .zip or .png.
                file = File.createTempFile("table-qr-", zip ? ".zip" : ".png",
                        activity.getCacheDir());
                try (FileOutputStream output = new FileOutputStream(file)) {
                    // Without zip, the PNG goes straight to the file stream, which only holds one
                    // image properly. Single-table exports pass false.
                    ZipOutputStream archive = zip ? new ZipOutputStream(output) : null;
                    for (int index = 0; index < tables.length(); index += 1) {
                        // Checked before each table, so an account switch stops a long export. The
                        // thrown text becomes the toast and the partial file is deleted.
                        if (expected != account || !enabled) {
                            throw new IllegalStateException(localize(
                                    "Η συνεδρία έληξε.", "Session ended."));
                        }
                        JSONObject table = tables.getJSONObject(index);
                        JSONObject qr = host.request("GET",
                                "/api/guest/tables/" + table.getLong("id") + "/qr", null);
                        Bitmap bitmap = renderCard(qr);
                        if (archive != null) {
                            // Zero-padded id. Example: id 7 gives "table-007.png" and id 1234
                            // gives "table-1234.png".
                            String name = String.format(Locale.ROOT, "table-%03d.png",
                                    table.getLong("id"));
                            archive.putNextEntry(new ZipEntry(name));
                        }
                        // Quality 100 is ignored for lossless PNG, so the image is written
                        // losslessly.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100,
                                archive != null ? archive : output);
                        bitmap.recycle();
                        if (archive != null) archive.closeEntry();
                    }
                    // finish() writes the ZIP directory without closing the stream. The
                    // try-with-resources block then closes the file.
                    if (archive != null) archive.finish();
                }
                File readyFile = file;
                // Switching to the UI thread keeps preparedExport changes on the same thread as
                // onResult.
                activity.runOnUiThread(() -> {
                    if (expected != account || !enabled) {
                        readyFile.delete();
                        return;
                    }
                    // Only the newest export is kept; an unclaimed earlier file is deleted.
                    if (preparedExport != null) preparedExport.delete();
                    preparedExport = readyFile;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(zip ? "application/zip" : "image/png");
                    intent.putExtra(Intent.EXTRA_TITLE, zip
                            ? "Tablora-table-QR-codes.zip" : "Tablora-table-QR.png");
                    activity.startActivityForResult(intent, SAVE_CARD);
                });
            } catch (Exception e) {
                // Removes a half-written file on any failure, including a session-ended stop.
                if (file != null) file.delete();
                message(e.getMessage());
            }
        }, "qr-export").start();
    }

    /**
     * Returns false for other request codes so the activity can route them elsewhere. For its own
     * code it always returns true and always deletes the temporary file, either now or after the
     * copy.
     */
    boolean onResult(int code, int result, Intent data) {
        if (code != SAVE_CARD) return false;
        File source = preparedExport;
        // Clears the field before anything else, so the same file is never handed out twice.
        preparedExport = null;
        Uri target = data != null ? data.getData() : null;
        // A result with no prepared file, for example after clear(), has nothing to copy.
        if (source == null) return true;
        // Cancelling the picker or getting no URI throws the file away.
        if (result != Activity.RESULT_OK || target == null) {
            source.delete();
            return true;
        }
        // The copy runs off the UI thread in 32 KiB chunks, and the finally block deletes the
        // source whether it succeeds or fails.
        new Thread(() -> {
            try (FileInputStream input = new FileInputStream(source);
                    OutputStream output = activity.getContentResolver().openOutputStream(target)) {
                // A null stream from the resolver is turned into the failure path.
                if (output == null) throw new IOException();
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
                message(localize("Το αρχείο αποθηκεύτηκε.", "File saved."));
            } catch (Exception e) {
                message(localize("Το αρχείο δεν αποθηκεύτηκε. Δοκιμάστε ξανά.",
                        "Could not save the file. Try again."));
            } finally {
                source.delete();
            }
        }, "qr-save").start();
        return true;
    }

    /**
     * Builds a small thumbnail bitmap from the server's boolean matrix with a white margin.
     * Example: a 21-module matrix gives (21 + 8) × 6 = 174 px square.
     */
    private static Bitmap previewQr(JSONObject qr) throws Exception {
        JSONArray rows = qr.getJSONArray("matrix");
        int size = rows.length();
        // Rejects sizes outside 21 to 185 before any bitmap is allocated.
        if (size < 21 || size > 185) throw new IllegalArgumentException("Invalid QR matrix");
        // Margin of 4 modules on each side; every module is drawn as a 6 px square.
        int quiet = 4;
        int scale = 6;
        Bitmap bitmap = Bitmap.createBitmap((size + quiet * 2) * scale,
                (size + quiet * 2) * scale, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        for (int row = 0; row < size; row += 1) {
            JSONArray source = rows.getJSONArray(row);
            // Every row must have exactly size cells, so a non-square matrix throws.
            if (source.length() != size) throw new IllegalArgumentException("Invalid QR matrix");
            for (int column = 0; column < size; column += 1) {
                if (source.getBoolean(column)) {
                    int left = (column + quiet) * scale;
                    int top = (row + quiet) * scale;
                    canvas.drawRect(left, top, left + scale, top + scale, paint);
                }
            }
        }
        return bitmap;
    }

    /**
     * Draws a 1080×1440 printable card: the restaurant name and table label at the top, the QR
     * code in a 900 px band centred horizontally, and captions at the bottom. The same matrix
     * checks as previewQr apply.
     */
    static Bitmap renderCard(JSONObject qr) throws Exception {
        JSONArray rows = qr.getJSONArray("matrix");
        int count = rows.length();
        if (count < 21 || count > 185) throw new IllegalArgumentException("Invalid QR matrix");
        Bitmap bitmap = Bitmap.createBitmap(1080, 1440, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(51, 31, 20));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(44);
        String restaurant = qr.optString("restaurant");
        // Shrinks 1 px at a time until the name fits 940 px, leaving 70 px on each side, or
        // reaches 22 px. At the floor, text can still be wider.
        while (paint.measureText(restaurant) > 940 && paint.getTextSize() > 22) {
            paint.setTextSize(paint.getTextSize() - 1);
        }
        canvas.drawText(restaurant, 540, 115, paint);
        paint.setTextSize(56);
        String label = localize("Τραπέζι ", "Table ") + qr.optString("label");
        while (paint.measureText(label) > 940 && paint.getTextSize() > 24) {
            paint.setTextSize(paint.getTextSize() - 1);
        }
        canvas.drawText(label, 540, 210, paint);
        // Integer module size keeps every module the same width. Example: 25 modules give 36 px
        // (900 px total, left 90), and 37 modules give 24 px (888 px, left 96).
        int module = 900 / count;
        // The QR starts at y = 295 and ends by 1195 at most, above the first caption at 1250.
        int left = (1080 - module * count) / 2;
        paint.setColor(Color.BLACK);
        // Antialiasing is off so module edges stay sharp for scanning, and turned back on for the
        // captions.
        paint.setAntiAlias(false);
        for (int row = 0; row < count; row += 1) {
            JSONArray source = rows.getJSONArray(row);
            if (source.length() != count) throw new IllegalArgumentException("Invalid QR matrix");
            for (int column = 0; column < count; column += 1) {
                if (source.getBoolean(column)) {
                    canvas.drawRect(left + column * module, 295 + row * module,
                            left + (column + 1) * module, 295 + (row + 1) * module, paint);
                }
            }
        }
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(51, 31, 20));
        paint.setTextSize(34);
        canvas.drawText(localize("Σκανάρετε για το μενού και την παραγγελία σας",
                "Scan for the menu and place your order"), 540, 1250, paint);
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(27);
        canvas.drawText(localize("Η πληρωμή γίνεται στο τραπέζι.",
                "Payment is made at your table."), 540, 1310, paint);
        paint.setTextSize(24);
        canvas.drawText("Tablora · order.tablora.example", 540, 1375, paint);
        return bitmap;
    }

    /**
     * Safe to call from worker threads because the toast is posted to the UI thread. A null
     * message, for example from an exception without one, shows the generic failure text.
     */
    private void message(String value) {
        activity.runOnUiThread(() -> Toast.makeText(activity, value == null
                ? localize("Το αίτημα δεν ολοκληρώθηκε.", "The request could not be completed.")
                : value, Toast.LENGTH_LONG).show());
    }
}
