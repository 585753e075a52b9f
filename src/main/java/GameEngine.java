/*
 * Runs one stage of a side-scrolling action game. The constructor resets the stage counters, and
 * startGame loads the HUD images, decodes the level's object placements, builds one actor template
 * per type and places the player. Each running frame, mainLoop spawns placements that come near
 * the viewport and then updates items, enemies, debris, the player, shots, triggers and effects,
 * each kept in the Collider layer whose index equals the actor's group. It then moves the camera
 * and eases the health meter. The player's behaviour lives in its intVars, where slot 0 holds one
 * state bit and slots 1 and 2 hold action and movement flag masks; enemies run the mode stored at
 * byteVars[byteVars[2]]. paint draws the world, a HUD turned to match CURRENT_RANK, and the pause
 * or exit overlay.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Positions handed to setPosition are pixel values shifted left by 6, so posX and posY are in 1/64
 * pixel while x and y are whole pixels; velocities use the same 1/64 unit.
 */
public final class GameEngine implements Screen, GameConstants {

	/**
	 * 0 runs the game, 1 is paused and 2 shows the exit menu; mainLoop and paint branch on it and
	 * hideNotify moves 0 to 1.
	 */
	private int gameState;

	// Actor management
	private Actor player;
	/**
	 * Enemy struck by a stomp or dash in the current frame; updateTargeting sets it to null at the
	 * start of each frame, and setPlayerState(512) reads its hitbox to place the bounce.
	 */
	private Actor hitEnemy;
	/**
	 * Carried item of type 5, set when updateItem collects one and cleared by releaseHeld or when
	 * its use animation ends.
	 */
	private Actor heldItem;
	/**
	 * Index of the next objectList entry to consider; because objectList is sorted by x,
	 * spawnObjects can stop at the first entry that is still too far right.
	 */
	private int spawnCursor;
	/**
	 * Enemy the player homes in on during state 2048; updateTargeting picks it and clears it each
	 * frame.
	 */
	private Actor focusTarget;
	/**
	 * Hit points from 0 to 6; hurtPlayer lowers it, several states refill it, and updateMeter
	 * scales the meter from it.
	 */
	private byte health;
	/**
	 * Owns the level data, tile map, viewports, actor templates and the per-group actor layers
	 * this class updates.
	 */
	private Collider physics;

	// HUD animation
	private SpriteSet hudSprites, overlaySprites, digitFont; // HUD images
	/**
	 * 0 means shown, 1 sliding in, 2 sliding out and 3 hidden; drawHud advances the slide and ends
	 * it.
	 */
	private byte curHUDState;
	/**
	 * Starts at minus the HUD height and moves by 2 per frame, so the equality tests in drawHud
	 * end the slide only when that height is even.
	 */
	private int hudOffset; // y offset for HUD slide animation

	/**
	 * Width in pixels of the meter strip currently drawn; updateMeter eases it toward the width
	 * that matches health.
	 */
	private byte meterScale;

	/**
	 * Templates indexed by type id, filled by setupActor; spawned objects are copy() results of
	 * these entries. Index 0 stays null because the player template is used directly.
	 */
	private Actor[] actors;
	/**
	 * One row per placed object: {type id, low 2 bits of the flag byte, x pixel, y pixel,
	 * remaining 6 bits}, sorted by x.
	 */
	private short[][] objectList;
	private MapViewport viewport; // scrolling world viewport
	/**
	 * Kept below 100 by collectItem, which turns each full hundred into a life.
	 */
	private byte playerCoins;
	/**
	 * May reach -1 in loseLife just before the game-over scene is requested; drawHud clamps the
	 * displayed value at 0.
	 */
	private byte playerLives;
	/**
	 * Result of the player's moveAndCollide this frame; bit 2 is read as touching ground and ends
	 * air states.
	 */
	private int collisionAttr;
	/**
	 * Cleared at the start of each running frame and set by any mode-6 enemy updated that frame,
	 * so updateCamera shakes only while such an enemy is active.
	 */
	private boolean shakeScreen;
	/**
	 * Turned on when the player enters state 2 and off in the goal state; while off, updateCamera
	 * holds the view against the map bottom.
	 */
	private boolean scrollingMap;
	/**
	 * Cleared when the goal trigger takes over the player, which stops playerInput for the rest of
	 * the stage.
	 */
	private boolean controlEnabled;
	/**
	 * When false, updatePlayer zeroes the horizontal speed after input and region effects are
	 * applied.
	 */
	public boolean canMove;
	/**
	 * Stage counter; loadLevel receives currentMap % 4, and map 0 alone uses the loading bar and
	 * the standing start.
	 */
	public static int currentMap;
	/**
	 * Number of low bits set in the player's ability mask in addPlayer.
	 */
	public static int abilityCount = 2;
	/**
	 * Screen orientation code, one of 0, 3, 5 or 6; it selects the viewport shape and the HUD
	 * layout and is passed to drawing calls.
	 */
	public static byte CURRENT_RANK;

	/**
	 * Resets the static stage counters too, so a new engine always starts at map 0 in orientation
	 * 0 before startGame loads it.
	 */
	public GameEngine() {
		gameState = 0;
		currentMap = 0;
		CURRENT_RANK = 0;
		playerLives = 3;
		playerCoins = 0;
		viewport = null;
		physics = new Collider();
		health = 6;
		canMove = true;
		controlEnabled = true;
		hudOffset = 0;
		curHUDState = 0;
		startGame();
	}

	/**
	 * Only takes effect while a menu is open: the chosen option becomes both the device mode and
	 * the screen state.
	 */
	public final void onStep(int option) {
		if (Device.menuItems != null) {
			Device.mode = (byte) option;
			Device.screenState = Device.mode;
		}
	}

	public final void startGame() {
		// Not while the in-game menu is open: only a map load below ends the loading bar.
		if (currentMap == 0 && Device.menuItems == null) {
			// Starts the loading bar that setLoadTarget(100) completes once the map is set up.
			Device.startLoading();
		}

		// With the menu open, only the menu screen is rebuilt and the level is left as it is.
		if (Device.menuItems != null) {
			Device.initMenuScreen();
		} else {
			// Clears all actor references before loading so no state from the previous stage
			// survives.
			Game.frameCount = 0;
			spawnCursor = 0;
			player = null;
			hitEnemy = null;
			focusTarget = null;
			heldItem = null;
			actors = null;
			controlEnabled = true;
			Game.openPak("/else.pak");

			// init hud
			hudSprites = new SpriteSet();
			// Pak images 11 and 12 become HUD slot 0, the frame, and slot 1, the meter strip that
			// drawHud crops to meterScale.
			for (int i = 0; i < 2; i++) {
				hudSprites.add(Game.getImage(11 + i));
			}

			// digit images
			digitFont = new SpriteSet();
			// Pak images 1 to 10 hold the digits in order, matching the '0' base character passed
			// to drawNumber.
			for (int i = 0; i < 10; i++) {
				digitFont.add(Game.getImage(1 + i));
			}

			overlaySprites = new SpriteSet();
			// Pak images 13 to 16: slots 0 and 1 are the pause overlay, slots 2 and 3 the exit
			// popup.
			for (int i = 0; i < 4; i++) {
				overlaySprites.add(Game.getImage(13 + i));
			}

			// All getImage calls must come before the pak is closed.
			Game.closePak();

			// load map level
			parseLevel(physics.loadLevel(currentMap % 4));
			// parseLevel has already filled objectList from the level bytes; the level index wraps
			// every 4 maps, so map 5 loads level 1.
			physics.initLevel();

			// init map
			viewport = physics.viewports[0];
			// Orientations 0 and 3 use the view width and height as given, while 5 and 6 swap them
			// for the turned screen; any other value leaves the viewport shape unchanged.
			switch (CURRENT_RANK) {
			case 0:
			case 3:
				viewport.setViewport(VIEW_WIDTH, VIEW_HEIGHT, CURRENT_RANK);
				break;
			case 5:
			case 6:
				viewport.setViewport(VIEW_HEIGHT, VIEW_WIDTH, CURRENT_RANK);
				break;
			}
			// createActors needs objectList, spawnObjects needs the viewport for its range test,
			// and updateCamera then places the view on the player.
			viewport.setOrigin(VIEW_X, VIEW_Y);
			createActors();
			spawnObjects();
			updateCamera();
			if (currentMap == 0) {
				// Map 0 is the only map whose loading bar was started above.
				Device.setLoadTarget(100);
			}
		}
	}

	// parse the object placements of the level:
	// type id, flags and tile coordinates of each object
	private void parseLevel(byte data[]) {
		// Layout: one byte with the total object count, then groups of type id, count, and count
		// triples of tile x, tile y and a flag byte. The group counts are expected to sum to the
		// total.
		int offset = 0;

		int total = data[offset++] & 0xff;
		objectList = new short[total][];

		int idx = 0;
		while (idx < total) {
			// get attr
			int typeId = data[offset++] & 0xff;
			int count = data[offset++] & 0xff;

			// walk all elements
			for (int j = 0; j < count; j++) {
				// Tile coordinates become pixels, for example tile x 12 with 16-pixel tiles gives
				// 192.
				int x = (data[offset++] & 0xff) * physics.tileWidth;
				int y = (data[offset++] & 0xff) * physics.tileHeight;
				// The flag byte is split: low 2 bits go to slot 1 and the upper 6 to slot 4, so 13
				// gives 1 and 3.
				int d = data[offset++] & 0xff;
				int dat = d & 3;
				d >>>= 2;
				objectList[idx++] = new short[] { (short) typeId, (short) dat, (short) x, (short) y, (short) d };
			}
		}
		// Sorting by x lets spawnObjects move one cursor from left to right through the
		// placements.
		objectList = sortByColumn(objectList, 2);
	}

	// create the player and the actor templates
	private final void createActors() {
		// The array has one slot per Collider template so it can be indexed directly by type id.
		int spriteCount;
		actors = new Actor[physics.templates.length];

		for (spriteCount = 0; spriteCount < objectList.length; spriteCount++) {
			// find the player
			if (objectList[spriteCount][0] == 0) {
				// Only the first placement of type 0 is used for the player; if there is none,
				// player stays null.
				addPlayer(objectList[spriteCount][2], objectList[spriteCount][3]);
				break;
			}
		}

		// add normal members
		for (spriteCount = 1; spriteCount < physics.templates.length; spriteCount++) {
			// Types without a template keep a null entry in actors.
			if (physics.templates[spriteCount] == null) {
				continue;
			}

			setupActor(spriteCount);
		}
	}

	private final void addPlayer(int x, int y) {
		// The player is the template object itself, not a copy.
		player = physics.templates[0];
		// byteVars[4] is the invulnerability counter. 40 means vulnerable, and lower values count
		// up one per frame while the player blinks; see updatePlayer and hurtPlayer.
		player.byteVars = new byte[8];
		// byteVars: 0 counts jump frames, 1 dash and hit-pause frames, 2 attack frames, 3 hover
		// frames, 4 invulnerability, 6 a timer used while enemies are pulled in and after death, 7
		// landings in the entry sequence.
		player.byteVars[0] = 0;
		player.byteVars[1] = 0;
		player.byteVars[2] = 0;
		player.byteVars[3] = 0;
		player.byteVars[4] = 40; // immortal period
		player.byteVars[5] = 0;
		player.byteVars[6] = 0;
		player.byteVars[7] = 0;

		player.shortVars = new short[0];
		// intVars: 0 state bit, 1 action flags, 2 movement flags, 3 ability mask, 4 feet line in
		// pixels.
		player.intVars = new int[5];
		player.intVars[0] = 0;
		player.intVars[1] = 0;
		player.intVars[2] = 0;
		player.intVars[3] = 0;
		player.intVars[4] = 0;
		// Builds a mask of abilityCount low bits, one flag per unlocked ability. With abilityCount 2
		// this gives 3, enabling abilities 1 and 2.
		for (int i = 0; i < abilityCount; i++) {
			player.intVars[3] = (player.intVars[3] << 1) + 1;
		}
		// Map 0 starts in state 1 standing on the bottom centre of its tile; later maps start the
		// 1048576 entry sequence from the left of the tile at its vertical middle.
		if (currentMap == 0) {
			setPlayerState(1);
			// The hitbox bottom ends 2 pixels below the tile bottom; the pixel result is shifted
			// by 6 into 1/64 units.
			player.setPosition((x + (physics.tileWidth >> 1)) << 6,
					((y + physics.tileHeight - player.hitboxes.getY(0) - player.hitboxes.getHeight(0) + 2) << 6));
		} else {
			setPlayerState(1048576);
			player.setPosition((x - player.hitboxes.getX(0) - 2) << 6,
					((y + (physics.tileHeight >> 1)) << 6));
		}
		// Collision is switched off in the death state and on again when the player leaves the
		// respawn state.
		player.collidable = true;
		player.solid = true;

		// add player to dynamic actor list
		physics.addActor(4, player);
	}

