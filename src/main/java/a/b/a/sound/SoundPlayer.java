/*
 * Keeps up to three realized MIDI players in a small cache, keyed by the path string that callers
 * pass in. play stops every cached player, loads the requested sound if it is not cached, and
 * starts it. When all slots are full, loadSound closes the player in slot 0 and shifts the others
 * down, so the oldest loaded sound is evicted first. players and soundNames are parallel arrays
 * that share indices, and a name is recorded only after its player is realized, so indexOfSound
 * finds only loaded entries.
 */
package a.b.a.sound;

import mobile.framework.runtime.core.App;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {

	/**
	 * Passed to VolumeControl.setLevel, which takes 0 to 100; at 100 the control is not touched at
	 * all.
	 */
	private static int volume = 50;
	private static int index = 0;
	private static int maxPlayers = 3;
	private static Player[] players = new Player[maxPlayers];
	private static String[] soundNames = new String[maxPlayers];
	private static String currentSound = "";

	public static void loadSound(String path) {
		int index = -1;

		try {
			String resource = App.getString(path);
			if (resource == null) return;

			// Search for empty player position
			for (int i = 0; i < players.length; i++) {
				if (players[i] == null) {
					index = i;
					break;
				}
			}

			// Remove top sound
			// Shift all values down
			if (index == -1) {
				// Every slot is taken, so slot 0 is released and each later entry moves down one.
				// The new sound then goes into the last slot, so names [a, b, c] become [b, c,
				// new].
				System.out.println("POP SOUND");
				if (players[0] != null) {
					try {
						players[0].stop();
					} catch (Exception e) {
					}
					try {
						players[0].deallocate();
					} catch (Exception e) {
					}
					try {
						players[0].close();
					} catch (Exception e) {
					}
					for (int i = 1; i < players.length; i++) {
						players[i-1] = players[i];
						soundNames[i-1] = soundNames[i];
					}
					players[players.length-1] = null;
					soundNames[players.length-1] = null;
				}

				index = players.length-1;
			}
			System.out.println("LOADING SOUND: "+index);
			// The value stored under path is the resource name opened from the classpath, while
			// path itself is the key recorded in soundNames.
			players[index] = Manager.createPlayer(App.instance.getClass().getResourceAsStream(resource), "audio/midi");
			players[index].realize();

			if (volume != 100) {
				VolumeControl volumeControl = (VolumeControl) players[index].getControl("VolumeControl");
				if (volumeControl != null)
					volumeControl.setLevel(volume);
			}

			try {
				// A failed prefetch is ignored and the sound still registers, but a failure in
				// createPlayer or realize goes to the catch below.
				players[index].prefetch();
			} catch (Exception e) {
			}

			soundNames[index] = path;

		} catch (Exception ex) {
			// A failed load closes and clears the slot, so the sound is not reported as loaded.
			try {
				players[index].close();
			} catch (Exception e) {
			}
			players[index] = null;
			soundNames[index] = null;
		}
	}

	public static void stopAll() {
		if (players == null) return;
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				try {
					players[i].stop();
				} catch (Exception ex) {
				}
			}
		}
	}

	public static void play(final String path, final boolean blocking) {
		if (App.isPaused()) return;
		if (!App.isSoundEnabled()) return;

		stopAll();

		String resource = App.getString(path);
		if (resource == null) return;

		// swapped stays true only when the sound was already cached and its path differs from
		// currentSound. Only then is the player rewound to time 0; a freshly loaded player is not
		// rewound.
		boolean swapped = true;
		if (indexOfSound(path) == -1) {
			swapped = false;
			loadSound(path);
		}
		if (swapped)
			swapped = (path.compareTo(currentSound) != 0);

		int index = indexOfSound(path);
		if (index >= 0) {
			try {
				// Checked again after loading, so a pause or mute that happens during loadSound
				// still keeps the sound from starting.
				if (App.isPaused() || !App.isSoundEnabled()) return;
				System.out.println("PLAYING SOUND: "+index);

				if (blocking) {
					// In the media API a loop count of -1 repeats indefinitely, so blocking sounds
					// loop until stopAll while others play once.
					players[index].setLoopCount(-1);
				} else {
					players[index].setLoopCount(1);
				}

				try {
					if (swapped)
						players[index].setMediaTime(0);
				} catch (Exception ex) {

				}

				players[index].start();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Entries match by compareTo equality and null slots are skipped; returns -1 when value is
	 * null or not cached.
	 */
	private static int indexOfSound(final String value) {
		if (value == null) return -1;
		for (int i = 0; i < soundNames.length; i++) {
			if (soundNames[i] != null && soundNames[i].compareTo(value) ==0)
				return i;
		}
		return -1;
	}

}
