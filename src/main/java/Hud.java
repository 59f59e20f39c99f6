/**
 * Draws the on-screen counters: two fixed bar pieces, a corner piece whose position follows the
 * mirrored setting, and up to five icon-and-number groups fed by GameState. init must run first,
 * since it creates the icons, measures the bar pieces and derives every layout size that render
 * uses; update advances the icon animations by the elapsed time. Which groups appear, and where,
 * is chosen per street kind. setPendingRefresh queues animation restarts that the next render
 * applies when it reaches the matching group.
 */
public final class Hud
{
    /**
     * Both fonts are taken from GameFlow.overlayScreen in init; render picks fontSmall for zero
     * counts and for the time warning.
     */
    private static Font2 fontLarge;
    private static Font2 fontSmall;
    private static int elapsedTime;
    private static Sprite2 timerIcon;
    private static Sprite2 coinIcon;
    private static Sprite2 scoreIcon;
    private static Sprite2 countIcon;
    private static Sprite2 timeIcon;
    private static Sprite2 livesIcon;
    /**
     * Set by setPendingRefresh and cleared by render once it has restarted the matching icon
     * animation; init clears them all.
     */
    private static boolean resetCoinsPending;
    private static boolean resetScorePending;
    private static boolean resetCountPending;
    private static boolean flashPending;
    private static boolean resetTimePending;
    /**
     * Layout sizes that init fills in from frameBounds after measuring the bar sprite and from
     * font metrics; every position in render is built from them.
     */
    private static int iconWidth;
    private static int barHeight;
    private static int iconHeight;
    private static int pairHeight;
    private static int textHeight;
    private static int textOffsetX;
    private static int numberWidth;
    private static int marginX;
    private static int groupOffset;
    private static int padding;
    private static int layoutMode;
    /**
     * Set the first time the remaining time drops under 5000, so the time icon animation restarts
     * only once; only init clears it.
     */
    private static boolean warningShown = false;

    public static void init()
    {
        elapsedTime = 0;
        MapData2.loadSection(2, 0);
        fontLarge = GameFlow.overlayScreen;
        fontSmall = GameFlow.overlayScreen;
        timerIcon = new Sprite2(2, 0);
        timerIcon.setAnimation(5);
        timerIcon.measure();
        // Each setAnimation and measure pair overwrites the shared Sprite2.frameBounds array, so
        // each value must be read right after its own measure call.
        iconWidth = Sprite2.frameBounds[5];
        timerIcon.setAnimation(6);
        timerIcon.measure();
        barHeight = Sprite2.frameBounds[5];
        timerIcon.setAnimation(4);
        timerIcon.measure();
        iconHeight = Sprite2.frameBounds[5];
        timerIcon.setAnimation(7);
        timerIcon.measure();
        pairHeight = Sprite2.frameBounds[5];
        textHeight = fontLarge.getHeight();
        // Element 4 here comes from the last measure, of animation 7; numberWidth adds room for
        // six digits and marginX for three, both counted past the icon.
        marginX = numberWidth = textOffsetX = Sprite2.frameBounds[4];
        numberWidth += fontLarge.stringWidth("000000");
        marginX += fontLarge.stringWidth("000");
        groupOffset = Sprite2.frameBounds[4];
        // Padding is 8 percent of the screen width, e.g. 240 pixels gives 1920 / 100 = 19.
        padding = (Screen.width << 3) / 100;
        // Icons are created on the first init only and reused later, but their animations are set
        // again each time.
        if(coinIcon == null)
            coinIcon = new Sprite2(2, 0);
        coinIcon.setAnimation(0);
        if(scoreIcon == null)
            scoreIcon = new Sprite2(2, 0);
        scoreIcon.setAnimation(1);
        if(countIcon == null)
            countIcon = new Sprite2(2, 0);
        countIcon.setAnimation(4);
        if(timeIcon == null)
            timeIcon = new Sprite2(2, 0);
        timeIcon.setAnimation(2);
        if(livesIcon == null)
            livesIcon = new Sprite2(2, 0);
        livesIcon.setAnimation(3);
        warningShown = false;
        flashPending = false;
        resetScorePending = false;
        resetCountPending = false;
        resetTimePending = false;
        resetCoinsPending = false;
    }

    public static void update(int dt)
    {
        elapsedTime += dt;
        timerIcon.tick(dt);
        coinIcon.tick(dt);
        scoreIcon.tick(dt);
        countIcon.tick(dt);
        timeIcon.tick(dt);
        livesIcon.tick(dt);
    }

