/*
 * End-to-end UI tests of the history screen, built on AppFixture's inherited helpers for signing
 * in, tapping, waiting and finding views against a test server. The tests move through the screen
 * by visible text or content description and compare totals with figures from the seeded data. To
 * force paging they add orders through the server's HTTP endpoints.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

import org.json.JSONObject;
import org.junit.Test;

/** Ιστορικό: all / day / period against the seed, more orders, an order's details, an empty day. */
public class HistoryScreenTest extends AppFixture {
    /**
     * Seed days and the day picker are counted in Athens time.
     */
    static final ZoneId ATHENS = ZoneId.of("Europe/Athens");

    /** The seed's "today" is today, unless its last order (20:15) would still be in the future. */
    static LocalDate seedToday() {
        // For example, at 19:00 Athens time the seed's last order has not happened yet, so the
        // seed's day is yesterday.
        return LocalTime.now(ATHENS).isBefore(LocalTime.of(20, 15)) ? LocalDate.now(ATHENS).minusDays(1)
                : LocalDate.now(ATHENS);
    }

    static View described(View root, String prefix) {
        // String.valueOf turns a missing description into "null", so views without one are
        // compared instead of throwing. The null check at 531 shows the result is null when
        // nothing matches.
        return visit(root, view -> view.isShown() && String.valueOf(view.getContentDescription()).startsWith(prefix));
    }

    void click(String description) {
        described(root(), description).performClick();
        // Idling the main looper runs the work the click posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void showsSummary(String orders, String items, String sales, String listed) {
        // Waits on the sales total and listed count, which change when the data reloads, and only
        // then checks the order and item counts.
        waitFor(() -> shows(sales) && shows("Παραγγελίες (" + listed + ")"));
        assertTrue(find(root(), orders, false) != null && find(root(), items, false) != null);
    }

    @Test
    public void allMatchesTheSeedThenMoreOrdersLoadAndAnOrderOpens() throws Exception {
        signIn("owner", "owner123");
        tap("Ιστορικό");
        showsSummary("11", "63", "338.50 €", "12");
        assertTrue(shows("Αποθηκευμένες περίοδοι: 2") && shows("Περιλαμβάνει την τρέχουσα περίοδο"));

        // 14 waters at 1.00 € each make 11+14=25 orders, 63+14=77 items and 338.50+14=352.50 €.
        // The 26 listed orders exceed one page of 25, which leaves one behind the more-orders
        // button.
        orderFromTheTableQr(14); // 14 customer orders of one water each: 26 orders, one page is 25
        tap("Ανανέωση");
        showsSummary("25", "77", "352.50 €", "26");
        // The table's first order is the one left off the first page, so it has no row until more
        // orders load.
        assertTrue(described(root(), "Άνοιγμα ιστορικού για τραπέζι Σ1 #1.") == null);
        tap("Περισσότερες παραγγελίες (1)");
        waitFor(() -> !shows("Περισσότερες παραγγελίες"));

        click("Άνοιγμα ιστορικού για τραπέζι Σ1 #1.");
        waitFor(() -> shows("Τελική παραγγελία"));
        // The detail view shows the final order with extras, counters and exclusions, followed by
        // its change history.
        for (String text : new String[] {"Σουβλάκι χοιρινό", "Extra: Πίτα", "Μετρητές: Λεμόνι: 2", "16.00 €",
                "Χωρίς: Κρεμμύδι", "Ενημερώσεις", "Νέα παραγγελία", "Προσθήκη", "+2x Μπύρα Mythos"}) {
            assertTrue(text, shows(text));
        }
    }

    @Test
    public void aDayAndAPeriodMatchTheSeedAndAnEmptyDaySaysSo() {
        signIn("owner", "owner123");
        tap("Ιστορικό");
        waitFor(() -> shows("Πωλήσεις"));
        tap("Ημερομηνία");
        waitFor(() -> shows("Αναφορά ημέρας"));
        // Steps back from the real date to the seed's day, which takes zero or one click.
        for (long back = ChronoUnit.DAYS.between(seedToday(), LocalDate.now(ATHENS)); back > 0; back--) {
            click("Προηγούμενη ημέρα");
        }
        showsSummary("4", "14", "92.50 €", "4");
        click("Προηγούμενη ημέρα"); // the day period #42 ran, with #41's order cancelled after midnight
        showsSummary("3", "23", "107.50 €", "4");
        assertTrue(shows("Ακυρωμένη"));
        // Two more days back is a day with no seeded orders.
        click("Προηγούμενη ημέρα");
        click("Προηγούμενη ημέρα");
        waitFor(() -> shows("Δεν υπάρχουν παραγγελίες σε αυτή την επιλογή."));
        assertTrue(shows("Παραγγελίες (0)"));
        click("Επιλογή ημερομηνίας");
        tap("Σήμερα");
        // "Σήμερα" returns the date picker to the real Athens date.
        waitFor(() -> shows(HistoryText.dayLabel(LocalDate.now(ATHENS).toString())) && shows("Πωλήσεις"));

        tap("Περίοδος");
        showsSummary("3", "23", "107.50 €", "3");
        click("Επιλογή περιόδου:");
        // The period picker lists period #41 with its order count and total.
        waitFor(() -> shows("4 παραγγελίες · 138.50 €"));
        click("Περίοδος #41");
        showsSummary("4", "26", "138.50 €", "5");
        assertFalse(shows("Τρέχουσα περίοδος"));
    }

    /** Customers order from table Σ1's QR menu, accepted without confirmation, so they join the current period. */
    void orderFromTheTableQr(int count) throws Exception {
        // The QR addon is switched on for the requests and switched off at the end.
        server.setQrAddon("on", null, null, null);
        String token = http("/api/session/login", new JSONObject().put("username", "owner")
                .put("password", "owner123"), "").getString("token");
        http("/api/guest/settings", new JSONObject().put("confirmation_required", false), token);
        // org.json's lenient parser accepts the unquoted keys and single quotes, so the string is
        // one line for product 401, quantity 1.
        JSONObject order = new JSONObject("{kind:'order',lines:[{product_id:401,quantity:1}]}");
        for (int i = 0; i < count; i++) http("/api/public/tables/t7Hk2pQ9a1/requests", order, "");
        server.setQrAddon("off", null, null, null);
    }

    JSONObject http(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The public table endpoint is called with an empty token and sends no Authorization
        // header.
        if (!token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any status other than 200 fails, with the path as the message. The body is then parsed
        // as one JSON object.
        assertTrue(path, connection.getResponseCode() == 200);
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
