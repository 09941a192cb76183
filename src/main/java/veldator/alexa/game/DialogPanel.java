/*
 * Shows a modal box: showWithImage installs a panel on the canvas, whose paint presumably calls
 * this paint. It then polls key hits every 30 ms and repaints synchronously until an answer comes
 * or GameCanvas.running turns false. The panel is removed before the answer is returned. The
 * layout is fixed to a 240x320 screen.
 */
package veldator.alexa.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogPanel {

	private final int softKeys;
	private final String text;
	private final String title;
	private final BitmapFont font;
	private final int align;
	private final Image image;

	private DialogPanel(int softKeys, char[] text, char[] title, BitmapFont font, int align, Image image) {
		this.softKeys = softKeys;
		this.text = new String(text);
		this.title = title != null ? new String(title) : null;
		this.font = font;
		this.align = align;
		this.image = image;
	}

	public static int show(int kind, int softKeys, char[] text, char[] title, BitmapFont font, GameCanvas canvas, int align) {
		return showWithImage(kind, softKeys, text, title, font, canvas, align, null);
	}

	// Runs its own key loop on the game thread until answered: 1 OK (fire, '5', left soft), 2 back (right soft);
	// kind 0 is a notice that only OK closes.
	public static int showWithImage(int kind, int softKeys, char[] text, char[] title, BitmapFont font,
			GameCanvas canvas, int align, Image image) {
		canvas.dialog = new DialogPanel(softKeys, text, title, font, align, image);
		// Stays 0 while unanswered, and 0 is returned if the game stops before any key.
		int result = 0;
		while (result == 0 && GameCanvas.running) {
			GameCanvas.flushKeys();
			// The three OK hit counts are summed, so any one of them answers. OK is tested first,
			// so it wins when back arrives in the same pass.
			if (GameCanvas.keyHits[4] + GameCanvas.keyHits[5] + GameCanvas.keyHits[12] > 0) {
				result = 1;
			} else if (kind != 0 && GameCanvas.keyHits[6] > 0) {
				result = 2;
			}
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				Thread.sleep(30L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		canvas.dialog = null;
		return result;
	}

	public void paint(Graphics g) {
		int top = 60;
		// Without an image the box spans y 60 to 290. An image is centred at the top and pushes
		// the box down to 190.
		if (image != null) {
			g.drawImage(image, 120, 0, Graphics.TOP | Graphics.HCENTER);
			top = 190;
		}
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(16, top, 208, 290 - top);
		g.setColor(0xb9f72a);
		g.drawRect(16, top, 208, 290 - top);
		if (title != null) {
			// The title is centred both ways in a 20-pixel strip above a rule at top + 26.
			font.drawTextBox(g, title, 16, top + 4, 208, 20, 3);
			g.drawLine(16, top + 26, 224, top + 26);
		}
		// The body has 192 pixels of width and 256 - top of height, that is 196 pixels, or 66
		// pixels with an image.
		font.drawTextBox(g, text, 24, top + 30, 192, 256 - top, align);
		GameCanvas.drawSoftKeys(g, softKeys);
	}

	// the menu's arrow: more items below
	public static void drawScrollArrow(Graphics g, int colour) {
		g.setColor(colour);
		g.fillTriangle(114, 268, 126, 268, 120, 274);
	}
}
