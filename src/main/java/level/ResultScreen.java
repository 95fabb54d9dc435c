/*
 * Shows the end screen chosen by the "cowboy.complete" setting: the win title, or the level title
 * with a saved-game footer. update bounces the title between 0 and 5 pixels, and onEnter sets a
 * 500 frame delay that onExit sets back to 100. Key and bounds callbacks do nothing.
 */
package level;

import mobile.framework.runtime.core.App;
import mobile.framework.runtime.core.Scene;
import mobile.ui.widget.Widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ResultScreen implements Scene {

	private Image titleImage;
	private Image footerImage;
	private int bounceOffset;
	private boolean bouncingDown;
	private boolean isWin;

	public void onExit(boolean resumable) {
		App.setFrameDelay(100);
	}

	public void update() {
		// The offset runs 0, 1 up to 5, then back down to 0, reversing at each end.
		if (bouncingDown) {
			bounceOffset--;
			if (bounceOffset < 0) {
				bounceOffset = 0;
				bouncingDown = false;
			}
		} else {
			bounceOffset++;
			if (bounceOffset >= 5) {
				bounceOffset = 5;
				bouncingDown = true;
			}
		}
	}

	public void onEnter(int transition, int duration, Widget prev, boolean resuming) {
		// load image based on success
		if (App.getSetting("cowboy.complete", "").length() == 0) {
			titleImage = App.loadImage("/level_goodjob.png");
			footerImage = App.loadImage("/gamesaved.png");
			isWin = false;
		} else {
			titleImage = App.loadImage("/win.png");
			footerImage = App.loadImage("/top_header.png");
			isWin = true;
		}
		App.setFrameDelay(500);
	}

	public void setBounds(int left, int top, int width, int height) {
	}

	public void onLeft(int keyJustHit, int keysDown) {
	}

	public void onRight(int keyJustHit, int keysDown) {
	}

	public void move(int x, int y) {
	}

	public void onFire(int keyJustHit,int keysDown) {
	}

	public void onUp(int keyJustHit,int keysDown) {
	}

	public void paint(Graphics g) {
		if (titleImage != null) {
			final int cx = App.screenWidth / 2;

			// Draw title image
			if (isWin) {
				// The win title's bottom sits 5 pixels above the top of the mbg1 image's height,
				// measured from the canvas bottom, plus the bounce.
				int top = (App.canvasHeight - App.loadImage("/mbg1.png").getHeight()) - 5;

				g.drawImage(titleImage, cx, top + bounceOffset, Graphics.HCENTER | Graphics.BOTTOM);
			} else {
				g.drawImage(titleImage, cx, bounceOffset, Graphics.HCENTER | Graphics.TOP);

				int top = App.canvasHeight - App.loadImage("/mbg2.png").getHeight();
				if (footerImage != null) {
					// The footer is drawn only when storage is enabled, and its bottom is anchored
					// above the mbg2 image's height.
					if (App.isStorageEnabled()) {
						g.drawImage(footerImage, cx, top, Graphics.HCENTER | Graphics.BOTTOM);
					}
				}
			}
		}
	}

	public void resetTimer() {
	}

	public void onCancel() {
	}

	public void onDown(int keyJustHit,int keysDown) {
	}
}
