/*
 * Presses keys on one GameCanvas through Play and checks the opening screens and main menu by the
 * canvas's static state and, through reflection, its private fields. Each test builds a new Play,
 * which resets the statics the canvas keeps between instances. Record-store values are written
 * before that Play, so the new canvas reads them when it starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	// FIRE turns the sound on, the soft key back mutes; both lead to the cover
	@Test
	public void soundPromptTurnsSoundOnOrMutes() throws Exception {
		Play play = new Play();
		play.press(Play.FIRE);
		play.until(-1, -1, 400);
		// Muting first shows that FIRE turns sound on, rather than the test just seeing Play's
		// unmuted default.
		SoundPlayer.muted = true;
		play.press(Play.FIRE);
		assertFalse(SoundPlayer.muted);
		assertEquals(13, GameCanvas.gameState);
		// Putting the state back to -1 lets the prompt take BACK as well, and then shows that UP
		// leaves the state unchanged.
		GameCanvas.gameState = -1;
		play.press(Play.BACK);
		assertTrue(SoundPlayer.muted);
		assertEquals(13, GameCanvas.gameState);
		GameCanvas.gameState = -1;
		play.press(Play.UP);
		assertEquals(-1, GameCanvas.gameState);
	}

	// the prompt blinks over the scrolling cover; FIRE opens the menu
	@Test
	public void coverBlinksThenFireOpensMenu() throws Exception {
		Play play = new Play();
		play.press(Play.FIRE);
		play.until(-1, -1, 400);
		play.press(Play.FIRE);
		// Nine frames later the blink flag must differ and the scroll must be down by one per
		// frame, 9 in all.
		boolean shown = ((Boolean)play.get("pressPromptShown")).booleanValue();
		short scroll = ((Short)play.get("coverScrollA")).shortValue();
		play.frames(9);
		assertTrue(shown != ((Boolean)play.get("pressPromptShown")).booleanValue());
		assertEquals(scroll - 9, ((Short)play.get("coverScrollA")).shortValue());
		// the light strip shows through the clear rows of the cover's back image
		assertEquals(0xe6c850, play.pixel(2, 130));
		play.press(Play.UP);
		assertEquals(13, GameCanvas.gameState);
		play.press(Play.FIRE);
		assertEquals(3, GameCanvas.gameState);
	}

	// six entries that wrap; "continue" is skipped until a save exists
	@Test
	public void menuSkipsContinueWithoutSave() throws Exception {
		// With "1" stored, RIGHT from entry 0 skips entry 1 and lands on 2; with "0" stored it
		// stops on 1.
		Play.writeStore("rms", "record", "1");
		Play play = new Play();
		play.toMenu();
		play.press(Play.RIGHT);
		assertEquals(2, ((Byte)play.get("menuCursor")).byteValue());
		play.press(Play.LEFT);
		assertEquals(0, ((Byte)play.get("menuCursor")).byteValue());
		// UP from 0 wraps to the last entry, 5, and DOWN from 5 wraps back to 0.
		play.press(Play.UP);
		assertEquals(5, ((Byte)play.get("menuCursor")).byteValue());
		play.press(Play.DOWN);
		assertEquals(0, ((Byte)play.get("menuCursor")).byteValue());

		Play.writeStore("rms", "record", "0");
		play = new Play();
		play.toMenu();
		play.press(Play.RIGHT);
		assertEquals(1, ((Byte)play.get("menuCursor")).byteValue());
	}

	// help scrolls nine lines at a time within its bounds; back returns to the menu
	@Test
	public void helpScrollsWithinBounds() throws Exception {
		Play play = new Play();
		play.toMenu();
		play.set("menuCursor", new Byte((byte)2));
		play.press(Play.FIRE);
		assertEquals(8, GameCanvas.gameState);
		play.frame();
		play.press(Play.UP);
		assertEquals(0, ((Byte)play.get("menuScroll")).byteValue());
		for (int i = 0; i < 40; i++) {
			play.press(Play.DOWN);
			play.frame();
		}
		// Forty presses overshoot, and the scroll stops at 25 - 9 = 16, so the last nine of 25
		// lines stay shown.
		assertEquals(25 - 9, ((Byte)play.get("menuScroll")).byteValue());
		play.press(Play.BACK);
		assertEquals(3, GameCanvas.gameState);
	}

	// sound toggles; the direction scheme is stored in "ctrl" and read at the next start
	@Test
	public void settingsToggleSoundAndStoreScheme() throws Exception {
		Play.writeStore("ctrl", "value", "0");
		Play play = new Play();
		play.toMenu();
		play.set("menuCursor", new Byte((byte)3));
		play.press(Play.FIRE);
		play.frame();
		play.press(Play.FIRE);
		assertTrue(SoundPlayer.muted);
		play.press(Play.LEFT_SOFT);
		assertFalse(SoundPlayer.muted);
		play.press(Play.DOWN);
		play.press(Play.FIRE);
		assertFalse(GameCanvas.dpadNormal);
		assertEquals("1", Play.readStore("ctrl", "value"));
		play.frame();

		// The new Play sets dpadNormal back to true, so reading false shows that the stored "1"
		// was loaded; "0" is then written back for later tests.
		play = new Play();
		play.toMenu();
		assertFalse(GameCanvas.dpadNormal);
		Play.writeStore("ctrl", "value", "0");
	}

	// the credits list scrolls to its end
	@Test
	public void aboutScrollsCredits() throws Exception {
		Play play = new Play();
		play.toMenu();
		play.set("menuCursor", new Byte((byte)4));
		play.press(Play.FIRE);
		play.frame();
		for (int i = 0; i < 60; i++) {
			play.press(Play.DOWN);
			play.frame();
		}
		assertEquals(46 - 9, ((Byte)play.get("menuScroll")).byteValue());
	}
}
