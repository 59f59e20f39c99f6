/*
 * Runs the front-end shell as a numbered state machine. Each tick, update(delta) reads soft keys
 * and picks a next state. changeState(int) then runs cleanup for the state being left, resolves
 * back-stack pops and pass-through states, and builds the menu or screen for the new state.
 * render() paints the screens this class owns, and states 100 and above are handed to ad through
 * ad.D, ad.x and ad.Q. All data is static and shared: the back stack in stateStack and stackDepth,
 * the pending dialog in messages and dialogNextState/dialogDefaultState, and the intro animation
 * counters. The menu states rely on the item arrays that initMenus builds during state 5.
 */
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

public class GameFlow {
    /**
     * Slot 0 holds the raw text for the next confirm dialog. Entering state 40 splits it at the
     * first '|' into slot 1 (title) and slot 2 (detail). Slot 3 is added as an extra main menu
     * item and compared against the selected item.
     */
    public static final String[] messages = new String[7];
    public static String[] mainMenuItems;
    public static String[] classicMenuItems;
    public static String[] demoMenuItems;
    public static String[] settingsMenuItems;
    public static String[] confirmMenuItems;
    public static String[] levelMenuItems;
    public static String[] streetMenuItems;
    public static String[] scoresMenuItems;
    public static String[] yesNoItems;
    private static boolean logoSkipped = false;
    /**
     * Index i labels state number i. For example, index 18 is ST_MAIN_MENU and index 40 is
     * ST_CONFIRM, which matches how those numbers are handled below.
     */
    private static String[] stateNames = {"ST_UNDEF", "ST_POPBACK", "ST_START", "ST_INITIALIZE", "ST_LANGUAGE",
            "ST_INIT_RESOURCES", "ST_ENABLE_SOUNDS", "ST_ENABLE_SOUNDS_YES", "ST_ENABLE_SOUNDS_NO", "ST_LOGO_BOUNCE",
            "ST_LOGO_SPELL", "ST_LOGO_PAUSE", "ST_RESOURCE_PRELOAD", "ST_LOGO_FADE", "ST_SPLASH", "ST_SPLASH_EXTRA",
            "ST_CANCEL_LICENSE", "ST_SHELL_INIT", "ST_MAIN_MENU", "ST_PB_LEVELSELECT", "ST_PB_LEVELPREVIEW",
            "ST_PB_LEVELPOSTVIEW", "ST_PB_CLASSIC", "ST_PB_STREETSELECT", "ST_PB_TEST", "ST_SCORES_MENU",
            "ST_SCORES_LOCAL", "ST_SCORES_ONLINE", "ST_SCORES_ERROR", "ST_SETTINGS", "ST_RESET_STORY_DATA",
            "ST_RESET_CLASSIC_DATA", "ST_RESET_STORY_AT_END", "ST_INSTRUCTIONS", "ST_CONTROLS", "ST_HOW_TO_PLAY",
            "ST_ABOUT", "ST_PLAY_INIT", "ST_HIGHSCORE", "ST_PAUSE_MENU", "ST_CONFIRM", "ST_DEMO_INFO",
            "ST_DEMO_UPGRADE", "ST_DEMO_EXPIRED", "ST_DEMO_UNAVAILAIBLE", "ST_UPSELL", "ST_UPSELL_TEXT", "ST_WAP_EXIT",
            "ST_DEBUG_LOG", "ST_DESTROY", "ST_CHEAT_KEYBOARD", "ST_PA_UPGRADE_OPTIONS", "ST_PA_ENTER_PHONE",
            "ST_PA_UPGRADE", "ST_PA_PHONE_NUMBER_ERROR", "ST_COUNT"};
    public static boolean stateFlag = false;
    /**
     * Below 100 the state is handled here, at 100 and above by ad. It is set at the end of
     * changeState, except that update moves state 2 to 3 directly.
     */
    public static int state;
    public static h backdrop;
    public static h logoBackdrop;
    public static h alertBackdrop;
    public static h splashBackdrop;
    public static h fontLayer;
    public static h infoBackdrop;
    public static boolean lastChoiceAccepted;
    /**
     * dialogNextState is the target when the dialog's accept item is picked, and
     * dialogDefaultState is the target for any other item. Leaving state 40 resets them to 0 and
     * 1, so a dialog without its own default pops the stack.
     */
    public static int dialogNextState;
    public static int dialogDefaultState;
    private static int selectedLevel;
    public static String errorDetail;
    private static boolean paused;
    private static boolean introDone;
    /**
     * Each entry packs a state in the low 16 bits and the menu selection index in the high 16 bits
     * (see pushState). stackDepth counts the live entries.
     */
    public static int[] stateStack;
    public static int stackDepth;
    /**
     * Position where render draws frame. update resets it to centerX/currentY every tick, and
     * state 9 then overrides it.
     */
    private static int drawX, drawY;
    /**
     * count is reused: it holds elapsed milliseconds in states 9 and 13, but serves as a frame
     * index in state 10.
     */
    private static int fadeWidth, maxY, count, centerX, currentY;
    private static au mainImage;
    private static au frame;
    private static au logoImage;
    /**
     * Holds the three logo frames built in state 9, which state 14 later steps through. loadFrames
     * can replace the array with loaded images, and state 14 sets it to null once it passes the
     * last entry.
     */
    private static au[] frames;
    public static int backgroundColor;
    /**
     * loadedCount and totalCount feed the progress value in state 12. frameIndex counts the frames
     * shown in state 14. lastSegment remembers am.bH() from the previous preview.
     */
    private static int loadedCount, totalCount, frameIndex, lastSegment;
    /**
     * Controls whether the settings menu has a second item. It is true when settings are opened
     * from the main menu and false when opened from state 39.
     */
    public static boolean showSoundOption;
    /**
     * Asks update to restart the menu music on state 18. update clears it only after restarting
     * the music with sound on.
     */
    public static boolean returnToMenu;
    public static boolean demoMode;
    public static boolean soundEnabled;
    public static boolean audioPlaying;
    public static String language;
    /**
     * errorShown marks an alert raised in state 40 for p.cA, p.cB or p.cx. The soft-key handlers
     * then set errorAccepted or errorDismissed, and the end of update turns that into the next
     * state.
     */
    public static boolean errorShown;
    public static boolean errorDismissed;
    public static boolean errorAccepted;
    private static int idleTicks;
    private static int elapsedTime;
    private static int threshold;
    public static int offset;

