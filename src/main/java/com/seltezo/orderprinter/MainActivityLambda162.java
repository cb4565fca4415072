/*
 * Routes every drag event on a view of the print category order dialog to MainActivity, along with
 * state that is shared across events. The arrays, handler, set and list are stored by reference
 * and never copied. Changes the activity method makes to them, such as writing into the flags or
 * the runnable arrays, are therefore seen by anything else holding the same objects. The handler
 * runs once for each drag event Android delivers to the view.
 */
package com.seltezo.orderprinter;

import android.os.Handler;
import android.view.DragEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Set;

/** Forwards drag events of the print category order dialog to MainActivity. */
public final class MainActivityLambda162 implements View.OnDragListener {
    public final MainActivity activity;
    /**
     * Arrays are mutable even though the field is final, so the handler can change their elements
     * from one event to the next.
     */
    public final float[] widths;
    public final AppDatabase.Category[] categories;
    public final Handler handler;
    public final Runnable[] hideRunnables;
    public final AppDatabase.Category category;
    public final Set selected;
    public final List items;
    public final boolean[] flags;
    public final View[] views;
    public final LinearLayout layout;
    public final Runnable[] showRunnables;

    public MainActivityLambda162(MainActivity activity, float[] widths, AppDatabase.Category[] categories, Handler handler, Runnable[] hideRunnables, AppDatabase.Category category, Set selected, List items, boolean[] flags, View[] views, LinearLayout layout, Runnable[] showRunnables) {
        this.activity = activity;
        this.widths = widths;
        this.categories = categories;
        this.handler = handler;
        this.hideRunnables = hideRunnables;
        this.category = category;
        this.selected = selected;
        this.items = items;
        this.flags = flags;
        this.views = views;
        this.layout = layout;
        this.showRunnables = showRunnables;
    }

    @Override
    public final boolean onDrag(View view, DragEvent event) {
        // The boolean goes back to Android: on a drag-started event, true asks for the rest of
        // that drag's events and false stops them reaching this view.
        return activity._lambda$showPrintCategoryOrderDialog$276$com_seltezo_orderprinter_MainActivity(widths, categories, handler, hideRunnables, category, selected, items, flags, views, layout, showRunnables, view, event);
    }
}
