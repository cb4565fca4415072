/*
 * Rejects null or passwords shorter than 8 or longer than 256 characters with an
 * IllegalArgumentException carrying a UI-localized message.
 */
package com.seltezo.orderprinter;

final class PasswordPolicy {
    private PasswordPolicy() {
    }

    static void validate(String password) {
        if (password == null || password.length() < 8) {
            throw new IllegalArgumentException(UiStrings.ui("Ο κωδικός πρόσβασης θέλει τουλάχιστον 8 χαρακτήρες."));
        }
        if (password.length() > 256) {
            throw new IllegalArgumentException(UiStrings.ui("Ο κωδικός πρόσβασης είναι πολύ μεγάλος."));
        }
    }
}
