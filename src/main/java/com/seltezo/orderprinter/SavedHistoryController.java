/*
 * Loads saved order history from a server in pages and shows it as Android views: a summary card,
 * a list of order cards you can expand, and pickers for the scope, the day and the period. Network
 * calls run on short-lived background threads. Their results come back through Ui.runOnUiThread,
 * and all state changes after that happen on the UI thread. Two token gates tie each reply to the
 * request that started it, so replies for a selection that has since changed are dropped. Every
 * state change ends in draw(), which rebuilds the whole root container from the fields. The host
 * must call render() or renderPeriod() before anything is shown.
 */
package com.seltezo.orderprinter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One mutable state machine shared by the loaders, the pickers and draw(). The fields below are
 * read and written only on the UI thread, except for the immutable path strings that the worker
 * threads capture.
 */
final class SavedHistoryController {
    /**
     * Compared verbatim with the order "status" field the server returns, to choose the status
     * line and the text shown when an order has no lines.
     */
    private static final String STATUS_CANCELLED = "Ακυρωμένη";
    private static final String STATUS_CLOSED = "Κλειστή";
    private final Ui ui;
    private final Source source;
    /**
     * Token gate for order pages. load() takes a new token, and each reply applies only while
     * gate.accepts(token) holds for the token captured when the request began.
     */
    private final HistoryRules.Gate gate = new HistoryRules.Gate();
    /**
     * Separate gate for the periods list, so paging through periods does not cancel an order load
     * in flight, and the reverse.
     */
    private final HistoryRules.Gate periodGate = new HistoryRules.Gate();
    /**
     * Current selection: scope is one of the HistoryText scope constants, date is used for the day
     * scope, and periodId is used for the period scope, where a value of 0 or less means no period
     * has been chosen yet.
     */
    private String scope = HistoryText.SCOPE_ALL;
    private String date = "";
    private long periodId;
    /**
     * Shop "today" as reported by the periods endpoint. When it is blank or invalid, today() falls
     * back to the device clock in the shop time zone.
     */
    private String serverToday = "";
    /**
     * stale starts true so the first render() triggers a load. loading covers the first page,
     * loadingMore covers later pages, and unsupported means the server lacks this feature.
     */
    private boolean stale = true, loading, loadingMore, unsupported;
    private String message = "";
    /**
     * Raw first-page response. It supplies the report, the timezone and details_unavailable, and
     * draw() treats null as "nothing to show yet".
     */
    private JSONObject result;
    /**
     * Orders accumulated across pages in arrival order. orderKeys holds the keys already added, so
     * a record repeated on a later page is not shown twice.
     */
    private final List<JSONObject> orders = new ArrayList<>();
    private final Set<String> orderKeys = new HashSet<>();
    /**
     * Revision string from the first page, sent with every later page request so the server can
     * report CHANGED if the history moved between pages.
     */
    private String revision = "";
    /**
     * nextOffset is the offset for the next page request. totalOrders is the server count used in
     * the section title and in the remaining count on the "more" button.
     */
    private int nextOffset, totalOrders;
    private boolean hasMore;
    /**
     * Container that draw() rebuilds. It is null after reset(), which turns draw() into a no-op
     * until render is called again.
     */
    private LinearLayout root;
    /**
     * Per-order expand state keyed by the order "key". Absent entries fall back to
     * Ui.expandedByDefault().
     */
    private final Map<String, Boolean> expanded = new HashMap<>();
    private final List<JSONObject> periods = new ArrayList<>();
    private JSONObject selectedPeriod;
    /**
     * Period list paging: periodsBefore is the cursor id for the next older page, and 0 means
     * start from the newest.
     */
    private boolean periodsLoaded, periodsLoading, periodsHasMore;
    private long periodsBefore;
    private String periodsMessage = "";
    /**
     * Callbacks waiting for the periods list. All of them run once after the next load finishes,
     * whether it succeeds or fails.
     */
    private final List<Runnable> periodWaiters = new ArrayList<>();
    /**
     * Set by renderPeriod(). When true, draw() leaves out the scope row and the selector and shows
     * only one period's content.
     */
    private boolean periodOnly;
    /**
     * Open period picker and its list container. fillPeriodList() writes into them while they are
     * non-null, so a load that finishes while the dialog is open refreshes it in place.
     */
    private AlertDialog periodDialog;
    private LinearLayout periodList;

    /**
     * Host callbacks for threading, styling, view factories and opening a report. The controller
     * creates no themed widgets of its own apart from dividers and the scroll view.
     */
    interface Ui {
        Context context();
        boolean allowed();
        void runOnUiThread(Runnable task);
        String errorText(Exception exception);
        void toast(String text);
        int dp(int value);
        int surfaceColor();
        int subtleSurfaceColor();
        int primaryColor();
        int textColor();
        int mutedColor();
        int borderColor();
        int dangerColor();
        int onColor(int color);
        int dialogMaxHeight();
        boolean expandedByDefault();
        String itemName(String name);
        String extrasText(String extras);
        Drawable panel(int color, int stroke, int radius);
        void textSize(TextView view, float sp);
        void autoFit(TextView view, float maximumSp);
        TextView small(String text);
        TextView sectionTitle(String text);
        TextView empty(String text);
        Button primaryButton(String text);
        Button secondaryButton(String text);
        LinearLayout vertical();
        LinearLayout row();
        LinearLayout.LayoutParams fullWidthParams(int bottomDp);
        LinearLayout.LayoutParams weightedParams(int rightDp);
        LinearLayout card();
        void styleDialog(AlertDialog dialog);
        AlertDialog.Builder dialog();
        void showReport(JSONObject report);
    }

