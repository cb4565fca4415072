/*
 * Ties a control on the MFA screen to that screen's state. It keeps the code field, the confirm
 * and resend buttons, the contact details, the challenge, the secret and the user. On each click
 * it hands them, with the clicked view, to MainActivity. The widgets are stored rather than their
 * contents, so the code typed at click time is what the handler can read.
 */
package com.seltezo.orderprinter;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

/** Forwards a click on the MFA screen to MainActivity. */
public final class MainActivityLambda269 implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText codeField;
    public final Button confirmButton;
    public final Button resendButton;
    public final String phone;
    /**
     * The challenge JSONObject is held by reference, so changes to it after construction are
     * visible to the handler.
     */
    public final JSONObject challenge;
    public final String email;
    public final AppDatabase.User user;
    public final String secret;
    /**
     * Copied as a value at construction.
     */
    public final boolean required;

    public MainActivityLambda269(MainActivity activity, EditText codeField, Button confirmButton, Button resendButton, String phone, JSONObject challenge, String email, AppDatabase.User user, String secret, boolean required) {
        this.activity = activity;
        this.codeField = codeField;
        this.confirmButton = confirmButton;
        this.resendButton = resendButton;
        this.phone = phone;
        this.challenge = challenge;
        this.email = email;
        this.user = user;
        this.secret = secret;
        this.required = required;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is appended last, so the handler can tell which control was pressed.
        activity._lambda$showMfaScreen$26$com_seltezo_orderprinter_MainActivity(codeField, confirmButton, resendButton, phone, challenge, email, user, secret, required, view);
    }
}
