/*
 * Drives a screen that lists saved periods fetched page by page from the server, with an optional
 * single-day filter, a management mode for selecting several periods, history reports and
 * server-side removal. Each network call runs on a new background thread and posts its result back
 * through ui.runOnUiThread, where a HistoryRules.Gate token is checked before any state changes.
 * The busy flag blocks overlapping requests and disables controls. draw() rebuilds the whole view
 * from the fields, so every state change ends in draw() or load(). While a period is opened,
 * rendering is handed to SavedHistoryController for that one period.
 */
package com.seltezo.orderprinter;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Saved-period list with date filter, reports and removal. */
final class SavedPeriodsController {
    private final SavedHistoryController.Ui ui;
    private final SavedHistoryController.Source source;
    /**
     * Token source for the background requests: load(false) and invalidate() call begin(), while
     * next-page loads, reports and removals reuse current(), and each reply is checked with
     * accepts(token) before it touches state.
     */
    private final HistoryRules.Gate gate = new HistoryRules.Gate();
    /**
     * Periods in server order, appended across pages; only a fresh load or reset() empties the
     * list.
     */
    private final List<JSONObject> periods = new ArrayList<>();
    /**
     * Ids of selected periods in click order, capped at 500 by the checkbox listener. It is
     * cleared on a fresh load and whenever management mode is toggled.
     */
    private final Set<Long> selected = new LinkedHashSet<>();
    /**
     * Detail renderer for the opened period; it is reset whenever opened is cleared or the data is
     * invalidated.
     */
    private final SavedHistoryController details;
    private LinearLayout root;
    private AlertDialog confirmation;
    /**
     * Last page response, supplying time zone, today, revision, summary, paging cursor and
     * has_more. It is null from the start of a fresh load until its reply arrives.
     */
    private JSONObject metadata;
    /**
     * While non-null, draw() shows this period's detail instead of the list.
     */
    private JSONObject opened;
    /**
     * Filter day as year-month-day; empty until the filter is first switched on, when the toggle
     * fills in today() if it is not a valid ISO date.
     */
    private String date = "";
    private boolean byDate;
    private boolean managing;
    private boolean busy;
    private String error = "";
    /**
     * Starts true, so the first render() fetches data instead of drawing an empty list.
     */
    private boolean stale = true;

    SavedPeriodsController(SavedHistoryController.Ui ui, SavedHistoryController.Source source) {
        this.ui = ui;
        this.source = source;
        details = new SavedHistoryController(ui, source);
    }

    /**
     * Keeps the host for later asynchronous redraws, then either fetches from scratch or redraws
     * the cached state.
     */
    void render(LinearLayout host) {
        root = host;
        if (stale) {
            load(false);
        } else {
            draw();
        }
    }

    /**
     * Only flags the data; the reload happens on the next render().
     */
    void markStale() {
        stale = true;
    }

    /**
     * Takes a new gate token before clearing busy, so a reply still in flight is checked against
     * the newer token, and a later load(false) is not blocked by a request that never finishes.
     */
    void invalidate() {
        gate.begin();
        stale = true;
        busy = false;
        opened = null;
        details.reset();
    }

    /**
     * Dropping root makes any later draw() return at once, even from callbacks that pass the gate.
     * Any open removal dialog is dismissed.
     */
    void reset() {
        invalidate();
        root = null;
        periods.clear();
        selected.clear();
        metadata = null;
        managing = false;
        if (confirmation != null) confirmation.dismiss();
    }

    /**
     * Uses the server-reported time zone once a page has arrived, otherwise the shop default.
     */
    private TimeZone zone() {
        return HistoryText.zone(metadata == null ? HistoryText.SHOP_TIME_ZONE
                : metadata.optString("timezone"));
    }

    /**
     * Before metadata exists, today is computed locally in the shop zone; afterwards the server's
     * today string is used unchanged.
     */
    private String today() {
        return metadata == null ? HistoryText.isoDate(System.currentTimeMillis(), zone())
                : metadata.optString("today");
    }

