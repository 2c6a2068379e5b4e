/*
 * Builds outlines point by point with addPoint and checks the area in both winding directions and
 * containsPoint on edges, corners and rays along an edge. It also checks findEdgeHit with and
 * without hit coordinates, how addPoint treats repeats, growth and the bounding box, and how
 * fillRegion paints a MIDP Image in solid colour or from a pattern image.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;

class ShortPolylineTest {
    static ShortPolyline poly(int... xy) {
        ShortPolyline p = new ShortPolyline();
        // Takes flat x, y pairs, so an odd number of values fails on the last pair.
        for (int i = 0; i < xy.length; i += 2) p.addPoint(xy[i], xy[i + 1]);
        return p;
    }

    /** A closed L: the 6 x 6 square without its 3 x 3 bottom right quarter. */
    static ShortPolyline ell() {
        // The start point is repeated at the end to close the outline; the enclosed area is 36 - 9
        // = 27.
        return poly(0, 0, 6, 0, 6, 3, 3, 3, 3, 6, 0, 6, 0, 0);
    }

    @Test
    void areaOfAClosedOutlineIsTheSameInEitherDirection() {
        assertEquals(12, poly(0, 0, 4, 0, 4, 3, 0, 3, 0, 0).area());
        // This is the same 4 x 3 rectangle traced the other way round, so its area is also 12.
        assertEquals(12, poly(0, 0, 0, 3, 4, 3, 4, 0, 0, 0).area());
    }

    @Test
    void containsPointCountsEdgesAsInsideAndAVertexOnce() {
        ShortPolyline l = ell();
        assertTrue(l.containsPoint(1, 1));
        assertTrue(l.containsPoint(1, 3)); // the ray passes the notch's corner (3,3)
        assertFalse(l.containsPoint(4, 4)); // in the notch
        assertFalse(l.containsPoint(7, 1));
        // The point (-1, 0) is level with the top edge from (0,0) to (6,0) but left of it, so it
        // is outside.
        assertFalse(l.containsPoint(-1, 0)); // the ray runs along the top edge
        assertTrue(l.containsPoint(6, 2));
        assertTrue(l.containsPoint(4, 3));
        assertTrue(l.containsPoint(0, 6));
        // A one-point outline does not contain even its own point.
        assertFalse(poly(5, 4).containsPoint(5, 4));
    }

    @Test
    void findEdgeHitGivesTheFirstSegmentAndSetsTheHitOnlyWithPrecisionOne() {
        ShortPolyline l = ell();
        // The query runs x = 4 from y 5 to 2 and crosses segment 2, from (6,3) to (3,3), at (4,3).
        assertEquals(2, l.findEdgeHit(4, 5, 4, 2, 1)); // vertical query, corners reversed
        assertEquals(4, l.hitX);
        assertEquals(3, l.hitY);
        // With precision 2 the segment index is still found, but hitX keeps its old value of 4.
        assertEquals(1, l.findEdgeHit(4, 1, 8, 1, 2));
        assertEquals(4, l.hitX);
        assertEquals(1, l.findEdgeHit(8, 1, 4, 1, 1)); // horizontal query
        assertEquals(6, l.hitX);
        assertEquals(1, l.hitY);
        // The query at y = 8 lies below the L's lowest point at y = 6, so nothing is hit.
        assertEquals(-1, l.findEdgeHit(8, 8, 9, 8, 1));
        assertEquals(-1, new ShortPolyline().findEdgeHit(0, 0, 9, 9, 1));
    }

    @Test
    void addPointDropsARepeatGrowsAndKeepsTheBox() {
        // Only a point equal to the one just before it is dropped, so the second (1,2) goes and
        // the last (1,2) stays, leaving 3 points.
        ShortPolyline p = poly(1, 2, 1, 2, 3, 2, 1, 2);
        assertEquals(3, p.pointCount);
        for (int i = 0; i < 17; i++) p.addPoint(i, -i);
        assertEquals(20, p.pointCount);
        assertArrayEquals(new short[] {1, 2, 3, 2, 1, 2, 0, 0}, java.util.Arrays.copyOf(p.coords, 8));
        // Index 38 is the x of point 19, which was added with i = 16.
        assertEquals(16, p.coords[38]);
        assertArrayEquals(new int[] {0, -16, 16, 2}, new int[] {p.minX, p.minY, p.maxX, p.maxY});
        p.reset();
        // After reset, the first point sets all four box bounds.
        p.addPoint(5, 7);
        assertArrayEquals(new int[] {5, 7, 5, 7}, new int[] {p.minX, p.minY, p.maxX, p.maxY});
    }

    @Test
    void fillRegionFillsExactlyTheInsideInColourOrFromThePatternAtPatternX() throws Exception {
        Image img = Image.createImage(10, 8);
        Graphics g = img.getGraphics();
        g.setColor(0);
        ell().fillRegion(g, 0, 0, null, 0, 0);
        assertArrayEquals(new int[] {0, 0, 6, 6}, GeometryTest.box(img));
        // The count of 40 is 7 x 7 minus the 3 x 3 notch at 4..6, so pixels on the outline itself
        // are filled too.
        assertEquals(40, GeometryTest.count(img));
        assertEquals(0xFFFFFF, GeometryTest.image(img).getRGB(4, 4) & 0xFFFFFF);
        img = Image.createImage(10, 8);
        g = img.getGraphics();
        int[] black = new int[32];
        java.util.Arrays.fill(black, 0xFF000000);
        // The pattern is 4 pixels wide and placed at x = 3, so of the rectangle's columns 2..6
        // only 3..6 are painted: 4 columns by 4 rows gives 16 pixels.
        poly(2, 1, 6, 1, 6, 4, 2, 4, 2, 1).fillRegion(g, 0, 0, Image.createRGBImage(black, 4, 8), 3, 0);
        assertArrayEquals(new int[] {3, 1, 6, 4}, GeometryTest.box(img));
        assertEquals(16, GeometryTest.count(img));
        // The clip must be back to the whole image after filling.
        assertArrayEquals(new int[] {0, 0, 10, 8}, new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }
}
