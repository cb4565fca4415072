/*
 * Packs the values of one login step into a Runnable, so MainActivity can finish that step
 * whenever the Runnable is run. That can be later and on whichever thread or Handler it is posted
 * to. run() takes no arguments, so everything the step needs is captured here at construction.
 */
package com.seltezo.orderprinter;

import org.json.JSONArray;

/** Runs a step of the authenticated login in MainActivity. */
public final class MainActivityLambda191 implements Runnable {
    public final MainActivity activity;
    public final String token;
    public final AppDatabase.User user;
    /**
     * This value is copied at construction and does not follow later changes.
     */
    public final boolean remember;
    public final String username;
    public final String password;
    public final String deviceId;
    public final String version;
    /**
     * printers is held by reference, so edits to this JSONArray made before run() reach the
     * handler.
     */
    public final JSONArray printers;

    public MainActivityLambda191(MainActivity activity, String token, AppDatabase.User user, boolean remember, String username, String password, String deviceId, String version, JSONArray printers) {
        this.activity = activity;
        this.token = token;
        this.user = user;
        this.remember = remember;
        this.username = username;
        this.password = password;
        this.deviceId = deviceId;
        this.version = version;
        this.printers = printers;
    }

    @Override
    public final void run() {
        // Each run() forwards the same captured values, so running the Runnable twice repeats the
        // step with identical input.
        activity._lambda$processAuthenticatedLogin$19$com_seltezo_orderprinter_MainActivity(token, user, remember, username, password, deviceId, version, printers);
    }
}
