package com.seltezo.orderprinter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Click listener that forwards a click to a MainActivity method with an item input, a button, two
 * text views and a runnable fixed at construction, then the clicked view last.
 */
public final class MainActivity$$ExternalSyntheticLambda346 implements View.OnClickListener {
    public final MainActivity f$0;
    public final AppDatabase.OrderItemInput f$1;
    public final Button f$2;
    public final TextView f$3;
    public final TextView f$4;
    public final Runnable f$5;

    public MainActivity$$ExternalSyntheticLambda346(MainActivity mainActivity, AppDatabase.OrderItemInput orderItemInput, Button button, TextView textView, TextView textView2, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = orderItemInput;
        this.f$2 = button;
        this.f$3 = textView;
        this.f$4 = textView2;
        this.f$5 = runnable;
    }

    /**
     * The stored views are passed by reference, so the target receives the live widgets, not
     * copies.
     */
    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$addDraftCart$161$com_seltezo_orderprinter_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, view);
    }
}
