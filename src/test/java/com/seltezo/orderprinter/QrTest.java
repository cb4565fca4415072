/*
 * Runs the guest QR flow end to end against the fixture's server and test printer. Customer
 * requests are posted over HTTP to the public table endpoint, the app picks them up by polling,
 * and the tests act on them through the notification bell and the request queue. Polling advances
 * the main looper's clock and sleeps between rounds so replies from other threads can land. Cases
 * cover handling requests, printing and reprinting orders, saving table codes as a ZIP, pausing
 * intake and a stale menu save.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrTest extends AppFixture {
    private static final String TABLE = "t7Hk2pQ9a1";
    private static final String ORDER = "{\"kind\":\"order\",\"lines\":[{\"product_id\":102,\"quantity\":2,"
            + "\"variation\":\"Μεγάλη\",\"extras\":[\"Τυρί φέτα\"],\"note\":\"Καλοψημένες\"}]}";

    /**
     * Posts the raw JSON body as a guest of that table and returns only the HTTP status, so tests
     * can check acceptance (200) or refusal (409).
     */
    private int customer(String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl()
                + "/api/public/tables/" + TABLE + "/requests").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }

    private void poll() {
        // Runs main looper work due within the next five seconds of looper time, letting the app's
        // scheduled poll fire without real waiting.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
    }

    /** Polls as the running app would until the condition holds (a poll already in flight skips a refresh). */
    private void pollUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Up to 50 rounds of a poll plus 300 ms of real sleep; the final waitFor applies the
        // fixture's own wait to the same condition.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            poll();
            Thread.sleep(300);
        }
        waitFor(condition);
    }

    private void pollUntilBadge(String count) throws InterruptedException {
        pollUntil(() -> badge().endsWith("· " + count));
    }

    private String badge() {
        // String.valueOf turns a missing description into text, so views without one are skipped
        // instead of throwing.
        View bell = visit(activity.getWindow().getDecorView(), view -> String.valueOf(view.getContentDescription())
                .startsWith("Ειδοποιήσεις"));
        // The whole description both carries the count after "· " and serves as the text to tap
        // the bell by.
        return String.valueOf(bell.getContentDescription());
    }

    /** True once the app has listed the requests, so that later ones count as new. */
    private boolean listed() {
        try {
            // Reads the baseline flag of the GuestQrController held by the activity through
            // reflection; a renamed field fails the test through the AssertionError.
            java.lang.reflect.Field controller = MainActivity.class.getDeclaredField("qr");
            java.lang.reflect.Field baseline = GuestQrController.class.getDeclaredField("baseline");
            controller.setAccessible(true);
            baseline.setAccessible(true);
            return baseline.getBoolean(controller.get(activity));
        } catch (ReflectiveOperationException failure) {
            throw new AssertionError(failure);
        }
    }

    private void signInWithAddon(String user, String password) throws InterruptedException {
        // The add-on is switched on before sign-in, so the first poll already sees it active with
        // 50 remaining requests.
        server.setQrAddon("on", "2099-12-31", "", 50);
        signIn(user, password);
        // Waits for the first listing so that requests posted afterwards count as new and raise
        // the badge.
        pollUntil(this::listed);
    }

    @Test
    public void requestsReachTheBellAndTheQueueActsOnThem() throws Exception {
        signInWithAddon("waiter", "waiter123");
        assertEquals(200, customer("{\"kind\":\"waiter\"}"));
        assertEquals(200, customer(ORDER));
        pollUntilBadge("2");
        assertEquals("Νέο αίτημα από QR τραπεζιού.", ShadowToast.getTextOfLatestToast());

        tapDescribed(badge());
        tap("Ανάληψη αιτήματος");
        waitFor(() -> shows("Ανέλαβε"));
        tap("Ολοκλήρωση");
        waitFor(() -> !shows("Ολοκλήρωση"));
        tap("Απόρριψη");
        // Declining asks for a reason in the first text field; the second tap confirms.
        type(0, "Τελείωσαν οι πατάτες");
        tap("Απόρριψη");
        // The completed and the declined request are the two finished ones that clearing removes.
        waitFor(() -> shows("Καθαρισμός ολοκληρωμένων (2)"));
        tap("Καθαρισμός ολοκληρωμένων (2)");
        assertTrue(shows("Δεν υπάρχουν αιτήματα."));
        assertTrue(badge().endsWith("· 0"));
    }

    @Test
    public void acceptedAndAutomaticOrdersPrintAndAFailedTicketIsRecovered() throws Exception {
        signInWithAddon("owner", "owner123");
        customer(ORDER);
        pollUntilBadge("1");
        tapDescribed(badge());
        tap("Αποδοχή παραγγελίας");
        // Accepting one order produces two print jobs.
        assertEquals(2, printer.waitForJobs(2, 15_000).size());
        tap("Κλείσιμο");
        waitFor(() -> shows("Αυτόματη αποδοχή"));
        tap("Αυτόματη αποδοχή");
        // Waits until the toggle is enabled again, so the setting change has finished before the
        // next order.
        waitFor(() -> find(root(), "Αυτόματη αποδοχή", false).isEnabled());
        customer(ORDER);
        // The automatic order adds another two jobs, four in all.
        pollUntil(() -> printer.jobs().size() == 4);

        // Keeps the port so a new test printer can listen where the app already prints.
        int port = printer.port();
        printer.stop();
        customer(ORDER);
        pollUntilBadge("1");
        // The new printer starts with no jobs, so the reprint is counted from zero.
        printer = stubs.PrinterStandIn.start(port, java.nio.file.Files.createTempDirectory("back"));
        tapDescribed(badge());
        tap("Έλεγχος εκτύπωσης");
        waitFor(() -> shows("Νέα εκτύπωση"));
        tap("Νέα εκτύπωση");
        assertEquals(2, printer.waitForJobs(2, 15_000).size());
        // After the reprint, the next polls clear the notice and the badge returns to 0.
        pollUntilBadge("0");
    }

    @Test
    public void tableCodesShowTheAddonAndSaveAsZip() throws Exception {
        signIn("owner", "owner123");
        assertTrue(shows("Μη ενεργή"));
        assertTrue(shows("Οι παραγγελίες QR είναι απενεργοποιημένες"));
        server.setQrAddon("on", "2099-12-31", "", 50);
        // The add-on change shows only after a poll, so the test polls until the save button
        // appears.
        pollUntil(() -> shows("Αποθήκευση QR όλων των τραπεζιών"));
        assertTrue(shows("Ενεργή έως: 31/12/2099"));
        assertTrue(shows("Απομένουν: 50 αιτήματα"));

        tap("Αποθήκευση QR όλων των τραπεζιών");
        // The save opens a document picker for a result; the test takes that intent, registers an
        // in-memory stream for the chosen URI and returns it as the picker's answer.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("application/zip", picker.getType());
        Uri target = Uri.parse("content://documents/codes.zip");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, saved);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        waitFor(() -> "Το αρχείο αποθηκεύτηκε.".equals(ShadowToast.getTextOfLatestToast()));
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(saved.toByteArray()))) {
            while (zip.getNextEntry() != null) entries++;
        }
        // Six entries, matching the six tables the list button shows next.
        assertEquals(6, entries);

        tap("Εμφάνιση τραπεζιών (6)");
        tapDescribed("Άνοιγμα μενού πελάτη · τραπέζι Σ1");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://"));
    }

    @Test
    public void pausesRefuseNewCustomerRequests() throws Exception {
        signInWithAddon("owner", "owner123");
        waitFor(() -> shows("Παύση παραγγελιών QR"));
        tap("Παύση παραγγελιών QR");
        // The pause reaches the server asynchronously, so the order is retried until refused with
        // 409; a failed connection counts as not yet.
        waitFor(() -> {
            try {
                return customer(ORDER) == 409;
            } catch (Exception failure) {
                return false;
            }
        });
        // Pausing orders leaves waiter calls open.
        assertEquals(200, customer("{\"kind\":\"waiter\"}"));
        tap("Παύση κλήσεων σερβιτόρου και λογαριασμού");
        waitFor(() -> {
            try {
                return customer("{\"kind\":\"bill\",\"payment\":\"card\"}") == 409;
            } catch (Exception failure) {
                return false;
            }
        });
    }

    @Test
    public void englishNamesAreSavedAndAStaleSaveKeepsTheText() throws Exception {
        signInWithAddon("owner", "owner123");
        waitFor(() -> shows("Επεξεργασία μενού στα Αγγλικά"));
        tap("Επεξεργασία μενού στα Αγγλικά");
        waitFor(() -> shows("Σαγανάκι"));
        tapDescribed("Επεξεργασία: Σαγανάκι");
        type(0, "Saganaki");
        assertTrue(shadowOf(find(root(), "Αποθήκευση", false)).getOnClickListener()
                instanceof GuestMenuEditorSaveListener);
        tap("Αποθήκευση");
        waitFor(() -> shows("Πίσω στις παραγγελίες QR"));
        // Going back and reopening the editor reloads the names, showing the English name was
        // stored.
        activity.onBackPressed();
        waitFor(() -> shows("Επεξεργασία μενού στα Αγγλικά"));
        tap("Επεξεργασία μενού στα Αγγλικά");
        waitFor(() -> shows("Saganaki"));

        tapDescribed("Επεξεργασία: Ντάκος");
        type(0, "Barley rusk salad");
        JSONObject menu = activity.load();
        // Saves a change to another product directly, based on the current revision, so the server
        // revision moves while the open edit still holds the old one.
        JSONObject elsewhere = new JSONObject().put("base_revision", menu.getString("revision"))
                .put("kind", "product").put("id", 202).put("name_en", "Dakos salad");
        try {
            activity.save(elsewhere);
        } catch (Exception ignored) {
            // Only the revision moving matters here.
        }
        tap("Αποθήκευση");
        waitFor(() -> shows("Το μενού άλλαξε σε άλλη συσκευή"));
        // The conflict message appears and the typed text stays in place.
        assertTrue(shows("Barley rusk salad"));
    }
}
