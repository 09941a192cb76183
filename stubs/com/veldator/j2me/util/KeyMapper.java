/*
 * Stand-in for the maker's own utility library, which is not to be had here:
 * only the key mapping that GameCanvas calls, written from its callers.
 */
package com.veldator.j2me.util;

public final class KeyMapper {

	// device key code -> action: 0 left soft, 1 right soft, 2 fire, 3 right, 4 left, 5 up, 6 down, 9 clear
	public static char getAction(int keyCode) {
		switch (keyCode) {
			case -6: return 0;
			case -7: return 1;
			case -5: return 2;
			case -4: return 3;
			case -3: return 4;
			case -1: return 5;
			case -2: return 6;
			case -8: return 9;
			default: return 0xffff;
		}
	}
}
