/*
 * Handles the status broadcast from a PackageInstaller session that installs an app update. A
 * pending-user-action status launches the system confirmation screen and stops there. Success
 * clears the stored update keys in the AppUpdateManager.PREFS preferences and relaunches the app.
 * Any other status stores the installer message under KEY_INSTALL_ERROR and reopens MainActivity.
 */
package com.seltezo.orderprinter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

public final class UpdateInstallReceiver extends BroadcastReceiver {
    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra defaults to STATUS_FAILURE, so it takes the failure branch below.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm;
            // API 33 added the typed getParcelableExtra; older releases need the deprecated
            // untyped call, which is why the method suppresses deprecation warnings.
            if (Build.VERSION.SDK_INT >= 33) {
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            if (confirm != null) {
                // A receiver has no activity task of its own, so starting an activity from it
                // needs FLAG_ACTIVITY_NEW_TASK.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            // Returning here leaves the stored update state untouched.
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences(AppUpdateManager.PREFS, Context.MODE_PRIVATE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // Removing the previous install error too means a successful install leaves none of
            // these four keys behind.
            prefs.edit()
                    .remove(AppUpdateManager.KEY_REQUIRED_UPDATE)
                    .remove(AppUpdateManager.KEY_DOWNLOADED_APK)
                    .remove(AppUpdateManager.KEY_AWAITING_PERMISSION)
                    .remove(AppUpdateManager.KEY_INSTALL_ERROR)
                    .apply();
            Toast.makeText(context, "Η EasyOrders ενημερώθηκε.", Toast.LENGTH_LONG).show();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launch);
            }
        } else {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // With no usable message, a status of 4 becomes "Κωδικός εγκατάστασης 4".
            if (message == null || message.trim().isEmpty()) {
                message = "Κωδικός εγκατάστασης " + status;
            }
            // Keep the APK for a manual retry.
            prefs.edit().putString(AppUpdateManager.KEY_INSTALL_ERROR, message).apply();
            Toast.makeText(context, "Η ενημέρωση δεν εγκαταστάθηκε.", Toast.LENGTH_LONG).show();
            context.startActivity(new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }
}
