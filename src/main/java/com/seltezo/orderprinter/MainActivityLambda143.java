/*
 * Builds one button listener for the cancel product dialog. It keeps the values that button needs
 * and hands them to MainActivity when the button is clicked. Each field is set once in the
 * constructor and is final, so every click passes the same objects that existed when the listener
 * was built.
 */
package com.seltezo.orderprinter;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

/** Forwards a button click of the cancel product dialog to MainActivity. */
public final class MainActivityLambda143 implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    /**
     * The constructor stores this reference without copying it, so the handler sees any change
     * made to the list after construction.
     */
    public final List list;
    public final Spinner spinner;
    public final EditText quantityInput;
    public final AppDatabase.OrderRecord orderRecord;
    public final EditText reasonInput;

    public MainActivityLambda143(MainActivity activity, List list, Spinner spinner, EditText quantityInput, AppDatabase.OrderRecord orderRecord, EditText reasonInput) {
        this.activity = activity;
        this.list = list;
        this.spinner = spinner;
        this.quantityInput = quantityInput;
        this.orderRecord = orderRecord;
        this.reasonInput = reasonInput;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        // The dialog and the which-button code Android supplies come after the captured values, in
        // the order the activity method expects.
        activity._lambda$showCancelProductDialog$194$com_seltezo_orderprinter_MainActivity(list, spinner, quantityInput, orderRecord, reasonInput, di, i);
    }
}
