/**
 * Opens a menu by storing the item labels, ids, title and font in shared static fields and working
 * out the layout from the screen size and MenuRenderer.panelWidth, which must be set before the
 * call. The menu starts at panelWidth + 20, is screenWidth - 40 wide and screenHeight - panelWidth
 * - 40 tall. One title line (menuFont.lineHeight()) and a 20-pixel margin come off that height,
 * and the rest is divided by lineHeight + 5, capped at the item count. For example, with a screen
 * height of 320, a panelWidth of 40 and a line height of 15, the height is 240, then 225, then
 * 205, giving 10 visible items. A title wider than the screen is wrapped with
 * GameFlow.currentScreen to the screen width minus two 'a' widths. The scroll position starts at
 * 0.
 */
public final class MenuState {

    public static boolean menuActive;
    public static String[] menuItems;
    public static int[] menuIds;
    public static Font2 menuFont;
    public static Font2 currentFont;
    public static String menuTitle;
    static char[][] wrappedTitle;
    public static int itemSpacing;
    public static int menuX;
    public static int menuWidth;
    public static int menuHeight;
    public static int visibleItems;
    public static int scrollIndex;
    public static int itemCount;

    public static void showMenu(String[] items, int[] ids, String title, Font2 font) {
        int maxWidth = MenuRenderer.panelWidth + 20;
        int width2 = Screen.screenWidth - 20;
        int height = Screen.screenHeight - MenuRenderer.panelWidth - 40;
        int rightEdge = width2;
        int leftEdge = maxWidth;
        Font2 itemFont = font;
        String titleText = title;
        int[] itemIds = ids;
        String[] itemLabels = items;
        GameLoop.resetFlags();
        menuActive = true;
        menuItems = itemLabels;
        menuIds = itemIds;
        menuTitle = titleText;
        menuFont = itemFont;
        itemSpacing = 20;
        menuX = leftEdge;
        menuWidth = rightEdge - 20;
        menuHeight = height;
        itemCount = menuItems.length;
        int available = menuHeight;
        if (menuTitle != null) {
            available -= menuFont.lineHeight();
        }
        currentFont = GameFlow.mainScreen;
        wrappedTitle = null;
        if (menuTitle != null) {
            if (currentFont.textWidth(menuTitle) > Screen.screenWidth) {
                wrappedTitle = (currentFont = GameFlow.currentScreen).wrapText(menuTitle, Screen.screenWidth - currentFont.textWidth(new char[]{'a', 'a'}));
            } else {
                wrappedTitle = null;
            }
        }
        available -= 20;
        visibleItems = Math.min(visibleItems = available / (menuFont.lineHeight() + 5), itemCount);
        scrollIndex = 0;
    }
}
