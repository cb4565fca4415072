/*
 * Static helpers that each make one platform call and return its result: an ExifInterface read
 * from a stream, a Notification.Builder for a channel id, a NotificationChannel, or a foreground
 * start of a SyncForegroundService with a service type. The helpers named m are told apart only by
 * their parameter lists.
 */
package com.seltezo.orderprinter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static ExifInterface m(InputStream inputStream) throws IOException {
        return new ExifInterface(inputStream);
    }

    public static Notification.Builder m(Context context, String str) {
        return new Notification.Builder(context, str);
    }

    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static void m(SyncForegroundService syncForegroundService, int i, Notification notification, int i2) {
        syncForegroundService.startForeground(i, notification, i2);
    }

    public static void m() {
    }

    public static void m$1() {
    }

    public static void m$2() {
    }
}