    /**
     * Moves to state i in three passes: cleanup for the current state, rewriting of i for pops and
     * pass-through states, then setup of the new state and its soft keys. Pass-through states such
     * as 6, 30, 31 and 45 never become current; they do their work and replace i. A value of 1
     * pops the back stack and restores the saved menu selection.
     */
    public static void changeState(int i) {
        if (ad.gM)
            ad.u();
        // Leaving state 39 sets demoMode. A jump from there to 100 or above also calls ac.aF().
        if (state == 39) {
            demoMode = true;
            if (i >= 100)
                ac.aF();
        }
        ap.cd();
        // Stamps ap.jZ with a time 200 ms after this change.
        ap.jZ = System.currentTimeMillis() + 200;
        // -1 means there is no selection to restore. A pop sets it to the index saved with the
        // entry.
        int restoredIndex = -1;
        // Switch 1 — cleanup/save for the state being left
        switch (state) {
            default:
                break;
            // Leaving settings saves them, including any sound toggle made there.
            case 29:
                ba.saveSettings();
                break;
            // This switch runs before switch 2, so cases 6 and 45 below can set fresh dialog
            // targets even when the old state was 40.
            case 40:
                messages[0] = null;
                dialogNextState = 0;
                dialogDefaultState = 1;
                break;
        }
        // Soft-key layout passed to ap.aP for the new state. It stays 0 unless the setup below
        // sets it.
        int flags = 0;
        // Switch 2 — stack pops and redirects of the requested state
        switch (i) {
            default:
                break;
            case 1: {
                // Example: an entry of 131090, which is 18 | 2 << 16, restores state 18 with
                // selection index 2.
                int entry = stateStack[--stackDepth];
                i = entry & 0xffff;
                restoredIndex = entry >>> 16;
                break;
            }
            case 14:
                // Each entry into 14 shows the next frame and advances frameIndex. update
                // re-enters 14 each time its timer ends, so after the last frame this clears
                // frames and goes to 17 instead.
                if (frameIndex < frames.length) {
                    frame = frames[frameIndex];
                    frameIndex++;
                } else {
                    frames = null;
                    frameIndex = 0;
                    i = 17;
                }
                break;
            // The sound prompt is a confirm dialog: accepting leads to 7 and anything else to 8.
            // Both of those then copy lastChoiceAccepted into soundEnabled.
            case 6:
                dialogNextState = 7;
                dialogDefaultState = 8;
                messages[0] = an.getString(570360309);
                i = 40;
                break;
            // Both reset paths call am.bM and am.bJ. State 32 then lands on the main menu, while
            // 30 pops back to the screen the dialog was opened from.
            case 30:
            case 32:
                am.bM();
                am.bJ();
                if (i == 32)
                    i = 18;
                else
                    i = 1;
                break;
            // Resets through k.p(1), am.bO and ae.aI, then pops back.
            case 31:
                k.p(1);
                am.bO();
                ae.aI();
                am.bJ();
                i = 1;
                break;
            case 45:
                // When ba.lH is "1", ba.lI is kept as errorDetail and a dialog is shown whose
                // accept goes to 47. Otherwise the text screen 46 is shown directly.
                if ("1".equals(ba.lH)) {
                    errorDetail = ba.lI;
                    messages[0] = an.getString(570360333);
                    dialogNextState = 47;
                    i = 40;
                } else {
                    i = 46;
                }
                break;
            // Starts music first. Because 101 is at least 100, it then also clears the stack and
            // goes to ad.D.
            case 101:
                playMusic();
                break;
        }
        boolean redirected = false;
        // With ba.lc[2] set, p.v may replace the target. A replacement other than 40 skips all
        // setup below, including the soft keys; a replacement of 40 still runs the dialog setup so
        // its message is shown.
        if (ba.lc[2]) {
            int target = p.v(i);
            if (target != 0) {
                i = target;
                redirected = target != 40;
            }
        }
        if (!redirected) {
            // Targets of 100 or more drop the whole back stack.
            if (i >= 100) {
                stackDepth = 0;
                ad.D(i);
            } else {
                // Switch 3 — setup for the new state
                switch (i) {
                    default:
                        break;
                    // Language list taken from an.js, shown without a title.
                    case 4:
                        g.a(an.js, null, backdrop);
                        flags = 1;
                        break;
                    // Builds three frames: the left 60 and 79 pixel slices of mainImage at full
                    // height, then the whole image. Example: a 240 x 320 screen and a 100 x 80
                    // image give fadeWidth (240 + 100) / 2 = 170, maxY (320 - 80) / 2 = 120 and
                    // centerX (240 - 100) / 2 = 70.
                    case 9:
                        aq.cf();
                        int height = mainImage.getHeight();
                        frames = new au[3];
                        frames[0] = new au(mainImage, 0, 0, 60, height);
                        frames[1] = new au(mainImage, 0, 0, 79, height);
                        frames[2] = mainImage;
                        count = 0;
                        fadeWidth = (ba.lm + mainImage.getWidth()) >> 1;
                        maxY = (ba.ll - height) / 2;
                        centerX = (ba.lm - mainImage.getWidth()) / 2;
                        currentY = maxY;
                        if (soundEnabled) { }
                        break;
                    // count restarts as the frame index, and a 250 ms timer is set on bb slot 1.
                    // frame still holds frames[0] from state 9; update shows frames[1] and
                    // frames[2] as the timer fires, then moves to 11.
                    case 10:
                        count = 0;
                        drawX = centerX;
                        drawY = currentY;
                        bb.M(1, 250);
                        break;
                    // Holds the whole image for 800 ms on the same timer slot before preloading.
                    case 11:
                        frame = mainImage;
                        bb.L(1, 800);
                        break;
                    case 12:
                        // The text goes 10 pixels below the image plus the backdrop height. With
                        // currentY 120, image height 80 and backdrop height 30, it sits at y 240.
                        ak.a(an.getString(570360250), fontLayer, (currentY + mainImage.getHeight() + backdrop.getHeight()) + 10, false);
                        PAPERBOY.a(0, null);
                        break;
                    case 13:
                        // count restarts as elapsed time for the band effect in render, and a 1000
                        // ms timer ends the state.
                        count = 0;
                        aq.cf();
                        bb.L(1, 1000);
                        j.k();
                        j.n(184549896);
                        if (soundEnabled)
                            j.b(184549911, false);
                        break;
                    case 17:
                        frame = null;
                        break;
                    case 18:
                        // Reaching the main menu empties the back stack, so the back key here
                        // raises the exit dialog instead of popping.
                        g.a(mainMenuItems, an.getString(570360248), backdrop);
                        errorDetail = null;
                        av.init();
                        if (t.dx == null || t.dy == null)
                            t.init();
                        stackDepth = 0;
                        flags = 3;
                        break;
                    case 19:
                        // The highest level offered is one less than am.aq(0) when ad.gK is set,
                        // and am.ba() otherwise. It is capped by p.cG when that is positive.
                        // Example: am.ba() of 4 with p.cG of 2 yields items for levels 0 to 2.
                        int lastLevel;
                        if (ad.gK)
                            lastLevel = am.aq(0) - 1;
                        else
                            lastLevel = am.ba();
                        if (ba.lc[2] && p.cG > 0 && lastLevel > p.cG)
                            lastLevel = p.cG;
                        levelMenuItems = new String[lastLevel + 1];
                        for (int level = 0; level <= lastLevel; level++)
                            levelMenuItems[level] = an.getString(am.H(0, level));
                        g.a(levelMenuItems, an.getString(570360172), backdrop);
                        break;
                    case 21:
                        // Mode 2 skips the post-view and goes straight to the main menu, with its setup.
                        if (am.getMode() == 2) {
                            changeState(18);
                            return;
                        }
                        // Applies after a level where am.bZ() is 8 or 9, when am.bA() is false or
                        // am.bH() is -1. If ae.R accepts am.bk(), the result is recorded with the
                        // name of level aZ(), or aZ() - 1 when am.bo() is positive. Settings are
                        // then saved.
                        if ((am.bZ() == 8 || am.bZ() == 9) && (!am.bA() || am.bH() == -1)) {
                            int levelIndex;
                            if (ae.R(am.bk())) {
                                if (am.bo() <= 0)
                                    levelIndex = am.aZ();
                                else
                                    levelIndex = am.aZ() - 1;
                                ae.a(am.bk(), an.getString(am.az(levelIndex)));
                            }
                            ba.saveSettings();
                            am.bJ();
                        }
                        // Every post-view path that gets this far calls aq.cf, j.k and bd.I.
                        aq.cf();
                        j.k();
                        bd.I();
                        break;
                    case 29:
                        // The items are rebuilt on each entry so the sound label shows the current
                        // setting.
                        buildSettingsMenu();
                        g.a(settingsMenuItems, an.getString(570360265), backdrop);
                        flags = 4;
                        break;
                    case 33:
                        yesNoItems = new String[2];
                        yesNoItems[0] = an.getString(570360267);
                        yesNoItems[1] = an.getString(570360266);
                        g.a(yesNoItems, an.getString(570360268), backdrop);
                        break;
                    case 22:
                        g.a(scoresMenuItems, an.getString(570360173), backdrop);
                        break;
                    case 23:
                        t.I();
                        break;
                    case 24:
                        if (ad.gK) {
                            // Test list of 39 entries, Seg 1 to Seg 39. Picking one previews that
                            // index in mode 2.
                            String[] segments = new String[39];
                            for (int index = 0; index < segments.length; index++)
                                segments[index] = (new StringBuffer()).append("Seg ").append(index + 1).toString();

                            g.a(segments, "TEST", backdrop);
                        }
                        break;
                    case 34:
                        ar.a(al.a(an.getString(570360281), ba.lx), an.getString(570360267), alertBackdrop);
                        break;
                    case 35:
                        ar.a(an.getString(570360264), an.getString(570360266), alertBackdrop);
                        break;
                    case 26:
                        ba.cB();
                        v.a(ae.hb, ae.ha, an.getString(570360244), backdrop);
                        // Arriving from 38 clears the stack, so this score table has no entry to
                        // return to.
                        if (state == 38) {
                            stackDepth = 0;
                            flags = 1;
                        }
                        break;
                    case 37:
                        // Play starts from an empty stack, and update then moves 37 on to 100.
                        stackDepth = 0;
                        ap.jy = 0;
                        break;
                    case 20:
                        // When am.bz() is neither 0 nor 3, the preview is skipped and i becomes
                        // 37. This switch has already passed case 37, so its resets are repeated
                        // here.
                        an.cb();
                        am.bb();
                        if (am.bz() != 0 && am.bz() != 3) {
                            i = 37;
                            stackDepth = 0;
                            ap.jy = 0;
                        } else {
                            aq.cf();
                            // c.g() runs only when am.bH() differs from the last previewed
                            // segment.
                            if (lastSegment != am.bH())
                                c.g();
                            lastSegment = am.bH();
                            b.a(fontLayer);
                        }
                        // Coming from the post-view, the top stack entry is replaced with 18, so
                        // back from this preview leads to the main menu instead of the post-view.
                        if (state == 21 && stackDepth > 0)
                            stateStack[stackDepth - 1] = 18;
                        t.u();
                        break;
                    case 36:
                        String s = "";
                        // With logoSkipped and ba.lP both set, a single string is shown. Otherwise
                        // a template is filled with six strings, the last of which is a fixed tag
                        // only when ba.lP holds. In update, key 512 toggles logoSkipped and
                        // re-enters 36.
                        if (logoSkipped && ba.lP)
                            s = an.getString(570360276);
                        else if (ba.lP)
                            s = al.a(an.getString(570360339), new String[]{an.getString(570360273), ba.version, an.getString(570360256), an.getString(570360246), an.getString(570360247), "$Name: PAPERBOY_20110217-0858_J $"});
                        else
                            s = al.a(an.getString(570360339), new String[]{an.getString(570360273), ba.version, an.getString(570360256), an.getString(570360246), an.getString(570360247), " "});
                        ar.a(s, an.getString(570360269), alertBackdrop);
                        break;
                    case 39:
                        // A positive am.iT selects demoMenuItems, after calling am.bC once when it
                        // is 1 or am.bD twice when it is 2. Zero or less selects classicMenuItems.
                        if (am.iT > 0) {
                            switch (am.iT) {
                                case 1:
                                    am.bC();
                                    break;
                                case 2:
                                    am.bD();
                                    am.bD();
                                    break;
                                default:
                                    break;
                            }
                            g.a(demoMenuItems, an.getString(570360249), backdrop);
                        } else {
                            g.a(classicMenuItems, an.getString(570360249), backdrop);
                        }
                        flags = 3;
                        break;
                    case 40:
                        // Example: "Quit?|All progress" gives the title "Quit?" and the detail
                        // "All progress". Text without '|' is used whole, with a null detail.
                        String text = messages[0];
                        String title = text;
                        String detail = null;
                        if (text != null) {
                            int separator = text.indexOf('|');
                            if (separator != -1) {
                                title = text.substring(0, separator);
                                detail = text.substring(separator + 1);
                            }
                        }
                        messages[1] = title;
                        messages[2] = detail;
                        // The checks use ==, and a split title is a new string, so only a message
                        // that is the very object p.cA, p.cB or p.cx matches. Such a message is
                        // shown through ar.a instead of the confirm menu, and the end of update
                        // routes the next key press.
                        if (ba.lc[2] && (messages[1] == p.cA || messages[1] == p.cB || messages[1] == p.cx)) {
                            errorShown = true;
                            if (messages[1] == p.cx) {
                                // For p.cx, the text appended depends on whether the dialog was
                                // opened from the main menu.
                                if (state == 18)
                                    ar.a((new StringBuffer()).append(messages[1]).append(an.getString(570360321)).toString(), null, backdrop);
                                else
                                    ar.a((new StringBuffer()).append(messages[1]).append(an.getString(570360316)).toString(), null, backdrop);
                            } else {
                                ar.a(messages[1], null, backdrop);
                            }
                            flags = 3;
                        } else {
                            g.a(confirmMenuItems, messages[1], backdrop);
                            flags = 1;
                        }
                        break;
                    case 46:
                        ar.a(al.a(al.a(an.getString(570360344), "|", "\n"), "%0s", errorDetail), null, alertBackdrop);
                        break;
                    // Both clear the stack. In state 47, update copies errorDetail into ba.ly and
                    // then moves on to 49.
                    case 47:
                    case 49:
                        aq.cf();
                        stackDepth = 0;
                        break;
                }
                // Soft key layout for the new state
                if (stackDepth > 0)
                    flags |= 2;
                // States 33, 23, 22 and 19 always get layout 3, and 21 gets 1. Other states use
                // flags, which has just gained bit 2 if the stack is non-empty; for example,
                // settings over the main menu pass 4 | 2 = 6.
                if (i == 33 || i == 23 || i == 22 || i == 19) {
                    ap.aP(3);
                } else if (i == 21) {
                    ap.aP(1);
                } else {
                    ap.aP(flags);
                }
                ba.lU = true;
            }
        }
        // A 1 at this point comes from case 30 or 31, or from a redirect, and recursing performs
        // the pop. state still holds the old value, so that call repeats its cleanup.
        if (i == 1)
            changeState(i);
        else
            state = i;
        // The saved selection is reapplied after state is set, and only when g.f holds.
        if (g.f && restoredIndex != -1)
            g.setSelectedIndex(restoredIndex);
    }