	private final void setupActor(int spriteCount) {
		// The template in actors[i] is the same object as physics.templates[i]; setting type to
		// the index keeps type equal to the id that placements use.
		actors[spriteCount] = physics.templates[spriteCount];
		actors[spriteCount].type = (byte) spriteCount;
		// group chooses the layer a spawn goes into: 0 triggers, 2 enemies, 3 items, 5 shots, 6
		// effects. For enemies byteVars holds health, hit flags (1 stomp, 2 close attack, 4 dash),
		// the slot index read for the mode, then the default mode and the stunned, falling,
		// spinning and pulled modes 100 to 103.
		switch (spriteCount) {
		// Type 15 is the shot the shooter enemy fires; byteVars[0] 0 means it can still hit the
		// player.
		case 15:
			actors[spriteCount].group = 5;
			actors[spriteCount].byteVars = new byte[1];
			actors[spriteCount].byteVars[0] = 0;
			break;
		// Collectables whose byteVars[0] is the item state read by updateItem.
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			actors[spriteCount].group = 3;
			actors[spriteCount].byteVars = new byte[1];
			actors[spriteCount].byteVars[0] = 0;
			break;
		// Walker with 9 health that can only be stomped.
		case 6:
			actors[spriteCount].group = 2;
			actors[spriteCount].byteVars = new byte[8];
			actors[spriteCount].byteVars[0] = 9;
			actors[spriteCount].byteVars[1] = 1;
			actors[spriteCount].byteVars[2] = 3;
			actors[spriteCount].byteVars[3] = 0;
			actors[spriteCount].byteVars[4] = 100;
			actors[spriteCount].byteVars[5] = 101;
			actors[spriteCount].byteVars[6] = 102;
			actors[spriteCount].byteVars[7] = 103;
			actors[spriteCount].intVars = new int[1];
			actors[spriteCount].intVars[0] = 256; // speed
			break;
		// Walker that takes stomps, close attacks and dash hits.
		case 7:
			actors[spriteCount].group = 2;
			actors[spriteCount].byteVars = new byte[8];
			actors[spriteCount].byteVars[0] = 9;
			actors[spriteCount].byteVars[1] = 7;
			actors[spriteCount].byteVars[2] = 3;
			actors[spriteCount].byteVars[3] = 0;
			actors[spriteCount].byteVars[4] = 100;
			actors[spriteCount].byteVars[5] = 101;
			actors[spriteCount].byteVars[6] = 102;
			actors[spriteCount].byteVars[7] = 103;
			actors[spriteCount].intVars = new int[1];
			actors[spriteCount].intVars[0] = 256; // speed
			break;
		// Runs mode 1 and takes stomps and dash hits; finishEnemyDeath and dropStompedEnemy turn
		// it into a mode-2 bouncer the first time its health runs out.
		case 8:
			actors[spriteCount].group = 2;
			actors[spriteCount].byteVars = new byte[8];
			actors[spriteCount].byteVars[0] = 9;
			actors[spriteCount].byteVars[1] = 5;
			actors[spriteCount].byteVars[2] = 3;
			actors[spriteCount].byteVars[3] = 1;
			actors[spriteCount].byteVars[4] = 100;
			actors[spriteCount].byteVars[5] = 101;
			actors[spriteCount].byteVars[6] = 102;
			actors[spriteCount].byteVars[7] = 103;
			actors[spriteCount].intVars = new int[1];
			actors[spriteCount].intVars[0] = 128; // speed
			break;
		// Wave flyer, mode 3, moving at the shared ENEMY_SPEED.
		case 9:
			actors[spriteCount].group = 2;
			actors[spriteCount].byteVars = new byte[8];
			actors[spriteCount].byteVars[0] = 9;
			actors[spriteCount].byteVars[1] = 5;
			actors[spriteCount].byteVars[2] = 3;
			actors[spriteCount].byteVars[3] = 3;
			actors[spriteCount].byteVars[4] = 100;
			actors[spriteCount].byteVars[5] = 101;
			actors[spriteCount].byteVars[6] = 102;
			actors[spriteCount].byteVars[7] = 103;
			actors[spriteCount].intVars = new int[1];
			actors[spriteCount].intVars[0] = ENEMY_SPEED; // speed
			break;
		// Hopper, mode 4, moving slowly at 64.
		case 10:
			actors[spriteCount].group = 2;
			actors[spriteCount].byteVars = new byte[8];
			actors[spriteCount].byteVars[0] = 9;
			actors[spriteCount].byteVars[1] = 6;
			actors[spriteCount].byteVars[2] = 3;
			actors[spriteCount].byteVars[3] = 1;
			actors[spriteCount].byteVars[4] = 100;
			actors[spriteCount].byteVars[5] = 101;
			actors[spriteCount].byteVars[6] = 102;
			actors[spriteCount].byteVars[7] = 103;
			actors[spriteCount].intVars = new int[1];
			actors[spriteCount].intVars[0] = 64; // speed
			break;
		// Ambusher, mode 5, that ignores the speed slot.
		case 11:
			actors[spriteCount].group = 2;
			actors[spriteCount].byteVars = new byte[8];
			actors[spriteCount].byteVars[0] = 9;
			actors[spriteCount].byteVars[1] = 7;
			actors[spriteCount].byteVars[2] = 3;
			actors[spriteCount].byteVars[3] = 4;
			actors[spriteCount].byteVars[4] = 100;
			actors[spriteCount].byteVars[5] = 101;
			actors[spriteCount].byteVars[6] = 102;
			actors[spriteCount].byteVars[7] = 103;
			actors[spriteCount].intVars = new int[1];
			actors[spriteCount].intVars[0] = 128; // speed
			break;
		// Stationary shooter, mode 7, with 18 health, so two stomps of 9 each are needed.
		case 12:
			actors[spriteCount].group = 2;
			actors[spriteCount].byteVars = new byte[8];
			actors[spriteCount].byteVars[0] = 18;
			actors[spriteCount].byteVars[1] = 4;
			actors[spriteCount].byteVars[2] = 3;
			actors[spriteCount].byteVars[3] = 5;
			actors[spriteCount].byteVars[4] = 100;
			actors[spriteCount].byteVars[5] = 101;
			actors[spriteCount].byteVars[6] = 102;
			actors[spriteCount].byteVars[7] = 103;
			actors[spriteCount].intVars = new int[1];
			actors[spriteCount].intVars[0] = 0; // speed
			break;
		// Diver, mode 6 screen-shaking walker with 36 health, four stomps' worth.
		case 13:
			actors[spriteCount].group = 2;
			actors[spriteCount].byteVars = new byte[8];
			actors[spriteCount].byteVars[0] = 36;
			actors[spriteCount].byteVars[1] = 5;
			actors[spriteCount].byteVars[2] = 3;
			actors[spriteCount].byteVars[3] = 6;
			actors[spriteCount].byteVars[4] = 100;
			actors[spriteCount].byteVars[5] = 101;
			actors[spriteCount].byteVars[6] = 102;
			actors[spriteCount].byteVars[7] = 103;
			actors[spriteCount].intVars = new int[1];
			actors[spriteCount].intVars[0] = 256; // speed
			break;
		// Stationary mode-7 enemy; when enemies are pulled in or knocked out it also spawns the
		// type-16 effect.
		case 14:
			actors[spriteCount].group = 2;
			actors[spriteCount].byteVars = new byte[8];
			actors[spriteCount].byteVars[0] = 18;
			actors[spriteCount].byteVars[1] = 4;
			actors[spriteCount].byteVars[2] = 3;
			actors[spriteCount].byteVars[3] = 7;
			actors[spriteCount].byteVars[4] = 100;
			actors[spriteCount].byteVars[5] = 101;
			actors[spriteCount].byteVars[6] = 102;
			actors[spriteCount].byteVars[7] = 103;
			actors[spriteCount].intVars = new int[1];
			actors[spriteCount].intVars[0] = 0; // speed
			break;
		// Triggers and scenery handled by updateSingleTrigger; they get no byteVars.
		case 32:
		case 27:
		case 28:
		case 29:
		case 30:
		case 33:
		case 34:
			actors[spriteCount].group = 0;
			break;
		// Mode-8 diver with 18 health, hit by all three attack kinds.
		case 17:
			actors[spriteCount].group = 2;
			actors[spriteCount].byteVars = new byte[8];
			actors[spriteCount].byteVars[0] = 18;
			actors[spriteCount].byteVars[1] = 7;
			actors[spriteCount].byteVars[2] = 3;
			actors[spriteCount].byteVars[3] = 8;
			actors[spriteCount].byteVars[4] = 100;
			actors[spriteCount].byteVars[5] = 101;
			actors[spriteCount].byteVars[6] = 102;
			actors[spriteCount].byteVars[7] = 103;
			actors[spriteCount].intVars = new int[1];
			actors[spriteCount].intVars[0] = 64; // speed
			break;
		// Effects driven by updateEffect; spawnAt puts them in layer 6 no matter what their group
		// is.
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			actors[spriteCount].group = 6;
			break;
		}
	}

	// advance the game by one frame
	public final void mainLoop() {
		// Key mask 131072 pauses and 65536 opens the exit menu; when either is pressed, that frame
		// is not simulated.
		if (gameState == 0) {
			if (Device.wasPressed(131072)) {
				gameState = 1;
			} else if (Device.wasPressed(65536)) {
				gameState = 2;
				Device.enterMenu(false, 1, CURRENT_RANK);
			} else {
				// screen shake is requested again each frame
				shakeScreen = false;
				// The order matters: new spawns are updated in the same frame, the player moves
				// after enemies, and shots and triggers then test the player's new position.
				// updatePlayer reads move flag 32 as updateTriggers left it the frame before, and
				// effects and the camera follow the final player position.
				this.spawnObjects();
				this.updateItems();
				this.updateEnemies();
				this.updateDebris();
				this.updatePlayer();
				this.updateShots();
				this.updateTriggers();
				this.updateEffects();
				this.updateCamera(); // viewport scrolling and camera shaker
				this.updateMeter(); // update health meter animation
				// frameCount drives the sine flight, blinking, spark timing and shared trigger
				// animation frames.
				Game.frameCount++;
			}
		} else if (gameState == 1) {
			// resume pause
			if (Device.wasPressed(131072)) {
				// Only the same pause key resumes; hideNotify can pause but nothing here unpauses
				// on its own.
				gameState = 0;
			}
		} else if (gameState == 2) {
			if (Device.menuItems != null) {
				// -2 closes the menu, 15 closes it and requests scene 2, and 16 closes it and
				// starts transition 0 with type 2.
				switch (Device.updateMenu()) {
				case -2:
					Device.unloadMenu();
					break;
				case 15:
					Device.unloadMenu();
					Device.requestScene(2);
					break;
				case 16:
					Device.unloadMenu();
					Device.setTransitionType(2);
					Device.requestTransition(0);
					break;
				}
			}
			// Any path that leaves the menu unloaded also returns the engine to the running state.
			if (Device.menuItems == null) {
				gameState = 0;
			}
		}
	}

	// advance to the next stage and rotate the screen orientation
	private final void nextStage() {
		// The orientation cycles 0, 6, 3, 5 and back to 0, turning the screen one step per stage;
		// health refills for the new stage.
		currentMap++;
		switch (CURRENT_RANK) {
		case 0:
			CURRENT_RANK = 6;
			break;
		case 3:
			CURRENT_RANK = 5;
			break;
		case 5:
			CURRENT_RANK = 0;
			break;
		case 6:
			CURRENT_RANK = 3;
			break;
		}
		health = 6;
		// Transition type -1 differs from the type 2 used for leaving through the menu and for
		// game over.
		Device.setTransitionType(-1);
		Device.requestTransition(0);
	}

