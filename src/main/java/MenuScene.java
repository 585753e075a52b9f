/*
 * Hands every Screen call to static Device menu methods: construction calls enterMenu, each frame
 * calls updateMenu, and paint fills with opaque black before renderMenu draws.
 */
import javax.microedition.lcdui.Graphics;

/** Scene 2: the main menu, run by Device's ring menu. */
public final class MenuScene implements Screen {

	public MenuScene() {
		Device.enterMenu(true, 0, (byte) 0);
	}

	public final void onStep(int step) {
		// The step is cast to a byte, so values outside -128 to 127 wrap.
		Device.mode = (byte) step;
	}

	public final void startGame() {
		Device.initMenuScreen();
	}

	public final void mainLoop() {
		Device.updateMenu();
	}

	public final void paint(Graphics g) {
		Device.fillArea(g, 0xff000000);
		Device.renderMenu(g);
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