    /**
     * Runs one tick. The redirect source or ad picks a state first; otherwise menu picks for the
     * current state are handled and the timed intro states advance. The error-alert flags are
     * mapped to a state last. changeState has one call site, at the end.
     */
    public static void update(int delta) {
        boolean key_selectUp, tapFirst, tapSecond;
        aq.a(delta);
        // Key code 16 counts as both key_selectUp and tapSecond. Codes 8388608 and 2097152 form
        // tapFirst.
        key_selectUp = ap.aL(16) || ay.kY;
        tapFirst = ap.aL(8388608) || ap.aL(2097152);
        tapSecond = ap.aL(16) || ap.aL(4194304);
        // tapFirst takes priority and clears the other two, so one press is not handled by both
        // branches below.
        if (tapFirst) {
            key_selectUp = false;
            tapSecond = false;
        }
        // Restarts the menu music once on reaching the main menu. With sound off, the flag stays
        // set.
        if (returnToMenu && state == 18) {
            if (soundEnabled) {
                j.k();
                j.b(184549911, false);
                returnToMenu = false;
            }
        }
        elapsedTime += delta;
        int next = 0;
        // In 39, 36 and 50, tapFirst goes to 101, which starts music and hands over to ad.
        if (state == 39 || state == 36 || state == 50) {
            if (ba.lP) {
                ad.aH();
            }
            if (tapFirst) {
                next = 101;
            }
        }
        if (ad.gK) {
            // Only when ad.gK is set: in state 33, six key codes each toggle one am flag, from
            // 524288 for flag 0 down to 16384 for flag 5.
            if (state == 33) {
                if (ap.aL(524288))
                    am.f(0, !am.ag(0));
                if (ap.aL(262144))
                    am.f(1, !am.ag(1));
                if (ap.aL(131072))
                    am.f(2, !am.ag(2));
                if (ap.aL(65536))
                    am.f(3, !am.ag(3));
                if (ap.aL(32768))
                    am.f(4, !am.ag(4));
                if (ap.aL(16384))
                    am.f(5, !am.ag(5));
            }
            if (state == 36 && ap.aL(524288))
                next = 24;
        }
        drawX = centerX;
        drawY = currentY;
        int redirect = 0;
        // When ba.lc[2] is set, p.x decides first. A non-zero result skips the input handling
        // below, though the error block at the end can still override it.
        if (ba.lc[2])
            redirect = p.x(delta);

        if (redirect != 0) {
            next = redirect;
        } else if (state >= 100) {
            next = ad.x(delta);
        } else {
            if (tapFirst) {
                // With entries stacked, this key pops. On an empty stack at the main menu, it
                // pushes 18 and raises the exit dialog, whose accept leads to 49.
                if (stackDepth > 0) {
                    next = 1;
                } else if (state == 18) {
                    messages[0] = an.getString(570360258);
                    dialogNextState = 49;
                    next = 40;
                    pushState();
                } else if (ba.lc[2] && tapFirst && (state == 42 || state == 43)) {
                    returnToMenu = true;
                    next = 18;
                }
                if (ba.lc[2] && errorShown) {
                    errorAccepted = true;
                }
            }
            if (tapSecond) {
                // Most branches match the selected item's text against localized strings rather
                // than its index; states 19 and 24 use the index.
                int selectedIndex = g.getSelectedIndex();
                String s = g.i();
                switch (state) {
                    case 18:
                        // Either start label sets mode 1. It resets progress via am.bO when
                        // am.bH() is -1 or am.bp() is negative. If am.aZ() is positive it goes to
                        // 22 first (or 23 when ba.lc[2] is set); otherwise it goes to 23.
                        if (s.equals(an.getString(570360243)) || s.equals(an.getString(570360277))) {
                            am.setMode(1);
                            if (am.bH() == -1 || am.bp() < 0)
                                am.bO();
                            if (am.aZ() > 0) {
                                next = 22;
                                if (ba.lc[2])
                                    next = 23;
                            } else {
                                next = 23;
                            }
                        } else if (s.equals(an.getString(570360244))) {
                            next = 26;
                        } else if (s.equals(an.getString(570360265))) {
                            next = 29;
                            showSoundOption = true;
                        } else if (s.equals(an.getString(570360268))) {
                            next = 33;
                        } else if (s.equals(an.getString(570360269))) {
                            next = 36;
                        } else if (s.equals(an.getString(570360298))) {
                            next = 45;
                        } else if (ba.lc[2] && s.equals(messages[3])) {
                            selectedLevel = 1;
                            p.cJ = p.cx;
                            next = 42;
                        } else {
                            messages[0] = an.getString(570360258);
                            dialogNextState = 49;
                            next = 40;
                        }
                        break;
                    case 19:
                        am.setMode(0);
                        am.ac(selectedIndex);
                        next = 20;
                        break;
                    case 20:
                        // b.d() decides whether to start play. If it is false, b.e() is called and
                        // the state stays.
                        if (b.d()) {
                            next = 37;
                        } else {
                            b.e();
                        }
                        break;
                    case 21:
                        if (s == an.getString(570360089)) {
                            next = 20;
                        } else if (s == an.getString(570360090)) {
                            next = 18;
                        } else if (s.equals(an.getString(570360091))) {
                            // This item acts only when am.bH() is not -1. If am.ca() is true it
                            // goes to 42 with p.cJ set to p.cA; otherwise that segment is
                            // previewed again.
                            if (am.bH() != -1) {
                                if (am.ca()) {
                                    p.cJ = p.cA;
                                    next = 42;
                                } else {
                                    am.ac(am.bH());
                                    next = 20;
                                }
                            }
                        } else if (s == an.getString(570360259)) {
                            messages[0] = an.getString(570360260);
                            dialogNextState = 32;
                            next = 40;
                        } else {
                            next = 18;
                        }
                        break;
                    case 22:
                        if (s.equals(an.getString(570360091))) {
                            am.setMode(1);
                            am.ac(am.aY());
                            next = 20;
                        } else {
                            // The other item asks first: accepting goes to 23, and anything else
                            // returns to 22.
                            dialogNextState = 23;
                            dialogDefaultState = 22;
                            messages[0] = an.getString(570360174);
                            next = 40;
                        }
                        break;
                    case 23:
                        int streetIndex = t.J();
                        // When ba.lc[2] is set, any index above 0 goes to 44. Otherwise progress
                        // is reset and that street is previewed in mode 1.
                        if (ba.lc[2] && streetIndex > 0) {
                            next = 44;
                        } else {
                            am.setMode(1);
                            am.bO();
                            am.ac(streetIndex);
                            next = 20;
                        }
                        break;
                    case 24:
                        am.setMode(2);
                        am.ac(selectedIndex);
                        next = 20;
                        break;
                    case 29:
                        if (s.equals(an.getString(570360253))) {
                            messages[0] = an.getString(570360260);
                            dialogNextState = 30;
                            next = 40;
                        } else if (s.equals(an.getString(570360254)) || s.equals(an.getString(570360255))) {
                            if (s.equals(an.getString(570360255)))
                                messages[0] = an.getString(570360255);
                            else
                                messages[0] = an.getString(570360261);
                            dialogNextState = 31;
                            next = 40;
                        } else {
                            // An item starting with the sound label toggles the sound. The menu is
                            // then rebuilt in place with the cursor kept, and no state change
                            // happens.
                            if (s.startsWith(an.getString(570360245)))
                                setSound(false);
                            buildSettingsMenu();
                            g.a(settingsMenuItems, an.getString(570360265), backdrop);
                            g.setSelectedIndex(selectedIndex);
                        }
                        break;
                    case 33:
                        if (s.equals(an.getString(570360266)))
                            next = 35;
                        else if (s.equals(an.getString(570360267)))
                            next = 34;
                        else if (s.equals(an.getString(570360269)))
                            next = 36;
                        break;
                    case 39:
                        // Picking this item clears av and confirms a restart into 20. The menu
                        // item confirms into 18, and any unmatched item resumes through 101.
                        // ap.aO(-1) runs after any pick.
                        if (s.equals(an.getString(570360272))) {
                            av.clear();
                            messages[0] = an.getString(570360262);
                            dialogNextState = 20;
                            next = 40;
                        } else if (s.equals(an.getString(570360268))) {
                            next = 33;
                        } else if (s.equals(an.getString(570360265))) {
                            next = 29;
                            showSoundOption = false;
                        } else if (s.equals(an.getString(570360248))) {
                            messages[0] = an.getString(570360257);
                            dialogNextState = 18;
                            next = 40;
                        } else {
                            next = 101;
                        }
                        ap.aO(-1);
                        break;
                }
                // Forward moves push the current state and cursor, so a later pop restores both;
                // pops (1) and no move push nothing. States 4 and 40 set next only after this
                // point, so they are never pushed.
                if (next != 0 && next != 1)
                    pushState();
                switch (state) {
                    case 4:
                        // an.jr maps the chosen index to a language. The index also picks the
                        // logo: indices 0 and 3 share one image, and 4 to 6 share another.
                        an.l(an.jr[selectedIndex]);
                        switch (selectedIndex) {
                            case 0:
                            case 3:
                                logoImage = new au(an.aA(570884617));
                                break;
                            case 1:
                                logoImage = new au(an.aA(570884583));
                                break;
                            case 2:
                                logoImage = new au(an.aA(570884584));
                                break;
                            case 4:
                            case 5:
                            case 6:
                                logoImage = new au(an.aA(570884590));
                                break;
                            default:
                                break;
                        }
                        next = 5;
                        break;
                    case 40:
                        // Only the accept item leads to dialogNextState. Anything else takes
                        // dialogDefaultState, which is 1 unless the caller set it.
                        next = s.equals(an.getString(570360323)) ? dialogNextState : dialogDefaultState;
                        lastChoiceAccepted = s.equals(an.getString(570360323));
                        // Accepting a return to the main menu ends demo mode with ad.u() and asks
                        // for the menu music to restart.
                        if (lastChoiceAccepted && dialogNextState == 18) {
                            if (demoMode) {
                                demoMode = false;
                                ad.u();
                            }
                            returnToMenu = true;
                        } else if (lastChoiceAccepted && dialogNextState == 23) {
                            stateStack[stackDepth++] = 18;
                            am.bO();
                            am.bJ();
                        } else if (lastChoiceAccepted && dialogNextState == 20) {
                            stateStack[stackDepth++] = 18;
                        }
                        break;
                }
                // Any tapSecond while an error alert is up counts as dismissing it.
                if (ba.lc[2] && errorShown) {
                    errorDismissed = true;
                }
            }
            // Timed and automatic states advance here whether or not a key was pressed.
            switch (state) {
                default:
                    break;
                case 2:
                    // State 2 moves to 3 without changeState, so no setup or soft-key change runs.
                    // The new backdrop lets render show its waiting text.
                    state = 3;
                    backdrop = new h(-65536L);
                    backdrop.k(0);
                    break;
                case 3:
                    an.init();
                    ba.g(false);
                    ba.K(((Displayable) (ba.ld)).getWidth(), ((Displayable) (ba.ld)).getHeight());
                    ba.cB();
                    am.bK();
                    // Exceptions from am.bL are dropped and startup continues.
                    try {
                        am.bL();
                    } catch (Exception e) {
                    }
                    e.init();
                    aa.init();
                    aq.init();
                    // initMenus creates these five backdrops again with the same arguments.
                    backdrop = new h(144117404329312778L);
                    logoBackdrop = new h(144117357084672507L);
                    alertBackdrop = new h(144117417214214635L);
                    splashBackdrop = new h(144117477343756797L);
                    fontLayer = new h(144117352789705218L);
                    // When an.jv is -1 the language menu 4 comes next; otherwise startup goes
                    // straight to 5.
                    if (an.jv == -1)
                        next = 4;
                    else
                        next = 5;
                    break;
                case 5:
                    initMenus();
                    if (ba.lc[2]) {
                        p.v();
                        p.w();
                    }
                    ae.aI();
                    next = 6;
                    break;
                case 7:
                case 8:
                    // If the language menu did not set logoImage, it is picked from the language
                    // code. Any other code leaves it null.
                    if (logoImage == null)
                        if (language.compareTo("fr") == 0)
                            logoImage = new au(an.aA(570884583));
                        else if (language.compareTo("it") == 0)
                            logoImage = new au(an.aA(570884584));
                        else if (language.compareTo("es") == 0 || language.compareTo("pt") == 0 || language.compareTo("ptbr") == 0)
                            logoImage = new au(an.aA(570884590));
                        else if (language.compareTo("en") == 0 || language.compareTo("de") == 0)
                            logoImage = new au(an.aA(570884617));
                    // Both sound flags follow the answer to the prompt raised through state 6.
                    audioPlaying = soundEnabled = lastChoiceAccepted;
                    next = 9;
                    break;
                case 9:
                    // Steps are capped at 200 ms, so a long stall cannot jump past the bounce.
                    // 62500 is 250 squared: count 250 gives phase 0 and drawY 0, and count 500
                    // gives phase -250 and drawY maxY. With a 240 wide screen and fadeWidth 170,
                    // count 750 gives drawX 70 + 85 = 155, sliding to 70 at 1500.
                    count += Math.min(delta, 200);
                    if (key_selectUp) {
                        next = 12;
                    } else if (count > 1500) {
                        next = 10;
                    } else {
                        int phase = count % 500 - 250;
                        drawY = (maxY * (phase * phase)) / 62500;
                        drawX = (ba.lm - fadeWidth) + (fadeWidth * (1500 - count)) / 1500;
                        frame = frames[0];
                    }
                    break;
                case 10:
                    if (key_selectUp) {
                        next = 12;
                    } else {
                        // count counts timer firings, and frames[count] is shown until count
                        // reaches frames.length.
                        if (bb.N(1, delta))
                            count++;
                        if (count < frames.length)
                            frame = frames[count];
                        else
                            next = 11;
                    }
                    break;
                case 11:
                    if (key_selectUp || bb.N(1, delta))
                        next = 12;
                    break;
                case 12:
                    // Waits for ba.lg[0] to become null while showing progress. Example: an.jg 1,
                    // loadedCount 2 and totalCount 3 give (3 * 100) / 4 = 75.
                    if (ba.lg[0] == null) {
                        ak.im = 100;
                        next = 13;
                    } else {
                        ak.im = ((an.jg + loadedCount) * 100) / (totalCount + 1);
                    }
                    break;
                case 13:
                    if (key_selectUp || bb.N(1, delta)) {
                        // mainImage is released here. onResize reads it only in states 9, 10, 11
                        // and 13.
                        mainImage = null;
                        next = 14;
                    } else {
                        count += delta;
                    }
                    break;
                case 14:
                case 15:
                    // A 3000 ms timer on slot 0 is started while bb.be(0) is false. When it fires
                    // or a key arrives, next = state re-enters the same state; for 14 that shows
                    // the next frame.
                    if (!bb.be(0)) {
                        bb.L(0, 3000);
                    } else if (bb.N(0, delta) || key_selectUp) {
                        next = state;
                    }
                    break;
                case 17:
                    next = 18;
                    break;
                case 36:
                    // Key 512 flips logoSkipped only when ba.lP holds, and re-entering 36 rebuilds
                    // the text.
                    if (ap.aL(512) && ba.lP) {
                        logoSkipped = !logoSkipped;
                        next = 36;
                    }
                    break;
                case 37:
                    j.k();
                    // Leaves the shell: j.k() is called, then state 100 hands control to ad.
                    next = 100;
                    break;
                case 38:
                    // Settings are saved before the scores are shown. Arriving in 26 from 38
                    // clears the stack.
                    ba.saveSettings();
                    next = 26;
                    break;
                case 47:
                    ba.ly = errorDetail;
                    next = 49;
                    break;
            }
        }
        // Dismiss is checked before accept, and either one clears all three flags. Dismiss leads
        // to 47. Accept leads to 49 for p.cB and to 18 otherwise. Either result overrides any next
        // chosen above.
        if (ba.lc[2] && errorShown) {
            if (errorDismissed) {
                errorDismissed = false;
                errorAccepted = false;
                errorShown = false;
                next = 47;
            } else if (errorAccepted) {
                errorDismissed = false;
                errorAccepted = false;
                errorShown = false;
                if (messages[1] == p.cB)
                    next = 49;
                else
                    next = 18;
            }
        }
        if (next != 0)
            changeState(next);
    }

