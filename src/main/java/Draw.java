/*
 * Routes drawing through one shared MIDP Graphics kept in a static field, so setGraphics must
 * receive the current frame's Graphics before any other call. Colour, font and clip calls change
 * that shared context and so affect every later draw. An off-screen image with its own Graphics
 * can be created, but the drawing methods here always target the shared field, never the buffer.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Draw {
    public static Graphics graphics;
    public static Image buffer = null;
    public static Graphics bufferGraphics = null;

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static void createBuffer(int width, int height) {
        // The old reference is dropped before the new image is allocated, so both are never held
        // at once; bufferGraphics is then rebound to the new image.
        buffer = null;
        buffer = Image.createImage(width, height);
        bufferGraphics = buffer.getGraphics();
    }

    public static int getColor() {
        return graphics.getColor();
    }

    public static void setWhite() {
        graphics.setColor(255, 255, 255);
    }

    public static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public static void setFont(Font font) {
        graphics.setFont(font);
    }

    public static int getClipX() {
        return graphics.getClipX();
    }

    public static int getClipY() {
        return graphics.getClipY();
    }

    public static int getClipWidth() {
        return graphics.getClipWidth();
    }

    public static int getClipHeight() {
        return graphics.getClipHeight();
    }

    public static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public static void drawRoundRect(int x, int y, int w, int h) {
        // Arc width and height are fixed at 20 pixels for every rounded rectangle.
        graphics.drawRoundRect(x, y, w, h, 20, 20);
    }

    public static void fillRoundRect(int x, int y, int w, int h) {
        graphics.fillRoundRect(x, y, w, h, 20, 20);
    }

    public static void drawString(String text, int x, int y) {
        // Anchor 17 is HCENTER|TOP, so x marks the text's horizontal centre.
        graphics.drawString(text, x, y, 17);
    }

    public static void drawChars(char[] data, int offset, int length, int x, int y) {
        // Anchor 20 is TOP|LEFT.
        graphics.drawChars(data, offset, length, x, y, 20);
    }

    public static void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public static void drawRegion(Image img, int srcX, int w, int h, int transform, int dstX, int dstY, int anchor) {
        // Source y is fixed at 0, so only regions starting on the image's top row can be drawn.
        graphics.drawRegion(img, srcX, 0, w, h, transform, dstX, dstY, anchor);
    }
}
