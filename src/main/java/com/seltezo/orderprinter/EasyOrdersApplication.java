/*
 * Startup applies the saved UI language (default "el"), initializes logging and diagnostics,
 * rebinds the diagnostics server session id kept in the same preferences, installs a crash hook
 * and records a process-start event. The hook is installed after Diagnostics is initialized, so
 * captureCrash runs against an initialized Diagnostics.
 */
package com.seltezo.orderprinter;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

public final class EasyOrdersApplication extends Application {
  private final AtomicBoolean handlingCrash = new AtomicBoolean(false);

  @Override
  public void onCreate() {
    super.onCreate();
    UiStrings.setLanguage(
        getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
            .getString(UiStrings.LANGUAGE_KEY, "el"));
    ClientLog.initialize(this);
    Diagnostics.initialize(this);
    Diagnostics.bindServerSession(
        getSharedPreferences(MainActivity.PREFS, Context.MODE_PRIVATE)
            .getString("diagnostic_session_id", ""));
    installCrashCapture();
    Diagnostics.record(
        Diagnostics.INFO,
        Diagnostics.SYSTEM,
        "app.lifecycle",
        Diagnostics.ATTEMPT,
        "",
        "",
        "app",
        "android",
        Diagnostics.fields("operation", "process_started"));
  }

  private void installCrashCapture() {
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
      // compareAndSet lets only the first uncaught exception be captured; a later crash on another
      // thread skips capture but is still passed to the previous handler, or ends the process when
      // there was none.
      if (handlingCrash.compareAndSet(false, true)) {
        Diagnostics.captureCrash(thread, error);
      }
      if (previous != null) {
        previous.uncaughtException(thread, error);
      } else {
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
      }
    });
  }
}
