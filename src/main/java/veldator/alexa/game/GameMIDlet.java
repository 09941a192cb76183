/*
 * Serves as the MIDP entry point. The first startApp records the instance, reads the extra-menu
 * labels and title from descriptor properties, shows a GameCanvas and starts its thread, and later
 * startApp calls do nothing. destroyApp clears GameCanvas.running and stops music, and exit also
 * tells the platform the MIDlet is done.
 */
package veldator.alexa.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMIDlet extends MIDlet {

	public static GameMIDlet instance;
	public static boolean soundEnabled = false;
	public static boolean paused = false;
	public static final boolean showZedLogo = false; // no zed.png is shipped

	// Extras menu (menu 3): labels, title and links come from the application descriptor
	public static final short[] extraMenuItems = { 130, 131, 132, 133, 134 };
	public static String[] extraMenuLabels = new String[5];
	public static String[] extraMenuTitles = new String[1];
	public static int extraMenuTitleIndex = 0;

	protected void startApp() {
		if (instance == null) {
			instance = this;
			for (int i = 0; i < extraMenuLabels.length; i++) {
				// Reads Extra-Name-1 to Extra-Name-5. An absent property leaves null.
				extraMenuLabels[i] = getAppProperty("Extra-Name-" + (i + 1));
			}
			extraMenuTitles[0] = getAppProperty("Extra-Title");
			GameCanvas canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
		SoundManager.getInstance().stop();
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}

	public static void deleteRecordStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// no such store: nothing to delete
		}
	}

	public void selectExtraItem(int item) {
		try {
			// Item 0 opens Extra-URL-1. A failed request is only printed.
			platformRequest(getAppProperty("Extra-URL-" + (item + 1)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
