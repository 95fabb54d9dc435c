package mobile.framework.runtime.core;

import mobile.ui.widget.Widget;

import javax.microedition.lcdui.Graphics;

/**
 * A view that App shows: it is entered and left, updated and painted once a frame, and gets the
 * game keys held in that frame.
 */
public interface Scene {

	/**
	 * App always passes transition 0, duration 0, no widget and resuming false.
	 */
	void onEnter(int transition, int duration, Widget prev, boolean resuming);

	/**
	 * App passes true only from destroyApp.
	 */
	void onExit(boolean resumable);

	void setBounds(int left, int top, int width, int height);

	void update();

	void move(int scrLeft, int scrTop);

	void paint(Graphics g);

	void resetTimer();

	void onLeft(int keyJustHit, int keysDown);

	void onRight(int keyJustHit, int keysDown);

	void onFire(int keyJustHit, int keysDown);

	void onUp(int keyJustHit, int keysDown);

	void onDown(int keyJustHit, int keysDown);

	void onCancel();
}