	// spawn the objects that come near the viewport
	private final void spawnObjects() {
		Actor spawnedObject;
		// Resumes where the previous call stopped, so each placement spawns at most once per
		// stage.
		for (int cursor = spawnCursor; cursor < objectList.length; cursor++) {
			// The cursor is stored before the range test, so returning leaves it on the first
			// placement not yet spawned.
			spawnCursor = cursor;
			// the player entry is not spawned here
			if (objectList[cursor][0] == 0) {
				// The player placement was consumed by createActors.
				continue;
			}

			// has reach view limit
			if (objectList[cursor][2] > viewport.scrollX + viewport.viewWidth + 32) {
				// A placement spawns once its x is within 32 pixels past the right edge of the
				// view; with scrollX 100 and width 240, anything at x 372 or less spawns.
				return;
			}

			// last entry consumed
			if ((cursor + 1) >= objectList.length) {
				// Moving the cursor past the end keeps later calls from re-spawning the last
				// placement.
				spawnCursor = cursor + 1;
			}

			// Each spawn is a fresh copy of the template for its type id.
			spawnedObject = actors[objectList[cursor][0]].copy();

			// align each definition by type and id
			switch (spawnedObject.group) {
			// Triggers are aligned to the tile by type; enemies and items sit with their box-0
			// bottom 2 pixels below the tile bottom; other groups keep the copy's position.
			case 0:
				switch (spawnedObject.type) {
				// The goal marker is centred on its tile.
				case 27:
					// center
					spawnedObject.setPosition((objectList[cursor][2] + (physics.tileWidth >> 1)) << 6,
							((objectList[cursor][3] + (physics.tileHeight >> 1)) << 6));
					break;
				// These stand on the tile bottom without the 2-pixel sink used for enemies.
				case 29:
				case 31:
				case 28:
					spawnedObject.setPosition((objectList[cursor][2] + (physics.tileWidth >> 1)) << 6,
							((objectList[cursor][3] + physics.tileHeight - spawnedObject.hitboxes.getY(0) - spawnedObject.hitboxes.getHeight(0)) << 6));
					break;
				// Placed at the tile's right edge, standing on its bottom.
				case 30:
					spawnedObject.setPosition((objectList[cursor][2] + physics.tileWidth) << 6,
							((objectList[cursor][3] + physics.tileHeight - spawnedObject.hitboxes.getY(0) - spawnedObject.hitboxes.getHeight(0)) << 6));
					break;
				// The box-0 top hangs 2 pixels below the tile's top edge.
				case 33:
					// top
					spawnedObject.setPosition((objectList[cursor][2] + physics.tileWidth) << 6,
							((objectList[cursor][3] - spawnedObject.hitboxes.getY(0) + 2) << 6));
					break;
				default:
					// click bottom
					spawnedObject.setPosition((objectList[cursor][2] + (physics.tileWidth >> 1)) << 6,
							((objectList[cursor][3] + physics.tileHeight - spawnedObject.hitboxes.getY(0) - spawnedObject.hitboxes.getHeight(0) + 2) << 6));
					break;
				}
				break;
			case 2:
			case 3:
				// click bottom
				spawnedObject.setPosition((objectList[cursor][2] + (physics.tileWidth >> 1)) << 6,
						((objectList[cursor][3] + physics.tileHeight - spawnedObject.hitboxes.getY(0) - spawnedObject.hitboxes.getHeight(0) + 2) << 6));
				break;
			}

			// add object to dynamic actor list
			physics.addActor(spawnedObject.group, spawnedObject);
		}
	}

	// logic for each falling object
	private final void updateDebris() {
		// Debris comes from enemies moved out of layer 2 when they are knocked away or drop out
		// after a stomp.
		Actor[] debris = physics.layers[1];
		// Walks from the end so that removing entry itemCount never moves an entry still to be
		// visited.
		for (int itemCount = debris.length - 1; itemCount >= 0; itemCount--) {
			// Debris is removed only once it leaves the view, usually by falling below the map.
			updateDebrisActor(debris[itemCount]);

			// remove out of screen items
			if (isOutOfView(debris[itemCount])) {
				physics.removeActor(1, itemCount);
			}
		}
	}

	private static void updateDebrisActor(Actor curItem) {
		// Debris reaches this list from knockOtherEnemies, finishEnemyDeath, resetEnemies (mode 6,
		// code 102) or dropStompedEnemy (mode 5, code 101). The extra 128 per frame is gravity at
		// 2 px/frame².
		switch (curItem.byteVars[curItem.byteVars[2]]) {
		// Mode 101 drops straight down: horizontal speed is zeroed and gravity keeps adding.
		case 101:
			// gravity
			curItem.velY += 128;
			// move is used instead of moveAndCollide, so debris passes through tiles.
			curItem.velX = 0;
			curItem.move();
			break;
		// Mode 102 keeps its sideways speed and loops its animation while it falls.
		case 102:
			curItem.loop();
			curItem.velY += 128;
			curItem.move();
			break;
		}
	}

	// logic for each enemy object
	private final void updateEnemies() {
		// Same back-to-front walk as updateDebris, so removals do not skip enemies.
		Actor[] enemies = physics.layers[2];
		for (int enemyCount = enemies.length - 1; enemyCount >= 0; enemyCount--) {
			// run object logic
			this.updateEnemy(enemies[enemyCount]);

			// remove out of screen enemies
			if (isOutOfView(enemies[enemyCount])) {
				physics.removeActor(2, enemyCount);
			}
		}
	}

	// update enemy state according to player and collision state
	private final void updateEnemy(Actor curEnemy) {
		// byteVars[2] picks which byteVars slot holds the active mode, so one write switches an
		// enemy between its default mode and the modes 100 to 103 stored in slots 4 to 7.
		switch (curEnemy.byteVars[curEnemy.byteVars[2]]) {
		case 0:
			curEnemy.loop();
			// Walks left only while animation frame 0 is shown, so it pauses on the other frames.
			if (curEnemy.frame == 0) {
				curEnemy.velX = -curEnemy.intVars[0];
			} else {
				curEnemy.velX = 0;
			}

			// gravity
			curEnemy.velY += 128;
			// Gravity plus tile collision keeps walkers on the ground; they walk off ledges.
			physics.moveAndCollide(curEnemy, 0, false);
			break;

		// Mode 1 walks left without pausing.
		case 1:
			curEnemy.loop();
			curEnemy.velX = -curEnemy.intVars[0];
			curEnemy.velY += 128;
			physics.moveAndCollide(curEnemy, 0, false);
			break;

		// Reached by type 8 once setDefaultMode stores mode 2 in its slot 3.
		case 2: // knocked away, bounces off walls and hits other enemies
			// Animation 1 plays once as a wind-up before the spinning animation 2 starts moving.
			if (curEnemy.animation == 1) {
				if (curEnemy.animate()) {
					curEnemy.setAnimation(2, 0);
				}
				break;
			}
			// Direction 6 moves right at 512 and anything else moves left; collision bits 0xc are
			// treated as a wall and reverse the direction.
			if (curEnemy.direction == 6) {
				curEnemy.loop();
				curEnemy.velX = 512;
				curEnemy.velY += 128;
				if ((physics.moveAndCollide(curEnemy, 0, false) & 0xc) != 0) {
					curEnemy.direction = 2;
				}
			} else {
				curEnemy.loopBackward();
				curEnemy.velX = -512;
				curEnemy.velY += 128;
				if ((physics.moveAndCollide(curEnemy, 0, false) & 0xc) != 0) {
					curEnemy.direction = 6;
				}
			}
			// While moving, the spinning enemy knocks every other enemy it overlaps.
			knockOtherEnemies(curEnemy);
			break;

		case 3: // wave flight
			curEnemy.loop();
			curEnemy.velX = -curEnemy.intVars[0];
			// The vertical speed is the step between two sines of the frame count at 1920 angle
			// units per frame, so the flight path follows a sine wave up and down.
			curEnemy.velY = (FixedMath.sin(Game.frameCount * 1920) - FixedMath.sin((Game.frameCount - 1) * 1920)) * 2;
			// move is used, so the flyer ignores tiles.
			curEnemy.move();
			break;

		case 4: // hopping
			switch (curEnemy.animation) {
			// Waits for animation 0 to finish, then leaps at -1024, which gravity of 128 per frame
			// turns into a fall after 8 frames.
			case 0:
				if (curEnemy.animate()) {
					curEnemy.velX = -curEnemy.intVars[0];
					curEnemy.velY = -1024;
					curEnemy.setAnimation(3, 0);
				}
				break;

			case 3: // rising
				curEnemy.animate();
				curEnemy.velY += 128;
				curEnemy.velX = -curEnemy.intVars[0];
				physics.moveAndCollide(curEnemy, 0, false);
				// The rise ends at the peak, when the vertical speed is no longer negative.
				if (curEnemy.velY >= 0) {
					curEnemy.setAnimation(4, 0);
				}
				break;

			case 4: // falling
				curEnemy.velY += 128;
				curEnemy.velX = -curEnemy.intVars[0];
				// Collision bit 2 means it landed, which restarts the waiting animation.
				if ((physics.moveAndCollide(curEnemy, 0, false) & 2) != 0) {
					curEnemy.setAnimation(0, 0);
				}
				break;
			}
			break;

		case 5: // attacks when the player comes close
			switch (curEnemy.animation) {
			case 0:
				curEnemy.loop();
				// Attacks when it is right of the player and its x is less than 33 pixels past the
				// right edge of the player's box 3; with player x 100, box x 10 and width 20, that
				// is any x below 163.
				if (curEnemy.x > player.x
						&& (curEnemy.x - player.x - player.hitboxes.getX(3)
								- player.hitboxes.getWidth(3)) < 33) {
					curEnemy.setAnimation(3, 0);
				}
				break;
			case 3:
				if (curEnemy.animate()) {
					curEnemy.setAnimation(0, 0);
				}
				break;
			}
			break;

		case 6: // walker that shakes the screen
			curEnemy.loop();
			curEnemy.velX = -curEnemy.intVars[0];
			curEnemy.velY += 128;
			physics.moveAndCollide(curEnemy, 0, false);
			// Every frame a mode-6 enemy is alive, the camera shakes.
			shakeScreen = true;
			break;

		case 7: // shooter
			switch (curEnemy.animation) {
			case 0:
				curEnemy.loop();
				// Aims only while it is fully inside the screen-wide range and to the right of the
				// player.
				if (isNearView(curEnemy) && curEnemy.x > player.x) {
					curEnemy.setAnimation(4, 0);
				}
				break;
			case 4:
				if (curEnemy.animate()) {
					// fire a shot towards the player
					Actor ball = actors[15].copy();
					// The shot starts 2 pixels left of the enemy at the enemy's height.
					ball.setPosition((curEnemy.x - 2) << 6, curEnemy.posY);
					// The angle comes from the offset of the shot from the player, and negating
					// the sine and cosine turns the velocity back toward the player, scaled by 10.
					int fixed = FixedMath.atan2(ball.posX - player.posX, ball.posY - player.posY);
					ball.velX = -FixedMath.sin(fixed) * 10;
					ball.velY = -FixedMath.cos(fixed) * 10;
					// Shots go to layer 5, which updateShots handles.
					physics.addActor(5, ball);
					curEnemy.setAnimation(5, 0);
				}
				break;
			case 5:
				if (curEnemy.animate()) {
					curEnemy.setAnimation(0, 0);
				}
				break;
			}
			break;

		case 8: // flyer that dives
			switch (curEnemy.animation) {
			case 0:
				curEnemy.loop();
				curEnemy.velX = -curEnemy.intVars[0];
				curEnemy.move();
				// Flies level to the left until it is within the screen-wide range, then starts
				// the dive animation.
				if (isNearView(curEnemy)) {
					curEnemy.setAnimation(3, 0);
				}
				break;
			case 3:
				if (curEnemy.animate()) {
					// After the dive animation, it keeps descending at 1280 while its box-2 bottom
					// is above the player's box-0 bottom, and flies level once it reaches that
					// line.
					if ((curEnemy.y + curEnemy.hitboxes.getY(2) + curEnemy.hitboxes.getHeight(2)) >= (player.y
							+ player.hitboxes.getY(0) + player.hitboxes.getHeight(0))) {
						// if lower than player, not going down
						curEnemy.velY = 0;
						curEnemy.move();
					} else {
						curEnemy.velY = 1280;
					}
					// Horizontal speed becomes a fixed 640 during the dive, whatever the template
					// speed.
					curEnemy.velX = -640;
					curEnemy.move();
				}
				break;
			}
			break;

		// Mode 100 is the stun from finishEnemyDeath: it only animates and stays there until
		// setDefaultMode restores it.
		case 100:
			curEnemy.loop();
			break;

		// Mode 103 is set by scatterEnemies; the enemy moves only while the player's byteVars[6]
		// is 9 to 20, which is 12 frames, exactly enough to cover the 1/12 step set there.
		case 103:
			if (player.byteVars[6] <= 20) {
				if (player.byteVars[6] > 8) {
					curEnemy.move();
					curEnemy.passive = false;
				}
			} else {
				// Outside that window the enemy is passive.
				curEnemy.passive = true;
			}
			break;
		}
	}

