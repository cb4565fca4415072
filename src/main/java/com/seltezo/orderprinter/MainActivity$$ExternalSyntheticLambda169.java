/*
 * Drag listener that hands every drag event on a view to a MainActivity method, together with
 * eleven values fixed when the listener is built. The constructor stores its arguments in final
 * fields in parameter order, and onDrag passes them on in that same order, so both must stay in
 * step with the target method's parameter list.
 */
package com.seltezo.orderprinter;

import android.os.Handler;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Set;

public final class MainActivity$$ExternalSyntheticLambda169 implements View.OnDragListener {
    public final MainActivity f$0;
    /**
     * Only the array reference is final; the elements of this array and of the other arrays here
     * stay writable and are shared with every holder of the same array.
     */
    public final float[] f$1;
    public final AppDatabase.Category[] f$2;
    public final Handler f$3;
    public final Runnable[] f$4;
    public final AppDatabase.Category f$5;
    public final Set f$6;
    public final List f$7;
    public final boolean[] f$8;
    public final View[] f$9;
    public final LinearLayout f$10;
    public final Runnable[] f$11;

    public MainActivity$$ExternalSyntheticLambda169(MainActivity mainActivity, float[] values, AppDatabase.Category[] categoryArr, Handler handler, Runnable[] runnableArr, AppDatabase.Category category, Set set, List list, boolean[] flags, View[] viewArr, LinearLayout linearLayout, Runnable[] runnableArr2) {
        this.f$0 = mainActivity;
        this.f$1 = values;
        this.f$2 = categoryArr;
        this.f$3 = handler;
        this.f$4 = runnableArr;
        this.f$5 = category;
        this.f$6 = set;
        this.f$7 = list;
        this.f$8 = flags;
        this.f$9 = viewArr;
        this.f$10 = linearLayout;
        this.f$11 = runnableArr2;
    }

    /**
     * Returns the target's boolean as is; the framework reads it as whether this listener handled
     * the drag event.
     */
    @Override // android.view.View.OnDragListener
    public final boolean onDrag(View view, DragEvent dragEvent) {
        return this.f$0._lambda$showPrintCategoryOrderDialog$309$com_seltezo_orderprinter_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, view, dragEvent);
    }
}
