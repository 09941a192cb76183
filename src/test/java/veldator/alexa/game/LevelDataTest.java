/*
 * Checks the eight level maps against their tileset kind tables and item lists, in 20-pixel cells:
 * layer sizes, tileset ids, tile numbers, item positions, one heroine on solid ground, and an exit
 * in every level but 2 and 7, whose boss box assertRoom then checks.
 */
package veldator.alexa.game;

import static org.junit.Assert.*;

import org.junit.Test;

// The rules every level file keeps, for all 8 levels.
public class LevelDataTest {

	@Test
	public void everyLevelHasItsLayersTilesetsAndItems() {
		for (int n = 0; n < 8; n++) {
			TileMap map = TileMap.load("level" + n + ".map");
			int w = map.getWidth();
			byte[] fore = map.getForegroundLayer();
			assertEquals(w * map.getHeight(), map.getBackgroundLayer().length);
			assertEquals(w * map.getHeight(), fore.length);
			byte[] kinds = AssetLoader.getInstance().loadBytes("graphicSet" + map.getTilesetId(1) + ".nfo");
			for (int layer = 0; layer < 2; layer++) {
				assertTrue(map.getTilesetId(layer) >= 0 && map.getTilesetId(layer) <= 5);
			}
			for (int i = 0; i < fore.length; i++) {
				// Tile 0 is empty and tile t has the kind kinds[t - 1], so kinds.length itself is
				// still a valid tile number.
				assertTrue("level " + n + " tile " + i, fore[i] >= 0 && fore[i] <= kinds.length);
			}
			int starts = 0, exits = 0;
			MapItem[] items = TileMap.loadItems("level" + n + ".map.items");
			for (int i = 0; i < items.length; i++) {
				MapItem it = items[i];
				assertTrue(it.x >= 0 && it.x < w * 20 && it.y >= 0 && it.y < map.getHeight() * 20);
				if (it.type == GameLogic.HEROINE) {
					starts++;
					// This reads the cell 28 pixels below her y. For example, an item at (45, 100)
					// reads row (100 + 28) / 20 = 6, column 45 / 20 = 2.
					assertEquals("she starts on solid ground", 1, kinds[fore[(it.y + 28) / 20 * w + it.x / 20] - 1]);
				}
				exits += it.type == GameLogic.EXIT ? 1 : 0;
			}
			assertEquals(1, starts);
			assertEquals("an exit, except where a boss ends the level", n == 2 || n == 7 ? 0 : 1, exits);
		}
		assertRoom(2, 498, 501);
		assertRoom(7, 378, 222);
	}

	// the boss's 30x36 box is free, with a floor under it
	private static void assertRoom(int n, int x, int y) {
		TileMap map = TileMap.load("level" + n + ".map");
		byte[] fore = map.getForegroundLayer();
		for (int cy = y / 20; cy <= (y + 35) / 20; cy++) {
			for (int cx = x / 20; cx <= (x + 29) / 20; cx++) {
				assertEquals(0, fore[cy * map.getWidth() + cx]);
			}
		}
		// Level 2's box at (498, 501) covers columns 24 to 26 and rows 25 to 26, so the floor
		// search starts at row 27 under column 24.
		int cy = (y + 35) / 20 + 1;
		while (fore[cy * map.getWidth() + x / 20] == 0) {
			cy++;
		}
		assertTrue(cy < map.getHeight());
	}
}