    /**
     * Paints the screens owned by this class. States 100 and above draw through ad.Q(), and aq.b()
     * runs after every frame.
     */
    public static void render() {
        if (state >= 100) {
            ad.Q();
        } else {
            switch (state) {
                default:
                    break;
                case 2:
                case 3:
                case 5:
                    // During startup only a waiting text is drawn, and only once backdrop exists.
                    l.n();
                    l.clear(0);
                    af.setColor(0xffffff);
                    if (backdrop != null)
                        af.drawString("...", ba.lp, ba.ll / 2, 17);
                    break;
                case 9:
                case 10:
                case 11:
                    ba.lU = true;
                    // frame stays null until update first sets it in state 9. While it is null,
                    // nothing is drawn here.
                    if (frame != null) {
                        af.setColor(0);
                        af.fillRect(0, 0, ba.lm, ba.ll);
                        frame.v(drawX, drawY);
                    }
                    break;
                case 12:
                    ba.lU = true;
                    mainImage.v(centerX, currentY);
                    break;
                case 13:
                    ba.lU = true;
                    af.setColor(0);
                    mainImage.v(centerX, currentY);
                    // Draws ten bands of lines in colour 0 over the image, each growing thicker as
                    // count rises. Example: image height 100 and count 500 give ((100 * 500 * 4) /
                    // 1000 / 10) / 3 + 1 = 7 lines per band, with bands 10 pixels apart.
                    int lineCount = ((mainImage.getHeight() * count * 4) / 1000 / 10) / 3 + 1;
                    for (int band = 0; band < 10; band++) {
                        int width = mainImage.getWidth();
                        int bandY = drawY + (mainImage.getHeight() * band) / 10;
                        for (int line = 0; line < lineCount; line++)
                            af.drawLine(drawX, bandY + line, drawX + width, bandY + line);

                    }

                    break;
                case 14:
                case 15:
                    // frameIndex was already advanced on entry, so 1 means frames[0] is showing.
                    // That frame alone is centred on the screen; the others hang from the top
                    // centre. When frameIndex is 2, logoImage is also drawn at the origin.
                    switch (frameIndex) {
                        case 0:
                            af.setColor(backgroundColor);
                            break;
                        case 1:
                            af.setColor(0);
                            break;
                        case 2:
                            af.setColor(backgroundColor);
                            break;
                        case 3:
                            af.setColor(0xffffff);
                            break;
                    }
                    af.fillRect(0, 0, ba.lm, ba.ll);
                    if (frameIndex == 1)
                        frame.f(ba.lm >> 1, ba.ll >> 1, 3, 0);
                    else
                        frame.f(ba.lm >> 1, 0, 17, 0);
                    if (frameIndex == 2)
                        logoImage.v(0, 0);
                    // With ba.lc[2] set, a line of text is drawn one eighth of the height above
                    // the bottom, e.g. at y 280 on a 320 high screen.
                    if (ba.lc[2])
                        fontLayer.a(an.getString(570360293), ba.lp, ba.ll - (ba.ll >> 3), 17);
                    break;
            }
        }
        aq.b();
    }

