/*
 * Click listener that forwards a click to a MainActivity method with nine values fixed at
 * construction, among them a text field, two buttons, a JSON object and a user, followed by the
 * clicked view.
 */
package com.seltezo.orderprinter;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONObject;

public final class MainActivity$$ExternalSyntheticLambda319 implements View.OnClickListener {
    public final MainActivity f$0;
    public final EditText f$1;
    public final Button f$2;
    public final Button f$3;
    public final String f$4;
    public final JSONObject f$5;
    public final String f$6;
    public final AppDatabase.User f$7;
    public final String f$8;
    public final boolean f$9;

    public MainActivity$$ExternalSyntheticLambda319(MainActivity mainActivity, EditText editText, Button button, Button button2, String str, JSONObject jSONObject, String str2, AppDatabase.User user, String str3, boolean z) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = button;
        this.f$3 = button2;
        this.f$4 = str;
        this.f$5 = jSONObject;
        this.f$6 = str2;
        this.f$7 = user;
        this.f$8 = str3;
        this.f$9 = z;
    }

    /**
     * The boolean is a copy taken when the listener was built, while the text field is passed by
     * reference, so its text as it stands at click time is what the target can read.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$showMfaScreen$26$com_seltezo_orderprinter_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, view);
    }
}
