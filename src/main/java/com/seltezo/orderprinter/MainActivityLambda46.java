/*
 * Carries the merge prompt's name field, its merge option, the selected items and the full item
 * list into the dialog's button handler. On a click it forwards them, with the dialog and button
 * code, to MainActivity.
 */
package com.seltezo.orderprinter;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.List;

/** Forwards a button click of the merge prompt to MainActivity. */
public final class MainActivityLambda46 implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText nameField;
    /**
     * The RadioButton itself is kept, not its checked state, so the choice in force when the
     * button is pressed is what the handler can read.
     */
    public final RadioButton mergeOption;
    public final List selected;
    public final List allItems;

    public MainActivityLambda46(MainActivity activity, EditText nameField, RadioButton mergeOption, List selected, List allItems) {
        this.activity = activity;
        this.nameField = nameField;
        this.mergeOption = mergeOption;
        this.selected = selected;
        this.allItems = allItems;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the code Android passes, such as DialogInterface.BUTTON_POSITIVE for a button.
        activity._lambda$promptMergeSelected$46$com_seltezo_orderprinter_MainActivity(nameField, mergeOption, selected, allItems, dialog, which);
    }
}
