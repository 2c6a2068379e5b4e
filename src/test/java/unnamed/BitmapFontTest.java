/*
 * Draws text with the shipped font into a 48 x 24 image and compares pixel arrays. Each test
 * checks that two ways of drawing give identical pixels, rather than checking fixed colours.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.ThrowingConsumer;

/** The shipped /font: 'A' is 8 wide with advance 7, 'B' 8 and 8, the space (entry 0) 4 and 4. */
class BitmapFontTest {
    final BitmapFont font = new BitmapFont("/font");

    /**
     * Draws into a fresh image and returns its 48 * 24 = 1152 pixels row by row.
     */
    int[] render(ThrowingConsumer<Graphics> draw) throws Throwable {
        Image img = Image.createImage(48, 24);
        draw.accept(img.getGraphics());
        return GeometryTest.image(img).getRGB(0, 0, 48, 24, null, 0, 48);
    }

    @Test
    void stringWidthAddsAdvancesAndTheLastWidthSkippingTheAccent() {
        assertEquals(8, font.stringWidth("A"));
        assertEquals(15, font.stringWidth("AB"));
        assertEquals(15, font.stringWidth("A\u00b4B"));
        assertEquals(11, font.stringWidth("A\u00c8"));
        assertEquals(4, font.charWidth('\u00c8'));
        assertEquals(0, font.stringWidth(""));
    }

    @Test
    void drawStringShiftsByHalfWidthsAndHalfHeights() throws Throwable {
        int[] plain = render(g -> font.drawString(g, "AB", 20, 8, 0));
        // The plain render must differ from a blank image, or the equalities below would hold
        // trivially.
        assertFalse(java.util.Arrays.equals(render(g -> {}), plain));
        // Anchor 1 at x 27 matches anchor 0 at x 20, a shift of 7, which is half of 15 rounded
        // down. Anchor 2 shifts twice that, and anchor 16 moves the text up 6.
        assertArrayEquals(plain, render(g -> font.drawString(g, "AB", 27, 8, 1)));
        assertArrayEquals(plain, render(g -> font.drawString(g, "AB", 34, 8, 2)));
        assertArrayEquals(plain, render(g -> font.drawString(g, "AB", 20, 14, 16)));
    }

    @Test
    void theAccentDrawsNothingItselfAndMarksTheNextChar() throws Throwable {
        int[] expected = render(g -> {
            font.drawString(g, "AB", 20, 8, 0);
            font.drawChar(g, '\u00b4', 21, 8, 0); // A's advance 7 minus the accent's 6
        });
        assertArrayEquals(expected, render(g -> font.drawString(g, "\u00b4AB", 20, 8, 0)));
        // codes above 255 take the glyph of their low byte, as in the widths
        assertArrayEquals(render(g -> font.drawString(g, "A", 20, 8, 0)), render(g -> font.drawString(g, "\u0141", 20, 8, 0)));
        assertArrayEquals(render(g -> font.drawChar(g, 'A', 20, 8, 0)), render(g -> font.drawChar(g, '\u0141', 20, 8, 0)));
    }
}