	// a knocked enemy knocks away every other enemy it touches
	private final void knockOtherEnemies(Actor knocked) {
		// The array is read once, so enemies moved out below are still present in this snapshot.
		Actor[] enemies = physics.layers[2];
		for (int enemyCount = enemies.length - 1; enemyCount >= 0; enemyCount--) {
			// The knocked enemy itself is skipped.
			if (Collider.overlaps(knocked, 0, enemies[enemyCount], 0, false) && enemies[enemyCount] != knocked) {
				spawnAt(enemies[enemyCount].x, enemies[enemyCount].y, 23);
				// Slot 6 selects mode 102, so hit enemies fly off to the right as spinning debris.
				enemies[enemyCount].byteVars[2] = 6;
				enemies[enemyCount].velX = 512;
				enemies[enemyCount].velY = -1024;
				enemies[enemyCount].setAnimation(2, 0);
				enemies[enemyCount].priority = 13;
				// The enemy moves from the enemy layer to the debris layer, which stops further
				// hit tests on it.
				physics.addActor(1, enemies[enemyCount]);
				physics.removeActor(2, enemyCount);
			}
		}
	}

	// logic for each collectable object
	private final void updateItems() {
		// Walked from the end so removals do not skip items.
		Actor[] items = physics.layers[3];
		for (int itemCount = items.length - 1; itemCount >= 0; itemCount--) {
			// run object logic
			boolean isDead = this.updateItem(items[itemCount]);

			// items outside render border?
			if (isDead || isOutOfView(items[itemCount])) {
				// free space for next item
				physics.removeActor(3, itemCount);
			}
		}
	}

	// update collectable state according to player and collision state
	private final boolean updateItem(Actor curItem) {
		boolean isDead = false;
		// byteVars[0] is the item state: 0 waiting, 1 leaving, 2 carried, 3 being used.
		switch (curItem.byteVars[0]) {
		case 0:
			curItem.loop();
			// item got collected by player?
			if (Collider.overlaps(player, 0, curItem, 0, false)) {
				collectItem(curItem);
				// Type 5 is carried, and the other types fly off after being counted.
				if (curItem.type == 5) {
					heldItem = curItem;
					curItem.byteVars[0] = 2;
				} else {
					curItem.byteVars[0] = 1;
					curItem.velX = 0;
					// No gravity is added in state 1, so the item keeps rising at 10 pixels per
					// frame until isOutOfView removes it above the map.
					curItem.velY = -640;
				}
			}
			break;
		case 1: // falling
			curItem.loop();
			curItem.move();
			break;

		case 2: // carried by the player
			curItem.loop();
			// Sparkle effect 24 appears at a random point inside the item's box each frame.
			spawnAt(curItem.x
					+ curItem.hitboxes.getX(0)
					+ Game.random(0, curItem.hitboxes.getWidth(0)),
					curItem.y
					+ curItem.hitboxes.getY(0)
					+ Game.random(0, curItem.hitboxes.getHeight(0)),
					24);
			// track player
			curItem.moveBy(((player.x - (curItem.hitboxes.getWidth(0) >> 1)) - curItem.x) << 4,
					(player.y - curItem.hitboxes.getHeight(0) - curItem.y) << 4);
			break;

		case 3: // used
			if (curItem.animate()) {
				// Triggered by setPlayerState(16384); when the use animation ends, the screen
				// flashes and the player enters state 32768.
				viewport.flashFrames = 3;
				setPlayerState(32768);
				heldItem = null;
				isDead = true;
			}
			break;
		}
		return isDead;
	}

	private final void collectItem(Actor curItem) {
		// Types 1 to 3 add 1, 5 or 10 coins and type 4 adds a life; other types only count as
		// collected.
		switch (curItem.type) {
		case 1:
			playerCoins++;
			break;
		case 2:
			playerCoins += 5;
			break;
		case 3:
			playerCoins += 10;
			break;
		case 4:
			playerLives++;
			break;
		}

		// Coins never exceed 109 before the wrap, so the byte cannot overflow; 95 plus 10 gives 5
		// coins and one extra life.
		if (playerCoins >= 100) {
			playerCoins %= 100;
			playerLives++;
		}
	}

	// logic for each hostile shot
	private final void updateShots() {
		// Walked from the end so removals do not skip shots.
		Actor[] shots = physics.layers[5];
		for (int shotCount = shots.length - 1; shotCount >= 0; shotCount--) {
			// run object logic
			this.updateShot(shots[shotCount]);

			// shots outside render border?
			if (isOutOfView(shots[shotCount])) {
				physics.removeActor(5, shotCount);
			}
		}
	}

	// a shot hurts the player unless it is deflected
	private final void updateShot(Actor curShot) {
		// Shots fly straight with move and ignore tiles.
		curShot.loop();
		curShot.move();

		switch (curShot.byteVars[0]) {
		case 0: // wait to hit
			if (Collider.overlaps(player, 0, curShot, 0, false)) {
				// A dash (move flag 2) or states 16384, 32768 and 65536 turn the hit into a
				// deflection.
				if (!hasMoveFlag(2) && !hasStateFlag(114688)) {
					hurtPlayer();
				} else {
					// A deflected shot leaves state 0 and never hurts again while it flies up and
					// right off the screen.
					curShot.byteVars[0] = 1;
					curShot.velX = 640;
					curShot.velY = -640;
				}
			}
			break;
		}
	}

	// update trigger logic
	private final void updateTriggers() {
		// Move flag 32 is rebuilt here each frame, so after this loop it means the player overlaps
		// a type-30 trigger right now.
		clearMoveFlags(32);
		Actor[] triggers = physics.layers[0];
		for (int triggerCount = triggers.length - 1; triggerCount >= 0; triggerCount--) {
			// run object logic
			boolean isDead = this.updateSingleTrigger(triggers[triggerCount]);

			// check if flag has been cleared or reach range end
			if (isDead || isOutOfView(triggers[triggerCount])) {
				// Removed when its animation ends or when it leaves the view.
				physics.removeActor(0, triggerCount);
			}
		}
	}

	private final boolean updateSingleTrigger(Actor curTrigger) {
		boolean isDead = false;
		switch (curTrigger.type) {
		// goal reached: the player leaves the map
		case 27:
			// Only a goal in the right half of the map counts, and only once, since the goal state
			// blocks it afterwards.
			if (curTrigger.x > (physics.mapPixelWidth >> 1) && player.x >= curTrigger.x
					&& !hasStateFlag(524288)) {
				// snap player to goal position
				player.setPosition(curTrigger.posX, player.posY);

				// Player input stops; if the player is airborne they fall in state 256, land in
				// state 2, and on the next frame this trigger sends them into the goal state.
				controlEnabled = false;
				player.velX = 0;
				if (hasMoveFlag(1)) {
					setPlayerState(256);
				} else {
					setPlayerState(524288);
				}
			}
			break;
		case 28:
			// Using frameCount keeps every copy of this type in step.
			curTrigger.frame = (byte) (Game.frameCount % curTrigger.animations[curTrigger.animation].length);
			break;
		case 29:
			curTrigger.frame = (byte) (Game.frameCount % curTrigger.animations[curTrigger.animation].length);
			// Shows animation 1 while the player touches it.
			if (Collider.overlaps(player, 0, curTrigger, 0, false)) {
				curTrigger.setAnimation(1);
			} else {
				curTrigger.setAnimation(0);
			}
			break;
		case 30:
			curTrigger.frame = (byte) (Game.frameCount % curTrigger.animations[curTrigger.animation].length);
			if (Collider.overlaps(player, 0, curTrigger, 0, false)) {
				// While overlapping, move flag 32 changes player movement and gravity in
				// updatePlayer.
				addMoveFlags(32);
				// Death happens when the player's box-0 top is at or below the trigger's top; flag
				// 16 makes the death hop higher.
				if ((player.y + player.hitboxes.getY(0)) >= curTrigger.y) {
					addMoveFlags(16);
					setPlayerState(131072);
				}
			}
			break;

		case 32:
			// Type 32 is the piece from a broken tile and disappears when its animation ends.
			if (curTrigger.animate()) {
				isDead = true;
			}
			break;

		case 33:
			switch (curTrigger.animation) {
			case 0:
				// Starts to drop when the player's box 1 touches it, unless the player is in
				// states 8192 to 262144 (mask 516096).
				if (Collider.overlaps(player, 1, curTrigger, 0, false) && !hasStateFlag(516096)) {
					curTrigger.setAnimation(1, 0);
				}
				break;
			case 1:
				if (curTrigger.animate()) {
					curTrigger.setAnimation(2, 0);
				}
				break;
			case 2:
				// It falls through tiles with gravity until it leaves the view below the map.
				curTrigger.velY += 128;
				curTrigger.move();
				break;
			}
			break;
		case 34:
			curTrigger.loop();
			// The player's dash box 2 is tested while dashing.
			if (Collider.overlaps(player, hasMoveFlag(2) ? 2 : 0, curTrigger, 0,
					false)) {
				hurtPlayer();
			}
			break;
		}
		return isDead;
	}

	private final void updatePlayer() {
		// Visible is reset each frame, so only odd invulnerability counts hide the player.
		player.visible = true;
		// Invulnerability counts up to 40 with the player hidden on odd values: 8192 starts it at
		// 0 for 40 frames and revival starts it at 20 for 20 frames.
		if (player.byteVars[4] < 40) {
			// blink while invulnerable
			player.byteVars[4]++;
			if (player.byteVars[4] % 2 == 1) {
				player.visible = false;
			}
		}

		// compute physic state by player command
		if (controlEnabled) {
			playerInput();
		}

		// Inside a type-30 region no gravity is added here; in state 2 the player sinks 1 pixel
		// every other frame unless tile mask 1 is hit, and walks at 128 instead of 192.
		if (hasMoveFlag(32)) {
			if (hasStateFlag(2) && (Game.frameCount % 2) == 0) {
				player.moveBy(0, 64);
				if (physics.hitsTile(player, 0, 1, true)) {
					player.moveBy(0, -64);
				}
			}

			if (hasActionFlag(512)) {
				player.velX = 128;
			}
		} else {
			// Action flag 256 enables gravity and 512 enables walking right.
			if (hasActionFlag(256)) {
				player.velY += 128;
			}

			if (hasActionFlag(512)) {
				player.velX = 192;
			}
		}

		// do not be able to move
		if (!canMove) {
			player.velX = 0;
		}

		// feet position used when stomping enemies
		player.intVars[4] = player.y + player.hitboxes.getY(0) + player.hitboxes.getHeight(0);

		// keep the player inside the left border of the view
		if (!hasStateFlag(262144)) {
			// The respawn state is skipped because it starts the player left of the view on
			// purpose.
			int delta = computeSnap(player);
			if (delta != 0) {
				player.velX = delta;
			}
		}

		// The collision result is stored for updatePlayerState, which runs next and uses it to
		// detect landing.
		collisionAttr = physics.moveAndCollide(player, 0, false);

		// States advance first, then attacks and contact damage are resolved against the new
		// position, then hazard tiles.
		this.updatePlayerState();
		updateTargeting();
		updateHazards();

		// fell out of the map
		if (!hasStateFlag(131072)) {
			// Touching the bottom of the view kills the player, and flag 16 gives the larger death
			// hop.
			if (clampPlayerToViewBottom()) {
				addMoveFlags(16);
				setPlayerState(131072);
			}
		}
	}

	// process player controls
	private final void playerInput() {
		// Without move flag 1 the player is grounded; all actions use the same button mask 262176.
		if (!hasMoveFlag(1)) {
			// Action 128 is set only in start state 1, where a press starts running.
			if (hasActionFlag(128)) {
				if (Device.wasPressed(262176)) {
					setPlayerState(2);
				}
			} else if (hasActionFlag(8) && hasAbility(1)) {
				// Needs an enemy in range (action 8) and ability 1.
				if (Device.wasPressed(262176)) {
					setPlayerState(1024);
				}
			} else if (hasActionFlag(1)) {
				// While the button is down, a jump starts from the ground.
				if (Device.wasActive(262176)) {
					setPlayerState(4);
				}

				if (Device.wasReleased(262176)) {
					clearActionFlags(2);
				}
			}
		} else {
			// Airborne: releasing the button clears action 2 (jump held) or 4 (hover held), which
			// ends the longer jump or hover.
			if (hasActionFlag(2)) {
				if (Device.wasReleased(262176)) {
					clearActionFlags(2);
				}
			} else if (hasActionFlag(4)) {
				if (Device.wasReleased(262176)) {
					clearActionFlags(4);
				}
			} else if (hasActionFlag(16) && hasAbility(2)) {
				// Starts the dash: counter reset, move flags 2 (dashing) and 4 (dash used), and
				// action 16 cleared so only one dash happens per jump.
				if (Device.wasPressed(262176)) {
					player.byteVars[1] = 0;
					addMoveFlags(6);
					clearActionFlags(16);
					player.setAnimation(10, 0);
				}
			} else if (hasActionFlag(32)) {
				if (Device.wasPressed(262176)) {
					setPlayerState(4096);
				}
			} else if (hasActionFlag(64) && hasAbility(8)) {
				// Homing needs ability 8, which the default mask of 3 does not contain.
				if (Device.isHeld(262176)) {
					setPlayerState(2048);
				}

				// Releasing cancels homing and falls in state 256.
				if (Device.wasReleased(262176)) {
					clearActionFlags(64);
					player.velY = 0;
					setPlayerState(256);
				}
			} else if (hasActionFlag(1024) && heldItem != null) {
				// Only offered while an item is carried; it starts state 16384.
				if (Device.wasPressed(262176)) {
					setPlayerState(16384);
				}
			} else if (hasActionFlag(2048)) {
				// solid stays true only while testing for space and after leaving; otherwise the
				// respawning player stays non-solid.
				player.solid = true;
				// Leaving respawn needs the player clear of tile mask 1 and with box 0 fully
				// inside the view; it grants 20 frames of blinking invulnerability.
				if (Device.wasPressed(262176) && !physics.hitsTile(player, 0, 1, false) && isInView(player)) {
					player.byteVars[4] = 20;
					player.collidable = true;
					setPlayerState(256);
					return;
				}
				player.solid = false;
			}
		}
	}

