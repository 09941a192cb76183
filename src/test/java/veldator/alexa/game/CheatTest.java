/*
 * Plays one game with the Phone helpers. The name-ordered methods share its state: s1 types the
 * cheats on the splash, s2 checks them in level 1, and s3 beats the boss of level 3 with the
 * strongest weapon and checks the kill and score.
 */
package veldator.alexa.game;

import static org.junit.Assert.*;
import static veldator.alexa.game.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One game with every cheat on, played in the order of the methods.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {

	@Test
	public void s1_job03_cheatsTypedOnTheSplash() {
		start();
		menu(4);
		choose(1);
		waitFor("the splash", () -> GameCanvas.screenState == 3, 5000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		// Console output is captured so the cheat names printed while typing can be checked, and
		// it is restored in finally so a failure leaves no redirect.
		System.setOut(new PrintStream(out, true));
		try {
			// Codes 48 to 57 are the number keys '0' to '9', each typed three times.
			press(49, 49, 49, 51, 51, 51, 55, 55, 55, 57, 57, 57, 48, 48, 48);
		} finally {
			System.setOut(console);
		}
		assertEquals("CHEAT_UNLOCK_LEVELS CHEAT_GOD_MODE CHEAT_ALL_WEAPONS CHEAT_UNLIMITED_AMMO CHEAT_FAKE_HIGHSCORES",
				out.toString().trim().replaceAll("\\s+", " "));
		assertEquals(8, GameCanvas.unlockedLevels);
		assertEquals(3, GameCanvas.screenState);
		press(LEFT_SOFT);
		menu(0);
	}

	@Test
	public void s2_job03_cheatsInPlay() {
		play(0);
		GameLogic.Actor p = GameLogic.player;
		for (int w = 0; w < 5; w++) {
			assertTrue(p.owned[w]);
			assertEquals(99, p.ammo[w]);
		}
		// 35 is the '#' key. Ammo still reads 99 after firing, which shows cheat 3 at work.
		press(35, FIRE, FIRE);
		assertEquals(99, p.ammo[1]);
		hold(RIGHT); // through the enemy, then into the pit
		dialog();
		release(RIGHT);
		assertEquals("no damage", 100, p.health);
		press(FIRE);
		menu(0);
	}

	@Test
	public void s3_job07_job10_theBossOfLevel3EndsIt() {
		play(2);
		assertNotNull(GameCanvas.levelAnimB);
		GameLogic.Actor p = GameLogic.player;
		hold(RIGHT);
		waitFor("the boss's floor", () -> p.y > 500 && p.onGround, 20000);
		release(RIGHT);
		hold(LEFT);
		waitFor("her to turn", () -> p.dir < 0, 3000);
		release(LEFT);
		// With every weapon owned, four switches go from weapon 0 to 4.
		press(35, 35, 35, 35);
		assertEquals(4, p.weapon);
		long end = System.currentTimeMillis() + 30000;
		while (GameCanvas.screenState == 2 && System.currentTimeMillis() < end) {
			press(FIRE);
		}
		menu(12);
		assertEquals(1, GameLogic.getKills());
		// At least 1000 for the boss plus 500 for ending the level.
		assertTrue(GameCanvas.score >= 1500);
	}
}
