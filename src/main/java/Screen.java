import javax.microedition.lcdui.Graphics;

/** A scene that Device runs: one step of logic and one paint per frame. */
public interface Screen {
	/**
	 * The step passed in is scene-specific; the play scene ignores it.
	 */
	void onStep(int step);

	void startGame();

	void mainLoop();

	void paint(Graphics g);

	void hideNotify();

	void showNotify();
}
