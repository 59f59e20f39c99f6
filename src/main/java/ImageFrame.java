/*
 * Holds an MIDP Image with its width, height and flag bits packed into one int. Frames come either
 * from decoded image bytes or from copying the top-left area of another frame into a new RGB image
 * with alpha, and they are drawn through Draw.
 */
import javax.microedition.lcdui.Image;

public final class ImageFrame
{
  public Image image;
  // Width in the low 12 bits, height in the next 12 bits, flags in the top byte.
  int packedDimensions;

  public final int getWidth()
  {
    return packedDimensions & 0xFFF;
  }

  public final int getHeight()
  {
    return (packedDimensions & 0xFFF000) >>> 12;
  }

  private void setDimensions(int width, int height)
  {
    // Width and height must each fit in 12 bits (0 to 4095); this call also wipes any flag bits
    // set earlier.
    packedDimensions = (width | height << 12);
  }

  private void setFlag(int flag)
  {
    // Flag n sets bit n + 24, so n runs from 0 to 7; e.g. flag 2 sets bit 26.
    packedDimensions |= 1 << flag + 24;
  }

  public final boolean hasFlags()
  {
    return (packedDimensions & 0xFF000000) != 0;
  }

  protected ImageFrame()
  {
  }

  protected ImageFrame(byte[] data)
  {
    loadImage(data, 0);
  }

  protected ImageFrame(ImageFrame source, int width, int height)
  {
    setDimensions(width, height);
    setFlag(0);
    int[] pixels = new int[width * height];
    source.image.getRGB(pixels, 0, getWidth(), 0, 0, width, height);
    image = Image.createRGBImage(pixels, width, height, true);
  }

  public final void loadImage(byte[] data, int flag)
  {
    // The image is decoded only once, and later calls just add the flag.
    if (image == null)
    {
      image = Image.createImage(data, 0, data.length);

      setDimensions(image.getWidth(), image.getHeight());
    }

    setFlag(flag);
  }

  public final void draw(int x, int y)
  {
    drawAnchored(x, y, 20, 0);
  }

  public final void drawAnchored(int x, int y, int anchor, int transform)
  {
    if (transform != 0)
      Draw.drawRegion(image, 0, getWidth(), getHeight(), transform, x, y, anchor);
    else
      Draw.drawImage(image, x, y, anchor);
  }

  public final void drawRegion(int srcX, int width, int height, int x, int y)
  {
    Draw.drawRegion(image, srcX, width, height, 0, x, y, 20);
  }
}
