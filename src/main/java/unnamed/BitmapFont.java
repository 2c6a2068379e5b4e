/*
 * Loads a bitmap font from a resource and draws text with it. The resource holds one embedded
 * image followed by glyph records, each a character code plus six bytes that place the glyph in
 * the image and size it. Characters are looked up by their low byte, and each glyph is drawn by
 * clipping to its box and drawing the whole image shifted. The acute accent (code 180) is never
 * drawn alone; drawString lays it over the next character.
 */
package unnamed;

import java.io.DataInputStream;

public final class BitmapFont {
	public javax.microedition.lcdui.Image image;
	/**
	 * Six bytes per glyph: source x, source y, width, height, y offset from the pen and advance.
	 */
	public byte[] glyphData;
	/**
	 * Byte offset into glyphData for each low byte of a char; codes absent from the file stay 0
	 * and so reuse the first glyph.
	 */
	public short[] charIndex;
	public int accentIndex;
	public int maxHeight;

	public BitmapFont(String descFile) {
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(descFile));
			stream.readByte();
			byte[] bytes = new byte[stream.readInt()];
			GameCore.readFully(stream, bytes, 0, bytes.length);
			image = javax.microedition.lcdui.Image.createImage(bytes, 0, bytes.length);
			// The stored count is one less than the number of glyphs, so 0xFF means 256.
			int size = 1 + (stream.readByte() & 0xFF);
			glyphData = new byte[size * 6];
			charIndex = new short[256];
			maxHeight = 0;
			for(int i = 0; i < size; ++i) {
				int pos = i * 6;
				char c = (char)(stream.readByte()& 0xFF);
				glyphData[pos] = stream.readByte();
				glyphData[pos + 1] = stream.readByte();
				glyphData[pos + 2] = stream.readByte();
				glyphData[pos + 3] = stream.readByte();
				if (glyphData[pos + 3] > maxHeight) {
					maxHeight = glyphData[pos + 3];
				}
				glyphData[pos + 4] = stream.readByte();
				glyphData[pos + 5] = stream.readByte();
				charIndex[c ] = (short)pos;
			}
			stream.close();
			accentIndex = charIndex[180];
		} catch (Exception ex) {
		}
	}

	public final int charWidth(char c) {
		return glyphData[charIndex[c & 0xFF] + 5];
	}

	public final int stringWidth(String text) {
		int i = 0;
		int w = 0;
		for(int j = text.length(); j != 0; --j) {
			char c = text.charAt(i);
			short index;
			if ((index = charIndex[c & 0xFF]) != accentIndex) {
				// The last character adds its drawn width instead of its advance, so trailing
				// spacing is not counted.
				w += (j > 1) ? glyphData[index + 5] : glyphData[index + 2];
			}
			i++;
		}
		return w;
	}

	public final void drawChar(javax.microedition.lcdui.Graphics g, char c, int x, int y, int anchor) {
		int index = charIndex[c & 0xFF];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y + (glyphData[index + 4]), glyphData[index + 2], glyphData[index + 3]);
		g.drawImage(image, x-glyphData[index], y+(glyphData[index + 4])-(glyphData[index + 1]), 0);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void drawString(javax.microedition.lcdui.Graphics g, String text, int x, int y, int anchor) {
		char c;
		boolean accent = false;
		int i = 0;
		if ((anchor & 15) != 0) {
			// Low nibble n shifts x back by n half-widths, so 1 centres and 2 right-aligns; e.g.
			// width 40 with 1 moves x back by 20. The high nibble does the same vertically using
			// maxHeight.
			x -= (stringWidth(text) >> 1) * (anchor & 15);
		}
		if ((anchor & 240) != 0) {
			y -= (maxHeight >> 1) * ((anchor >> 4) & 15);
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		for(int j = text.length(); j != 0; --j) {
			c = text.charAt(i);
			if (c != '\u00b4') {
				int index = charIndex[c & 0xFF];
				// clipRect only narrows the clip, so the caller's clip is restored before each
				// glyph.
				g.setClip(clipX, clipY, clipWidth, clipHeight);

				g.clipRect(x, y + (glyphData[index + 4]), glyphData[index + 2], glyphData[index + 3]);
				g.drawImage(image, x-glyphData[index], y+(glyphData[index + 4])-(glyphData[index + 1]), 0);
				if (accent) {
					// Draw the accent glyph over the right side of the current character
					int accentX = (x + glyphData[index + 5]) - glyphData[accentIndex + 5];
					int accentY = (y + (glyphData[accentIndex + 4]));

					g.setClip(clipX, clipY, clipWidth, clipHeight);

					g.clipRect(accentX, accentY, glyphData[accentIndex + 2], glyphData[accentIndex + 3]);
					g.drawImage(image, accentX-glyphData[accentIndex], accentY-(glyphData[accentIndex + 1]), 0);
					accent = false;
				}
				x += glyphData[index + 5];
			} else {
				accent = true;
			}
			++i;
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