    /**
     * Data access by URL path. Only get() is called here. post() throws
     * UnsupportedOperationException unless an implementation overrides it.
     */
    interface Source {
        JSONObject get(String url) throws Exception;
        default JSONObject post(String url, JSONObject payload) throws Exception {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Error a Source can throw to carry an HTTP-style status and a server error code. failureOf()
     * maps these two values to a LoadFailure, and any other exception becomes FAILED.
     */
    static final class Failure extends Exception {
        final int status;
        final String error;

        Failure(int status, String error, String message, Throwable cause) {
            super(message, cause);
            this.status = status;
            // Normalised to "" so HistoryRules.loadFailure never receives a null error code.
            this.error = error == null ? "" : error;
        }
    }

    SavedHistoryController(Ui ui, Source source) {
        this.ui = ui;
        this.source = source;
    }

    /**
     * Shows a single given period with no scope or period controls. The period object must carry
     * an "id"; a missing or non-positive id makes load() take the first period from the list
     * instead.
     */
    void renderPeriod(LinearLayout container, JSONObject period) {
        periodOnly = true;
        root = container;
        choosePeriod(period);
    }

    /**
     * Only sets the flag, so the reload happens at the next render().
     */
    void markStale() { stale = true; }

    /**
     * Entry point for each time the host shows the screen. It reloads when the data is marked
     * stale, or when nothing is loaded, nothing is loading, no error is held and the feature is
     * not unsupported. Otherwise it only redraws the cached state into the new container.
     */
    void render(LinearLayout container) {
        root = container;
        if (stale || (result == null && !loading && message.isEmpty() && !unsupported)) {
            stale = false;
            load();
        }
        else draw();
    }

    /**
     * Full logout-style reset. It also clears the selection and the server date, which
     * invalidate() keeps, and it detaches the container so late callbacks draw nothing.
     */
    void reset() {
        gate.begin(); periodGate.begin();
        scope = HistoryText.SCOPE_ALL; date = ""; periodId = 0; selectedPeriod = null; serverToday = "";
        invalidate();
        // dismiss() fires the listener set in showPeriodPicker(), which clears periodDialog and
        // periodList because the dialog is still the current one.
        if (periodDialog != null) periodDialog.dismiss();
        root = null;
    }

    /**
     * Drops all loaded data and marks the screen stale but keeps the selection. Calling begin() on
     * both gates here makes replies from requests started before this point fail their accepts()
     * check. Pending period waiters are discarded as well.
     */
    void invalidate() {
        gate.begin(); periodGate.begin();
        stale = true; loading = false; loadingMore = false; unsupported = false; message = ""; result = null;
        orders.clear(); orderKeys.clear(); revision = ""; nextOffset = 0; hasMore = false; totalOrders = 0;
        expanded.clear(); periods.clear(); periodsLoaded = false; periodsLoading = false;
        periodsHasMore = false; periodsBefore = 0; periodsMessage = ""; periodWaiters.clear();
    }

    /**
     * Returns the server's date when it is valid, so the date picker and the clamping of future
     * dates follow the shop's calendar rather than a device clock that may be off.
     */
    private String today() {
        return HistoryText.validIsoDate(serverToday) ? serverToday : HistoryText.isoDate(System.currentTimeMillis(), HistoryText.zone(HistoryText.SHOP_TIME_ZONE));
    }

    /**
     * Uses the timezone named in the loaded page, or "" before a page arrives, so HistoryText.zone
     * decides the fallback.
     */
    private TimeZone zone() {
        return HistoryText.zone(result == null ? "" : result.optString("timezone", ""));
    }

    /**
     * Clears loaded orders and errors but leaves unsupported and loading to the caller. Both
     * callers set those right after.
     */
    private void clearResult() {
        message = ""; result = null; orders.clear(); orderKeys.clear(); revision = "";
        nextOffset = 0; hasMore = false; totalOrders = 0; loadingMore = false;
    }

    /**
     * Starts a fresh first-page load for the current selection. It does nothing when ui.allowed()
     * is false, which leaves the screen as it was.
     */
    private void load() {
        if (!ui.allowed()) return;
        // Period scope with no chosen period: the periods list is loaded first and then the newest
        // entry is picked, which calls load() again with a real id.
        if (HistoryText.SCOPE_PERIOD.equals(scope) && periodId <= 0) {
            long token = gate.begin();
            clearResult(); unsupported = false; loading = true; draw();
            ensurePeriods(() -> {
                // A newer selection or reset took the gate while the periods were loading, so this
                // callback must not pick a period over it.
                if (!gate.accepts(token)) return;
                // No periods, or the periods request failed: the period error, or "" when the list
                // is only empty, becomes the message. With "", draw() shows the "no saved periods"
                // hint instead of an error block.
                if (periods.isEmpty() || !periodsMessage.isEmpty()) {
                    loading = false; message = periodsMessage; draw();
                } else choosePeriod(periods.get(0));
            });
            return;
        }
        // Entering the day scope without a valid date selects today, so the request path always
        // carries a real date.
        if (HistoryText.SCOPE_DAY.equals(scope) && !HistoryText.validIsoDate(date)) date = today();
        // First page: offset 0 and an empty revision, so the server picks the revision that later
        // pages must match.
        String path = HistoryRules.historyPath(scope, date, periodId, 0, HistoryRules.ORDERS_PAGE, "");
        long token = gate.begin();
        // The state is cleared and drawn as loading before the thread starts, so the old result
        // never shows beside a spinner for a different selection.
        clearResult(); unsupported = false; loading = true; draw();
        run(() -> {
            try {
                JSONObject page = source.get(path);
                ui.runOnUiThread(() -> { if (gate.accepts(token)) applyFirstPage(page); });
            } catch (Exception exception) {
                ui.runOnUiThread(() -> { if (gate.accepts(token)) failFirstPage(exception); });
            }
        });
    }

    /**
     * Installs the first page. Fields missing from the page fall back to what was actually
     * received: for example, 20 orders and no total_orders gives a total of 20, and no next_offset
     * gives a next offset of 20.
     */
    private void applyFirstPage(JSONObject page) {
        loading = false; result = page; appendOrders(page);
        revision = page.optString("revision", "");
        totalOrders = page.optInt("total_orders", orders.size());
        hasMore = page.optBoolean("has_more", false);
        // isNull() is checked first because optInt() on an explicit JSON null would also return
        // the fallback, and this makes the intent plain: a null offset means continue after the
        // orders held.
        nextOffset = page.isNull("next_offset")
                ? orders.size()
                : page.optInt("next_offset", orders.size());
        draw();
    }

    /**
     * UNSUPPORTED replaces the whole view through the unsupported flag. Every other kind becomes a
     * message string that draw() shows with a retry button.
     */
    private void failFirstPage(Exception exception) {
        loading = false;
        HistoryRules.LoadFailure failure = failureOf(exception);
        if (failure == HistoryRules.LoadFailure.UNSUPPORTED) unsupported = true;
        else message = failureText(failure, exception);
        // The chosen period no longer exists, so the selection and the cached period list are
        // dropped. The next load or picker then fetches a fresh list and picks again.
        if (failure == HistoryRules.LoadFailure.MISSING_PERIOD) {
            periodId = 0; selectedPeriod = null; periods.clear(); periodsLoaded = false;
        }
        draw();
    }

    /**
     * Adds the page's orders in order, skipping non-object entries. A record with an empty key is
     * always added, because it cannot be checked for duplicates; a repeated non-empty key is
     * skipped.
     */
    private void appendOrders(JSONObject page) {
        JSONArray array = page.optJSONArray("orders");
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            JSONObject record = array.optJSONObject(i);
            if (record == null) continue;
            String key = record.optString("key", "");
            if (key.isEmpty() || orderKeys.add(key)) orders.add(record);
        }
    }

    /**
     * Requests the next page after the current orders. The guard allows one page request at a time
     * and none while the first page is loading or missing.
     */
    private void loadMore() {
        if (loading || loadingMore || !hasMore || result == null) return;
        // current() rather than begin() is used, so this page belongs to the current first-page
        // load. A later load() or invalidate() takes a newer token and this reply is ignored.
        long token = gate.current();
        int offset = nextOffset;
        String path = HistoryRules.historyPath(scope, date, periodId, offset,
                HistoryRules.ORDERS_PAGE, revision);
        loadingMore = true; draw();
        run(() -> {
            try {
                JSONObject page = source.get(path);
                ui.runOnUiThread(() -> {
                    // The offset check drops a reply whose request offset no longer matches
                    // nextOffset, so the same page is never appended twice.
                    if (!gate.accepts(token) || offset != nextOffset) return;
                    loadingMore = false; appendOrders(page);
                    hasMore = page.optBoolean("has_more", false);
                    nextOffset = page.isNull("next_offset") ? orders.size()
                            : page.optInt("next_offset", orders.size());
                    // A page without total_orders keeps the earlier count instead of resetting it.
                    totalOrders = page.optInt("total_orders", totalOrders);
                    draw();
                });
            } catch (Exception exception) {
                ui.runOnUiThread(() -> {
                    if (!gate.accepts(token)) return;
                    loadingMore = false;
                    HistoryRules.LoadFailure failure = failureOf(exception);
                    // CHANGED means the revision sent with the request no longer matches. The
                    // whole selection is reloaded from the first page, because mixing pages from
                    // two revisions would give wrong lists.
                    if (failure == HistoryRules.LoadFailure.CHANGED) {
                        ui.toast(UiStrings.ui(
                                "Το ιστορικό άλλαξε στο μεταξύ. Η επιλογή ανανεώθηκε."));
                        load();
                        return;
                    }
                    // Other failures keep the orders already shown and leave hasMore as it was, so
                    // the "more" button can be tapped again.
                    ui.toast(failureText(failure, exception));
                    draw();
                });
            }
        });
    }

