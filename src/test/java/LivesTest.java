import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LivesTest {
	@Test
	public void theActionKeyBringsThePlayerBackAndTheLastLifeEndsTheGame() {
		GameEngine game = GameDriver.newGame();
		Actor player = (Actor) GameDriver.get(game, "player");
		GameDriver.press(GameDriver.FIRE);
		// the gap at columns 22-23
		player.setPosition(20 * 16 << 6, player.posY);
		GameDriver.waitFor("the re-entry", () -> player.intVars[0] == 262144);
		assertEquals((byte) 2, GameDriver.get(game, "playerLives"));
		// the key works once the player is in the view: here past the gap
		GameDriver.waitFor("the player past the gap", () -> player.x > 24 * 16);
		// Presses again for as long as the player stays in the re-entry state, because the key may
		// be ignored at first.
		while (player.intVars[0] == 262144) {
			GameDriver.press(GameDriver.FIRE);
		}
		GameDriver.waitFor("the run again", () -> player.intVars[0] == 2);
		// Coming back refills the health to 6.
		assertEquals((byte) 6, GameDriver.get(game, "health"));

		// with no life left, the next fall ends the game in the main menu
		GameDriver.set(game, "playerLives", (byte) 0);
		// byteVars[4] == 40 marks the blink's end, before the player is moved to column 45, two
		// columns before the gap at 47.
		GameDriver.waitFor("the blink to end", () -> player.byteVars[4] == 40);
		player.setPosition(45 * 16 << 6, player.posY);
		GameDriver.waitFor("the main menu", () -> GameDriver.scene() instanceof MenuScene);
	}
}
