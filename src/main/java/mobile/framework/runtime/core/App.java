/*
 * The MIDlet loads settings, builds one Canvas and runs a thread that calls step, then sleeps
 * frameDelay ms. Canvas key events set one bit per game action in keysDown; step derives the newly
 * hit bits, calls the current Scene's key handlers for held keys, updates it and repaints.
 * showView and newGame call onExit on the old scene before enter builds and enters the new one.
 * Settings come from settings.txt, overlaid by key and value records in the store named after the
 * MIDlet, which setString writes back.
 */
package mobile.framework.runtime.core;

import game.GameScene;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: settings, images, the views and the frame loop that hands them the keys.
 */
public final class App extends MIDlet implements CommandListener, Runnable {

	public static App instance;
	public static String appName;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Bounds height given to each scene; resetClip uses screenHeight instead.
	 */
	public static int canvasHeight;

	/**
	 * The one scene that gets keys, updates and paints; enter replaces it.
	 */
	static Scene current;
	static Canvas canvas;

	static final Hashtable settings = new Hashtable();
	/**
	 * Setting key to record id, so setString overwrites a key's record instead of adding another.
	 */
	private static final Hashtable recordIds = new Hashtable();
	private static RecordStore store;
	private static final Random random = new Random();

	private static boolean paused;
	/**
	 * Sleep between frames in ms; 100 gives at most about ten frames a second.
	 */
	private static int frameDelay = 100;
	/**
	 * Bit n is set while game action n is held; lastKeys holds the bits seen by the previous step.
	 */
	private static int keysDown;
	private static int lastKeys;

	final Command newGameCommand = new Command("New game", Command.SCREEN, 1);
	private final Command exitCommand = new Command("Exit", Command.EXIT, 2);
	/**
	 * Written by commandAction on the UI thread, read and cleared by step on the loop thread.
	 */
	private Command command;
	private Thread loop;

	protected void startApp() {
		paused = false;
		// startApp runs again after pauseApp; once the loop exists, only the pause flag needs
		// clearing.
		if (loop != null) return;

		instance = this;
		appName = getAppProperty("MIDlet-Name");
		loadSettings();

		canvas = new Canvas() {
			protected void paint(final Graphics g) {
				current.paint(g);
			}

			protected void keyPressed(final int keyCode) {
				if (keyCode == KEY_STAR) current.onCancel();
				// Keys with no game action map to 0 and set bit 0, which step never tests.
				keysDown |= 1 << getGameAction(keyCode);
			}

			protected void keyReleased(final int keyCode) {
				keysDown &= ~(1 << getGameAction(keyCode));
			}

			protected void showNotify() {
				// These visibility flags make BaseLevel.update hold the level while the canvas is
				// hidden.
				paused = false;
			}

			protected void hideNotify() {
				paused = true;
			}
		};
		canvas.addCommand(newGameCommand);
		canvas.addCommand(exitCommand);
		canvas.setCommandListener(this);
		screenWidth = canvas.getWidth();
		screenHeight = canvas.getHeight();
		canvasHeight = canvas.getHeight();

		// The first scene is entered before the canvas is shown, so paint always has a current
		// scene.
		enter(0);
		Display.getDisplay(this).setCurrent(canvas);
		loop = new Thread(this);
		loop.start();
	}

	protected void pauseApp() {
		paused = true;
	}

	protected void destroyApp(final boolean unconditional) {
		// Clearing loop ends run's while test after the current sleep; onExit(true) marks the left
		// scene as resumable.
		loop = null;
		current.onExit(true);
	}

	public void commandAction(final Command c, final Displayable d) {
		// The loop carries the command out between two frames.
		command = c;
	}

