package com.seltezo.orderprinter;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Dialog button listener that forwards a click to a MainActivity method with ten stored values:
 * two text fields, a user and seven check boxes, followed by the dialog and the chosen button's
 * index.
 */
public final class MainActivity$$ExternalSyntheticLambda97 implements DialogInterface.OnClickListener {
    public final MainActivity f$0;
    public final EditText f$1;
    public final AppDatabase.User f$2;
    public final EditText f$3;
    public final CheckBox f$4;
    public final CheckBox f$5;
    public final CheckBox f$6;
    public final CheckBox f$7;
    public final CheckBox f$8;
    public final CheckBox f$9;
    public final CheckBox f$10;

    public MainActivity$$ExternalSyntheticLambda97(MainActivity mainActivity, EditText editText, AppDatabase.User user, EditText editText2, CheckBox checkBox, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, CheckBox checkBox5, CheckBox checkBox6, CheckBox checkBox7) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = user;
        this.f$3 = editText2;
        this.f$4 = checkBox;
        this.f$5 = checkBox2;
        this.f$6 = checkBox3;
        this.f$7 = checkBox4;
        this.f$8 = checkBox5;
        this.f$9 = checkBox6;
        this.f$10 = checkBox7;
    }

    /**
     * The check boxes are passed by reference, so the target can read their checked state as it
     * stands when the button is pressed, not when the listener was created.
     */
    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.f$0._lambda$showUserDialog$343$com_seltezo_orderprinter_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, dialogInterface, i);
    }
}
