import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	private static final int FIRE = -5;
	private static final int LEFT_SOFT = -6;
	private static final int BACK = -7;
	private static final int UP = -1;
	private static final int DOWN = -2;
	private static final int LEFT = -3;
	private static final int RIGHT = -4;

	// job 2: FIRE turns the sound on, the soft key back mutes; both lead to the cover
	@Test
	public void soundPromptTurnsSoundOnOrMutes() throws Exception {
		Play play = new Play();
		play.press(FIRE);
		play.until(-1, -1, 400);
		SoundPlayer.muted = true;
		play.press(FIRE);
		assertFalse(SoundPlayer.muted);
		assertEquals(13, GameCanvas.gameState);
		GameCanvas.gameState = -1;
		play.press(BACK);
		assertTrue(SoundPlayer.muted);
		assertEquals(13, GameCanvas.gameState);
		GameCanvas.gameState = -1;
		play.press(UP);
		assertEquals(-1, GameCanvas.gameState);
	}

	// job 3: the prompt blinks over the scrolling cover; FIRE opens the menu
	@Test
	public void coverBlinksThenFireOpensMenu() throws Exception {
		Play play = new Play();
		play.press(FIRE);
		play.until(-1, -1, 400);
		play.press(FIRE);
		boolean shown = ((Boolean)play.get("pressPromptShown")).booleanValue();
		short scroll = ((Short)play.get("coverScrollA")).shortValue();
		play.frames(9);
		assertTrue(shown != ((Boolean)play.get("pressPromptShown")).booleanValue());
		assertEquals(scroll - 9, ((Short)play.get("coverScrollA")).shortValue());
		// the light strip shows through the clear rows of the cover's back image
		assertEquals(0xe6c850, play.pixel(2, 130));
		play.press(UP);
		assertEquals(13, GameCanvas.gameState);
		play.press(FIRE);
		assertEquals(3, GameCanvas.gameState);
	}

	// job 4: six entries that wrap; "continue" is skipped until a save exists
	@Test
	public void menuSkipsContinueWithoutSave() throws Exception {
		Play.writeStore("rms", "record", "1");
		Play play = new Play();
		play.toMenu();
		play.press(RIGHT);
		assertEquals(2, ((Byte)play.get("menuCursor")).byteValue());
		play.press(LEFT);
		assertEquals(0, ((Byte)play.get("menuCursor")).byteValue());
		play.press(UP);
		assertEquals(5, ((Byte)play.get("menuCursor")).byteValue());
		play.press(DOWN);
		assertEquals(0, ((Byte)play.get("menuCursor")).byteValue());

		Play.writeStore("rms", "record", "0");
		play = new Play();
		play.toMenu();
		play.press(RIGHT);
		assertEquals(1, ((Byte)play.get("menuCursor")).byteValue());
	}

	// job 5: help scrolls nine lines at a time within its bounds; back returns to the menu
	@Test
	public void helpScrollsWithinBounds() throws Exception {
		Play play = new Play();
		play.toMenu();
		play.set("menuCursor", new Byte((byte)2));
		play.press(FIRE);
		assertEquals(8, GameCanvas.gameState);
		play.frame();
		play.press(UP);
		assertEquals(0, ((Byte)play.get("menuScroll")).byteValue());
		for (int i = 0; i < 40; i++) {
			play.press(DOWN);
			play.frame();
		}
		assertEquals(25 - 9, ((Byte)play.get("menuScroll")).byteValue());
		play.press(BACK);
		assertEquals(3, GameCanvas.gameState);
	}

	// job 6: sound toggles; the direction scheme is stored in "ctrl" and read at the next start
	@Test
	public void settingsToggleSoundAndStoreScheme() throws Exception {
		Play.writeStore("ctrl", "value", "0");
		Play play = new Play();
		play.toMenu();
		play.set("menuCursor", new Byte((byte)3));
		play.press(FIRE);
		play.frame();
		play.press(FIRE);
		assertTrue(SoundPlayer.muted);
		play.press(LEFT_SOFT);
		assertFalse(SoundPlayer.muted);
		play.press(DOWN);
		play.press(FIRE);
		assertFalse(GameCanvas.dpadNormal);
		assertEquals("1", Play.readStore("ctrl", "value"));
		play.frame();

		play = new Play();
		play.toMenu();
		assertFalse(GameCanvas.dpadNormal);
		Play.writeStore("ctrl", "value", "0");
	}

	// job 7: the credits list scrolls to its end
	@Test
	public void aboutScrollsCredits() throws Exception {
		Play play = new Play();
		play.toMenu();
		play.set("menuCursor", new Byte((byte)4));
		play.press(FIRE);
		play.frame();
		for (int i = 0; i < 60; i++) {
			play.press(DOWN);
			play.frame();
		}
		assertEquals(46 - 9, ((Byte)play.get("menuScroll")).byteValue());
	}
}
