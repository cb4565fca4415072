/*
 * Handles a click in the item details dialog. It forwards the item input, the dialog's widgets,
 * the option and extra lists, the option map, the dialog and a completion callback to
 * MainActivity. Lists, map and the RadioGroup array are held by reference, so whatever the user
 * picked before the click is in them when the handler reads them. onDone is only stored here;
 * whether and when it runs is decided by the activity method.
 */
package com.seltezo.orderprinter;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.List;
import java.util.Map;

/** Forwards a click in the item details dialog to MainActivity. */
public final class MainActivityLambda242 implements View.OnClickListener {
    public final MainActivity activity;
    /**
     * This flag is copied at construction and does not track any widget afterwards.
     */
    public final boolean enabled;
    public final EditText amountField;
    public final AppDatabase.OrderItemInput itemInput;
    /**
     * An array of groups rather than their selections is kept, so checked buttons are read as they
     * stand at click time, not fixed when the listener is built.
     */
    public final RadioGroup[] groups;
    public final List extras;
    public final List selectedOptions;
    public final Map optionsByGroup;
    public final List optionGroups;
    public final CheckBox noteCheck;
    public final EditText noteField;
    public final AlertDialog dialog;
    public final Runnable onDone;

    public MainActivityLambda242(MainActivity activity, boolean enabled, EditText amountField, AppDatabase.OrderItemInput itemInput, RadioGroup[] groups, List extras, List selectedOptions, Map optionsByGroup, List optionGroups, CheckBox noteCheck, EditText noteField, AlertDialog dialog, Runnable onDone) {
        this.activity = activity;
        this.enabled = enabled;
        this.amountField = amountField;
        this.itemInput = itemInput;
        this.groups = groups;
        this.extras = extras;
        this.selectedOptions = selectedOptions;
        this.optionsByGroup = optionsByGroup;
        this.optionGroups = optionGroups;
        this.noteCheck = noteCheck;
        this.noteField = noteField;
        this.dialog = dialog;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is appended after the captured values, in the constructor's order
        // without the activity.
        activity._lambda$showItemDetailsDialog$332$com_seltezo_orderprinter_MainActivity(enabled, amountField, itemInput, groups, extras, selectedOptions, optionsByGroup, optionGroups, noteCheck, noteField, dialog, onDone, view);
    }
}
