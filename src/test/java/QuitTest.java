/*
 * Checks that the back key and the exit entry both open the quit confirmation, state 7, and that
 * confirming with FIRE destroys the MIDlet, read from MIDlet's private destroyed field by
 * reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

// in a JVM of its own: ending the MIDlet ends its resources too
public class QuitTest {
	// the exit entry and the back key ask first; back cancels, FIRE ends the MIDlet
	@Test
	public void quitAsksThenEndsMidlet() throws Exception {
		Play play = new Play();
		play.toMenu();
		play.press(Play.BACK);
		assertEquals(7, GameCanvas.gameState);
		play.frame();
		play.press(Play.BACK);
		assertEquals(3, GameCanvas.gameState);
		play.set("menuCursor", new Byte((byte)5));
		play.press(Play.FIRE);
		assertEquals(7, GameCanvas.gameState);
		// A Main is created before the confirming FIRE so there is a MIDlet to end.
		Main main = new Main();
		play.press(Play.FIRE);
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		assertTrue(destroyed.getBoolean(main));
	}
}
