import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// drives one GameCanvas frame by frame, as its run loop and the phone's paint would
final class Play {
	private static boolean deviceReady;
	final GameCanvas canvas;
	final Image screen;
	private final Graphics g;

	Play() throws Exception {
		setUpDevice();
		GameCanvas.gameState = 0;
		GameCanvas.subState = 0;
		GameCanvas.paused = false;
		GameCanvas.gameRunning = false;
		GameCanvas.dpadNormal = true;
		SoundPlayer.muted = false;
		((byte[])field("levelFlags").get(null))[0] = 0;
		canvas = new GameCanvas();
		screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		g = screen.getGraphics();
	}

	static void setUpDevice() {
		if (!deviceReady) {
			deviceReady = true;
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system" });
		}
	}

	// one pass of GameCanvas.run without its sleep, after one paint
	void frame() throws Exception {
		canvas.paint(g);
		if (GameCanvas.gameState == 1 && ((Boolean)field("loadStarted").get(canvas)).booleanValue()) {
			Method load = GameCanvas.class.getDeclaredMethod("loadScreen", new Class[0]);
			load.setAccessible(true);
			load.invoke(canvas, new Object[0]);
		} else if (GameCanvas.gameState == 2 && GameCanvas.subState == 1 && !canvas.map.scrolling && !((Boolean)field("callbacksNotified").get(canvas)).booleanValue()) {
			field("callbacksNotified").set(canvas, Boolean.TRUE);
			for (int i = 0; i < canvas.loadCallbacks.size(); i++) {
				((Unit)canvas.loadCallbacks.elementAt(i)).onMapLoaded();
			}
			canvas.loadCallbacks.removeAllElements();
		}
	}

	void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	// runs frames until the state is reached; fails after max frames
	void until(int gameState, int subState, int max) throws Exception {
		for (int i = 0; i < max; i++) {
			if (GameCanvas.gameState == gameState && (subState < 0 || GameCanvas.subState == subState)) {
				return;
			}
			frame();
		}
		throw new AssertionError("state " + GameCanvas.gameState + "/" + GameCanvas.subState + ", wanted " + gameState + "/" + subState);
	}

	void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
	}

	Object get(String name) throws Exception {
		return field(name).get(canvas);
	}

	void set(String name, Object value) throws Exception {
		field(name).set(canvas, value);
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	// from the logo to the main menu, sound on
	void toMenu() throws Exception {
		press(-5);
		until(-1, -1, 400);
		press(-5);
		until(13, -1, 1);
		press(-5);
		until(3, -1, 1);
	}

	private static Field field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
