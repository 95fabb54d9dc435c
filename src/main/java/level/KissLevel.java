/*
 * Builds a hold-to-kiss level on BaseLevel. setupLevel sets a 60-second time limit, a goal and
 * animation timings per level, and registers animations for four characters plus the couple.
 * onEventEnd queues a cycle of a delay, then appear, active and disappear for a randomly chosen
 * character. onEventUpdate adds progress and score while the key is held; if isActive() holds and
 * isPressed() does not, it clears the queue, replays that character's active and disappear events
 * and starts the red flash. paintOverlay draws the HUD and counts the flash down.
 */
package level;

import mobile.framework.runtime.core.App;
import mobile.framework.runtime.core.ResourceCache;

import game.BaseLevel;
import game.Event;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KissLevel extends BaseLevel {

	/**
	 * Frames left of the red flash. It is set to 4 on release and lowered once per paintOverlay,
	 * and a life is lost only at 4, so each release costs one life.
	 */
	private int phase = 0;

	private Image heartImage;
	private Image clockImage;
	private Image scoreImage;
	private Image progressBgImage;
	private Image progressImage;
	private Image redLayerImage;

	/**
	 * lastTickTime is the earliest time the next scoring tick may happen; pulseCount counts ticks
	 * in the current hold and scales the points.
	 */
	private long lastTickTime;
	private int pulseCount;

	protected void loadResources() {
		ResourceCache.clear();

		setBackground(App.loadImage("/background.png"));
		super.loadResources();

		// Settings for level
		int offsetX = 0;
		int offsetY = 0;
		if (!App.isTopAligned()) {
			// The board is bottom-aligned when not top-aligned: a 320 canvas with a 240 board
			// gives offsetY 80.
			offsetY = App.canvasHeight - getBoardSize();
		}
		Image leftImage = App.loadImage("/bgleft.png");
		if (leftImage != null) {
			offsetX = leftImage.getWidth();
		}
		setOffset(offsetX, offsetY);

		setLives(3);
		setMaxLives(3);

		redLayerImage = App.loadImage("/redlayer.png");
		heartImage = App.loadImage("/heart.png");
		clockImage = App.loadImage("/clock.png");
		scoreImage = App.loadImage("/score.png");
		progressBgImage = App.loadImage("/progress_bg.png");
		progressImage = App.loadImage("/progress.png");

		phase = 0;
		lastTickTime = 0;
		pulseCount = 0;
	}

	protected void onStart() {
		super.onStart();
		// The looping kiss sound is skipped on 240- and 320-wide screens.
		if (App.screenWidth != 240 && App.screenWidth != 320) {
			playSound("snd.kissing", true);
		}
	}

	protected void onInterrupt() {
		super.onInterrupt();
		pulseCount = 0;
		pause();
	}

	protected void setupLevel(final int level) {
		super.setupLevel(level);
		setTimeLimit(60000);

		setBackgroundPath( "/background.png");
		setTopBorder( "/bgtop.png");
		setLeftBorder( "/bgleft.png");
		setRightBorder( "/bgleft.png");

		int appearDuration = 100;
		int disappearDuration = 90;
		// Goals are 230, 240 and 260 for levels 1, 2 and 3, and levels 2 and 3 also shorten the
		// appear and disappear timings.
		setGoal(230);
		if (getLevel() == 2) {
			appearDuration = 70;
			disappearDuration = 90;
			setGoal(240);
		}
		if (getLevel() == 3) {
			appearDuration = 60;
			disappearDuration = 80;
			setGoal(260);
		}

		defineAnimation("sys.released", 5000, 10000, "/boygirl.png", -1, false,Graphics.HCENTER | Graphics.BOTTOM);
		defineAnimation("sys.pressed", 5000, 10000, "/kiss1.png;/kiss2.png", 500, true,Graphics.HCENTER | Graphics.BOTTOM);


		// Each character's three animations share one coordinate pair and anchor, and disappear
		// plays the appear frames in reverse.
		defineAnimation("cona.appear", 0, 10000, "/con_a_1.png;/con_a_2.png;/con_a_3.png", appearDuration, false, Graphics.LEFT | Graphics.BOTTOM);
		defineAnimation("cona.active", 0, 10000, "/con_a.png", 2000, false, Graphics.LEFT | Graphics.BOTTOM);
		defineAnimation("cona.disappear", 0, 10000, "/con_a_3.png;/con_a_2.png;/con_a_1.png", disappearDuration, false, Graphics.LEFT | Graphics.BOTTOM);

		defineAnimation("conb.appear", 0, 0, "/con_b_1.png;/con_b_2.png;/con_b_3.png", appearDuration, false, Graphics.TOP | Graphics.LEFT);
		defineAnimation("conb.active", 0, 0, "/con_b.png", 2000, false, Graphics.TOP | Graphics.LEFT);
		defineAnimation("conb.disappear", 0, 0, "/con_b_3.png;/con_b_2.png;/con_b_1.png", disappearDuration, false, Graphics.TOP | Graphics.LEFT);

		defineAnimation("teaa.appear", 10000, 10000, "/tea_a_1.png;/tea_a_2.png;/tea_a_3.png", appearDuration, false, Graphics.RIGHT | Graphics.BOTTOM);
		defineAnimation("teaa.active", 10000, 10000, "/tea_a.png", 2000, false, Graphics.RIGHT | Graphics.BOTTOM);
		defineAnimation("teaa.disappear", 10000, 10000, "/tea_a_3.png;/tea_a_2.png;/tea_a_1.png", disappearDuration, false, Graphics.RIGHT | Graphics.BOTTOM);

		defineAnimation("teab.appear", 10000, 0, "/tea_b_1.png;/tea_b_2.png;/tea_b_3.png", appearDuration, false, Graphics.TOP | Graphics.RIGHT);
		defineAnimation("teab.active", 10000, 0, "/tea_b.png", 2000, false, Graphics.TOP | Graphics.RIGHT);
		defineAnimation("teab.disappear", 10000, 0, "/tea_b_3.png;/tea_b_2.png;/tea_b_1.png", disappearDuration, false, Graphics.TOP | Graphics.RIGHT);

		// Get ready...
		Event gr = addTimedEvent(false, 2500, 100);
		// Id 100 marks this event for paintOverlay, which shows the get-ready image while it is
		// current.
		gr.locked = true;
		gr.intro = true;

		phase = 0;
		lastTickTime = 0;
		pulseCount = 0;
	}

	protected void reset() {
		phase = 0;
		lastTickTime = 0;
		pulseCount = 0;
	}

	protected void onEventUpdate(final Event event) {
		super.onEventUpdate(event);

		if (event == null) return;
		if (isActive()) {
			if (!isPressed()) {
				pulseCount = 0;
				release();
				// Released kiss
				String category = event.category;

				// phase 4 starts the flash, and emptying the queue cancels the pending cycle
				// before the character's active and disappear are queued again.
				phase = 4;
				while(getEventCount() > 0) {
					removeEvent();
				}

				Event active = addEvent(false, 3000, -1, category + ".active");
				active.category = category;
				active.locked = true;

				Event disappear = addEvent(false, -1, -1, category + ".disappear");
				disappear.category = category;

			} else {
				// Pressed kiss
				if (lastTickTime < System.currentTimeMillis()) {
					// A tick happens at most every 100 ms, and its points grow as 0, 10, 20, 30,
					// so four ticks give 60.
					addProgress(1);
					addScore(10*pulseCount);
					pulseCount++;

					lastTickTime = System.currentTimeMillis()+100;
				}

			}
		} else {
			// Leaving the active window resets the streak, so the next hold starts again at 0
			// points per tick.
			pulseCount = 0;
		}
	}

	protected void onEventEnd(final Event event) {
		super.onEventEnd(event);

		// Allow only one event
		if (getEventCount() > 1) return;

		// Values for events
		int appearDuration = 4000;
		int activeDelay = 3000;

		int category = App.random(4);
		String categoryName = "cona";

		if (getLevel() == 1) {
			// For example, if random(2000) returns 1500, the pause before the next character is
			// 2500.
			appearDuration -= App.random(2000);
			activeDelay -= App.random(1500);
		}
		if (getLevel() == 2) {
			appearDuration -= App.random(3000);
			activeDelay -= App.random(2000);
		}
		if (getLevel() == 3) {
			appearDuration -= App.random(3800);
			activeDelay -= App.random(2500);
		}

		// Values 0, 1 and 2 pick conb, teaa and teab; any other value keeps cona.
		if (category == 0) categoryName = "conb";
		else if (category == 1) categoryName = "teaa";
		else if (category == 2) categoryName = "teab";

		// The event with no animation is the wait before the character appears.
		addEvent(true, appearDuration, -1, null);

		Event appear = addEvent(true, -1, -1, categoryName + ".appear");
		appear.category = categoryName;

		Event active = addEvent(false, activeDelay, -1, categoryName + ".active");
		active.category = categoryName;

		Event disappear = addEvent(false, -1, -1, categoryName + ".disappear");
		disappear.category = categoryName;
	}

	protected void paintOverlay(final Graphics graphics) {
		super.paintOverlay(graphics);

		int offsetX = getOffsetX();
		int offsetY = 0;
		if (clockImage != null) {
			graphics.drawImage(clockImage, offsetX, 0, Graphics.LEFT|Graphics.TOP);
			// The time is centered on the clock image, in whole seconds of the remaining
			// milliseconds.
			offsetX += (clockImage.getWidth()>>1);
			offsetY = (clockImage.getHeight()>>1);
		}

		if (App.screenWidth != 240 && App.screenWidth != 320) {
			setNumberStyle("pink");
		}
		drawNumber(graphics, getTimeLeft() / 1000, offsetX, offsetY, Graphics.HCENTER|Graphics.VCENTER);

		if (heartImage != null) {
			int ox = getOffsetX()+getBoardSize();
			for (int i = 0; i < getLives(); i++) {
				graphics.drawImage(heartImage, ox, 0, Graphics.TOP|Graphics.RIGHT);
				ox -= heartImage.getWidth();
			}
		}

		if (App.screenWidth != 240) {
			drawBorder();
		}

		// Middle progress
		graphics.drawImage(progressBgImage, App.screenWidth/2, 0, Graphics.TOP|Graphics.HCENTER);

		// Create clipping for foreground image
		double ratio = ((double)getProgress() /getProgressMax());
		int width = progressImage.getWidth();
		// The clip reveals the bar up to the progress ratio. With a screen 240 wide, an image 100
		// wide and a ratio of 0.5, the right edge is 120-50+50 = 120, so half the bar shows.
		graphics.setClip(0, 0, App.screenWidth/2-(width/2)+(int)(width*ratio), App.screenHeight);
		graphics.drawImage(progressImage, App.screenWidth/2, 0, Graphics.TOP|Graphics.HCENTER);
		App.resetClip(graphics);

		// Score In middle top
		offsetY = progressBgImage.getHeight()+2;
		graphics.drawImage(scoreImage, App.screenWidth/2, offsetY, Graphics.TOP|Graphics.RIGHT);
		drawNumber(graphics, getScore(), App.screenWidth/2, offsetY, Graphics.TOP|Graphics.LEFT);

		if (phase > 0) {
			// Tiling red layer
			final int tileWidth = redLayerImage.getWidth();
			final int countX = App.screenWidth/tileWidth+1;
			final int countY = App.screenHeight/tileWidth+1;
			for (int tx = 0; tx < countX; tx++) {
				for (int ty = 0; ty < countY; ty++) {
					graphics.drawImage(redLayerImage, tx*tileWidth, ty*tileWidth, Graphics.TOP|Graphics.LEFT);
				}
			}

			// The overlay is drawn at phase 4, 3, 2 and 1, and a life and a vibration happen only
			// on the first of these.
			if (phase == 4) {
				loseLife();
				App.vibrate(50);
			}
			phase--;
		}

		// Get ready...
		Event gr = getCurrentEvent();
		if (gr != null) {
			if (gr.id == 100) {
				Image grImage;

				if (getLevel() >= maxLevel) {
					grImage = App.loadImage("/getready_final.png");
				} else {
					grImage = App.loadImage("/getready.png");
				}

				if (grImage != null) graphics.drawImage(grImage, viewWidth/2, viewHeight/2, Graphics.VCENTER|Graphics.HCENTER);
			}
		}
	}

	protected void onFinish() {
		super.onFinish();

		playEffect("snd.bell");
		refresh();

		// Try sleep
		try {
			// The bell frame stays on screen for 1.5 s while the calling thread sleeps.
			Thread.sleep(1500);
		} catch (Exception ex) {
		}

	}

	protected void onComplete() {
		// Remaining milliseconds are added as a bonus, so 12 s left gives 12000 points.
		addScore(getTimeLeft());

		if (getLevel() >= maxLevel) {
			addScore(100000);
			// ResultScreen reads this flag to choose between the win screen and the level screen.
			App.setString("cowboy.complete", "true");

			App.showView(App.getInt("view.gamecomplete"));
		} else {
			App.setString("cowboy.complete", "");
			nextLevel();
		}

	}
}
