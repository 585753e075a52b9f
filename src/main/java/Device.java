/*
 * Acts as the game's full-screen canvas and fixed-rate driver. Input callbacks fold keys and
 * pointer contact into bitmasks, and snapshotInput copies them once per frame for the
 * wasPressed-style queries. mainLoop then applies any pending scene change, updates the current
 * Screen, repaints and sleeps out the rest of the frame. Scene and step changes happen in two
 * phases: requestScene or requestTransition starts a covering transition, applyPendingScene acts
 * only after paint has finished it, and then a revealing transition starts. A second thread
 * animates a loading bar while the loading flag is set. A small settings record lives in savedInts
 * and savedBytes, and enterMenu, updateMenu and renderMenu run a menu whose sections are drawn as
 * a rotating ring of icons.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Screen like the scenes it drives, and Runnable for the loading-bar thread.
 */
public final class Device extends FullCanvas implements Screen, Runnable {
   /**
    * Persisted record of two ints followed by eight bytes, a 16-byte record; saveSavedData writes
    * them and loadSavedData reads them in that same order.
    */
   private static int[] savedInts = new int[2];
   public static short[] shortBuffer = new short[0];
   private static byte[] savedBytes = new byte[8];
   public static String[] stringBuffer = new String[0];
   /**
    * Bits set by the event-thread handlers. Held bits stay set until release; press and release
    * bits gather until the next snapshotInput clears them.
    */
   private static int heldKeys = 0;
   private static int pressedKeys = 0;
   private static int releasedKeys = 0;
   private static boolean pointerDragged = false;
   private static int pointerX;
   private static int pointerY;
   /**
    * Copies taken by snapshotInput at the start of each frame. Every query method reads only
    * these, so all updates within one frame see the same input.
    */
   private static int lastHeldKeys = 0;
   private static int lastPressedKeys = 0;
   private static int lastReleasedKeys = 0;
   /**
    * Set by startGame. snapshotInput locks on it and startLoading uses it to start the loading
    * thread and repaint, so it must be assigned before either of them runs.
    */
   public static Device instance;
   private static Screen currentScene = null;
   private static int frameCounter = 0;
   private static boolean firstRun = true;
   /**
    * Cleared by paint while a covering transition runs, which stops the old scene from drawing;
    * applyPendingScene sets it again for the next scene.
    */
   public static boolean needsRepaint = true;
   /**
    * Step counts indexed by transitionType 0 to 6. A larger count makes that effect last more
    * frames, at one step per paint.
    */
   private static final byte[] transitionSpeeds = new byte[]{8, 10, 10, 8, 8, 16, 16};
   private static boolean scenePending = false;
   private static boolean transitionPending = false;
   private static int nextSceneId = 0;
   private static int transitionArg = 0;
   private static boolean randomTransition = false;
   private static boolean transitioning = false;
   /**
    * Values 0 to 6 select a paint effect; setTransitionType turns -2 into a random type for each
    * transition. Any value that paint does not handle ends the transition on its first frame.
    */
   private static int transitionType = 2;
   /**
    * 0 reveals the scene by shrinking the cover, and 1 covers it by growing the cover.
    */
   private static int transitionDirection;
   private static int transitionSteps = 16;
   private static int transitionStep = 1;
   private static int transitionColor = 0xff000000;
   private static int transitionProgress;
   /**
    * While true, mainLoop neither updates the scene nor reads input, and paint draws only the bar.
    * Paint clears it once loadProgress reaches 100, which also ends the loading thread.
    */
   private static boolean loading = false;
   private static int loadProgress = 0;
   // Item id that opens each menu section, indexed by section
   private static byte[] menuIds = new byte[]{-1, 0, 7, -2};
   public static byte[][] menuItems;
   /**
    * Section that enterMenu opened with. Backing out of it returns -2 instead of moving to a
    * parent section.
    */
   private static byte startSection;
   private static int menuX;
   private static int menuY;
   private static int centerX;
   private static int centerY;
   private static int menuLayout;
   private static SpriteSet itemSprites;
   private static SpriteSet cursorSprites;
   private static int randomStart;
   private static Image background;
   private static SpriteSet backgroundSprites;
   private static Actor mainSprite;
   /**
    * Layout of mainSprite's variable arrays: one state byte, and five ints holding the step timer,
    * orbit radius, pivot x and y, and orbit angle.
    */
   private static byte stateSlots = 1;
   private static byte stateIndex = 0;
   private static int varSlots = 5;
   private static int moveTimerIndex = 0;
   private static int orbitRadiusIndex = 1;
   private static int posXIndex = 2;
   private static int posYIndex = 3;
   private static int angleIndex = 4;
   /**
    * Walking moves the sprite in a straight line, and rotating swings it around a pivot. The same
    * values serve as the animation ids passed to setAnimation.
    */
   private static byte stateWalk = 0;
   private static byte stateRotate = 1;
   private static byte walkSpeed = 2;
   private static byte orbitSpeed = 9;
   private static Menu menu = null;
   private static byte currentSection;
   private static byte currentItem;
   private static byte targetSection;
   private static byte targetItem;
   /**
    * Menu phase: 0 idle (ring or title icon), 1 and 2 text pages, 3 ring expanding, 4 ring
    * collapsing before a section change.
    */
   public static byte mode = 0;
   public static byte screenState = 0;
   /**
    * Set by actions that change saved settings, so the record is written once when the player
    * backs out rather than on every change.
    */
   private static boolean menuDirty = false;
   // Angles are degrees scaled by 64, so 23040 is a full turn
   private static int ringOffset = 17280;
   /**
    * Current ring angle in the same units, kept within 0 to 23039. ringOffset is added when
    * drawing, so the item whose angle equals ringRotation is drawn at ringOffset.
    */
   private static int ringRotation = 0;
   /**
    * Horizontal and vertical ring radii. At 0 every item collapses onto the centre; mode 3 eases
    * them out to -3200 and 3200.
    */
   private static int slideX = 0;
   private static int slideY = 0;
   /**
    * Frames counted in mode 4 after the ring has fully collapsed.
    */
   private static byte settleCounter;

