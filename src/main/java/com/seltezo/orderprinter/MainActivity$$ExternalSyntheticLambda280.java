/*
 * Checked-change listener that forwards each state change of a compound button to a MainActivity
 * method, passing six stored values first and then the button and its new checked state.
 */
package com.seltezo.orderprinter;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.List;

public final class MainActivity$$ExternalSyntheticLambda280 implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity f$0;
    /**
     * Only the array reference is final; its elements can be written by the target method, and any
     * write is seen by every holder of the same array.
     */
    public final boolean[] f$1;
    public final AppDatabase.Product f$2;
    public final List f$3;
    public final List f$4;
    public final CheckBox f$5;
    public final Button f$6;

    public MainActivity$$ExternalSyntheticLambda280(MainActivity mainActivity, boolean[] flags, AppDatabase.Product product, List list, List list2, CheckBox checkBox, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = flags;
        this.f$2 = product;
        this.f$3 = list;
        this.f$4 = list2;
        this.f$5 = checkBox;
        this.f$6 = button;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        this.f$0._lambda$showProductListTab$236$com_seltezo_orderprinter_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, compoundButton, z);
    }
}