    private void button(LinearLayout parent, String text, Runnable action, boolean enabled) {
        Button button = ui.secondaryButton(text);
        // Every list button is also disabled while busy, so a second request cannot start from the
        // UI.
        button.setEnabled(enabled && !busy);
        button.setOnClickListener(view -> action.run());
        parent.addView(button, ui.fullWidthParams(8));
    }

    private void removeButton(LinearLayout parent, String text, Runnable action,
            boolean enabled) {
        Button button = ui.secondaryButton(text);
        button.setTextColor(ui.dangerColor());
        button.setEnabled(enabled && !busy);
        button.setOnClickListener(view -> action.run());
        parent.addView(button, ui.fullWidthParams(8));
    }

    // Icon button with its word beneath; an active tool is tinted and outlined in the primary color.
    private View tool(int iconRes, String contentDescription, boolean active,
            boolean enabled, Runnable action) {
        Button button = ui.secondaryButton(contentDescription);
        int color = active ? ui.primaryColor() : ui.textColor();
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(0, iconRes, 0, 0);
        button.setCompoundDrawableTintList(ColorStateList.valueOf(color));
        button.setTextColor(color);
        ui.textSize(button, 11);
        button.setPadding(ui.dp(4), ui.dp(6), ui.dp(4), ui.dp(6));
        button.setContentDescription(contentDescription);
        button.setBackground(ui.panel(ui.surfaceColor(),
                active ? ui.primaryColor() : ui.borderColor(), 6));
        button.setEnabled(enabled && !busy);
        // Disabled tools are dimmed as well, because the custom panel background does not show the
        // disabled state by itself.
        button.setAlpha(button.isEnabled() ? 1f : 0.45f);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Fixed 80dp width for tool buttons, with only a right margin to space them.
     */
    private LinearLayout.LayoutParams square(int rightDp) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ui.dp(80),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setMargins(0, 0, ui.dp(rightDp), 0);
        return layout;
    }

    /**
     * Prints whole values without a decimal part: 3.0 gives "3" and 2.5 stays "2.5". Infinities
     * fail the first check, so they are printed by String.valueOf instead of being cast to long.
     */
    private static String quantity(double value) {
        return value == Math.rint(value) && !Double.isInfinite(value)
                ? String.valueOf((long) value) : String.valueOf(value);
    }

    /**
     * With next false, starts a fresh list under a new token; with next true, fetches the
     * following page under the current token and sends the revision of the last response.
     */
    private void load(boolean next) {
        if (!ui.allowed() || busy) return;
        long token = next ? gate.current() : gate.begin();
        // The cursor is 0 for a fresh load; a next-page load reads next_before_id from the
        // previous response.
        long before = next && metadata != null
                ? metadata.optLong("next_before_id") : 0L;
        String path = HistoryRules.periodsPath(before)
                + (byDate ? "&date=" + date : "")
                + (next ? "&revision=" + metadata.optString("revision") : "");
        // A fresh load drops the list, selection, open detail and metadata before the request, so
        // only the loading state shows while it runs.
        if (!next) {
            periods.clear();
            selected.clear();
            opened = null;
            details.reset();
            metadata = null;
        }
        busy = true;
        // stale is cleared now, so a render() during the request redraws instead of starting a
        // second load.
        stale = false;
        error = "";
        draw();
        new Thread(() -> {
            try {
                JSONObject response = source.get(path);
                // A reply without summary or revision is turned into an error telling the user the
                // server needs an update, and nothing from it is shown.
                if (!response.has("summary") || !response.has("revision")) {
                    throw new Exception(UiStrings.ui("Ο server χρειάζεται ενημέρωση για τη διαχείριση περιόδων."));
                }
                ui.runOnUiThread(() -> {
                    // Replies whose token the gate no longer accepts, or that arrive after access
                    // is lost, are dropped without touching state or busy.
                    if (!gate.accepts(token) || !ui.allowed()) return;
                    metadata = response;
                    JSONArray array = response.optJSONArray("periods");
                    if (array != null) {
                        for (int index = 0; index < array.length(); index++) {
                            // Entries that are not JSON objects are skipped; a page is appended to
                            // the periods already listed.
                            if (array.optJSONObject(index) != null) {
                                periods.add(array.optJSONObject(index));
                            }
                        }
                    }
                    busy = false;
                    draw();
                });
            } catch (Exception exception) {
                ui.runOnUiThread(() -> {
                    if (!gate.accepts(token) || !ui.allowed()) return;
                    busy = false;
                    this.error = ui.errorText(exception);
                    draw();
                });
            }
        }).start();
    }

