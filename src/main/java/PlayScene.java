import javax.microedition.lcdui.Graphics;

/** Scene 1, built before any pak is loaded: asks for the menu scene, which loads the paks. */
public final class PlayScene implements Screen {

	private boolean requested;

	public final void onStep(int step) {
	}

	public final void startGame() {
	}

	public final void mainLoop() {
		// The flag asks for scene 2 once, not on every frame.
		if (!requested) {
			requested = true;
			Device.requestScene(2);
		}
	}

	public final void paint(Graphics g) {
		Device.fillArea(g, 0xff000000);
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}
}
