package veldator.alexa.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The heroine's 5 weapons, each owned or not, with its ammo.
public final class SaveData {

	public final boolean[] owned = new boolean[5];
	public final int[] ammo = new int[5];

	public SaveData() {
		owned[0] = true;
	}

	public void read(DataInputStream in) throws IOException {
		for (int i = 0; i < 5; i++) {
			owned[i] = in.readBoolean();
			ammo[i] = in.readInt();
		}
	}

	public void write(DataOutputStream out) throws IOException {
		for (int i = 0; i < 5; i++) {
			out.writeBoolean(owned[i]);
			out.writeInt(ammo[i]);
		}
	}

	// the first gets the weapons, the second the ammo (cheat 2: all weapons, cheat 3: 99 ammo)
	public void applyTo(GameLogic.Actor armed, GameLogic.Actor loaded) {
		for (int i = 0; i < 5; i++) {
			armed.owned[i] = owned[i] || GameCanvas.cheatUnlocked[2];
			loaded.ammo[i] = GameCanvas.cheatUnlocked[3] ? 99 : ammo[i];
		}
	}

	public void takeFrom(GameLogic.Actor player) {
		for (int i = 0; i < 5; i++) {
			owned[i] = player.owned[i];
			ammo[i] = player.ammo[i];
		}
	}
}
