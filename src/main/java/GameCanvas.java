import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {
   public GameCanvas() {
      // Full screen so the whole display is available for drawing.
      this.setFullScreenMode(true);
   }

   public final void hideNotify() {
      // GameController.ignoreNotify (the JAD's Glu-Ignore-Notify) suppresses pause and resume
      // while the canvas is hidden on purpose.
      if (!GameController.ignoreNotify) {
         GameController.pauseGame(true);
      }

   }

   public final void showNotify() {
      if (!GameController.ignoreNotify) {
         GameController.startGame();
      }

   }

   public final void keyPressed(int keyCode) {
      GameCore.handleKey(keyCode, true);
   }

   public final void keyReleased(int keyCode) {
      GameCore.handleKey(keyCode, false);
   }

   public final void run() {
      GameController.runLoop();
   }

   public final void paint(Graphics g) {
      // The frame's Graphics is handed to GameCore before painting, since all its drawing calls
      // use it.
      GameCore.setGraphics(g);
      GameController.paintFrame();
   }

   public final void commandAction(Command command, Displayable displayable) {
      GameCore.dispatchCommand(command);
   }

   public final void sizeChanged(int width, int height) {
      GameController.updateViewport(width, height);
   }

   public final void pointerDragged(int x, int y) {
   }

   public final void pointerPressed(int x, int y) {
      // a tap in the top-left corner counts as a completed key pattern
      if (GameController.cheatsEnabled && x < 15 && y < 15) {
         GameCore.cheatActive = true;
      }

   }

   public final void pointerReleased(int x, int y) {
   }
}