    private void draw() {
        if (root == null || !ui.allowed()) return;
        root.removeAllViews();
        // An opened period replaces the whole list with a back button and its detail, and the list
        // controls are not built.
        if (opened != null) {
            button(root, UiStrings.ui("Πίσω στις αποθηκευμένες περιόδους"), () -> {
                opened = null;
                details.reset();
                draw();
            }, true);
            LinearLayout detail = ui.vertical();
            root.addView(detail, ui.fullWidthParams(0));
            details.renderPeriod(detail, opened);
            return;
        }

        // Switching the filter on without a valid date picks today; switching either way reloads
        // from scratch.
        Runnable toggle = () -> {
            byDate = !byDate;
            if (!HistoryText.validIsoDate(date)) date = today();
            load(false);
        };
        if (byDate) {
            button(root, UiStrings.ui("Όλες οι αποθηκευμένες περίοδοι"), toggle, true);
        }
        LinearLayout filters = ui.row();
        Button selector = ui.secondaryButton(byDate
                ? HistoryText.dayLabel(date) + "  ▾" : UiStrings.ui("Ημερομηνία"));
        selector.setEnabled(!busy);
        // While filtering, the selector opens the date picker; otherwise its first tap switches
        // the filter on.
        selector.setOnClickListener(view -> {
            if (byDate) pickDate();
            else toggle.run();
        });
        filters.addView(selector, ui.weightedParams(8));
        filters.addView(tool(R.drawable.ic_refresh_cw,
                UiStrings.ui("Ανανέωση"), false, true, () -> load(false)), square(8));
        // Management can be entered only after a page has loaded, and entering or leaving it
        // clears the selection.
        filters.addView(tool(managing ? R.drawable.ic_check : R.drawable.ic_pencil,
                UiStrings.ui(managing ? "Τέλος διαχείρισης" : "Διαχείριση περιόδων"),
                managing, metadata != null, () -> {
            managing = !managing;
            selected.clear();
            draw();
        }), square(0));
        root.addView(filters, ui.fullWidthParams(8));

        // The report over the whole scope (the chosen day, or all saved periods) is offered only
        // while at least one period is listed.
        button(root, UiStrings.ui(byDate
                ? "Αναφορά περιόδων ημέρας" : "Αναφορά όλων των περιόδων"),
                () -> report(null), !periods.isEmpty());
        if (managing) {
            root.addView(ui.small(UiStrings.ui("Επιλεγμένες περίοδοι: ") + selected.size()));
            button(root, UiStrings.ui("Αναφορά επιλεγμένων περιόδων"),
                    () -> report(new ArrayList<>(selected)), !selected.isEmpty());
            removeButton(root, UiStrings.ui("Αφαίρεση επιλεγμένων"),
                    () -> confirm(new ArrayList<>(selected)), !selected.isEmpty());
            // Remove-all is enabled from the server summary count, which can include periods not
            // yet paged in.
            removeButton(root, UiStrings.ui("Αφαίρεση όλων των αποθηκευμένων περιόδων"),
                    () -> confirm(null), metadata != null
                    && metadata.optJSONObject("summary").optInt("count") > 0);
        }
        if (!error.isEmpty()) root.addView(ui.empty(error));
        if (busy) root.addView(ui.empty(UiStrings.ui("Φόρτωση...")));

        for (JSONObject period : periods) {
            long id = period.optLong("id");
            LinearLayout card = ui.card();
            if (managing) {
                CheckBox check = new CheckBox(ui.context());
                check.setText(UiStrings.ui("Επιλογή περιόδου #") + period.optInt("period_number"));
                check.setTextColor(ui.textColor());
                check.setButtonTintList(ColorStateList.valueOf(ui.primaryColor()));
                check.setMinHeight(ui.dp(48));
                check.setChecked(selected.contains(id));
                check.setEnabled(!busy);
                check.setOnCheckedChangeListener((view, checked) -> {
                    // Checking a 501st period is reverted at once. The revert fires this listener
                    // again as an uncheck, which removes nothing and redraws.
                    if (checked && selected.size() >= 500) {
                        view.setChecked(false);
                        return;
                    }
                    if (checked) selected.add(id);
                    else selected.remove(id);
                    draw();
                });
                card.addView(check);
            }
            String label = HistoryText.periodLabel(period.optInt("period_number"),
                    period.optLong("first_order_at", period.optLong("started_at")),
                    period.optLong("ended_at"), zone());
            // Splits the label at its first " · ": text before it becomes the button head next to
            // the total, the rest becomes the range line. With no separator, the whole label is
            // the head and no range line is added.
            int split = label.indexOf(" · ");
            String head = split < 0 ? label : label.substring(0, split);
            String range = split < 0 ? "" : label.substring(split + 3);
            button(card, head + " · "
                    + HistoryText.money(period.optDouble("total")), () -> {
                opened = period;
                draw();
            }, true);
            card.addView(ui.small((range.isEmpty() ? "" : range + "\n")
                    + UiStrings.ui("Παραγγελίες: ") + period.optInt("order_count")
                    + " · " + UiStrings.ui("Είδη: ")
                    + quantity(period.optDouble("item_quantity"))));
            if (managing) {
                removeButton(card, UiStrings.ui("Αφαίρεση"),
                        () -> confirm(new ArrayList<>(Collections.singletonList(id))), true);
            }
            root.addView(card, ui.fullWidthParams(10));
        }
        // The empty message appears only after a response, not while the first page is loading.
        if (metadata != null && periods.isEmpty()) {
            root.addView(ui.empty(UiStrings.ui(byDate
                    ? "Δεν υπάρχουν αποθηκευμένες περίοδοι για αυτή την ημερομηνία."
                    : "Δεν υπάρχουν αποθηκευμένες περίοδοι.")));
        }
        if (metadata != null && metadata.optBoolean("has_more")) {
            button(root, UiStrings.ui("Παλαιότερες περίοδοι"), () -> load(true), true);
        }
    }

