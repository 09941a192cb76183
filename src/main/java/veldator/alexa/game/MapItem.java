package veldator.alexa.game;

// An object of a level: top-left position in pixels, type and facing (0 left, 1 right), as GameLogic.spawnObject takes them.
public final class MapItem {

	public short x;
	public short y;
	public byte type;
	public byte dir;
}
