/*
 * Tests that start the real MIDlet in a headless emulator with in-memory record storage, then
 * check painted pixels, stored settings and key handling. start is shared with LevelTest; after it
 * the frame loop sleeps, so each test calls step itself.
 */
package mobile.framework.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.GameScene;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AppTest {

	/**
	 * Expected RGB colours of the painted views.
	 */
	static final int PINK = 0xDE25A3;
	static final int COUPLE = 0x466EDC;
	static final int KISS1 = 0xC828A0;
	static final int KISS2 = 0xF05AC8;

	/**
	 * Starts the MIDlet once, then sends its loop to sleep so that only the tests play.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// A non-null instance means another test class in this JVM already started the MIDlet.
		if (App.instance != null) return;
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "mobile.framework.runtime.core.App",
				"--propertiesjad", "target/test-classes/program.jad"});
		// The loop's next sleep becomes practically endless; the pause gives startApp time to
		// finish and the loop time to reach that sleep.
		App.setFrameDelay(Integer.MAX_VALUE);
		Thread.sleep(500);
	}

	/**
	 * The colour at x, y when the current view is painted on black.
	 */
	static int pixel(final int x, final int y) {
		// Painting onto an image first filled black gives a known colour wherever the view draws
		// nothing.
		final Image image = Image.createImage(App.screenWidth, App.canvasHeight);
		final Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, App.screenWidth, App.canvasHeight);
		App.current.paint(g);
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void startShowsTheGameViewWithTheCouple() {
		assertTrue(App.current instanceof GameScene);
		assertEquals(PINK, pixel(App.screenWidth - 1, 0));
		assertEquals(COUPLE, pixel(App.screenWidth / 2, App.canvasHeight - 1));
	}

	@Test
	public void settingsAreReadBackFromStorage() {
		assertTrue(App.isStorageEnabled());
		App.setString("test.key", "kept");
		// A second write to the same key overwrites its record; clearing and reloading proves the
		// value came from the store.
		App.setString("test.key", "changed");
		App.settings.clear();
		App.loadSettings();
		assertEquals("changed", App.getString("test.key"));
		assertEquals("/kissing.mid", App.getString("snd.kissing"));
	}

	@Test
	public void aHeldKeyReachesTheScene() throws Exception {
		final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		final int fire = App.canvas.getKeyCode(Canvas.FIRE);
		display.keyPressed(fire);
		// The pause lets the emulator deliver the key event before step reads keysDown.
		Thread.sleep(300);
		App.instance.step();
		final int held = pixel(App.screenWidth / 2, App.canvasHeight - 1);
		// Either kiss frame may show, depending on the animation's timing.
		assertTrue(held == KISS1 || held == KISS2);

		display.keyReleased(fire);
		Thread.sleep(300);
		App.instance.step();
		assertEquals(COUPLE, pixel(App.screenWidth / 2, App.canvasHeight - 1));
	}
}
