/*
 * The level engine keeps a queue of Event objects whose head is the running one, and a table of
 * named animations placed on a square board in units of 0 to 10000 per axis. App's frame loop
 * drives it: the key methods set pressed, update moves that into held, adds the real elapsed
 * milliseconds to the clock and to the head event, drops the head once its time reaches its
 * duration, then checks goal, time limit and lives. paint draws the background, the pressed or
 * released system animation, the head event's animation and the subclass overlay, and keeps its
 * Graphics for drawBorder. prepare runs the subclass hooks loadResources and reset, restores saved
 * level, score and lives when resuming, then calls setupLevel.
 */
package game;

import a.b.a.sound.SoundPlayer;
import mobile.framework.runtime.core.App;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The level engine: a queue of timed events with their animations on a square board, the keys,
 * the clock, score, progress and lives, and the state that a left game resumes from.
 */
public abstract class BaseLevel {

	public static boolean hasMaxLevel = true;

	public int maxLevel = 3;

	/**
	 * Screen origin of the board; paint, drawAnimation and drawBorder add offsetX and offsetY to
	 * it.
	 */
	public int viewX;
	public int viewY;
	/**
	 * viewWidth stands in for the board size while no background is set.
	 */
	public int viewWidth;
	public int viewHeight;

	/** -1 restarts the timing at the next update. */
	public long lastUpdateTime = -1;

	/**
	 * Index 0 is the current event; new events join the tail, update or removeEvent drop the head,
	 * and setupLevel empties the queue.
	 */
	private final Vector events = new Vector();
	/**
	 * Animation name to Animation; defining a name again replaces the old entry.
	 */
	private final Hashtable animations = new Hashtable();

	private Image background;
	private Image topBorder;
	private Image leftBorder;
	private Image rightBorder;
	private int offsetX;
	private int offsetY;
	/**
	 * The Graphics from the latest paint call; it is null until the first paint, and drawBorder
	 * draws on it.
	 */
	private Graphics graphics;
	private int numberColor = 0xFFFFFF;

	/**
	 * Set by any key method between updates; update copies it into held and clears it, so held
	 * reflects the keys reported since the previous update.
	 */
	private boolean pressed;
	private boolean held;

	private int level;
	private int score;
	private int progress;
	private int goal;
	/**
	 * Milliseconds counted by update outside intro events; getTimeLeft subtracts it from
	 * timeLimit.
	 */
	private int time;
	private int timeLimit;
	private int lives;
	private int maxLives;
	/**
	 * Set only when the time runs out or lives reach zero or less.
	 */
	private boolean gameOver;

	/**
	 * Resumes the level, score and lives that saveState kept when setting game.resume is "true".
	 */
	public void prepare() {
		// The subclass hooks run in this order: loadResources, reset, then setupLevel once the
		// level is known.
		loadResources();
		reset();

		// These defaults stay when not resuming or when reading the cache fails.
		level = 1;
		score = 0;
		if ("true".equals(App.getString("game.resume"))) {
			try {
				// With false the store is not created, so a missing cache throws here and the
				// catch leaves level 1 and score 0.
				final RecordStore store = RecordStore.openRecordStore(App.appName + "_cache", false);
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				store.closeRecordStore();
				// The read order matches saveState's write order; level and score are assigned
				// only after all three ints are read, so a short record leaves them at their
				// defaults.
				final int savedLevel = in.readInt();
				final int savedScore = in.readInt();
				lives = in.readInt();
				level = savedLevel;
				score = savedScore;
			} catch (Exception e) {
			}
		}
		// setupLevel stores the level again and starts progress, the clock and the event queue
		// over.
		setupLevel(level);
	}

