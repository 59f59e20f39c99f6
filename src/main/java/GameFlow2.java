/**
 * Runs one game phase as a small state machine. runState enters a state and does its setup, update
 * reads input each frame and returns the next state's code (0 to stay), and tick renders the world
 * except in the waiting state 107. start and stop load and unload the world around these calls.
 * The state, the flags and the key-pattern progress are static, so they persist across calls.
 */
public final class GameFlow2 {
   public static boolean cycleDone = false;
   public static boolean ended;
   public static boolean busy;
   public static boolean pending;
   public static boolean ready;
   public static int state;
   private static final int[] pattern;
   private static int patternIndex;

   static {
      ready = false;
      pattern = new int[]{4096, 16384, 262144};
      patternIndex = 0;
   }

   public static void start() {
      World.load();
      GameFlow2.ready = true;
      Messages.showTitle(Resources.getString(570360317));
   }

   public static void tick() {
      switch(state) {
      case 107:
         break;
      default:
         World.render();
      }

   }

   public static void stop() {
      World.unload();
      ended = false;
      Screen.reset();
   }

   public static void runState(int s) {
      busy = false;
      state = s;
      switch(s) {
      case 100:
         Messages.showBox(Resources.getString(570360285), GameFlow.overlayScreen, Screen.height / 4 * 3, true);
         if (GameState.getMode() != 0 || !GameState.anyAbilityOn()) {
            MenuController.setMode(3);

            int opt;
            // Draws again while the result is the one excluded id and the mode is 0, so that item
            // is never offered in mode 0.
            for(opt = MathUtil.randomInRange(570360151, 570360161); opt == 570360156 && GameState.getMode() == 0; opt = MathUtil.randomInRange(570360151, 570360161)) {
               ;
            }

            MenuController.addItem(opt);
            MenuController.advance();
         } else {
            Messages.addLine(Resources.getString(570360176));
         }

         Messages.shown = true;
         String[] items = new String[]{Resources.getString(570360066), Resources.getString(570360065), Resources.getString(570360318), Resources.getString(570360064)};
         s = 107;
         // continues with state 107
      case 107:
         state = 107;
         ready = false;
         PAPERBOY.handleEvent(4, null);
         break;
      case 101:
         Hud.setPendingRefresh(-1);
         GameLoop.resetFlags();
         if (GameFlow.soundOn) {
            if (GameState.getStreetKind() == 4) {
               Ui.play(184549926, true);
            } else {
               Ui.play(184549906, true);
            }
         }

         KeyInput.updateLabels(8);
         break;
      case 102:
         // Only the state value changes; the sound and flag setup done for case 101 is skipped.
         state = 101;
      }

   }

   public static int update(int keys) {
      boolean fire = KeyInput.isPressed(2097152);
      boolean moved = KeyInput.isPressed(4194304) || KeyInput.isPressed(16);
      // Fire or the busy flag stops playback in every state except 103 and 104, and ends the frame
      // with 39 unless the state is 107, which still runs its own handling below.
      if ((busy || fire) && state != 103 && state != 104) {
         Ui.stop();
         if (state != 107) {
            return 39;
         }
      }

      if (Screen.isPaused() && GameFlow.currentState != 100) {
         return 39;
      }

      int nextState = 0;
      switch(state) {
      case 101:
         World.update(keys);
         break;
      case 103:
      case 104:
         World.update(keys);
         if (moved || pending) {
            GameLoop.resetFlags();
            ended = true;
            GameFlow.pendingTransition = true;
            nextState = 21;
            // The day is finished only when the key pattern was completed and pending was also
            // set.
            if (cycleDone && pending) {
               GameState.finishDay();
            }

            pending = false;
         }
         break;
      case 107:
         if (ready && KeyInput.isPressed(16)) {
            MenuController.reset();
            MenuController.active = false;
            nextState = 101;
         }
         break;
      default:
         break;
      }

      return nextState;
   }

   /**
    * Matches held keys against the three-entry pattern, one step per call while any key is down. A
    * wrong key restarts the match, counting as step one if it is the first entry. E.g. 4096, then
    * 16384, then 262144 on successive calls sets cycleDone and plays a cue, while 4096 followed by
    * 4096 leaves the index at 1.
    */
   public static final void advancePattern() {
      if (KeyInput.lastKeys != 0) {
         if (KeyInput.isPressed(pattern[patternIndex])) {
            ++patternIndex;
            if (patternIndex >= pattern.length) {
               patternIndex = 0;
               cycleDone = true;
               Ui.play(184549913, false);
            }

         } else {
            patternIndex = KeyInput.isPressed(pattern[0]) ? 1 : 0;
         }
      }
   }

   public static void refreshScreen(boolean measure) {
      if (!GameFlow.soundOn) {
         Ui.play(0, false);
      }

      if (measure) {
         System.currentTimeMillis();
      }

   }
}
