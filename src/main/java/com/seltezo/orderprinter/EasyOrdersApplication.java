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
        getSharedPreferences("session", Context.MODE_PRIVATE)
            .getString("ui_language", "el"));
    ClientLog.initialize(this);
    Diagnostics.initialize(this);
    Diagnostics.bindServerSession(
        getSharedPreferences("session", Context.MODE_PRIVATE)
            .getString("diagnostic_session_id", ""));
    installCrashCapture();
    Diagnostics.record(
        "INFO",
        "SYSTEM",
        "app.lifecycle",
        "started",
        "",
        "",
        "app",
        "android",
        Diagnostics.fields("operation", "process_started"));
  }

  private void installCrashCapture() {
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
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
