/*
 * Builds the help docs URL, using "en" for English and "el" for any other language.
 */
package com.seltezo.orderprinter;

final class HelpDocs {
    static final String SITE = "https://menu-help.example/";

    private HelpDocs() {}

    static String url(String language) {
        return SITE + ("en".equals(language) ? "en" : "el") + "/docs/";
    }
}
