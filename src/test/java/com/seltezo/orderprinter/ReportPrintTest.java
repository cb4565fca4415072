/*
 * Opens period #41 from the history, checks the report preview lines, prints to the second printer
 * choice and inspects the saved ticket image, then stops the printer to see the failure toast. Ink
 * is counted pixel by pixel, so the test checks both that something was drawn and that the top
 * corner used for a table or order number stays blank.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** A period's report opens from the history and prints on the chosen printer; a stopped printer shows the failure. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportPrintTest extends AppFixture {
    @Test
    public void periodReportPrintsOnTheChosenPrinterAndAStoppedPrinterShowsTheFailure() throws Exception {
        signIn("owner", "owner123");
        tap("Ιστορικό");
        tap("Περίοδος");
        waitFor(() -> shows("107.50 €"));
        HistoryScreenTest.described(root(), "Επιλογή περιόδου:").performClick();
        waitFor(() -> shows("4 παραγγελίες · 138.50 €"));
        HistoryScreenTest.described(root(), "Περίοδος #41").performClick();
        waitFor(() -> shows("138.50 €"));
        tap("Αναφορά και εκτύπωση");
        waitFor(() -> shows("Εκτύπωση"));
        // Lines from the report body: title, category heading, product rows with totals, the
        // extras section, a without line, the total and the counts.
        for (String text : new String[] {"ΑΝΑΦΟΡΑ ΠΕΡΙΟΔΟΥ", "Κυρίως", "4× Σουβλάκι χοιρινό  12.80 €", "ΠΡΟΣΘΕΤΑ",
                "2× Παγωτό βανίλια  3.00 €", "3× Γύρος πιτάκι: Χωρίς Ντομάτα", "Σύνολο: 138.50 €",
                "Παραγγελίες: 4 | Είδη: 26"}) {
            assertTrue(text, shows(text));
        }

        ((Spinner) first(root(), Spinner.class)).setSelection(1); // Bar
        tap("Εκτύπωση");
        List<Path> jobs = printer.waitForJobs(1, 20_000);
        waitFor(() -> "Η αναφορά τυπώθηκε.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, jobs.size());
        BufferedImage ticket = ImageIO.read(jobs.get(0).toFile());
        // Ticket images are 576 pixels wide.
        assertEquals(576, ticket.getWidth());
        assertTrue("ink", ink(ticket, 0, 0, 576, ticket.getHeight()) > 10_000);
        // The blank area spans x 480 to 552 and y 0 to 90.
        assertEquals("a report has no table / order number corner", 0, ink(ticket, 480, 0, 552, 90));
        Files.createDirectories(Paths.get("target/prints"));
        // Keeps a copy of the ticket under target/prints for viewing after the run.
        Files.copy(jobs.get(0), Paths.get("target/prints/period-41-report.png"), StandardCopyOption.REPLACE_EXISTING);

        printer.stop();
        tap("Εκτύπωση");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Ο εκτυπωτής δεν απάντησε: "));
        // The failed attempt adds no job, so the count stays at one.
        assertEquals(1, printer.jobs().size());
    }

    static int ink(BufferedImage image, int left, int top, int right, int bottom) {
        int black = 0;
        // A pixel counts as ink when its lowest byte, the blue channel, is zero, which on a black
        // and white ticket means black; right and bottom bounds are excluded.
        for (int y = top; y < bottom; y++) for (int x = left; x < right; x++) if ((image.getRGB(x, y) & 0xFF) == 0) black++;
        return black;
    }
}
