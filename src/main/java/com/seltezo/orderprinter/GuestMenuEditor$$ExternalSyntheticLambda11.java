package com.seltezo.orderprinter;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public final class GuestMenuEditor$$ExternalSyntheticLambda11 implements View.OnClickListener {
    public final GuestMenuEditor f$0;
    public final boolean[] f$1;
    public final EditText f$2;
    public final Map f$3;
    public final GuestMenuTranslations.Entry f$4;
    public final TextView f$5;
    public final List f$6;
    public final Button f$7;
    public final Button f$8;
    public final GuestMenuTranslations f$9;
    public final LinearLayout f$10;
    public final String f$11;
    public final long f$12;
    public final GuestMenuTranslations.Draft f$13;
    public final Runnable f$14;

    public GuestMenuEditor$$ExternalSyntheticLambda11(GuestMenuEditor guestMenuEditor, boolean[] flags, EditText editText, Map map, GuestMenuTranslations.Entry entry, TextView textView, List list, Button button, Button button2, GuestMenuTranslations guestMenuTranslations, LinearLayout linearLayout, String stringValue, long longValue, GuestMenuTranslations.Draft draft, Runnable runnable) {
        this.f$0 = guestMenuEditor;
        this.f$1 = flags;
        this.f$2 = editText;
        this.f$3 = map;
        this.f$4 = entry;
        this.f$5 = textView;
        this.f$6 = list;
        this.f$7 = button;
        this.f$8 = button2;
        this.f$9 = guestMenuTranslations;
        this.f$10 = linearLayout;
        this.f$11 = stringValue;
        this.f$12 = longValue;
        this.f$13 = draft;
        this.f$14 = runnable;
    }

    @Override
    public final void onClick(View view) {
        this.f$0._lambda$showEntity$14$com_seltezo_orderprinter_GuestMenuEditor(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, view);
    }
}
