/*
 * Tests how ChipFlowLayout measures and places chips. Each test adds padded, margined chips,
 * measures at a width of 100 px and lays out, then checks each child's bounds as strings. Chips
 * flow left to right, or right to left under RTL, skip GONE children and wrap when the next one
 * would pass the right padding.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertEquals;

import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChipFlowLayoutTest {
    /**
     * JUnit creates a new test instance for each test, so each test starts with an empty layout.
     */
    private final ChipFlowLayout flow = new ChipFlowLayout(RuntimeEnvironment.getApplication());

    private View chip(int width, int height, int leftMargin, int rightMargin) {
        View chip = new View(flow.getContext());
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, height);
        params.leftMargin = leftMargin;
        params.rightMargin = rightMargin;
        flow.addView(chip, params);
        return chip;
    }

    private static String bounds(View view) {
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()).toShortString();
    }

    /** Row one is filled to exactly the 90 px between the paddings; the last chip wraps. */
    private View[] layOut() {
        // With 90 px between paddings: a spans 5–45 and the GONE chip takes no space. b adds its 4
        // px left margin (49–79) plus a 6 px right margin, reaching 85. c fills 85–95 exactly, so
        // d (1 px) wraps to a row whose top is 3 + 20 = 23, the tallest chip in row one.
        flow.setPadding(5, 3, 5, 2);
        View a = chip(40, 10, 0, 0);
        chip(80, 30, 0, 0).setVisibility(View.GONE);
        View b = chip(30, 20, 4, 6);
        View c = chip(10, 10, 0, 0);
        View d = chip(1, 10, 0, 0);
        flow.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 100, flow.getMeasuredHeight());
        return new View[] {a, b, c, d};
    }

    @Test
    public void wrapsChipsThatOverflowTheRowAndSkipsGoneOnes() {
        View[] chips = layOut();
        assertEquals(3 + 20 + 10 + 2, flow.getMeasuredHeight());
        assertEquals("[5,3][45,13]", bounds(chips[0]));
        assertEquals("[49,3][79,23]", bounds(chips[1]));
        assertEquals("[85,3][95,13]", bounds(chips[2]));
        assertEquals("[5,23][6,33]", bounds(chips[3]));

        // With AT_MOST 200 the content limit is 190 px, so all chips share one row. The width is
        // 40 + 4 + 30 + 6 + 10 + 1 = 91 plus the padding, and the height is 20 plus the padding.
        flow.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(5 + 91 + 5, flow.getMeasuredWidth());
        assertEquals(3 + 20 + 2, flow.getMeasuredHeight());
    }

    @Test
    public void rtlMirrorsEachRowFromTheRightPadding() {
        ApplicationInfo info = flow.getContext().getApplicationInfo();
        int flags = info.flags;
        // Android only resolves an RTL layout direction when the application declares RTL support.
        // The old flags are restored in finally so later tests in the same application aren't
        // affected.
        info.flags |= ApplicationInfo.FLAG_SUPPORTS_RTL;
        try {
            flow.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            View[] chips = layOut();
            // Rows start from the right padding at 95, and each margin stays on its own side: b's
            // 6 px right margin separates it from a (49 to 55), and its 4 px left margin separates
            // it from c (15 to 19).
            assertEquals("[55,3][95,13]", bounds(chips[0]));
            assertEquals("[19,3][49,23]", bounds(chips[1]));
            assertEquals("[5,3][15,13]", bounds(chips[2]));
            assertEquals("[94,23][95,33]", bounds(chips[3]));
        } finally {
            info.flags = flags;
        }
    }
}
