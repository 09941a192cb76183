package veldator.alexa.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AejPlayer {

	// .aej: byte images, each (int length, PNG); byte animations, each (byte frames, each
	// (byte image, short dx, short dy, short ms)): dx, dy place the image's top-left from the drawing point
	private Image[] images;
	private short[][] frames; // per animation: image, dx, dy, ms for each frame
	private final boolean mirrored;
	private int animation;
	private long animationStart;

	public AejPlayer(byte[] data, int frameTime) {
		this(data, null, false, frameTime);
	}

	// frameTime: ms each frame shows, -1: the file's own times; keyColours: RGB colours made transparent
	public AejPlayer(byte[] data, int[] keyColours, boolean mirrored, int frameTime) {
		this.mirrored = mirrored;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			images = new Image[in.readUnsignedByte()];
			for (int i = 0; i < images.length; i++) {
				byte[] png = new byte[in.readInt()];
				in.readFully(png);
				images[i] = Image.createImage(png, 0, png.length);
				if (keyColours != null) {
					for (int k = 0; k < keyColours.length; k++) {
						replaceColor(i, 0xff000000 | keyColours[k], keyColours[k] & 0xffffff);
					}
				}
			}
			frames = new short[in.readUnsignedByte()][];
			for (int a = 0; a < frames.length; a++) {
				frames[a] = new short[in.readUnsignedByte() * 4];
				for (int f = 0; f < frames[a].length; f += 4) {
					frames[a][f] = (short) in.readUnsignedByte();
					frames[a][f + 1] = in.readShort();
					frames[a][f + 2] = in.readShort();
					frames[a][f + 3] = in.readShort();
					if (frameTime != -1) {
						frames[a][f + 3] = (short) frameTime;
					}
				}
			}
			in.close();
		} catch (Exception e) {
			throw new RuntimeException("bad animation data");
		}
		setAnimation(0);
	}

	public void setAnimation(int n) {
		animation = n;
		animationStart = System.currentTimeMillis();
	}

	// swaps ARGB colour from for to in the file's image number image
	public void replaceColor(int image, int from, int to) {
		Image img = images[image];
		int[] argb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(argb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		for (int i = 0; i < argb.length; i++) {
			if (argb[i] == from) {
				argb[i] = to;
			}
		}
		images[image] = Image.createRGBImage(argb, img.getWidth(), img.getHeight(), true);
	}

	public void draw(Graphics g, int transform, long now, int x, int y, boolean loop) {
		draw(g, animation, transform, now - animationStart, x, y, loop);
	}

	// the frame of animation anim shown after elapsed ms; loop false stops on the last frame
	public void draw(Graphics g, int anim, int transform, long elapsed, int x, int y, boolean loop) {
		short[] f = frames[anim];
		int total = 0;
		for (int i = 3; i < f.length; i += 4) {
			total += f[i];
		}
		long t = loop && total > 0 ? elapsed % total : elapsed;
		int i = 0;
		while (i + 4 < f.length && t >= f[i + 3]) {
			t -= f[i + 3];
			i += 4;
		}
		Image img = images[f[i]];
		if (mirrored) {
			transform ^= Sprite.TRANS_MIRROR;
		}
		boolean flipped = (transform & Sprite.TRANS_MIRROR) != 0;
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform,
				flipped ? x - f[i + 1] - img.getWidth() : x + f[i + 1], y + f[i + 2], Graphics.TOP | Graphics.LEFT);
	}

}