	// state changing for player
	private final void setPlayerState(int state) {
		// intVars[0] holds exactly one state bit. intVars[1] holds action flags and intVars[2]
		// movement flags. setActionFlags and setMoveFlags overwrite them completely.
		int previous = player.intVars[0];
		// Each case sets only what that state needs; flag masks not set here carry over from the
		// previous state.
		player.intVars[0] = state;
		switch (state) {
		// Start state: the HUD slides in from above, with gravity (256) and the start button (128)
		// active.
		case 1:
			// reposition HUD
			curHUDState = 1;
			hudOffset = -hudSprites.getHeight(0);
			setActionFlags(384);
			player.velX = 0;
			player.setAnimation(0, 0);
			break;

		case 2:
			// The first switch to state 2 starts scrolling.
			scrollingMap = true;
			spawnAt(player.x
					+ player.hitboxes.getX(0),
					player.y
					+ player.hitboxes.getY(0)
					+ player.hitboxes.getHeight(0),
					19);
			// Action 769 is walking, gravity and the jump button; move flags are cleared because
			// the player is grounded.
			setActionFlags(769);
			setMoveFlags(0);
			// Action 8 allows the close attack only while an enemy is inside box 3.
			if (anyEnemyInRange()) {
				addActionFlags(8);
			}
			player.setAnimation(1);
			break;

		case 4:
			// Action 530 is walking, dash allowed and jump held; move flag 1 marks the player
			// airborne.
			setActionFlags(530);
			setMoveFlags(1);
			player.byteVars[0] = 0;
			player.velY = -512;
			player.setAnimation(2, 0);
			break;

		case 8:
			break;

		// The short rise keeps the dash animation if a dash is running.
		case 16:
			player.velY = -256;
			if (!hasMoveFlag(2)) {
				player.setAnimation(3, 0);
			}
			break;

		// Action 4 keeps the hover going until the button is released.
		case 32:
			addActionFlags(4);
			player.velY = -256;
			player.setAnimation(4, 0);
			break;

		case 64:
			player.byteVars[3] = 0;
			player.setAnimation(5, 0);
			break;

		case 128:
			player.setAnimation(6, 0);
			break;

		case 256:
			// Move flag 4 means a dash was already used in this airtime, so action 16 is left out;
			// 768 is walking and gravity, 784 also allows a dash.
			if (hasMoveFlag(4)) {
				setActionFlags(768);
			} else {
				setActionFlags(784);
			}
			addMoveFlags(1);
			if (!hasMoveFlag(2)) {
				// Mask 0x400e0 covers states 32, 64, 128 and 262144, which start the fall
				// animation at frame 0; others start at frame 2.
				if ((previous & 0x400e0) != 0) {
					player.setAnimation(9, 0);
				} else {
					player.setAnimation(9, 2);
				}
			}
			break;

		case 512:
			// bounce off the stomped enemy
			player.velX = 0;
			// The shift applies to the whole pixel gap, so the single moveAndCollide below puts
			// the feet on the enemy's box-0 top: a 3-pixel gap gives 192.
			player.velY = hitEnemy.y + hitEnemy.hitboxes.getY(0) - player.hitboxes.getY(0)
					- player.hitboxes.getHeight(0) - player.y << 6;
			physics.moveAndCollide(player, 0, false);
			setActionFlags(784);
			setMoveFlags(1);
			// Holding the button gives a higher bounce, -1152 against -896.
			if (Device.isHeld(262176)) {
				player.velY = -1152;
				player.setAnimation(8, 0);
			} else {
				player.velY = -896;
				player.setAnimation(7, 0);
			}
			break;

		case 1024:
			// Counts the 10 frames of the close attack; move flag 8 selects the attack branch in
			// updateTargeting.
			player.byteVars[2] = 0;
			if (!hasMoveFlag(8)) {
				player.setAnimation(11, 0);
			}
			addMoveFlags(8);
			setActionFlags(256);
			player.velX = 0;
			break;

		case 2048:
			// Homing keeps only action 64, so the button can end it.
			setActionFlags(64);
			break;

		case 4096:
			player.byteVars[1] = 0;
			// Clearing with -33 masks intVars[1] with 32, so only action flag 32 survives the hit
			// pause.
			clearActionFlags(-33);
			player.velX = 0;
			player.velY = 0;
			break;

		case 8192:
			// Hurt: 40 blinking frames, knockback upward, and updatePlayerState pushes left until
			// landing.
			player.byteVars[4] = 0;
			setActionFlags(1280);
			setMoveFlags(1);
			player.velY = -640;
			player.setAnimation(12, 0);
			break;

		case 16384:
			// The carried item switches to its use animation; the state stays until updateItem
			// finishes it.
			heldItem.byteVars[0] = 3;
			heldItem.setAnimation(1, 0);
			// 40 stops blinking, and hurtPlayer is blocked by the state mask instead.
			player.byteVars[4] = 40;
			setActionFlags(0);
			setMoveFlags(1);
			player.velX = 0;
			player.velY = 0;
			player.setAnimation(13, 0);
			break;

		case 32768:
			// Refills health and pulls every enemy toward the player, using byteVars[6] as the
			// frame timer.
			health = 6;
			player.byteVars[6] = 0;
			scatterEnemies();
			player.setAnimation(14, 0);
			break;

		case 65536:
			// Throws every enemy off as debris and flashes the screen.
			resetEnemies();
			player.setAnimation(15, 0);
			viewport.flashFrames = 2;
			break;

		case 131072:
			// Death: the player freezes for 8 frames, hops, and falls through tiles until the view
			// bottom triggers loseLife.
			player.byteVars[4] = 40;

			health = 0;
			setActionFlags(0);
			addMoveFlags(1);
			player.byteVars[6] = 0;
			player.velX = 0;
			player.velY = 0;
			player.solid = false;
			player.collidable = false;
			player.setAnimation(16, 0);
			break;

		case 262144:
			// The player re-enters from just left of the view, 4 tiles above the map bottom,
			// walking right at 256.
			health = 6;
			setActionFlags(2048);
			setMoveFlags(1);

			// enter again from the left border of the view
			player.setPosition((viewport.scrollX - player.boundsX - player.getBoundsWidth()) << 6,
					(physics.mapPixelHeight - (physics.tileHeight << 2)) << 6);
			player.velX = 256;
			player.velY = 0;
			player.setAnimation(17, 0);
			break;

		case 524288:
			// Goal: the carried item is dropped, scrolling stops and the HUD slides away while the
			// exit animation plays.
			player.byteVars[4] = 40;
			releaseHeld();
			// With scrolling off, updateCamera stops following the player.
			scrollingMap = false;
			curHUDState = 2;
			setActionFlags(0);
			setMoveFlags(0);
			player.setAnimation(18, 0);
			break;

		// Entry sequence for maps after the first, run by animations 19 to 24 in
		// updatePlayerState.
		case 1048576:
			setActionFlags(0);
			setMoveFlags(0);
			player.setAnimation(19, 0);
			break;
		}
	}

	// synchronize player state with collision and make it to interacting with other objects
	private final void updatePlayerState() {
		switch (player.intVars[0]) {
		// State 1 just animates until playerInput sees the start press.
		case 1:
			player.loop();
			break;

		case 2:
			player.loop();
			clearActionFlags(8);
			// The close-attack offer is refreshed each frame from the enemies in box 3.
			if (anyEnemyInRange()) {
				addActionFlags(8);
			}
			// Falling off a ledge switches to state 256.
			if (player.velY > 0) {
				setPlayerState(256);
			}
			break;

		case 4:
			tickAttack(2);
			// For the first 3 frames the jump rises with light gravity, then continues as a held
			// jump (8) or a short rise (16).
			player.velY += 17;
			player.byteVars[0]++;
			if (player.byteVars[0] >= 3) {
				if (hasActionFlag(2)) {
					setPlayerState(8);
				} else {
					setPlayerState(16);
				}
			}
			break;

		case 8:
			tickAttack(2);
			player.velY += 17;
			player.byteVars[0]++;
			if (!hasActionFlag(2)) {
				setPlayerState(16);
				break;
			}
			// A held jump lasts up to 8 frames, slowing -512 to -376, then becomes a hover if
			// ability 4 is unlocked.
			if (player.byteVars[0] >= 8) {
				clearActionFlags(2);
				if (hasAbility(4)) {
					setPlayerState(32);
				} else {
					setPlayerState(16);
				}
			}
			break;

		case 16:
			tickAttack(3);
			player.velY += 64;
			if (player.velY >= 0) {
				setPlayerState(256);
			}
			break;

		// The hover start plays once, then hovers in state 64.
		case 32:
			player.velY += 32;
			if (player.animate()) {
				setPlayerState(64);
			}
			if (!hasActionFlag(4)) {
				setPlayerState(256);
			}
			break;

		case 64:
			player.loop();
			if (player.velY < 0) {
				player.velY += 32;
			}
			player.byteVars[3]++;
			// Hovering lasts 20 frames before gliding in state 128.
			if (player.byteVars[3] >= 20) {
				setPlayerState(128);
			}
			if (!hasActionFlag(4)) {
				setPlayerState(256);
			}
			break;

		case 128:
			player.loop();
			player.velY += 32;
			if (!hasActionFlag(4)) {
				setPlayerState(256);
			}
			// Landing or entering a type-30 region returns to the ground state.
			if ((collisionAttr & 2) != 0 || hasMoveFlag(32)) {
				setPlayerState(2);
			}
			break;

		case 256:
			// Falling uses attack animation 9 so a dash can run from it.
			tickAttack(9);
			if ((collisionAttr & 2) != 0 || hasMoveFlag(32)) {
				setPlayerState(2);
			}
			break;

		case 512:
			// Bounces use animation 2 for the dash check and otherwise play the current bounce
			// animation.
			tickAttack(2);
			player.animate();
			if (player.velY >= 0) {
				setPlayerState(256);
			}
			break;

		case 1024:
			clearActionFlags(8);
			player.loop();
			player.byteVars[2]++;
			// The close attack lasts 10 frames.
			if (player.byteVars[2] >= 10) {
				setPlayerState(2);
			}
			break;

		case 2048:
			// fly towards the chosen enemy
			if (focusTarget != null) {
				int gap = (focusTarget.posX - player.posX);
				// Horizontal speed toward the target is a quarter of the gap, capped at 640 when
				// the target is far right.
				if (gap > 640) {
					player.velX = 640;
				} else {
					player.velX = gap >> 2;
				}
				gap = (focusTarget.posY
						+ (focusTarget.hitboxes.getY(0) << 6) - player.posY);
				if (gap > 640) {
					player.velY = 640;
				} else if (gap < -40960) {
					player.velY = (-640);
				} else {
					player.velY = gap / 4;
				}

				// Touching the target with the dash box 2 starts the hit pause.
				if (Collider.overlaps(player, 2, focusTarget, 0, false)) {
					setPlayerState(4096);
				}
			} else {
				setPlayerState(256);
			}
			player.loop();
			break;

		case 4096:
			player.loop();
			// After 10 frames of hit pause, the player bounces.
			player.byteVars[1]++;
			if (player.byteVars[1] >= 10) {
				setPlayerState(512);
			}
			break;

		case 8192:
			player.velX = -384;
			// Knockback ends on landing.
			if ((collisionAttr & 2) != 0) {
				setPlayerState(2);
			}
			break;

		case 16384:
			// Nothing happens here; updateItem ends the item use.
			break;

		case 32768:
			// Stops at 21, past the 9 to 20 window in which pulled enemies move.
			if (player.byteVars[6] <= 20) {
				player.byteVars[6]++;
			}

			// The pull animation leads into 65536, which throws the enemies away.
			if (player.animate()) {
				setPlayerState(65536);
			}
			break;

		case 65536:
			if (player.animate()) {
				// After revival the player blinks for 20 frames.
				player.byteVars[4] = 20;
				setPlayerState(256);
			}
			break;

		case 131072:
			// 8 frozen frames, then a single hop on the frame the counter reaches 9.
			if (player.byteVars[6] < 8) {
				player.byteVars[6]++;
			} else if (player.byteVars[6] == 8) {
				player.byteVars[6]++;
				if (hasMoveFlag(16)) {
					player.velY = -1280;
					clearMoveFlags(16);
				} else {
					player.velY = -640;
				}
				// Gravity is switched back on for the death fall.
				addActionFlags(256);
			}

			// In death the player falls through tiles because solid and collidable are off, until
			// the view bottom is reached.
			if (clampPlayerToViewBottom()) {
				loseLife();
			}
			break;

		case 262144:
			// Leaves a flickering trail effect 25 behind the player.
			spawnAt(player.x,
					player.y,
					25);
			player.move();
			// Wraps back to the left of the view if the player walks off the right edge before
			// pressing the button.
			if ((player.x + player.boundsX) >= (viewport.scrollX + viewport.viewWidth)) {
				player.setPosition((viewport.scrollX - player.boundsX - player.getBoundsWidth()) << 6,
						player.posY);
			}
			break;

		case 524288:
			if (player.animate()) {
				// The stage ends when the goal animation finishes.
				nextStage();
			}
			break;

		case 1048576:
			switch (player.animation) {
			// Plays 19 once, then descends at 256 until 4 tiles above the map bottom.
			case 19:
				if (player.animate()) {
					player.setAnimation(20);
					player.velY = 256;
				}
				break;
			case 20:
				player.loop();
				player.velY = 256;
				if (player.y > physics.mapPixelHeight - physics.tileHeight * 4) {
					player.setAnimation(21);
					player.velX = 192;
				}
				break;
			// Moves forward with gravity until collision bit 2 reports ground.
			case 21:
				player.animate();
				player.velY += 128;
				player.velX = 192;
				if ((collisionAttr & 2) != 0) {
					// Landings are counted in byteVars[7], and each landing spawns effect 22 in
					// front of the player's feet.
					player.byteVars[7]++;
					player.setAnimation(22);

					// force zero speed
					player.velX = 0;
					player.velY = 0;
					spawnAt(player.x + player.hitboxes.getX(2) + player.hitboxes.getWidth(2), player.y + player.hitboxes.getY(0) + player.hitboxes.getHeight(0), 22);
				}
				break;
			case 22:
				if (player.animate()) {
					// Hops again until 3 landings, then plays animation 24 and enters start state
					// 1.
					if (player.byteVars[7] < 3) {
						player.velY = -512;
						player.velX = 192;
						player.setAnimation(23);
					} else {
						player.setAnimation(24);
					}
				}
				break;
			case 23:
				player.velY += 256;
				player.velX = 320;
				if ((collisionAttr & 2) != 0) {
					player.byteVars[7]++;
					player.setAnimation(22);

					// force zero speed
					player.velX = 0;
					player.velY = 0;
					spawnAt(player.x + player.hitboxes.getX(2) + player.hitboxes.getWidth(2), player.y + player.hitboxes.getY(0) + player.hitboxes.getHeight(0), 22);
				}
				break;
			case 24:
				if (player.animate()) {
					setPlayerState(1);
				}
				break;
			}
			break;
		}
	}

