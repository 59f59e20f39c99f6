/**
 * Runs the same lifecycle step across a fixed set of UI modules. init sets each module up, then
 * builds the two border sprites that ScrollDialog draws at the top and bottom of its scrolled
 * text, and asks ResourceLoader to uncache both ids. updateAll passes the elapsed milliseconds to
 * each module every frame, and paintAll draws them in the same order. clearFlags switches every
 * module off so that one can take the screen; ScrollDialog.openAt calls it before raising its own
 * flag. releaseAll calls each module's refresh or relayout hook, then refreshes the graphics,
 * dialog, world viewport and HUD.
 */
public class Modules {
    public static Sprite topBorder;
    public static Sprite bottomBorder;

    public static void init() {
        ScrollList.init();
        ScrollDialog.init();
        Prompts.init();
        StatusBanner.init();
        TimerHud.init();
        LevelSelectMenu.init();
        topBorder = new Sprite(ResourceLoader2.getResource(33554962));
        bottomBorder = new Sprite(ResourceLoader2.getResource(33554925));
        ResourceLoader.uncache(33554962);
        ResourceLoader.uncache(33554925);
    }

    public static void updateAll(int ms) {
        ScrollList.update(ms);
        ScrollDialog.scroll(ms);
        Prompts.update(ms);
        StatusBanner.tick(ms);
        TimerHud.advance(ms);
        MenuScreen.onTick(ms);
        LevelSelectMenu.handleKeys(ms);
    }

    public static void paintAll() {
        ScrollList.paint();
        ScrollDialog.draw();
        Prompts.paint();
        StatusBanner.draw();
        TimerHud.paint();
        MenuScreen.paint();
        LevelSelectMenu.paint();
    }

    public static void clearFlags() {
        ScrollList.active = false;
        ScrollDialog.active = false;
        Prompts.active = false;
        StatusBanner.active = false;
        TimerHud.visible = false;
        MenuScreen.ready = false;
        LevelSelectMenu.loaded = false;
    }

    public static void releaseAll() {
        ScrollList.refresh();
        ScrollDialog.redraw();
        Prompts.refresh();
        StatusBanner.restart();
        TimerHud.onHide();
        MenuScreen.refresh();
        LevelSelectMenu.onShow();
        GameGraphics.refresh();
        MessageDialog.layout();
        World.resetViewport();
        HudOverlay.requestRedraw();
    }
}
