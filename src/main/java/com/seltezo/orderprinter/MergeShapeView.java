/*
 * Custom view that draws a set of pixel rings as one shape with rounded corners, filled and then
 * outlined. The constructor sets up both paints and turns each ring into rounded segments of a
 * single path, which onDraw paints. The path is built once and not changed afterwards, so a
 * different shape needs a new view.
 */
package com.seltezo.orderprinter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.List;

/**
 * MergeShapeView
 *
 * Draws pixel rings from {@link MergeShape#pixelOutlines} as one
 * filled and stroked shape with rounded corners. Clicks pass
 * through and the view is hidden from accessibility services.
 */
final class MergeShapeView extends View {
    private final Path path = new Path();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    MergeShapeView(
            Context context,
            List<float[]> rings,
            int fillColor,
            int lineColor,
            float lineWidth,
            float radius) {
        super(context);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(lineColor);
        strokePaint.setStrokeWidth(lineWidth);
        for (float[] ring : rings) addRounded(path, ring, radius);
        // With non-zero winding, rings traced in opposite directions around the same area cancel
        // and leave it empty, while overlapping rings traced in the same direction fill as one
        // union.
        path.setFillType(Path.FillType.WINDING);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /** Rounds every corner of the ring with a quadratic curve whose
     *  radius never exceeds half the shorter adjoining edge. */
    private static void addRounded(Path path, float[] ring, float radius) {
        int corners = ring.length / 2;
        // A ring with fewer than three corners encloses no area, so nothing is added to the path.
        if (corners < 3) return;
        float[] enterX = new float[ring.length];
        float[] enterY = new float[ring.length];
        float[] exitX = new float[ring.length];
        float[] exitY = new float[ring.length];
        for (int i = 0; i < corners; i++) {
            int prev = (i - 1 + corners) % corners;
            int next = (i + 1) % corners;
            float px = ring[2 * i], py = ring[2 * i + 1];
            float inLength = (float) Math.hypot(ring[2 * prev] - px, ring[2 * prev + 1] - py);
            float outLength = (float) Math.hypot(ring[2 * next] - px, ring[2 * next + 1] - py);
            // For radius 12 and adjoining edges of 40 and 16 px, cut is min(12, 20, 8) = 8, so the
            // curve starts and ends 8 px from the corner.
            float cut = Math.min(radius, Math.min(inLength / 2, outLength / 2));
            enterX[2 * i] = px + (ring[2 * prev] - px) / inLength * cut;
            enterY[2 * i] = py + (ring[2 * prev + 1] - py) / inLength * cut;
            exitX[2 * i] = px + (ring[2 * next] - px) / outLength * cut;
            exitY[2 * i] = py + (ring[2 * next + 1] - py) / outLength * cut;
        }
        // Looping up to i == corners makes the last pass wrap to corner 0, drawing its entry line
        // and curve so the ring closes where it began.
        path.moveTo(exitX[0], exitY[0]);
        for (int i = 1; i <= corners; i++) {
            int c = i % corners;
            path.lineTo(enterX[2 * c], enterY[2 * c]);
            path.quadTo(
                    ring[2 * c],
                    ring[2 * c + 1],
                    exitX[2 * c],
                    exitY[2 * c]);
        }
        path.close();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Fill is drawn before the stroke so the outline sits on top of the filled edge.
        canvas.drawPath(path, fillPaint);
        canvas.drawPath(path, strokePaint);
    }
}
