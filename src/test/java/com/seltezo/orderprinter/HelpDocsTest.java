/*
 * Checks that HelpDocs.url returns the English docs only for "en" and the Greek docs for any other
 * language, including null.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpDocsTest {
    @Test
    public void englishDocsOnlyForEnAndGreekOtherwise() {
        assertEquals("https://menu-help.example/en/docs/", HelpDocs.url("en"));
        assertEquals("https://menu-help.example/el/docs/", HelpDocs.url("fr"));
        assertEquals("https://menu-help.example/el/docs/", HelpDocs.url(null));
    }
}
