/*
 * Plays level 1 with sound off and checks loading, damage, movement, pickups, weapons, pausing,
 * losing, quitting, finishing and the save record. The methods share one game and run in name
 * order, so each depends on the state the previous one left behind, such as the 90 health from s2
 * or the record written in s7.
 */
package veldator.alexa.game;

import static org.junit.Assert.*;
import static veldator.alexa.game.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One game without cheats, played in the order of the methods.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	@Test
	public void s1_job07_level1LoadsAndPlayStarts() {
		toMainMenu(false);
		assertFalse(GameMIDlet.soundEnabled);
		play(0);
		// loadProgress equal to loadMax shows that every load step finished before play began.
		assertEquals(10, GameCanvas.loadMax);
		assertEquals(10, GameCanvas.loadProgress);
		assertEquals(0, GameCanvas.tileMap.getTilesetId(0));
		assertEquals(100, GameLogic.player.health);
		assertEquals(0x202028, pixel(120, 300)); // the HUD
	}

	@Test
	public void s2_job08_enemiesHurtTheHeroine() {
		// One touch costs 10 of the starting 100.
		waitFor("the enemy's touch", () -> GameLogic.player.health == 90, 10000);
	}

	@Test
	public void s3_job08_sheWalksJumpsPicksUpAndShoots() {
		GameLogic.Actor p = GameLogic.player;
		// Her feet rest on the top of cell row 13, because y + h equals 13 * 20 = 260.
		assertTrue("on the floor", p.onGround && p.y + p.h == 13 * 20);
		hold(LEFT);
		waitFor("the map's side", () -> p.x == 0, 3000);
		release(LEFT);
		int x = p.x;
		hold(RIGHT);
		waitFor("the pickups", () -> p.owned[1] && p.ammo[1] == 20, 5000);
		release(RIGHT);
		assertTrue(p.x > x + 40);
		int y = p.y;
		hold(UP);
		waitFor("a jump", () -> p.y < y - 30, 3000);
		release(UP);
		waitFor("the landing", () -> p.y == y, 3000);
		press(FIRE);
		assertEquals("weapon 0 needs no ammo", 20, p.ammo[1]);
		press(35); // '#'
		// '#' switches to weapon 1, the weapon that was just picked up with 20 rounds.
		assertEquals(1, p.weapon);
		press(FIRE);
		waitFor("ammo used", () -> p.ammo[1] == 19, 2000);
	}

	@Test
	public void s4_job09_job18_pauseAndResume() {
		press(LEFT_SOFT);
		// The pause screen is recognised by the same pixel colour that MenuTest checks when the
		// main menu frame has drawn in.
		waitFor("the pause screen", () -> pixel(40, 100) == 0xb9f72a, 3000);
		int x = GameLogic.player.x;
		hold(RIGHT);
		// This is checked right after the key goes down: while the game is paused, a held
		// direction does not move her.
		assertEquals("paused", x, GameLogic.player.x);
		press(FIRE);
		// RIGHT is still held, so once FIRE resumes play she moves on without a new press.
		waitFor("play again", () -> GameLogic.player.x > x, 3000);
		release(RIGHT);
		interrupt();
		waitFor("the pause screen", () -> pixel(40, 100) == 0xb9f72a, 3000);
		press(FIRE);
		waitFor("play again", () -> pixel(40, 100) != 0xb9f72a, 3000);
		Display.getDisplay(GameMIDlet.instance).callSerially(() -> sleep(2500)); // the phone stalls
		waitFor("the pause screen", () -> pixel(40, 100) == 0xb9f72a, 8000);
		press(FIRE);
	}

	@Test
	public void s5_job11_healthGoneIsLost() {
		// With 10 health left, one more touch of 10 takes her to zero.
		GameLogic.player.health = 10; // as after nine hits
		waitFor("the enemy's touch", () -> GameCanvas.instance.dialog != null, 30000);
		assertEquals(GameCanvas.localizedStrings[54], textOf(GameCanvas.instance.dialog));
		press(RIGHT_SOFT);
		assertNotNull("only OK closes it", GameCanvas.instance.dialog);
		press(FIRE);
		menu(0);
	}

	/**
	 * Used inside the callSerially Runnable, which cannot throw the checked InterruptedException,
	 * so the exception is rethrown unchecked.
	 */
	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void s6_job09_quitFromThePause() {
		play(0);
		press(LEFT_SOFT);
		waitFor("the pause screen", () -> pixel(40, 100) == 0xb9f72a, 3000);
		press(RIGHT_SOFT);
		menu(0);
		assertNull(GameCanvas.gameLogic);
	}

	@Test
	public void s7_job10_theExitEndsTheLevelSavesAndOpensTheNext() throws Exception {
		play(0);
		hold(RIGHT);
		// Holding right and up together walks and jumps her to the level's exit.
		hold(UP);
		waitFor("the level-complete screen", () -> GameCanvas.menuId == 12 && GameCanvas.screenState == 1, 30000);
		release(UP);
		release(RIGHT);
		assertEquals(2, GameCanvas.unlockedLevels);
		assertTrue(GameCanvas.score >= 500);
		// The fields are read in the order they were written: a byte 0, the unlocked count 2, the
		// score as an int, and then whether weapon 0 is owned.
		DataInputStream save = saved();
		assertEquals(0, save.readByte());
		assertEquals(2, save.readByte());
		assertEquals(GameCanvas.score, save.readInt());
		assertTrue("weapon 0", save.readBoolean());
		menu(12);
		press(FIRE);
		dialog();
		assertEquals(GameCanvas.localizedStrings[57], textOf(GameCanvas.instance.dialog));
		press(RIGHT_SOFT);
		menu(0);
	}

	@Test
	public void s8_job12_continueOpensTheLevelSelectAtTheLastOpenLevel() {
		choose(0);
		menu(1);
		choose(0);
		menu(7);
		// With two levels unlocked, the bar opens on index 1, the last open level.
		assertEquals(1, GameCanvas.instance.selectedIndex);
		press(RIGHT_SOFT);
		menu(1);
	}

	@Test
	public void s9_job13_deleteSaveResetsToOneOpenLevel() throws Exception {
		choose(1);
		dialog();
		press(RIGHT_SOFT);
		menu(0);
		choose(0);
		menu(1);
		choose(1);
		dialog();
		press(FIRE);
		menu(7);
		// Confirming the delete sets one open level both in memory and in the record's second
		// byte, which is read after skipping the first.
		assertEquals(1, GameCanvas.unlockedLevels);
		DataInputStream save = saved();
		save.readByte();
		assertEquals(1, save.readByte());
		press(RIGHT_SOFT);
		menu(0);
	}

	static DataInputStream saved() throws Exception {
		// With false, a missing store throws rather than being created. The helper expects exactly
		// one record and closes the store before the bytes are parsed.
		RecordStore rs = RecordStore.openRecordStore("alexaDA", false);
		assertEquals(1, rs.getNumRecords());
		byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
		rs.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data));
	}
}