	// animation step, looping while a dash is running
	private final void tickAttack(int animation) {
		// A dash runs on byteVars[1]: frames 1 to 3 loop, frames 4 and 5 offer homing through
		// action 64, and frame 6 ends it.
		if (hasMoveFlag(2)) {
			player.byteVars[1]++;
			if (player.byteVars[1] >= 6) {
				// dash finished
				clearMoveFlags(2);
				clearActionFlags(64);
				// The given animation is left on its last frame so normal play continues from
				// there.
				player.setAnimation(animation, (player.animations[animation].length - 1));
			} else if (player.byteVars[1] >= 4) {
				addActionFlags(64);
				player.loop();
			} else {
				player.loop();
			}
		} else {
			// Without a dash, the current animation plays once.
			player.animate();
		}
	}

	// lose a life, or end the game when none is left
	private final void loseLife() {
		// A carried item is dropped before the life count changes.
		releaseHeld();

		playerLives--;
		// Lives reaching 0 still respawn; only -1 ends the game, so 3 lives allow 4 attempts.
		if (playerLives < 0) {
			Device.setTransitionType(2);
			Device.requestScene(2);
		} else {
			setPlayerState(262144);
		}
	}

	private final void releaseHeld() {
		if (heldItem != null) {
			// drop the carried item
			heldItem.byteVars[0] = 1;
			heldItem.velX = 0;
			heldItem.velY = -640;
			heldItem = null;
		}
	}

	// player attacks on enemies and damage taken from enemies
	private final void updateTargeting() {
		// These references last for one frame only.
		hitEnemy = null;
		focusTarget = null;
		// No contact is checked while the player is in states 8192 to 262144.
		if (hasStateFlag(516096)) {
			return;
		}

		Actor[] targets = physics.layers[2];

		// Dashing: enemies with flag 4 in the dash box take 1 damage per frame, and others can be
		// stomped.
		if (hasMoveFlag(2)) {
			clearActionFlags(32);
			for (int enemyCount = targets.length - 1; enemyCount >= 0; enemyCount--) {
				if (hasFlag(targets[enemyCount], (byte) 4)
						&& Collider.overlaps(player, 2, targets[enemyCount], 0, false)) {
					hitEnemy = targets[enemyCount];
					spawnHitSpark(hitEnemy);
					hitEnemy.byteVars[0]--;
					// The first hit enters the hit pause; later hits in the same pause keep it.
					if (!hasStateFlag(4096)) {
						setPlayerState(4096);
					}
					// A surviving enemy is stunned, and action 32 keeps the pause going.
					if (!finishEnemyDeath(enemyCount)) {
						addActionFlags(32);
					}
				} else if (hasFlag(targets[enemyCount], (byte) 1)
						&& Collider.overlaps(player, 0, targets[enemyCount], 0, false)
						&& player.intVars[4] <= (targets[enemyCount].y
								+ targets[enemyCount].hitboxes.getY(0))) {
					hitEnemy = targets[enemyCount];
					setPlayerState(512);
					spawnAt(player.x,
							hitEnemy.y + hitEnemy.hitboxes.getY(0),
							22);
					// A stomp takes 9 health, enough to finish the 9-health walkers in one hit.
					targets[enemyCount].byteVars[0] -= 9;
					dropStompedEnemy(enemyCount);
				} else if (targets[enemyCount].byteVars[2] == 4) {
					// Stunned enemies no longer hit return to their default mode.
					setDefaultMode(targets[enemyCount]);
				}
			}
			// Once no surviving enemy was hit this frame, the pause ends in a bounce.
			if (hasStateFlag(4096) && !hasActionFlag(32)) {
				setPlayerState(512);
			}

			if (hasActionFlag(64)) {
				// choose the nearest enemy ahead of the player
				int dist;
				// Targets farther than SCREEN_WIDTH are ignored.
				int min = SCREEN_WIDTH;
				int chaseIndex = -1;
				for (int enemyCount = targets.length - 1; enemyCount >= 0; enemyCount--) {
					// The gap is from the player's box-0 left edge to the enemy's box-0 right
					// edge, so only enemies reaching past the player count.
					dist = (targets[enemyCount].x
							+ targets[enemyCount].hitboxes.getX(0)
							+ targets[enemyCount].hitboxes.getWidth(0)
							- player.x - player.hitboxes.getX(0));
					if (hasFlag(targets[enemyCount], (byte) 4)) {
						if (dist > 0) {
							if (min > dist) {
								min = dist;
								chaseIndex = enemyCount;
							}
						}
					}
				}

				// Homing stops if no flag-4 enemy is ahead.
				if (chaseIndex == -1) {
					// no enemy in sight
					clearActionFlags(64);
					return;
				}
				focusTarget = targets[chaseIndex];
			}
		} else if (hasMoveFlag(8)) {
			// Close attack: enemies touching box 0, or whose optional box 2 touches, hurt the
			// player; the rest with flag 2 take 1 damage per frame inside box 3.
			clearActionFlags(8);
			for (int enemyCount = targets.length - 1; enemyCount >= 0; enemyCount--) {
				if (!Collider.overlaps(player, 0, targets[enemyCount], 0, false)
						&& (targets[enemyCount].hitboxes.count <= 2
								|| !Collider.overlaps(player, 0, targets[enemyCount], 2, false))) {
					if (hasFlag(targets[enemyCount], (byte) 2)
							&& Collider.overlaps(player, 3, targets[enemyCount], 0, false)) {
						hitEnemy = targets[enemyCount];
						spawnHitSpark(hitEnemy);
						targets[enemyCount].byteVars[0]--;
						if (!finishEnemyDeath(enemyCount)) {
							addActionFlags(8);
						}
					} else if (targets[enemyCount].byteVars[2] == 4) {
						setDefaultMode(targets[enemyCount]);
					}
				} else if (hurtPlayer() && targets[enemyCount].byteVars[2] == 4) {
					// A successful hit on the player frees a stunned enemy.
					setDefaultMode(targets[enemyCount]);
				}
			}
			// When no surviving enemy is in reach, the attack ends back on the ground.
			if (!hasActionFlag(8)) {
				setPlayerState(2);
			}
		} else {
			for (int enemyCount = targets.length - 1; enemyCount >= 0; enemyCount--) {
				// Without an attack, stunned enemies recover at once.
				if (targets[enemyCount].byteVars[2] == 4) {
					setDefaultMode(targets[enemyCount]);
				}
				if (Collider.overlaps(player, 0, targets[enemyCount], 0, false)) {
					// A stomp counts only when the feet line is at or above the enemy's box-0 top.
					if (hasFlag(targets[enemyCount], (byte) 1)
							&& player.intVars[4] <= (targets[enemyCount].y
									+ targets[enemyCount].hitboxes.getY(0))) {
						// stomp from above
						hitEnemy = targets[enemyCount];
						// Unlike the dash branch, the bounce is not started when the player is
						// already in one of the blocked states.
						if (!hasStateFlag(516096)) {
							setPlayerState(512);
						}

						spawnAt(player.x,
								hitEnemy.y + hitEnemy.hitboxes.getY(0),
								22);

						targets[enemyCount].byteVars[0] -= 9;
						dropStompedEnemy(enemyCount);
					} else {
						// collision with player means damage
						hurtPlayer();
					}
				} else if (targets[enemyCount].hitboxes.count > 2
						&& Collider.overlaps(player, 0, targets[enemyCount], 2, false)) {
					// Enemies with a third box hurt through their box 2 as well.
					hurtPlayer();
				}
			}
		}
	}

	private final void updateHazards() {
		int box = 0;
		// While dashing, each corner of box 2 breaks a type-6 tile and damage is tested against
		// box 2 instead of box 0.
		if (hasMoveFlag(2)) {
			// corners of the player's dash box
			int corners[][] = new int[][] {
					new int[] { leftEdge(player, 2), topEdge(player, 2) },
					new int[] { leftEdge(player, 2), bottomEdge(player, 2) },
					new int[] { rightEdge(player, 2), topEdge(player, 2) },
					new int[] { rightEdge(player, 2), bottomEdge(player, 2) } };

			for (int pointCount = 0; pointCount < corners.length; pointCount++) {
				// Corners are inclusive pixel edges divided by the tile size, so each corner names
				// the tile it lies in.
				int tx = corners[pointCount][0] / physics.tileWidth;
				int ty = corners[pointCount][1] / physics.tileHeight;
				switch (tileAt(tx, ty)) {
				case 6:
					// break the tile
					physics.setTile(-1, tx, ty);
					// The broken tile leaves a type-32 piece at its centre in the trigger layer,
					// which removes it when its animation ends.
					Actor spawnedObject = actors[32].copy();
					spawnedObject.setPosition((tx * physics.tileWidth + (physics.tileWidth >> 1)) << 6,
							(ty * physics.tileHeight + (physics.tileHeight >> 1)) << 6);

					// add object to dynamic actor list
					physics.addActor(0, spawnedObject);
					break;
				}
			}
			box = 2;
		}

		// Tiles with mask 16 hurt the player on contact.
		if (physics.hitsTile(player, box, 16, false)) {
			hurtPlayer();
		}
	}

	// damage the player unless invulnerable
	private final boolean hurtPlayer() {
		// Damage only applies at full vulnerability (40). health counts 6 hits, with the
		// last hit going to the death state.
		if (player.byteVars[4] == 40 && !hasStateFlag(516096)) {
			// From full health the player survives 5 hits; the sixth one kills.
			health--;
			if (health > 0) {
				setPlayerState(8192);
			} else {
				setPlayerState(131072);
			}
			return true;
		}
		return false;
	}