	public void run() {
		// Setting loop to null, or to another thread, stops this thread.
		while (loop == Thread.currentThread()) {
			step();
			try {
				Thread.sleep(frameDelay);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * One frame: the command given since the last one, the held game keys, update and paint.
	 */
	void step() {
		// Exit is handled before everything else, so no further update or paint runs.
		if (command == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
			return;
		}
		if (command == newGameCommand) newGame();
		command = null;

		// keysDown is read once because the UI thread can change it during step. Example: lastKeys
		// holds LEFT and down holds LEFT and FIRE, so hit holds FIRE alone.
		final int down = keysDown;
		final int hit = down & ~lastKeys;
		lastKeys = down;
		final Scene scene = current;
		// Handlers run every frame while their key is held, in the order left, right, up, down,
		// fire; update comes after, so the scene sees this frame's keys.
		if ((down & (1 << Canvas.LEFT)) != 0) scene.onLeft(hit, down);
		if ((down & (1 << Canvas.RIGHT)) != 0) scene.onRight(hit, down);
		if ((down & (1 << Canvas.UP)) != 0) scene.onUp(hit, down);
		if ((down & (1 << Canvas.DOWN)) != 0) scene.onDown(hit, down);
		if ((down & (1 << Canvas.FIRE)) != 0) scene.onFire(hit, down);
		scene.update();

		// serviceRepaints waits for the paint, so each frame is drawn before the loop sleeps.
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * The current game is left first, so that its saved state is not resumed.
	 */
	static void newGame() {
		// The old scene is left before game.resume is emptied, so the new scene's
		// BaseLevel.prepare finds it empty and skips the cached state.
		current.onExit(false);
		setString("game.resume", "");
		GameScene.clearScore();
		enter(0);
	}

	public static void showView(final int id) {
		current.onExit(false);
		enter(id);
	}

	private static void enter(final int id) {
		// Id 1 is the result screen, every other id a new GameScene.
		final Scene scene = id == 1 ? GameScene.createResultScreen() : new GameScene();
		scene.setBounds(0, 0, screenWidth, canvasHeight);
		scene.onEnter(0, 0, null, false);
		// current changes only after onEnter has returned.
		current = scene;
	}

	/**
	 * The defaults from the jar's settings.txt, then the values saved in the store named appName.
	 */
	static void loadSettings() {
		try {
			final InputStream in = App.class.getResourceAsStream("/settings.txt");
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Copies the resource a byte at a time; toString decodes with the platform's default
			// encoding.
			for (int b = in.read(); b != -1; b = in.read()) {
				bytes.write(b);
			}
			in.close();
			final String text = bytes.toString();
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end == -1) end = text.length();
				// trim drops a trailing carriage return; lines without '=' or starting with it are
				// skipped, and the value is everything after the first '=', so "a=b=c" gives key a
				// and value "b=c".
				final String line = text.substring(start, end).trim();
				final int equals = line.indexOf('=');
				if (equals > 0) settings.put(line.substring(0, equals), line.substring(equals + 1));
				start = end + 1;
			}
		} catch (Exception e) {
		}

		try {
			// Each record holds one UTF key and one UTF value; when two records share a key, the
			// one enumerated last wins.
			store = RecordStore.openRecordStore(appName, true);
			final RecordEnumeration records = store.enumerateRecords(null, null, false);
			while (records.hasNextElement()) {
				final int id = records.nextRecordId();
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
				final String key = in.readUTF();
				settings.put(key, in.readUTF());
				recordIds.put(key, new Integer(id));
			}
		} catch (Exception e) {
		}
	}

	public static String getString(final String key) {
		return (String) settings.get(key);
	}

	public static String getSetting(final String key, final String def) {
		final String value = getString(key);
		return value == null ? def : value;
	}

	/**
	 * Returns 0 for a missing or non-numeric value.
	 */
	public static int getInt(final String key) {
		try {
			return Integer.parseInt(getString(key));
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The in-memory value changes even when no store is open or the write fails.
	 */
	public static void setString(final String key, final String value) {
		settings.put(key, value);
		if (store == null) return;
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(key);
			out.writeUTF(value);
			final byte[] data = bytes.toByteArray();
			final Integer id = (Integer) recordIds.get(key);
			if (id == null) {
				recordIds.put(key, new Integer(store.addRecord(data, 0, data.length)));
			} else {
				store.setRecord(id.intValue(), data, 0, data.length);
			}
		} catch (Exception e) {
		}
	}

	public static boolean isStorageEnabled() {
		return store != null;
	}

	public static void deleteStore(final String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}

	/**
	 * Null when the jar lacks the image.
	 */
	public static Image loadImage(final String path) {
		// Images are cached by path, so repeated calls return the same Image; a failed load is not
		// cached and is tried again on every call.
		Image image = (Image) ResourceCache.images.get(path);
		if (image == null) {
			try {
				image = Image.createImage(path);
				ResourceCache.images.put(path, image);
			} catch (Exception e) {
			}
		}
		return image;
	}

	public static int random(final int n) {
		// n must be positive, or Random.nextInt throws IllegalArgumentException.
		return random.nextInt(n);
	}

	public static void vibrate(final int duration) {
		Display.getDisplay(instance).vibrate(duration);
	}

	public static String normalize(final String s) {
		// Example: " ab " gives "AB"; null gives an empty string.
		return s == null ? "" : s.trim().toUpperCase();
	}

	public static boolean isTopAligned() {
		return "true".equals(getString("view.topaligned"));
	}

	public static boolean isSoundEnabled() {
		return "true".equals(getString("snd.enabled"));
	}

	public static void setFrameDelay(final int delay) {
		frameDelay = delay;
	}

	public static void resetClip(final Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static boolean isPaused() {
		return paused;
	}
}
