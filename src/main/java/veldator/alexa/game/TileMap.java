package veldator.alexa.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class TileMap {

	// levelN.map: byte background tileset id, byte foreground tileset id, short width, short height
	// (in tiles of 20x20), then width * height background tiles and as many foreground tiles (0: none)
	private final byte[] tilesetIds = new byte[2];
	private int width;
	private int height;
	private byte[] background;
	private byte[] foreground;

	public static TileMap load(String name) {
		TileMap map = new TileMap();
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(AssetLoader.getInstance().loadBytes(name)));
			in.readFully(map.tilesetIds);
			map.width = in.readShort();
			map.height = in.readShort();
			map.background = new byte[map.width * map.height];
			map.foreground = new byte[map.width * map.height];
			in.readFully(map.background);
			in.readFully(map.foreground);
			in.close();
		} catch (Exception e) {
			throw new RuntimeException("bad map " + name);
		}
		return map;
	}

	// levelN.map.items: short count, then per item short x, short y, byte type, byte dir
	public static MapItem[] loadItems(String name) {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(AssetLoader.getInstance().loadBytes(name)));
			MapItem[] items = new MapItem[in.readShort()];
			for (int i = 0; i < items.length; i++) {
				items[i] = new MapItem();
				items[i].x = in.readShort();
				items[i].y = in.readShort();
				items[i].type = in.readByte();
				items[i].dir = in.readByte();
			}
			in.close();
			return items;
		} catch (Exception e) {
			throw new RuntimeException("bad items " + name);
		}
	}

	public int getTilesetId(int layer) {
		return tilesetIds[layer];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public byte[] getBackgroundLayer() {
		return background;
	}

	public byte[] getForegroundLayer() {
		return foreground;
	}
}
