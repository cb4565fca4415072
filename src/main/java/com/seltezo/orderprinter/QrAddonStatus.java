/*
 * Maps a QR add-on status string to a display state, a localized label and label/value detail
 * rows. state collapses anything QrRequestRules.enabled rejects to "off", so label and details
 * only ever see "on", "grace" or "off". details formats the end and grace dates through
 * SubscriptionNotice. It adds an end row, grace rows or a past-end row depending on the state,
 * then a remaining-requests row when the add-on is not off.
 */
package com.seltezo.orderprinter;

import java.util.ArrayList;
import java.util.List;

final class QrAddonStatus {
    private QrAddonStatus() {
    }

    static String state(String status) {
        return QrRequestRules.enabled(status) ? status : "off";
    }

    static String label(String status) {
        String state = state(status);
        switch (state) {
            case "on":
                return GuestQrController.localize("Ενεργή", "Active");
            case "grace":
                return GuestQrController.localize("Σε περίοδο χάριτος", "In grace period");
            default:
                return GuestQrController.localize("Μη ενεργή", "Not active");
        }
    }

    static List<String[]> details(String status, String endsAt, String graceEndsAt,
            Integer remainingRequests, String todayIsoDate) {
        List<String[]> rows = new ArrayList<>();
        String state = state(status);
        // Both dates are formatted up front; an empty result means the date is skipped in every
        // branch below.
        String formattedEnd = SubscriptionNotice.formatDay(endsAt);
        String formattedGrace = SubscriptionNotice.formatDay(graceEndsAt);
        if ("on".equals(state)) {
            if (!formattedEnd.isEmpty()) rows.add(new String[]{
                    GuestQrController.localize("Ενεργή έως", "Active until"), formattedEnd});
        } else if ("grace".equals(state)) {
            if (!formattedEnd.isEmpty()) rows.add(new String[]{
                    GuestQrController.localize("Έληξε στις", "Ended on"), formattedEnd});
            if (!formattedGrace.isEmpty()) rows.add(new String[]{
                    GuestQrController.localize("Διαθέσιμη έως", "Available until"), formattedGrace});
        } else if (!formattedEnd.isEmpty() && todayIsoDate != null
                && endsAt.compareTo(todayIsoDate) < 0) {
            // Reached only for "off" with a known end date that sorts before todayIsoDate as a
            // plain string, which matches date order only when both use the same ISO day format.
            rows.add(new String[]{GuestQrController.localize("Έληξε στις", "Ended on"), formattedEnd});
        }
        // A remaining-requests row appears only for "on" or "grace", and only when a count was
        // supplied.
        if (!"off".equals(state) && remainingRequests != null) {
            rows.add(new String[]{GuestQrController.localize("Απομένουν", "Remaining"),
                    SubscriptionNotice.remaining(remainingRequests)});
        }
        return rows;
    }
}
