package com.seltezo.orderprinter;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;

/**
 * Dialog button listener that forwards a click to a MainActivity method with thirteen stored
 * values: a spinner, a list, a product, eight text fields and two check boxes. The values go out
 * in constructor order, then the dialog and the clicked button's index, so this order must stay in
 * step with the target's parameter list.
 */
public final class MainActivity$$ExternalSyntheticLambda32 implements DialogInterface.OnClickListener {
    public final MainActivity f$0;
    public final EditText f$1;
    public final Spinner f$2;
    public final List f$3;
    public final EditText f$4;
    public final AppDatabase.Product f$5;
    public final EditText f$6;
    public final EditText f$7;
    public final EditText f$8;
    public final EditText f$9;
    public final EditText f$10;
    public final EditText f$11;
    public final CheckBox f$12;
    public final CheckBox f$13;

    public MainActivity$$ExternalSyntheticLambda32(MainActivity mainActivity, EditText editText, Spinner spinner, List list, EditText editText2, AppDatabase.Product product, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, EditText editText8, CheckBox checkBox, CheckBox checkBox2) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = spinner;
        this.f$3 = list;
        this.f$4 = editText2;
        this.f$5 = product;
        this.f$6 = editText3;
        this.f$7 = editText4;
        this.f$8 = editText5;
        this.f$9 = editText6;
        this.f$10 = editText7;
        this.f$11 = editText8;
        this.f$12 = checkBox;
        this.f$13 = checkBox2;
    }

    /**
     * The framework supplies the dialog and which button or list item was chosen; both are handed
     * on unchanged as the last two arguments, after the stored widgets, whose current contents the
     * target can read.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$showProductDialog$356$com_seltezo_orderprinter_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, dialogInterface, i);
    }
}