	/**
	 * Writes 12 bytes, three ints, to the store appName_cache, which is created when missing; the
	 * first save adds the record, which gets id 1 in a new store, and later saves overwrite record
	 * 1. Any failure is swallowed, so the old record stays.
	 */
	public void saveState() {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(level);
			out.writeInt(score);
			out.writeInt(lives);
			final byte[] data = bytes.toByteArray();

			final RecordStore store = RecordStore.openRecordStore(App.appName + "_cache", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public void begin() {
		// With -1 the first update counts zero elapsed time, so time spent before begin is not
		// charged to the clock.
		lastUpdateTime = -1;
		onStart();
	}

	/**
	 * The clock stands still during intro events. An event whose time is over is removed before
	 * onEventEnd gets it.
	 */
	public void update() {
		// App calls the key methods before update within one frame, so held gets this frame's keys
		// and pressed starts empty for the next.
		held = pressed;
		pressed = false;

		// While paused only onInterrupt runs; events, the clock and the end checks wait.
		if (App.isPaused()) {
			onInterrupt();
			return;
		}

		final long now = System.currentTimeMillis();
		// Example: lastUpdateTime 1000 and now 1300 give a delta of 300 ms; the first update after
		// -1 gives 0.
		final int delta = lastUpdateTime == -1 ? 0 : (int) (now - lastUpdateTime);
		lastUpdateTime = now;

		Event event = getCurrentEvent();
		// An intro event freezes the level clock but still advances its own time.
		if (event == null || !event.intro) {
			time += delta;
		}
		if (event != null) {
			event.time += delta;
			// At most one event ends per update, and its leftover time is not carried to the next.
			// Example: duration 2000, time 1900 and delta 300 give 2200, so the event is removed.
			if (event.time >= event.duration) {
				events.removeElement(event);
				onEventEnd(event);
			}
		}
		// Read again so the hook sees the new head, or null once the queue is empty.
		onEventUpdate(getCurrentEvent());

		// goal starts at 0, so a level needs setGoal before its first update or it completes at
		// once; the goal is checked first, so reaching it in the frame that time runs out still
		// completes the level.
		if (progress >= goal) {
			onFinish();
			onComplete();
		} else if (getTimeLeft() == 0 || lives <= 0) {
			onFinish();
			gameOver = true;
			App.showView(App.getInt("view.gamecomplete"));
		}
	}

	public void pause() {
		SoundPlayer.stopAll();
		// Resetting the stamp keeps the pause out of the next delta.
		lastUpdateTime = -1;
	}

	public boolean isGameOver() {
		return gameOver;
	}

	public void moveLeft(final int keyJustHit) {
		// Every key method only sets pressed; the direction and key arguments are not read here.
		pressed = true;
	}

	public void moveRight(final int keyJustHit) {
		pressed = true;
	}

	public void fire() {
		pressed = true;
	}

	public void pressUp(final int keyJustHit, final int keysDown) {
		pressed = true;
	}

	public void pressDown(final int keyJustHit, final int keysDown) {
		pressed = true;
	}

	/**
	 * Whether a game key was held in this frame, the last one updated.
	 */
	public boolean isPressed() {
		return held;
	}

	public void release() {
		// Clears both flags so isPressed turns false at once, not only after the next update.
		pressed = false;
		held = false;
	}

	/**
	 * A duration of -1 is the animation's length.
	 */
	public Event addEvent(final boolean waiting, final int duration, final int id, final String animation) {
		// Precondition: with a duration of -1 the named animation must be defined first. Example:
		// 4 frames of 150 ms give 600 ms; a still animation has frameTime -1, so one frame gives
		// -1 and the event ends at the next update.
		final Event event = new Event();
		event.waiting = waiting;
		event.duration = duration;
		event.id = id;
		event.animation = animation;
		if (duration == -1) {
			final Animation played = (Animation) animations.get(animation);
			event.duration = played.frames.length * played.frameTime;
		}
		// Appended at the tail, so it runs after every event already queued.
		events.addElement(event);
		return event;
	}

	public Event addTimedEvent(final boolean waiting, final int duration, final int id) {
		return addEvent(waiting, duration, id, null);
	}

	public int getEventCount() {
		return events.size();
	}

	public void removeEvent() {
		// Vector throws ArrayIndexOutOfBoundsException here when the queue is empty.
		events.removeElementAt(0);
	}

	public Event getCurrentEvent() {
		// update, paint and isActive all handle the null returned for an empty queue.
		return events.isEmpty() ? null : (Event) events.firstElement();
	}

	/**
	 * An event counts as active when it neither waits nor is locked.
	 */
	public boolean isActive() {
		final Event event = getCurrentEvent();
		return event != null && !event.waiting && !event.locked;
	}

	/**
	 * x and y run from 0 to 10000 across the board; frames are image paths split by ';', shown
	 * frameTime ms each, or still when frameTime is -1.
	 */
	public void defineAnimation(final String name, final int x, final int y, final String frames, final int frameTime, final boolean loop, final int anchor) {
		// Example: "a.png;b.png" gives "a.png" (end 5), then "b.png" (end 11); start becomes 12,
		// past the length 11, and the loop stops.
		final Vector images = new Vector();
		int start = 0;
		while (start <= frames.length()) {
			int end = frames.indexOf(';', start);
			if (end == -1) end = frames.length();
			images.addElement(App.loadImage(frames.substring(start, end)));
			start = end + 1;
		}

		final Animation animation = new Animation();
		animation.x = x;
		animation.y = y;
		animation.frames = new Image[images.size()];
		images.copyInto(animation.frames);
		animation.frameTime = frameTime;
		animation.loop = loop;
		animation.anchor = anchor;
		animations.put(name, animation);
	}

	/**
	 * Draw order is back to front: background, key animation, event animation, overlay.
	 */
	public void paint(final Graphics g) {
		graphics = g;
		if (background != null) {
			g.drawImage(background, viewX + offsetX, viewY + offsetY, Graphics.TOP | Graphics.LEFT);
		}
		// These two animations are timed by the wall clock, so they cycle whatever event runs;
		// nothing is drawn for a name that is not defined.
		drawAnimation(g, isPressed() ? "sys.pressed" : "sys.released", System.currentTimeMillis());

		final Event event = getCurrentEvent();
		if (event != null && event.animation != null) {
			// The event's animation is timed by event.time, so it starts at frame 0 when the event
			// does.
			drawAnimation(g, event.animation, event.time);
		}
		paintOverlay(g);
	}

	/**
	 * Example: frameTime 100 at time 350 gives frame 3; with 2 frames a looping animation shows 3
	 * % 2 = 1, a non-looping one stays on the last, min(3, 1) = 1. A frameTime of 0 or less always
	 * shows frame 0.
	 */
	private void drawAnimation(final Graphics g, final String name, final long time) {
		final Animation animation = (Animation) animations.get(name);
		if (animation == null) return;

		final int count = animation.frames.length;
		int index = 0;
		if (animation.frameTime > 0) {
			final long frame = time / animation.frameTime;
			index = (int) (animation.loop ? frame % count : Math.min(frame, count - 1));
		}
		final Image frame = animation.frames[index];
		if (frame != null) {
			final int size = getBoardSize();
			// Board units become pixels: on a 240 px board x 5000 gives 5000 * 240 / 10000 = 120
			// px.
			g.drawImage(frame, viewX + offsetX + animation.x * size / 10000, viewY + offsetY + animation.y * size / 10000, animation.anchor);
		}
	}

	public int getBoardSize() {
		// The board is square, so the background width serves as both width and height.
		return background != null ? background.getWidth() : viewWidth;
	}

	public void setOffset(final int x, final int y) {
		offsetX = x;
		offsetY = y;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public void setBackground(final Image image) {
		background = image;
	}

	public void setBackgroundPath(final String path) {
		background = App.loadImage(path);
	}

	public void setTopBorder(final String path) {
		topBorder = App.loadImage(path);
	}

	public void setLeftBorder(final String path) {
		leftBorder = App.loadImage(path);
	}

	public void setRightBorder(final String path) {
		rightBorder = App.loadImage(path);
	}

	/**
	 * Draws the borders around the board on the Graphics being painted.
	 */
	public void drawBorder() {
		// The left border is anchored TOP|RIGHT so it ends at the board's left edge; the right
		// border starts where the board ends.
		final int left = viewX + offsetX;
		final int top = viewY + offsetY;
		if (topBorder != null) {
			graphics.drawImage(topBorder, left, top, Graphics.TOP | Graphics.LEFT);
		}
		if (leftBorder != null) {
			graphics.drawImage(leftBorder, left, top, Graphics.TOP | Graphics.RIGHT);
		}
		if (rightBorder != null) {
			graphics.drawImage(rightBorder, left + getBoardSize(), top, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void addScore(final int points) {
		score += points;
	}

	public int getScore() {
		return score;
	}

	public void addProgress(final int amount) {
		progress += amount;
	}

	public int getProgress() {
		return progress;
	}

	public void setGoal(final int goal) {
		this.goal = goal;
	}

	public int getProgressMax() {
		return goal;
	}

	public void setTimeLimit(final int limit) {
		timeLimit = limit;
	}

	public int getTimeLeft() {
		// Never negative: limit 60000 and time 61000 give 0.
		return Math.max(0, timeLimit - time);
	}

	public void setLives(final int lives) {
		this.lives = lives;
	}

	public void setMaxLives(final int lives) {
		maxLives = lives;
	}

	public int getLives() {
		return lives;
	}

	public void loseLife() {
		// Lives can drop below zero; update ends the game at zero or less.
		lives--;
	}

	public int getLevel() {
		return level;
	}

	public void nextLevel() {
		// setupLevel keeps score and lives and starts progress, the clock and the queue over;
		// begin then resets the timing and calls onStart.
		setupLevel(level + 1);
		begin();
	}

	/**
	 * Draws the value as text; VCENTER, which drawString refuses, is placed by hand.
	 */
	public void drawNumber(final Graphics g, final int value, final int x, final int y, final int anchor) {
		g.setColor(numberColor);
		if ((anchor & Graphics.VCENTER) != 0) {
			// Example: HCENTER|VCENTER with a 16 px font draws at y - 8 with HCENTER|TOP;
			// subtracting VCENTER is exact because the bit was just found set.
			g.drawString("" + value, x, y - g.getFont().getHeight() / 2, anchor - Graphics.VCENTER + Graphics.TOP);
		} else {
			g.drawString("" + value, x, y, anchor);
		}
	}

	public void setNumberStyle(final String name) {
		// Any name other than "pink" sets white.
		numberColor = "pink".equals(name) ? 0xFFC0E0 : 0xFFFFFF;
	}

	/**
	 * Paints the screen now.
	 */
	public void refresh() {
		// The current displayable is cast to Canvas; repaint followed by serviceRepaints returns
		// only after the paint has run.
		final Canvas canvas = (Canvas) Display.getDisplay(App.instance).getCurrent();
		canvas.repaint();
		canvas.serviceRepaints();
	}

	public void playSound(final String key, final boolean loop) {
		SoundPlayer.play(key, loop);
	}

	public void playEffect(final String key) {
		SoundPlayer.play(key, false);
	}

	protected void loadResources() {
	}

	protected void onStart() {
	}

	protected void onInterrupt() {
	}

	/**
	 * Score, lives, goal and time limit carry over; only the level number, progress, clock and
	 * queue change.
	 */
	protected void setupLevel(final int level) {
		this.level = level;
		progress = 0;
		time = 0;
		events.removeAllElements();
	}

	protected void reset() {
	}

	protected void onEventUpdate(final Event event) {
	}

	protected void onEventEnd(final Event event) {
	}

	protected void paintOverlay(final Graphics g) {
	}

	protected void onFinish() {
	}

	protected void onComplete() {
	}

	private static final class Animation {
		int x;
		int y;
		Image[] frames;
		int frameTime;
		boolean loop;
		int anchor;
	}
}
