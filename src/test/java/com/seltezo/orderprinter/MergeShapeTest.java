/*
 * Checks that the merge outline code turns a set of grid cells into closed corner rings, scales
 * them to pixels with tiles and gutters, and that the view built from the pixel rings paints them.
 * Corner indices step two per cell: the even one marks a cell's start and the odd one its end.
 * That lets a ring's text form be compared exactly, start corner and winding included. The view
 * test draws into a bitmap with native graphics and samples single pixels.
 */
package com.seltezo.orderprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MergeShapeTest {
    /** Cells as row, column pairs. */
    private static List<int[]> cells(int... rowColumn) {
        List<int[]> cells = new ArrayList<>();
        // Reads the values two at a time, so an even count is expected; the pairs keep the row
        // first, while the outline corners print the horizontal index first.
        for (int i = 0; i < rowColumn.length; i += 2) cells.add(new int[] {rowColumn[i], rowColumn[i + 1]});
        return cells;
    }

    private static List<int[]> ringOfEight() {
        // The full three by three block except the centre cell (1,1), which leaves one empty cell
        // enclosed by the others.
        return cells(0, 0, 0, 1, 0, 2, 1, 0, 1, 2, 2, 0, 2, 1, 2, 2);
    }

    private static String text(List<List<int[]>> rings) {
        // Renders each ring as its corners in order inside brackets, so ring count, start corner
        // and direction all show in one string.
        StringBuilder out = new StringBuilder();
        for (List<int[]> ring : rings) {
            out.append('[');
            for (int[] corner : ring) out.append(' ').append(corner[0]).append(',').append(corner[1]);
            out.append(" ]");
        }
        return out.toString();
    }

    @Test
    public void lShapeIsOneRingTurningAtTheInnerTileCorner() {
        List<int[]> shape = cells(0, 0, 0, 1, 1, 0);
        // Corner 3 is the end of column 1 and corner 1 the end of row 0, so 1,1 is the notch of
        // the L. In pixels an even corner 2k sits at k×(tile+gutter) and an odd corner 2k+1 adds
        // one tile, so x corner 3 is 110+100=210 and y corner 3 is 54+50=104.
        assertEquals("[ 0,0 3,0 3,1 1,1 1,3 0,3 ]", text(MergeShape.outlines(shape)));
        // Tiles 100 x 50 with gutters 10 x 4: corner 3 is the end of the second column.
        assertArrayEquals(new float[] {0, 0, 210, 0, 210, 50, 100, 50, 100, 104, 0, 104},
                MergeShape.pixelOutlines(shape, 100, 50, 10, 4).get(0), 0f);
    }

    @Test
    public void ringAroundAnEmptyCellHasAnOppositelyWoundHole() {
        // The hole's corners 1 and 4 are the end of the first cell and the start of the third, so
        // the hole covers the centre cell and the gutters around it; its corners run the other way
        // round from the outer ring.
        assertEquals("[ 0,0 5,0 5,5 0,5 ][ 1,1 1,4 4,4 4,1 ]", text(MergeShape.outlines(ringOfEight())));
    }

    @Test
    public void viewFillsTheRingsLeavesTheHoleOpenAndRoundsCorners() {
        // With 30 pixel tiles and 10 pixel gutters, three cells span 3×30+2×10=110 pixels, the
        // size of the view and bitmap below; the hole runs from 30 to 80 on each axis.
        List<float[]> rings = MergeShape.pixelOutlines(ringOfEight(), 30, 30, 10, 10);
        View view = new MergeShapeView(RuntimeEnvironment.getApplication(), rings, Color.BLUE, Color.RED, 2f, 8f);
        view.layout(0, 0, 110, 110);
        Bitmap bitmap = Bitmap.createBitmap(110, 110, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        assertEquals(Color.BLUE, bitmap.getPixel(15, 15)); // a tile
        // x 35 falls in the gutter between column 0 (0 to 30) and column 1 (40 to 70), which the
        // fill must cover.
        assertEquals(Color.BLUE, bitmap.getPixel(35, 15)); // the gutter between merged tiles
        assertEquals(Color.RED, bitmap.getPixel(55, 0)); // the outline
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(55, 55)); // the hole
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0)); // a rounded outer corner
    }
}