   /**
    * Zeroes the record, then sets the defaults of 2 for byte 0 and 1 for byte 1. The menu actions
    * write 0 to 3 into byte 0 and 0 or 1 into byte 1.
    */
   private static void resetSavedData() {
      for(int index = 0; index < savedInts.length; ++index) {
         savedInts[index] = 0;
      }

      for(int index = 0; index < savedBytes.length; ++index) {
         savedBytes[index] = 0;
      }

      setSavedByte(0, 2);
      setSavedByte(1, 1);
   }

   /**
    * Returns false when there is no record or the record is too short, because DataInputStream
    * throws EOFException, an IOException, on a short read. Values read before the failure stay in
    * the arrays until resetSavedData overwrites them.
    */
   private static boolean loadSavedData() {
      byte[] data;
      if((data = Game.loadRecord()) == null) {
         return false;
      } else {
         try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));

            int index;
            for(index = 0; index < savedInts.length; ++index) {
               savedInts[index] = input.readInt();
            }

            for(index = 0; index < savedBytes.length; ++index) {
               savedBytes[index] = input.readByte();
            }

            input.close();
            return true;
         } catch (IOException ex) {
            return false;
         }
      }
   }

   /**
    * Serializes the arrays in the order loadSavedData reads them and hands the bytes to
    * Game.saveRecord. If writing throws, nothing is saved and no error is reported.
    */
   private static void saveSavedData() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);

      try {
         int index;
         for(index = 0; index < savedInts.length; ++index) {
            output.writeInt(savedInts[index]);
         }

         for(index = 0; index < savedBytes.length; ++index) {
            output.writeByte(savedBytes[index]);
         }

         output.close();
         byte[] data = bytes.toByteArray();
         bytes.close();
         Game.saveRecord(data);
      } catch (IOException ex) {
      }

   }

   /**
    * Loads the record; if that fails, it writes the defaults back at once so that a record exists
    * for the next load.
    */
   private static void initSavedData() {
      if(!loadSavedData()) {
         resetSavedData();
         saveSavedData();
      }

   }

   private static void flushSavedData() {
      saveSavedData();
   }

   /**
    * The accessors do no range check. Indexes must stay below 2 for ints and below 8 for bytes, or
    * an ArrayIndexOutOfBoundsException is thrown.
    */
   private static int getSavedInt(int index) {
      return savedInts[index];
   }

   private static void setSavedInt(int index, int value) {
      savedInts[index] = value;
   }

   private static byte getSavedByte(int index) {
      return savedBytes[index];
   }

   /**
    * Only the low eight bits of value are kept.
    */
   private static void setSavedByte(int index, int value) {
      savedBytes[index] = (byte)value;
   }

   /**
    * Maps each key code to its own bit: digits 0 to 9 take bits 0 to 9, pound and star take bits
    * 10 and 11, and the negative codes take bits 12 to 22. Bit 23 is left for the pointer. Unknown
    * codes give 0 and are ignored; for example, -5 maps to 262144, which is bit 18.
    */
   private static final int keyToMask(int keyCode) {
      switch(keyCode) {
      case -50:
         return 4194304;
      case -11:
         return 1048576;
      case -10:
         return 524288;
      case -8:
         return 2097152;
      case -7:
         return 131072;
      case -6:
         return 65536;
      case -5:
         return 262144;
      case -4:
         return 32768;
      case -3:
         return 16384;
      case -2:
         return 8192;
      case -1:
         return 4096;
      case KEY_POUND:
         return 1024;
      case KEY_STAR:
         return 2048;
      case KEY_NUM0:
         return 1;
      case KEY_NUM1:
         return 2;
      case KEY_NUM2:
         return 4;
      case KEY_NUM3:
         return 8;
      case KEY_NUM4:
         return 16;
      case KEY_NUM5:
         return 32;
      case KEY_NUM6:
         return 64;
      case KEY_NUM7:
         return 128;
      case KEY_NUM8:
         return 256;
      case KEY_NUM9:
         return 512;
      default:
         return 0;
      }
   }

   /**
    * Sets the key's bit in both the press mask and the held mask, so a press is reported even if
    * the key is released before the next snapshot.
    */
   public final synchronized void keyPressed(int keyCode) {
      int mask = keyToMask(keyCode);
      pressedKeys |= mask;
      heldKeys |= mask;
   }

   /**
    * Releasing clears the held bit and records a release bit; the press bit already gathered is
    * kept.
    */
   public final synchronized void keyReleased(int keyCode) {
      int mask = keyToMask(keyCode);
      releasedKeys |= mask;
      heldKeys &= ~mask;
   }

   /**
    * Pointer contact uses bit 23 (8388608) the same way keys use theirs, so taps work with the
    * same queries. The position is kept for the scene.
    */
   public final synchronized void pointerPressed(int x, int y) {
      pressedKeys |= 8388608;
      heldKeys |= 8388608;
      pointerDragged = false;
      pointerX = x;
      pointerY = y;
   }

   public final synchronized void pointerReleased(int x, int y) {
      releasedKeys |= 8388608;
      heldKeys &= ~8388608;
      pointerDragged = false;
      pointerX = x;
      pointerY = y;
   }

   /**
    * Only updates the position and the drag flag; a drag sets no bit.
    */
   public final void pointerDragged(int x, int y) {
      pointerDragged = true;
      pointerX = x;
      pointerY = y;
   }

   /**
    * Press and release bits collect between frames, so a tap that starts and ends within one frame
    * is still seen. Held bits persist. The key handlers run on the event thread, so the copy and
    * the clear are made under their lock and no bit set between them is lost.
    */
   private static final void snapshotInput() {
      synchronized(instance) {
         lastPressedKeys = pressedKeys;
         lastHeldKeys = heldKeys;
         lastReleasedKeys = releasedKeys;
         pressedKeys = 0;
         releasedKeys = 0;
      }
   }

   /**
    * Drops all input, including keys still physically held, so nothing carries over from a loading
    * screen, a transition or a return to the foreground.
    */
   private static final void clearInput() {
      pressedKeys = 0;
      heldKeys = 0;
      releasedKeys = 0;
      pointerDragged = false;
      lastPressedKeys = 0;
      lastHeldKeys = 0;
      lastReleasedKeys = 0;
   }

   public static final boolean wasPressed(int mask) {
      if((lastPressedKeys & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static final boolean wasReleased(int mask) {
      if((lastReleasedKeys & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   public static final boolean isHeld(int mask) {
      if((lastHeldKeys & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True for a bit pressed or held this frame. A tap that begins and ends within one frame has no
    * held bit but still counts through its press bit.
    */
   public static final boolean wasActive(int mask) {
      if(((lastPressedKeys | lastHeldKeys) & mask) != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Fills only the view rectangle, not the letterbox margins around it.
    */
   public static final void fillArea(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(Game.viewX, Game.viewY, Game.viewWidth, Game.viewHeight);
   }

   private static void clipToScreen(Graphics graphics) {
      graphics.setClip(Game.viewX, Game.viewY, Game.viewWidth, Game.viewHeight);
   }

   private static int getFrameCount() {
      return frameCounter;
   }

   /**
    * Construction only registers the instance and queues scene 1; nothing is shown until mainLoop
    * runs.
    */
   public Device() {
      this.startGame();
   }

   /**
    * Runs only while firstRun is true, and enterMenu clears that flag, so the assets load once per
    * run. Saved int 0 is incremented and written each time this block runs. The pak ranges run
    * from 5 to 100 without gaps, and paint ends loading only when the bar reaches 100.
    */
   private static void loadInitialAssets() {
      if(firstRun) {
         initSavedData();
         setSavedInt(0, getSavedInt(0) + 1);
         saveSavedData();
         Game.closePak();
         startLoading();
         Game.loadPak("/config.pak", 0, 5, 10);
         Game.loadPak("/gameconfig", 1, 10, 20);
         Game.loadPak("/img.pak", 0, 20, 70);
         Game.loadPak("/menu.pak", 0, 70, 80);
         Game.loadPak("/else.pak", 0, 80, 90);
         Game.loadPak("/scripts.pak", 0, 90, 100);
      }

   }

   /**
    * Screen size only grows, so a later smaller report keeps the larger area, and the view is
    * centred in it. For a 240-pixel-wide screen and a 176-pixel view, viewX is (240 - 176) >> 1 =
    * 32.
    */
   public final synchronized void sizeChanged(int width, int height) {
      Game.screenWidth = Math.max(Game.screenWidth, width);
      Game.screenHeight = Math.max(Game.screenHeight, height);
      Game.viewX = Game.screenWidth - Game.viewWidth >> 1;
      Game.viewY = Game.screenHeight - Game.viewHeight >> 1;
   }

   public final void onStep(int step) {
   }

   public final void startGame() {
      instance = this;
      requestScene(1);
   }

   /**
    * Each frame applies any pending scene change, takes or discards input, updates the scene
    * unless it is loading or being covered, repaints when needed, and sleeps the rest of
    * Game.frameDelay. Any exception ends the loop silently.
    */
   public final void mainLoop() {
      Display.getDisplay(Game.midlet).setCurrent(this);
      this.sizeChanged(this.getWidth(), this.getHeight());

      try {
         while(!Game.quit) {
            long frameStart = System.currentTimeMillis();
            applyPendingScene();
            // Input is discarded during loading and transitions, so keys pressed then do not act
            // on the next scene.
            if(!transitioning && !loading) {
               snapshotInput();
            } else {
               clearInput();
            }

            // The scene is frozen while it is being covered, but it keeps updating while the next
            // one is revealed.
            if(!transitioning || transitionDirection != 1) {
               if(!loading) {
                  currentScene.mainLoop();
               }
            }

            if(needsRepaint || transitioning) {
               this.repaint();
               this.serviceRepaints();
            }

            ++frameCounter;
            long elapsed;
            // With frameDelay 66 and a 20 ms frame the thread sleeps 46 ms; a frame that overruns
            // only yields.
            if((elapsed = System.currentTimeMillis() - frameStart) < Game.frameDelay) {
               Thread.sleep(Game.frameDelay - elapsed);
            } else {
               Thread.yield();
            }
         }

      } catch (Exception ex) {
      }
   }

   /**
    * -2 means pick a random type for each transition; beginTransition makes the pick.
    */
   public static final void setTransitionType(int type) {
      randomTransition = type == -2;
      transitionType = type;
   }

   /**
    * Acts only once the covering transition has finished. A scene change drops the menu data,
    * resets the frame delay to 66 and builds the new scene. Ids other than 1, 2, 4 and 6 save the
    * record and stop the game instead; transitioning is set so that input stays cleared. A pending
    * step calls onStep and then startGame on the same scene.
    */
   private static final void applyPendingScene() {
      if(!transitioning) {
         if(scenePending) {
            unloadMenu();
            scenePending = false;
            currentScene = null;
            Game.frameDelay = 66;
            needsRepaint = true;
            // Scene 1 is built without the pak files; every other id first makes sure they are
            // loaded.
            if(nextSceneId != 1) {
               loadInitialAssets();
            }

            switch(nextSceneId) {
            case 1:
               currentScene = new PlayScene();
               break;
            case 2:
               currentScene = new MenuScene();
               break;
            case 4:
               break;
            case 6:
               currentScene = new GameEngine();
               break;
            default:
               flushSavedData();
               Game.quit = true;
               transitioning = true;
               return;
            }

            beginTransition(0);
         } else {
            if(transitionPending) {
               transitionPending = false;
               Game.frameDelay = 66;
               needsRepaint = true;
               currentScene.onStep(transitionArg);
               currentScene.startGame();
               beginTransition(0);
            }

         }
      }
   }

   /**
    * When there is no current scene, as at start-up, the change is applied on the next frame
    * without a covering transition.
    */
   public static final void requestScene(int sceneId) {
      scenePending = true;
      nextSceneId = sceneId;
      if(currentScene != null) {
         beginTransition(1);
      }

   }

   public static final void requestTransition(int arg) {
      transitionPending = true;
      transitionArg = arg;
      beginTransition(1);
   }

   /**
    * Resets progress and picks the step count for the type. For type -1 the previous step count is
    * kept.
    */
   private static final void beginTransition(int direction) {
      transitionDirection = direction;
      transitioning = true;
      transitionProgress = 0;
      if(randomTransition) {
         transitionType = Game.random(0, 6);
      }

      if(transitionType != -1) {
         transitionSteps = transitionSpeeds[transitionType];
      }

   }

   /**
    * Resets the bar, starts the thread that animates it, and forces one paint at once so the bar
    * shows before the caller begins blocking loads.
    */
   public static void startLoading() {
      Game.loadTarget = 0;
      loadProgress = 0;
      loading = true;
      (new Thread(instance)).start();
      instance.repaint();
      instance.serviceRepaints();
   }

   public static void setLoadTarget(int target) {
      Game.loadTarget = target;
   }

   /**
    * The bar is 100 pixels wide when full and centred in the view, so loadProgress is its width in
    * pixels.
    */
   private static void drawLoadingBar(Graphics graphics) {
      Game.fillRect(graphics, Game.viewX + (Game.viewWidth - 100 >> 1), Game.viewY + (Game.viewHeight - 5 >> 1), loadProgress, 5, 0xffff0000);
   }

   /**
    * Eases the bar toward Game.loadTarget by a quarter of the gap each tick, with a minimum of one
    * pixel; moving from 0 toward 100 it goes 25, 43, 57 and so on. The clamp also pulls the bar
    * back if the target drops below it. The loop ends when paint clears loading.
    */
   public final void run() {
      for(long frameStart = System.currentTimeMillis(); loading; frameStart = System.currentTimeMillis()) {
         loadProgress += Math.max(1, Game.loadTarget - loadProgress >> 2);
         if(loadProgress > Game.loadTarget) {
            loadProgress = Game.loadTarget;
         }

         this.repaint();
         this.serviceRepaints();

         try {
            long elapsed = System.currentTimeMillis() - frameStart;
            Thread.sleep(Math.max(1L, Game.frameDelay - elapsed));
         } catch (InterruptedException ex) {
         }
      }

   }

   /**
    * Draws black letterbox margins, then, clipped to the view, either the loading bar or the scene
    * plus one frame of the current transition. Each paint advances the transition by one step, so
    * a transition ends after transitionSteps + 1 paints.
    */
   public final void paint(Graphics graphics) {
      // Margins are drawn only when the view is shorter than the screen; side margins are checked
      // inside that case.
      if(Game.viewHeight < Game.screenHeight) {
         graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         graphics.setColor(0xff000000);
         int marginY = Game.screenHeight - Game.viewHeight >> 1;
         graphics.fillRect(0, 0, Game.screenWidth, marginY);
         graphics.fillRect(0, Game.viewHeight + marginY, Game.screenWidth, marginY);
         if(Game.viewWidth < Game.screenWidth) {
            int marginX = Game.screenWidth - Game.viewWidth >> 1;
            graphics.fillRect(0, marginY, marginX, Game.viewHeight);
            graphics.fillRect(marginX + Game.viewWidth, marginY, marginX, Game.viewHeight);
         }
      }

      clipToScreen(graphics);
      if(loading) {
         drawLoadingBar(graphics);
         if(loadProgress >= 100) {
            loading = false;
         }

      } else {
         if(currentScene != null && needsRepaint) {
            currentScene.paint(graphics);
         }

         if(transitioning) {
            // Once covering starts, the old scene stops painting until applyPendingScene sets
            // needsRepaint for the new scene.
            if(transitionDirection == 1) {
               needsRepaint = false;
            }

            switch(transitionType) {
            // 16-pixel blocks that grow or shrink about their centres. With 8 steps at progress 2
            // while revealing, size is 16 * 6 / 8 = 12, and each block is inset by 2.
            case 0: {
               int size;
               if(transitionDirection == 0) {
                  size = 16 * (transitionSteps - transitionProgress) / transitionSteps;
               } else {
                  size = 16 * transitionProgress / transitionSteps;
               }

               for(int row = Game.screenHeight / 16; row >= 0; --row) {
                  for(int column = Game.screenWidth / 16; column >= 0; --column) {
                     Game.fillRect(graphics, column * 16 + (16 - size) / 2, row * 16 + (16 - size) / 2, size, size, transitionColor);
                  }
               }
               break;
            }
            case 1: {
               // Two bars from the top and bottom, each up to half the screen height, so they meet
               // in the middle when the screen is fully covered.
               int height;
               if(transitionDirection == 0) {
                  height = Game.screenHeight * (transitionSteps - transitionProgress) / (transitionSteps << 1);
               } else {
                  height = Game.screenHeight * transitionProgress / (transitionSteps << 1);
               }

               Game.fillRect(graphics, 0, 0, Game.screenWidth, height, transitionColor);
               Game.fillRect(graphics, 0, Game.screenHeight - height, Game.screenWidth, height, transitionColor);
               break;
            }
            case 2: {
               // Same as case 1, but with bars from the left and right.
               int width;
               if(transitionDirection == 0) {
                  width = Game.screenWidth * (transitionSteps - transitionProgress) / (transitionSteps << 1);
               } else {
                  width = Game.screenWidth * transitionProgress / (transitionSteps << 1);
               }

               Game.fillRect(graphics, 0, 0, width, Game.screenHeight, transitionColor);
               Game.fillRect(graphics, Game.screenWidth - width, 0, width, Game.screenHeight, transitionColor);
               break;
            }
            case 3: {
               // Fade: the alpha is placed in the top byte and combined with the colour's RGB
               // before going to Game.fillRect.
               int alpha;
               if(transitionDirection == 0) {
                  alpha = 255 * (transitionSteps - transitionProgress) / transitionSteps;
               } else {
                  alpha = 255 * transitionProgress / transitionSteps;
               }

               Game.fillRect(graphics, 0, 0, Game.screenWidth, Game.screenHeight, alpha << 24 | transitionColor & 0xffffff);
               break;
            }
            case 4: {
               // The ellipse grows to 1.5 times the screen on each axis, large enough that the
               // screen's corners fall inside it: (0.5 / 0.75)² × 2 ≈ 0.89 < 1.
               int width;
               int height;
               if(transitionDirection == 0) {
                  width = Game.screenWidth * 3 * (transitionSteps - transitionProgress) / (transitionSteps << 1);
                  height = Game.screenHeight * 3 * (transitionSteps - transitionProgress) / (transitionSteps << 1);
               } else {
                  width = Game.screenWidth * 3 * transitionProgress / (transitionSteps << 1);
                  height = Game.screenHeight * 3 * transitionProgress / (transitionSteps << 1);
               }

               graphics.setColor(transitionColor);
               graphics.fillArc(Game.screenWidth - width >> 1, Game.screenHeight - height >> 1, width, height, 0, 360);
               break;
            }
            case 5: {
               // Staggered bands: 10, or 11 when the height does not divide by ten, with each band
               // starting one step after the previous one. For height 208, bandSize is 20, there
               // are 11 bands and the divisor is 16 - 11 = 5, so at progress 8 band 3 has offset
               // 20 * 5 / 5 = 20.
               int bands = 10;
               int bandSize;
               if((bandSize = Game.screenHeight / 10) * 10 < Game.screenHeight) {
                  ++bands;
               }

               for(int band = 0; band <= bands; ++band) {
                  int offset = bandSize * (transitionProgress - band) / (transitionSteps - bands);
                  if(transitionDirection == 0) {
                     Game.fillRect(graphics, 0, band * bandSize + offset, Game.screenWidth, bandSize - offset, transitionColor);
                  } else {
                     Game.fillRect(graphics, 0, band * bandSize, Game.screenWidth, offset, transitionColor);
                  }
               }
               break;
            }
            case 6: {
               // Same staggered bands, but across the width.
               int bands = 10;
               int bandSize;
               if((bandSize = Game.screenWidth / 10) * 10 < Game.screenWidth) {
                  ++bands;
               }

               for(int band = 0; band <= bands; ++band) {
                  int offset = bandSize * (transitionProgress - band) / (transitionSteps - bands);
                  if(transitionDirection == 0) {
                     Game.fillRect(graphics, band * bandSize + offset, 0, bandSize - offset, Game.screenHeight, transitionColor);
                  } else {
                     Game.fillRect(graphics, band * bandSize, 0, offset, Game.screenHeight, transitionColor);
                  }
               }
               break;
            }
            // Any other type draws nothing and finishes at once.
            default:
               transitionProgress = transitionSteps;
            }

            if(transitionProgress >= transitionSteps) {
               transitioning = false;
            } else {
               transitionProgress += transitionStep;
            }
         }

         Game.setTextStyle(16);
         // Blinks: drawn on 6 of every 8 frames.
         if(getFrameCount() % 8 < 6) {
            Game.drawText(graphics, " ", 0xffff0000, 0xffffffff, Game.viewX, Game.viewY, Game.viewWidth, Game.viewHeight, 0, Graphics.BOTTOM | Graphics.RIGHT);
         }

      }
   }

   public final void hideNotify() {
      if(currentScene != null) {
         currentScene.hideNotify();
      }

   }

   /**
    * Input is cleared on return to the foreground, so keys released while hidden do not stay held.
    */
   public final void showNotify() {
      clearInput();
      if(currentScene != null) {
         currentScene.showNotify();
      }

   }

   /**
    * Section 0 shows a single blinking icon at menuX and menuY; any other section starts in mode 3
    * with the ring expanding. Except on the first call, entering section 0 shows the loading bar
    * until setLoadTarget(100) at the end. withBackground also loads the tiled background and the
    * walking sprite.
    */
   public static void enterMenu(boolean withBackground, int section, byte layout) {
      int index;
      if(!firstRun && section == 0) {
         startLoading();
      }

      mode = section == 0?(byte)0:3;
      if(section == 0) {
         centerX = Game.viewX + (Game.viewWidth >> 1);
         // Places the title centre as if the layout were 220 pixels tall and centred. For a
         // 208-pixel view the centre is viewY - 6 + 146 = viewY + 140.
         centerY = Game.viewY - (220 - Game.viewHeight >> 1) + 146;
         menuX = centerX;
         menuY = centerY;
      } else {
         centerX = Game.viewX + (Game.viewWidth >> 1);
         centerY = Game.viewY + (Game.viewHeight >> 1);
      }

      // The layout is later passed as the Sprite transform when items are drawn, and ringOffset
      // turns the ring to match: layout 0 gives 270 degrees, 3 gives 90, 5 gives 180 and 6 gives
      // 0. Layouts 1, 2 and 4 keep the previous offset.
      menuLayout = layout;
      switch(menuLayout) {
      case 0:
         ringOffset = 17280;
         break;
      case 3:
         ringOffset = 5760;
         break;
      case 5:
         ringOffset = 11520;
         break;
      case 6:
         ringOffset = 0;
         break;
      case 1:
      case 2:
      case 4:
      }

      // Fixed cursor frame used for every unselected item.
      randomStart = Game.random(0, 3);
      startSection = (byte)section;
      currentSection = startSection;
      currentItem = 0;
      targetSection = startSection;
      targetItem = 0;
      Game.openPak("/menu.pak");
      byte[] actorData = null;
      // Images 0 to 5 and data 31 are read while /menu.pak is open. The actor is then built from
      // img.pak, which is opened only after menu.pak is closed.
      if(withBackground) {
         Image sheet = Game.getImage(0);
         background = Image.createImage(Game.viewWidth, Game.viewHeight);
         Game.drawRegion(background.getGraphics(), sheet, 0, 0, Game.viewWidth, Game.viewHeight, 0, 3);
         backgroundSprites = new SpriteSet();

         for(index = 0; index < 5; ++index) {
            backgroundSprites.add(Game.getImage(1 + index));
         }

         actorData = Game.getData(31);
      }

      itemSprites = new SpriteSet();

      // There are 17 item images, so item ids used as frames must be 0 to 16.
      for(index = 0; index < 17; ++index) {
         itemSprites.add(Game.getImage(6 + index));
      }

      cursorSprites = new SpriteSet();

      for(index = 0; index < 4; ++index) {
         cursorSprites.add(Game.getImage(23 + index));
      }

      Game.closePak();
      if(withBackground) {
         Game.openPak("/img.pak");
         mainSprite = Actor.create(actorData);
         Game.closePak();
         // Positions are in 1/64-pixel units, hence the << 6. The subtraction binds before the
         // shift, so the shift applies to the whole pixel sum.
         mainSprite.setPosition(centerX - 36 - 1 << 6, centerY - 42 - mainSprite.frames.getFrameHeight(0) - mainSprite.frames.getFrameOffset(0) + 1 << 6);
         mainSprite.byteVars = new byte[stateSlots];
         mainSprite.byteVars[stateIndex] = stateWalk;
         mainSprite.intVars = new int[varSlots];
         mainSprite.intVars[moveTimerIndex] = 0;
         // The orbit radius clears the sprite's frame height plus its offset by 6 pixels.
         mainSprite.intVars[orbitRadiusIndex] = mainSprite.frames.getFrameOffset(0) + mainSprite.frames.getFrameHeight(0) + 6;
         mainSprite.intVars[posXIndex] = 0;
         mainSprite.intVars[posYIndex] = 0;
         mainSprite.intVars[angleIndex] = 0;
      }

      // One slot per entry in menuIds. Slots that buildMenuItems does not fill stay null, and the
      // section searches skip them.
      menuItems = new byte[menuIds.length][];
      buildMenuItems();
      initMenuScreen();
      // The first call only clears firstRun, because the load then in progress belongs to
      // loadInitialAssets.
      if(!firstRun) {
         setLoadTarget(100);
      } else {
         firstRun = false;
      }

   }

   /**
    * Drops references to the menu images and item lists; applyPendingScene calls this on every
    * scene change.
    */
   public static void unloadMenu() {
      background = null;
      backgroundSprites = null;
      mainSprite = null;
      itemSprites = null;
      cursorSprites = null;
      menuItems = null;
   }

   /**
    * Starting at section 0 fills section 0 with the single item 0, which opens section 1, then
    * falls through to fill section 1 as well; starting at section 1 fills only section 1. Section
    * 1's list depends on saved bytes 4, 3 and 2, and it is rebuilt after each setting change.
    */
   private static void buildMenuItems() {
      switch(startSection) {
      case 0:
         menuItems[0] = new byte[1];
      case 1:
         if(startSection == 0) {
            if(getSavedByte(4) > 0) {
               menuItems[1] = new byte[]{3, 4, 2, 5, 6, 14};
            } else if(getSavedByte(3) > 0 || getSavedByte(2) > 0) {
               menuItems[1] = new byte[]{3, 2, 5, 6, 14};
            } else {
               menuItems[1] = new byte[]{2, 5, 6, 14};
            }
         } else {
            menuItems[1] = new byte[]{1, 16, 4, 5, 15};
         }
      default:
      }
   }

   /**
    * Ids 2 and 3 start scene 6, and ids 5 and 6 ask the current scene for steps 1 and 2. Ids 8 to
    * 11 store 1, 2, 3 and 0 in saved byte 0, and ids 12 and 13 store 1 and 0 in byte 1. Id 14
    * requests scene 0, which applyPendingScene treats as quitting. Setting changes mark the record
    * dirty instead of saving it.
    */
   private static void handleMenuAction(int action) {
      switch(action) {
      case 2:
         requestScene(6);
         return;
      case 3:
         requestScene(6);
         return;
      case 5:
         requestTransition(1);
         return;
      case 6:
         requestTransition(2);
         return;
      case 7:
         return;
      case 8:
         setSavedByte(0, 1);
         menuDirty = true;
         buildMenuItems();
         return;
      case 9:
         setSavedByte(0, 2);
         menuDirty = true;
         buildMenuItems();
         return;
      case 10:
         setSavedByte(0, 3);
         menuDirty = true;
         buildMenuItems();
         return;
      case 11:
         setSavedByte(0, 0);
         menuDirty = true;
         buildMenuItems();
         return;
      case 12:
      case 13:
         setSavedByte(1, 13 - action);
         menuDirty = true;
         buildMenuItems();
         return;
      case 14:
         requestScene(0);
      default:
      }
   }

   private static void drawMenuBackground(Graphics graphics) {
      if(background != null) {
         graphics.drawImage(background, Game.viewX, Game.viewY, Graphics.TOP | Graphics.LEFT);
         // The same animated frame is drawn four times, mirrored and rotated, each anchored at the
         // centre by a different corner, so the copies form a symmetric picture around it.
         int frame = frameCounter % 5;
         backgroundSprites.draw(graphics, frame, centerX, centerY, 0, 0, Sprite.TRANS_NONE, Graphics.BOTTOM | Graphics.RIGHT);
         backgroundSprites.draw(graphics, frame, centerX, centerY, 0, 0, Sprite.TRANS_MIRROR, Graphics.BOTTOM | Graphics.LEFT);
         backgroundSprites.draw(graphics, frame, centerX, centerY, 0, 0, Sprite.TRANS_MIRROR_ROT180, Graphics.TOP | Graphics.RIGHT);
         backgroundSprites.draw(graphics, frame, centerX, centerY, 0, 0, Sprite.TRANS_ROT180, Graphics.TOP | Graphics.LEFT);
         mainSprite.draw(graphics, 0, 0, 0);
      }
   }

   /**
    * Visible on 7 of every 10 frames; image 0 of the item set also serves as this icon.
    */
   private static void drawSelectIcon(Graphics graphics, int x, int y) {
      if(getFrameCount() % 10 < 7) {
         itemSprites.draw(graphics, 0, x, y, 0, 0, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   /**
    * The selected item's cursor cycles through frames 0 to 3, changing every 4 frames; other items
    * keep randomStart's frame. The item id is used as the image index.
    */
   private static void drawMenuItem(Graphics graphics, int itemId, int x, int y) {
      if(menuItems[currentSection][currentItem] == itemId) {
         cursorSprites.draw(graphics, getFrameCount() % 16 / 4, x, y, 0, 0, menuLayout, Graphics.HCENTER | Graphics.VCENTER);
      } else {
         cursorSprites.draw(graphics, randomStart, x, y, 0, 0, menuLayout, Graphics.HCENTER | Graphics.VCENTER);
      }

      itemSprites.draw(graphics, itemId, x, y, 0, 0, menuLayout, Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * Builds the text pages for modes 1 and 2 from resources 33 and 32 of /menu.pak. Mode 3 resets
    * the radii so the ring grows from its centre; other modes have no page.
    */
   public static final void initMenuScreen() {
      menu = null;
      switch(mode) {
      case 0:
         return;
      case 1:
         Game.setTextStyle(8);
         menu = new Menu(0, Game.viewWidth, Game.viewHeight, 0xffffffff, 0xff000000, 0xff202020, 0);
         menu.setText(Game.toText(Game.readResource("/menu.pak", 33)));
         break;
      case 2:
         Game.setTextStyle(8);
         menu = new Menu(Graphics.VCENTER, Game.viewWidth, Game.viewHeight, 0xffffffff, 0xff000000, 0xff202020, 0);
         menu.setText(Game.toText(Game.readResource("/menu.pak", 32)));
         menu.style = Graphics.HCENTER | Graphics.VCENTER;
         break;
      case 3:
         slideX = 0;
         slideY = 0;
      case 4:
      }

   }

   /**
    * Advances the sprite, then the menu in its current mode. Returns -1 normally, -2 when backing
    * out of the start section, or the id of a selected item that opens no section.
    */
   public static int updateMenu() {
      int result = -1;
      if(mainSprite != null) {
         mainSprite.loop();
         // The sprite walks walkSpeed pixels a frame until the timer reaches 72, which is 36
         // frames and 72 pixels. It then switches to rotating about a corner point 36 pixels
         // diagonally from the centre, chosen by its direction.
         if(mainSprite.byteVars[stateIndex] == stateWalk) {
            switch(mainSprite.direction) {
            case 0:
               mainSprite.moveBy(walkSpeed << 6, 0);
               break;
            case 3:
               mainSprite.moveBy(-walkSpeed << 6, 0);
               break;
            case 5:
               mainSprite.moveBy(0, walkSpeed << 6);
               break;
            case 6:
               mainSprite.moveBy(0, -walkSpeed << 6);
            case 1:
            case 2:
            case 4:
            }

            mainSprite.intVars[moveTimerIndex] += walkSpeed;
            if(mainSprite.intVars[moveTimerIndex] >= 72) {
               mainSprite.byteVars[stateIndex] = stateRotate;
               mainSprite.intVars[moveTimerIndex] = 0;
               mainSprite.setAnimation(stateRotate, 0);
               switch(mainSprite.direction) {
               case 0:
                  mainSprite.intVars[posXIndex] = centerX + 36;
                  mainSprite.intVars[posYIndex] = centerY - 36;
                  break;
               case 3:
                  mainSprite.intVars[posXIndex] = centerX - 36;
                  mainSprite.intVars[posYIndex] = centerY + 36;
                  break;
               case 5:
                  mainSprite.intVars[posXIndex] = centerX + 36;
                  mainSprite.intVars[posYIndex] = centerY + 36;
                  break;
               case 6:
                  mainSprite.intVars[posXIndex] = centerX - 36;
                  mainSprite.intVars[posYIndex] = centerY - 36;
               }
            }
         } else {
            // The angle rises by 9 each frame, and the state ends when the timer reaches 90 after
            // 10 frames. The angle is never reset, so each rotation adds 90 to it; it is scaled by
            // 64 before FixedMath, like the ring angles.
            mainSprite.intVars[angleIndex] += orbitSpeed;
            int x = (mainSprite.intVars[posXIndex] << 6) + FixedMath.sin(mainSprite.intVars[angleIndex] << 6) * mainSprite.intVars[orbitRadiusIndex];
            int y = (mainSprite.intVars[posYIndex] << 6) - FixedMath.cos(mainSprite.intVars[angleIndex] << 6) * mainSprite.intVars[orbitRadiusIndex];
            mainSprite.setPosition(x, y);
            mainSprite.intVars[moveTimerIndex] += orbitSpeed;
            if(mainSprite.intVars[moveTimerIndex] >= 90) {
               mainSprite.rotate(5);
               mainSprite.byteVars[stateIndex] = stateWalk;
               mainSprite.intVars[moveTimerIndex] = 0;
               mainSprite.setAnimation(stateWalk, 0);
            }
         }
      }

      switch(mode) {
      case 0:
         // Back is key -7 outside section 0, or item 1 chosen with a select key. Mask 327712
         // combines keys 5, -6 and -5.
         if(currentSection != 0 && wasPressed(131072) || menuItems[currentSection][currentItem] == 1 && wasPressed(327712)) {
            if(menuDirty) {
               menuDirty = false;
               saveSavedData();
            }

            // Inside a subsection, the parent is the item whose id opens this section; the ring
            // then collapses and re-expands with that item selected.
            if(currentSection != startSection) {
               // Find the item that leads into the current section
               search:
               for(int section = 0; section < menuItems.length; ++section) {
                  if(menuItems[section] != null) {
                     for(int item = 0; item < menuItems[section].length; ++item) {
                        if(menuItems[section][item] == menuIds[currentSection]) {
                           targetSection = (byte)section;
                           targetItem = (byte)item;
                           break search;
                        }
                     }
                  }
               }

               settleCounter = 0;
               mode = 4;
            } else {
               result = -2;
            }
         } else if(wasPressed(327712) || currentSection == 0 && wasPressed(-1)) {
            boolean found = false;

            // An item opens a section when its id matches that section's opening id and the
            // section's list exists.
            for(int section = 0; section < menuIds.length; ++section) {
               if(menuItems[currentSection][currentItem] == menuIds[section] && menuItems[section] != null) {
                  targetSection = (byte)section;
                  targetItem = 0;
                  found = true;
                  break;
               }
            }

            if(found) {
               // Moving between ring sections collapses the ring first; from the title the ring
               // expands at once.
               if(currentSection != 0) {
                  settleCounter = 0;
                  mode = 4;
               } else {
                  slideX = 0;
                  slideY = 0;
                  currentItem = targetItem;
                  currentSection = targetSection;
                  mode = 3;
               }
            } else {
               result = menuItems[currentSection][currentItem];
               handleMenuAction(result);
            }
         } else if(wasPressed(32832)) {
            --currentItem;
            if(currentItem < 0) {
               currentItem = (byte)(menuItems[currentSection].length - 1);
            }
         } else if(wasPressed(16400)) {
            ++currentItem;
            if(currentItem >= menuItems[currentSection].length) {
               currentItem = 0;
            }
         }

         // Turns the ring toward the selected item's angle, item * 360 * 64 / count, the shorter
         // way round. Within 256 (4 degrees) it snaps; otherwise it moves a quarter of the gap,
         // between 256 and 960 per frame. With four items, moving from item 0 to item 1 gives
         // delta 5760, and a quarter of that, 1440, is clamped to 960.
         int delta;
         if((delta = (currentItem * 360 << 6) / menuItems[currentSection].length - ringRotation) > 11520) {
            delta -= 23040;
         } else if(-delta > 11520) {
            delta += 23040;
         }

         if(Math.abs(delta) <= 256) {
            ringRotation = (currentItem * 360 << 6) / menuItems[currentSection].length;
         } else if(delta >= 0) {
            ringRotation += Math.min(Math.max(delta * 16 / 64, 256), 960);
            if(ringRotation >= 23040) {
               ringRotation -= 23040;
            }
         } else {
            ringRotation += Math.max(Math.min(delta * 16 / 64, -256), -960);
            if(ringRotation < 0) {
               ringRotation += 23040;
            }
         }
         break;
      case 1:
      case 2:
         menu.update();
         // On a text page, key -7 asks the scene for step 3.
         if(wasPressed(131072)) {
            requestTransition(3);
         }
         break;
      case 3:
         // While expanding, the ring spins 15 degrees a frame and each radius moves about a third
         // of the way to 3200, between 64 and 320 per frame. Mode 0 takes over once both radii are
         // reached and the selected item's angle lies less than half a turn ahead.
         ringRotation += 960;
         if(ringRotation >= 23040) {
            ringRotation -= 23040;
         }

         int remaining;
         if((remaining = (currentItem * 360 << 6) / menuItems[currentSection].length - ringRotation) < 0) {
            remaining += 23040;
         }

         if(slideX == -3200 && slideY == 3200 && remaining < 11520) {
            mode = 0;
         } else {
            slideX -= Math.min(Math.max((slideX - -3200) * 21 / 64, 64), 320);
            if(slideX < -3200) {
               slideX = -3200;
            }

            slideY += Math.min(Math.max((3200 - slideY) * 21 / 64, 64), 320);
            if(slideY > 3200) {
               slideY = 3200;
            }
         }
         break;
      case 4:
         // While collapsing, the ring keeps spinning and both radii shrink to 0 with the same
         // easing. settleCounter counts only once they are 0, so the section switches on the
         // fourth frame after that; the ring then expands again, or for section 0 goes straight to
         // the idle title.
         ringRotation += 960;
         if(ringRotation >= 23040) {
            ringRotation -= 23040;
         }

         if(slideX != 0 || slideY != 0) {
            slideX += Math.min(Math.max((0 - slideX) * 21 / 64, 64), 320);
            if(slideX > 0) {
               slideX = 0;
            }

            slideY -= Math.min(Math.max((slideY - 0) * 21 / 64, 64), 320);
            if(slideY < 0) {
               slideY = 0;
            }
            break;
         }

         if(settleCounter >= 3) {
            currentItem = targetItem;
            currentSection = targetSection;
            if(currentSection != 0) {
               mode = 3;
            } else {
               mode = 0;
            }
         }

         ++settleCounter;
      }

      return result;
   }

   /**
    * Draws the ring or title icon in modes 0, 3 and 4, and the text page in modes 1 and 2.
    */
   public static void renderMenu(Graphics graphics) {
      switch(mode) {
      case 0:
      case 3:
      case 4:
         if(background != null) {
            drawMenuBackground(graphics);
         }

         if(currentSection != 0) {
            byte swap = 0;
            byte[] order = new byte[menuItems[currentSection].length];
            int[] angles = new int[order.length];
            int[] depths = new int[order.length];

            int index;
            for(index = 0; index < order.length; ++index) {
               order[index] = (byte)index;
               // Each item's angle is its even share of the circle, minus ringRotation, plus
               // ringOffset. Depth is the cosine without the offset, so the item at ringRotation
               // has the greatest depth and is drawn last.
               angles[index] = (index * 360 << 6) / order.length - ringRotation + ringOffset;
               depths[index] = FixedMath.cos(angles[index] - ringOffset);
            }

            // Sort back to front so nearer items are drawn last
            for(index = 1; index < order.length; ++index) {
               for(int pos = 0; pos < order.length - index; ++pos) {
                  if(depths[pos] > depths[pos + 1]) {
                     swap = order[pos];
                     order[pos] = order[pos + 1];
                     order[pos + 1] = swap;
                     int depth = depths[pos];
                     depths[pos] = depths[pos + 1];
                     depths[pos + 1] = depth;
                  }
               }
            }

            for(index = 0; index < order.length; ++index) {
               // Each position scales the cosine and sine of the angle by the radii and shifts
               // right by 12. With both radii at 0, every item sits on the centre.
               drawMenuItem(graphics, menuItems[currentSection][order[index]], centerX + (slideX * FixedMath.cos(angles[order[index]]) >> 12), centerY + (slideY * FixedMath.sin(angles[order[index]]) >> 12));
            }
         } else {
            drawSelectIcon(graphics, menuX, menuY);
         }
         break;
      case 1:
      case 2:
         menu.draw(graphics, Game.viewX, Game.viewY);
         break;
      default:
         break;
      }

   }
}
