/*
 * Tests the in-app update flow against the APK, version and key that the pom builds. The first
 * test gives the installed package the update's signing certificate, then checks for an update and
 * follows the notification-permission request. It restarts the activity to get the notice, opens
 * it and clears the unknown-sources prompt, and finally expects one installer session and an
 * install-result broadcast. The second test shows that a digest mismatch stops the download before
 * any session exists. The two nested shadows let Android's APK signature check run on a JVM.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;

/** The update built by the pom (target/update.apk, 0.10.4, code 123, signed with target/update-key.p12). */
@Config(shadows = {AppUpdateTest.ShadowFileDataSource.class, AppUpdateTest.ShadowParsedSigningInfo.class})
public class AppUpdateTest extends AppFixture {
    // Resolved against the working directory, where the build writes the signed update.
    static final Path APK = Path.of("target/update.apk");

    @Test
    public void publishedUpdateIsShownAndNotifiedThenDownloadedVerifiedAndCommitted() throws Exception {
        // The installed package gets the certificate from update-key.der, so its signers match
        // those that ShadowParsedSigningInfo returns for the downloaded APK.
        Application app = RuntimeEnvironment.getApplication();
        // Host state: the installed app was signed with the same key as the update.
        SigningInfo installed = new SigningInfo();
        shadowOf(installed).setSignatures(new Signature[] {
                new Signature(Files.readAllBytes(Path.of("target/update-key.der")))});
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = installed;
        server.setUpdateApk(APK, 123, "0.10.4");

        signIn("waiter", "waiter123");
        tap("Ρυθμίσεις");
        tap("Έλεγχος για ενημέρωση");
        waitFor(() -> shows("Διαθέσιμη έκδοση: 0.10.4"));
        assertTrue(shows("Έκδοση 0.10.4: διορθώσεις και βελτιώσεις."));
        // Android 13+: the app asks to notify; the user allows, and the next start's check posts the notice.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause().stop().destroy();
        launch();
        Notification notice = waitForNotification(app);
        assertEquals("Διαθέσιμη ενημέρωση EasyOrders", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Delivers the notice's saved intent as a new intent to the running activity, which should
        // then show the available version again.
        controller.newIntent(shadowOf(notice.contentIntent).getSavedIntent());
        assertTrue(shows("Διαθέσιμη έκδοση: 0.10.4"));

        tap("Εγκατάσταση ενημέρωσης");
        // Install permission is missing at first, so the app sends the user to the unknown-sources
        // settings. Granting it and passing through pause and resume lets the app continue the
        // install.
        waitFor(() -> shows("Επιτρέψτε μία φορά την εγκατάσταση από την EasyOrders"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();

        // Exactly one installer session, created for this app's package, means the download passed
        // its checks and was handed to the installer.
        List<PackageInstaller.SessionInfo> sessions = app.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals(app.getPackageName(), sessions.get(0).getAppPackageName());
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppUpdateManager.INSTALL_RESULT_ACTION, result.getAction());
        assertEquals(UpdateInstallReceiver.class.getName(), result.getComponent().getClassName());
    }

    @Test
    public void aWrongSha256FromTheServerStopsTheDownload() throws Exception {
        server.setUpdateApk(APK, 123, "0.10.4");
        // A well-formed digest that differs from the APK's, so the check fails after the download.
        server.setUpdateSha256("0".repeat(64));
        signIn("waiter", "waiter123");
        tap("Ρυθμίσεις");
        tap("Έλεγχος για ενημέρωση");
        waitFor(() -> shows("Διαθέσιμη έκδοση: 0.10.4"));
        tap("Εγκατάσταση ενημέρωσης");
        waitFor(() -> shows("Η λήψη απέτυχε: Το SHA-256 του APK δεν ταιριάζει"));
        // An empty session list shows the failed check stopped the download before the installer
        // was reached.
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    // Waits until any notification is posted and returns the first one.
    private Notification waitForNotification(Application app) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Host fix: Android's APK signature verifier digests the file through mmap and Android's own
     * DirectByteBuffer constructor, which a JVM has not; this feeds the same bytes read from the file.
     */
    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class ShadowFileDataSource {
        @RealObject Object real;

        /**
         * Reads the requested range with positional reads from the data source's file descriptor,
         * starting at mFilePosition plus offset. The loop repeats because one read may return
         * fewer bytes, and it stops at end of file or once the buffer is full. The buffer is then
         * flipped and passed to consume, which is loaded through the shadowed object's class
         * loader. setAccessible lets the reflective call go through whatever the interface's
         * access level.
         */
        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester,
                                            long offset, int size) throws Exception {
            ByteBuffer chunk = ByteBuffer.allocate(size);
            FileChannel file = new FileInputStream((FileDescriptor) field("mFd")).getChannel();
            long start = (Long) field("mFilePosition") + offset;
            while (chunk.hasRemaining() && file.read(chunk, start + chunk.position()) > 0) { }
            chunk.flip();
            Method consume = Class.forName("android.util.apk.DataDigester", false,
                    real.getClass().getClassLoader()).getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, chunk);
        }

        /**
         * Reads a private field of the shadowed object by reflection.
         */
        private Object field(String name) throws Exception {
            Field field = real.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(real);
        }
    }

    /** Host fix: Robolectric's SigningInfo hides the signers that Android's parser found in the APK. */
    @Implements(SigningInfo.class)
    public static class ShadowParsedSigningInfo extends ShadowSigningInfo {
        @RealObject SigningInfo real;

        /**
         * Signatures set on the shadow come first, as with the installed package in the first
         * test. Otherwise it falls back to the signatures in the real object's parsed signing
         * details.
         */
        @Implementation
        @Override
        protected Signature[] getApkContentsSigners() {
            Signature[] set = super.getApkContentsSigners();
            return set != null ? set : real.getSigningDetails().getSignatures();
        }
    }
}
