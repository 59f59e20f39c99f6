/**
 * Loads the menu graphics and draws the white menu background, framed panels, and bars built from
 * a left cap, a repeated middle tile and a right cap. initMenu must run before any drawing, since
 * it loads the data sections, creates the sprites and sets centerX and panelWidth. drawBar picks
 * one of the section 5 variants through Physics.nextRandom and hands the span to drawTiledStrip.
 */
public final class MenuRenderer
{
    private static Sprite2 titleSprite;
    static Sprite2 backgroundSprite;
    static Sprite2 overlaySprite;
    static int centerX;
    static int panelWidth;

    public static void initMenu()
    {
        MapData2.loadSection(5, 0);
        MapData2.loadSection(5, 1);
        MapData2.loadSection(5, 2);
        MapData2.loadSection(6, 0);
        MapData2.loadSection(10, 0);
        MapData2.loadSection(8, 0);
        backgroundSprite = new Sprite2();
        MapData2.loadSection(4, 0);
        titleSprite = new Sprite2(4, 0);
        titleSprite.setAnimation(0);
        MapData2.loadSection(4, 0);
        overlaySprite = new Sprite2(8, 0);
        overlaySprite.load(8, 0);
        overlaySprite.playAnimation(0, true);
        overlaySprite.measure();
        // Needs GameFlow.currentScreen to be set before initMenu runs.
        panelWidth = 36 + GameFlow.currentScreen.getHeight();
        centerX = Screen.width / 2;
        Physics.init();
    }

    public static void renderMenu()
    {
        Draw.setWhite();
        Draw.fillRect(0, 0, Screen.width, Screen.height);
        titleSprite.draw(centerX, 0);
    }

    public static void drawBar(int left, int right, int y)
    {
        // The variant index comes from Physics.nextRandom, with the bar's coordinates multiplied
        // into its arguments.
        int i = Physics.nextRandom(left * y, right * y, 3);
        backgroundSprite.load(5, i);
        drawTiledStrip(left, right, y);
    }

    public static void drawPanel(int x, int y, int width, int height)
    {
        drawPanel(x, y, width, height, true);
    }

    public static void drawPanel(int x, int y, int width, int height, boolean flag)
    {
        // The inner band is 80 percent of the width, e.g. 100 gives 80, and reaches 8 pixels past
        // the box above and below; flag false draws both in grey.
        int i = (width << 3) / 10;
        if(flag)
            Draw.setColor(0xffffff);
        else
            Draw.setColor(0xbbbbbb);
        Draw.fillRect(x + (width - i) / 2, y - 8, i, height + 16);
        Draw.fillRect(x - 4, y - 4, width + 8, height + 8);
        Draw.setColor(0);
        Draw.drawLine(x + (width - i) / 2, y - 8, x + (width + i) / 2, y - 8);
        Draw.drawLine(x + (width - i) / 2, y + height + 8, x + (width + i) / 2, y + height + 8);
        Draw.drawRect(x - 4, y - 4, width + 8, height + 8);
    }

    static void drawTiledStrip(int left, int right, int y)
    {
        // The caller's clip is saved here and restored at the end.
        int i = Draw.getClipX();
        int j = Draw.getClipY();
        int k = Draw.getClipWidth();
        int l = Draw.getClipHeight();
        Draw.setClip(0, 0, Screen.width, Screen.height);
        backgroundSprite.setAnimation(0);
        backgroundSprite.measure();
        int i1;
        if((i1 = Sprite2.frameBounds[2]) < 0)
            i1 = -i1;
        backgroundSprite.setAnimation(2);
        backgroundSprite.measure();
        int j1;
        if((j1 = Sprite2.frameBounds[0]) < 0)
            j1 = -j1;
        int k1;
        // If the two caps are wider than the span, each end moves out by half the excess: caps of
        // 20 and 20 over a span of 30 give 10, so left drops by 5 and right rises by 5; an odd
        // excess loses one pixel to rounding.
        if((k1 = j1 + i1 - (right - left)) > 0)
        {
            left -= k1 / 2;
            right += k1 / 2;
        }
        backgroundSprite.setAnimation(0);
        backgroundSprite.draw(left, y);
        backgroundSprite.setAnimation(2);
        backgroundSprite.draw(right, y);
        int l1 = left + i1;
        int i2 = right - j1;
        // The clip confines the middle tiles to the gap between the caps, so the last tile is cut
        // off instead of drawing over the right cap.
        Draw.setClip(l1, 0, i2 - l1, Screen.height);
        backgroundSprite.setAnimation(1);
        backgroundSprite.measure();
        k1 = Sprite2.frameBounds[4];
        for(; l1 < i2; l1 += k1)
            backgroundSprite.draw(l1, y);

        Draw.setClip(i, j, k, l);
    }
}
