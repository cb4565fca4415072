/*
 * Shows the menu's categories and products with their optional English names, and lets staff edit
 * the English for one entry and its option texts at a time. The menu is loaded and saved through
 * `source` on background threads. Results are applied on the UI thread, and the page is redrawn
 * only if it is still the current, attached page. `menu` holds the latest snapshot, `query` keeps
 * the search text and `current` marks the live page; all three are shared by the list and entry
 * pages. A save conflict reloads the menu and rebuilds the entry page, keeping the text the user
 * typed.
 */
package com.seltezo.orderprinter;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Full-screen editor for the optional English names of menu categories, products
 * and their choices. Anything left empty is shown in Greek.
 */
final class GuestMenuEditor {

    /**
     * Host callbacks and view factories. When `allowed()` returns false, every page builder calls
     * `exit()` instead of drawing.
     */
    interface Ui {
        boolean allowed();
        void exit();
        void toast(String message);
        void runOnUiThread(Runnable action);
        String errorText(Exception error);
        void confirm(String title, String message, String confirm, Runnable confirmed);
        LinearLayout page(String title, String subtitle, String backLabel, Runnable back);
        LinearLayout card();
        LinearLayout vertical();
        TextView label(String text);
        TextView small(String text);
        TextView empty(String text);
        EditText input(String hint, int inputType);
        Button primaryButton(String text);
        Button secondaryButton(String text);
        Button compactButton(String text);
        LinearLayout.LayoutParams fullWidthParams(int topDp);
        int dp(int value);
        int textColor();
        int warningColor();
        int dangerColor();
    }

    private final Ui ui;
    private final GuestMenuTranslations.Source source;
    /**
     * Latest menu snapshot, from a load or a save. It stays null until the first load succeeds and
     * is only replaced inside `runOnUiThread` callbacks.
     */
    private GuestMenuTranslations menu;
    /**
     * Kept across list rebuilds, so coming back from an entry page restores the same filter.
     */
    private String query = "";
    /**
     * The page built most recently. Background callbacks compare against it, so results for a page
     * the user has left are dropped.
     */
    private LinearLayout current;

    GuestMenuEditor(Ui ui, GuestMenuTranslations.Source source) {
        this.ui = ui;
        this.source = source;
    }

    /**
     * Opening never reuses `menu`, so each visit starts from a fresh load.
     */
    void open() {
        showList(false);
    }

    /**
     * Delegates to `localize` to choose between the Greek and English form of each interface
     * string.
     */
    private static String u(String greek, String english) {
        return GuestQrController.localize(greek, english);
    }

    /**
     * A page is stale once another page has been built after it, or once it is detached from the
     * window.
     */
    private boolean showing(LinearLayout page) {
        return page == current && page.isAttachedToWindow();
    }

    /**
     * With `keepLoaded`, the cached `menu` is redrawn without a network round trip. A null `menu`
     * still falls back to a load.
     */
    private void showList(boolean keepLoaded) {
        if (!ui.allowed()) {
            ui.exit();
            return;
        }
        LinearLayout page = ui.page(u("Μενού στα Αγγλικά", "English menu"),
                u("Για τους πελάτες που επιλέγουν Αγγλικά στο μενού QR",
                        "For customers who choose English on the QR menu"),
                u("Πίσω στις παραγγελίες QR", "Back to QR ordering"), ui::exit);
        // Set before `load` starts, so the load callback's `showing(page)` check can succeed.
        current = page;
        page.addView(ui.small(u("Γράψτε προαιρετικά αγγλικά ονόματα για κατηγορίες, προϊόντα και επιλογές. "
                        + "Ό,τι μένει κενό εμφανίζεται στον πελάτη στα Ελληνικά. Οι τιμές, τα δελτία κουζίνας "
                        + "και οι οθόνες του προσωπικού δεν αλλάζουν.",
                "Write optional English names for categories, products and choices. Anything left empty shows "
                        + "the Greek text to customers. Prices, kitchen tickets and staff screens do not change.")),
                ui.fullWidthParams(8));
        LinearLayout body = ui.vertical();
        page.addView(body, ui.fullWidthParams(0));
        if (keepLoaded && menu != null) {
            renderList(body);
        } else {
            load(page, body);
        }
    }

