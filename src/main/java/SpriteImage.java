/*
 * Wraps an LCDUI Image and packs width (bits 0–11), height (bits 12–23) and load flags (bits 24
 * and up) into one int. Images come from encoded bytes or from a pixel copy of another sprite.
 * drawAligned turns anchor bits into a top-left position before handing the drawing to GameCore.
 */
import javax.microedition.lcdui.Image;

public final class SpriteImage {
	public Image image;
    int sizeBits;

    public final int getWidth() {
		return sizeBits & 0xFFF;
    }

    public final int getHeight() {
		return (sizeBits & 0xFFF000) >>> 12;
    }

    private void setSize(int width, int height) {
		sizeBits = (width | (height << 12));
    }

    private void setFlag(int flag) {
		sizeBits |= 1 << flag + 24;
    }

    public final boolean isLoaded() {
		// Any flag bit set by setFlag marks the sprite as loaded.
		if ((sizeBits & ~0xFFFFFF) != 0) {
			return true;
	    }
	
		return false;
    }

    protected SpriteImage() {
    }

    protected SpriteImage(byte[] data) {
		load(data, 0);
    }

    protected SpriteImage(SpriteImage source, int width, int height) {
		setSize(width, height);
		setFlag(0);
		int[] pixels = new int[width * height];
		// Copies source's top-left pixels with alpha; the scan length getWidth() equals width
		// after the setSize call above.
		source.image.getRGB(pixels, 0, getWidth(), 0, 0, width, height);
		this.image = Image.createRGBImage(pixels, width, height, true);
    }

    public final void load(byte[] data, int flag) {
		// Decodes only once; later calls keep the first image and size and just add another flag
		// bit.
		if (this.image == null) {
			this.image = Image.createImage(data, 0, data.length);
			setSize(this.image.getWidth(), this.image.getHeight());
	    }
	
		setFlag(flag);
    }

    public final void drawAt(int x, int y) {
		drawAligned(x, y, 20, 0);
    }

    public final void drawAligned(int x, int y, int anchor,
    int transform) 
    {
		// Anchor bits follow the LCDUI Graphics constants (BOTTOM 0x20, VCENTER 0x2, RIGHT 0x8,
		// HCENTER 0x1). For Sprite transforms 4 to 7, which rotate by 90 degrees, width and height
		// swap.
		if ((anchor & 0x20) != 0)
	    {
	    	if ((transform >= 4) && (transform <= 7)) {
			y -= getWidth();
	    } else {
			y -= getHeight();
	    }
	    } else if ((anchor & 0x2) != 0) {
	    	if ((transform >= 4) && (transform <= 7)) {
			y -= (getWidth() >> 1);
	    } else {
			y -= (getHeight() >> 1);
	    }
	    }
	
		if ((anchor & 0x8) != 0)
	    {
	    	if ((transform >= 4) && (transform <= 7)) {
			x -= getHeight();
	    } else {
			x -= getWidth();
	    }
	    } else if ((anchor & 0x1) != 0) {
	    	if ((transform >= 4) && (transform <= 7)) {
			x -= (getHeight() >> 1);
	    } else {
			x -= (getWidth() >> 1);
	    }
	    }
	
		// x and y are already the top-left point, so no anchor is applied at this step.
		if (transform != 0) {
			GameCore.drawRegion(this.image, 0, getWidth(), getHeight(), transform, x, y);
	    } else {
		    GameCore.drawImage(this.image, x, y, 20);
	    }
    }

    public final void drawRegion(int offset, int width, int height,
    int x, int y) {
		GameCore.drawRegion(image, offset, width, height, 0, x, y);
    }
}
