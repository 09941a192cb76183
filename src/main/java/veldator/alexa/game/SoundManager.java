package veldator.alexa.game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

	private static SoundManager instance;

	private final Vector tracks = new Vector(); // MIDI data; the n-th file loaded is track n
	private Player player;
	private int current = -1;

	public static SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public void load(String name) {
		tracks.addElement(AssetLoader.getInstance().loadBytes(name));
	}

	// The track already playing goes on; one that has ended starts again; another one is stopped first.
	public void play(int id) {
		if (player != null && current == id && player.getState() == Player.STARTED) {
			return;
		}
		stop();
		try {
			player = Manager.createPlayer(new ByteArrayInputStream((byte[]) tracks.elementAt(id)), "audio/midi");
			player.start();
			current = id;
		} catch (Throwable e) {
			stop(); // a host that cannot play MIDI leaves the game silent
		}
	}

	public void stop() {
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
				// already closed by the host
			}
			player = null;
		}
		current = -1;
	}
}
