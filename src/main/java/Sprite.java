/*
 * Wraps an Image and packs its width, height and eight slot flags into one int. load decodes the
 * image the first time a slot asks for it, and each later load only sets another slot bit. release
 * clears a slot bit and drops the image once no slot bits are left, so the image stays alive while
 * any slot holds it. The draw methods pass the image to Renderer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    /** Source image data. */
    public Image image;

    /** Packed width [11:0] | height [23:12] | slot flags [31:24]. */
    private int sizeBits;

    /** Unused. */
    private int extraFlags = 0;

    public int getWidth() {
        return sizeBits & 0xfff;
    }
    public int getHeight() {
        return (sizeBits & 0xfff000) >>> 12;
    }
    /**
     * Width and height each need to fit in 12 bits (0 to 4095). Example: 100×50 packs to 100 |
     * 50<<12 = 204900. This call overwrites the flag bits, so it has to run before setFlag.
     */
    private void setSize(int width, int height) {
        sizeBits = width | (height << 12);
    }

    private void setFlag(int i) {
        ensureFrame(i);
        // Slot i uses bit 24+i, so i=2 sets 1<<26.
        sizeBits |= 1 << (i + 24);
    }

    private void clearFlag(int i) {
        ensureFrame(i);
        sizeBits &= ~(1 << (i + 24));
    }
    public boolean hasFlag(int i) {
        ensureFrame(i);
        return (sizeBits & 1 << (24 + i)) != 0;
    }
    public boolean hasExtraFlags() {
        // True while any slot bit from 24 to 31 is set.
        return (sizeBits & ~0xffffff) != 0;
    }

    /** x origin within sheet — always 0 in this implementation. */
    public int getSourceX() {
        return 0;
    }

    /** y origin within sheet — always 0 in this implementation. */
    public int getSourceY() {
        return 0;
    }

    protected Sprite() {}

    protected Sprite(byte[] data) {
        this.load(data, 0);
    }

    /**
     * Copies a regionWidth×regionHeight block of the parent's pixels at (dstX, dstY) into a new
     * image with alpha, and marks slot 0.
     */
    protected Sprite(Sprite parent, int dstX, int dstY, int regionWidth, int regionHeight) {
        setSize(regionWidth, regionHeight);
        setFlag(0);
        int[] rgb = new int[regionWidth * regionHeight];
        parent.image.getRGB(rgb, 0, this.getWidth(), dstX, dstY, regionWidth, regionHeight);
        this.image = Image.createRGBImage(rgb, regionWidth, regionHeight, true);
    }

    public void load(byte[] data, int flagIndex) {
        ensureFrame(flagIndex);
        // The data is decoded only when no image exists; a later call only adds the slot bit.
        if (image == null) {
            image = Image.createImage(data, 0, data.length);
            setSize(image.getWidth(), image.getHeight());
        }
        setFlag(flagIndex);
    }

    /** Clears the flag for slot (index) and drops the image once no flag is left. */
    public void release(int flagIndex) {
        ensureFrame(flagIndex);
        clearFlag(flagIndex);
        if (! hasExtraFlags()) {
            this.image = null;
        }
    }

    public boolean isReleased(int flagIndex) {
        ensureFrame(flagIndex);
        // Reports only whether the image has been dropped, whatever slot is asked about.
        return image == null;
    }

    public void draw(int deltaX, int deltaY) {
        drawWithAnchor(deltaX, deltaY, Graphics.TOP|Graphics.LEFT, 0);
    }
    public void drawTransformed(int deltaX, int deltaY, int transform) {
        drawWithAnchor(deltaX, deltaY, Graphics.TOP|Graphics.LEFT, transform);
    }

    public void drawWithAnchor(int deltaX, int deltaY, int anchor, int transform) {
        // Only transformed draws go through drawRegion
        if (transform != 0) {
            Renderer.drawRegion(image, getSourceX(), getSourceY(), getWidth(), getHeight(), transform, deltaX, deltaY, anchor);
        } else {
            Renderer.drawImage(image, deltaX, deltaY, anchor);
        }
    }

    /**
     * Callers pass a sub-rectangle, such as one half of the two-icon soft-key strip.
     */
    public void drawRegion(int srcX, int srcY, int width, int height, int transform, int dstX, int dstY, int anchor) {
        applyTransform(transform);
        Renderer.drawRegion(image, srcX, srcY, width, height, transform, dstX, dstY, anchor);
    }

    private void applyTransform(int transform) {}

    private void ensureFrame(int flagIndex) {}
}
