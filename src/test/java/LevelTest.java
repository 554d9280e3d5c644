/*
 * Tests whole play-throughs with JUnit through the Play helper. Each test drives the canvas with
 * key presses and frames and waits for given game and sub states. It then checks the static game
 * fields, unit positions and records in the "rms" store. Several tests reach into canvas fields by
 * name through get and set, or call canvas methods directly, to skip long stretches or set up a
 * case. The tests share the static GameCanvas fields and the record store, so their results depend
 * on what was left there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class LevelTest {
	// a new game asks Carton/Action (after the overwrite confirm when a save exists)
	@Test
	public void newGameAsksCartonOrAction() throws Exception {
		Play play = new Play();
		play.newGame(true);
		// While gameRunning is true, Unit.inFreePlay is false, so the hero cannot be steered by
		// key.
		assertTrue(GameCanvas.gameRunning);

		play = new Play();
		play.toMenu();
		play.press(Play.FIRE);
		assertEquals(9, GameCanvas.gameState);
		play.press(Play.BACK);
		assertEquals(3, GameCanvas.gameState);
		play.press(Play.FIRE);
		play.press(Play.FIRE);
		assertEquals(16, GameCanvas.gameState);
		play.press(Play.BACK);
		play.untilStoryTyped();
		play.press(Play.FIRE);
		play.until(2, 2, 100);
		assertFalse(GameCanvas.gameRunning);
	}

	// the level loads, progress is saved and level 0's story types out before play
	@Test
	public void levelStartSavesAndTypesStory() throws Exception {
		Play play = new Play();
		play.toMenu();
		play.press(Play.FIRE);
		// The extra FIRE covers the case where a save already exists, so the test passes either
		// way.
		if (GameCanvas.gameState == 9) {
			play.press(Play.FIRE);
		}
		play.press(Play.LEFT_SOFT);
		play.until(4, -1, 400);
		// These values must be in the store as soon as the level has loaded, before the story is
		// dismissed.
		assertEquals("0", Play.readStore("rms", "record"));
		assertEquals("0", Play.readStore("rms", "plan"));
		assertEquals("3", Play.readStore("rms", "x"));
		assertEquals("17", Play.readStore("rms", "y"));
		play.frames(3);
		play.press(Play.FIRE);
		assertEquals(4, GameCanvas.gameState);
		play.untilStoryTyped();
		// Typing is finished only when the index has reached the full text length.
		assertEquals(((Short)play.get("textLength")).shortValue(), ((Short)play.get("textIndex")).shortValue());
		play.press(Play.FIRE);
		play.until(2, 3, 100);
		assertTrue(GameCanvas.gameRunning);
	}

	// level 0's scene: dialogue, walk, run, camera, wait, blink, shake, fades, result box
	@Test
	public void openingScenePlaysToTheEnd() throws Exception {
		Play play = new Play();
		play.newGame(true);
		GameCanvas canvas = play.canvas;
		Unit hero = canvas.map.getUnit((byte)6);
		assertEquals(3, GameCanvas.subState);
		assertEquals("\u8FC8\u514B", GameMap.speakerNames[canvas.speakerIndex]);
		play.press(Play.FIRE);
		assertEquals("\u5B88\u536B", GameMap.speakerNames[canvas.speakerIndex]);
		play.press(Play.FIRE);
		play.frame();
		assertTrue(hero.walking);
		play.frames(30);
		assertEquals(3, hero.tileX);
		assertEquals(13, hero.tileY);
		// a pan up the hero's column, from an odd row to an even one, ends too
		Vector queue = (Vector)play.get("pendingEvents");
		queue.insertElementAt("-105", 0);
		// The two cells lie in the same column, from the odd row 13 to the even row 8.
		queue.insertElementAt(new byte[][] { { 3, 13, 3, 8 } }, 1);
		play.until(2, 4, 1);
		// Waits up to 400 frames for the pending message to match the given text.
		for (int i = 0; i < 400 && !"\u6536\u96C6\u4E24\u4EFD\u6587\u4EF6\uFF0C\u907F\u5F00\u5B88\u536B\u7684\u89C6\u7EBF\u3002".equals(play.get("pendingMessage")); i++) {
			play.frame();
		}
		assertEquals(-106, ((Byte)play.get("lastCommand")).byteValue());
		play.frames(5);
		// lastCommand is still -106 five frames later.
		assertEquals(-106, ((Byte)play.get("lastCommand")).byteValue());
		play.press(Play.FIRE);
		play.until(2, 2, 400);
		// The hero ends on row 17, the same row that the level start saves.
		assertEquals(17, canvas.activeUnit.tileY);
		assertFalse(GameCanvas.gameRunning);
	}

	// level 1's scene: turn, slide, alert, hop, flash, knock-out, hide and sleep
	@Test
	public void levelOneSceneRunsEveryOrder() throws Exception {
		Play play = new Play();
		play.newGame(false);
		// Calling completeMission directly skips playing level 0.
		play.canvas.completeMission();
		play.press(Play.FIRE);
		play.until(2, 3, 400);
		GameMap map = play.canvas.map;
		Unit hero = map.getUnit((byte)6);
		Unit guard = map.getUnit((byte)13);
		play.press(Play.FIRE);
		play.press(Play.FIRE);
		boolean slid = false;
		boolean hopped = false;
		boolean flashed = false;
		boolean knockedOut = false;
		for (int i = 0; i < 400 && GameCanvas.gameRunning; i++) {
			play.frame();
			// Each effect lasts only a few frames, so the flags are sampled on every frame and
			// OR-ed together.
			slid |= guard.busy && guard.tileX == 5 && guard.tileY == 13;
			hopped |= hero.performing;
			flashed |= hero.flashing;
			knockedOut |= guard.state == 15 && guard.shown;
		}
		assertEquals(2, guard.direction);
		assertTrue(slid && hopped && flashed && knockedOut);
		assertFalse(guard.shown);
		// State 13 is the one for which Unit.draw adds the sleep animation.
		assertEquals(13, map.getUnit((byte)12).state);
		play.until(2, 2, 400);
	}

	// '#' skips the rest of a scene
	@Test
	public void hashSkipsScene() throws Exception {
		Play play = new Play();
		play.newGame(true);
		// 35 is the character code of '#'.
		play.press(35);
		assertFalse(GameCanvas.gameRunning);
		play.until(2, 2, 400);
		assertEquals(17, play.canvas.activeUnit.tileY);
	}

	// the exit with the goal met completes the mission; FIRE loads level 1 and its scene
	@Test
	public void exitWithGoalMetLeadsToNextLevel() throws Exception {
		Play play = new Play();
		Unit hero = play.playLevel(0);
		// Units 20 and 21 are added by hand so the collected count meets the goal without walking
		// to them.
		play.canvas.map.collected.addElement(play.canvas.map.getUnit((byte)20));
		play.canvas.map.collected.addElement(play.canvas.map.getUnit((byte)21));
		play.place(hero, 2, 3, 3);
		play.step(Play.RIGHT);
		assertEquals(6, GameCanvas.gameState);
		play.frames(3);
		play.press(Play.FIRE);
		play.until(2, 3, 400);
		assertEquals(1, play.canvas.levelIndex);
		assertNotNull(play.canvas.map.getUnit((byte)30));
	}

	// after level 2's defeat script the staff roll and the closing screen lead to the menu
	@Test
	public void creditsRollBackToMenu() throws Exception {
		Play play = new Play();
		play.playLevel(2);
		Unit boss = play.canvas.map.getUnit((byte)14);
		// With the boss at 0 hp, the exchange ends in its defeat and its defeat script runs.
		boss.hp = 0;
		play.canvas.startBattle(play.canvas.activeUnit, boss);
		play.duelExchange(true);
		play.until(2, 3, 400);
		play.press(Play.FIRE);
		play.press(Play.FIRE);
		play.until(12, -1, 400);
		play.press(Play.FIRE);
		assertEquals(12, GameCanvas.gameState);
		// The credits may take long, so this loop allows up to 2000 frames.
		for (int i = 0; i < 2000 && !((Boolean)play.get("creditsReady")).booleanValue(); i++) {
			play.frame();
		}
		play.press(Play.FIRE);
		play.until(3, -1, 400);
	}

	// "continue" loads the saved level with the hero at the saved place
	@Test
	public void continueLoadsSavedLevel() throws Exception {
		// The store is filled before Play is created, so the menu finds a save to continue from.
		Play.writeStore("rms", "record", "0");
		Play.writeStore("rms", "plan", "1");
		Play.writeStore("rms", "x", "4");
		Play.writeStore("rms", "y", "12");
		Play play = new Play();
		play.toMenu();
		play.press(Play.RIGHT);
		play.press(Play.FIRE);
		play.until(2, 3, 400);
		assertEquals(1, play.canvas.levelIndex);
		Unit hero = play.canvas.map.getUnit((byte)6);
		// The hero stands on the saved cell because readHeader restores x and y from the store.
		assertEquals(4, hero.tileX);
		assertEquals(12, hero.tileY);
	}

	// the right soft key and the phone hiding the game pause play; the pause menu works
	@Test
	public void pauseMenu() throws Exception {
		Play play = new Play();
		play.playLevel(0);
		play.press(Play.BACK);
		assertTrue(GameCanvas.paused);
		play.frame();
		play.press(Play.FIRE);
		assertFalse(GameCanvas.paused);
		// Calling hideNotify directly stands in for the phone hiding the canvas.
		play.canvas.hideNotify();
		assertTrue(GameCanvas.paused);
		play.press(Play.DOWN);
		play.press(Play.FIRE);
		assertEquals(8, GameCanvas.gameState);
		play.frame();
		play.press(Play.BACK);
		assertEquals(2, GameCanvas.gameState);
		// Setting the cursor directly to 4 skips the key presses needed to reach that entry.
		play.set("menuCursor", new Byte((byte)4));
		play.press(Play.FIRE);
		assertEquals(7, GameCanvas.gameState);
		play.press(Play.FIRE);
		play.until(3, -1, 400);
	}
}
