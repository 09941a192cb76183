package veldator.alexa.game;

import javax.microedition.lcdui.game.TiledLayer;

// A map layer drawn in tiles of 20x20 from a tileset image.
public final class Tileset extends TiledLayer {

	private byte[] kinds; // graphicSetN.nfo: one byte per tile of the image, from tile 1: 1 solid, 0 not

	public Tileset(String image, int mapWidth, int mapHeight) {
		super(mapWidth, mapHeight, AssetLoader.getInstance().loadImage(image), 20, 20);
	}

	public static void loadInfo(String name, Tileset tileset) {
		tileset.kinds = AssetLoader.getInstance().loadBytes(name);
	}

	public boolean isSolid(int tile) {
		return tile > 0 && kinds[tile - 1] == 1;
	}
}