	private final boolean anyEnemyInRange() {
		// True as soon as one enemy with flag 2 overlaps the player's box 3.
		boolean canPerform = false;
		Actor[] enemies = physics.layers[2];
		for (int i = enemies.length - 1; i >= 0; i--) {
			if (hasFlag(enemies[i], (byte) 2)) {
				if (Collider.overlaps(player, 3, enemies[i], 0, false)) {
					canPerform = true;
					break;
				}
			}
		}
		return canPerform;
	}

	// pull all enemies towards the player
	private final void scatterEnemies() {
		Actor[] enemies = physics.layers[2];

		// compute player anchor
		int attrWidth = player.hitboxes.getX(3) + player.hitboxes.getWidth(3);
		// The pull point is the right edge of the player's box 3, a quarter of box 0's height
		// above the player's y.
		int propelX = (player.x + attrWidth) << 6;
		int propelY = (player.y - (player.hitboxes.getHeight(0) >> 2))
				<< 6;
		for (int enemyCount = enemies.length - 1; enemyCount >= 0; enemyCount--) {
			// Types 13 and 14 switch to animation 3 while pulled, and type 14 also leaves an
			// effect 16 in the trigger layer.
			if (enemies[enemyCount].type == 13) {
				enemies[enemyCount].setAnimation(3);
			} else if (enemies[enemyCount].type == 14) {
				enemies[enemyCount].setAnimation(3);
				Actor effect = actors[16].copy();
				effect.setPosition(enemies[enemyCount].posX,
						enemies[enemyCount].posY);
				physics.addActor(0, effect);
			}
			// Slot 7 selects mode 103.
			enemies[enemyCount].byteVars[2] = 7;

			// Each step is 1/12 of the distance, and mode 103 takes 12 steps, so enemies end at
			// the pull point.
			enemies[enemyCount].velX = (propelX - enemies[enemyCount].posX) / 12;
			enemies[enemyCount].velY = (propelY - enemies[enemyCount].posY) / 12;
			enemies[enemyCount].passive = true;
		}
	}

	// throw all enemies away
	private final void resetEnemies() {
		Actor[] enemies = physics.layers[2];

		for (int enemyCount = enemies.length - 1; enemyCount >= 0; enemyCount--) {
			enemies[enemyCount].passive = false;
			// Health 0 means nothing can be left alive; slot 6 makes them spinning debris.
			enemies[enemyCount].byteVars[0] = 0;
			enemies[enemyCount].byteVars[2] = 6;
			// Random speed between 640 and 1280 to the right and up to 1280 upward.
			enemies[enemyCount].velX = Game.random(640, 1280);
			enemies[enemyCount].velY = Game.random(-1280, 0);
			enemies[enemyCount].setAnimation(2, 0);
			enemies[enemyCount].priority = 13;
			// Enemies move to the debris layer, so the enemy layer ends up empty.
			physics.addActor(1, enemies[enemyCount]);
			physics.removeActor(2, enemyCount);
		}
	}

	// knock the enemy away when its health is used up, else stun it
	private final boolean finishEnemyDeath(int enemyIdx) {
		Actor[] enemies = physics.layers[2];
		// Returns true when health is used up, whether the enemy dies or becomes a bouncer.
		if (enemies[enemyIdx].byteVars[0] <= 0) {
			spawnAt(enemies[enemyIdx].x,
					enemies[enemyIdx].y,
					23);
			// A type 8 whose slot 3 is not yet 2 gets a second life as a mode-2 bouncer; any other
			// enemy dies.
			if (enemies[enemyIdx].type != 8 || enemies[enemyIdx]
					.byteVars[3] == 2) {
				if (enemies[enemyIdx].type == 14) {
					Actor effect = actors[16]
							.copy();
					effect.setPosition(enemies[enemyIdx].posX,
							enemies[enemyIdx].posY);
					physics.addActor(0, effect);
				}
				// Slot 6 mode 102 launches it up and right at 512 and -1024.
				enemies[enemyIdx].byteVars[2] = 6;
				enemies[enemyIdx].velX = 512;
				enemies[enemyIdx].velY = -1024;
				enemies[enemyIdx].setAnimation(2, 0);
				enemies[enemyIdx].priority = 13;
				physics.addActor(1, enemies[enemyIdx]);
				physics.removeActor(2, enemyIdx);
			} else {
				setDefaultMode(enemies[enemyIdx]);
			}
			return true;
		} else {
			// Surviving enemies are stunned through slot 4, mode 100, until setDefaultMode frees
			// them.
			enemies[enemyIdx].byteVars[2] = 4;
			enemies[enemyIdx].setAnimation(1);
			return false;
		}
	}

	// stomped enemy drops out of the level when its health is used up
	private final boolean dropStompedEnemy(int enemyIdx) {
		Actor[] enemies = physics.layers[2];
		// Same rules as finishEnemyDeath, but dead enemies drop straight down in mode 101 and
		// survivors are not stunned.
		if (enemies[enemyIdx].byteVars[0] <= 0) {
			if (enemies[enemyIdx].type != 8
					|| enemies[enemyIdx].byteVars[3] == 2) {
				enemies[enemyIdx].byteVars[2] = 5;
				enemies[enemyIdx].velX = 0;
				enemies[enemyIdx].velY = -640;
				enemies[enemyIdx].setAnimation(1, 0);
				enemies[enemyIdx].priority = 13;
				physics.addActor(1, enemies[enemyIdx]);
				physics.removeActor(2, enemyIdx);
			} else {
				setDefaultMode(enemies[enemyIdx]);
			}
			return true;
		}
		return false;
	}

	private static void setDefaultMode(Actor enemy) {
		// Slot 3 holds the default mode; for type 8 it is replaced by 2 so that it becomes a
		// bouncer.
		enemy.byteVars[2] = 3;
		switch (enemy.type) {
		case 8:
			enemy.byteVars[3] = 2;
			enemy.setAnimation(1, 0);
			break;

		default:
			enemy.setAnimation(0, 0);
			break;
		}
	}

	// let the health meter follow the remaining health
	private final void updateMeter() {
		// The target width is proportional to health. With a 60-pixel bar at health 3 it is 30.
		// The meter closes half the gap per frame, moving at least 1 pixel.
		int targetScale = hudSprites.getWidth(1)
				* health / 6;
		// From 60 toward 30 the widths run 60, 45, 38, 34, 32, 31, 30.
		if (meterScale > targetScale) {
			int diff = meterScale - targetScale;
			diff >>= 1;
			meterScale -= Math.max(diff, 1);
		} else if (meterScale < targetScale) {
			int diff = targetScale - meterScale;
			diff >>= 1;
			meterScale += Math.max(diff, 1);
		}
	}

	// horizontal speed that keeps the actor inside the left border of the view
	private final int computeSnap(Actor targetActor) {
		// Tests the box-0 left edge after this frame's move against the view's left edge, both in
		// 1/64 pixels.
		if (((targetActor.posX + targetActor.velX) + (targetActor.hitboxes
				.getX(0) << 6
				)) < (viewport.scrollX << 6)) {
			// Returns the speed that puts the box-0 left edge exactly on scrollX: with scrollX
			// 100, box x 4 and posX 6000 it gives 6144 - 6000 = 144.
			return (viewport.scrollX - targetActor.hitboxes
					.getX(0) << 6) - targetActor.posX;
		}
		return 0;
	}

	// clamp to the bottom of the view
	private final boolean clampPlayerToViewBottom() {
		// When the bounds top passes the view bottom, the player is clamped there and true is
		// returned.
		if ((player.y + player.boundsY) > (viewport.scrollY + viewport.viewHeight)) {
			player.setPosition(player.posX,
					(viewport.scrollY + viewport.viewHeight
							- player.boundsY) << 6);
			return true;
		}
		return false;
	}

	// determine whether an actor has left the playing area
	private final boolean isOutOfView(Actor target) {
		// Only left, top and bottom exits count; actors to the right are still ahead of the camera
		// and stay.
		if (!((target.x + target.boundsX
				+ target.getBoundsWidth() < viewport.scrollX)
				|| (target.y + target.boundsY
						+ target.getBoundsHeight() < 0
						|| target.y + target.boundsY
						> physics.mapPixelHeight)))
		{
			return false;
		}
		return true;
	}

	private final boolean isNearView(Actor target) {
		// True when box 0 lies within one screen width from the view's left edge.
		if (!(target.x + target.hitboxes.getX(0)
				+ target.hitboxes.getWidth(0) <= viewport.scrollX + SCREEN_WIDTH
				&& target.x + target.hitboxes.getX(0) >= viewport.scrollX)) {
			return false;
		}
		return true;
	}

	private final boolean isInView(Actor target) {
		// Same test as isNearView, but against the viewport's own width.
		if (!(target.x + target.hitboxes.getX(0)
				+ target.hitboxes.getWidth(0) <= viewport.scrollX + viewport.viewWidth
				&& target.x + target.hitboxes.getX(0) >= viewport.scrollX)) {
			return false;
		}
		return true;
	}

	private static boolean hasFlag(Actor actor, byte flag) {
		// Reads an enemy's hit flags in byteVars[1]: 1 stomp, 2 close attack, 4 dash.
		if ((actor.byteVars[1] & flag) != 0) {
			return true;
		}
		return false;
	}

	private final boolean hasStateFlag(int attr) {
		// True if the current state bit is one of those in the mask.
		if ((player.intVars[0] & attr) != 0) {
			return true;
		}
		return false;
	}

	private final void setActionFlags(int attr) {
		// The set methods replace the whole mask, while add and clear change only the given bits.
		player.intVars[1] = attr;
	}

	private final void addActionFlags(int attr) {
		player.intVars[1] |= attr;
	}

	private final void clearActionFlags(int attr) {
		player.intVars[1] &= ~attr;
	}

	private final boolean hasActionFlag(int attr) {
		if ((player.intVars[1] & attr) != 0) {
			return true;
		}
		return false;
	}

	private final void setMoveFlags(int attr) {
		player.intVars[2] = attr;
	}

	private final void addMoveFlags(int moveAttr) {
		player.intVars[2] |= moveAttr;
	}

	private final void clearMoveFlags(int moveAttr) {
		player.intVars[2] &= ~moveAttr;
	}

	private final boolean hasMoveFlag(int attr) {
		if ((player.intVars[2] & attr) != 0) {
			return true;
		}
		return false;
	}

	private final boolean hasAbility(int mask) {
		// With abilityCount 2 the mask is 3, so abilities 1 and 2 pass and 4 and 8 fail.
		if ((player.intVars[3] & mask) != 0) {
			return true;
		}
		return false;
	}

	// spawn a hit spark somewhere on the enemy every second frame
	private final void spawnHitSpark(Actor curEnemy) {
		// Sparks appear every other frame at a random point inside the enemy's box 0.
		if ((Game.frameCount % 2) == 0) {
			spawnAt(curEnemy.x + curEnemy.hitboxes.getX(0)
					+ Game.random(0,
							curEnemy.hitboxes.getWidth(0)),
					curEnemy.y
					+ curEnemy.hitboxes.getY(0)
					+ Game.random(0,
							curEnemy.hitboxes.getHeight(0)),
					21);
		}
	}

	// spawn an animation at the given pixel position
	private final void spawnAt(int x, int y, int typeId) {
		// The type must have a template in actors; positions are given in pixels.
		Actor spawnedObject = actors[typeId].copy();

		spawnedObject.setPosition(x << 6, y << 6);

		// Every spawnAt object goes to the effect layer, whatever its group.
		physics.addActor(6, spawnedObject);
	}

	// logic for each animation object
	private final void updateEffects() {
		Actor[] effects = physics.layers[6];
		// Walked from the end so removals do not skip effects.
		for (int effectCount = effects.length - 1; effectCount >= 0; effectCount--) {
			// run object logic
			if (this.updateEffect(effects[effectCount])) {
				physics.removeActor(6, effectCount);
			}
		}
	}

