/*
 * Click listener that forwards each click to a MainActivity method along with twelve values fixed
 * at construction: a flag, two text fields, an item input, radio groups, three lists, a map, a
 * check box, a dialog and a runnable. Fields are stored and passed on in constructor parameter
 * order, which must match the target's parameter list, and the clicked view comes last.
 */
package com.seltezo.orderprinter;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.List;
import java.util.Map;

public final class MainActivity$$ExternalSyntheticLambda291 implements View.OnClickListener {
    public final MainActivity f$0;
    public final boolean f$1;
    public final EditText f$2;
    public final AppDatabase.OrderItemInput f$3;
    /**
     * The target receives the array itself, not a copy, so it sees whatever radio groups its slots
     * hold at click time rather than at construction.
     */
    public final RadioGroup[] f$4;
    public final List f$5;
    public final List f$6;
    public final Map f$7;
    public final List f$8;
    public final CheckBox f$9;
    public final EditText f$10;
    public final AlertDialog f$11;
    public final Runnable f$12;

    public MainActivity$$ExternalSyntheticLambda291(MainActivity mainActivity, boolean z, EditText editText, AppDatabase.OrderItemInput orderItemInput, RadioGroup[] radioGroupArr, List list, List list2, Map map, List list3, CheckBox checkBox, EditText editText2, AlertDialog alertDialog, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = z;
        this.f$2 = editText;
        this.f$3 = orderItemInput;
        this.f$4 = radioGroupArr;
        this.f$5 = list;
        this.f$6 = list2;
        this.f$7 = map;
        this.f$8 = list3;
        this.f$9 = checkBox;
        this.f$10 = editText2;
        this.f$11 = alertDialog;
        this.f$12 = runnable;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$showItemDetailsDialog$365$com_seltezo_orderprinter_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, view);
    }
}
