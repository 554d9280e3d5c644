/*
 * Models every unit on the map and runs its per-frame behaviour. GameMap.draw calls update and
 * then draw on each shown unit. update moves the unit with pixel offsets that shrink to zero, in
 * one of two ways: a step lasting stepFrames frames, or a slide of up to 4 px per frame. Paths,
 * held keys, timed effects (blink, flash, hop, tip) and the hero's checks after each step all run
 * from there. Keys from the canvas turn the unit and start steps. Tile positions change at once
 * while the offsets carry the drawn position over, so the grid logic never waits for an animation
 * to finish.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// everything that stands on the map: hero, guards, people, mechanisms, items and doors
public final class Unit {
	// hop height over the eight frames of startPerform
	private static final byte[] hopHeights = { 3, 6, 8, 9, 9, 8, 6, 3 };
	/**
	 * Key under which GameMap registers the unit in unitTable.
	 */
	byte id;
	public byte kind;
	public byte portraitIndex;
	public byte viewRange;
	public byte goalItemId;
	/**
	 * Values this code reacts to: 0 lets a guard watch, 1 marks a used mechanism, 13 adds the
	 * sleep animation and 15 draws only the lower half.
	 */
	public byte state;
	/**
	 * For a mechanism, the id of the unit it hides in onPanEnded.
	 */
	byte targetId;
	byte direction;
	public int tileX;
	public int tileY;
	public int hp;
	public int maxHp;
	public int attack;
	public int itemGoal;
	public String name;
	public String title;
	public String description;
	public Unit goalItem;
	public boolean selected;
	public boolean blinking;
	public boolean flashing;
	public boolean shaking;
	public boolean busy;
	public boolean walking;
	public boolean performing;
	public boolean talking;
	public boolean animationDone;
	public boolean running;
	public boolean hpBlink;
	public boolean hasDefeatScript;
	boolean shown;
	private final GameMap map;
	private final Image image;
	// pixels between the drawn position and the tile, shrinking to 0 during a step or slide
	private int offsetX;
	private int offsetY;
	/**
	 * Frames left in the current step; 0 when no step is under way.
	 */
	private int stepFrames;
	private boolean sliding;
	private boolean held;
	private boolean dying;
	private boolean acting;
	private Vector path;
	private int pathIndex;
	private int ticks;
	private int blinkTicks;
	private int flashTicks;
	private int performTicks;
	private int tipTicks;
	private int duelTicks;

	// reads one unit record of a level file
	Unit(GameMap map, DataInputStream in) throws Exception {
		this.map = map;
		// Fourteen bytes of fixed fields come first, then name, title and description as UTF
		// strings; the image file name comes from kind.
		byte[] b = GameMap.readBytes(in, 14);
		id = b[0];
		kind = b[1];
		tileX = b[2];
		tileY = b[3];
		direction = b[4];
		portraitIndex = b[5];
		// Both hp values come from one signed byte, so they are at most 127.
		hp = maxHp = b[6];
		attack = b[7];
		viewRange = b[8];
		itemGoal = b[9];
		goalItemId = b[10];
		targetId = b[11];
		hasDefeatScript = b[12] == 1;
		state = b[13];
		name = in.readUTF();
		title = in.readUTF();
		description = in.readUTF();
		shown = true;
		image = Image.createImage("/res/u" + kind + ".png");
	}

	public final void setActive(boolean instant) {
		selected = true;
		map.centerOn((byte)tileX, (byte)tileY, instant);
	}

	// ends any walk, slide or hop
	public final void setIdle(boolean idle) {
		if (idle) {
			setPath(null);
			// place zeroes the offsets, snapping the figure onto its tile.
			place(tileX, tileY);
			performing = false;
			busy = false;
		}
	}

	public final void setDirection(byte dir) {
		direction = dir;
	}

	public final void setPath(Vector route) {
		path = route;
		pathIndex = 0;
		// An empty route counts as no walk at all.
		walking = route != null && route.size() > 0;
	}

	// slides straight to the cell
	public final void moveTo(byte x, byte y) {
		// The slide starts from where the unit is drawn, offset included, so a unit caught
		// mid-step does not jump. It ends when both offsets reach 0 in update.
		int fromX = map.cellX(tileX, tileY) + offsetX;
		int fromY = map.cellY(tileY) + offsetY;
		tileX = x;
		tileY = y;
		offsetX = fromX - map.cellX(x, y);
		offsetY = fromY - map.cellY(y);
		stepFrames = 0;
		sliding = true;
		busy = true;
	}

	public final void hide() {
		shown = false;
	}

	// the tip animation once over the unit, then busy
	public final void startAction() {
		// The unit is not busy while the tip plays; update sets busy once the tip animation has
		// run through.
		busy = false;
		acting = true;
		tipTicks = 0;
	}

	public final void startPerform() {
		performing = true;
		performTicks = 0;
	}

	public final void startSpecial() {
		flashing = true;
		flashTicks = 0;
	}

	public final void onKeyPressed(int keyCode, int action) {
		if (action == Canvas.FIRE) {
			useFacedCell();
			return;
		}
		// UP 0, DOWN 1, LEFT 2, RIGHT 3; through GameMap.neighbor, 0 and 3 lead up a row and 1 and
		// 2 lead down.
		byte dir = (byte)(action == Canvas.UP ? 0 : action == Canvas.DOWN ? 1 : action == Canvas.LEFT ? 2 : action == Canvas.RIGHT ? 3 : -1);
		if (dir < 0) {
			return;
		}
		setDirection(dir);
		// While held stays set, update keeps stepping forward during free play.
		held = true;
		// A step starts at once only when idle; mid-step, update starts the next one when the
		// current step ends.
		if (stepFrames == 0 && !sliding) {
			stepForward();
		}
	}

	public final void onKeyReleased() {
		held = false;
	}

	// a mechanism: the camera has reached its door
	public final void onPanEnded() {
		map.getUnit(targetId).hide();
		state = 1;
		Unit hero = map.canvas.activeUnit;
		map.centerOn((byte)hero.tileX, (byte)hero.tileY, false);
		// The canvas reads this flag; the camera has just been sent back to the hero.
		map.canvas.panBackStarted = true;
	}

	public final void savePosition() throws Exception {
		SettingsStore store = new SettingsStore();
		store.open("rms");
		store.write("x", "" + tileX);
		store.write("y", "" + tileY);
		store.close();
	}

	public final void startDying() {
		blinking = true;
		blinkTicks = 0;
		dying = true;
		animationDone = false;
	}

	public final void finishDying() {
		hide();
	}

	public final void drawStanding(Graphics g, int x, int y) {
		hpBlink = false;
		g.drawImage(image, x, y, 0);
	}

	// backs away from the screen's centre; true on the last of 8 frames
	public final boolean drawCharge(Graphics g, int x, int y) {
		duelTicks++;
		// Left of the centre awayFromCentre is -1, so the figure moves 2 px further left each
		// tick, 16 px on the eighth.
		g.drawImage(image, x + awayFromCentre(x) * duelTicks * 2, y, 0);
		return duelFinished(8);
	}

	// lunges towards the screen's centre; true on the last of 6 frames
	public final boolean drawAttack(Graphics g, int x, int y) {
		duelTicks++;
		g.drawImage(image, x - awayFromCentre(x) * duelTicks * 6, y, 0);
		return duelFinished(6);
	}

	public final void drawHurt(Graphics g, int x, int y) {
		hpBlink = !hpBlink;
		// Each call swaps between +2 and -2 px, so the figure shakes from frame to frame.
		g.drawImage(image, x + (hpBlink ? 2 : -2), y, 0);
	}

	public final void drawIcon(Graphics g, int x, int y) {
		g.setClip(x, y, 20, 20);
		// Centred in a 20 by 20 box; a larger image is cut off by the clip.
		g.drawImage(image, x + (20 - image.getWidth()) / 2, y + (20 - image.getHeight()) / 2, 0);
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public final void drawEmptyIcon(Graphics g, int x, int y) {
		g.drawImage(map.canvas.rectImage, x, y, 0);
	}

	final void place(int x, int y) {
		tileX = x;
		tileY = y;
		offsetX = 0;
		offsetY = 0;
		stepFrames = 0;
		sliding = false;
	}

	// a guard that is shown, alive and awake
	final boolean watching() {
		return kind == 1 && shown && hp > 0 && state == 0;
	}

	// the cells within viewRange / 2 diagonal steps, not through walls
	final Vector watchedCells() {
		Vector cells = new Vector();
		cells.addElement(new byte[] { (byte)tileX, (byte)tileY });
		int from = 0;
		// Breadth-first search: each pass expands only the cells added by the previous pass, from
		// index from up to to. A viewRange of 5 gives 2 passes, so sight reaches 2 steps out.
		for (int step = 0; step < viewRange / 2; step++) {
			int to = cells.size();
			for (int i = from; i < to; i++) {
				byte[] cell = (byte[])cells.elementAt(i);
				for (byte dir = 0; dir < 4; dir++) {
					byte[] next = map.neighbor(cell[0], cell[1], dir, false);
					// Walls stop sight, while floor and exit cells (below 2) pass it. Units are
					// ignored, and indexOf keeps each cell in the list once.
					if (next != null && next[2] < 2 && indexOf(cells, next[0], next[1]) < 0) {
						cells.addElement(next);
					}
				}
			}
			from = to;
		}
		return cells;
	}

	// one frame of movement and of the timed orders
	final void update() {
		// ticks drives the shake side and the sleep animation frame.
		ticks++;
		if (!blinking) {
			blinkTicks = 0;
		} else if (++blinkTicks >= 16) {
			blinking = false;
			if (dying) {
				dying = false;
				animationDone = true;
			}
		}
		if (flashing && ++flashTicks >= 8) {
			flashing = false;
		}
		// Stops once performTicks reaches 8, so draw only indexes hopHeights with 0 to 7.
		if (performing && ++performTicks >= hopHeights.length) {
			performing = false;
		}
		// Each tip animation frame lasts two updates, matching tipTicks / 2 in draw.
		if (acting && ++tipTicks / 2 >= map.canvas.tipAnim.frameCount) {
			acting = false;
			busy = true;
		}
		if (sliding) {
			// Up to 4 px per axis each frame: an offset of (-20, 10) becomes (-16, 6), (-12, 2),
			// (-8, 0) and so on, finishing after 5 frames.
			offsetX -= Math.max(-4, Math.min(4, offsetX));
			offsetY -= Math.max(-4, Math.min(4, offsetY));
			if (offsetX == 0 && offsetY == 0) {
				sliding = false;
				busy = false;
			}
			// Walking and held keys wait while a slide is under way.
			return;
		}
		if (stepFrames > 0) {
			// Dividing the remaining offset by the remaining frames gives even steps: 32 over 4
			// frames goes 24, 16, 8, 0. The last division is by 1, so the offset always ends at 0.
			offsetX -= offsetX / stepFrames;
			offsetY -= offsetY / stepFrames;
			if (--stepFrames > 0) {
				return;
			}
			// After endStep the code falls through, so the next path cell or held step begins
			// without an idle frame.
			endStep();
		}
		if (walking) {
			if (pathIndex < path.size()) {
				byte[] cell = (byte[])path.elementAt(pathIndex++);
				// The direction is taken from the neighbour that matches the path cell; a cell
				// that is no neighbour leaves it unchanged.
				for (byte dir = 0; dir < 4; dir++) {
					byte[] next = map.neighbor((byte)tileX, (byte)tileY, dir, false);
					if (next != null && next[0] == cell[0] && next[1] == cell[1]) {
						direction = dir;
					}
				}
				startStep(cell[0], cell[1]);
			} else {
				setPath(null);
				running = false;
			}
		} else if (held && inFreePlay()) {
			stepForward();
		}
	}

	// draws the unit standing on the tile whose centre is (x, y)
	final void draw(Graphics g, int x, int y) {
		// Invisible on odd blink ticks, which makes the unit flicker.
		if (blinking && blinkTicks % 2 == 1) {
			return;
		}
		x += offsetX;
		y += offsetY;
		// The shadow is drawn before the shake and hop are applied, so it stays on the ground.
		if (GameCanvas.shadowImage != null) {
			g.drawImage(GameCanvas.shadowImage, x - GameCanvas.shadowImage.getWidth() / 2, y - GameCanvas.shadowImage.getHeight() / 2, 0);
		}
		if (shaking) {
			x += ticks % 2 == 0 ? -2 : 2;
		}
		if (performing) {
			y -= hopHeights[performTicks];
		}
		int left = x - image.getWidth() / 2;
		// The point is the image's bottom centre, so figures stand on the tile centre.
		int top = y - image.getHeight();
		if (flashing && flashTicks % 2 == 1) {
			// On odd flash ticks a solid white box replaces the image.
			g.setColor(16777215);
			g.fillRect(left, top, image.getWidth(), image.getHeight());
		} else if (state == 15) {
			// The clip starts halfway down, so only the lower half of the image shows.
			g.setClip(left, top + image.getHeight() / 2, image.getWidth(), image.getHeight() - image.getHeight() / 2);
			g.drawImage(image, left, top, 0);
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		} else {
			g.drawImage(image, left, top, 0);
		}
		if (state == 13) {
			Animation sleep = map.canvas.sleepAnim;
			// The sleep animation advances one frame every 4 ticks and loops.
			sleep.setFrame(ticks / 4 % sleep.frameCount);
			sleep.draw(g, x, top);
		}
		if (acting) {
			map.canvas.tipAnim.setFrame(tipTicks / 2);
			map.canvas.tipAnim.draw(g, x, top);
		}
	}

	private static boolean inFreePlay() {
		return GameCanvas.gameState == 2 && GameCanvas.subState == 2 && !GameCanvas.gameRunning;
	}

	// a step into the faced cell unless it is blocked
	private void stepForward() {
		byte[] next = map.neighbor((byte)tileX, (byte)tileY, direction, true);
		// next[2] is 2 for walls and for blocking units, so only floor and exit cells below 2 can
		// be entered.
		if (next != null && next[2] < 2) {
			startStep(next[0], next[1]);
		}
	}

	private void startStep(int x, int y) {
		offsetX = map.cellX(tileX, tileY) - map.cellX(x, y);
		offsetY = map.cellY(tileY) - map.cellY(y);
		tileX = x;
		tileY = y;
		// Running halves the step from 4 frames to 2.
		stepFrames = running ? 2 : 4;
	}

	private void endStep() {
		if (selected) {
			// The camera follows the selected unit after every step, easing rather than jumping.
			map.centerOn((byte)tileX, (byte)tileY, false);
		}
		if (inFreePlay() && this == map.canvas.activeUnit) {
			afterHeroStep();
		}
	}

	// items, the exit and the guards' sight after each step of the hero
	private void afterHeroStep() {
		GameCanvas canvas = map.canvas;
		Vector units = map.units();
		for (int i = 0; i < units.size(); i++) {
			Unit item = (Unit)units.elementAt(i);
			// Every pickup on the cell is collected, and each one plays sound 4 and shows its
			// text.
			if (item.shown && (item.kind == 14 || item.kind == 15) && item.tileX == tileX && item.tileY == tileY) {
				item.hide();
				map.collected.addElement(item);
				canvas.sfx.play(4, 1);
				canvas.showItemText(item.description);
			}
		}
		// The goal counts everything in collected against the hero's itemGoal; returning here
		// skips the guard check.
		if (map.terrainAt(tileX, tileY) == 1 && map.collected.size() >= itemGoal) {
			canvas.completeMission();
			return;
		}
		for (int i = 0; i < units.size(); i++) {
			Unit guard = (Unit)units.elementAt(i);
			// The first guard that can see the cell starts the battle. Clearing held stops the key
			// from stepping on afterwards.
			if (guard.watching() && indexOf(guard.watchedCells(), (byte)tileX, (byte)tileY) >= 0) {
				held = false;
				canvas.startBattle(this, guard);
				return;
			}
		}
	}

	// FIRE: an unused mechanism opens its door, any other unit shows its name
	private void useFacedCell() {
		byte[] cell = map.neighbor((byte)tileX, (byte)tileY, direction, false);
		// Only shown units are found, so hidden doors and collected items are ignored.
		Unit unit = cell == null ? null : map.unitAt(cell[0], cell[1]);
		if (unit == null) {
			return;
		}
		// An unused mechanism moves the camera to its door and registers itself with the canvas
		// before the pan starts.
		if (unit.kind == 13 && unit.state != 1) {
			Unit door = map.getUnit(unit.targetId);
			map.centerOn((byte)door.tileX, (byte)door.tileY, false);
			map.canvas.addPanCallback(unit);
			map.canvas.startCameraPan();
			return;
		}
		map.canvas.selectUnit(unit);
	}

	private int awayFromCentre(int x) {
		// Compares the image's centre with the screen's centre.
		return x + image.getWidth() / 2 < GameCanvas.screenWidth / 2 ? -1 : 1;
	}

	private boolean duelFinished(int frames) {
		if (duelTicks < frames) {
			return false;
		}
		// Resetting the counter lets the next charge or attack start from frame 0.
		duelTicks = 0;
		return true;
	}

	private static int indexOf(Vector cells, byte x, byte y) {
		for (int i = 0; i < cells.size(); i++) {
			byte[] cell = (byte[])cells.elementAt(i);
			if (cell[0] == x && cell[1] == y) {
				return i;
			}
		}
		return -1;
	}
}
