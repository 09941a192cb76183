/*
 * Drives one running GameMIDlet through the sound question, the menus, help, about, the level
 * select, the story and briefing, a hide, screen taps and exit. The methods share that game, so
 * each starts where the last one stopped. Name-ascending order runs them by their s-numbers, which
 * is why s99 sorts after s10.
 */
package veldator.alexa.game;

import static org.junit.Assert.*;
import static veldator.alexa.game.Phone.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One game, played through the menus in the order of the methods.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@Test
	public void s01_job01_startShowsLoadingLogosThenTheSoundQuestion() {
		start();
		waitFor("the logos", () -> GameCanvas.introStage == 1 && GameCanvas.mengLogoImage != null, 10000);
		waitFor("the sound question", () -> GameCanvas.screenState == 1 && GameCanvas.menuId == 4, 10000);
		assertNull("logos released", GameCanvas.mengLogoImage);
		// The two items are on and off: s02 chooses item 0 and sees sound enabled, and s04 chooses
		// item 1 and sees it disabled.
		assertEquals(2, GameCanvas.instance.currentMenuItems.length);
	}

	@Test
	public void s02_job02_soundOnLeadsToTheSplashThenTheMainMenu() {
		menu(4);
		choose(0);
		waitFor("the splash", () -> GameCanvas.screenState == 3, 5000);
		assertTrue(GameMIDlet.soundEnabled);
		menu(0); // after 5 seconds
	}

	@Test
	public void s03_job04_menusMoveScrollAndGoBack() {
		menu(0);
		assertEquals(0xb9f72a, pixel(24, 41)); // the frame drew itself in
		press(DOWN, DOWN);
		assertEquals(2, GameCanvas.instance.selectedIndex);
		press(50); // '2'
		// A digit key selects by number, so '2' puts the bar on item 1.
		assertEquals(1, GameCanvas.instance.selectedIndex);
		press(UP, UP);
		// From item 1, the first UP reaches item 0 and the second changes nothing, so the bar does
		// not wrap to the last item.
		assertEquals("stays on the first item", 0, GameCanvas.instance.selectedIndex);
		choose(1); // sound settings
		menu(4);
		press(RIGHT_SOFT);
		menu(0);
		// Going back keeps the main menu's bar on the item that opened the sub-menu.
		assertEquals(1, GameCanvas.instance.selectedIndex);
	}

	@Test
	public void s04_job14_soundSettingsTurnSoundOff() {
		choose(1);
		menu(4);
		choose(1);
		menu(0);
		assertFalse(GameMIDlet.soundEnabled);
	}

	@Test
	public void s05_job15_helpShowsThreeTopics() {
		choose(2);
		menu(5);
		for (int topic = 0; topic < 3; topic++) {
			choose(topic);
			dialog();
			// Topic t shows localized string 37 + t, so topic 2 shows string 39.
			assertEquals(GameCanvas.localizedStrings[37 + topic], textOf(GameCanvas.instance.dialog));
			press(FIRE);
			menu(5);
		}
		press(RIGHT_SOFT);
		menu(0);
	}

	@Test
	public void s06_job16_aboutShowsItsDialog() {
		choose(3);
		dialog();
		assertEquals(GameCanvas.localizedStrings[28] + GameCanvas.localizedStrings[29], textOf(GameCanvas.instance.dialog));
		press(RIGHT_SOFT);
		menu(0);
	}

	@Test
	public void s07_job05_job06_newGameOpensTheLevelSelectWithLockedLevels() {
		choose(0);
		menu(7);
		assertEquals(8, GameCanvas.instance.currentMenuItems.length);
		press(DOWN);
		int bar = pixel(44, GameCanvas.instance.listY + 30 + 3);
		// The pixel is masked to RGB, so a shift by 16 gives red, which must exceed green.
		assertTrue("a locked level has a red bar", (bar >> 16) > (bar >> 8 & 0xff));
		press(FIRE);
		assertEquals("a locked level does not open", 7, GameCanvas.menuId);
		assertNull(GameCanvas.instance.dialog);
		press(DOWN, DOWN, DOWN, DOWN, DOWN);
		assertTrue("scrolled past 6 items", GameCanvas.instance.firstVisible > 0);
	}

	@Test
	public void s08_job07_storyAndBriefingLeadToTheLevel() {
		choose(0);
		dialog();
		// The right soft key closes the story and returns to the level select. FIRE on the level
		// then opens a dialog, and a second FIRE leads on to the briefing.
		press(RIGHT_SOFT);
		menu(7);
		press(FIRE);
		dialog();
		press(FIRE);
		waitFor("the briefing", () -> GameCanvas.instance.dialog != null
				&& GameCanvas.localizedStrings[56].equals(textOf(GameCanvas.instance.dialog)), 5000);
		press(RIGHT_SOFT);
		menu(0);
	}

	@Test
	public void s09_job18_hiddenAndShownWaitsForOk() {
		interrupt();
		waitFor("press OK to continue", () -> GameCanvas.waitingForKey, 5000);
		assertEquals(0xffffff, pixel(65, 161)); // its first glyph
		press(DOWN);
		assertTrue(GameCanvas.waitingForKey);
		press(53); // '5'
		assertFalse(GameCanvas.waitingForKey);
		menu(0);
	}

	@Test
	public void s10_job19_tapsOnTheBottomCornersAreSoftKeys() {
		// The device is 240 by 320, so (10, 300) is the bottom-left corner, which opens the level
		// select from item 0. The tap at (230, 300), in the bottom-right corner, goes back.
		display().pointerPressed(10, 300);
		display().pointerReleased(10, 300);
		menu(7);
		display().pointerPressed(230, 300);
		display().pointerReleased(230, 300);
		menu(0);
	}

	@Test
	public void s99_job17_exitEndsTheGame() {
		choose(4);
		waitFor("the end", () -> !GameCanvas.running, 5000);
	}
}
