/*
 * Binds the user dialog's name and password fields, its six permission checkboxes and a user
 * object to the dialog's button handler. On a click it hands all of them, with the dialog and
 * button code, to MainActivity. Widgets are stored rather than their contents, so text and ticks
 * are read as they stand when the button is pressed.
 */
package com.seltezo.orderprinter;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

/** Forwards a button click of the user dialog to MainActivity. */
public final class MainActivityLambda62 implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText nameField;
    /**
     * The user object is stored by reference, so the handler receives the same object the caller
     * passed in.
     */
    public final AppDatabase.User user;
    public final EditText passwordField;
    /**
     * The six boxes keep the constructor's order in the forwarded call: admin, view, edit, print,
     * refund, delete.
     */
    public final CheckBox adminCheck;
    public final CheckBox viewCheck;
    public final CheckBox editCheck;
    public final CheckBox printCheck;
    public final CheckBox refundCheck;
    public final CheckBox deleteCheck;

    public MainActivityLambda62(MainActivity activity, EditText nameField, AppDatabase.User user, EditText passwordField, CheckBox adminCheck, CheckBox viewCheck, CheckBox editCheck, CheckBox printCheck, CheckBox refundCheck, CheckBox deleteCheck) {
        this.activity = activity;
        this.nameField = nameField;
        this.user = user;
        this.passwordField = passwordField;
        this.adminCheck = adminCheck;
        this.viewCheck = viewCheck;
        this.editCheck = editCheck;
        this.printCheck = printCheck;
        this.refundCheck = refundCheck;
        this.deleteCheck = deleteCheck;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and which-button code follow all captured values.
        activity._lambda$showUserDialog$310$com_seltezo_orderprinter_MainActivity(nameField, user, passwordField, adminCheck, viewCheck, editCheck, printCheck, refundCheck, deleteCheck, dialog, which);
    }
}
