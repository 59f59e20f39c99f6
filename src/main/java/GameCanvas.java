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
      // ignoreVisibility lets callers suppress pause and resume while the canvas is hidden on
      // purpose.
      if (!Screen.ignoreVisibility) {
         Screen.pause(true);
      }

   }

   public final void showNotify() {
      if (!Screen.ignoreVisibility) {
         Screen.resume();
      }

   }

   public final void keyPressed(int keyCode) {
      KeyInput.handleKey(keyCode, true);
   }

   public final void keyReleased(int keyCode) {
      KeyInput.handleKey(keyCode, false);
   }

   public final void run() {
      Screen.run();
   }

   public final void paint(Graphics g) {
      // The frame's Graphics is handed to Draw before painting, since all Draw calls use it.
      Draw.setGraphics(g);
      Screen.paint();
   }

   public final void commandAction(Command command, Displayable displayable) {
      KeyInput.handleCommand(command);
   }

   public final void sizeChanged(int width, int height) {
      Screen.resize(width, height);
   }

   public final void pointerDragged(int x, int y) {
   }

   public final void pointerPressed(int x, int y) {
      // a tap in the top-left corner counts as a completed key pattern
      if (Screen.cornerTapEnabled && x < 15 && y < 15) {
         GameFlow2.cycleDone = true;
      }

   }

   public final void pointerReleased(int x, int y) {
   }
}
