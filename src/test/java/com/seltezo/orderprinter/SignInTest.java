/*
 * Drives the app through sign-in with the shared fixture: a rejected password, a seed user signing
 * in and out, the terms prompt, and the language choice surviving a restart. The tests act only
 * through visible texts, so the Greek and English labels asserted here must match what the UI
 * shows.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignInTest extends AppFixture {
    @Test
    public void wrongPasswordShowsTheServersErrorThenTheSeedSignsInAndOut() {
        launch();
        type(0, "waiter");
        type(1, "wrong");
        EditText password = (EditText) visit(root(), view -> view instanceof EditText
                && "Κωδικός πρόσβασης".equals(String.valueOf(((EditText) view).getHint())));
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        tap("Σύνδεση");
        // This is the server's invalid_credentials message, shown unchanged.
        waitFor(() -> shows("Λάθος όνομα χρήστη ή κωδικός πρόσβασης."));

        signIn("waiter", "waiter123");
        SharedPreferences session = activity.getSharedPreferences(MainActivity.PREFS, 0);
        assertEquals(Diagnostics.sessionId(), session.getString("diagnostic_session_id", ""));
        assertTrue(shows("Ταβέρνα"));
        // flushAsync is started again on every poll, so the wait keeps sending until the
        // diagnostics queue is empty.
        waitFor(() -> {
            Diagnostics.flushAsync();
            return Diagnostics.queuedCount() == 0;
        });

        tap("Ρυθμίσεις");
        tap("Αποσύνδεση");
        assertTrue(shows("Σύνδεση"));
        assertEquals("", session.getString("token", ""));
    }

    @Test
    public void declinedTermsSignOutAndAcceptedTermsAreKept() {
        launch();
        type(0, "owner");
        type(1, "owner123");
        tap("Σύνδεση");
        waitFor(() -> shows("Για να συνεχίσετε"));
        tap("Όχι");
        assertTrue(shows("Σύνδεση"));

        signIn("owner", "owner123");
        tap("Ρυθμίσεις");
        tap("Αποσύνδεση");
        type(0, "owner");
        type(1, "owner123");
        tap("Σύνδεση");
        // Signing in again reaches the main screen with no terms prompt, so the acceptance made
        // during the earlier signIn was kept.
        waitFor(() -> shows("Ρυθμίσεις"));
    }

    @Test
    public void englishIsKeptAcrossARestart() {
        signIn("waiter", "waiter123");
        tap("Ρυθμίσεις");
        tap("English");
        assertTrue(shows("Sign out"));
        assertEquals("en", activity.getSharedPreferences(MainActivity.PREFS, 0).getString(UiStrings.LANGUAGE_KEY, ""));

        controller.pause().stop().destroy();
        // Forces the static language back to Greek, so only the saved preference read in
        // Application.onCreate can bring English back.
        UiStrings.setLanguage("el");
        RuntimeEnvironment.getApplication().onCreate();
        launch();
        assertTrue(shows("History"));
        // The language is static state shared by all tests, so it is reset here to keep later
        // tests in Greek.
        UiStrings.setLanguage("el");
    }
}
