/*
 * Decodes a one-bit-per-pixel font into white, transparent-backed glyph images keyed by character,
 * then measures and draws strings with left, centre or right anchoring. drawTextBox breaks text
 * into lines at '\n' and at the box width and lays them out in a box. A box of text stored by
 * setTypedText is revealed one character at a time by drawTypedText against setTypingStart and
 * setTypingSpeed, giving a typewriter effect.
 */
package veldator.alexa.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	// BitMap.bin: byte height, short count, then per glyph: char, byte width, height rows of (width + 7) / 8 bytes
	public int height;
	/**
	 * Maps Character to glyph Image. A character missing from the font draws nothing but still
	 * advances by half the font height (see charWidth).
	 */
	private final Hashtable glyphs = new Hashtable();

	private String typedText = "";
	private int typedX, typedY, typedW, typedH, typedAlign;
	private long typingStart;
	private int typingSpeed = 1;

	/**
	 * On a read error the stack trace is printed and the partly filled font is returned, keeping
	 * every glyph decoded before the error.
	 */
	public static BitmapFont load(byte[] data) {
		BitmapFont font = new BitmapFont();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			font.height = in.readUnsignedByte();
			for (int count = in.readUnsignedShort(); count > 0; count--) {
				char ch = in.readChar();
				int width = in.readUnsignedByte();
				// Rows are padded to whole bytes. For example, width 10 gives (10 + 7) >> 3 = 2
				// bytes, and the last 6 bits of the second byte are skipped by the x < width test.
				int rowBytes = (width + 7) >> 3;
				int[] argb = new int[width * font.height];
				for (int y = 0; y < font.height; y++) {
					for (int b = 0; b < rowBytes; b++) {
						int bits = in.readUnsignedByte();
						for (int x = b << 3; x < width && x < (b << 3) + 8; x++) {
							// Bits run most significant first. Pixel 9 tests mask 0x80 >> 1 = 0x40
							// in the row's second byte. Unset pixels stay 0, which is fully
							// transparent.
							if ((bits & (0x80 >> (x & 7))) != 0) {
								argb[y * width + x] = 0xffffffff;
							}
						}
					}
				}
				font.glyphs.put(new Character(ch), Image.createRGBImage(argb, width, font.height, true));
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return font;
	}

	private int charWidth(char ch) {
		Image glyph = (Image) glyphs.get(new Character(ch));
		return glyph != null ? glyph.getWidth() : height >> 1;
	}

	private int stringWidth(String s) {
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += charWidth(s.charAt(i));
		}
		return w;
	}

	public void drawChar(Graphics g, char ch, int x, int y) {
		Image glyph = (Image) glyphs.get(new Character(ch));
		if (glyph != null) {
			g.drawImage(glyph, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * RIGHT moves the start left by the whole width and HCENTER by half of it. Any other anchor
	 * draws from x. Vertical bits are ignored, so y is always the top.
	 */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(s);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(s) >> 1;
		}
		for (int i = 0; i < s.length(); i++) {
			drawChar(g, s.charAt(i), x, y);
			x += charWidth(s.charAt(i));
		}
	}

	// align: 1 centres each line across the box, 2 centres the lines down it (3 both); wraps at the box width and '\n'
	public void drawTextBox(Graphics g, String s, int x, int y, int w, int h, int align) {
		Vector lines = new Vector();
		int start = 0;
		int lineWidth = 0;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '\n') {
				lines.addElement(s.substring(start, i));
				start = i + 1;
				lineWidth = 0;
			} else if (lineWidth + charWidth(ch) > w && i > start) {
				lines.addElement(s.substring(start, i));
				start = i;
				lineWidth = charWidth(ch);
			} else {
				lineWidth += charWidth(ch);
			}
		}
		// The remainder is always added, so an empty string gives one empty line and a trailing
		// '\n' gives an empty last line.
		lines.addElement(s.substring(start));
		int lineHeight = height + 2;
		if ((align & 2) != 0) {
			// Example: 3 lines of a 12-pixel font take 3 * 14 = 42 pixels, so in h = 60 they start
			// (60 - 42) >> 1 = 9 pixels lower. Taller text gives a negative offset.
			y += (h - lines.size() * lineHeight) >> 1;
		}
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			drawString(g, line, (align & 1) != 0 ? x + (w >> 1) : x, y, Graphics.TOP | ((align & 1) != 0 ? Graphics.HCENTER : Graphics.LEFT));
			y += lineHeight;
		}
	}

	public void setTypedText(String s, int x, int y, int w, int h, int align) {
		typedText = s;
		typedX = x;
		typedY = y;
		typedW = w;
		typedH = h;
		typedAlign = align;
	}

	public void setTypingStart(long ms) {
		typingStart = ms;
	}

	public void setTypingSpeed(int ms) {
		typingSpeed = ms;
	}

	// the typed text box shows one more character every typingSpeed ms since the start
	public void drawTypedText(Graphics g, long now) {
		// Example: typingSpeed 50 and 175 ms since the start show 3 characters. A start in the
		// future clamps to 0, and the count never exceeds the text length.
		int count = (int) Math.min(typedText.length(), Math.max(0, (now - typingStart) / typingSpeed));
		drawTextBox(g, typedText.substring(0, count), typedX, typedY, typedW, typedH, typedAlign);
	}
}
