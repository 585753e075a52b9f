import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GoalTest {
	@Test
	public void theGoalLeadsToTheNextMapAtTheNextRank() {
		GameEngine game = GameDriver.newGame();
		GameDriver.press(GameDriver.FIRE);
		Actor player = (Actor) GameDriver.get(game, "player");
		// past the last gap, a few tiles before the goal at column 56
		player.setPosition(52 * 16 << 6, 184 << 6);
		GameDriver.waitFor("the next map", () -> GameEngine.currentMap == 1);
		// Reaching map 1 from map 0 sets the rank to 6.
		assertEquals(6, GameEngine.CURRENT_RANK);
		GameDriver.settle();
		Actor next = (Actor) GameDriver.get(game, "player");
		// the intro drop ends standing, waiting for the action key
		GameDriver.waitFor("the intro to end", () -> next.intVars[0] == 1);
	}
}
