/*
 * Passes each drag event on one table square to MainActivity, together with the square's label,
 * its table, its index and the layout holding it.
 */
package com.seltezo.orderprinter;

import android.view.DragEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Forwards drag events on a table square to MainActivity. */
public final class MainActivityLambda327 implements View.OnDragListener {
    public final MainActivity activity;
    public final TextView label;
    public final AppDatabase.ShopTable table;
    /**
     * Copied at construction, so if tables are reordered afterwards this listener still carries
     * the old index.
     */
    public final int tableIndex;
    public final FrameLayout layout;

    public MainActivityLambda327(MainActivity activity, TextView label, AppDatabase.ShopTable table, int tableIndex, FrameLayout layout) {
        this.activity = activity;
        this.label = label;
        this.table = table;
        this.tableIndex = tableIndex;
        this.layout = layout;
    }

    @Override
    public final boolean onDrag(View view, DragEvent event) {
        // Returning true for a drag-started event keeps this square receiving that drag's later
        // events, such as the drop.
        return activity._lambda$tableSquare$101$com_seltezo_orderprinter_MainActivity(label, table, tableIndex, layout, view, event);
    }
}
