/*
 * Tests GuestMenuTranslations, which models English translations of menu categories and products.
 * fromJson parses the server payload, and a Draft holds the user's edits. carryOver merges those
 * edits with fresh server text, changed and tooLong check a draft, and savePayload builds the save
 * request. One fixture parsed in load feeds every test, and it deliberately includes malformed
 * entries.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltezo.orderprinter.GuestMenuTranslations.Draft;
import com.seltezo.orderprinter.GuestMenuTranslations.Entry;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuestMenuTranslationsTest {
    private GuestMenuTranslations menu;
    private Entry salad;

    @Before
    public void load() throws Exception {
        // The category with id 0 and the non-object "x" are skipped, and a null name_en becomes
        // empty. The product's padded name with its embedded newline collapses to single spaces.
        // Null, duplicate and empty extras are dropped, and a null translation becomes empty.
        menu = GuestMenuTranslations.fromJson(new JSONObject("{\"revision\":\"r7\",\"categories\":["
                + "{\"id\":0,\"name\":\"Skip\"},\"x\",{\"id\":2,\"name\":\"Σαλάτες\",\"name_en\":null,"
                + "\"name_needs_review\":true}],\"products\":[{\"id\":5,\"category_id\":2,"
                + "\"name\":\"Χωριάτικη\",\"name_en\":\" Greek\\nsalad \",\"options\":{\"extras\":"
                + "[\"Τυρί\",null,\"Τυρί\",\"\",\"Ελιές\"],\"without\":[\"Κρεμμύδι\"]},"
                + "\"options_en\":{\"extras\":{\"Τυρί\":\"Cheese\",\"Ελιές\":null}}}]}"));
        salad = menu.products.get(0);
    }

    /**
     * Turns alternating key/value arguments into the extras map, so an odd count throws
     * ArrayIndexOutOfBoundsException. No other option group is set.
     */
    private static Draft draft(String name, String... extras) {
        Draft draft = new Draft();
        draft.nameEn = name;
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < extras.length; i += 2) values.put(extras[i], extras[i + 1]);
        draft.optionsEn.put("extras", values);
        return draft;
    }

    @Test
    public void fromJsonSkipsBadEntriesAndCleansOptions() {
        assertEquals(1, menu.categories.size());
        assertEquals("", menu.categories.get(0).nameEn);
        assertEquals("Greek salad", salad.nameEn);
        assertEquals(Arrays.asList("Τυρί", "Ελιές"), salad.options.get("extras"));
        assertEquals("{Τυρί=Cheese, Ελιές=}", salad.optionsEn.get("extras").toString());
        // The "without" group gets an empty translation for its option even though options_en has
        // no entry for it.
        assertEquals("{Κρεμμύδι=}", salad.optionsEn.get("without").toString());
    }

    @Test
    public void carryOverKeepsOnlyUserEditsOverNewServerText() {
        // base is the text the user started from, the second draft holds their current text, and
        // salad is the new server entry. "Salad " equals the base after trimming, and "Chees" is
        // unchanged, so both take the server text. "Olives" differs from "Olive", so the edit is
        // kept. "Gone" is not an option and is dropped.
        Draft base = draft("Salad", "Τυρί", "Chees", "Ελιές", "Olive");
        Draft next = GuestMenuTranslations.carryOver(salad,
                draft("Salad ", "Τυρί", "Chees", "Ελιές", "Olives", "Gone", "x"), base);
        assertEquals("Greek salad", next.nameEn);
        assertEquals("{Τυρί=Cheese, Ελιές=Olives}", next.optionsEn.get("extras").toString());
        assertEquals("{Κρεμμύδι=}", next.optionsEn.get("without").toString());
        // An edited name is kept. Extras missing from the draft take the server's text, including
        // the empty one for Ελιές.
        Draft mine = GuestMenuTranslations.carryOver(salad, draft("My salad"), base);
        assertEquals("My salad", mine.nameEn);
        assertEquals("{Τυρί=Cheese, Ελιές=}", mine.optionsEn.get("extras").toString());
    }

    @Test
    public void changedIgnoresWhitespaceButNotReviewFlag() {
        // A name that differs only in whitespace, and a missing Ελιές whose server text is empty,
        // do not count as changes.
        assertFalse(GuestMenuTranslations.changed(salad, draft("Greek  salad\n", "Τυρί", "Cheese ")));
        assertTrue(GuestMenuTranslations.changed(salad, draft("Greek salad", "Τυρί", "Cheese", "Ελιές", "Olives")));
        assertTrue(GuestMenuTranslations.changed(salad, draft("Salad", "Τυρί", "Cheese")));
        Entry category = menu.categories.get(0);
        // An unedited copy from draftOf still counts as changed, because this category is flagged
        // for review.
        assertTrue(GuestMenuTranslations.changed(category, GuestMenuTranslations.draftOf(category)));
    }

    @Test
    public void tooLongNamesTheOverlongTextAfterCleaning() {
        // The limit is 160 characters after cleaning, so trailing whitespace does not count. An
        // overlong name reports the product's Greek name, and an overlong option reports that
        // option's key.
        String max = "x".repeat(160);
        assertNull(GuestMenuTranslations.tooLong(salad, draft(max + "\n ", "Ελιές", max)));
        assertEquals("Χωριάτικη", GuestMenuTranslations.tooLong(salad, draft(max + "x")));
        assertEquals("Ελιές", GuestMenuTranslations.tooLong(salad, draft("ok", "Ελιές", max + "x")));
    }

    @Test
    public void savePayloadSendsCleanTextForKnownOptionsOnly() throws Exception {
        Draft draft = draft(" Big\tsalad ", "Τυρί", "Cheese", "Ελιές", " Olives ", "Gone", "x");
        // The name's tab and padding collapse to one space. Every option group is present, with
        // variations and counters empty, "without" filled with an empty value, and the unknown
        // "Gone" dropped. base_revision comes from the parsed fixture.
        assertEquals("{\"base_revision\":\"r7\",\"kind\":\"product\",\"id\":5,\"name_en\":\"Big salad\","
                + "\"options_en\":{\"variations\":{},\"extras\":{\"Τυρί\":\"Cheese\",\"Ελιές\":\"Olives\"},"
                + "\"without\":{\"Κρεμμύδι\":\"\"},\"counters\":{}}}",
                menu.savePayload(salad, draft).toString());
        // A category payload carries only its name and has no options_en.
        assertEquals("{\"base_revision\":\"r7\",\"kind\":\"category\",\"id\":2,\"name_en\":\"Salads\"}",
                menu.savePayload(menu.categories.get(0), draft("Salads")).toString());
    }
}
