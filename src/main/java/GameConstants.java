/** The game view's place and size, and shared speeds. */
public interface GameConstants {
	int VIEW_X = 0;
	int VIEW_Y = 0;
	int VIEW_WIDTH = 176;
	int VIEW_HEIGHT = 220;
	int SCREEN_WIDTH = 176;
	// 1/64 pixel per frame
	int ENEMY_SPEED = 192;
}