    public static void render()
    {
        Draw.setClip(0, 0, Screen.width, Screen.height);
        timerIcon.setAnimation(5);
        timerIcon.draw(0, 0);
        timerIcon.setAnimation(6);
        int i = Screen.width;
        int j = Screen.height - barHeight;
        timerIcon.draw(i, j);
        // The corner layout starts at 0 each frame; KeyInput.mirrored swaps it with its mirror, 0
        // with 1 and 2 with 3.
        layoutMode = 0;
        if(KeyInput.mirrored)
            if(layoutMode == 0)
                layoutMode = 1;
            else
            if(layoutMode == 1)
                layoutMode = 0;
            else
            if(layoutMode == 2)
                layoutMode = 3;
            else
            if(layoutMode == 3)
                layoutMode = 2;
        // Layouts 0 and 2 place the corner piece groupOffset in from the right edge and 1 and 3 at
        // the left; 0 and 1 place it at the bottom and 2 and 3 at the top, each with its own
        // animation.
        if(layoutMode == 0)
        {
            timerIcon.setAnimation(7);
            i = Screen.width - groupOffset;
            j = Screen.height - pairHeight;
        } else
        if(layoutMode == 1)
        {
            timerIcon.setAnimation(8);
            i = 0;
            j = Screen.height - pairHeight;
        } else
        if(layoutMode == 2)
        {
            timerIcon.setAnimation(10);
            i = Screen.width - groupOffset;
            j = 0;
        } else
        if(layoutMode == 3)
        {
            timerIcon.setAnimation(9);
            i = 0;
            j = 0;
        }
        // Game flow states 103 and 104 hide the corner piece and every counter; counters also need
        // screenState 0.
        if(GameFlow2.state != 103 && GameFlow2.state != 104)
            timerIcon.draw(i, j);
        if(GameFlow2.state != 103 && GameFlow2.state != 104 && GameState.screenState == 0)
        {
            int k = 0;
            Font2 fontCoins;
            if(GameState.getLivesLeft() > 0)
                fontCoins = fontLarge;
            else
                fontCoins = fontSmall;
            // A pending restart is applied before drawing, so the icon begins its animation afresh
            // this frame.
            if(resetCoinsPending)
            {
                coinIcon.setAnimation(0);
                resetCoinsPending = false;
            }
            switch(GameState.getStreetKind())
            {
            case 0:
            case 2:
            case 3:
            case 4:
                // Kinds 0, 2, 3 and 4 split the free width into thirds. Example: width 240,
                // padding 19, marginX 40 and groupOffset 20 give (240 - 38 - 80 - 20) / 3 = 34, so
                // this group sits at 53 and the next, two thirds plus marginX along, at 19 + 68 +
                // 40 = 127.
                k = padding + ((Screen.width - 2 * padding - 2 * marginX - groupOffset) / 3);
                break;

            case 1:
                k = (Screen.width - marginX) / 2;
                break;
            }
            // In mirrored layout the bottom groups shift right by groupOffset, matching the corner
            // piece moving to the left edge.
            if(layoutMode == 1)
                k += groupOffset;
            // Icon and text are each centred vertically on the bottom bar by their own heights.
            int j1 = Screen.height - barHeight / 2 - iconHeight / 2;
            coinIcon.draw(k, j1);
            int k1 = k + textOffsetX;
            int l1 = Screen.height - barHeight / 2 - textHeight / 2;
            int i2;
            // Negative counts show as +0.
            if((i2 = GameState.getLivesLeft()) < 0)
                i2 = 0;
            fontCoins.drawString((new StringBuffer()).append("+").append(i2).toString(), k1, l1, 20);
            k = 0;
            if(GameState.getAttempts() > 0)
                fontCoins = fontLarge;
            else
                fontCoins = fontSmall;
            if(resetCountPending)
            {
                countIcon.setAnimation(4);
                resetCountPending = false;
            }
            // Kind 1 draws no attempts group; a kind outside 0 to 4 falls to default and draws it
            // at x 0.
            switch(GameState.getStreetKind())
            {
            case 0:
            case 2:
            case 3:
            case 4:
                k = padding + ((Screen.width - 2 * padding - 2 * marginX - groupOffset) / 3) * 2 + marginX;
                // fall through
            default:
                if(layoutMode == 1)
                    k += groupOffset;
                int k2 = Screen.height - barHeight / 2 - iconHeight / 2;
                countIcon.draw(k, k2);
                int l2 = k + textOffsetX;
                int i3 = Screen.height - barHeight / 2 - textHeight / 2;
                fontCoins.drawString((new StringBuffer()).append("+").append(GameState.getAttempts()).toString(), l2, i3, 20);
                break;

            case 1:
                break;
            }
            k = 0;
            if(resetTimePending)
            {
                livesIcon.setAnimation(3);
                resetTimePending = false;
            }
// Deliveries appear in the top bar centred for kind 0 and at the left padding for kind 3; kinds 1,
// 2 and 4 skip them, and other values draw them at 0. Items in the top bar are shifted by
// Screen.offsetX.
deliveredSection:
            {
                switch(GameState.getStreetKind())
                {
                case 0:
                    k = padding + (Screen.width - 2 * padding - marginX) / 2;
                    break;

                case 1:
                case 2:
                case 4:
                    break deliveredSection;

                case 3:
                    k = padding;
                    break;
                }
                if(layoutMode == 3)
                    k += groupOffset;
                int k3 = barHeight / 2 - iconHeight / 2;
                livesIcon.draw(k + Screen.offsetX, k3);
                int j3 = k + textOffsetX;
                int l4 = barHeight / 2 - textHeight / 2;
                fontLarge.drawString((new StringBuffer()).append("").append(GameState.getDelivered()).append("/").append(GameState.getDeliveryGoal()).toString(), j3 + Screen.offsetX, l4, 20);
            }
            k = 0;
            if(resetScorePending)
            {
                scoreIcon.setAnimation(1);
                resetScorePending = false;
            }
// Score appears for kind 2 centred as score/goal, and for kinds 3 and 4 placed so that numberWidth
// ends at the right padding; kinds 0 and 1 skip it.
scoreSection:
            {
                switch(GameState.getStreetKind())
                {
                case 0:
                case 1:
                    break scoreSection;

                case 2:
                    k = padding + (Screen.width - 2 * padding - numberWidth) / 2;
                    break;

                case 3:
                case 4:
                    k = Screen.width - padding - numberWidth;
                    break;
                }
                if(layoutMode == 3)
                    k += groupOffset;
                int i5 = barHeight / 2 - iconHeight / 2;
                scoreIcon.draw(k + Screen.offsetX, i5);
                int j4 = k + textOffsetX;
                int l5 = barHeight / 2 - textHeight / 2;
                if(GameState.getStreetKind() == 2)
                    fontLarge.drawString((new StringBuffer()).append("").append(GameState.getScore()).append("/").append(GameState.getScoreGoal()).toString(), j4 + Screen.offsetX, l5, 20);
                else
                    fontLarge.drawString((new StringBuffer()).append("").append(GameState.getScore()).toString(), j4 + Screen.offsetX, l5, 20);
            }
            k = 0;
            fontCoins = fontLarge;
            // The time group appears only while time remains, and it is the last group, so the
            // return for kinds 0, 2 and 3 just ends render.
            if(GameState.getTimeRemaining() > 0)
            {
                if(GameState.getTimeRemaining() < 5000)
                {
                    fontCoins = fontSmall;
                    if(!warningShown)
                    {
                        flashPending = true;
                        warningShown = true;
                    }
                }
                // A pending flash is applied even for kinds that then draw no time group.
                if(flashPending)
                {
                    timeIcon.playAnimation(2, true);
                    flashPending = false;
                }
                switch(GameState.getStreetKind())
                {
                case 0:
                case 2:
                case 3:
                    return;

                case 1:
                    k = padding + (Screen.width - 2 * padding - numberWidth) / 2;
                    break;

                case 4:
                    k = padding;
                    break;
                }
                int j5 = barHeight / 2 - iconHeight / 2;
                timeIcon.draw(k + Screen.offsetX, j5);
                // the time text blinks once less than five seconds are left
                if(GameState.getTimeRemaining() >= 5000 || GameState.getTimeRemaining() % 500 > 100)
                {
                    int k5 = k + textOffsetX;
                    int j6 = barHeight / 2 - textHeight / 2;
                    fontCoins.drawString(GameState.formatTime(), k5 + Screen.offsetX, j6, 20);
                }
            }
        }
    }

    public static void setPendingRefresh(int item)
    {
        // 0 restarts coinIcon, 1 scoreIcon, 2 countIcon, 3 replays timeIcon animation 2, and 4
        // restarts livesIcon; any other code is ignored.
        switch(item)
        {
        case 0:
            resetCoinsPending = true;
            break;

        case 1:
            resetScorePending = true;
            break;

        case 2:
            resetCountPending = true;
            break;

        case 3:
            flashPending = true;
            break;

        case 4:
            resetTimePending = true;
            break;
        }
    }

    /**
     * Meaningful only after init has measured the bar.
     */
    public static int getBarHeight()
    {
        return barHeight;
    }

    public static int getIconWidth()
    {
        return iconWidth;
    }

}
