/*
 * Bundles the values of one MFA screen step into a Runnable, together with the screen's two
 * buttons and its code field, for MainActivity to carry out when the Runnable runs. The button and
 * field references point at live views. Android allows those to be touched only on the UI thread,
 * so the handler can safely change them only if the Runnable runs there.
 */
package com.seltezo.orderprinter;

import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

/** Runs a step of the MFA screen in MainActivity. */
public final class MainActivityLambda199 implements Runnable {
    public final MainActivity activity;
    public final String token;
    public final JSONObject challenge;
    public final String email;
    public final String secret;
    public final AppDatabase.User user;
    /**
     * code is a String fixed at construction, so typing into codeField later does not change what
     * this Runnable passes on.
     */
    public final String code;
    /**
     * Copied as a value when the Runnable is built.
     */
    public final boolean required;
    public final Button verifyButton;
    public final Button cancelButton;
    public final EditText codeField;

    public MainActivityLambda199(MainActivity activity, String token, JSONObject challenge, String email, String secret, AppDatabase.User user, String code, boolean required, Button verifyButton, Button cancelButton, EditText codeField) {
        this.activity = activity;
        this.token = token;
        this.challenge = challenge;
        this.email = email;
        this.secret = secret;
        this.user = user;
        this.code = code;
        this.required = required;
        this.verifyButton = verifyButton;
        this.cancelButton = cancelButton;
        this.codeField = codeField;
    }

    @Override
    public final void run() {
        // The arguments go in the same order the constructor received them.
        activity._lambda$showMfaScreen$25$com_seltezo_orderprinter_MainActivity(token, challenge, email, secret, user, code, required, verifyButton, cancelButton, codeField);
    }
}
