/*
 * Holds a loaded snapshot of menu categories and products with their English names and English
 * option texts, tagged with the revision it was loaded at. fromJson builds an Entry for each valid
 * item. Each Entry cleans its option lists for every kind in OPTION_KINDS, so lookups by kind
 * always find a list and a matching English map. Editing works on a mutable Draft. draftOf copies
 * an entry, carryOver rebases edits onto a reloaded entry, changed and tooLong check the draft,
 * and savePayload builds the request body that carries the snapshot's revision.
 */
package com.seltezo.orderprinter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GuestMenuTranslations {
    static final String CATEGORY = "category";
    static final String PRODUCT = "product";
    static final int MAX_LENGTH = 160;

    static final String[] OPTION_KINDS = {"variations", "extras", "without", "counters"};

    /**
     * Backend for reading and writing translation JSON; both calls may throw any exception.
     */
    interface Source {
        JSONObject load() throws Exception;
        JSONObject save(JSONObject body) throws Exception;
    }

    static final class Conflict extends Exception {
        Conflict(String message) { super(message); }
    }

    static final class Entry {
        final String kind;
        final long id;
        final long categoryId;
        final String name;
        final String nameEn;
        final boolean needsReview;
        final Map<String, List<String>> options;
        final Map<String, Map<String, String>> optionsEn;

        /**
         * Normalizes the options so every kind in OPTION_KINDS has a list and an English map.
         * Example: variations ["Large", "", "Large", null, "Small"] become ["Large", "Small"].
         * Their English texts are looked up by those exact names, and a missing text becomes "".
         */
        Entry(String kind, long id, long categoryId, String name, String nameEn,
              boolean needsReview, Map<String, List<String>> options,
              Map<String, Map<String, String>> optionsEn) {
            this.kind = kind;
            this.id = id;
            this.categoryId = categoryId;
            this.name = name == null ? "" : name;
            this.nameEn = clean(nameEn);
            this.needsReview = needsReview;
            Map<String, List<String>> treatments = new LinkedHashMap<>();
            Map<String, Map<String, String>> englishTreatments = new LinkedHashMap<>();
            for (String option : OPTION_KINDS) {
                List<String> list = new ArrayList<>();
                List<String> rawList = options == null ? null : options.get(option);
                if (rawList != null) for (String raw : rawList) {
                    // Drops null and empty names and keeps the first copy of a duplicate, so order
                    // is preserved and names are unique within a kind.
                    if (raw != null && !raw.isEmpty() && !list.contains(raw)) list.add(raw);
                }
                Map<String, String> english = new LinkedHashMap<>();
                Map<String, String> rawEnglish = optionsEn == null ? null : optionsEn.get(option);
                // English texts exist only for names kept in the list; texts for other names are
                // dropped, and every kept name gets a cleaned value.
                for (String raw : list) english.put(raw, clean(value(rawEnglish, raw)));
                treatments.put(option, Collections.unmodifiableList(list));
                englishTreatments.put(option, Collections.unmodifiableMap(english));
            }
            this.options = Collections.unmodifiableMap(treatments);
            this.optionsEn = Collections.unmodifiableMap(englishTreatments);
        }

        /**
         * A name counts as translated only when it is not flagged for review and its cleaned
         * English text is non-empty.
         */
        boolean hasEnglishName() { return !needsReview && !nameEn.isEmpty(); }

        int optionCount() {
            int count = 0;
            for (String option : OPTION_KINDS) count += options.get(option).size();
            return count;
        }

        /**
         * Counts options whose English text is non-empty. values.get never returns null here
         * because the constructor mapped every listed name.
         */
        int translatedOptionCount() {
            int count = 0;
            for (String option : OPTION_KINDS) {
                List<String> names = options.get(option);
                Map<String, String> values = optionsEn.get(option);
                for (String name : names) if (!values.get(name).isEmpty()) count++;
            }
            return count;
        }
    }

    /**
     * Mutable editing state. optionsEn maps kind to option name to text and may lack kinds or
     * names; readers go through value(), which treats those as "".
     */
    static final class Draft {
        String nameEn = "";
        final Map<String, Map<String, String>> optionsEn = new LinkedHashMap<>();
    }

    final String revision;
    final List<Entry> categories;
    final List<Entry> products;

    /**
     * Copies both lists so later changes to the caller's lists do not reach this snapshot; a null
     * revision becomes "".
     */
    GuestMenuTranslations(String revision, List<Entry> categories, List<Entry> products) {
        this.revision = revision == null ? "" : revision;
        this.categories = Collections.unmodifiableList(new ArrayList<>(categories));
        this.products = Collections.unmodifiableList(new ArrayList<>(products));
    }

    /**
     * Linear search. Any kind other than CATEGORY searches products. Returns the first entry with
     * that id, or null when there is none.
     */
    Entry find(String kind, long id) {
        for (Entry entry : CATEGORY.equals(kind) ? categories : products) if (entry.id == id) return entry;
        return null;
    }

    String categoryName(long id) {
        Entry category = find(CATEGORY, id);
        return category == null ? "" : category.name;
    }

    int entityCount() { return categories.size() + products.size(); }

    int namedCount() {
        int count = 0;
        for (Entry entry : categories) if (entry.hasEnglishName()) count++;
        for (Entry entry : products) if (entry.hasEnglishName()) count++;
        return count;
    }

    int reviewCount() {
        int count = 0;
        for (Entry entry : categories) if (entry.needsReview) count++;
        for (Entry entry : products) if (entry.needsReview) count++;
        return count;
    }

    /**
     * Lowercases, turns final sigma into sigma, splits accented letters with NFD and strips
     * combining marks, then trims. Example: "Σαλάτα" becomes "σαλατα" and "Café" becomes "cafe". A
     * null value gives "".
     */
    static String fold(String value) {
        if (value == null) return "";
        String lower = value.toLowerCase(Locale.ROOT).replace('\u03c2', '\u03c3');
        String normalized = Normalizer.normalize(lower, Normalizer.Form.NFD);
        return normalized.replaceAll("\\p{M}+", "").trim();
    }

    /**
     * An empty or blank query matches everything. A product also matches through its category's
     * names and through any option name or English option text.
     */
    boolean matches(Entry entry, String query) {
        String folded = fold(query);
        if (folded.isEmpty()) return true;
        if (fold(entry.name).contains(folded) || fold(entry.nameEn).contains(folded)) return true;
        if (!PRODUCT.equals(entry.kind)) return false;
        Entry category = find(CATEGORY, entry.categoryId);
        if (category != null && (fold(category.name).contains(folded) || fold(category.nameEn).contains(folded))) return true;
        for (String kind : OPTION_KINDS) for (String option : entry.options.get(kind)) {
            // The inner get cannot return null because Entry maps every listed option.
            if (fold(option).contains(folded) || fold(entry.optionsEn.get(kind).get(option)).contains(folded)) return true;
        }
        return false;
    }

    /**
     * Replaces runs of CR, LF and tab with one space, collapses repeated spaces, then trims.
     * Example: "  Greek\n\tSalad  " becomes "Greek Salad". A null value gives "".
     */
    static String clean(String value) {
        return value == null ? "" : value.replaceAll("[\\r\\n\\t]+", " ").replaceAll(" {2,}", " ").trim();
    }

    /**
     * Copies into new maps, because the entry's maps are unmodifiable and edits must not touch the
     * entry.
     */
    static Draft draftOf(Entry entry) {
        Draft draft = new Draft();
        draft.nameEn = entry.nameEn;
        for (String kind : OPTION_KINDS) draft.optionsEn.put(kind, new LinkedHashMap<>(entry.optionsEn.get(kind)));
        return draft;
    }

    /**
     * Rebases edits onto a reloaded entry. Fields the user changed from previousBase (compared
     * after clean) keep the user's text, and all others take the new server value. Example: base
     * "Salad", current "Greek salad", server "Salad bowl" gives "Greek salad"; if current were
     * still "Salad", the result would be "Salad bowl". Options the entry no longer has are
     * dropped.
     */
    static Draft carryOver(Entry entry, Draft current, Draft previousBase) {
        Draft next = draftOf(entry);
        if (!clean(current.nameEn).equals(clean(previousBase.nameEn))) next.nameEn = current.nameEn;
        for (String kind : OPTION_KINDS) {
            Map<String, String> currentValues = current.optionsEn.get(kind);
            Map<String, String> previousValues = previousBase.optionsEn.get(kind);
            // If the draft has no map for this kind, every option of that kind keeps the server
            // value.
            if (currentValues == null) continue;
            for (Map.Entry<String, String> value : next.optionsEn.get(kind).entrySet()) {
                String option = value.getKey();
                if (!currentValues.containsKey(option)) continue;
                if (!clean(currentValues.get(option)).equals(clean(value(previousValues, option)))) {
                    // Writes through the entry set into next's map, keeping the user's uncleaned
                    // text.
                    value.setValue(currentValues.get(option));
                }
            }
        }
        return next;
    }

    /**
     * An entry flagged for review always counts as changed, even when the text matches.
     */
    static boolean changed(Entry entry, Draft draft) {
        return entry.needsReview || !sameText(draftOf(entry), draft);
    }

    /**
     * Compares cleaned text over the union of keys, and a missing key reads as "". So a missing
     * option equals an empty one, but "Big " against a missing key differs ("Big" vs "").
     */
    static boolean sameText(Draft left, Draft right) {
        if (!clean(left.nameEn).equals(clean(right.nameEn))) return false;
        for (String kind : OPTION_KINDS) {
            Map<String, String> leftValues = left.optionsEn.get(kind);
            Map<String, String> rightValues = right.optionsEn.get(kind);
            Set<String> keys = new LinkedHashSet<>();
            if (leftValues != null) keys.addAll(leftValues.keySet());
            if (rightValues != null) keys.addAll(rightValues.keySet());
            for (String key : keys) if (!clean(value(leftValues, key)).equals(clean(value(rightValues, key)))) return false;
        }
        return true;
    }

    /**
     * Returns a label for the first field whose cleaned text exceeds MAX_LENGTH UTF-16 chars: the
     * entry's name for the English name, or the option name for an option. Returns null when none
     * does. Categories check only the name.
     */
    static String tooLong(Entry entry, Draft draft) {
        if (clean(draft.nameEn).length() > MAX_LENGTH) return entry.name;
        if (!PRODUCT.equals(entry.kind)) return null;
        for (String kind : OPTION_KINDS) for (String option : entry.options.get(kind)) {
            if (clean(value(draft.optionsEn.get(kind), option)).length() > MAX_LENGTH) return option;
        }
        return null;
    }

    /**
     * Keys come only from the entry's current options, so draft keys for removed options are left
     * out. Missing texts become "".
     */
    static Map<String, Map<String, String>> optionsForSave(Entry entry, Draft draft) {
        Map<String, Map<String, String>> treatments = new LinkedHashMap<>();
        for (String kind : OPTION_KINDS) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String option : entry.options.get(kind)) values.put(option, clean(value(draft.optionsEn.get(kind), option)));
            treatments.put(kind, values);
        }
        return treatments;
    }

    private static String value(Map<String, String> values, String option) {
        String value = values == null ? null : values.get(option);
        return value == null ? "" : value;
    }

    /**
     * Skips array items that are not objects or whose id is not positive. optLong gives 0 for a
     * missing or unparseable id. Categories get categoryId 0 and no options.
     */
    static GuestMenuTranslations fromJson(JSONObject response) {
        List<Entry> categories = new ArrayList<>();
        JSONArray categoryArray = response.optJSONArray("categories");
        if (categoryArray != null) for (int i = 0; i < categoryArray.length(); i++) {
            JSONObject raw = categoryArray.optJSONObject(i);
            if (raw == null || raw.optLong("id") <= 0) continue;
            categories.add(new Entry(CATEGORY, raw.optLong("id"), 0,
                text(raw, "name"), text(raw, "name_en"), raw.optBoolean("name_needs_review"), null, null));
        }
        List<Entry> products = new ArrayList<>();
        JSONArray productArray = response.optJSONArray("products");
        if (productArray != null) for (int i = 0; i < productArray.length(); i++) {
            JSONObject raw = productArray.optJSONObject(i);
            if (raw == null || raw.optLong("id") <= 0) continue;
            JSONObject rawOptions = raw.optJSONObject("options");
            JSONObject rawEnglish = raw.optJSONObject("options_en");
            Map<String, List<String>> options = new LinkedHashMap<>();
            Map<String, Map<String, String>> english = new LinkedHashMap<>();
            for (String kind : OPTION_KINDS) {
                List<String> list = new ArrayList<>();
                JSONArray array = rawOptions == null ? null : rawOptions.optJSONArray(kind);
                // JSON nulls are skipped and non-string values are turned into text; Entry later
                // drops empties and duplicates.
                if (array != null) for (int j = 0; j < array.length(); j++) if (!array.isNull(j)) list.add(array.optString(j, ""));
                Map<String, String> map = new LinkedHashMap<>();
                JSONObject values = rawEnglish == null ? null : rawEnglish.optJSONObject(kind);
                // text returns "" for a missing or null key, so an option without English text
                // maps to "".
                for (String option : list) map.put(option, values == null ? "" : text(values, option));
                options.put(kind, list);
                english.put(kind, map);
            }
            products.add(new Entry(PRODUCT, raw.optLong("id"), raw.optLong("category_id"),
                text(raw, "name"), text(raw, "name_en"), raw.optBoolean("name_needs_review"), options, english));
        }
        return new GuestMenuTranslations(response.optString("revision", ""), categories, products);
    }

    /**
     * Ties the save to the revision this snapshot was loaded with. Categories send only the name.
     * Products always send all four option kinds, possibly as empty objects, with cleaned texts.
     */
    JSONObject savePayload(Entry entry, Draft draft) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("base_revision", revision);
        body.put("kind", entry.kind);
        body.put("id", entry.id);
        body.put("name_en", clean(draft.nameEn));
        if (PRODUCT.equals(entry.kind)) {
            JSONObject options = new JSONObject();
            Map<String, Map<String, String>> treatments = optionsForSave(entry, draft);
            for (Map.Entry<String, Map<String, String>> treatment : treatments.entrySet()) {
                JSONObject values = new JSONObject();
                for (Map.Entry<String, String> option : treatment.getValue().entrySet()) {
                    values.put(option.getKey(), option.getValue());
                }
                options.put(treatment.getKey(), values);
            }
            body.put("options_en", options);
        }
        return body;
    }

    /**
     * A missing key or JSON null gives "" rather than any placeholder text.
     */
    private static String text(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key, "");
    }
}
