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
    public void onReceive(Context context, Intent data) {
        int status = data.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm;
            if (Build.VERSION.SDK_INT >= 33) {
                confirm = data.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirm = data.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("easyorders_updates", Context.MODE_PRIVATE);
        if (status == PackageInstaller.STATUS_SUCCESS) {
            prefs.edit()
                    .remove("required_update")
                    .remove("downloaded_apk")
                    .remove("awaiting_install_permission")
                    .remove("install_error")
                    .apply();
            Toast.makeText(context, "Η EasyOrders ενημερώθηκε.", Toast.LENGTH_LONG).show();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launch);
            }
        } else {
            String message = data.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            if (message == null || message.trim().isEmpty()) {
                message = "Κωδικός εγκατάστασης " + status;
            }
            // Keep the APK for a manual retry.
            prefs.edit().putString("install_error", message).apply();
            Toast.makeText(context, "Η ενημέρωση δεν εγκαταστάθηκε.", Toast.LENGTH_LONG).show();
            context.startActivity(new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }
}