    /**
     * Runs the callback at once when the list is cached, and otherwise queues it behind a
     * first-page periods load.
     */
    private void ensurePeriods(Runnable afterLoad) {
        if (periodsLoaded) afterLoad.run();
        else loadPeriods(false, afterLoad);
    }

    /**
     * Loads the first page of periods, or the next older page when appendMore is set. Callers that
     * arrive while a load is running only queue their callback, so one request serves all of them.
     */
    private void loadPeriods(boolean appendMore, Runnable afterLoad) {
        if (afterLoad != null) periodWaiters.add(afterLoad);
        if (periodsLoading) return;
        // Appending keeps the current token, so an append does not cancel itself. A restart takes
        // a new token, so any append still running from the old list is ignored.
        long token = appendMore ? periodGate.current() : periodGate.begin();
        String path = HistoryRules.periodsPath(appendMore ? periodsBefore : 0);
        // Refreshes an open picker at once so it shows the loading row.
        periodsLoading = true; periodsMessage = ""; fillPeriodList();
        run(() -> {
            try {
                JSONObject page = source.get(path);
                ui.runOnUiThread(() -> {
                    if (!periodGate.accepts(token)) return;
                    // A successful periods reply proves the server supports saved history, so an
                    // earlier unsupported flag is cleared.
                    periodsLoading = false; unsupported = false;
                    if (!appendMore) periods.clear();
                    JSONArray array = page.optJSONArray("periods");
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject period = array.optJSONObject(i);
                            // Entries without a positive id are skipped, because choosePeriod()
                            // and the selected-row check rely on the id.
                            if (period != null && period.optLong("id", 0) > 0) periods.add(period);
                        }
                    }
                    periodsHasMore = page.optBoolean("has_more", false);
                    // A null or missing cursor becomes 0, which would make a later append request
                    // the newest page again. periodsHasMore decides whether the picker offers it.
                    periodsBefore = page.isNull("next_before_id") ? 0 : page.optLong("next_before_id", 0);
                    String loadedToday = page.optString("today", "");
                    // The periods response is the source of the shop's date used by today(). An
                    // invalid value keeps the previous one.
                    if (HistoryText.validIsoDate(loadedToday)) serverToday = loadedToday;
                    // Waiters run last, after periods and the dialog are up to date, because a
                    // waiter may read periods and call choosePeriod().
                    periodsLoaded = true; fillPeriodList(); runPeriodWaiters();
                });
            } catch (Exception exception) {
                ui.runOnUiThread(() -> {
                    if (!periodGate.accepts(token)) return;
                    periodsLoading = false;
                    HistoryRules.LoadFailure failure = failureOf(exception);
                    if (failure == HistoryRules.LoadFailure.UNSUPPORTED) unsupported = true;
                    periodsMessage = failureText(failure, exception);
                    fillPeriodList();
                    // A waiter such as the one in load() draws the failure itself. With no
                    // waiters, for example after the picker started the load, draw() is called
                    // here so the unsupported flag can show.
                    if (!runPeriodWaiters()) draw();
                });
            }
        });
    }

    /**
     * Copies and clears the list before running, so a waiter that queues a new callback through
     * loadPeriods() adds it for the next load and does not change the list during the loop.
     * Returns whether any waiter ran.
     */
    private boolean runPeriodWaiters() {
        if (periodWaiters.isEmpty()) return false;
        List<Runnable> waiters = new ArrayList<>(periodWaiters);
        periodWaiters.clear();
        for (Runnable waiter : waiters) waiter.run();
        return true;
    }

    /**
     * Each request gets its own short-lived thread. There is no pool or limit, and the gate tokens
     * resolve the order in which replies are applied.
     */
    private static void run(Runnable task) { new Thread(task, "saved-history").start(); }

    /**
     * Only Failure carries a status and an error code. Any other exception, such as an I/O or
     * parse error, is reported as a generic FAILED.
     */
    private HistoryRules.LoadFailure failureOf(Exception exception) {
        return exception instanceof Failure
                ? HistoryRules.loadFailure(((Failure) exception).status, ((Failure) exception).error)
                : HistoryRules.LoadFailure.FAILED;
    }

    /**
     * Maps each failure kind to the message the user sees. Only the default case adds the
     * exception's own text through ui.errorText.
     */
    private String failureText(HistoryRules.LoadFailure failure, Exception exception) {
        switch (failure) {
            case UNSUPPORTED:
                return UiStrings.ui("Το αποθηκευμένο ιστορικό χρειάζεται την επόμενη ενημέρωση του server του EasyOrders.");
            case CHANGED:
                return UiStrings.ui("Το ιστορικό άλλαξε στο μεταξύ. Ανανεώστε την επιλογή.");
            case TIMEZONE:
                return UiStrings.ui("Ο server δεν μπορεί να υπολογίσει σωστά τα όρια της ημέρας. Επιλέξτε περίοδο αντί για ημερομηνία.");
            case MISSING_PERIOD:
                return UiStrings.ui("Η περίοδος δεν βρέθηκε. Επιλέξτε άλλη.");
            case DETAILS_UNAVAILABLE:
                return UiStrings.ui("Μια παλιά περίοδος αυτής της ημέρας έχει μόνο σύνολα, χωρίς παραγγελίες, οπότε δεν βγαίνει σύνολο ημέρας. Δείτε την ως περίοδο.");
            case INCONSISTENT:
                return UiStrings.ui("Μια αποθηκευμένη περίοδος δεν συμφωνεί με τα σύνολά της, οπότε δεν βγαίνει σύνολο ημέρας. Δείτε την ως περίοδο.");
            case FORBIDDEN:
                return UiStrings.ui("Το αποθηκευμένο ιστορικό είναι διαθέσιμο μόνο στον διαχειριστή.");
            case INVALID:
                return UiStrings.ui("Η επιλογή δεν είναι έγκυρη.");
            default:
                return UiStrings.ui("Το ιστορικό δεν φορτώθηκε: ") + ui.errorText(exception);
        }
    }

    /**
     * Tapping the scope already shown, while it has data or is loading, does nothing. The same
     * scope after an error, where result is null and nothing is loading, reloads it, so the chip
     * works as a retry.
     */
    private void selectScope(String nextScope) {
        if (nextScope.equals(scope) && (result != null || loading)) return;
        scope = nextScope;
        if (HistoryText.SCOPE_DAY.equals(scope) && !HistoryText.validIsoDate(date))
            date = today();
        load();
    }

    /**
     * Ignores invalid dates. A date later than today (by compareTo on the ISO strings) is clamped
     * to today, so stepping forward or picking can never request a future day.
     */
    private void selectDate(String isoDate) {
        if (!HistoryText.validIsoDate(isoDate)) return;
        String todayValue = today();
        date = isoDate.compareTo(todayValue) > 0 ? todayValue : isoDate;
        scope = HistoryText.SCOPE_DAY;
        load();
    }

    /**
     * Moves by delta days from the selected date, or from today when none is valid. Going past
     * today is clamped by selectDate().
     */
    private void stepDay(int delta) {
        selectDate(HistoryText.shiftIsoDate(HistoryText.validIsoDate(date) ? date : today(), delta));
    }

    /**
     * Selecting a period always reloads, even when it is the same id, which also gives the picker
     * a way to refresh.
     */
    private void choosePeriod(JSONObject period) {
        periodId = period.optLong("id", 0);
        selectedPeriod = period;
        scope = HistoryText.SCOPE_PERIOD;
        load();
    }

    /**
     * Rebuilds everything from state in a fixed order of precedence: controls, then unsupported,
     * then loading, then the empty-periods hint, then an error, then content. The first matching
     * state returns, so at most one of them is shown.
     */
    private void draw() {
        LinearLayout container = root;
        if (container == null) return;
        container.removeAllViews();
        if (!periodOnly) container.addView(scopeRow(), ui.fullWidthParams(8));
        View selection = periodOnly ? null : selectionView();
        if (selection != null) container.addView(selection, ui.fullWidthParams(8));
        if (unsupported) {
            container.addView(ui.empty(UiStrings.ui("Το αποθηκευμένο ιστορικό χρειάζεται την επόμενη ενημέρωση του server του EasyOrders.")));
            return;
        }
        if (loading) { container.addView(ui.empty(UiStrings.ui("Φόρτωση..."))); return; }
        // Periods loaded but none exist and no error is held: a hint explains how periods get
        // saved, instead of an empty screen.
        if (HistoryText.SCOPE_PERIOD.equals(scope) && periodId <= 0 && periodsLoaded
                && periods.isEmpty() && message.isEmpty()) {
            container.addView(ui.empty(UiStrings.ui("Δεν υπάρχουν ακόμη αποθηκευμένες περίοδοι. Μια περίοδος αποθηκεύεται με το «Κλείσιμο περιόδου» στο τρέχον ιστορικό.")));
            return;
        }
        if (!message.isEmpty()) {
            container.addView(errorBlock(message));
            return;
        }
        // No result and no error happens only before the first load starts, so nothing more is
        // drawn.
        if (result == null) return;
        container.addView(summaryCard());
        addOrders();
    }

    /**
     * Builds three equal-weight chips, one per scope. Each chip captures its own scope constant
     * for its click handler.
     */
    private View scopeRow() {
        LinearLayout row = ui.row();
        String[] scopes = {HistoryText.SCOPE_ALL, HistoryText.SCOPE_DAY, HistoryText.SCOPE_PERIOD};
        String[] labels = {UiStrings.ui("Όλα"), UiStrings.ui("Ημερομηνία"),
                UiStrings.ui("Περίοδος")};
        for (int index = 0; index < scopes.length; index++) {
            String current = scopes[index];
            Button chip = ui.secondaryButton(labels[index]);
            styleChoice(chip, current.equals(scope));
            chip.setOnClickListener(view -> selectScope(current));
            // A right margin goes on every chip except the last, so the row has gaps only between
            // the chips.
            row.addView(chip, ui.weightedParams(index < scopes.length - 1 ? 6 : 0));
        }
        return row;
    }

    /**
     * Marks the selected chip with a primary-coloured border and text and bold type. The content
     * description adds a "selected" word because colour alone is not announced.
     */
    private void styleChoice(Button button, boolean selected) {
        button.setBackground(ui.panel(ui.surfaceColor(),
                selected ? ui.primaryColor() : ui.borderColor(), 6));
        button.setTextColor(selected ? ui.primaryColor() : ui.textColor());
        if (selected) button.setTypeface(button.getTypeface(), Typeface.BOLD);
        button.setSelected(selected);
        button.setContentDescription(button.getText()
                + (selected ? ", " + UiStrings.ui("επιλεγμένο") : ""));
    }

    /**
     * Builds the control under the scope row: a day stepper with a date button for the day scope,
     * a tappable period summary for the period scope, and a short caption for the all scope.
     */
    private View selectionView() {
        if (HistoryText.SCOPE_DAY.equals(scope)) {
            String todayValue = today();
            String selectedDate = HistoryText.validIsoDate(date) ? date : todayValue;
            LinearLayout selector = ui.row();
            Button previous = ui.secondaryButton("‹");
            previous.setContentDescription(UiStrings.ui("Προηγούμενη ημέρα"));
            previous.setOnClickListener(view -> stepDay(-1));
            Button dayButton = ui.secondaryButton(
                    HistoryText.dayLabel(selectedDate) + "  ▾");
            dayButton.setContentDescription(UiStrings.ui("Επιλογή ημερομηνίας") + ": "
                    + HistoryText.dayLabel(selectedDate));
            dayButton.setOnClickListener(view -> showDatePicker());
            Button next = ui.secondaryButton("›");
            next.setContentDescription(UiStrings.ui("Επόμενη ημέρα"));
            // The forward arrow is disabled once the shown date is today or later, matching the
            // clamp in selectDate().
            next.setEnabled(selectedDate.compareTo(todayValue) < 0);
            next.setAlpha(next.isEnabled() ? 1f : 0.4f);
            next.setOnClickListener(view -> stepDay(1));
            // Fixed 56dp arrows with the date button taking the remaining width, using -2
            // (WRAP_CONTENT) heights.
            selector.addView(previous, new LinearLayout.LayoutParams(ui.dp(56), -2));
            LinearLayout.LayoutParams dayParams =
                    new LinearLayout.LayoutParams(0, -2, 1f);
            dayParams.setMargins(ui.dp(6), 0, ui.dp(6), 0);
            selector.addView(dayButton, dayParams);
            selector.addView(next, new LinearLayout.LayoutParams(ui.dp(56), -2));
            return selector;
        }
        if (HistoryText.SCOPE_PERIOD.equals(scope)) {
            LinearLayout selector = ui.row();
            selector.setPadding(ui.dp(12), ui.dp(10), ui.dp(8), ui.dp(10));
            selector.setBackground(ui.panel(ui.surfaceColor(), ui.borderColor(), 6));
            selector.setClickable(true); selector.setFocusable(true);
            LinearLayout labels = ui.vertical();
            TextView title = ui.small(selectedPeriod == null
                    ? UiStrings.ui("Επιλογή περιόδου") : periodTitle(selectedPeriod));
            title.setTextColor(ui.textColor());
            ui.textSize(title, 16f);
            labels.addView(title);
            if (selectedPeriod != null) {
                String range = periodRange(selectedPeriod);
                if (!range.isEmpty()) labels.addView(ui.small(range));
            }
            selector.addView(labels, new LinearLayout.LayoutParams(0, -2, 1f));
            TextView icon = ui.small("▾"); icon.setTextColor(ui.textColor());
            ui.textSize(icon, 18f); selector.addView(icon);
            selector.setContentDescription(UiStrings.ui("Επιλογή περιόδου") + ": "
                    + (selectedPeriod == null ? "" : periodTitle(selectedPeriod)));
            selector.setOnClickListener(view -> showPeriodPicker());
            return selector;
        }
        // The all scope needs no selector, only a caption saying that it covers saved periods
        // together with the current one.
        return ui.small(UiStrings.ui("Όλες οι αποθηκευμένες περίοδοι μαζί με την τρέχουσα."));
    }

    /**
     * Error text with a retry button. Retrying calls load() with the selection unchanged.
     */
    private View errorBlock(String text) {
        LinearLayout block = ui.vertical();
        TextView label = ui.empty(text); label.setTextColor(ui.dangerColor());
        block.addView(label);
        Button retry = ui.secondaryButton(UiStrings.ui("Δοκιμάστε ξανά"));
        retry.setOnClickListener(view -> load());
        block.addView(retry, ui.fullWidthParams(0));
        return block;
    }

    /**
     * Summary of the current selection built from the "report" object. HistoryReport.fromJson
     * receives null when the page has no report, and the report button is then disabled.
     */
    private View summaryCard() {
        JSONObject reportJson = result.optJSONObject("report");
        HistoryReport report = HistoryReport.fromJson(reportJson);
        LinearLayout card = ui.card();
        String title = HistoryText.screenTitle(scope, report.periodNumber);
        card.addView(ui.sectionTitle(title));
        // Skips range lines equal to the title so the card does not repeat its own heading.
        for (String line : HistoryText.rangeLines(report)) if (!line.equals(title)) card.addView(ui.small(line));
        String rounding = HistoryText.roundingNote(report);
        if (!rounding.isEmpty()) card.addView(ui.small(rounding));
        String pending = HistoryText.pendingAdjustmentsNote(report);
        if (!pending.isEmpty()) { TextView note = ui.small(pending); note.setTextColor(ui.dangerColor()); card.addView(note); }
        if (result.optBoolean("details_unavailable", false)) {
            TextView note = ui.small(UiStrings.ui("Για κάποιες παλιές περιόδους υπάρχουν μόνο τα σύνολα, χωρίς τις παραγγελίες τους."));
            note.setTextColor(ui.dangerColor()); card.addView(note);
        }
        card.addView(statRow(UiStrings.ui("Παραγγελίες"), String.valueOf(report.orderCount)));
        card.addView(statRow(UiStrings.ui("Είδη"), String.valueOf(report.itemQuantity)));
        card.addView(statRow(UiStrings.ui("Πωλήσεις"), HistoryText.money(report.total)));
        LinearLayout actions = ui.row();
        Button open = ui.primaryButton(UiStrings.ui("Αναφορά και εκτύπωση"));
        open.setEnabled(reportJson != null);
        // The null check is repeated in the handler because reportJson is captured when the card
        // is built. It is the same object that set the button's enabled state.
        open.setOnClickListener(view -> { if (reportJson != null) ui.showReport(reportJson); });
        Button refresh = ui.secondaryButton(UiStrings.ui("Ανανέωση"));
        refresh.setOnClickListener(view -> load());
        actions.addView(open, ui.weightedParams(8));
        actions.addView(refresh, ui.weightedParams(0));
        card.addView(actions, ui.fullWidthParams(0));
        return card;
    }

    /**
     * Label on the left, filling the free width, and a bold value on the right that keeps its own
     * width.
     */
    private View statRow(String label, String value) {
        LinearLayout row = ui.row(); row.setPadding(0, ui.dp(4), 0, ui.dp(4));
        TextView labelView = ui.small(label); labelView.setTextColor(ui.textColor());
        row.addView(labelView, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView valueView = ui.small(value); valueView.setTextColor(ui.textColor());
        valueView.setTypeface(valueView.getTypeface(), Typeface.BOLD); valueView.setGravity(Gravity.END);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.leftMargin = ui.dp(8); row.addView(valueView, params);
        return row;
    }

    /**
     * Writes straight into root. It is called only from draw() after root was checked for null.
     */
    private void addOrders() {
        root.addView(ui.sectionTitle(UiStrings.ui("Παραγγελίες") + " (" + totalOrders + ")"));
        if (orders.isEmpty()) {
            // details_unavailable picks wording saying that the orders are missing, rather than
            // claiming there were none.
            root.addView(ui.empty(result.optBoolean("details_unavailable", false)
                    ? UiStrings.ui("Δεν υπάρχουν διαθέσιμες παραγγελίες για αυτή την επιλογή.")
                    : UiStrings.ui("Δεν υπάρχουν παραγγελίες σε αυτή την επιλογή.")));
            return;
        }
        for (JSONObject item : orders) root.addView(orderCard(item));
        if (hasMore) {
            // Clamped at 0 so an underreported total never shows a negative count. For example, a
            // total of 50 with 20 loaded shows 30 on the button.
            int remaining = Math.max(0, totalOrders - orders.size());
            Button moreButton = ui.secondaryButton(loadingMore
                    ? UiStrings.ui("Φόρτωση...")
                    : UiStrings.ui("Περισσότερες παραγγελίες")
                    + (remaining > 0 ? " (" + remaining + ")" : ""));
            moreButton.setEnabled(!loadingMore);
            moreButton.setOnClickListener(view -> loadMore());
            root.addView(moreButton, ui.fullWidthParams(4));
        }
    }

    /**
     * Builds one order card: a header you can tap, a line with quantity, waiters and total, and,
     * when expanded, the final lines and the update events. A missing "order" object becomes empty
     * JSON, so every field falls back to its default.
     */
    private View orderCard(JSONObject item) {
        JSONObject order = item.optJSONObject("order");
        if (order == null) order = new JSONObject();
        String orderKey = item.optString("key", "");
        Boolean explicit = expanded.get(orderKey);
        // An explicit toggle wins over the host default. Cards stay open or closed across redraws
        // because the state is keyed by the order key.
        boolean open = explicit != null ? explicit : ui.expandedByDefault();
        // Read once per card so the header and every event block use the same zone.
        TimeZone timeZone = zone();
        String table = order.optString("table_label", "");
        int orderNumber = order.optInt("order_number", 0);
        String status = order.optString("status", "");
        JSONArray events = item.optJSONArray("events");
        LinearLayout card = ui.card();

        // source=archive marks an order from a saved period; anything else belongs to the current period.
        LinearLayout header = ui.row(); header.setPadding(0, 0, 0, ui.dp(5));
        header.setClickable(true); header.setFocusable(true);
        LinearLayout labels = ui.vertical();
        LinearLayout titleRow = ui.row();
        TextView tableView = ui.small(UiStrings.ui("Τραπέζι ") + table);
        tableView.setTextColor(ui.textColor()); ui.textSize(tableView, 18f);
        tableView.setSingleLine(true); tableView.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(tableView, new LinearLayout.LayoutParams(0, -2, 1f));
        if (orderNumber > 0) {
            TextView orderView = ui.small("#" + orderNumber);
            orderView.setTextColor(ui.primaryColor()); orderView.setTypeface(orderView.getTypeface(), Typeface.BOLD);
            ui.textSize(orderView, 18f); orderView.setSingleLine(true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.leftMargin = ui.dp(8); titleRow.addView(orderView, params);
        }
        labels.addView(titleRow);
        boolean adjustedLate = item.optBoolean("late_adjustment", false);
        JSONObject adjustment = item.optJSONObject("adjustment");
        if (adjustment == null) adjustment = new JSONObject();
        int periodNumber = item.optInt("period_number", 0);
        String periodText = "archive".equals(item.optString("source", ""))
                ? (periodNumber > 0 ? UiStrings.ui("Περίοδος #") + periodNumber
                : UiStrings.ui("Αποθηκευμένη περίοδος"))
                : UiStrings.ui("Τρέχουσα περίοδος");
        labels.addView(ui.small(HistoryText.dateTime(order.optLong("created_at", 0), timeZone)
                + " · " + periodText));
        String lateLabel = "";
        // A late adjustment is labelled with its status, or a waiting-for-review text when the
        // status is empty, plus the kind of adjustment. It is flagged as left out of the period
        // totals, and the cancelled and open checks below are skipped for it.
        if (adjustedLate) {
            lateLabel = UiStrings.ui(status.isEmpty() ? "Σε αναμονή ελέγχου" : status)
                    + " · " + lateKind(adjustment.optString("kind", ""));
            TextView lateView = ui.small(lateLabel); lateView.setTextColor(ui.dangerColor());
            lateView.setTypeface(lateView.getTypeface(), Typeface.BOLD); labels.addView(lateView);
            labels.addView(ui.small(UiStrings.ui("Δεν περιλαμβάνεται στα σύνολα της περιόδου.")));
        } else if (STATUS_CANCELLED.equals(status)) {
            TextView statusView = ui.small(UiStrings.ui("Ακυρωμένη"));
            statusView.setTextColor(ui.dangerColor()); labels.addView(statusView);
        } else if (!STATUS_CLOSED.equals(status) && !status.isEmpty()) {
            labels.addView(ui.small(UiStrings.ui("Ανοιχτή")));
        }
        OrderAttribution attribution = attribution(order, events);
        TextView takenByView = ui.small(attribution.takenByLine()); takenByView.setTextColor(ui.textColor());
        labels.addView(takenByView); labels.addView(ui.small(attribution.handledByLine()));
        header.addView(labels, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView chevron = ui.small(open ? "▴" : "▾"); chevron.setGravity(Gravity.CENTER);
        ui.textSize(chevron, 20f); header.addView(chevron, new LinearLayout.LayoutParams(ui.dp(38), ui.dp(44)));
        // The spoken label repeats the visible title, the late state and the attribution lines, so
        // screen readers hear the same facts as the header.
        String expansionLabel = (open ? UiStrings.ui("Κλείσιμο") : UiStrings.ui("Άνοιγμα"))
                + UiStrings.ui(" ιστορικού για τραπέζι ") + table
                + (orderNumber > 0 ? " #" + orderNumber : "")
                + (adjustedLate ? ". " + lateLabel : "") + ". "
                + attribution.takenByLine() + ". " + attribution.handledByLine();
        header.setContentDescription(expansionLabel);
        // Stores the opposite of the state used to build this card and redraws everything. Scroll
        // position depends on the host, because all views are recreated.
        header.setOnClickListener(view -> {
            expanded.put(orderKey, !open);
            draw();
        });
        card.addView(header);

        LinearLayout detailLine = ui.row();
        TextView quantity = ui.small(item.optInt("item_quantity", 0) + UiStrings.ui(" είδη"));
        quantity.setSingleLine(true);
        detailLine.addView(quantity);
        // Late adjustments have no waiter breakdown, so the centre cell stays empty.
        TextView waiter = ui.small(adjustedLate ? ""
                : waiterSummary(order, events));
        waiter.setGravity(Gravity.CENTER); waiter.setSingleLine(true);
        waiter.setEllipsize(TextUtils.TruncateAt.END);
        detailLine.addView(waiter, new LinearLayout.LayoutParams(0, -2, 1f));
        // Chooses the total text: "amount unknown" for a late adjustment whose amount_known is
        // false, a signed amount for other late adjustments, and a plain amount otherwise.
        // amount_known defaults to true, so a missing flag shows the amount.
        String totalText = adjustedLate && !adjustment.optBoolean("amount_known", true)
                ? UiStrings.ui("Ποσό άγνωστο")
                : adjustedLate ? HistoryText.signedMoney(item.optDouble("total", 0))
                : HistoryText.money(item.optDouble("total", 0));
        TextView total = ui.small(totalText);
        total.setTextColor(adjustedLate ? ui.dangerColor() : ui.textColor());
        total.setGravity(Gravity.END); total.setSingleLine(true);
        detailLine.addView(total); card.addView(detailLine);

        if (open) {
            addDivider(card);
            card.addView(ui.sectionTitle(UiStrings.ui(adjustedLate
                    ? "Αλλαγές σε αναμονή ελέγχου" : "Τελική παραγγελία")));
            JSONArray lines = item.optJSONArray("lines");
            if (lines != null && lines.length() != 0) {
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.optJSONObject(i);
                    if (line != null) card.addView(finalLine(line));
                }
            } else {
                // Chooses the text for an order with no lines: for a late adjustment, a
                // cancellation kind gets the whole-order-cancelled text and other kinds get a
                // no-product-change text; otherwise a cancelled status and the default get their
                // own texts.
                String empty = adjustedLate
                        ? "cancellation".equals(adjustment.optString("kind", ""))
                        ? UiStrings.ui("Ακύρωση όλης της παραγγελίας.")
                        : UiStrings.ui("Χωρίς αλλαγή προϊόντων.")
                        : STATUS_CANCELLED.equals(status)
                        ? UiStrings.ui("Η παραγγελία ακυρώθηκε.")
                        : UiStrings.ui("Δεν υπάρχουν ενεργά προϊόντα.");
                card.addView(ui.empty(empty));
            }
            if (events != null && events.length() > 0) {
                addDivider(card);
                card.addView(ui.sectionTitle(UiStrings.ui("Ενημερώσεις")));
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    // Each event gets the order, so an event without its own timestamp can use the
                    // order's creation time.
                    if (event != null) card.addView(eventBlock(order, event, timeZone), ui.fullWidthParams(7));
                }
            }
        }
        return card;
    }

    /**
     * Known adjustment kinds get their own label, and any other value, including empty, gets the
     * general post-closing update label.
     */
    private static String lateKind(String kind) {
        if ("cancellation".equals(kind)) return UiStrings.ui("Ακύρωση μετά το κλείσιμο");
        if ("correction".equals(kind)) return UiStrings.ui("Διόρθωση μετά το κλείσιμο");
        return UiStrings.ui("Ενημέρωση μετά το κλείσιμο");
    }

    private void addDivider(LinearLayout card) {
        View divider = new View(ui.context()); divider.setBackgroundColor(ui.borderColor());
        // Max(1, …) keeps the line at least one pixel tall, even if dp(1) rounds down to zero.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, Math.max(1, ui.dp(1)));
        params.setMargins(0, ui.dp(9), 0, ui.dp(7)); card.addView(divider, params);
    }

    /**
     * One final line: a fixed 42dp quantity column, the name with its details in the flexible
     * middle, and the line total on the right.
     */
    private View finalLine(JSONObject line) {
        LinearLayout block = ui.row(); block.setGravity(Gravity.TOP); block.setPadding(0, ui.dp(5), 0, ui.dp(7));
        TextView quantity = ui.small(line.optInt("quantity", 0) + "x"); quantity.setTextColor(ui.textColor());
        quantity.setTypeface(quantity.getTypeface(), Typeface.BOLD); block.addView(quantity,
                new LinearLayout.LayoutParams(ui.dp(42), -2));
        LinearLayout details = ui.vertical();
        TextView name = ui.small(ui.itemName(line.optString("name", "")));
        name.setTextColor(ui.textColor()); name.setTypeface(name.getTypeface(), Typeface.BOLD); details.addView(name);
        addLineDetails(details, line); block.addView(details, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView total = ui.small(HistoryText.money(line.optDouble("line_total", 0)));
        total.setTextColor(ui.textColor()); total.setGravity(Gravity.END); total.setSingleLine(true);
        block.addView(total); return block;
    }

    /**
     * Each optional attribute is trimmed and shown only when it is non-empty. A non-zero takeaway
     * value adds a package marker.
     */
    private void addLineDetails(LinearLayout details, JSONObject line) {
        String without = line.optString("without_options", "").trim();
        if (!without.isEmpty()) details.addView(ui.small(UiStrings.ui("Χωρίς: ") + without));
        String extras = line.optString("extras", "").trim();
        if (!extras.isEmpty()) details.addView(ui.small("Extra: " + ui.extrasText(extras)));
        String counters = line.optString("counters", "").trim();
        if (!counters.isEmpty()) details.addView(ui.small(UiStrings.ui("Μετρητές: ") + counters));
        String comment = line.optString("comment", "").trim();
        if (!comment.isEmpty()) details.addView(ui.small(UiStrings.ui("Σχόλιο: ") + comment));
        if (line.optInt("takeaway", 0) != 0) details.addView(ui.small(UiStrings.ui("Πακέτο")));
    }

    /**
     * One update event: its type, its time and waiter, an optional note, and the quantity change
     * of each line.
     */
    private View eventBlock(JSONObject order, JSONObject event, TimeZone timeZone) {
        LinearLayout block = ui.vertical();
        block.setPadding(ui.dp(10), ui.dp(9), ui.dp(10), ui.dp(9));
        block.setBackground(ui.panel(ui.subtleSurfaceColor(), ui.borderColor(), 6));
        TextView type = ui.small(UiStrings.ui(event.optString("type", ""))); type.setTextColor(ui.textColor());
        type.setTypeface(type.getTypeface(), Typeface.BOLD); block.addView(type);
        String waiter = HistoryReport.text(event, "waiter").trim();
        long createdAt = event.optLong("created_at", 0);
        // A missing or non-positive event time falls back to the order's creation time instead of
        // showing the epoch.
        if (createdAt <= 0) createdAt = order.optLong("created_at", 0);
        block.addView(ui.small(HistoryText.dateTime(createdAt, timeZone)
                + (waiter.isEmpty() ? "" : " • " + waiter)));
        String note = event.optString("note", "").trim();
        if (!note.isEmpty()) {
            TextView noteView = ui.small(note); noteView.setTextColor(ui.textColor());
            noteView.setPadding(0, ui.dp(5), 0, ui.dp(2)); block.addView(noteView);
        }
        JSONArray lines = event.optJSONArray("lines");
        if (lines != null) for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i); if (line == null) continue;
            int quantity = line.optInt("quantity", 0);
            // Positive quantities get a "+" and others show as they are: 2 becomes "+2x", -1
            // becomes "-1x" and 0 becomes "0x".
            TextView lineView = ui.small((quantity > 0 ? "+" : "") + quantity + "x "
                    + ui.itemName(line.optString("name", "")));
            lineView.setTextColor(ui.textColor()); lineView.setPadding(0, ui.dp(4), 0, 0); block.addView(lineView);
        }
        return block;
    }

    /**
     * Turns the events into OrderAttribution.Event values (id, time, waiter) and lets
     * OrderAttribution decide the taken-by and handled-by lines together with the order's own
     * waiter. Null events give an empty list.
     */
    private static OrderAttribution attribution(JSONObject order, JSONArray events) {
        List<OrderAttribution.Event> details = new ArrayList<>();
        if (events != null) for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i); if (event == null) continue;
            details.add(new OrderAttribution.Event(event.optLong("id", 0),
                    event.optLong("created_at", 0),
                    HistoryReport.text(event, "waiter")));
        }
        return OrderAttribution.of(HistoryReport.text(order, "waiter"), details);
    }

    /**
     * Sums the item quantities each waiter added, in order of event time. Negative line quantities
     * count as 0, and events with no positive total are skipped. The waiter falls back to the
     * order's waiter and then to an "unknown" label. For example, events by A (2 items), B (1) and
     * A (3) give "A: 5, B: 1", kept in first-seen order by the LinkedHashMap.
     */
    private String waiterSummary(JSONObject order, JSONArray events) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (events != null) {
            List<JSONObject> sorted = new ArrayList<>();
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i); if (event != null) sorted.add(event);
            }
            // Sorts a copy by created_at, so first-seen order follows time and not the server's
            // array order. Collections.sort is stable, so equal times keep their array order.
            Collections.sort(sorted, (left, right) -> Long.compare(
                    left.optLong("created_at", 0), right.optLong("created_at", 0)));
            for (JSONObject event : sorted) {
                JSONArray lines = event.optJSONArray("lines"); int quantity = 0;
                if (lines != null) for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.optJSONObject(i);
                    if (line != null) quantity += Math.max(0, line.optInt("quantity", 0));
                }
                if (quantity <= 0) continue;
                String waiter = HistoryReport.text(event, "waiter").trim();
                if (waiter.isEmpty()) waiter = HistoryReport.text(order, "waiter").trim();
                if (waiter.isEmpty()) waiter = UiStrings.ui("Άγνωστος");
                Integer current = counts.get(waiter); counts.put(waiter, (current == null ? 0 : current) + quantity);
            }
        }
        // No event added items, so the order's own waiter is shown, which may be "".
        if (counts.isEmpty()) return HistoryReport.text(order, "waiter").trim();
        StringBuilder value = new StringBuilder();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (value.length() > 0) value.append(", "); value.append(entry.getKey()).append(": ").append(entry.getValue());
        }
        return value.toString();
    }

    private String periodTitle(JSONObject period) {
        return UiStrings.ui("Περίοδος #") + period.optInt("period_number", 0);
    }

    /**
     * Formats the period's time span in the shop time zone, not the page timezone, because a
     * period row has no page context. With only an end time it shows "until" that time, and with
     * no end time it returns "".
     */
    private String periodRange(JSONObject period) {
        TimeZone greece = HistoryText.zone(HistoryText.SHOP_TIME_ZONE);
        long first = period.optLong("first_order_at", 0), ended = period.optLong("ended_at", 0);
        if (first > 0 && ended > 0)
            return HistoryText.dateTime(first, greece) + " – " + HistoryText.dateTime(ended, greece);
        if (ended > 0) return UiStrings.ui("έως ") + HistoryText.dateTime(ended, greece);
        return "";
    }

    /**
     * Opens the saved-periods dialog. Its rows come from fillPeriodList(), so a load still running
     * fills the open dialog when it finishes. The list is fetched only if it is not cached and not
     * already loading.
     */
    private void showPeriodPicker() {
        LinearLayout listContainer = ui.vertical();
        // The capped scroll view keeps a long period list within ui.dialogMaxHeight() so the close
        // button stays on screen.
        ScrollView scroller = new CappedScrollView(ui.context(), ui.dialogMaxHeight());
        scroller.setVerticalScrollBarEnabled(false); scroller.addView(listContainer, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout dialogContent = ui.vertical(); dialogContent.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(4));
        dialogContent.addView(scroller);
        AlertDialog dialog = ui.dialog().setTitle(UiStrings.ui("Αποθηκευμένες περίοδοι"))
                .setView(dialogContent).setNegativeButton(UiStrings.ui("Κλείσιμο"), null).create();
        periodDialog = dialog; periodList = listContainer;
        // Clears the fields only if this dialog is still the current one. A new picker opened
        // before the old one's dismiss callback runs keeps its own references.
        dialog.setOnDismissListener(ignored -> { if (periodDialog == dialog) { periodDialog = null; periodList = null; } });
        // The list is filled on show, after styling, so the rows are built once the dialog is
        // attached.
        dialog.setOnShowListener(ignored -> { ui.styleDialog(dialog); fillPeriodList(); });
        dialog.show();
        if (!periodsLoaded && !periodsLoading) loadPeriods(false, null);
    }

    /**
     * Rebuilds the period rows and then one status row chosen in order: loading, error, empty, or
     * a button for older periods. The older-periods button therefore shows only when nothing is
     * loading and no error is held.
     */
    private void fillPeriodList() {
        AlertDialog dialog = periodDialog; LinearLayout list = periodList;
        if (dialog == null || list == null) return;
        list.removeAllViews();
        for (JSONObject period : periods) list.addView(periodRow(period, dialog), ui.fullWidthParams(8));
        if (periodsLoading) list.addView(ui.empty(UiStrings.ui("Φόρτωση...")));
        else if (!periodsMessage.isEmpty()) { TextView error = ui.empty(periodsMessage); error.setTextColor(ui.dangerColor()); list.addView(error); }
        else if (periodsLoaded && periods.isEmpty()) list.addView(ui.empty(UiStrings.ui("Δεν υπάρχουν ακόμη αποθηκευμένες περίοδοι.")));
        else if (periodsHasMore) {
            Button more = ui.secondaryButton(UiStrings.ui("Παλαιότερες περίοδοι"));
            // Appends the next older page using periodsBefore. No waiter is queued, because
            // fillPeriodList() refreshes the dialog directly.
            more.setOnClickListener(view -> loadPeriods(true, null));
            list.addView(more, ui.fullWidthParams(4));
        }
    }

    /**
     * The row for the period whose id equals periodId gets the primary border and title colour.
     * Tapping a row closes the dialog and then loads that period.
     */
    private View periodRow(JSONObject period, AlertDialog dialog) {
        boolean selected = period.optLong("id", 0) == periodId;
        LinearLayout row = ui.vertical(); row.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        row.setBackground(ui.panel(ui.surfaceColor(), selected ? ui.primaryColor() : ui.borderColor(), 8));
        TextView title = ui.small(periodTitle(period)); title.setTextColor(selected ? ui.primaryColor() : ui.textColor());
        title.setTypeface(title.getTypeface(), Typeface.BOLD); ui.textSize(title, 16f); row.addView(title);
        String range = periodRange(period);
        if (!range.isEmpty()) { TextView rangeView = ui.small(range); rangeView.setTextColor(ui.mutedColor()); row.addView(rangeView); }
        TextView totals = ui.small(period.optInt("order_count", 0) + UiStrings.ui(" παραγγελίες") + " · " + HistoryText.money(period.optDouble("total", 0)));
        totals.setTextColor(ui.mutedColor()); row.addView(totals);
        row.setClickable(true); row.setFocusable(true);
        row.setContentDescription(periodTitle(period) + (range.isEmpty() ? "" : ", " + range)
                + (selected ? ", " + UiStrings.ui("επιλεγμένο") : ""));
        row.setOnClickListener(view -> { dialog.dismiss(); choosePeriod(period); });
        return row;
    }

    /**
     * Opens a month-grid date picker starting at the selected date's month. shown holds the year
     * and the 0-based month so that the arrow handlers can change it in place.
     */
    private void showDatePicker() {
        String todayValue = today(), initialDate = HistoryText.validIsoDate(date) ? date : todayValue;
        int[] shown = new int[2]; Calendar cal = HistoryText.calendar(initialDate);
        shown[0] = cal.get(Calendar.YEAR); shown[1] = cal.get(Calendar.MONTH);
        LinearLayout container = ui.vertical(); container.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(4));
        AlertDialog dialog = ui.dialog().setTitle(UiStrings.ui("Επιλογή ημερομηνίας"))
                .setView(container).setNegativeButton(UiStrings.ui("Άκυρο"), null).create();
        // A one-element array lets the Runnable hold a reference to itself, so the month arrows
        // can redraw through the same Runnable.
        final Runnable[] drawer = new Runnable[1];
        drawer[0] = () -> drawMonth(container, dialog, shown, initialDate, todayValue, drawer[0]);
        dialog.setOnShowListener(ignored -> { ui.styleDialog(dialog); drawer[0].run(); });
        dialog.show();
    }

    /**
     * Redraws the whole dialog body for shown[0] (year) and shown[1] (month): the header, the
     * weekday names, the day cells and a today button.
     */
    private void drawMonth(LinearLayout container, AlertDialog dialog, int[] shown,
            String initialDate, String todayValue, Runnable redraw) {
        container.removeAllViews();
        Calendar todayCal = HistoryText.calendar(todayValue);
        int currentYear = todayCal.get(Calendar.YEAR), currentMonth = todayCal.get(Calendar.MONTH);
        LinearLayout header = ui.row();
        Button previous = ui.secondaryButton("‹");
        previous.setContentDescription(UiStrings.ui("Προηγούμενος μήνας"));
        // Month arithmetic with a year rollover: going back from month 0 gives month 11 of the
        // previous year. Going back has no lower limit.
        previous.setOnClickListener(view -> { if (--shown[1] < 0) { shown[1] = 11; shown[0]--; } redraw.run(); });
        TextView title = ui.small(HistoryText.monthLabel(shown[0], shown[1])); title.setTextColor(ui.textColor());
        title.setTypeface(title.getTypeface(), Typeface.BOLD); title.setGravity(Gravity.CENTER); ui.textSize(title, 16f);
        Button next = ui.secondaryButton("›"); next.setContentDescription(UiStrings.ui("Επόμενος μήνας"));
        // Forward is allowed only while the shown month is before the month of today, so the grid
        // never moves past the shop's current month.
        boolean canGoForward = shown[0] < currentYear || (shown[0] == currentYear && shown[1] < currentMonth);
        next.setEnabled(canGoForward); next.setAlpha(canGoForward ? 1f : 0.4f);
        next.setOnClickListener(view -> { if (++shown[1] > 11) { shown[1] = 0; shown[0]++; } redraw.run(); });
        header.addView(previous, new LinearLayout.LayoutParams(ui.dp(52), -2));
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(next, new LinearLayout.LayoutParams(ui.dp(52), -2));
        container.addView(header, ui.fullWidthParams(6));

        LinearLayout days = ui.row();
        for (String name : HistoryText.weekdaysFromMonday()) {
            TextView day = ui.small(name); day.setGravity(Gravity.CENTER); day.setTextColor(ui.mutedColor());
            ui.autoFit(day, 13f); days.addView(day, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        container.addView(days, ui.fullWidthParams(2));

        // Uses a UTC calendar at noon on day 1, so daylight-saving changes in the local zone
        // cannot move the date or the weekday read from it.
        Calendar monthStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        monthStart.clear(); monthStart.set(shown[0], shown[1], 1, 12, 0, 0);
        // Number of empty cells before the 1st in a Monday-first week.
        int leadingBlanks = (monthStart.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int length = monthStart.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout weekRow = null;
        // Continues after the last day until the row is full. For example, a 31-day month starting
        // on a Wednesday (DAY_OF_WEEK 4) has (4+5)%7 = 2 blank cells, day cells up to index 32,
        // and padding to 35 cells, which gives 5 full rows.
        for (int cell = 0; cell < leadingBlanks + length || cell % 7 != 0; cell++) {
            if (cell % 7 == 0) { weekRow = ui.row(); container.addView(weekRow, ui.fullWidthParams(2)); }
            TextView number = ui.small(""); number.setGravity(Gravity.CENTER); number.setMinHeight(ui.dp(42));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1f);
            params.setMargins(ui.dp(1), ui.dp(1), ui.dp(1), ui.dp(1));
            if (cell >= leadingBlanks && cell - leadingBlanks < length) {
                int day = cell - leadingBlanks + 1;
                // Each cell clones monthStart, so setting the day never changes the calendar the
                // next cells are computed from.
                Calendar value = (Calendar) monthStart.clone(); value.set(Calendar.DAY_OF_MONTH, day);
                String iso = HistoryText.isoDate(value);
                // Days after the shop's today are disabled and dimmed. The initially selected day
                // is filled in the primary colour, and today only gets an outlined border when it
                // is not the selected day.
                boolean future = iso.compareTo(todayValue) > 0;
                boolean current = iso.equals(initialDate);
                number.setText(String.valueOf(day)); ui.autoFit(number, 15f);
                if (current) {
                    number.setBackground(ui.panel(ui.primaryColor(), ui.primaryColor(), 6));
                    number.setTextColor(ui.onColor(ui.primaryColor()));
                    number.setTypeface(number.getTypeface(), Typeface.BOLD);
                } else if (iso.equals(todayValue)) {
                    number.setBackground(ui.panel(ui.surfaceColor(), ui.primaryColor(), 6));
                    number.setTextColor(ui.textColor());
                } else {
                    number.setTextColor(future ? ui.mutedColor() : ui.textColor());
                }
                number.setAlpha(future ? 0.4f : 1f); number.setEnabled(!future);
                number.setContentDescription(HistoryText.dayLabel(iso) + (current ? ", " + UiStrings.ui("επιλεγμένο") : ""));
                if (!future) { number.setClickable(true); number.setFocusable(true);
                    number.setOnClickListener(view -> { dialog.dismiss(); selectDate(iso); }); }
            }
            // weekRow is never null here, because cell 0 always starts a row.
            weekRow.addView(number, params);
        }
        Button today = ui.secondaryButton(UiStrings.ui("Σήμερα"));
        // Selects today directly, even when a different month is shown.
        today.setOnClickListener(view -> { dialog.dismiss(); selectDate(todayValue); });
        container.addView(today, ui.fullWidthParams(0));
    }

    /**
     * ScrollView whose height never exceeds maxHeight. It wraps content shorter than that and
     * scrolls content that is longer.
     */
    private static final class CappedScrollView extends ScrollView {
        private final int maxHeight;

        CappedScrollView(Context context, int maxHeight) { super(context); this.maxHeight = maxHeight; }

        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            // Replaces the parent's height spec with an AT_MOST cap, so the view takes no more
            // than maxHeight even when the parent allows more.
            super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        }
    }
}