    /**
     * Both `source.load()` and `fromJson` run inside the same try, so parse failures also land on
     * the error branch with the retry button.
     */
    private void load(LinearLayout page, LinearLayout body) {
        body.removeAllViews();
        body.addView(ui.small(u("Φόρτωση μενού…", "Loading the menu…")));
        new Thread(() -> {
            try {
                GuestMenuTranslations loaded = GuestMenuTranslations.fromJson(source.load());
                ui.runOnUiThread(() -> {
                    // If the user left while loading, the result is discarded and `menu` is left
                    // untouched.
                    if (!showing(page)) return;
                    menu = loaded;
                    renderList(body);
                });
            } catch (Exception error) {
                // The error text is built on the worker thread, and only the string is posted to
                // the UI thread.
                String message = ui.errorText(error);
                ui.runOnUiThread(() -> {
                    if (!showing(page)) return;
                    body.removeAllViews();
                    body.addView(ui.small(u("Το μενού δεν φορτώθηκε.", "The menu did not load.")));
                    TextView detail = ui.small(message);
                    detail.setTextColor(ui.dangerColor());
                    body.addView(detail, ui.fullWidthParams(8));
                    Button retry = ui.secondaryButton(u("Επανάληψη", "Retry"));
                    // Retry reuses the same page and body, so `current` still matches and the new
                    // result is shown.
                    retry.setOnClickListener(ignored -> load(page, body));
                    body.addView(retry);
                });
            }
        }, "english-menu-load").start();
    }

