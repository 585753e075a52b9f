import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest {
	@Test
	public void coinsMakeALifeAndThePowerItemThrowsTheEnemiesAway() {
		GameEngine game = GameDriver.newGame();
		Collider map = (Collider) GameDriver.get(game, "physics");
		// Set before the run so that 98 + 4 coins crosses 100: one life (3 to 4) and 2 coins left.
		GameDriver.set(game, "playerCoins", (byte) 98);
		GameDriver.press(GameDriver.FIRE);
		// four coins at columns 9-12: 98 + 4 is a life and 2 coins
		GameDriver.waitFor("the coins", () -> (Byte) GameDriver.get(game, "playerLives") == 4);
		GameDriver.waitFor("the last coin", () -> (Byte) GameDriver.get(game, "playerCoins") == 2);
		// the power item at column 14 is carried
		GameDriver.waitFor("the power item", () -> GameDriver.get(game, "heldItem") != null);
		// the first enemy knocks the player back; the action key then uses the item
		Actor player = (Actor) GameDriver.get(game, "player");
		GameDriver.waitFor("a hit", () -> player.intVars[0] == 8192);
		// The enemy is taken before the key press, because using the item moves it out of layer 2.
		Actor enemy = map.layers[2][0];
		GameDriver.press(GameDriver.FIRE);
		// 32768 is the state of using the item.
		GameDriver.waitFor("the item used", () -> player.intVars[0] == 32768);
		assertTrue(enemy.passive);
		GameDriver.waitFor("the enemies thrown", () -> map.layers[2].length == 0);
		// The first enemy thrown is the first actor in layer 1.
		assertEquals(enemy, map.layers[1][0]);
	}
}
