/*
 * Follows an app update from the install result to the restart. The server publishes an APK, the
 * settings screen finds it, and the test feeds the receiver a failing and then a successful
 * install status. A failure must be stored, shown in a toast and reopen MainActivity, so that
 * settings can show the error and offer the install again. A success must clear the pending
 * update, show a toast and relaunch the app from its launcher entry.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UpdateInstallReceiverTest extends AppFixture {
    @Test
    public void aFailureIsKeptReopensTheAppAndShowsInSettingsThenASuccessClearsTheUpdateAndRelaunches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences updates = app.getSharedPreferences(AppUpdateManager.PREFS, 0);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The server offers the update only when 123 is above the version code the app reports.
        server.setUpdateApk(AppUpdateTest.APK, 123, "0.10.4");
        signIn("waiter", "waiter123");
        tap("Ρυθμίσεις");
        tap("Έλεγχος για ενημέρωση");
        waitFor(() -> shows("Διαθέσιμη έκδοση: 0.10.4"));
        controller.pause(); // the system installer is in front

        installResult(app, PackageInstaller.STATUS_FAILURE_CONFLICT, "INSTALL_FAILED_UPDATE_INCOMPATIBLE");
        assertEquals("INSTALL_FAILED_UPDATE_INCOMPATIBLE", updates.getString(AppUpdateManager.KEY_INSTALL_ERROR, ""));
        assertEquals("Η ενημέρωση δεν εγκαταστάθηκε.", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity takes the intent off the queue, so the later call sees only the
        // relaunch.
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), reopen.getComponent().getClassName());
        controller.stop().destroy();
        // Building the activity from the reopen intent checks that the MainActivity started by the
        // receiver shows the stored error.
        controller = Robolectric.buildActivity(MainActivity.class, reopen).setup();
        activity = controller.get();
        tap("Ρυθμίσεις");
        assertTrue(shows("Η εγκατάσταση δεν ολοκληρώθηκε: INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
        assertTrue(shows("Εγκατάσταση ενημέρωσης"));

        installResult(app, PackageInstaller.STATUS_SUCCESS, null);
        assertFalse(updates.contains(AppUpdateManager.KEY_REQUIRED_UPDATE));
        assertEquals("Η EasyOrders ενημερώθηκε.", ShadowToast.getTextOfLatestToast());
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    }

    /**
     * What PackageInstaller sends to the session's IntentSender. Robolectric delivers broadcasts to manifest
     * receivers only through intent filters, so the test hands the explicit intent to the receiver as Android does.
     */
    private static void installResult(Application app, int status, String message) {
        new UpdateInstallReceiver().onReceive(app, new Intent(AppUpdateManager.INSTALL_RESULT_ACTION)
                .setClass(app, UpdateInstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
        // Runs work posted to the main looper, such as the toast and the activity start, before
        // the test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