    // Saves the current state together with the selected menu index
    public static void pushState() {
        // Example: state 18 with item 2 selected stores 18 | 2 << 16 = 131090. The state must fit
        // in 16 bits, and stateStack holds 10 entries.
        stateStack[stackDepth++] = state | (g.getSelectedIndex() << 16);
    }

    /**
     * With keepState false the setting flips, since audioPlaying becomes !wasEnabled; with
     * keepState true it stays. Example: sound on with keepState false gives false, so j.k() is
     * called. Setting returnToMenu makes update restart the menu music on state 18.
     */
    private static void setSound(boolean keepState) {
        boolean wasEnabled = soundEnabled;
        boolean wasEnabledBefore = soundEnabled;
        int i = 0;
        audioPlaying = !keepState & !wasEnabled | true & keepState & wasEnabled;
        soundEnabled = audioPlaying;
        if (!ba.ls) { }
        // audioPlaying only carries the computed value into soundEnabled, then is forced to false.
        audioPlaying = false;
        if (!soundEnabled)
            j.k();
        else
            j.b(184549896, false);
        if (keepState && wasEnabledBefore)
            j.k();
        returnToMenu = true;
    }

    /**
     * Builds every menu item array from localized strings and loads the shell resources; update
     * calls it in state 5. The main menu starts with one of two start labels chosen by ba.lc[2].
     * It adds messages[3] only under ba.lc[2], and an item leading to 45 only when ba.lc[0] is set
     * and ba.lH is "1".
     */
    public static void initMenus() {
        an.c(an.aE(622526943));
        mainImage = new au(bc.bf(33554942));
        an.aF(33554942);
        j.l(184549896);
        j.l(184549911);
        j.l(184549882);
        j.l(184549878);
        ap.jM = an.getString(570360331).toCharArray();
        ap.jL = an.getString(570360326).toCharArray();
        ap.jK = an.getString(570360340).toCharArray();
        Vector vector = new Vector(20);
        if (ba.lc[2]) {
            vector.addElement(an.getString(570360277));
        } else {
            vector.addElement(an.getString(570360243));
        }

        if (ba.lc[2]) {
            if (ba.lc[2]) {
                p.v();
                p.w();
            }
            vector.addElement(messages[3]);
        }
        if (ba.lc[0] && ba.lH.equals("1"))
            vector.addElement(an.getString(570360298));
        vector.addElement(an.getString(570360244));
        vector.addElement(an.getString(570360265));
        vector.addElement(an.getString(570360268));
        vector.addElement(an.getString(570360269));
        vector.addElement(an.getString(570360270));
        mainMenuItems = al.a(vector);
        // Street labels come from am.H(1, index) for each of the am.aq(1) streets.
        int streetCount = am.aq(1);
        streetMenuItems = new String[streetCount];
        for (int index = 0; index < streetCount; index++)
            streetMenuItems[index] = an.getString(am.H(1, index));

        scoresMenuItems = new String[2];
        scoresMenuItems[0] = an.getString(570360091);
        scoresMenuItems[1] = an.getString(570360175);
        // The same Vector is emptied and reused for the five items of state 39's menu.
        vector.removeAllElements();
        vector.addElement(an.getString(570360271));
        vector.addElement(an.getString(570360272));
        vector.addElement(an.getString(570360265));
        vector.addElement(an.getString(570360268));
        vector.addElement(an.getString(570360248));
        classicMenuItems = al.a(vector);
        demoMenuItems = new String[3];
        demoMenuItems[0] = an.getString(570360271);
        demoMenuItems[1] = an.getString(570360265);
        demoMenuItems[2] = an.getString(570360268);
        // Index 1 is the accept item that update compares against in state 40.
        confirmMenuItems = (new String[]{an.getString(570360325), an.getString(570360323)});
        backdrop = new h(144117404329312778L);
        logoBackdrop = new h(144117357084672507L);
        alertBackdrop = new h(144117417214214635L);
        splashBackdrop = new h(144117477343756797L);
        fontLayer = new h(144117352789705218L);
    }

