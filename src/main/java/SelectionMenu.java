/**
 * Shows one sprite per street in an evenly spaced row with a label under each, marking the entry
 * at selectedIndex. load must run before draw, which returns until loaded is set. load fills the
 * sprites, labels, item count and starting selection. All state is static, so every caller shares
 * one menu.
 */
public final class SelectionMenu {

    private static Font2 itemFont;
    private static Font2 titleFont;
    private static String[] itemLabels;
    public static boolean loaded;
    static int selectedIndex;
    static int itemCount;
    private static Sprite2 itemSprite;
    private static Sprite2 headerSprite;

    public static void loadSprites() {
        // The map section is loaded before the item sprite built from it.
        MapData2.loadSection(11, 0);
        itemSprite = new Sprite2(11, 0);
        (SelectionMenu.headerSprite = new Sprite2(4, 0)).setFrame(1);
    }

    public static void load() {
        SelectionMenu.loadSprites();
        GameLoop.resetFlags();
        SelectionMenu.loaded = true;
        // Fonts are created on the first load only and reused afterwards; the label array is made
        // again when itemCount has changed since.
        if (SelectionMenu.itemFont == null) {
            SelectionMenu.itemFont = GameFlow.rootScreen;
        }
        SelectionMenu.itemCount = GameState.countStreets(1);
        if (SelectionMenu.itemLabels == null || SelectionMenu.itemLabels.length != SelectionMenu.itemCount) {
            SelectionMenu.itemLabels = new String[SelectionMenu.itemCount];
        }
        // Labels come from consecutive string ids, one per street counted by countStreets(1).
        for (int i = 0; i < SelectionMenu.itemCount; ++i) {
            SelectionMenu.itemLabels[i] = Resources.getString(i + 570360084);
        }
        // The selection starts at the classic street index.
        SelectionMenu.selectedIndex = GameState.getClassicStreet();
    }

    public static void draw() {
        if (!SelectionMenu.loaded) {
            return;
        }
        Profiler.endFrame();
        Draw.setWhite();
        Draw.fillRect(0, 0, Screen.width, Screen.height);
        MenuRenderer.renderMenu();
        SelectionMenu.headerSprite.setPosition(Screen.width / 2, 0);
        // The title font is taken on the first draw and kept.
        if (SelectionMenu.titleFont == null) {
            SelectionMenu.titleFont = GameFlow.mainScreen;
        }
        SelectionMenu.titleFont.drawString(Resources.getString(570360194), Screen.width / 2, 36, 17);
        for (int i = 0; i < SelectionMenu.itemCount; ++i) {
            SelectionMenu.itemSprite.setFrame(i);
            SelectionMenu.itemSprite.nextFrame();
            int gap;
            // Equal gaps around n items of width w = metrics[4]: gap = (width - n * w) / (n + 1),
            // and the centre is gap + i * (w + gap) + w / 2. For width 240 and three items of 60,
            // gap is 15 and the centres are 45, 120 and 195.
            int itemX = (gap = (Screen.width - SelectionMenu.itemCount * Sprite2.metrics[4]) / (SelectionMenu.itemCount + 1)) + i * (Sprite2.metrics[4] + gap) + Sprite2.metrics[4] / 2;
            int itemY = Screen.height / 2 - Sprite2.metrics[5] / 2;
            // The selected item gets a filled, outlined box 6 pixels larger on each side, then two
            // inner outlines once the sprite is positioned.
            if (i == SelectionMenu.selectedIndex) {
                Draw.setColor(16777215);
                Draw.fillRect(itemX + Sprite2.metrics[0] - 6, itemY + Sprite2.metrics[1] - 6, Sprite2.metrics[4] + 12, Sprite2.metrics[5] + 12);
                Draw.setColor(0);
                Draw.drawRect(itemX + Sprite2.metrics[0] - 6, itemY + Sprite2.metrics[1] - 6, Sprite2.metrics[4] + 12, Sprite2.metrics[5] + 12);
            }
            SelectionMenu.itemSprite.setPosition(itemX, itemY);
            if (i == SelectionMenu.selectedIndex) {
                Draw.setColor(65280);
                Draw.drawRect(itemX + Sprite2.metrics[0], itemY + Sprite2.metrics[1], Sprite2.metrics[4], Sprite2.metrics[5]);
                Draw.drawRect(itemX + Sprite2.metrics[0] - -1, itemY + Sprite2.metrics[1] - -1, Sprite2.metrics[4] - 2, Sprite2.metrics[5] - 2);
            }
            int labelY = itemY + Sprite2.metrics[5];
            int labelWidth = SelectionMenu.itemFont.getWidth(SelectionMenu.itemLabels[i]);
            int fontHeight = SelectionMenu.itemFont.getHeight();
            // Labels sit two font heights below the item's bottom edge, on a panel as wide as the
            // text.
            int textY = labelY + (fontHeight << 1);
            MenuRenderer.drawFramedPanel(itemX - labelWidth / 2, textY, labelWidth, fontHeight, i == SelectionMenu.selectedIndex);
            SelectionMenu.itemFont.drawString(SelectionMenu.itemLabels[i], itemX, textY, 17);
        }
    }

    public static int getSelectedIndex() {
        return SelectionMenu.selectedIndex;
    }
}
