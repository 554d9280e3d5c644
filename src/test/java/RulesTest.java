/*
 * Checks rules below the screens: the settings store, staggered-grid neighbours, blocking, route
 * finding, placement from state files, a sleeping guard, the duel's hit window and the exit goal.
 * Map tests build a separate GameMap from the resource files through level. The rest play through
 * Play and reach private members by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RulesTest {
	// a missing key reads null and readInt's default; a written key is replaced, not added again
	@Test
	public void storeReadsReplacesAndDefaults() throws Exception {
		Play.setUpDevice();
		SettingsStore store = new SettingsStore();
		store.open("rules");
		assertNull(SettingsStore.read("plan"));
		assertEquals(7, SettingsStore.readInt("plan", 7));
		// plan is written twice with x between. After reopening, the last value reads back and the
		// store holds two records, so a second write replaces the key's record.
		store.write("plan", "1");
		store.write("x", "4");
		store.write("plan", "2");
		store.close();
		store.open("rules");
		assertEquals("2", SettingsStore.read("plan"));
		assertEquals(2, SettingsStore.readInt("plan", 7));
		assertEquals("4", SettingsStore.read("x"));
		store.close();
		RecordStore rs = RecordStore.openRecordStore("rules", false);
		assertEquals(2, rs.getNumRecords());
		rs.closeRecordStore();
	}

	private static GameMap level(Play play, int n) throws Exception {
		GameMap map = new GameMap(play.canvas);
		// Shared data comes from 0.mpd and the level from n's .bin, with a 176 by 220 viewport at
		// the origin.
		map.loadData(play.canvas, "/res/0.mpd");
		map.loadLevel("/res/" + n + ".bin", 0);
		map.setViewport(0, 0, 176, 220);
		return map;
	}

	// even rows step to x - 1 / x, odd rows to x / x + 1; outside the map there is no neighbour
	@Test
	public void neighboursOnStaggeredRows() throws Exception {
		GameMap map = level(new Play(), 0);
		// Directions 0 to 3 are up-left, down-right, down-left and up-right. From even row 10 the
		// left steps go to x - 1, so (3, 10) with dir 0 gives (2, 9). From odd row 9 the right
		// steps go to x + 1, so (3, 9) with dir 3 gives (4, 8).
		assertArrayEquals(new byte[] { 2, 9, 0 }, map.neighbor((byte)3, (byte)10, (byte)0, false));
		assertArrayEquals(new byte[] { 3, 11, 0 }, map.neighbor((byte)3, (byte)10, (byte)1, false));
		assertArrayEquals(new byte[] { 2, 11, 0 }, map.neighbor((byte)3, (byte)10, (byte)2, false));
		assertArrayEquals(new byte[] { 3, 9, 0 }, map.neighbor((byte)3, (byte)10, (byte)3, false));
		assertArrayEquals(new byte[] { 3, 8, 0 }, map.neighbor((byte)3, (byte)9, (byte)0, false));
		assertArrayEquals(new byte[] { 4, 10, 0 }, map.neighbor((byte)3, (byte)9, (byte)1, false));
		// The third byte is the target cell's code: 0 for most cells here, 2 at (5, 11) and 1 at
		// (3, 2).
		assertArrayEquals(new byte[] { 5, 11, 2 }, map.neighbor((byte)5, (byte)10, (byte)1, false));
		assertArrayEquals(new byte[] { 4, 8, 0 }, map.neighbor((byte)3, (byte)9, (byte)3, false));
		// Each edge gives null: x 0 going left on an even row, x 7 going right on an odd row, row
		// 0 going up and row 19 going down, so the map is 8 cells by 20 rows.
		assertNull(map.neighbor((byte)0, (byte)10, (byte)0, false));
		assertNull(map.neighbor((byte)7, (byte)9, (byte)3, false));
		assertNull(map.neighbor((byte)3, (byte)0, (byte)3, false));
		assertNull(map.neighbor((byte)3, (byte)19, (byte)1, false));
		assertArrayEquals(new byte[] { 3, 2, 1 }, map.neighbor((byte)3, (byte)3, (byte)0, false));
	}

	// units block but items do not; the terrain of a blocking unit's cell reads as a wall
	@Test
	public void unitsBlockButItemsDoNot() throws Exception {
		GameMap map = level(new Play(), 0);
		// The guard's cell (5, 7) blocks only when units count. (3, 15) does not block even then,
		// while the wall (0, 5) and the off-map (-1, 5) always block.
		assertTrue(map.isBlocked(5, 7, true));
		assertFalse(map.isBlocked(5, 7, false));
		assertFalse(map.isBlocked(3, 15, true));
		assertTrue(map.isBlocked(0, 5, false));
		assertTrue(map.isBlocked(-1, 5, false));
		assertEquals(2, map.neighbor((byte)5, (byte)8, (byte)3, true)[2]);
		assertEquals(0, map.neighbor((byte)5, (byte)8, (byte)3, false)[2]);
	}

	// the canvas's route finding goes around the wall below the walker
	@Test
	public void routeGoesAroundWall() throws Exception {
		Play play = new Play();
		play.playLevel(0);
		Unit hero = play.canvas.activeUnit;
		play.place(hero, 5, 10, 0);
		// The route lists the cells after the start and ends at the target. (5, 10) to (6, 9) is
		// not one step, so the route goes (5, 9), (6, 8), (6, 9).
		Method find = GameCanvas.class.getDeclaredMethod("findRoute", new Class[] { Unit.class, byte.class, byte.class });
		find.setAccessible(true);
		Vector route = (Vector)find.invoke(play.canvas, new Object[] { hero, new Byte((byte)6), new Byte((byte)9) });
		assertEquals(3, route.size());
		assertArrayEquals(new byte[] { 5, 9 }, (byte[])route.elementAt(0));
		assertArrayEquals(new byte[] { 6, 8 }, (byte[])route.elementAt(1));
		assertArrayEquals(new byte[] { 6, 9 }, (byte[])route.elementAt(2));
	}

	// placements put the units; with restore the active unit takes its saved place
	@Test
	public void placementsWithAndWithoutRestore() throws Exception {
		Play play = new Play();
		// The saved place (4, 12) is used only when loadState restores; without restore the hero,
		// unit 6, takes the file's (3, 17).
		Play.writeStore("rms", "x", "4");
		Play.writeStore("rms", "y", "12");
		GameMap map = level(play, 1);
		map.loadState("/res/1.rdd", false);
		Unit hero = play.canvas.activeUnit;
		assertEquals(6, hero.id);
		assertEquals(3, hero.tileX);
		assertEquals(17, hero.tileY);
		assertEquals(13, map.getUnit((byte)12).state);
		assertFalse(map.getUnit((byte)13).shown);
		map.loadState("/res/1.rdd", true);
		assertEquals(4, hero.tileX);
		assertEquals(12, hero.tileY);
		assertEquals(1, map.getUnit((byte)12).tileX);
	}

	// an asleep guard does not watch; stepping next to it starts no duel
	@Test
	public void asleepGuardSeesNothing() throws Exception {
		Play play = new Play();
		Unit hero = play.playLevel(0);
		play.canvas.map.getUnit((byte)10).state = 13;
		play.stepIntoGuardSight(hero);
		assertEquals(5, hero.tileX);
		assertEquals(2, GameCanvas.subState);
	}

	// the duel's hit window is cursor x 70..80 for side 0; outside it the enemy strikes
	@Test
	public void duelHitWindow() throws Exception {
		Play play = new Play();
		Unit hero = play.playLevel(0);
		play.stepIntoGuardSight(hero);
		// 69 and 81 miss while 70 and 80 hit, so both ends of the window count.
		int[] cursor = { 69, 70, 80, 81 };
		boolean[] hits = { false, true, true, false };
		for (int i = 0; i < cursor.length; i++) {
			// Both flags are reset before each press so that each FIRE is judged alone.
			play.canvas.readyForAttack = true;
			play.canvas.playerAttacking = false;
			play.canvas.cursorX = cursor[i];
			play.press(Play.FIRE);
			assertEquals(hits[i], play.canvas.playerAttacking);
		}
	}

	// the exit is refused while fewer items than the goal are collected
	@Test
	public void exitRefusedBelowGoal() throws Exception {
		Play play = new Play();
		Unit hero = play.playLevel(0);
		// One item added by hand stays below the goal. From odd row 3, RIGHT reaches (3, 2), yet
		// the state stays 2.
		play.canvas.map.collected.addElement(play.canvas.map.getUnit((byte)20));
		play.place(hero, 2, 3, 3);
		play.step(Play.RIGHT);
		assertEquals(2, hero.tileY);
		assertEquals(2, GameCanvas.gameState);
	}
}
