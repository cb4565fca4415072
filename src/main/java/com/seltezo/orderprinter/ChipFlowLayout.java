/*
 * Lays out visible children left to right in rows, starting a new row when the next child would
 * overflow the available width, and mirrors positions for right-to-left layout. onMeasure and
 * onLayout apply the same wrapping rule to child sizes that include margins, so the rows sized
 * during measuring are the rows placed during layout. GONE children take no space in either pass.
 */
package com.seltezo.orderprinter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Small wrapping flow layout that places children in rows, mirrored for RTL. */
final class ChipFlowLayout extends ViewGroup {
    ChipFlowLayout(Context context) { super(context); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified width sets no wrapping limit; otherwise horizontal padding is subtracted
        // and the result clamped at zero.
        int available = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
        int used = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        int measuredWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // A row wraps only when it already holds a child, so a child wider than the limit
            // still gets a row of its own instead of leaving an empty row. Example: limit 100 and
            // widths 40, 40, 30 give rows of 80 and 30.
            if (lineWidth > 0 && lineWidth + childWidth > available) {
                measuredWidth = Math.max(measuredWidth, lineWidth);
                used += lineHeight;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
        // Width is the widest row plus padding; height adds the last open row, which the loop
        // never adds to used, to the finished rows and the vertical padding.
        measuredWidth = Math.max(measuredWidth, lineWidth) + getPaddingLeft() + getPaddingRight();
        int measuredHeight = used + lineHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec),
                resolveSize(measuredHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = (r - l) - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int line = 0;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Same wrapping test as onMeasure, here against the width actually assigned.
            if (x > 0 && x + childWidth > maxWidth) {
                x = 0;
                y += line;
                line = 0;
            }
            // In RTL, x counts from the right padding edge. Example: width 200, right padding 10,
            // x 0, right margin 4 and child width 50 give left 136 and right 186, leaving the 4
            // margin before the padding edge at 190.
            int childLeft = rtl ? (r - l) - getPaddingRight() - x - lp.rightMargin - child.getMeasuredWidth()
                    : getPaddingLeft() + x + lp.leftMargin;
            child.layout(childLeft, y + lp.topMargin,
                    childLeft + child.getMeasuredWidth(), y + lp.topMargin + child.getMeasuredHeight());
            x += childWidth;
            line = Math.max(line, childHeight);
        }
    }

    /**
     * Both passes cast child params to MarginLayoutParams; this default, generateLayoutParams and
     * checkLayoutParams make sure every child has that type.
     */
    @Override protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    @Override protected LayoutParams generateLayoutParams(LayoutParams p) { return new MarginLayoutParams(p); }
    @Override protected boolean checkLayoutParams(LayoutParams p) { return p instanceof MarginLayoutParams; }
}
