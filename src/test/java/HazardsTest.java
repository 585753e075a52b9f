import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HazardsTest {
	@Test
	public void aDashBreaksABlockAndAGapKills() {
		GameEngine game = GameDriver.newGame();
		Collider map = (Collider) GameDriver.get(game, "physics");
		Actor player = (Actor) GameDriver.get(game, "player");
		GameDriver.press(GameDriver.FIRE);
		// the two-high breakable wall at column 35: run into it, jump and dash
		player.setPosition(33 * 16 << 6, player.posY);
		// Up to ten tries while tile 6 is still in the wall's upper cell.
		for (int i = 0; i < 10 && map.getTile(35, 10) == 6; i++) {
			// On the ground with velX 0 means the player is stopped against the wall. The two
			// presses then jump and dash.
			GameDriver.waitFor("the wall", () -> player.intVars[0] == 2 && player.velX == 0);
			GameDriver.press(GameDriver.FIRE);
			GameDriver.press(GameDriver.FIRE);
			GameDriver.frames(6);
		}
		assertEquals(0, map.getTile(35, 10));
		// running on into the gap at columns 47-49 costs a life and the player enters again
		GameDriver.waitFor("the fall", () -> player.intVars[0] == 131072);
		GameDriver.waitFor("the re-entry", () -> player.intVars[0] == 262144);
		assertEquals((byte) 2, GameDriver.get(game, "playerLives"));
	}
}
