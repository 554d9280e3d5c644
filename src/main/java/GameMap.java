/*
 * Holds one level: a staggered isometric grid of terrain bytes and the units standing on it.
 * loadData reads the shared tiles, legend and speakers once. reset, loadLevel and loadState then
 * build each level in that order, with unit ids going into a static table that readHeader and the
 * Unit class look up. Each draw call first eases the scroll toward its target. It then paints
 * terrain, guards' sight cells and units, and updates every shown unit on the way, so unit
 * movement advances only while the map is drawn. cellX and cellY turn grid cells into pixels for
 * the map, the minimap and Unit.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the level: a staggered isometric grid of terrain bytes (0 floor, 1 exit, 2 wall) and its units
public final class GameMap {
	/**
	 * Keyed by the id written as a decimal string, so getUnit works for any instance; it is static
	 * and outlives the map until reset clears it.
	 */
	public static Hashtable unitTable = new Hashtable();
	public static String[] speakerNames;
	public Image[] portraits;
	public TileSprite legendSprite;
	/**
	 * Items the hero has picked up; Unit compares its size with the hero's itemGoal at the exit.
	 */
	public Vector collected = new Vector();
	public int width;
	int height;
	public int tileWidth;
	public int tileHeight;
	/**
	 * Pixel offset added to every cell position; while scrolling it moves toward targetX and
	 * targetY.
	 */
	public int scrollX;
	public int scrollY;
	public boolean scrolling;
	public boolean frozen;
	public boolean letterboxed;
	final GameCanvas canvas;
	private TileSprite tiles;
	private int tileSet;
	private byte[] terrain;
	private Vector units = new Vector();
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int targetX;
	private int targetY;
	private byte minimapTicks;

	public GameMap(GameCanvas canvas) {
		this.canvas = canvas;
	}

	// reads 0.mpd: tile size, tile and legend images, speakers with their portraits
	public final void loadData(GameCanvas canvas, String path) throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		tileWidth = in.readByte();
		tileHeight = in.readByte();
		tiles = new TileSprite(in.readUTF(), tileWidth, tileHeight);
		legendSprite = new TileSprite(in.readUTF(), 4, 4);
		int count = in.readByte();
		speakerNames = new String[count];
		portraits = new Image[count];
		for (int i = 0; i < count; i++) {
			speakerNames[i] = in.readUTF();
			String portrait = in.readUTF();
			// An empty path leaves a null portrait for that speaker.
			if (portrait.length() > 0) {
				portraits[i] = Image.createImage(portrait);
			}
		}
		in.close();
	}

	public final void reset() {
		// loadLevel only appends, so without this a second level would keep the first level's
		// units.
		units.removeAllElements();
		unitTable.clear();
		collected.removeAllElements();
		scrolling = false;
	}

	// reads <n>.bin: size, terrain row by row, then the units
	public final void loadLevel(String path, int tileSet) throws Exception {
		this.tileSet = tileSet;
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		width = in.readByte();
		height = in.readByte();
		// Row-major: the cell (x, y) is at y * width + x, as terrainAt reads it.
		terrain = readBytes(in, width * height);
		int count = in.readByte();
		for (int i = 0; i < count; i++) {
			Unit unit = new Unit(this, in);
			units.addElement(unit);
			// A repeated id replaces the earlier unit in the table, but both stay in units and are
			// drawn.
			unitTable.put("" + unit.id, unit);
		}
		in.close();
	}

	// placements: the active unit, then per unit id, x, y, direction, state and shown
	public final void readHeader(DataInputStream in, boolean restore) throws Exception {
		byte active = in.readByte();
		int count = in.readByte();
		for (int i = 0; i < count; i++) {
			byte[] p = readBytes(in, 6);
			// Every id here must already be loaded by loadLevel, since the result is used without
			// a null check.
			Unit unit = getUnit(p[0]);
			unit.place(p[1], p[2]);
			unit.setDirection(p[3]);
			unit.state = p[4];
			unit.shown = p[5] == 1;
		}
		canvas.activeUnit = getUnit(active);
		if (restore) {
			// Only the active unit is moved, to the saved x and y of store "rms"; a missing key
			// keeps the position just read.
			SettingsStore store = new SettingsStore();
			store.open("rms");
			canvas.activeUnit.place(SettingsStore.readInt("x", canvas.activeUnit.tileX), SettingsStore.readInt("y", canvas.activeUnit.tileY));
			store.close();
		}
	}

	public final void loadState(String path, boolean restore) throws Exception {
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
		readHeader(in, restore);
		in.close();
	}

	public final void setViewport(int x, int y, int w, int h) {
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
	}

	// puts the tile's centre at the viewport's centre, at once or a few pixels a frame
	public final void centerOn(byte x, byte y, boolean instant) {
		// With tileWidth 32, tileHeight 16 and viewport (0, 0, 240, 160), tile (3, 13) gives cellX
		// 112 and cellY 104, so the target is (120 - 112 - 16, 80 - 104 - 8) = (-8, -32).
		targetX = viewX + viewWidth / 2 - cellX(x, y) - tileWidth / 2;
		targetY = viewY + viewHeight / 2 - cellY(y) - tileHeight / 2;
		if (instant) {
			scrollX = targetX;
			scrollY = targetY;
		}
		scrolling = !instant;
	}

	public final void draw(Graphics g, DirectGraphics dg) {
		if (scrolling) {
			// Moves at most 8 px per axis each frame, so a gap of 20 closes in steps of 8, 8 and
			// 4, and scrolling then ends.
			scrollX += Math.max(-8, Math.min(8, targetX - scrollX));
			scrollY += Math.max(-8, Math.min(8, targetY - scrollY));
			scrolling = scrollX != targetX || scrollY != targetY;
		}
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		g.setColor(0);
		g.fillRect(viewX, viewY, viewWidth, viewHeight);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// TileSprite counts from 1, so the sheet row is tileSet + 1 and the column is the
				// terrain byte + 1.
				tiles.drawTile(g, cellX(x, y) + scrollX, cellY(y) + scrollY, tileSet + 1, terrainAt(x, y) + 1);
			}
		}
		// Sight cells are painted after the terrain and before the units, so the red tint lies
		// under the figures.
		for (int i = 0; i < units.size(); i++) {
			Unit unit = (Unit)units.elementAt(i);
			if (!unit.watching()) {
				continue;
			}
			Vector cells = unit.watchedCells();
			for (int j = 0; j < cells.size(); j++) {
				byte[] cell = (byte[])cells.elementAt(j);
				int left = cellX(cell[0], cell[1]) + scrollX;
				int top = cellY(cell[1]) + scrollY;
				// The diamond's points are the top, right, bottom and left midpoints of the cell's
				// box, filled with alpha 0x66 red.
				dg.fillPolygon(new int[] { left + tileWidth / 2, left + tileWidth, left + tileWidth / 2, left }, 0, new int[] { top, top + tileHeight / 2, top + tileHeight, top + tileHeight / 2 }, 0, 4, 0x66ff0000);
			}
		}
		// Every shown unit is updated before any is drawn, so all offsets come from the same
		// frame.
		for (int i = 0; i < units.size(); i++) {
			Unit unit = (Unit)units.elementAt(i);
			if (unit.shown) {
				unit.update();
			}
		}
		// Units are drawn one grid row at a time, so those on lower rows overlap those above them.
		for (int y = 0; y < height; y++) {
			for (int i = 0; i < units.size(); i++) {
				Unit unit = (Unit)units.elementAt(i);
				if (unit.shown && unit.tileY == y) {
					unit.draw(g, cellX(unit.tileX, y) + scrollX + tileWidth / 2, cellY(y) + scrollY + tileHeight / 2);
				}
			}
		}
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	// 4 px per column, 2 px per row; legend tiles 1 passable, 2 impassable, 3 mechanism, 4 exit
	public final void drawMinimap(Graphics g, short x, short y) {
		Unit active = canvas.activeUnit;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				// The hero's cell is skipped while minimapTicks / 4 is odd, which hides it for 4
				// ticks out of every 8; this only works if endMinimap runs once per frame.
				if (active != null && active.tileX == col && active.tileY == row && minimapTicks / 4 % 2 == 1) {
					continue;
				}
				int t = terrainAt(col, row);
				Unit unit = unitAt(col, row);
				// Wall gives legend 2 and exit gives 4; everything else, including the remaining
				// terrain values, gives 1.
				int legend = t == 2 ? 2 : t == 1 ? 4 : 1;
				if (unit != null && unit.kind == 13 && unit.state != 1) {
					legend = 3;
				}
				// Odd rows shift right by 2 px, the same half-cell stagger that cellX uses.
				legendSprite.drawTile(g, x + col * 4 + (row % 2 != 0 ? 2 : 0), y + row * 2, 1, legend);
			}
		}
	}

	public final void endMinimap() {
		minimapTicks++;
	}

	public final Unit getUnit(byte id) {
		return (Unit)unitTable.get("" + id);
	}

	public final Unit findUnit(byte id) {
		return getUnit(id);
	}

	public final boolean isBlocked(int x, int y, boolean withUnits) {
		// Cells outside the grid count as blocked, the same as walls.
		if (x < 0 || y < 0 || x >= width || y >= height || terrainAt(x, y) == 2) {
			return true;
		}
		return withUnits && blocks(unitAt(x, y));
	}

	// the diagonal neighbour {nx, ny, terrain}, terrain 2 also for a blocking unit; null outside
	public final byte[] neighbor(byte x, byte y, byte dir, boolean withUnits) {
		int nx = x;
		// Directions 0 and 3 go up a row and 1 and 2 go down. From the even row (3, 12), direction
		// 0 reaches (2, 11). From the odd row (3, 13), direction 3 reaches (4, 12).
		if (y % 2 == 0 && (dir == 0 || dir == 2)) {
			nx--;
		} else if (y % 2 != 0 && (dir == 1 || dir == 3)) {
			nx++;
		}
		int ny = dir == 0 || dir == 3 ? y - 1 : y + 1;
		if (nx < 0 || ny < 0 || nx >= width || ny >= height) {
			return null;
		}
		byte t = terrain[ny * width + nx];
		if (withUnits && blocks(unitAt(nx, ny))) {
			t = 2;
		}
		return new byte[] { (byte)nx, (byte)ny, t };
	}

	public static byte[] readBytes(DataInputStream in, int n) throws Exception {
		byte[] bytes = new byte[n];
		// readFully fails with an EOFException if the stream ends before n bytes.
		in.readFully(bytes);
		return bytes;
	}

	// the shown unit standing on the cell, or null
	final Unit unitAt(int x, int y) {
		for (int i = 0; i < units.size(); i++) {
			Unit unit = (Unit)units.elementAt(i);
			// Hidden units are skipped, so a hidden door or a collected item no longer occupies
			// its cell.
			if (unit.shown && unit.tileX == x && unit.tileY == y) {
				return unit;
			}
		}
		return null;
	}

	final Vector units() {
		return units;
	}

	final int terrainAt(int x, int y) {
		return terrain[y * width + x];
	}

	private static boolean blocks(Unit unit) {
		// Kinds 14 and 15 are the pickups that Unit collects by stepping onto them, so they never
		// block.
		return unit != null && unit.kind != 14 && unit.kind != 15;
	}

	final int cellX(int x, int y) {
		// Odd rows shift by half a tile; with tileWidth 32, x 3 on row 13 gives 96 + 16 = 112.
		return x * tileWidth + (y % 2 != 0 ? tileWidth / 2 : 0);
	}

	final int cellY(int y) {
		// Rows overlap by half a tile height: row 13 with tileHeight 16 starts at 104.
		return y * tileHeight / 2;
	}
}
