/*
 * Drives the periods screen through the shared app fixture, signing in as owner and reading
 * results from visible text. Helpers click by content description or tap by text, then wait for
 * the screen. Each report opens a print dialog that is dismissed before the next step. The second
 * test checks that removing a period changes both the periods list and the history screen's total,
 * count and period picker.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.os.Looper;
import android.widget.CheckBox;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Περίοδοι: all / by date, reports, opening a period, managing and removing with confirmation. */
public class PeriodsScreenTest extends AppFixture {
    void click(String description) {
        // Finds the view by its content description rather than its text, then runs queued main
        // looper work so the click's effects show before the next check.
        HistoryScreenTest.described(root(), description).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void report(String button, String total) {
        tap(button);
        waitFor(() -> shows("Εκτύπωση") && shows("Σύνολο: " + total));
        // Dismisses the print preview so later taps reach the screen under it.
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void periodsByDateReportAndOpen() {
        signIn("owner", "owner123");
        tap("Περίοδοι");
        waitFor(() -> shows("Περίοδος #42 · 107.50 €") && shows("Περίοδος #41 · 138.50 €"));
        assertTrue(shows("Παραγγελίες: 4 · Είδη: 26"));
        // The all-periods report total is the sum of the two listed periods, 107.50 + 138.50 =
        // 246.00.
        report("Αναφορά όλων των περιόδων", "246.00 €");

        tap("Ημερομηνία");
        waitFor(() -> shows("Δεν υπάρχουν αποθηκευμένες περίοδοι για αυτή την ημερομηνία."));
        find(root(), "▾", true).performClick(); // the date button
        LocalDate day = HistoryScreenTest.seedToday().minusDays(2); // #41 opened that day, #42 the next
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Date picker months count from zero, hence the minus one.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shows("Περίοδος #41 · 138.50 €"));
        assertFalse(shows("Περίοδος #42"));
        // Only #41 falls on the chosen day, so the day report total equals its 138.50.
        report("Αναφορά περιόδων ημέρας", "138.50 €");

        tap("Όλες οι αποθηκευμένες περίοδοι");
        waitFor(() -> shows("Περίοδος #42 · 107.50 €"));
        tap("Περίοδος #42 · 107.50 €");
        waitFor(() -> shows("Πίσω στις αποθηκευμένες περιόδους") && shows("Παραγγελίες (3)"));
        tap("Πίσω στις αποθηκευμένες περιόδους");
        waitFor(() -> shows("Περίοδος #41 · 138.50 €"));
    }

    @Test
    public void aSelectedPeriodIsRemovedAfterConfirmationFromBothSections() {
        signIn("owner", "owner123");
        tap("Ιστορικό");
        tap("Περίοδος"); // loads the saved periods into the history's picker too
        waitFor(() -> shows("Περίοδος #42") && shows("107.50 €"));
        tap("Όλα");
        // The history total before removal, 338.50, drops to 200.00 once period #41 with its
        // 138.50 is removed.
        waitFor(() -> shows("338.50 €"));

        tap("Περίοδοι");
        waitFor(() -> shows("Περίοδος #41 · 138.50 €"));
        click("Διαχείριση περιόδων");
        ((CheckBox) find(root(), "Επιλογή περιόδου #41", false)).setChecked(true);
        waitFor(() -> shows("Επιλεγμένες περίοδοι: 1"));
        report("Αναφορά επιλεγμένων περιόδων", "138.50 €");
        tap("Αφαίρεση επιλεγμένων");
        assertTrue(shows("Περίοδοι που θα αφαιρεθούν: 1"));
        // Cancelling the confirmation must leave the period listed.
        tap("Άκυρο");
        assertTrue(shows("Περίοδος #41 · 138.50 €"));
        tap("Αφαίρεση επιλεγμένων");
        tap("Αφαίρεση");
        waitFor(() -> shows("Περίοδος #42 · 107.50 €") && !shows("Περίοδος #41"));

        tap("Ιστορικό");
        waitFor(() -> shows("200.00 €") && shows("Αποθηκευμένες περίοδοι: 1"));
        assertFalse(shows("Περίοδος #41"));
        tap("Περίοδος");
        waitFor(() -> shows("107.50 €"));
        click("Επιλογή περιόδου:");
        waitFor(() -> shows("3 παραγγελίες · 107.50 €"));
        assertFalse(shows("Περίοδος #41"));
    }
}