    /**
     * Loads the images listed under one resource id into frames, replacing the logo frames.
     * loadedCount rises with each image to drive the state 12 progress, and totalCount is fixed at
     * 3. an.jf is true only while the images load.
     */
    public static void loadFrames() {
        d.sleep(20L);
        int packIds[] = an.aE(622526944);
        int frameIds[] = an.aE(622526940);
        totalCount = 3;
        loadedCount = 0;
        an.c(packIds);
        an.jf = true;
        frames = new au[frameIds.length];
        for (int i = 0; i < frameIds.length; i++) {
            frames[i] = new au(bc.bf(frameIds[i]));
            loadedCount++;
        }

        an.jf = false;
        ba.lG = an.getString(570360320);
    }

    /**
     * The first item is the sound label, a space, and an on or off string chosen by soundEnabled.
     * The second item appears only when showSoundOption is set. update matches the first item with
     * startsWith, so the suffix may vary.
     */
    public static void buildSettingsMenu() {
        Vector vector = new Vector(4);
        vector.addElement((new StringBuffer()).append(an.getString(570360245)).append(" ").append(soundEnabled ? an.getString(570360241) : an.getString(570360242)).toString());
        if (showSoundOption)
            vector.addElement(an.getString(570360255));
        settingsMenuItems = al.a(vector);
    }

