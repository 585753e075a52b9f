import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each helper rescans the actors live, so its results follow the game as it adds and removes
 * enemies.
 */
public class EnemiesTest {
	private static Actor enemy(Collider map, int type) {
		// Waits up to 60 seconds for an actor of that type to appear in layer 2, then returns the
		// first one.
		GameDriver.waitFor("enemy " + type, () -> find(map, type) != null);
		return find(map, type);
	}

	private static Actor find(Collider map, int type) {
		for (Actor a : map.layers[2]) {
			if (a.type == type) {
				return a;
			}
		}
		return null;
	}

	private static boolean gone(Collider map, Actor a) {
		for (Actor b : map.layers[2]) {
			if (a == b) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void aStompAndADashRemoveEnemiesAndAHitLowersTheMeter() {
		GameEngine game = GameDriver.newGame();
		Collider map = (Collider) GameDriver.get(game, "physics");
		Actor player = (Actor) GameDriver.get(game, "player");
		GameDriver.press(GameDriver.FIRE);

		// dropped from above onto the first enemy, the player stomps it into the debris layer
		Actor walker = enemy(map, 6);
		// Positions are in 1/64 pixel, so 8 << 6 = 512 is 8 pixels left of the enemy and 16 << 6
		// is 16 pixels above it.
		player.setPosition(walker.posX - (8 << 6), walker.posY - (16 << 6));
		GameDriver.waitFor("the stomp", () -> gone(map, walker));
		// mode 5 (code 101): it drops out of the level
		assertEquals(5, walker.byteVars[2]);
		// The stomped enemy is appended to layer 1, so it is that layer's last actor.
		assertEquals(walker, map.layers[1][map.layers[1].length - 1]);

		// a low dash (jump and at once the action key again) through the second enemy knocks it away
		Actor target = enemy(map, 7);
		// Up to ten tries. Each one waits for state 2 (on the ground) and starts 24 pixels before
		// the target.
		for (int i = 0; i < 10 && !gone(map, target); i++) {
			GameDriver.waitFor("the ground", () -> player.intVars[0] == 2);
			player.setPosition(target.posX - (24 << 6), player.posY);
			for (int tap = 0; tap < 2; tap++) {
				Device.instance.keyPressed(GameDriver.FIRE);
				GameDriver.frames(1);
				Device.instance.keyReleased(GameDriver.FIRE);
				GameDriver.frames(1);
			}
			GameDriver.waitFor("the landing", () -> player.intVars[0] == 2 || gone(map, target));
		}
		assertTrue(gone(map, target));
		// mode 6 (code 102): knocked away
		assertEquals(6, target.byteVars[2]);

		// running into the third costs one of six hits, and the meter follows
		Actor third = enemy(map, 8);
		// Also waits for byteVars[4] to be 40, the value LivesTest waits for as the end of the
		// blink.
		GameDriver.waitFor("the ground", () -> player.intVars[0] == 2 && player.byteVars[4] == 40);
		byte health = (Byte) GameDriver.get(game, "health");
		player.setPosition(third.posX - (40 << 6), player.posY);
		GameDriver.waitFor("a hit", () -> (Byte) GameDriver.get(game, "health") == health - 1);
		// 8192 is the knocked-back state, the same one ItemsTest waits for after a hit.
		assertEquals(8192, player.intVars[0]);
		// The meter is 10 per point of health, so 5 points give 50 and a full 6 gives 60.
		GameDriver.waitFor("the meter", () -> (Byte) GameDriver.get(game, "meterScale") == 10 * (health - 1));
	}
}
