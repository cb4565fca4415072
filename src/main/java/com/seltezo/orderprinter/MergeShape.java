package com.seltezo.orderprinter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MergeShape
 *
 * {@link #outlines} turns a set of occupied grid cells ({row, column})
 * into closed rings in corner coordinates: cell c spans corners 2c
 * (its start) and 2c + 1 (its end), and neighbouring occupied cells
 * are bridged across the gap between them. Rings trace corner to
 * corner along grid lines with every collinear interior corner
 * dropped.
 *
 * {@link #pixelOutlines} maps rings through the grid geometry:
 * tile i starts at i * (tile + gutter), so each corner is
 * (c / 2) * (tile + gutter) + (c % 2 == 1 ? tile : 0). Pure Java,
 * no framework calls.
 */
final class MergeShape {

    private MergeShape() {}

    /** Closed rings around the occupied cells, as {x, y} corners. */
    static List<List<int[]>> outlines(List<int[]> occupied) {
        Set<String> cells = new HashSet<>();
        // Cells are keyed as "row:column", so duplicate cells collapse into one. Empty input
        // yields no rings.
        for (int[] c : occupied) cells.add(c[0] + ":" + c[1]);
        // Each entry is a unit square at (x, y) in doubled coordinates. Cell (r, k) is square (2k,
        // 2r), and the odd squares fill the gaps between occupied neighbours.
        Set<String> corners = new LinkedHashSet<>();
        for (int[] c : occupied) {
            int r = c[0];
            int k = c[1];
            boolean right = cells.contains(r + ":" + (k + 1));
            boolean below = cells.contains((r + 1) + ":" + k);
            int ck = 2 * k;
            int cr = 2 * r;
            corners.add(key(ck, cr));
            if (right) corners.add(key(ck + 1, cr));
            if (below) corners.add(key(ck, cr + 1));
            // The diagonal gap square is added only when all four cells are occupied, so an L of
            // three cells keeps its inner notch.
            if (right && below && cells.contains((r + 1) + ":" + (k + 1))) {
                corners.add(key(ck + 1, cr + 1));
            }
        }
        // Boundary edges as corner-to-corner moves (outer rings clockwise).
        Map<String, int[]> next = new LinkedHashMap<>();
        // A side of a square with no square beyond it is a boundary edge, keyed by its start
        // point. Shared sides produce no edge, so touching squares merge into one outline.
        for (String key : corners) {
            int[] p = parse(key);
            int x = p[0];
            int y = p[1];
            if (!corners.contains(key(x, y - 1))) {
                next.put(key(x, y), new int[] {x + 1, y}); // -> east
            }
            if (!corners.contains(key(x + 1, y))) {
                next.put(key(x + 1, y), new int[] {x + 1, y + 1}); // -> south
            }
            if (!corners.contains(key(x, y + 1))) {
                next.put(key(x + 1, y + 1), new int[] {x, y + 1}); // -> west
            }
            if (!corners.contains(key(x - 1, y))) {
                next.put(key(x, y + 1), new int[] {x, y}); // -> north
            }
        }
        List<List<int[]>> rings = new ArrayList<>();
        Set<String> visited = new HashSet<>();
        // Walks from each unvisited start point, in insertion order, until it reaches a visited
        // point or a point with no outgoing edge.
        for (String start : next.keySet()) {
            if (visited.contains(start)) continue;
            List<int[]> ring = new ArrayList<>();
            String cur = start;
            while (cur != null && !visited.contains(cur)) {
                visited.add(cur);
                ring.add(parse(cur));
                int[] n = next.get(cur);
                cur = n == null ? null : key(n[0], n[1]);
            }
            // Drop every collinear interior corner.
            List<int[]> simple = new ArrayList<>();
            int size = ring.size();
            for (int i = 0; i < size; i++) {
                // Indices wrap, so the first and last points are also tested against each other as
                // neighbours.
                int[] prev = ring.get((i - 1 + size) % size);
                int[] pt = ring.get(i);
                int[] nxt = ring.get((i + 1) % size);
                // Three points in a vertical line make the middle one redundant; the next check
                // does the same for horizontal lines.
                if (prev[0] == pt[0] && pt[0] == nxt[0]) continue;
                if (prev[1] == pt[1] && pt[1] == nxt[1]) continue;
                simple.add(pt);
            }
            rings.add(simple);
        }
        return rings;
    }

    /** Pixel rings: {x0, y0, x1, y1, ...} per ring, same order
     *  as {@link #outlines}. */
    static List<float[]> pixelOutlines(
            List<int[]> occupied, float tileWidth, float tileHeight, float gutterX, float gutterY) {
        List<float[]> out = new ArrayList<>();
        for (List<int[]> ring : outlines(occupied)) {
            float[] pts = new float[ring.size() * 2];
            for (int i = 0; i < ring.size(); i++) {
                pts[2 * i] = position(ring.get(i)[0], tileWidth, gutterX);
                pts[2 * i + 1] = position(ring.get(i)[1], tileHeight, gutterY);
            }
            out.add(pts);
        }
        return out;
    }

    private static float position(int corner, float tile, float gutter) {
        // corner / 2 is integer division before the float multiply. With tile 100 and gutter 10,
        // corner 3 gives 1 * 110 + 100 = 210 and corner 4 gives 220. Negative corners break this:
        // division truncates toward zero and corner % 2 is -1, so no tile offset is added.
        return corner / 2 * (gutter + tile) + (corner % 2 == 1 ? tile : 0f);
    }

    private static String key(int x, int y) {
        return x + ":" + y;
    }

    /**
     * Splits at the first ':', so a leading minus sign on x still parses.
     */
    private static int[] parse(String key) {
        int i = key.indexOf(':');
        return new int[] {
            Integer.parseInt(key.substring(0, i)), Integer.parseInt(key.substring(i + 1))
        };
    }
}
