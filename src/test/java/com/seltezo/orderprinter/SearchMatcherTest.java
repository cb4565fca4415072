/*
 * Checks search matching: normalize folds text to plain lowercase, unaccented words, and matches
 * accepts substrings, Greeklish spellings and small typos.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SearchMatcherTest {
    @Test
    public void normalizeDropsCaseAccentsFinalSigmaAndPunctuation() {
        // Traced: case and accents drop, final ς becomes σ, the comma, hyphen and ! act as
        // separators, and runs of spaces collapse and are trimmed.
        assertEquals("καφεσ φρεντο 2", SearchMatcher.normalize("  Καφές,  ΦΡΈΝΤΟ-2! "));
        assertEquals("", SearchMatcher.normalize(null));
    }

    @Test
    public void matchesSubstringGreeklishAndSmallTypos() {
        assertTrue(SearchMatcher.matches(" ", null));
        assertTrue(SearchMatcher.matches("ΚΑΦΕ", "Καφές φρέντο"));
        assertTrue(SearchMatcher.matches("frento", "Καφές φρέντο"));
        assertTrue(SearchMatcher.matches("xx souvlaki", "Σουβλάκι χοιρινό"));
        // The typo tolerance the test expects grows with query length: cofee (one edit) and
        // expreso (two) pass, while cofe (two), exprezo (three), ta and abc (one each) fail.
        assertTrue(SearchMatcher.matches("cofee", "Coffee"));
        assertFalse(SearchMatcher.matches("cofe", "Coffee"));
        assertTrue(SearchMatcher.matches("expreso", "Espresso"));
        assertFalse(SearchMatcher.matches("exprezo", "Espresso"));
        assertFalse(SearchMatcher.matches("ta", "to"));
        assertFalse(SearchMatcher.matches("abc", "ab"));
        assertFalse(SearchMatcher.matches("abc", null));
    }
}
