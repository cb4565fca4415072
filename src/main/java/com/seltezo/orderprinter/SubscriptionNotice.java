/*
 * Builds notice texts: an ISO day shown as dd/MM/yyyy, and a request count in singular or plural
 * wording localized through GuestQrController.localize.
 */
package com.seltezo.orderprinter;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/** Texts of the QR add-on's subscription notice. */
final class SubscriptionNotice {
    private SubscriptionNotice() {
    }

    static String formatDay(String isoDay) {
        if (isoDay == null || isoDay.isEmpty()) return "";
        try {
            // Malformed text falls back to an empty string, the same as null or empty input.
            return LocalDate.parse(isoDay).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        } catch (DateTimeParseException invalid) {
            return "";
        }
    }

    /**
     * Only exactly 1 is singular; 0 and larger counts take the plural word, e.g. 3 gives "3
     * requests".
     */
    static String remaining(int requests) {
        return requests == 1
                ? GuestQrController.localize("1 αίτημα", "1 request")
                : requests + GuestQrController.localize(" αιτήματα", " requests");
    }
}
