/*
 * Forwards one click in the cancel product dialog to MainActivity, along with everything the
 * handler might need. That means the input fields, the source and target line lists, the product
 * and its option data, the order line, the restock box, the table row, the dialog and the order
 * record. Fields, boxes and collections are stored as references, not as values read at
 * construction. Their state at click time is therefore what the handler sees.
 */
package com.seltezo.orderprinter;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

/** Forwards a click in the cancel product dialog to MainActivity. */
public final class MainActivityLambda31 implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText quantityField;
    /**
     * Both lists are stored without copying, so any change the handler makes to them is visible to
     * the caller after the click.
     */
    public final List sourceLines;
    public final List targetLines;
    public final AppDatabase.Product product;
    /**
     * The option map and field list are shared by reference with the code that built the dialog.
     */
    public final Map optionValues;
    public final List optionFields;
    public final EditText priceField;
    public final AppDatabase.OrderLine line;
    /**
     * The CheckBox itself is stored rather than its checked state, so nothing about the tick is
     * fixed when the listener is built.
     */
    public final CheckBox restockCheck;
    public final MainActivity.TableOrderProductRow tableRow;
    public final AlertDialog dialog;
    public final AppDatabase.OrderRecord record;

    public MainActivityLambda31(MainActivity activity, EditText quantityField, List sourceLines, List targetLines, AppDatabase.Product product, Map optionValues, List optionFields, EditText priceField, AppDatabase.OrderLine line, CheckBox restockCheck, MainActivity.TableOrderProductRow tableRow, AlertDialog dialog, AppDatabase.OrderRecord record) {
        this.activity = activity;
        this.quantityField = quantityField;
        this.sourceLines = sourceLines;
        this.targetLines = targetLines;
        this.product = product;
        this.optionValues = optionValues;
        this.optionFields = optionFields;
        this.priceField = priceField;
        this.line = line;
        this.restockCheck = restockCheck;
        this.tableRow = tableRow;
        this.dialog = dialog;
        this.record = record;
    }

    @Override
    public final void onClick(View view) {
        // The constructor's order is kept, without the activity, and the clicked view is passed
        // last.
        activity._lambda$showCancelProductDialog$200$com_seltezo_orderprinter_MainActivity(quantityField, sourceLines, targetLines, product, optionValues, optionFields, priceField, line, restockCheck, tableRow, dialog, record, view);
    }
}
