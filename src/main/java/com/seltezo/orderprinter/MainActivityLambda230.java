/*
 * Reacts to the checkbox of one product in the product list tab being ticked or cleared. It hands
 * MainActivity the product, the shared selection state, and the select-all and apply controls. The
 * array and both lists are stored by reference, so a change made for one product stays visible to
 * every holder of those objects.
 */
package com.seltezo.orderprinter;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.List;

/** Forwards checkbox changes of the product list tab to MainActivity. */
public final class MainActivityLambda230 implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    /**
     * The array is final but its elements can be changed, so the handler can record per-row state
     * in it.
     */
    public final boolean[] checked;
    public final AppDatabase.Product product;
    public final List allRows;
    public final List selectedRows;
    public final CheckBox selectAll;
    public final Button applyButton;

    public MainActivityLambda230(MainActivity activity, boolean[] checked, AppDatabase.Product product, List allRows, List selectedRows, CheckBox selectAll, Button applyButton) {
        this.activity = activity;
        this.checked = checked;
        this.product = product;
        this.allRows = allRows;
        this.selectedRows = selectedRows;
        this.selectAll = selectAll;
        this.applyButton = applyButton;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Android calls this both for taps and for setChecked calls that change the state, so the
        // handler also runs when code toggles a box. buttonView and isChecked follow the captured
        // values.
        activity._lambda$showProductListTab$211$com_seltezo_orderprinter_MainActivity(checked, product, allRows, selectedRows, selectAll, applyButton, buttonView, isChecked);
    }
}