    /**
     * Seeds the picker from date, read as year-month-day in the current zone. Calendar months are
     * zero-based, hence the -1 here and the +1 when the picked date is formatted back with zero
     * padding before a fresh load.
     */
    private void pickDate() {
        Calendar day = Calendar.getInstance(zone());
        String[] parts = date.split("-");
        day.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                Integer.parseInt(parts[2]));
        DatePickerDialog dialog = new DatePickerDialog(ui.context(), (view, year, month, dayOfMonth) -> {
            date = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
            load(false);
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.show();
        ui.styleDialog(dialog);
    }

    /**
     * Null ids means the whole current scope: the service day when filtering, otherwise all saved
     * periods. A list is sent as comma-joined ids, so [4, 9] gives period_ids=4,9. Every path asks
     * for limit=1.
     */
    private String reportPath(List<Long> ids) {
        if (ids == null) {
            return "/api/reports/history?scope=" + (byDate ? "service_day&date=" + date : "saved")
                    + "&limit=1";
        }
        StringBuilder joined = new StringBuilder();
        for (Long id : ids) {
            if (joined.length() > 0) joined.append(',');
            joined.append(id);
        }
        return "/api/reports/history?scope=periods&period_ids=" + joined + "&limit=1";
    }

    /**
     * Takes the current token without starting a new generation, and shows the report only after
     * the list has been redrawn with busy cleared.
     */
    private void report(List<Long> ids) {
        if (busy || !ui.allowed()) return;
        long token = gate.current();
        String path = reportPath(ids);
        busy = true;
        error = "";
        draw();
        new Thread(() -> {
            try {
                JSONObject response = source.get(path);
                ui.runOnUiThread(() -> {
                    if (!gate.accepts(token) || !ui.allowed()) return;
                    busy = false;
                    draw();
                    ui.showReport(response.optJSONObject("report"));
                });
            } catch (Exception exception) {
                ui.runOnUiThread(() -> {
                    if (!gate.accepts(token) || !ui.allowed()) return;
                    busy = false;
                    this.error = ui.errorText(exception);
                    draw();
                });
            }
        }).start();
    }

    /**
     * For remove-all, the count and day span come from the server summary. For a selection, the
     * count is the number of ids and the span comes from the service_date of listed periods with
     * those ids. Dates are compared as strings, which orders ISO year-month-day values by day.
     */
    private void confirm(List<Long> ids) {
        if (metadata == null || busy || !ui.allowed()) return;
        JSONObject summary = metadata.optJSONObject("summary");
        int count = ids == null ? summary.optInt("count") : ids.size();
        String first = ids == null ? summary.optString("first_date") : "";
        String last = ids == null ? summary.optString("last_date") : "";
        if (ids != null) {
            for (JSONObject item : periods) {
                if (!ids.contains(item.optLong("id"))) continue;
                String itemDate = item.optString("service_date");
                if (first.isEmpty() || itemDate.compareTo(first) < 0) first = itemDate;
                if (last.isEmpty() || itemDate.compareTo(last) > 0) last = itemDate;
            }
        }
        // The revision is captured when the dialog opens and sent as expected_revision, tying the
        // removal to the data shown.
        String revision = metadata.optString("revision");
        // A single day shows one label; otherwise the first and last days are joined with a dash.
        String range = HistoryText.dayLabel(first)
                + (last.equals(first) ? "" : " – " + HistoryText.dayLabel(last));
        confirmation = ui.dialog()
                .setTitle(UiStrings.ui("Αφαίρεση αποθηκευμένων περιόδων;"))
                .setMessage(UiStrings.ui("Περίοδοι που θα αφαιρεθούν: ") + count + "\n"
                        + range + "\n\n"
                        + UiStrings.ui("Θα αφαιρεθούν από το αποθηκευμένο ιστορικό. Η τρέχουσα υπηρεσία και οι ενεργές παραγγελίες δεν επηρεάζονται."))
                .setNegativeButton(UiStrings.ui("Άκυρο"), null)
                .setPositiveButton(UiStrings.ui("Αφαίρεση"),
                        (unused, value) -> clear(ids, revision))
                .create();
        confirmation.show();
        ui.styleDialog(confirmation);
        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ui.dangerColor());
    }

    /**
     * Posts scope all or selected, plus the captured revision and any ids. Success triggers a
     * fresh load, and failure draws the error above the unchanged list.
     */
    private void clear(List<Long> ids, String revision) {
        if (busy || !ui.allowed()) return;
        long token = gate.current();
        busy = true;
        error = "";
        draw();
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject()
                        .put("scope", ids == null ? "all" : "selected")
                        .put("expected_revision", revision);
                if (ids != null) body.put("period_ids", new JSONArray(ids));
                source.post("/api/reports/periods/clear", body);
                ui.runOnUiThread(() -> {
                    if (!gate.accepts(token) || !ui.allowed()) return;
                    // busy must be cleared first, because load() returns at once while busy.
                    busy = false;
                    load(false);
                });
            } catch (Exception exception) {
                ui.runOnUiThread(() -> {
                    if (!gate.accepts(token) || !ui.allowed()) return;
                    busy = false;
                    this.error = ui.errorText(exception);
                    draw();
                });
            }
        }).start();
    }
}
