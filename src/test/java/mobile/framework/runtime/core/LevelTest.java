/*
 * Tests of the level rules that reach the KissLevel inside the GameScene and fake elapsed time by
 * setting lastUpdateTime back before each update. They reuse AppTest.start, so the frame loop
 * sleeps and every frame is explicit. Scoring, lost lives, level changes, game over with the cache
 * deleted, resuming, and the stored score and hash are covered.
 */
package mobile.framework.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import a.b.a.sound.SoundPlayer;
import game.Event;
import game.GameScene;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import level.KissLevel;
import level.ResultScreen;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.microedition.rms.RecordStore;

public class LevelTest {

	@BeforeClass
	public static void start() throws Exception {
		AppTest.start();
	}

	/**
	 * The level of a fresh game, begun by the "New game" command.
	 */
	private static KissLevel newGame() throws Exception {
		// The command is only carried out by the next step, so step follows at once.
		App.instance.commandAction(App.instance.newGameCommand, App.canvas);
		App.instance.step();
		return level();
	}

	private static KissLevel level() throws Exception {
		// GameScene's private level field is read by reflection.
		final Field field = GameScene.class.getDeclaredField("level");
		field.setAccessible(true);
		return (KissLevel) field.get(App.current);
	}

	/**
	 * One frame after ms have passed, with the kiss key held or not.
	 */
	private static void frame(final KissLevel level, final int ms, final boolean held) {
		// ms becomes that update's delta, plus the few ms the call itself takes.
		level.lastUpdateTime = System.currentTimeMillis() - ms;
		// onFire sets pressed, which the following update moves into held.
		if (held) App.current.onFire(0, 0);
		App.current.update();
	}

	/**
	 * Past "Get ready", the wait and the appear steps, to the first kiss of an active onlooker.
	 */
	private static void kissOnlooker(final KissLevel level) {
		frame(level, 2600, false);
		frame(level, 4000, false);
		frame(level, 300, true);
	}

	private static List sounds() throws Exception {
		// SoundPlayer's private soundNames array, read as a list.
		final Field field = SoundPlayer.class.getDeclaredField("soundNames");
		field.setAccessible(true);
		return Arrays.asList((String[]) field.get(null));
	}

	@Test
	public void holdingScoresAndLettingGoCostsALife() throws Exception {
		final KissLevel level = newGame();
		assertTrue(sounds().contains("snd.kissing"));
		assertEquals(100, level.getCurrentEvent().id);

		frame(level, 2600, false);
		// The 2600 ms spent in the first step does not count against the 60000 ms limit.
		assertEquals(60000, level.getTimeLeft());
		assertEquals(4, level.getEventCount());
		frame(level, 4000, false);
		// The tolerance allows for real time passing between calls.
		assertEquals(56000, level.getTimeLeft(), 50);
		frame(level, 300, true);
		assertTrue(level.isActive());
		Thread.sleep(110);
		frame(level, 0, true);
		assertEquals(2, level.getProgress());
		assertEquals(10, level.getScore());

		frame(level, 0, false);
		assertEquals(2, level.getEventCount());
		assertTrue(level.getCurrentEvent().locked);
		assertFalse(level.isActive());
		// Painting twice must not cost another life; lives stay 2 after each paint.
		AppTest.pixel(0, 0);
		assertEquals(2, level.getLives());
		AppTest.pixel(0, 0);
		assertEquals(2, level.getLives());
	}

	@Test
	public void theGoalReachedGoesToTheNextLevelAndLevelThreeWins() throws Exception {
		KissLevel level = newGame();
		for (int number = 1; number <= 3; number++) {
			kissOnlooker(level);
			// Progress is left one short of the goal, so the held frame reaches it.
			level.addProgress(level.getProgressMax() - level.getProgress() - 1);
			final int score = level.getScore();
			final int timeLeft = level.getTimeLeft();
			Thread.sleep(110);
			frame(level, 0, true);
			if (number < 3) {
				assertEquals(number + 1, level.getLevel());
				// Reaching the goal adds the remaining time to the score, within 50 ms.
				assertEquals(score + timeLeft, level.getScore(), 50);
				assertEquals(60000, level.getTimeLeft());
				assertEquals(0, level.getProgress());
				assertEquals(100, level.getCurrentEvent().id);
			}
		}
		assertTrue(sounds().contains("snd.bell"));
		assertEquals("true", App.getString("cowboy.complete"));
		assertTrue(App.current instanceof ResultScreen);
		assertTrue(App.getInt("hs.score") > 100000);
		assertEquals("", App.getString("game.resume"));
	}

	@Test
	public void noLivesLeftEndsTheGame() throws Exception {
		final KissLevel level = newGame();
		App.setString("cowboy.complete", "");
		level.setLives(1);
		kissOnlooker(level);
		frame(level, 0, false);
		AppTest.pixel(0, 0);
		frame(level, 0, false);

		assertTrue(level.isGameOver());
		assertTrue(App.current instanceof ResultScreen);
		assertEquals("", App.getString("game.resume"));
		// After game over the cache store no longer exists.
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains(App.appName + "_cache"));

		// The good-job title bounces one pixel a frame; the game-saved footer shows above mbg2.
		final int cx = App.screenWidth / 2;
		assertEquals(0xFFFFFF, AppTest.pixel(cx, 0));
		App.current.update();
		assertEquals(0, AppTest.pixel(cx, 0));
		assertEquals(0xFFFFFF, AppTest.pixel(cx, 1));
		assertEquals(0xC8FFC8, AppTest.pixel(cx, App.canvasHeight - 41));
	}

	@Test
	public void aLeftGameResumesItsLevelScoreAndLives() throws Exception {
		KissLevel level = newGame();
		level.addScore(500);
		level.nextLevel();
		kissOnlooker(level);
		frame(level, 0, false);
		AppTest.pixel(0, 0);

		// Leaving the game and entering a new view 0 resumes the saved level 2, score 500 and 2
		// lives.
		App.showView(0);
		level = level();
		assertEquals(2, level.getLevel());
		assertEquals(500, level.getScore());
		assertEquals(2, level.getLives());

		// A new game empties game.resume, so the defaults come back.
		level = newGame();
		assertEquals(1, level.getLevel());
		assertEquals(0, level.getScore());
		assertEquals(3, level.getLives());
	}

	@Test
	public void theScoreIsStoredWithItsHashAndNewGameClearsThem() throws Exception {
		final KissLevel level = newGame();
		App.setString("hs.nickname", " ab ");
		level.addScore(1234);
		App.showView(0);
		assertEquals("1234", App.getString("hs.score"));
		// "SCORE_HASH_SALT" + "1234" + "AB", hashed as the comment on computeHash describes.
		assertEquals("122328861", App.getString("hs.hash"));

		// The new game empties both stored values.
		newGame();
		assertEquals("", App.getString("hs.score"));
		assertEquals("", App.getString("hs.hash"));
	}
}
