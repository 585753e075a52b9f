/*
 * Starts a new game and checks map 0's starting state: rank 0, three lives, no coins and a meter
 * filled to 60. The player holds still in state 1 for ten frames; the action key moves it to state
 * 2, and it runs more than 20 pixels in ten frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void mapZeroWaitsForTheActionKeyThenRuns() {
		GameEngine game = GameDriver.newGame();
		assertEquals(0, GameEngine.currentMap);
		assertEquals(0, GameEngine.CURRENT_RANK);
		assertEquals((byte) 3, GameDriver.get(game, "playerLives"));
		assertEquals((byte) 0, GameDriver.get(game, "playerCoins"));
		// the health meter fills up to the bar's 60 pixels
		GameDriver.waitFor("a full meter", () -> (Byte) GameDriver.get(game, "meterScale") == 60);
		Actor player = (Actor) GameDriver.get(game, "player");
		int x = player.x;
		GameDriver.frames(10);
		assertEquals(1, player.intVars[0]);
		assertEquals(x, player.x);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.frames(10);
		assertEquals(2, player.intVars[0]);
		assertTrue(player.x > x + 20);
	}
}
