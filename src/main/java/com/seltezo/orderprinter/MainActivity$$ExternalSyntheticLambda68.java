/*
 * Click listener that forwards a click to a MainActivity method with twelve stored values: two
 * text fields, three lists, a product, a map, an order line, a check box, a table row object, a
 * dialog and an order record. Values are passed in constructor order with the clicked view last,
 * and that order must match the target's parameter list.
 */
package com.seltezo.orderprinter;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;
import java.util.Map;

public final class MainActivity$$ExternalSyntheticLambda68 implements View.OnClickListener {
    public final MainActivity f$0;
    public final EditText f$1;
    public final List f$2;
    public final List f$3;
    public final AppDatabase.Product f$4;
    public final Map f$5;
    public final List f$6;
    public final EditText f$7;
    public final AppDatabase.OrderLine f$8;
    public final CheckBox f$9;
    public final MainActivity.TableOrderProductRow f$10;
    public final AlertDialog f$11;
    public final AppDatabase.OrderRecord f$12;

    public MainActivity$$ExternalSyntheticLambda68(MainActivity mainActivity, EditText editText, List list, List list2, AppDatabase.Product product, Map map, List list3, EditText editText2, AppDatabase.OrderLine orderLine, CheckBox checkBox, MainActivity.TableOrderProductRow tableOrderProductRow, AlertDialog alertDialog, AppDatabase.OrderRecord orderRecord) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = list;
        this.f$3 = list2;
        this.f$4 = product;
        this.f$5 = map;
        this.f$6 = list3;
        this.f$7 = editText2;
        this.f$8 = orderLine;
        this.f$9 = checkBox;
        this.f$10 = tableOrderProductRow;
        this.f$11 = alertDialog;
        this.f$12 = orderRecord;
    }

    /**
     * The stored references are fixed when the listener is built, but the lists, map and widgets
     * they point to can change afterwards, so the target works with them as they are at click
     * time.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$showCancelProductDialog$225$com_seltezo_orderprinter_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, view);
    }
}
