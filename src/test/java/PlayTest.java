/*
 * Plays levels 0 and 1 through Play and checks free-play behaviour. It covers steps on the
 * staggered grid, blocking, the camera, the minimap, items, examining, a door mechanism, guard
 * sight and the duel. Unit ids and cells are those of the level resources.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
	// both direction schemes step on the staggered grid; walls, edges and units block;
	// the camera follows
	@Test
	public void heroStepsAndIsBlocked() throws Exception {
		Play play = new Play();
		Unit hero = play.playLevel(0);
		play.step(Play.DOWN);
		assertEquals(4, hero.tileX);
		assertEquals(18, hero.tileY);
		// LEFT steps down-left, to x - 1 from even row 18, so (4, 18) goes to (3, 19); DOWN from
		// there is blocked.
		play.step(Play.LEFT);
		assertEquals(3, hero.tileX);
		assertEquals(19, hero.tileY);
		play.step(Play.DOWN);
		assertEquals(19, hero.tileY);
		play.frames(10);
		GameMap map = play.canvas.map;
		assertFalse(map.scrolling);
		// After the pan settles these come to -40 and -50, which brings cell (3, 19) toward the
		// screen centre (88, 110).
		assertEquals(88 - 3 * 32 - 16 - 16, map.scrollX);
		assertEquals(110 - 19 * 8 - 8, map.scrollY);

		// UP from (1, 6) is blocked. RIGHT from (5, 8) would enter the guard's cell (5, 7), which
		// blocks without leaving subState 2.
		play.place(hero, 1, 6, 0);
		play.step(Play.UP);
		assertEquals(1, hero.tileX);
		assertEquals(6, hero.tileY);
		play.place(hero, 5, 8, 0);
		play.step(Play.RIGHT);
		assertEquals(8, hero.tileY);
		assertEquals(2, GameCanvas.subState);

		// With the other scheme UP steps up-right, which is x + 1 from odd row 17.
		GameCanvas.dpadNormal = false;
		play.place(hero, 3, 17, 0);
		play.step(Play.UP);
		assertEquals(4, hero.tileX);
		assertEquals(16, hero.tileY);
	}

	// holding '0' shows the minimap with its legend; releasing returns to play
	@Test
	public void overviewMapWhileZeroHeld() throws Exception {
		Play play = new Play();
		play.playLevel(0);
		// Code 48 is '0'. Sent without a release, it keeps subState 6 until keyReleased.
		play.canvas.keyPressed(48);
		assertEquals(6, GameCanvas.subState);
		play.frame();
		// Minimap cells are 4 by 2 pixels from (72, 30), so these probe cells (3, 1) and (0, 5)
		// and a point at (2, 12).
		assertEquals(0x3cc85a, play.pixel(72 + 3 * 4 + 2, 30 + 1 * 2));
		assertEquals(0x6e4628, play.pixel(72 + 0 * 4 + 2, 30 + 5 * 2));
		assertEquals(0xc8c8c8, play.pixel(72 + 2 * 4, 30 + 12 * 2));
		play.canvas.keyReleased(48);
		assertEquals(2, GameCanvas.subState);
	}

	// stepping on an item collects it and shows its text; FIRE returns to play
	@Test
	public void stepOnItemCollectsIt() throws Exception {
		Play play = new Play();
		play.playLevel(0);
		play.step(Play.UP);
		play.step(Play.RIGHT);
		assertEquals(15, GameCanvas.gameState);
		GameMap map = play.canvas.map;
		assertEquals(1, map.collected.size());
		assertSame(map.getUnit((byte)20), map.collected.elementAt(0));
		assertEquals(map.getUnit((byte)20).description, play.canvas.itemText);
		play.frame();
		play.press(Play.FIRE);
		assertEquals(2, GameCanvas.gameState);
	}

	// FIRE facing a unit shows its name box; a key returns to play
	@Test
	public void examineShowsNameBox() throws Exception {
		Play play = new Play();
		Unit hero = play.playLevel(0);
		// Facing 3 from (5, 8) looks at the guard's cell (5, 7).
		play.place(hero, 5, 8, 3);
		play.press(Play.FIRE);
		assertEquals(16, GameCanvas.subState);
		assertSame(play.canvas.map.getUnit((byte)10), play.canvas.focusUnit);
		play.frames(4);
		play.press(Play.UP);
		assertEquals(2, GameCanvas.subState);
	}

	// FIRE facing the mechanism pans to its door, opens it and pans back
	@Test
	public void mechanismOpensDoor() throws Exception {
		Play play = new Play();
		Unit hero = play.playLevel(1);
		GameMap map = play.canvas.map;
		// FIRE starts a pan, subState 1. Play.frame calls the pan callbacks once the scroll stops,
		// and by subState 2 cell (3, 3) is open and the view is back at scrollX 88 - 64 = 24.
		play.place(hero, 1, 7, 0);
		play.press(Play.FIRE);
		assertEquals(1, GameCanvas.subState);
		assertTrue(map.isBlocked(3, 3, true));
		play.until(2, 2, 200);
		assertFalse(map.isBlocked(3, 3, true));
		assertEquals(1, map.getUnit((byte)30).state);
		assertEquals(88 - 32 - 16 - 16, map.scrollX);
		play.press(Play.FIRE);
		assertEquals(16, GameCanvas.subState);
	}

	// a watching guard's cells are tinted; stepping into them starts the duel
	@Test
	public void guardSightStartsDuel() throws Exception {
		Play play = new Play();
		Unit hero = play.playLevel(0);
		play.place(hero, 3, 9, 0);
		play.frame();
		// Two pixels on one row, 64 pixels or two cells apart, must differ because only the second
		// lies in the guard's tinted sight.
		int floor = play.pixel(88 + 2, 110 - 16);
		int watched = play.pixel(88 + 2 * 32 + 2, 110 - 16);
		assertNotEquals(floor, watched);
		play.stepIntoGuardSight(hero);
		assertEquals(15, GameCanvas.subState);
		assertSame(hero, play.canvas.rightUnit);
		assertSame(play.canvas.map.getUnit((byte)10), play.canvas.leftUnit);
	}

	// hits cost the enemy attack + 1, misses the hero; the beaten guard dies on the map
	@Test
	public void duelUntilGuardDies() throws Exception {
		Play play = new Play();
		Unit hero = play.playLevel(0);
		Unit guard = play.canvas.map.getUnit((byte)10);
		play.stepIntoGuardSight(hero);
		// The miss leaves the hero at 2 hp, and the first hit leaves the guard at 1; the second
		// hit ends the duel through subState 17.
		play.duelExchange(false);
		play.frames(50);
		assertEquals(2, hero.hp);
		play.duelExchange(true);
		play.frames(50);
		assertEquals(1, guard.hp);
		play.duelExchange(true);
		play.until(2, 17, 100);
		play.until(2, 2, 100);
		assertFalse(guard.watching());
		assertFalse(play.canvas.map.isBlocked(5, 7, true));
	}

	// the beaten hero gets the failure screen: FIRE retries from the save, back leaves
	@Test
	public void heroBeatenRetriesOrLeaves() throws Exception {
		Play play = new Play();
		Unit hero = play.playLevel(0);
		// With 1 hp the single miss is fatal and leads to state 5, where FIRE retries and BACK
		// returns to the menu.
		hero.hp = 1;
		play.stepIntoGuardSight(hero);
		play.duelExchange(false);
		play.until(5, -1, 100);
		play.frames(10);
		play.press(Play.FIRE);
		play.until(4, -1, 400);
		// The retry restores unit 6 to 3 hp.
		assertEquals(3, play.canvas.map.getUnit((byte)6).hp);

		play.untilStoryTyped();
		play.press(Play.FIRE);
		play.until(2, 2, 100);
		hero = play.canvas.activeUnit;
		hero.hp = 1;
		play.stepIntoGuardSight(hero);
		play.duelExchange(false);
		play.until(5, -1, 100);
		play.frames(10);
		play.press(Play.BACK);
		play.until(3, -1, 400);
	}
}
