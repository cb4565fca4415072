/*
 * Base class for Robolectric UI tests of MainActivity. Before each test it starts an
 * EasyOrdersServer and a PrinterStandIn on free ports, points both printers at that printer and
 * stores the server URL in the app's preferences. Tests then call launch or signIn, and drive the
 * screen with tap, type and waitFor. Every lookup goes through root, so it searches the newest
 * showing dialog, or the activity when no dialog shows, using one depth-first walk.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.EasyOrdersServer;
import stubs.PrinterStandIn;

/** Runs MainActivity against the server and printer stand-ins, and finds and taps what it shows. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {
    /**
     * Set in startStandIns for every test; controller and activity stay null until launch runs.
     */
    EasyOrdersServer server;
    PrinterStandIn printer;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startStandIns() throws Exception {
        Path prints = Files.createTempDirectory("prints");
        printer = PrinterStandIn.start(0, prints);
        server = EasyOrdersServer.start(0);
        server.setPrinterAddress(1, "127.0.0.1", printer.port());
        server.setPrinterAddress(2, "127.0.0.1", printer.port());
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS, 0).edit()
                .putString("server_url", server.baseUrl()).putString("standby_url", "").commit();
    }

    @After
    public void stopStandIns() {
        // Tests that never launched leave controller null, and the activity is torn down before
        // the servers it may still be calling.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
        printer.stop();
    }

    MainActivity launch() {
        // setup() drives the activity through create, start and resume, so its views exist once
        // this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Signs in through the sign-in screen and accepts the service terms when asked. */
    void signIn(String user, String password) {
        // Fields are filled by position in the walk: the first EditText takes the user and the
        // second the password.
        launch();
        type(0, user);
        type(1, password);
        tap("Σύνδεση");
        // Sign-in may open the terms dialog or go straight to the main screen, so either one ends
        // the wait.
        waitFor(() -> shows("Όροι χρήσης υπηρεσίας") || shows("Ρυθμίσεις"));
        if (!shows("Ρυθμίσεις")) {
            // Waits for the checkbox label so that root already returns the dialog; the first
            // CheckBox in it is then ticked before it is confirmed.
            waitFor(() -> find(root(), "Έχω διαβάσει", true) != null);
            ((android.widget.CheckBox) first(root(), android.widget.CheckBox.class)).setChecked(true);
            tap("Ναι");
            waitFor(() -> shows("Ρυθμίσεις"));
        }
    }

    /**
     * Polls for up to 15 seconds and idles the main looper on each pass, so results that
     * background work posts to the main thread get handled. If time runs out, it fails with every
     * visible text joined by " | " to show where the flow stopped.
     */
    void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException stop) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        StringBuilder seen = new StringBuilder();
        visit(root(), view -> {
            if (view instanceof TextView && view.isShown()) seen.append(" | ").append(((TextView) view).getText());
            return false;
        });
        fail("Timed out waiting on the screen, which shows:" + seen);
    }

    /**
     * Shown dialogs are kept oldest first, so the loop walks backwards and returns the topmost one
     * still showing. It needs a launched activity for the fallback.
     */
    View root() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        }
        return activity.getWindow().getDecorView();
    }

    boolean shows(String text) {
        return find(root(), text, true) != null;
    }

    void tap(String text) {
        // Requires an exact text match; the looper is idled after the click so the click's posted
        // work runs before the next step.
        View view = find(root(), text, false);
        assertNotNull("No view with text " + text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tapDescribed(String description) {
        // String.valueOf turns a missing description into "null", so the equals check never sees a
        // null.
        View view = visit(root(), candidate -> candidate.isShown()
                && description.equals(String.valueOf(candidate.getContentDescription())));
        assertNotNull("No view described as " + description, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(int index, String text) {
        int[] left = {index};
        // The one-element array works as a counter that the lambda can change. Post-decrement
        // matches the EditText where the counter is still 0: with index 1, the first field sees 1
        // and is skipped, and the second sees 0 and is returned.
        EditText input = (EditText) visit(root(), view -> view instanceof EditText && left[0]-- == 0);
        assertNotNull(input);
        input.setText(text);
    }

    /**
     * Only shown TextViews count; partly chooses contains over equals.
     */
    static View find(View root, String text, boolean partly) {
        return visit(root, view -> view instanceof TextView && view.isShown()
                && (partly ? ((TextView) view).getText().toString().contains(text)
                : ((TextView) view).getText().toString().equals(text)));
    }

    static View first(View root, Class<?> type) {
        return visit(root, type::isInstance);
    }

    interface Match {
        boolean test(View view);
    }

    /**
     * Pre-order depth-first search: a parent is tested before its children, and the first match in
     * child order wins. It returns null when nothing matches.
     */
    static View visit(View view, Match match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = visit(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
