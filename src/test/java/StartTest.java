/*
 * Starts the MIDlet and checks the loading target of 100, the main menu's items, and a 16-byte
 * saved record whose first int is 1 after this single start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class StartTest {
	@Test
	public void loadingBarEndsInTheMainMenuAndTheStartIsCounted() throws Exception {
		GameDriver.start();
		assertEquals(100, Game.loadTarget);
		byte[] record = Game.loadRecord();
		assertEquals(16, record.length);
		assertEquals(1, new DataInputStream(new ByteArrayInputStream(record)).readInt());
		assertTrue(Device.menuItems[1].length > 0);
	}
}
