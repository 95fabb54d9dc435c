/*
 * Adapts one KissLevel to the Scene callbacks. setBounds stores the view rectangle, and onEnter
 * copies it into the level before prepare and begin, so bounds must be set first. update, paint
 * and the key callbacks are forwarded to the level. onExit stores the score with a salted hash and
 * chooses between saving state for resume and clearing the cache store.
 */
package game;

import level.KissLevel;
import level.ResultScreen;
import mobile.framework.runtime.core.App;
import mobile.framework.runtime.core.Scene;
import mobile.ui.widget.Widget;

import javax.microedition.lcdui.Graphics;

public final class GameScene implements Scene {

	private BaseLevel level = new KissLevel();

	private static String hashSalt = "SCORE_HASH_SALT";

	// Render properties and bounds
	private int posX;
	private int posY;
	private int width;
	private int height;

	public void onEnter(final int transition, final int duration, final Widget prev, final boolean resuming) {
		level.viewX = posX;
		level.viewY = posY;
		level.viewHeight = height;
		level.viewWidth = width;

		level.prepare();
		level.begin();
	}

	public void setBounds(final int left, final int top, final int width, final int height) {
		posX = left;
		posY = top;
		this.width = width;
		this.height = height;
	}

	public void onExit(final boolean resumable) {
		// The score is written before saveScoreHash because that method reads it back through
		// App.getInt("hs.score").
		App.setString("hs.score", ""+level.getScore());
		saveScoreHash();

		level.pause();

		// A lost game or a finished final level clears the resume flag and deletes the cache
		// store; otherwise level state is saved and resume is enabled. Both keys are always set to
		// opposite values.
		if (level.isGameOver() || (BaseLevel.hasMaxLevel && level.getLevel() >= level.maxLevel)) {
			App.setString("game.resume", "");
			App.setString("game.no-resume", "true");

			App.deleteStore(App.appName + "_cache");
		} else {
			level.saveState();

			App.setString("game.resume", "true");
			App.setString("game.no-resume", "");
		}

	}

	public static void saveScoreHash() {
		String score = "" + App.getInt("hs.score");
		String nickname = App.getString("hs.nickname");
		long hash = computeHash(hashSalt + score + App.normalize(nickname));

		App.setString("hs.hash", "" + hash);
	}

	private static long computeHash(String message) {
		int result = 0;
		for(int i = 0; i < message.length(); i++)
		{
			// (result<<6)+(result<<16)-result equals result*65599, so each step is result*65599
			// plus the character, with int overflow wrapping. For "A" the result is 65.
			result = message.charAt(i) + (result << 6) + (result << 16) - result;
		}
		// Masking clears the sign bit, so the stored hash is never negative.
		return result & 0x7fffffff;
	}

	public static void clearScore() {
		App.setString("hs.score", "");
		App.setString("hs.hash", "");
	}

	public void update() {
		level.update();
	}

	public void move(final int scrLeft, final int scrTop) {
		// Only the scene's position moves; the level's view coordinates are refreshed at the next
		// onEnter.
		posX += scrLeft;
		posY += scrTop;
	}

	public void paint(final Graphics g) {
		g.setColor(0xDE25A3);
		g.fillRect(posX, posY, width, height);
		level.paint(g);
	}

	public void resetTimer() {
		level.lastUpdateTime = -1;
	}

	public void onLeft(final int keyJustHit, final int keysDown) {
		level.moveLeft(keyJustHit);
	}

	public void onRight(final int keyJustHit, final int keysDown) {
		level.moveRight(keyJustHit);
	}

	public void onFire(final int keyJustHit, final int keysDown) {
		level.fire();
	}

	public void onUp(final int keyJustHit, final int keysDown) {
		level.pressUp(keyJustHit, keysDown);
	}

	public void onDown(final int keyJustHit, final int keysDown) {
		level.pressDown(keyJustHit, keysDown);
	}

	public void onCancel() {
		level.lastUpdateTime = -1;
	}

	public static Scene createResultScreen() {
		return new ResultScreen();
	}
}