	private final boolean updateEffect(Actor curEffect) {
		boolean remove = false;
		switch (curEffect.type) {
		// The ground spark is replaced by effect 20 while the player is inside a type-30 region;
		// the case then falls through to follow the player.
		case 19:
			if (hasMoveFlag(32)) {
				remove = true;
				spawnAt((player.x + player.hitboxes.getX(0)),
						(player.y + player.hitboxes.getY(0)
								+ player.hitboxes.getHeight(0)),
						20);
			}
			// falls through
		case 20:
			// snap to player
			if (hasStateFlag(2)) {
				// While the player stays in state 2, the effect follows the box-0 bottom left
				// corner; otherwise it plays out and is removed.
				curEffect.loop();
				curEffect.setPosition((player.x + player.hitboxes.getX(0)) << 6,
						((player.y + player.hitboxes.getY(0)
								+ player.hitboxes.getHeight(0)) << 6));
			} else if (curEffect.animate()) {
				remove = true;
			}
			break;
		// One-shot effects are removed when their animation ends.
		case 21:
		case 22:
		case 23:
		case 24:
			if (curEffect.animate()) {
				remove = true;
			}
			break;
		case 25:
			// Alternates frames 0 and 1 and is removed once its counter reaches 4.
			curEffect.setAnimation(0, Game.frameCount % 2);
			curEffect.counter++;
			if (curEffect.counter >= 4) {
				remove = true;
			}
			break;
		case 26:
			// Shown only while the player's box-2 top is below the top of the last tile row, and
			// kept on that row.
			if ((player.y
					+ player.hitboxes.getY(2)) > (physics.mapPixelHeight - physics.tileHeight)) {
				curEffect.visible = true;
			} else {
				curEffect.visible = false;
			}
			// snap to player
			if (hasStateFlag(2)) {
				curEffect.loop();
				curEffect.setPosition((player.x + player.hitboxes.getX(0)) << 6,
						((physics.mapPixelHeight - physics.tileHeight) << 6));
			} else if (curEffect.animate()) {
				remove = true;
			}
			break;
		}
		return remove;
	}

	// update scrolling position
	private final void updateCamera() {
		// scrolling enabled
		if (scrollingMap) {
			int dx;
			// Target x is the player x plus half the visible width minus a quarter screen, which
			// keeps the player left of centre.
			int px = (player.x + (viewport.visibleWidth >> 1)) - (SCREEN_WIDTH >> 2);
			// The camera only moves right: it follows when the target is at or past the current
			// centre, and never during respawn.
			if (px >= viewport.getCenterX() && !hasStateFlag(262144)) {
				// Each frame closes half the gap, so centre 200 and target 240 give 220.
				dx = viewport.getCenterX() + (px - viewport.getCenterX() >> 1);
			} else {
				dx = viewport.getCenterX();
			}
			// Vertical following also closes half the gap each frame.
			int dy = viewport.getCenterY() + (player.y - viewport.getCenterY() >> 1);

			viewport.centerOn(dx, dy);

			// The unary minus binds first, so the offsets cycle 0, -4, -8 pixels.
			if (shakeScreen) {
				// screen shake
				viewport.scrollBy(0, -Game.frameCount % 3 * 4);
			}
		} else {
			// Without scrolling the view keeps its x and asks for the map bottom.
			viewport.centerOn(viewport.getCenterX(), physics.mapPixelHeight);
		}
	}

	// tile at the given tile coordinates, -1 outside the map
	private final int tileAt(int x, int y) {
		// Returns -1 outside the map so broken-tile checks at the edges do nothing.
		if (!((x < 0 || x >= physics.mapTilesWide) || (y < 0 || y >= physics.mapTilesHigh))) {
			return physics.getTile(x, y);
		}

		return -1;
	}

	// hitbox edges in pixels
	private static int leftEdge(Actor actor, int attrIdx) {
		return actor.x + actor.hitboxes.getX(attrIdx);
	}

	/**
	 * Right and bottom edges are inclusive, hence the -1.
	 */
	private static int rightEdge(Actor actor, int attrIdx) {
		return actor.x + actor.hitboxes.getX(attrIdx)
				+ actor.hitboxes.getWidth(attrIdx)
				- 1;
	}

	private static int topEdge(Actor actor, int attrIdx) {
		return actor.y + actor.hitboxes.getY(attrIdx);
	}

	private static int bottomEdge(Actor actor, int attrIdx) {
		return actor.y + actor.hitboxes.getY(attrIdx)
				+ actor.hitboxes.getHeight(attrIdx)
				- 1;
	}

	public final void paint(Graphics g) {
		// The world and HUD are drawn over a full black fill.
		Device.fillArea(g, 0xff000000);

		physics.paint(g);
		drawHud(g);

		// Overlays are drawn turned with CURRENT_RANK so they match the screen orientation.
		if (gameState == 1) {
			// pause overlay
			overlaySprites.draw(g, 0, Game.viewX, Game.viewY, Game.viewWidth,
					Game.viewHeight, CURRENT_RANK, Graphics.HCENTER | Graphics.VCENTER);
			overlaySprites.draw(g, 1, Game.viewX, Game.viewY, Game.viewWidth,
					Game.viewHeight, CURRENT_RANK, Graphics.BOTTOM | Graphics.RIGHT);
		} else if (gameState == 2) {
			// draw exit popup
			overlaySprites.draw(g, 2, Game.viewX, Game.viewY, Game.viewWidth,
					Game.viewHeight, CURRENT_RANK, Graphics.BOTTOM | Graphics.LEFT);
			overlaySprites.draw(g, 3, Game.viewX, Game.viewY, Game.viewWidth,
					Game.viewHeight, CURRENT_RANK, Graphics.BOTTOM | Graphics.RIGHT);

			// The menu is drawn over the popup only while it exists.
			if (Device.menuItems != null) {
				Device.renderMenu(g);
			}
		}
	}

	// draw health meter, lives and coins, rotated with the screen
	private final void drawHud(Graphics g) {
		int clientLeft;
		int clientTop;
		// The slide is advanced during painting, so its speed follows the paint rate rather than
		// mainLoop.
		switch (curHUDState) {
		case 0:
			hudOffset = 0;
			break;
		case 1: // appearing
			hudOffset += 2;
			if (hudOffset == 0) {
				curHUDState = 0;
			}
			break;
		case 2: // disappearing
			hudOffset -= 2;
			if (hudOffset == -hudSprites
					.getHeight(0)) {
				curHUDState = 3;
			}
			break;
		case 3:
			// While hidden, nothing of the HUD is drawn.
			return;
		}

		// The offset moves the HUD off the screen edge it is attached to.
		int hudOffsetPadding = 4 + hudOffset;

		// Each orientation anchors the HUD to a different screen edge and mirrors the offsets, so
		// the frame, meter, lives and two coin digits keep the same layout after the turn.
		switch (CURRENT_RANK) {
		// Orientation 5 attaches the HUD to the right edge.
		case 5:
			clientLeft = Game.viewX + Game.viewWidth - hudOffsetPadding;
			clientTop = Game.viewY + 4;
			hudSprites.draw(g, 0, clientLeft
					- hudSprites.getHeight(0), clientTop, CURRENT_RANK);

			// health meter
			Game.drawRegion(g, hudSprites.getImage(1), 0, 0, meterScale, hudSprites.getHeight(1),
					clientLeft - hudSprites.getHeight(1) - 2,
					clientTop + hudSprites.getWidth(0) - hudSprites.getWidth(1), CURRENT_RANK);

			// Coins are drawn as two separate digits, tens and ones, which works because coins
			// stay below 100.
			Game.drawNumber(g, digitFont, '0', 0, String.valueOf(Math.max(playerLives, 0)), clientLeft - 13 - 13,
					clientTop + 42, 10,
					13, Graphics.HCENTER | Graphics.VCENTER, CURRENT_RANK);
			Game.drawNumber(g, digitFont, '0', 0, String.valueOf(playerCoins / 10), clientLeft - 13 - 13,
					clientTop + 81, 10,
					13, Graphics.HCENTER | Graphics.VCENTER, CURRENT_RANK);
			Game.drawNumber(g, digitFont, '0', 0, String.valueOf(playerCoins % 10), clientLeft - 13 - 13,
					clientTop + 94, 10,
					13, Graphics.HCENTER | Graphics.VCENTER, CURRENT_RANK);
			break;
		// Orientation 6 attaches the HUD to the left edge, with items listed upward from the
		// bottom.
		case 6:
			clientLeft = Game.viewX + hudOffsetPadding;
			clientTop = Game.viewY + Game.viewHeight - 4;
			hudSprites.draw(g, 0,
					clientLeft,
					clientTop
					- hudSprites.getWidth(0),
					CURRENT_RANK);

			// health meter
			Game.drawRegion(g, hudSprites.getImage(1), 0, 0, meterScale, hudSprites.getHeight(1),
					clientLeft + 2,
					clientTop - hudSprites.getWidth(0) + hudSprites.getWidth(1) - meterScale, CURRENT_RANK);

			Game.drawNumber(g, digitFont, '0', 0, String.valueOf(Math.max(playerLives, 0)), clientLeft + 13,
					clientTop - 42 - 10, 10,
					13, Graphics.HCENTER | Graphics.VCENTER, CURRENT_RANK);
			Game.drawNumber(g, digitFont, '0', 0, String.valueOf(playerCoins / 10), clientLeft + 13,
					clientTop - 81 - 10, 10,
					13, Graphics.HCENTER | Graphics.VCENTER, CURRENT_RANK);
			Game.drawNumber(g, digitFont, '0', 0, String.valueOf(playerCoins % 10), clientLeft + 13,
					clientTop - 94 - 10, 10,
					13, Graphics.HCENTER | Graphics.VCENTER, CURRENT_RANK);
			break;
		// Orientation 3 attaches the HUD to the bottom right, with positions counted leftward.
		case 3:
			clientLeft = Game.viewX
					+ Game.viewWidth - 4;
			clientTop = Game.viewY
					+ Game.viewHeight
					- hudOffsetPadding;
			hudSprites.draw(g, 0,
					clientLeft - hudSprites.getWidth(0),
					clientTop - hudSprites.getHeight(0), CURRENT_RANK);

			// health meter
			Game.drawRegion(g, hudSprites.getImage(1), 0, 0, meterScale,
					hudSprites.getHeight(1), clientLeft - hudSprites.getWidth(0)
					+ hudSprites.getWidth(1) - meterScale,
					clientTop - hudSprites.getHeight(1) - 2,
					CURRENT_RANK);

			Game.drawNumber(g, digitFont, '0', 0, String.valueOf(Math.max(playerLives, 0)), clientLeft - 42 - 10,
					clientTop - 13 - 13, 10,
					13, Graphics.HCENTER | Graphics.VCENTER, CURRENT_RANK);
			Game.drawNumber(g, digitFont, '0', 0, String.valueOf(playerCoins / 10), clientLeft - 81 - 10,
					clientTop - 13 - 13, 10,
					13, Graphics.HCENTER | Graphics.VCENTER, CURRENT_RANK);
			Game.drawNumber(g, digitFont, '0', 0, String.valueOf(playerCoins % 10), clientLeft - 94 - 10,
					clientTop - 13 - 13, 10,
					13, Graphics.HCENTER | Graphics.VCENTER, CURRENT_RANK);
			break;
		// Orientation 0 draws unturned at the top left, so no orientation argument is passed.
		case 0:
			clientLeft = Game.viewX + 4;
			clientTop = Game.viewY
					+ hudOffsetPadding;

			hudSprites.draw(g, 0, clientLeft, clientTop,
					CURRENT_RANK);

			// health meter
			Game.drawRegion(g, hudSprites.getImage(1), 0, 0, meterScale, hudSprites.getHeight(1),
					clientLeft + hudSprites.getWidth(0)
					- hudSprites.getWidth(1), clientTop + 2);

			Game.drawNumber(g, digitFont, '0', 0, String.valueOf(Math.max(playerLives, 0)), clientLeft + 42,
					clientTop + 13, 10,
					13, Graphics.HCENTER | Graphics.VCENTER);
			Game.drawNumber(g, digitFont, '0', 0, String.valueOf(playerCoins / 10), clientLeft + 81,
					clientTop + 13, 10,
					13, Graphics.HCENTER | Graphics.VCENTER);
			Game.drawNumber(g, digitFont, '0', 0, String.valueOf(playerCoins % 10), clientLeft + 94,
					clientTop + 13, 10,
					13, Graphics.HCENTER | Graphics.VCENTER);
			break;
		}
	}

	// simple sort
	private static short[][] sortByColumn(short[][] list, int column) {
		// Bubble sort in place on one column; the strict comparison keeps rows with equal keys in
		// their original order.
		short[] tmp;
		int i;

		for (int round = 0; round < list.length - 1; round++) {
			for (i = 0; i < list.length - round - 1; i++) {
				if (list[i][column] > list[i + 1][column]) {
					tmp = list[i];
					list[i] = list[i + 1];
					list[i + 1] = tmp;
				}
			}
		}
		// The same array is returned and sorted in place.
		return list;
	}

	/**
	 * Pauses when the screen is hidden; an open menu is left as it is.
	 */
	public final void hideNotify() {
		// pause when the screen gets hidden
		if (gameState == 0) {
			gameState = 1;
		}
	}

	/**
	 * Does not resume, so the player must press the pause key after the screen returns.
	 */
	public final void showNotify() {
	}
}
