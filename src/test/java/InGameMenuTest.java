/*
 * Drives the in-game menu through its uses within one game: resume, restart, help and back, then
 * quit to the main menu. Each round opens the ring from running play and turns it left a set
 * number of times before picking, and each round starts from the state the one before it left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class InGameMenuTest {
	/**
	 * The left soft key must set gameState to 2 and bring up the ring with its five in-game items;
	 * each left press then moves the pick one item on.
	 */
	private static void open(GameEngine game, int turnsLeft) {
		GameDriver.press(GameDriver.SOFT_LEFT);
		assertEquals(2, GameDriver.get(game, "gameState"));
		GameDriver.waitFor("the ring", () -> Device.mode == 0);
		assertArrayEquals(new byte[] { 1, 16, 4, 5, 15 }, Device.menuItems[1]);
		for (int i = 0; i < turnsLeft; i++) {
			GameDriver.press(GameDriver.LEFT);
		}
	}

	@Test
	public void resumeRestartHelpAndQuit() {
		GameEngine game = GameDriver.newGame();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(20);
		Actor player = (Actor) GameDriver.get(game, "player");

		open(game, 0);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		// The ring closing empties Device.menuItems, and two more frames let gameState fall back
		// to 0.
		GameDriver.waitFor("the game again", () -> Device.menuItems == null);
		GameDriver.frames(2);
		assertEquals(0, GameDriver.get(game, "gameState"));

		open(game, 1);
		GameDriver.press(GameDriver.FIRE);
		// A restart shows as the engine swapping in a new player object, which starts in state 1
		// as on a fresh map.
		GameDriver.waitFor("the map again", () -> GameDriver.get(game, "player") != player);
		GameDriver.settle();
		Actor again = (Actor) GameDriver.get(game, "player");
		assertNotSame(player, again);
		assertEquals(1, again.intVars[0]);
		assertEquals(0, GameDriver.get(game, "gameState"));

		open(game, 3);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the help", () -> Device.mode == 1);
		GameDriver.settle();
		// Leaving help goes back to the ring, not to play, so gameState stays 2.
		GameDriver.press(GameDriver.SOFT_RIGHT);
		GameDriver.waitFor("the ring", () -> Device.mode == 0);
		GameDriver.settle();
		assertEquals(2, GameDriver.get(game, "gameState"));

		// From help, one more left turn reaches quit.
		GameDriver.press(GameDriver.LEFT);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitFor("the main menu", () -> GameDriver.scene() instanceof MenuScene);
	}
}
