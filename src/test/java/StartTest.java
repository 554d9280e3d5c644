/*
 * Starts the MIDlet through startApp and waits up to 100 sleeps of 20 ms for its canvas to be
 * shown. It then paints the canvas itself in place of the phone, up to 3000 times, while loading
 * runs, until state -1. It checks that Main.instance is this MIDlet and that loading produced the
 * sound effects and the arrow sprite.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
	// the MIDlet shows the logo, then its thread's first loading ends at the sound prompt
	@Test
	public void midletShowsLogoThenLoadsToSoundPrompt() throws Exception {
		Play.setUpDevice();
		Main main = new Main();
		main.startApp();
		for (int i = 0; i < 100 && Display.getDisplay(main).getCurrent() == null; i++) {
			Thread.sleep(20);
		}
		GameCanvas canvas = (GameCanvas)Display.getDisplay(main).getCurrent();
		assertNotNull(canvas);
		assertSame(main, Main.instance);
		assertEquals(0, GameCanvas.gameState);
		Graphics g = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
		// the phone's paints: 110 logo frames, then the loading screen until the stores, images
		// and sounds are in
		for (int i = 0; i < 3000 && GameCanvas.gameState != -1; i++) {
			canvas.paint(g);
			Thread.sleep(10);
		}
		assertEquals(-1, GameCanvas.gameState);
		assertNotNull(canvas.sfx);
		assertNotNull(canvas.arrowSprite);
	}
}
