package veldator.alexa.game;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

// Starts the real GameMIDlet in MicroEmulator's headless mode (one game per test class) and presses its keys.
final class Phone {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static void start() {
		if (GameMIDlet.instance == null) {
			Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory",
					"--appclassloader", "system", "veldator.alexa.game.GameMIDlet" });
		}
		waitFor("the game to run", () -> GameCanvas.running, 20000);
	}

	// from the start, through the sound question and the splash, to the main menu
	static void toMainMenu(boolean sound) {
		start();
		menu(4);
		choose(sound ? 0 : 1);
		waitFor("the splash", () -> GameCanvas.screenState == 3, 5000);
		press(FIRE);
		menu(0);
	}

	// from the main menu, through the level select and the briefing, into play
	static void play(int level) {
		choose(0);
		waitFor("a menu", () -> GameCanvas.menuId != 0, 5000);
		if (GameCanvas.menuId == 1) {
			menu(1);
			choose(0);
		}
		menu(7);
		choose(level);
		do {
			dialog();
			press(FIRE);
		} while (GameCanvas.screenState != 2 && GameCanvas.instance.dialog != null);
		waitFor("play", () -> GameCanvas.screenState == 2 && !GameCanvas.loading, 10000);
	}

	// a call or another screen hides the game, then it shows again
	static void interrupt() {
		Display display = Display.getDisplay(GameMIDlet.instance);
		display.setCurrent(new Form("call"));
		waitFor("the game hidden", () -> GameMIDlet.paused, 5000);
		display.setCurrent(GameCanvas.instance);
		waitFor("the game shown", () -> !GameMIDlet.paused, 5000);
	}

	static void hold(int key) {
		display().keyPressed(key);
		delivered();
	}

	static void release(int key) {
		display().keyReleased(key);
		delivered();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
	}

	static void press(int... keys) {
		for (int key : keys) {
			display().keyPressed(key);
			display().keyReleased(key);
			delivered();
			waitFor("the key to be read", () -> {
				int pending = 0;
				for (byte p : GameCanvas.keyPending) {
					pending += p;
				}
				return pending == 0;
			}, 5000);
		}
	}

	// waits until the emulator has handed the events posted so far to the canvas
	static void delivered() {
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(GameMIDlet.instance).callSerially(done::countDown);
		try {
			done.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// waits for menu id, drawn in (fire skips the drawing, as a player may)
	static void menu(int id) {
		waitFor("menu " + id, () -> GameCanvas.screenState == 1 && GameCanvas.menuId == id
				&& GameCanvas.instance.dialog == null && !GameCanvas.loading, 10000);
		if (phase() != 4) {
			press(FIRE);
		}
		waitFor("menu " + id + " drawn in", () -> phase() == 4, 5000);
	}

	// moves the bar to item n of the menu and chooses it
	static void choose(int n) {
		while (GameCanvas.instance.selectedIndex < n) {
			press(DOWN);
		}
		while (GameCanvas.instance.selectedIndex > n) {
			press(UP);
		}
		press(FIRE);
	}

	static void dialog() {
		waitFor("a dialog", () -> GameCanvas.instance.dialog != null, 10000);
	}

	static int phase() {
		try {
			Field f = GameCanvas.class.getDeclaredField("animPhase");
			f.setAccessible(true);
			return f.getByte(GameCanvas.instance);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String textOf(DialogPanel d) {
		try {
			Field f = DialogPanel.class.getDeclaredField("text");
			f.setAccessible(true);
			return (String) f.get(d);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// what the screen shows now
	static int pixel(int x, int y) {
		Image img = Image.createImage(240, 320);
		GameCanvas.instance.paint(img.getGraphics());
		int[] argb = new int[1];
		img.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0] & 0xffffff;
	}

	static void waitFor(String what, BooleanSupplier state, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!state.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
