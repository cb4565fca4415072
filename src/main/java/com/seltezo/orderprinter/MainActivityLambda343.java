/*
 * Feeds each touch event on one page tile to MainActivity, together with state that must survive
 * between events. startPosition and moved are arrays held by reference. The handler can write into
 * them on one event, such as a press, and read them on a later one, such as a release.
 */
package com.seltezo.orderprinter;

import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/** Forwards touch events on a page tile to MainActivity. */
public final class MainActivityLambda343 implements View.OnTouchListener {
    public final MainActivity activity;
    public final float[] startPosition;
    public final boolean[] moved;
    /**
     * Copied at construction, so it does not follow later reordering of pages.
     */
    public final int pageIndex;
    public final AppDatabase.TablePage page;
    public final FrameLayout layout;

    public MainActivityLambda343(MainActivity activity, float[] startPosition, boolean[] moved, int pageIndex, AppDatabase.TablePage page, FrameLayout layout) {
        this.activity = activity;
        this.startPosition = startPosition;
        this.moved = moved;
        this.pageIndex = pageIndex;
        this.page = page;
        this.layout = layout;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Returning true consumes the touch, so the view's own click handling does not see it;
        // false lets Android pass it on.
        return activity._lambda$pageTile$67$com_seltezo_orderprinter_MainActivity(startPosition, moved, pageIndex, page, layout, view, event);
    }
}
