/*
 * Runs one GameCanvas by hand, with no thread: frame paints into an off-screen image and then
 * does, through reflection, the per-frame work of GameCanvas.run, and press sends a key down and
 * up. The constructor resets the static fields the canvas keeps between instances and starts the
 * headless emulator once per JVM. The helpers build on each other, toMenu then newGame then
 * playLevel, and each expects the fresh state a new Play leaves.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// drives one GameCanvas frame by frame, as its run loop and the phone's paint would
final class Play {
	// key codes of the phone
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int BACK = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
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
		// levelFlags is static, so its first element, cleared just above, would otherwise carry
		// over from an earlier test into this canvas.
		canvas = new GameCanvas();
		screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		g = screen.getGraphics();
	}

	static void writeStore(String store, String key, String value) throws Exception {
		SettingsStore s = new SettingsStore();
		s.open(store);
		s.write(key, value);
		s.close();
	}

	static String readStore(String store, String key) throws Exception {
		SettingsStore s = new SettingsStore();
		s.open(store);
		String value = SettingsStore.read(key);
		s.close();
		return value;
	}

	static void setUpDevice() {
		if (!deviceReady) {
			deviceReady = true;
			// Record stores are kept in memory, so what the tests write lasts only as long as the
			// JVM.
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system" });
		}
	}

	// one pass of GameCanvas.run without its sleep, after one paint
	void frame() throws Exception {
		canvas.paint(g);
		// In state 1 with loading started, the private loadScreen runs once per frame. In state 2,
		// subState 1, once the map stops scrolling, each pan callback is called once, with
		// callbacksNotified blocking a repeat, and the list is then emptied.
		if (GameCanvas.gameState == 1 && ((Boolean)field("loadStarted").get(canvas)).booleanValue()) {
			Method load = GameCanvas.class.getDeclaredMethod("loadScreen", new Class[0]);
			load.setAccessible(true);
			load.invoke(canvas, new Object[0]);
		} else if (GameCanvas.gameState == 2 && GameCanvas.subState == 1 && !canvas.map.scrolling && !((Boolean)field("callbacksNotified").get(canvas)).booleanValue()) {
			field("callbacksNotified").set(canvas, Boolean.TRUE);
			for (int i = 0; i < canvas.panCallbacks.size(); i++) {
				((Unit)canvas.panCallbacks.elementAt(i)).onPanEnded();
			}
			canvas.panCallbacks.removeAllElements();
		}
	}

	void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	// runs frames until the state is reached; fails after max frames
	void until(int gameState, int subState, int max) throws Exception {
		// The state is checked only before a frame, so with max 1 it must already hold; toMenu
		// uses this to assert that a press changed the state at once.
		for (int i = 0; i < max; i++) {
			if (GameCanvas.gameState == gameState && (subState < 0 || GameCanvas.subState == subState)) {
				return;
			}
			frame();
		}
		throw new AssertionError("state " + GameCanvas.gameState + "/" + GameCanvas.subState + ", wanted " + gameState + "/" + subState);
	}

	void press(int keyCode) {
		// A key that must stay held, like '0' for the minimap, is sent with keyPressed alone
		// instead.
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
		// The alpha byte is dropped so results compare with plain 0xRRGGBB colours.
		return rgb[0] & 0xffffff;
	}

	// from the logo to the main menu, sound on
	void toMenu() throws Exception {
		press(FIRE);
		until(-1, -1, 400);
		press(FIRE);
		until(13, -1, 1);
		press(FIRE);
		until(3, -1, 1);
	}

	// a new game from the menu: the scene (left soft key) or straight to play (right soft key)
	void newGame(boolean scene) throws Exception {
		toMenu();
		press(FIRE);
		// If the first FIRE leads to state 9 rather than 16, a second FIRE moves on.
		if (GameCanvas.gameState == 9) {
			press(FIRE);
		}
		until(16, -1, 1);
		press(scene ? LEFT_SOFT : BACK);
		untilStoryTyped();
		press(FIRE);
		until(2, scene ? 3 : 2, 100);
	}

	void untilStoryTyped() throws Exception {
		until(4, -1, 400);
		// Unlike until, running out of the 400 frames while waiting for fadeDone does not fail.
		for (int i = 0; i < 400 && !((Boolean)field("fadeDone").get(null)).booleanValue(); i++) {
			frame();
		}
	}

	// level n in free play, reached from level 0 through "mission complete" and level n's scene
	Unit playLevel(int level) throws Exception {
		newGame(false);
		if (level > 0) {
			// Completing the mission from level - 1 leads into level's scene, subState 3; key code
			// 35 ('#') leaves it for free play, subState 2.
			canvas.levelIndex = (byte)(level - 1);
			canvas.completeMission();
			press(FIRE);
			until(2, 3, 400);
			press(35);
			until(2, 2, 400);
		}
		return canvas.activeUnit;
	}

	// one exchange of the duel: FIRE with the sweeping cursor inside the hit window or far from it
	void duelExchange(boolean hit) throws Exception {
		for (int i = 0; i < 400; i++) {
			int x = canvas.cursorX;
			if (canvas.readyForAttack && (hit ? x >= 70 && x <= 80 : x <= 30)) {
				press(FIRE);
				return;
			}
			frame();
		}
		throw new AssertionError("the duel never took aim");
	}

	// puts the unit on a cell facing dir
	void place(Unit unit, int x, int y, int dir) {
		unit.place(x, y);
		unit.setDirection((byte)dir);
		canvas.map.centerOn((byte)x, (byte)y, true);
	}

	// level 0: the hero steps from (4, 9) into the cell below the guard at (5, 7)
	void stepIntoGuardSight(Unit hero) throws Exception {
		// RIGHT steps up and to the right, which from odd row 9 is (5, 8).
		place(hero, 4, 9, 3);
		step(RIGHT);
	}

	// a step in free play: the key goes down and up, then the step runs its frames
	void step(int keyCode) throws Exception {
		press(keyCode);
		frames(5);
	}

	private static Field field(String name) throws Exception {
		// getDeclaredField sees only fields declared in GameCanvas itself; for static ones, get
		// and set ignore the canvas argument.
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
