/*
 * Runs one platform level. Static setMap and spawnObject stage the tile layers and extra objects,
 * and init turns the level's MapItems into Actors and starts the play clock. readInput and
 * applyInput turn held keys into moveX and jumps. update then dispatches on state: play runs step
 * (physics, shots, pickups, damage), level end waits 1.5 s before scoring and saving, and pause
 * waits for resume or quit. Leaving sets GameCanvas.nextScene and returns to the menu, and static
 * fields (player, saveData, counters, map) are shared with other classes.
 */
package veldator.alexa.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameLogic {

	// Object types of the items files
	static final byte HEROINE = 0, EXIT = 1, HEALTH = 2, AMMO = 3, WEAPON = 4, ENEMY = 10, BOSS_A = 39, BOSS_B = 40, SHOT = 50;
	/**
	 * Indexed by weapon 0 to 4. Weapon 0 never spends ammo.
	 */
	private static final int[] WEAPON_DAMAGE = { 1, 2, 2, 3, 5 };
	private static final int[] WEAPON_SPEED = { 6, 8, 10, 10, 12 };
	private static final int[] WEAPON_COLOUR = { 0xffff66, 0x66ffff, 0xff66ff, 0xff9900, 0xff3333 };

	public static final int viewHeight = 280; // the HUD takes the 40 pixels below the play view
	public static final int screenOffsetY = 0;
	public static boolean lagDetected;
	public static boolean resyncRequired;

	public static SaveData saveData;
	public static Actor player;
	static int kills, pickups, playSeconds;

	private static final Vector spawns = new Vector();
	private static byte[] background, foreground;
	private static int mapWidth, mapHeight;

	private Vector actors = new Vector();
	/**
	 * leave sets state 0, in which update only moves the camera.
	 */
	private byte state;         // 2 play, 3 the level's end, 4 paused
	private long stateTime;
	private long startTime;     // play clock: start of the level, stalls left out
	private long lastUpdate;
	/**
	 * Until this time the heroine takes no damage and blinks.
	 */
	private long hurtUntil;
	private int moveX;
	private int cameraX, cameraY;

	public static final class Actor {
		public int type, x, y, w, h, vx, vy, dir, health;
		public boolean onGround;
		public final boolean[] owned = new boolean[5];
		public final int[] ammo = new int[5];
		public int weapon;
	}

	/* ---------- HELPERS ---------- */

	public static int interpolate(int a, int b, long t, long duration) {
		// Linear. For example, a = 0, b = 100, t = 250, duration = 1000 gives 25. Any t at or past
		// duration returns b exactly.
		return t >= duration ? b : a + (int) ((b - a) * t / duration);
	}

	public static void swapPair(int[] pair) {
		int t = pair[0];
		pair[0] = pair[1];
		pair[1] = t;
	}

	// HSV to RGB; sat and val in percent
	public static int toColor(int hue, int sat, int val) {
		// Each division adds half its divisor to round. Example: hue 120, sat 100, val 100 gives v
		// = 255, f = 0, p = 0, t = 0, so sector 2 yields 0x00ff00.
		int v = (val * 255 + 50) / 100;
		int f = hue % 60;
		int p = (v * (100 - sat) + 50) / 100;
		int q = (v * (6000 - sat * f) + 3000) / 6000;
		int t = (v * (6000 - sat * (60 - f)) + 3000) / 6000;
		switch (hue / 60 % 6) {
			case 0: return v << 16 | t << 8 | p;
			case 1: return q << 16 | v << 8 | p;
			case 2: return p << 16 | v << 8 | t;
			case 3: return p << 16 | q << 8 | v;
			case 4: return t << 16 | p << 8 | v;
			default: return v << 16 | p << 8 | q;
		}
	}

	public static long getTime() {
		return System.currentTimeMillis();
	}

	public static void freeMemory() {
		System.gc();
	}

	public static int getKills() {
		return kills;
	}

	public static int getPickups() {
		return pickups;
	}

	public static int getPlaySeconds() {
		return playSeconds;
	}

	/* ---------- LEVEL ---------- */

	public static void setMap(byte[] back, byte[] fore, int width, int height) {
		background = back;
		foreground = fore;
		mapWidth = width;
		mapHeight = height;
		for (int i = 0; i < width * height; i++) {
			// Cells are row-major: index i is column i % width, row i / width. The & 0xff keeps
			// tile numbers 128 to 255 from turning negative.
			GameCanvas.tilesets[0].setCell(i % width, i / width, back[i] & 0xff);
			GameCanvas.tilesets[1].setCell(i % width, i / width, fore[i] & 0xff);
		}
	}

	// kept until init() places the level's objects
	public static void spawnObject(int x, int y, byte type, byte dir) {
		MapItem item = new MapItem();
		item.x = (short) x;
		item.y = (short) y;
		item.type = type;
		item.dir = dir;
		spawns.addElement(item);
	}

	public void init() {
		actors.removeAllElements();
		for (int i = 0; i < GameCanvas.mapItems.length; i++) {
			add(GameCanvas.mapItems[i]);
		}
		for (int i = 0; i < spawns.size(); i++) {
			add((MapItem) spawns.elementAt(i));
		}
		// Staged spawns are consumed here, so spawnObject calls affect only the next init.
		spawns.removeAllElements();
		if (saveData == null) {
			saveData = new SaveData();
		}
		// saveData is created once and kept across levels, while the counters restart for each
		// level.
		kills = pickups = playSeconds = 0;
		lagDetected = resyncRequired = false; // a stall in the menus is no stall of this level
		startTime = lastUpdate = getTime();
		follow();
	}

	private void add(MapItem item) {
		Actor a = new Actor();
		a.type = item.type;
		a.x = item.x;
		a.y = item.y;
		// Item facing 0 becomes -1 (left). Any other value becomes 1 (right).
		a.dir = item.dir == 0 ? -1 : 1;
		switch (a.type) {
			case HEROINE: a.w = 14; a.h = 28; a.health = 100; player = a; break;
			case EXIT: a.w = 20; a.h = 40; break;
			case ENEMY: a.w = 16; a.h = 20; a.health = 3; break;
			case BOSS_A:
			case BOSS_B: a.w = 30; a.h = 36; a.health = 30; break;
			default: a.w = 12; a.h = 12; break;
		}
		actors.addElement(a);
	}

	public void setState(byte s) {
		state = s;
		stateTime = getTime();
	}

	private static boolean isSolidAt(int px, int py) {
		// Coordinates are pixels on 20-pixel tiles. The sides block, while above and below the map
		// are open, so falling out the bottom is possible; step treats that as death.
		if (px < 0 || px >= mapWidth * 20) {
			return true; // the map's sides are walls
		}
		if (py < 0 || py >= mapHeight * 20) {
			return false;
		}
		return GameCanvas.tilesets[1].isSolid(foreground[py / 20 * mapWidth + px / 20] & 0xff);
	}

	private static boolean blocked(Actor a) {
		// Samples points 19 pixels apart and clamps the last to the far edge, so no 20-pixel tile
		// can hide between samples. A 14x28 heroine checks x, x+13 against y, y+19, y+27.
		for (int px = a.x; ; px = Math.min(px + 19, a.x + a.w - 1)) {
			for (int py = a.y; ; py = Math.min(py + 19, a.y + a.h - 1)) {
				if (isSolidAt(px, py)) {
					return true;
				}
				if (py == a.y + a.h - 1) {
					break;
				}
			}
			if (px == a.x + a.w - 1) {
				return false;
			}
		}
	}

	// moves a pixel at a time; returns true when a wall stops the horizontal move
	private static boolean move(Actor a) {
		boolean hitWall = false;
		// Moves horizontally, then vertically, one pixel at a time, backing off the pixel that
		// collides. A resting actor gets vy 1 from gravity each step; that move is blocked at
		// once, which keeps onGround true.
		for (int i = Math.abs(a.vx), s = a.vx > 0 ? 1 : -1; i > 0; i--) {
			a.x += s;
			if (blocked(a)) {
				a.x -= s;
				hitWall = true;
				break;
			}
		}
		a.onGround = false;
		for (int i = Math.abs(a.vy), s = a.vy > 0 ? 1 : -1; i > 0; i--) {
			a.y += s;
			if (blocked(a)) {
				a.y -= s;
				a.onGround = s > 0;
				a.vy = 0;
				break;
			}
		}
		return hitWall;
	}

	/* ---------- EACH FRAME ---------- */

	public void update(long dt) {
		long now = getTime();
		if (resyncRequired) {
			resyncRequired = false;
			// Only the gap beyond one frame is removed. Example: last update 1000, now 3100, dt
			// 100 moves startTime 2000 ms later.
			startTime += now - lastUpdate - dt; // a stall is no play time
		}
		lastUpdate = now;
		byte[] hits = GameCanvas.keyHits;
		switch (state) {
			case 2:
				if (hits[5] > 0 || GameCanvas.keyDown[5] || lagDetected) {
					// Clearing the held key stops it from pausing again right after resume.
					GameCanvas.keyDown[5] = false;
					lagDetected = false;
					setState((byte) 4);
					return;
				}
				step(now);
				break;
			case 3:
				if (now - stateTime > 1500L) {
					endLevel();
				}
				break;
			case 4:
				// Resume uses the same three keys as a dialog's OK. Key 6 quits to scene 0.
				if (hits[4] + hits[5] + hits[12] > 0) {
					GameCanvas.keyDown[5] = false;
					lagDetected = false; // a stall while paused
					setState((byte) 2);
				} else if (hits[6] > 0) {
					leave(0);
				}
				break;
		}
		// Runs in every state, so the camera tracks the heroine even while paused or leaving.
		follow();
	}

	private void step(long now) {
		byte[] hits = GameCanvas.keyHits;
		Actor p = player;
		if (moveX != 0) {
			p.dir = moveX;
		}
		// 3 pixels per frame while a direction is held; she keeps facing her last direction.
		p.vx = moveX * 3;
		if (hits[17] > 0) {
			do {
				p.weapon = (p.weapon + 1) % 5;
			} while (!p.owned[p.weapon]);
		}
		// Keys 4 and 12 fire. Cheat 3 keeps the ammo count from falling. The shot starts just
		// outside the side she faces, 10 pixels below her top.
		if (hits[4] + hits[12] > 0 && (p.weapon == 0 || p.ammo[p.weapon] > 0)) {
			if (p.weapon != 0 && !GameCanvas.cheatUnlocked[3]) {
				p.ammo[p.weapon]--;
			}
			Actor s = new Actor();
			s.type = SHOT;
			s.w = 6;
			s.h = 4;
			s.x = p.dir > 0 ? p.x + p.w : p.x - s.w;
			s.y = p.y + 10;
			s.vx = p.dir * WEAPON_SPEED[p.weapon];
			s.weapon = p.weapon;
			actors.addElement(s);
		}
		// Runs backwards so removing a shot does not skip the next actor.
		for (int i = actors.size() - 1; i >= 0; i--) {
			Actor a = (Actor) actors.elementAt(i);
			if (a.type == SHOT) {
				// A shot vanishes on a wall or once it is more than 300 pixels from her
				// horizontally.
				if (move(a) || Math.abs(a.x - p.x) > 300) {
					actors.removeElement(a);
				}
				continue;
			}
			if (a.type >= ENEMY) {
				a.vx = a.dir * (a.type == ENEMY ? 1 : 2);
			}
			// Gravity adds 1 per step and falling is capped at 10 pixels per step.
			a.vy = Math.min(a.vy + 1, 10);
			boolean hitWall = move(a);
			// The foot-level pixel just past the leading edge is tested, so grounded foes turn
			// back before walking off a ledge.
			if (a.type >= ENEMY && (hitWall || a.onGround && !isSolidAt(a.dir > 0 ? a.x + a.w : a.x - 1, a.y + a.h))) {
				a.dir = -a.dir; // turn at walls and ledges
			}
		}
		// A snapshot is used because hitEnemy and pickUp remove actors mid-loop, and the contains
		// checks skip anyone already removed in this pass.
		Actor[] all = new Actor[actors.size()];
		actors.copyInto(all);
		for (int i = 0; i < all.length; i++) {
			Actor a = all[i];
			if (a.type == SHOT && actors.contains(a)) {
				hitEnemy(a);
			}
			if (a == p || a.type == SHOT || !actors.contains(a) || !overlaps(a, p)) {
				continue;
			}
			switch (a.type) {
				case EXIT:
					// On levels 2 and 7 the exit does nothing, and the level ends through another
					// setState(3), such as a non-ENEMY foe's kill in hitEnemy.
					if (GameCanvas.levelIndex != 2 && GameCanvas.levelIndex != 7) {
						setState((byte) 3);
					}
					break;
				case HEALTH:
					p.health = Math.min(100, p.health + 30);
					pickUp(a, 50);
					break;
				case AMMO:
					for (int w = 1; w < 5; w++) {
						p.ammo[w] += 10;
					}
					pickUp(a, 50);
					break;
				case WEAPON:
					for (int w = 1; w < 5; w++) {
						if (!p.owned[w]) {
							p.owned[w] = true;
							p.ammo[w] += 10;
							break;
						}
					}
					pickUp(a, 100);
					break;
				default:
					// Every other type touching her hurts: 10 for ENEMY, 20 otherwise, then 1 s of
					// immunity. Cheat 1 blocks damage.
					if (now > hurtUntil && !GameCanvas.cheatUnlocked[1]) {
						p.health -= a.type == ENEMY ? 10 : 20;
						hurtUntil = now + 1000L;
					}
			}
		}
		// Measured from startTime, so resynced stalls are not counted.
		playSeconds = (int) ((now - startTime) / 1000L);
		if (p.health <= 0 || p.y >= mapHeight * 20) {
			leave(10);
		}
	}

	private static boolean overlaps(Actor a, Actor b) {
		// Strict comparisons: actors whose edges only touch do not overlap.
		return a.x < b.x + b.w && b.x < a.x + a.w && a.y < b.y + b.h && b.y < a.y + a.h;
	}

	private void pickUp(Actor a, int points) {
		actors.removeElement(a);
		pickups++;
		GameCanvas.score += points;
	}

	private void hitEnemy(Actor shot) {
		for (int i = 0; i < actors.size(); i++) {
			Actor e = (Actor) actors.elementAt(i);
			// A shot damages only the first foe it overlaps and is then removed. A kill scores
			// 100, or 1000 for other foe types.
			if (e.type >= ENEMY && e.type != SHOT && overlaps(shot, e)) {
				actors.removeElement(shot);
				e.health -= WEAPON_DAMAGE[shot.weapon];
				if (e.health <= 0) {
					actors.removeElement(e);
					kills++;
					GameCanvas.score += e.type == ENEMY ? 100 : 1000;
					if (e.type != ENEMY) {
						setState((byte) 3); // the boss is defeated
					}
				}
				return;
			}
		}
	}

	private void endLevel() {
		GameCanvas.score += 500;
		// Unlocks up to levelIndex + 2, capped at 8 and never lowered. Finishing level index 2
		// unlocks at least 4.
		GameCanvas.unlockedLevels = (byte) Math.max(GameCanvas.unlockedLevels, Math.min(8, GameCanvas.levelIndex + 2));
		saveData.takeFrom(player);
		GameCanvas.saveGame();
		leave(12);
	}

	private void leave(int scene) {
		setState((byte) 0);
		GameCanvas.nextScene = (byte) scene;
		GameCanvas.nextSceneArg = 1;
		GameCanvas.returnToMenu();
	}

	private void follow() {
		// Centres the heroine in the 240x280 view, clamped to the map. Example: an 800-pixel map
		// with x 700 and w 14 gives 587, clamped to 560. A map narrower than the view gives 0.
		cameraX = Math.max(0, Math.min(player.x + (player.w >> 1) - 120, mapWidth * 20 - 240));
		cameraY = Math.max(0, Math.min(player.y + (player.h >> 1) - (viewHeight >> 1), mapHeight * 20 - viewHeight));
	}

	public int getCameraX() {
		return cameraX;
	}

	public int getCameraY() {
		return cameraY;
	}

	/* ---------- INPUT ---------- */

	public void prepareInput() {
		moveX = 0;
	}

	// in[0]: -1 left, 1 right; in[1]: 1 jump
	public int readInput(byte[] in) {
		boolean[] down = GameCanvas.keyDown;
		// Right minus left, so holding both cancels to 0. Keys 3 and 13 move right, 2 and 11 move
		// left, and 0 and 9 jump.
		in[0] = (byte) ((down[3] || down[13] ? 1 : 0) - (down[2] || down[11] ? 1 : 0));
		in[1] = (byte) (down[0] || down[9] ? 1 : 0);
		// Non-zero whenever a move or jump is held; -1 ORs to -1.
		return in[0] | in[1];
	}

	public void applyInput(byte[] in) {
		moveX = in[0];
		if (in[1] != 0 && player.onGround && state == 2) {
			// Gravity is added before each move, so a full jump rises 9 + 8 + ... + 1 = 45 pixels
			// unless a ceiling stops it.
			player.vy = -10;
		}
	}

	public void onKeyReleased(int action) {
		if ((action == 0 || action == 9) && player.vy < -3) {
			// After clamping, the rise left is 2 + 1 = 3 pixels.
			player.vy = -3; // a short tap makes a short jump
		}
	}

	/* ---------- DRAWING ---------- */

	public void render(Graphics g, int x, int y) {
		long now = getTime();
		long t = now - startTime;
		// The tile layers are painted into the offscreen image from the tile boundary at or before
		// the camera, and the image is placed back at that boundary offset by x and y.
		int tileX = cameraX / 20 * 20;
		int tileY = cameraY / 20 * 20;
		Graphics og = GameCanvas.offscreenGraphics;
		GameCanvas.bgAnim.draw(og, 0, 0, t, 0, 0, true);
		for (int i = 0; i < 2; i++) {
			GameCanvas.tilesets[i].setPosition(-tileX, -tileY);
			GameCanvas.tilesets[i].paint(og);
		}
		g.setClip(0, screenOffsetY, 240, viewHeight);
		g.drawImage(GameCanvas.offscreenImage, x + tileX, y + tileY, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < actors.size(); i++) {
			Actor a = (Actor) actors.elementAt(i);
			// Sprites are anchored at the middle of the actor's bottom edge.
			int ax = x + a.x + (a.w >> 1);
			int ay = y + a.y + a.h;
			int mirror = a.dir < 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
			switch (a.type) {
				case HEROINE:
					// While hurt she is drawn only in even 100-ms slices, so she blinks.
					if (now > hurtUntil || now / 100 % 2 == 0) {
						GameCanvas.introAnim.draw(g, a.onGround ? (a.vx != 0 ? 1 : 0) : 3, mirror, t, ax, ay, true);
					}
					break;
				case ENEMY:
					GameCanvas.levelAnimA.draw(g, 0, mirror, t, ax, ay, true);
					break;
				case BOSS_A:
				case BOSS_B:
					GameCanvas.levelAnimB.draw(g, 0, mirror, t, ax, ay, true);
					break;
				case SHOT:
					g.setColor(WEAPON_COLOUR[a.weapon]);
					g.fillRect(x + a.x, y + a.y, a.w, a.h);
					break;
				default:
					// Other types use stageAnim animation type - 1: EXIT 0, HEALTH 1, AMMO 2,
					// WEAPON 3.
					GameCanvas.stageAnim.draw(g, a.type - 1, 0, t, ax, ay, true);
			}
		}
		if (state == 3) {
			// Plays once from the state change, stopping on its last frame.
			GameCanvas.endingAnim.draw(g, 0, 0, now - stateTime, x + player.x + (player.w >> 1), y + player.y + player.h, false);
		}
		drawHud(g, t);
	}

	private void drawHud(Graphics g, long t) {
		BitmapFont font = GameCanvas.font;
		g.setClip(0, 0, 240, 320);
		GameCanvas.displayAnim.draw(g, 0, 0, t, 0, viewHeight, true);
		GameCanvas.portraitAnim.draw(g, getTime() < hurtUntil ? 1 : 0, 0, t, 4, viewHeight + 4, true);
		g.setColor(0xff3333);
		// 80 pixels at full health. For example, 45 health gives 36 pixels, and negative health
		// gives none.
		g.fillRect(40, viewHeight + 6, Math.max(0, player.health) * 80 / 100, 8);
		font.drawString(g, GameCanvas.localizedStrings[64 + player.weapon]
				+ (player.weapon == 0 ? "" : " " + player.ammo[player.weapon]), 40, viewHeight + 18, 20);
		font.drawString(g, String.valueOf(GameCanvas.score), 236, viewHeight + 4, 24);
		if (state == 4) {
			g.setColor(0x000000);
			g.fillRect(40, 100, 160, 60);
			g.setColor(0xb9f72a);
			g.drawRect(40, 100, 160, 60);
			font.drawTextBox(g, GameCanvas.localizedStrings[75], 40, 100, 160, 60, 3);
			GameCanvas.drawSoftKeys(g, 1 | 8);
		}
	}
}