    /**
     * Recomputes the centred image position after a size change, but only in the intro states that
     * still hold mainImage.
     */
    public static void onResize() {
        aq.a();
        if (state == 9 || state == 11 || state == 10 || state == 13) {
            int height = mainImage.getHeight();
            maxY = (ba.ll - height) / 2;
            centerX = (ba.lm - mainImage.getWidth()) / 2;
            currentY = maxY;
        }
    }

    /**
     * j.k() is called in every case. With sound on, the track is chosen by context: one when
     * am.bz() is 4 outside mode 1, the other in all remaining cases.
     */
    public static void playMusic() {
        j.k();
        if (soundEnabled) {
            audioPlaying = true;
            if (am.bz() == 4 && am.getMode() != 1)
                j.b(184549878, true);
            else
                j.b(184549882, true);
        }
    }

    static {
        // Startup begins at state 2. dialogDefaultState starts at 1, so a dialog without an
        // explicit default pops back.
        state = 2;
        dialogDefaultState = 1;
        paused = false;
        introDone = false;
        stateStack = new int[10];
        stackDepth = 0;
        backgroundColor = 437724;
        showSoundOption = true;
        demoMode = false;
        errorShown = false;
        errorDismissed = false;
        errorAccepted = false;
        idleTicks = 0;
        elapsedTime = 0;
        threshold = 500;
        offset = 0;
    }
}
