/*
 * Walks the main menu in one run: the ring opening, turning and closing, the help and about texts,
 * then exit, which ends the MIDlet. Name order makes exit run last, since nothing can follow it.
 * Each earlier test closes the ring back to the select icon, so the next openRing starts from the
 * same place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The main menu's ring, its help and about texts, and exit, in one run (exit ends it).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	private static void openRing() {
		GameDriver.start();
		GameDriver.press(GameDriver.FIRE);
		// Waiting for rotation 0 makes every turn count from item 0.
		GameDriver.waitFor("the ring", () -> Device.mode == 0 && GameDriver.sectionOpen() && ringRotation() == 0);
	}

	private static int ringRotation() {
		return (Integer) GameDriver.get(Device.class, null, "ringRotation");
	}

	private static byte currentItem() {
		return (Byte) GameDriver.get(Device.class, null, "currentItem");
	}

	@Test
	public void a_ringOpensTurnsTheShortWayAndCollapses() {
		openRing();
		assertArrayEquals(new byte[] { 2, 5, 6, 14 }, Device.menuItems[1]);
		assertEquals(0, currentItem());
		GameDriver.press(GameDriver.RIGHT);
		assertEquals(3, currentItem());
		// item 3 of 4 is 270 degrees on, so the ring turns back through 0
		int rotation = ringRotation();
		// A quarter turn is 5760 units, so item 3 rests at 17280; while still moving, the value
		// lies above that and below the full 23040, having wrapped down from 0.
		assertTrue(rotation == 17280 || rotation > 17280 && rotation < 23040);
		GameDriver.waitFor("the ring to stop", () -> ringRotation() == 17280);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitFor("the select icon", () -> Device.mode == 0 && !GameDriver.sectionOpen());
	}

	private static void backToTheRingAndClose() {
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitFor("the ring", () -> Device.mode == 0 && GameDriver.sectionOpen());
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitFor("the select icon", () -> Device.mode == 0 && !GameDriver.sectionOpen());
	}

	/**
	 * Opens the ring, turns left turnsLeft times and picks. It then waits for Device.mode to reach
	 * the text's mode and returns the Menu that Device shows.
	 */
	private static Menu pick(int turnsLeft, int mode) {
		openRing();
		for (int i = 0; i < turnsLeft; i++) {
			GameDriver.press(GameDriver.LEFT);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the text", () -> Device.mode == mode);
		GameDriver.settle();
		return (Menu) GameDriver.get(Device.class, null, "menu");
	}

	@Test
	public void b_helpScrollsAndGoesBackToTheRing() {
		Menu help = pick(1, 1);
		assertNotNull(help);
		// Each DOWN moves the help's top line on by one, and UP moves it back.
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, GameDriver.get(help, "top"));
		GameDriver.press(GameDriver.UP);
		assertEquals(0, GameDriver.get(help, "top"));
		backToTheRingAndClose();
	}

	@Test
	public void c_aboutIsCentred() {
		Menu about = pick(2, 2);
		assertEquals(3, about.style);
		backToTheRingAndClose();
	}

	@Test
	public void d_exitSavesAndEnds() {
		openRing();
		GameDriver.press(GameDriver.RIGHT);
		// Saving an empty record first means a 16-byte record found after exit must have been
		// written on the way out.
		Game.saveRecord(new byte[0]);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the end", () -> Game.quit);
		assertEquals(16, Game.loadRecord().length);
	}
}
