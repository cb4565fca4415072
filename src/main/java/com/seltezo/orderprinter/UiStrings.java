package com.seltezo.orderprinter;

import java.util.Locale;
import java.util.Map;

public final class UiStrings {
    public static final String LANGUAGE_KEY = "ui_language";
    private static volatile boolean english;
    private static final Map<String, String> ENGLISH = englishStrings();

    private UiStrings() {
    }

    public static void setLanguage(String language) {
        english = "en".equals(language);
    }

    public static String language() {
        return english ? "en" : "el";
    }

    public static Locale locale() {
        return english ? Locale.UK : new Locale("el", "GR");
    }

    public static String ui(String greek) {
        if (!english || greek == null) return greek;
        String translated = ENGLISH.get(greek);
        return translated != null ? translated : greek;
    }

    public static String error(String message) {
        if (message == null) return null;
        if (!english) {
            for (Map.Entry<String, String> entry : ENGLISH.entrySet()) {
                if (message.equals(entry.getValue())) return entry.getKey();
            }
            return message;
        }
        String translated = ENGLISH.get(message);
        if (translated != null) return translated;
        String openedPrefix = "Η παραγγελία βρίσκεται ήδη στο τραπέζι ";
        if (message.startsWith(openedPrefix) && message.endsWith(".")) {
            String table = message.substring(openedPrefix.length());
            return "The order is already at table " + table;
        }
        String occupiedPrefix = "Το τραπέζι ";
        String occupiedSuffix = " έχει ήδη ανοιχτή παραγγελία.";
        if (message.startsWith(occupiedPrefix) && message.endsWith(occupiedSuffix)) {
            String table = message.substring(occupiedPrefix.length(), message.length() - occupiedSuffix.length());
            return "Table " + table + " already has an open order.";
        }
        // An untranslated message whose first letter is Greek gets a generic English text.
        for (int i = 0; i < message.length(); i++) {
            char character = message.charAt(i);
            if (Character.isLetter(character)) {
                if (character >= '\u0370' && character <= '\u03FF') {
                    return "The request could not be completed. Try again or contact your administrator.";
                }
                break;
            }
        }
        return message;
    }
}
