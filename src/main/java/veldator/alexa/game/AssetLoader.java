/*
 * Loads resources from the root of the jar, either as an image or as raw bytes, through one shared
 * instance created on first use. Any failure, including a missing resource, becomes a
 * RuntimeException naming the resource.
 */
package veldator.alexa.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class AssetLoader {

	private static AssetLoader instance;

	public static AssetLoader getInstance() {
		if (instance == null) {
			instance = new AssetLoader();
		}
		return instance;
	}

	public Image loadImage(String name) {
		try {
			return Image.createImage("/" + name);
		} catch (Exception e) {
			throw new RuntimeException("cannot load " + name);
		}
	}

	public byte[] loadBytes(String name) {
		try {
			InputStream in = getClass().getResourceAsStream("/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Copies 1024-byte chunks until read returns 0 or -1. A missing resource gives a null
			// stream, so the read fails into the same exception.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("cannot load " + name);
		}
	}
}
