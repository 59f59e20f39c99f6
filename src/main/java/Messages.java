/**
 * Runs a loading-style message screen. start() arms it with a title, font and text row. tick()
 * steps a four-frame dot animation every 200 time units and forwards updates to MenuController.
 * render() draws the optional ability pips, the message, the title and any active menu. All state
 * is static and shared, so start() must run before tick() or render() advance or draw anything,
 * and init() must load the pip sprite before pips are shown.
 */
public final class Messages {

    public static boolean active;
    private static String message;
    private static String title;
    /**
     * When true, render() draws the title followed by one dot per animation frame; when false, the
     * title blinks, showing only in frames 2 and 3.
     */
    private static boolean needsRedraw;
    private static Font2 canvas;
    private static int textY;

    public static boolean showPips;
    private static int frame;
    private static int tickCounter;

    private static char[] dotChars = {'.'};
    private static Sprite2 pips;

    public static void init() {

        SpriteBank.loadSection(14, 0);
        pips = new Sprite2(14, 0);
    }

    public static void start(String label, Font2 canvas, int y, boolean showPips) {

        StateFlags.resetFlags();
        active = true;
        Messages.title = label;
        Messages.canvas = canvas;
        textY = y;
        Messages.showPips = showPips;
        tickCounter = 0;
        frame = 0;
        message = null;
        needsRedraw = true;
    }

    public static void setMessage(String text) {

        message = text;
    }

    public static void setTitle(String label) {

        title = label;
        // Switches the title from the dot animation to blinking.
        needsRedraw = false;
    }

    public static void tick(int deltaTime) {

        if (!active) {
            return;
        }
        // Advance the dot animation every 200 time units
        if ((tickCounter += deltaTime) >= 200) {
            tickCounter = 0;
            // Frame cycles 0 to 3, giving zero to three dots.
            frame = (frame + 1) % 4;
        }
        if (MenuController.isActive()) {
            MenuController.update(deltaTime);
        }
    }

    public static void render() {

        Draw.setClip(0, 0, Screen.width, Screen.height);
        if (!active) {
            return;
        }

        if (showPips) {
            Profiler.applyTransform(503262);
        }

        if (showPips) {
            int abilityIndex = 0;
            int count = 0;
            for (int i = 0; i < 6; i++) {
                if (GameState.hasAbility(i)) {
                    count++;
                }
            }
            // Spread the pips evenly across the screen width
            for (int i = 0; i < 6; i++) {
                if (GameState.hasAbility(i)) {
                    pips.setFrame(i);
                    pips.update();
                    int spacing;
                    // The pips get equal gaps and x is each pip's centre: width 240, two pips 20
                    // wide gives spacing (240-40)/3=66, so x=76 and x=162.
                    int x = (spacing = (Screen.width - count * Sprite2.dimensions[4]) / (count + 1)) + abilityIndex * (Sprite2.dimensions[4] + spacing) + Sprite2.dimensions[4] / 2;
                    abilityIndex++;
                    int y = Screen.height / 2;
                    pips.draw(x, y);
                }
            }
        }

        if (message != null) {
            int x = Screen.width / 2;
            int y = canvas.getHeight();
            canvas.drawString(message, x, y, 17);
        }

        int titleWidth = canvas.stringWidth(title);
        int dotWidth = canvas.charsWidth(dotChars);
        // Subtraction binds tighter than the shift, so this halves the free width to centre the
        // title.
        int titleX = Screen.width - canvas.stringWidth(title) >> 1;

        if (needsRedraw) {
            canvas.drawString(title, titleX, textY, 20);
            // The first dot sits one pixel past the title, and each later dot adds its width plus
            // 2.
            int dotX = titleX + (titleWidth + 1);
            for (int wave = 0; wave < frame; wave++) {
                canvas.drawChars(dotChars, dotX, textY);
                dotX += dotWidth + 2;
            }
        } else if (frame >= 2) {
            // Title blinks when no dots are shown
            canvas.drawString(title, titleX, textY, 20);
        }

        if (MenuController.isActive()) {
            MenuController.render();
        }
    }

    public static void repaint() {

        if (!active) {
            return;
        }
        // start() clears the message, so it is saved here and restored afterwards.
        String text = message;
        start(title, canvas, Screen.height / 4 * 3, showPips);
        message = text;
        // Once the game flow is ready, the title blinks instead of showing dots.
        if (GameFlow2.ready) {
            needsRedraw = false;
        }
    }
}
