/*
 * Checks that the right soft key toggles gameState between 1 and 0, that Game.frameCount stands
 * still while paused, and that hideNotify pauses the game, which showNotify leaves paused.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
	@Test
	public void theRightSoftKeyAndHidingPause() {
		GameEngine game = GameDriver.newGame();
		GameDriver.press(GameDriver.FIRE);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(1, GameDriver.get(game, "gameState"));
		int frame = Game.frameCount;
		GameDriver.frames(5);
		assertEquals(frame, Game.frameCount);
		GameDriver.press(GameDriver.SOFT_RIGHT);
		assertEquals(0, GameDriver.get(game, "gameState"));
		GameDriver.waitFor("the game to run", () -> Game.frameCount > frame);

		Device.instance.hideNotify();
		assertEquals(1, GameDriver.get(game, "gameState"));
		Device.instance.showNotify();
		GameDriver.frames(3);
		assertEquals(1, GameDriver.get(game, "gameState"));
	}
}
