/*
 * Waits for the printer editor dialog to appear, then passes the dialog, its input fields, the TLS
 * flag and the printer config to MainActivity. The call happens on show rather than when the
 * dialog is built. By then the AlertDialog's buttons and views exist, so the handler can look them
 * up.
 */
package com.seltezo.orderprinter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

/** Forwards the printer editor dialog's show event to MainActivity. */
public final class MainActivityLambda175 implements DialogInterface.OnShowListener {
    public final MainActivity activity;
    public final AlertDialog dialog;
    public final EditText nameField;
    public final EditText hostField;
    /**
     * This value is copied once at construction, so ticking tlsCheck afterwards does not change
     * it.
     */
    public final boolean useTls;
    /**
     * The config object is stored by reference, so edits made to it by the handler are seen by
     * whoever else holds it.
     */
    public final AppDatabase.PrinterConfig config;
    public final EditText portField;
    public final EditText timeoutField;
    public final CheckBox tlsCheck;

    public MainActivityLambda175(MainActivity activity, AlertDialog dialog, EditText nameField, EditText hostField, boolean useTls, AppDatabase.PrinterConfig config, EditText portField, EditText timeoutField, CheckBox tlsCheck) {
        this.activity = activity;
        this.dialog = dialog;
        this.nameField = nameField;
        this.hostField = hostField;
        this.useTls = useTls;
        this.config = config;
        this.portField = portField;
        this.timeoutField = timeoutField;
        this.tlsCheck = tlsCheck;
    }

    @Override
    public final void onShow(DialogInterface di) {
        // The constructor's order is kept, without the activity, and the DialogInterface Android
        // reports is appended last.
        activity._lambda$showPrinterEditorDialog$298$com_seltezo_orderprinter_MainActivity(dialog, nameField, hostField, useTls, config, portField, timeoutField, tlsCheck, di);
    }
}