    /**
     * Takes a local copy of `menu`, so the search listener keeps filtering the same snapshot even
     * if `menu` is replaced later.
     */
    private void renderList(LinearLayout body) {
        GuestMenuTranslations loaded = menu;
        body.removeAllViews();
        int named = loaded.namedCount(), total = loaded.entityCount(), review = loaded.reviewCount();
        // For example, 12 named of 30 entries with 3 flagged gives "12 of 30 have an English name
        // · 3 need review".
        String progress = String.format(Locale.ROOT,
                u("%d από %d έχουν αγγλικό όνομα", "%d of %d have an English name"),
                named, total);
        if (review > 0) {
            progress += String.format(Locale.ROOT,
                    u(" · %d χρειάζονται έλεγχο", " · %d need review"), review);
        }
        body.addView(ui.small(progress), ui.fullWidthParams(8));
        EditText search = ui.input(u("Αναζήτηση στο μενού", "Search the menu"),
                InputType.TYPE_CLASS_TEXT);
        search.setSingleLine(true);
        // The saved query is restored before the listener is attached, so this `setText` does not
        // trigger a second `fillRows`.
        search.setText(query);
        body.addView(search);
        LinearLayout rows = ui.vertical();
        body.addView(rows, ui.fullWidthParams(0));
        fillRows(rows, loaded);
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable editable) {
                query = editable.toString();
                fillRows(rows, loaded);
            }
        });
    }

    /**
     * Rebuilds the rows for the current `query` in this order: matching categories, then matching
     * products grouped under their category captions in category order, then products whose
     * category id is unknown. Each section title is added at most once.
     */
    private void fillRows(LinearLayout rows, GuestMenuTranslations loaded) {
        rows.removeAllViews();
        boolean any = false, categoryTitle = false, productTitle = false;
        for (GuestMenuTranslations.Entry category : loaded.categories) {
            if (!loaded.matches(category, query)) continue;
            if (!categoryTitle) {
                rows.addView(ui.label(u("Κατηγορίες", "Categories")));
                categoryTitle = true;
            }
            rows.addView(row(category));
            any = true;
        }
        // Every category is pre-seeded with an empty list, so the lookup in the third loop never
        // returns null. The `LinkedHashMap` keeps the categories in menu order.
        Map<Long, List<GuestMenuTranslations.Entry>> grouped = new LinkedHashMap<>();
        for (GuestMenuTranslations.Entry category : loaded.categories) {
            grouped.put(category.id, new ArrayList<>());
        }
        List<GuestMenuTranslations.Entry> ungrouped = new ArrayList<>();
        for (GuestMenuTranslations.Entry product : loaded.products) {
            if (!loaded.matches(product, query)) continue;
            List<GuestMenuTranslations.Entry> group = grouped.get(product.categoryId);
            // A product whose `categoryId` has no key in `grouped` falls through to `ungrouped`.
            if (group == null) group = ungrouped;   // Products without a known category get their own group.
            group.add(product);
        }
        for (GuestMenuTranslations.Entry category : loaded.categories) {
            List<GuestMenuTranslations.Entry> products = grouped.get(category.id);
            // A category caption appears only when at least one matching product sits under it.
            if (products.isEmpty()) continue;
            if (!productTitle) {
                rows.addView(ui.label(u("Προϊόντα", "Products")));
                productTitle = true;
            }
            rows.addView(caption(category.name));
            for (GuestMenuTranslations.Entry product : products) {
                rows.addView(row(product));
                any = true;
            }
        }
        if (!ungrouped.isEmpty()) {
            // The Products title is added here only if no grouped product has already added it.
            if (!productTitle) rows.addView(ui.label(u("Προϊόντα", "Products")));
            rows.addView(caption(u("Χωρίς κατηγορία", "No category")));
            for (GuestMenuTranslations.Entry product : ungrouped) {
                rows.addView(row(product));
                any = true;
            }
        }
        // A query made only of spaces counts as no search, so the message says the menu is empty
        // rather than that nothing matched.
        if (!any) {
            rows.addView(ui.empty(query.trim().isEmpty()
                    ? u("Δεν υπάρχουν κατηγορίες ή προϊόντα.", "There are no categories or products.")
                    : u("Δεν βρέθηκε κάτι.", "Nothing found.")));
        }
    }

    private TextView caption(String text) {
        TextView view = ui.small(text);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, ui.dp(8), 0, 0);
        return view;
    }

    /**
     * One card per entry: the Greek name, the English name or a placeholder, an optional review
     * warning, the option progress, and an Edit button.
     */
    private View row(GuestMenuTranslations.Entry entry) {
        LinearLayout row = ui.card();
        TextView name = ui.label(entry.name);
        name.setPadding(0, 0, 0, ui.dp(2));
        row.addView(name);
        TextView translated = ui.small(entry.hasEnglishName()
                ? entry.nameEn
                : u("Χωρίς αγγλικό όνομα · εμφανίζεται στα Ελληνικά",
                "No English name · Greek is shown"));
        // Only a real English name gets the main text color; the placeholder keeps the default
        // style of `ui.small`.
        if (entry.hasEnglishName()) translated.setTextColor(ui.textColor());
        row.addView(translated);
        if (entry.needsReview) {
            TextView warning = ui.small(u(
                    "Το ελληνικό όνομα άλλαξε · χρειάζεται έλεγχο",
                    "The Greek name changed · needs review"));
            warning.setTextColor(ui.warningColor());
            row.addView(warning);
        }
        if (entry.optionCount() > 0) {
            row.addView(ui.small(String.format(Locale.ROOT,
                    u("Επιλογές στα Αγγλικά: %d από %d", "Choices in English: %d of %d"),
                    entry.translatedOptionCount(), entry.optionCount())));
        }
        Button edit = ui.compactButton(u("Επεξεργασία", "Edit"));
        edit.setContentDescription(u("Επεξεργασία: ", "Edit: ") + entry.name);
        // Passes kind and id instead of the entry, so `showEntity` looks it up again in whatever
        // `menu` holds at click time.
        edit.setOnClickListener(ignored -> showEntity(entry.kind, entry.id, null, null, null));
        LinearLayout.LayoutParams params = ui.fullWidthParams(0);
        params.topMargin = ui.dp(12);
        row.addView(edit, params);
        return row;
    }

    /**
     * Any group other than the three named ones is titled Counters.
     */
    private static String optionTitle(String group) {
        switch (group) {
            case "without": return u("Χωρίς", "Without");
            case "variations": return u("Επιλογές ποσότητας", "Quantity options");
            case "extras": return u("Extra", "Extras");
            default: return u("Μετρητές", "Counters");
        }
    }

    /**
     * A null current value is shown as an empty field.
     */
    private EditText field(String current) {
        EditText input = ui.input(u("Αγγλικά (προαιρετικό)", "English (optional)"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setSingleLine(true);
        input.setText(current != null ? current : "");
        return input;
    }

    /**
     * Builds a draft with a map for every group in `OPTION_KINDS`. Groups that have no inputs get
     * an empty map, so later code finds every group present. Option values are keyed by their
     * Greek text.
     */
    private static GuestMenuTranslations.Draft read(EditText name,
                                                    Map<String, Map<String, EditText>> options) {
        GuestMenuTranslations.Draft draft = new GuestMenuTranslations.Draft();
        draft.nameEn = name.getText().toString();
        for (String group : GuestMenuTranslations.OPTION_KINDS) {
            Map<String, String> values = new LinkedHashMap<>();
            Map<String, EditText> inputs = options.get(group);
            if (inputs != null) {
                for (Map.Entry<String, EditText> input : inputs.entrySet()) {
                    values.put(input.getKey(), input.getValue().getText().toString());
                }
            }
            draft.optionsEn.put(group, values);
        }
        return draft;
    }

    /**
     * On a normal open, `overlay`, `previous` and `notice` are null. After a save conflict, they
     * carry the typed draft, the baseline it was based on, and the message to show.
     */
    private void showEntity(String kind, long id, GuestMenuTranslations.Draft overlay,
                            GuestMenuTranslations.Draft previous, String notice) {
        if (!ui.allowed()) {
            ui.exit();
            return;
        }
        GuestMenuTranslations loaded = menu;
        GuestMenuTranslations.Entry entry = loaded == null ? null : loaded.find(kind, id);
        if (entry == null) {
            ui.toast(u("Αυτό το στοιχείο δεν υπάρχει πλέον.", "This item no longer exists."));
            // Returns to the list, reloading only if no menu has been loaded yet.
            showList(loaded != null);
            return;
        }
        String category = GuestMenuTranslations.PRODUCT.equals(entry.kind) ? loaded.categoryName(entry.categoryId) : "";
        String subtitle = GuestMenuTranslations.PRODUCT.equals(entry.kind)
                ? u("Προϊόν", "Product") + (category.isEmpty() ? "" : " · " + category)
                : u("Κατηγορία", "Category");
        // Single-element arrays let the lambdas share mutable state. `back[0]` is read when
        // clicked, because it is assigned only after the inputs it compares against exist.
        boolean[] saving = { false };
        Runnable[] back = new Runnable[1];
        LinearLayout page = ui.page(entry.name, subtitle,
                u("Πίσω στο μενού στα Αγγλικά", "Back to the English menu"),
                () -> {
                    Runnable action = back[0];
                    if (action != null) action.run();
                });
        current = page;
        // `carryOver` is used only when both drafts are present; otherwise the fields start from
        // the stored translation.
        GuestMenuTranslations.Draft original = overlay != null && previous != null
                ? GuestMenuTranslations.carryOver(entry, overlay, previous)
                : GuestMenuTranslations.draftOf(entry);
        page.addView(ui.small(u(
                        "Ό,τι μείνει κενό εμφανίζεται στον πελάτη στα Ελληνικά. Τα δελτία κουζίνας "
                                + "και οι τιμές δεν αλλάζουν.",
                        "Anything left empty shows the Greek text to customers. Kitchen tickets and prices "
                                + "do not change.")),
                ui.fullWidthParams(8));
        if (entry.needsReview) {
            TextView warning = ui.small(u(
                    "Το ελληνικό όνομα άλλαξε μετά την τελευταία μετάφραση. Ελέγξτε το αγγλικό και "
                            + "πατήστε Αποθήκευση\u00b7 μέχρι τότε οι πελάτες βλέπουν το ελληνικό.",
                    "The Greek name changed after the last translation. Check the English and press Save; "
                            + "until then customers see the Greek."));
            warning.setTextColor(ui.warningColor());
            page.addView(warning, ui.fullWidthParams(8));
        }
        // The feedback line is always added but stays hidden unless a notice was passed in, so
        // later errors can reuse it.
        TextView feedback = ui.small(notice != null ? notice : "");
        feedback.setTextColor(ui.warningColor());
        feedback.setVisibility(notice == null ? View.GONE : View.VISIBLE);
        page.addView(feedback, ui.fullWidthParams(8));

        final List<EditText> inputs = new ArrayList<>();
        LinearLayout main = ui.card();
        page.addView(main);
        main.addView(ui.label(u("Όνομα", "Name")));
        main.addView(ui.small(u("Ελληνικά: ", "Greek: ") + entry.name));
        EditText nameInput = field(original.nameEn);
        nameInput.setContentDescription(u("Αγγλικό όνομα για ", "English name for ") + entry.name);
        main.addView(nameInput);
        inputs.add(nameInput);
        final Map<String, Map<String, EditText>> optionInputs = new LinkedHashMap<>();
        for (String group : GuestMenuTranslations.OPTION_KINDS) {
            List<String> texts = entry.options.get(group);
            // Groups with no option texts get no card and no entry in `optionInputs`, which is why
            // `read` checks for a null map.
            if (texts.isEmpty()) continue;
            LinearLayout card = ui.card();
            page.addView(card);
            card.addView(ui.label(optionTitle(group)));
            Map<String, EditText> line = new LinkedHashMap<>();
            for (String text : texts) {
                card.addView(ui.small(text));
                // A missing translation for this option text comes back as null, and `field` shows
                // it as empty.
                EditText input = field(original.optionsEn.get(group).get(text));
                input.setContentDescription(u("Αγγλικά για ", "English for ") + text);
                card.addView(input);
                inputs.add(input);
                line.put(text, input);
            }
            optionInputs.put(group, line);
        }
        Button save = ui.primaryButton(u("Αποθήκευση", "Save"));
        Button backButton = ui.secondaryButton(u("Πίσω", "Back"));
        page.addView(save, ui.fullWidthParams(12));
        page.addView(backButton, ui.fullWidthParams(0));
        // The stored translation, used to detect unsaved edits and to merge after a conflict.
        GuestMenuTranslations.Draft baseline = GuestMenuTranslations.draftOf(entry);

        final Runnable[] refresh = new Runnable[1];
        // Save is enabled only while no save is running and the typed draft differs from the
        // stored entry.
        refresh[0] = () -> save.setEnabled(!saving[0] && GuestMenuTranslations.changed(entry, read(nameInput, optionInputs)));
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable editable) { refresh[0].run(); }
        };
        for (EditText input : inputs) input.addTextChangedListener(watcher);
        // Sets Save's initial state. After a conflict, the carried-over text can differ from the
        // stored entry, so Save may start enabled.
        refresh[0].run();

        // Back is ignored while saving. It leaves without asking only when the typed text matches
        // `baseline`; any other text triggers a discard confirmation.
        back[0] = () -> {
            if (saving[0]) return;
            if (GuestMenuTranslations.sameText(baseline, read(nameInput, optionInputs))) {
                showList(true);
                return;
            }
            ui.confirm(u("Απόρριψη αλλαγών;", "Discard changes?"),
                    u("Το κείμενο που γράψατε δεν έχει αποθηκευτεί.",
                            "The text you typed has not been saved."),
                    u("Απόρριψη", "Discard"), () -> showList(true));
        };
        backButton.setOnClickListener(ignored -> back[0].run());
        // Undoes the locking done when a save starts, then recomputes Save's enabled state from
        // the current text.
        Runnable restore = () -> {
            saving[0] = false;
            for (EditText input : inputs) input.setEnabled(true);
            backButton.setEnabled(true);
            save.setText(u("Αποθήκευση", "Save"));
            refresh[0].run();
        };
        save.setOnClickListener(new GuestMenuEditorSaveListener(this, saving, nameInput,
                optionInputs, entry, feedback, inputs, backButton, save, loaded, page, kind, id, baseline, restore));
    }

    /**
     * Runs one save: validate, lock the page, send the payload on a worker thread, then redraw on
     * the UI thread.
     */
    void saveEntity(boolean[] saving, EditText nameInput,
            Map<String, Map<String, EditText>> optionInputs, GuestMenuTranslations.Entry entry,
            TextView feedback, List<EditText> inputs, Button backButton, Button save, GuestMenuTranslations loaded,
            LinearLayout page, String kind, long id, GuestMenuTranslations.Draft baseline, Runnable restore,
            View ignored) {
        // Blocks a second tap while a save is in flight.
        if (saving[0]) return;
        GuestMenuTranslations.Draft draft = read(nameInput, optionInputs);
        // `tooLong` names the first text over `MAX_LENGTH`, or returns null. When one is named,
        // nothing is sent and the inputs stay enabled.
        String limited = GuestMenuTranslations.tooLong(entry, draft);
        if (limited != null) {
            feedback.setText(String.format(Locale.ROOT,
                    u("Το αγγλικό για «%s» είναι πολύ μεγάλο (έως %d χαρακτήρες).",
                            "The English for “%s” is too long (up to %d characters)."),
                    limited, GuestMenuTranslations.MAX_LENGTH));
            feedback.setTextColor(ui.dangerColor());
            feedback.setVisibility(View.VISIBLE);
            return;
        }
        // Inputs, Back and Save are locked before the thread starts, so the draft sent matches
        // what stays on screen.
        saving[0] = true;
        for (EditText input : inputs) input.setEnabled(false);
        backButton.setEnabled(false);
        save.setEnabled(false);
        save.setText(u("Αποθήκευση…", "Saving…"));
        feedback.setVisibility(View.GONE);
        new Thread(() -> {
            try {
                // The payload is built from the snapshot the page was opened with, not from the
                // current `menu`.
                GuestMenuTranslations saved = GuestMenuTranslations.fromJson(
                        source.save(loaded.savePayload(entry, draft)));
                ui.runOnUiThread(() -> {
                    // `menu` takes the saved result even if the user already left, so the next
                    // list shows it.
                    menu = saved;
                    if (!showing(page)) return;
                    ui.toast(u("Αποθηκεύτηκε.", "Saved."));
                    showList(true);
                });
            } catch (Exception error) {
                // Only a `Conflict` triggers a reload. If the reload fails, `refreshed` stays null
                // and the plain error path below runs.
                GuestMenuTranslations refreshed = null;
                if (error instanceof GuestMenuTranslations.Conflict) {
                    try {
                        refreshed = GuestMenuTranslations.fromJson(source.load());
                    } catch (Exception reloadError) { }
                }
                String text = error instanceof GuestMenuTranslations.Conflict
                        ? u("Το μενού άλλαξε σε άλλη συσκευή. Το κείμενό σας διατηρήθηκε\u00b7 "
                                + "ελέγξτε το και πατήστε ξανά Αποθήκευση.",
                        "The menu changed on another device. Your text is kept; check it and press Save again.")
                        : ui.errorText(error);
                final GuestMenuTranslations latest = refreshed;
                ui.runOnUiThread(() -> {
                    // A reloaded menu is kept even when the page is gone, so later pages see it.
                    if (latest != null) menu = latest;
                    if (!showing(page)) return;
                    if (latest != null) {
                        // Rebuilds the entry page with the typed draft as overlay and the old
                        // baseline as previous, so `carryOver` can merge the user's text into the
                        // newer stored version.
                        showEntity(kind, id, draft, baseline, text);
                        return;
                    }
                    // Any other failure re-enables the same page and shows the error in red,
                    // keeping the typed text.
                    restore.run();
                    feedback.setText(text);
                    feedback.setTextColor(ui.dangerColor());
                    feedback.setVisibility(View.VISIBLE);
                });
            }
        }, "english-menu-save").start();
    }
}
