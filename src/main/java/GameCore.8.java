/*
 * Keeps the shared static state of a game's front end and drives its on-screen widgets. These are
 * a five-entry high-score table saved through data streams, a wrapping selection menu, a scrolling
 * text box, a score table, a label with animated dots, a message screen and an end-of-game result
 * screen. Each show method calls clearState first and then fills the layout fields that
 * updateInput changes on key presses and drawScreen reads every frame. buildMenu picks a result
 * title, picture sequence and option list from getEndReason and the mode fields. The graphics
 * field must be set before drawScreen runs, because its fill and colour calls go through it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

public final class GameCore {
    private static int ballCount;
    /**
     * Built once when the class initialises, from MainCanvas's screen size at that moment, so
     * those sizes must already be set when GameCore is first used, or the rectangle stays at zero
     * size.
     */
    private static int[] scoreRegion = {0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight};
    private static int totalBalls;
    private static int boardOffsetX;
    private static ShapeDataReader[] shapeDataArray;
    private static int[] tileColors;
    private static FrameSequencer boardSequencer;
    private static int hintCooldown;
    private static int[][] tutorialRows;
    private static String statusText;
    private static int tutorialTimer;
    private static int toolLockTime;
    private static int bootState;
    private static String startLabel;
    private static boolean isRotated;
    private static boolean isInputLocked;
    public static Graphics graphics;
    private static int sessionScore;
    public static int textId;
    private static char[] tutorialChars;
    private static char[] deadlockChars;
    private static char[] comboChars;
    public static int restartState;
    public static int[] lastTileCols;
    private static boolean isSoundOn;
    private static String lastMessage;
    private static BitmapFont tileFont;
    private static int scoreTimer;
    private static int[] dropIndex;
    private static int resultMode;
    private static int gameMode;
    private static int dropCount;
    private static int tutorialState;
    private static int footballCount;
    private static int rankLevel;
    private static int animTimer;
    private static int tutorialDuration;
    private static int footballPlayable;
    private static int resultDetail;
    private static int footballStatus;
    private static int resultExtra;
    private static boolean[] footballOnTrack;
    private static int resultTicks;
    private static int[] fingerIn;
    private static boolean[] footballMoved;
    private static FrameSequencer menuCursor;
    public static boolean isBooted;
    private static int[] fingerReach;
    private static byte[] resourceData;
    private static int[] footballMotion;
    /**
     * Scores sorted from highest at index 0 to lowest at index 4; the load, save, reset and insert
     * loops index 0 to 4 directly, so the array must hold at least five entries first.
     */
    private static int[] highScores;
    private static String[] highScoreNames;
    /**
     * Stored as the first int of the saved stream, ahead of the five name and score pairs.
     */
    private static int highscoreCount;
    private static SpriteImage upArrowImage;
    private static SpriteImage downArrowImage;
    private static boolean isMenuShown;
    private static String[] menuItems;
    private static String menuTitle;
    /**
     * Row 0 holds the wrapped title's characters, and rows 1 and 2 hold each line's start and end
     * offsets into it, so the line count is the length of row 1.
     */
    private static char[][] menuTitleLines;
    private static BitmapFont menuFont;
    private static BitmapFont menuTitleFont;
    private static int menuTop;
    private static int menuWidth;
    private static int menuHeight;
    /**
     * Number of menu rows that fit in the window, never more than itemCount; when it equals
     * itemCount the menu is drawn vertically centred and without extra rows.
     */
    private static int visibleCount;
    /**
     * Menu row drawn at the top of the window; rows are taken modulo the item count, so the window
     * can span the wrap from the last item to the first.
     */
    private static int scrollOffset;
    private static int itemCount;
    private static int selectedIndex;
    private static int blinkInterval;
    private static boolean isBlinkOn;
    private static long blinkNow;
    private static long lastBlinkTime;
    private static String currentItemText;
    private static boolean isTextShown;
    private static String textLabel;
    private static boolean showDots;
    private static BitmapFont textFont;
    private static int textY;
    private static boolean textFillsScreen;
    private static int dotCount;
    private static int dotTimer;
    private static char[] dotChars;
    private static BitmapFont resultFont;
    private static String[] resultOptions;
    private static String resultTitle;
    private static boolean isResultShown;
    private static int resultImageY;
    private static int resultMenuY;
    private static FrameSequencer resultSequencer;
    private static int resultBorder;
    private static int resultImageWidth;
    private static int resultImageHeight;
    private static BitmapFont messageFont;
    private static FrameSequencer toolMode;
    private static int frameTime;
    private static boolean isMessageShown;
    private static boolean isPopupShown;
    private static int pageIndex;
    private static int pageCount;
    private static boolean isScoreTableShown;
    private static String[] tableNames;
    private static int[] tableScores;
    private static BitmapFont tableFont;
    private static BitmapFont tableTitleFont;
    private static String tableTitle;
    private static char[][] tableTitleLines;
    private static int tableX;
    private static int tableY;
    private static int tableWidth;
    private static int tableHeight;
    private static int tableVisibleRows;
    private static int tableScroll;
    private static int tableRowCount;
    private static boolean isTextBoxShown;
    private static String textBoxTitle;
    private static BitmapFont textBoxFont;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textBoxVisibleLines;
    private static int textBoxScroll;
    private static int textBoxLineCount;
    /**
     * Same three-row layout as menuTitleLines: characters, then line start offsets, then line end
     * offsets.
     */
    private static char[][] textBoxLines;
    public static int currentState;
    private static BitmapFont smallFont;
    private static BitmapFont defaultFont;

    //<editor-fold defaultstate="collapsed desc="Highscore persistence">

    public static void loadHighScores(DataInputStream input) throws IOException {
        // The stream must match saveHighScores: one int count, then five pairs of a UTF name and
        // an int score, read in order.
        highscoreCount = input.readInt();
        for (int i = 0; i < 5; i++) {
            highScoreNames[i] = input.readUTF();
            highScores[i] = input.readInt();
        }

        // weekday names are mapped to the matching string id; anything else is cleared
        for (int i = 0; i < highScoreNames.length; i++) {
            String str;
            // compareTo equal to 0 is an exact, case-sensitive match. After loading, each name is
            // therefore either the current-language string for one of the seven name groups, or
            // empty.
            highScoreNames[i] = ((str = highScoreNames[i]).compareTo("Monday")    == 0
                       || str.compareTo("Montag")   == 0
                       || str.compareTo("Lunes")    == 0
                       || str.compareTo("Lundi")    == 0
                       || str.compareTo("Luned\u00ec") == 0
                       || str.compareTo("Segunda")  == 0) ? getString(570360149)
                      : (str.compareTo("Tuesday")   == 0
                         || str.compareTo("Dienstag")  == 0
                         || str.compareTo("Martes")    == 0
                         || str.compareTo("Mardi")     == 0
                         || str.compareTo("Marted\u00ec") == 0
                         || str.compareTo("Ter\u00e7a")   == 0) ? getString(570360150)
                         : (str.compareTo("Wednesday")   == 0
                            || str.compareTo("Mittwoch")    == 0
                            || str.compareTo("Mi\u00e9rcoles") == 0
                            || str.compareTo("Mercredi")    == 0
                            || str.compareTo("Mercoled\u00ec") == 0
                            || str.compareTo("Quarta")      == 0) ? getString(570360151)
                            : (str.compareTo("Thursday")   == 0
                               || str.compareTo("Donnerstag") == 0
                               || str.compareTo("Jueves")     == 0
                               || str.compareTo("Jeudi")      == 0
                               || str.compareTo("Gioved\u00ec") == 0
                               || str.compareTo("Quinta")     == 0) ? getString(570360152)
                               : (str.compareTo("Friday")  == 0
                                  || str.compareTo("Freitag")  == 0
                                  || str.compareTo("Viernes")  == 0
                                  || str.compareTo("Vendredi") == 0
                                  || str.compareTo("Venerd\u00ec") == 0
                                  || str.compareTo("Sexta")    == 0) ? getString(570360153)
                                  : (str.compareTo("Saturday") == 0
                                     || str.compareTo("Samstag")  == 0
                                     || str.compareTo("S\u00e1bado")  == 0
                                     || str.compareTo("Samedi")   == 0
                                     || str.compareTo("Sabato")   == 0
                                     || str.compareTo("S\u00e1bado")  == 0) ? getString(570360154)
                                     : (str.compareTo("Sunday")  == 0
                                        || str.compareTo("Sonntag")  == 0
                                        || str.compareTo("Domingo")  == 0
                                        || str.compareTo("Dimanche") == 0
                                        || str.compareTo("Domenica") == 0
                                        || str.compareTo("Domingo")  == 0) ? getString(570360155)
                                        : "";
        }
    }

    /**
     * Writes the same layout that loadHighScores reads. Every name must be non-null, since
     * DataOutputStream.writeUTF throws NullPointerException on null.
     */
    public static void saveHighScores(DataOutputStream output) throws IOException {
        output.writeInt(highscoreCount);
        for (int i = 0; i < 5; i++) {
            output.writeUTF(highScoreNames[i]);
            output.writeInt(highScores[i]);
        }
    }

    /**
     * Zeroes all five scores and gives every slot the string id that loadHighScores assigns to the
     * first name group.
     */
    public static void resetHighScores() {
        for (int i = 0; i < 5; i++) {
            highScores[i] = 0;
            highScoreNames[i]  = getString(570360149);
        }
    }

    private static boolean isHighScore(int s) {
        // Strictly greater only, so a tie with the fifth score does not qualify; with scores 50,
        // 40, 30, 20, 10, a score of 10 returns false and 11 returns true.
        return s > highScores[4] ? true : false;
    }

    private static void insertHighScore(int s, String n) {
        // j stays 0 when no lower slot matches, so the caller must first check the score with
        // isHighScore.
        int j = 0;
        for (int i = 4; i > 0; i--) {
            // Finds the first slot, counting up from the bottom, whose score is below s while the
            // slot above it is at least s. With 50, 40, 30, 20, 10 and s = 35, the match is at i =
            // 2; a tie such as s = 40 also gives i = 2, so it lands below the older equal score.
            if (s > highScores[i] && s <= highScores[i - 1]) {
                j = i;
                break;
            }
        }

        // Shifts from the bottom up so each entry is copied before it is overwritten; the old
        // fifth entry falls off. With j = 2 the table becomes 50, 40, 35, 30, 20.
        for (int i = 4; i > j; i--) {
            highScores[i] = highScores[i - 1];
            highScoreNames[i]  = highScoreNames[i - 1];
        }

        highScores[j] = s;
        highScoreNames[j]  = n;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed desc="init">

    private static void initMenus() {

        // Group 3 is loaded before the FrameSequencer for group 3 is built, and removeCached runs
        // only after both arrow images are created from their resources.
        loadGroup(3, 0);
        toolMode = new FrameSequencer(3, 0);
        loadLayers();
        upArrowImage   = new SpriteImage(loadResource(33554954));
        downArrowImage = new SpriteImage(loadResource(33554924));
        removeCached(33554954);
        removeCached(33554924);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed desc="update">

    private static void updateInput(int dt) {
        // The menu, text box and score table each take keys only while MainCanvas.needsRotation()
        // is false; key 256 moves toward lower indices and key 128 toward higher ones.
        if (isMenuShown && !MainCanvas.needsRotation()) {
            if (isKeyPressed(256)) {
                // May pass -1 or itemCount; setSelection wraps these to the last or first item.
                setSelection(selectedIndex - 1);
            } else if (isKeyPressed(128)) {
                setSelection(selectedIndex + 1);
            }
            menuCursor.advance(dt);
        }
        if (isTextBoxShown && !MainCanvas.needsRotation()) {
            // The scroll step grows with the overflow: 80 lines with 10 visible gives 70 / 35 + 1
            // = 3 lines per press, while 30 lines with 10 visible gives 1.
            int inc = (textBoxLineCount - textBoxVisibleLines) / 35 + 1;
            if (isKeyPressed(256)) {
                textBoxScroll -= inc;
                // Clamps the scroll to the range 0 through line count minus visible lines, so the
                // window never runs past the last line.
                textBoxScroll = Math.max(0, textBoxScroll);
            } else if (isKeyPressed(128)) {
                textBoxScroll += inc;
                textBoxScroll = Math.min(textBoxScroll, textBoxLineCount - textBoxVisibleLines);
            }
        }
        if (isScoreTableShown && !MainCanvas.needsRotation()) {
            if (isKeyPressed(256)) {
                tableScroll--;
                tableScroll = Math.max(0, tableScroll);
            } else if (isKeyPressed(128)) {
                tableScroll++;
                // Scrolls one row per press, clamped the same way as the text box.
                tableScroll = Math.min(tableScroll, tableRowCount - tableVisibleRows);
            }
        }
        if (isTextShown) {
            dotTimer += dt;
            // Every 200 ms of accumulated dt, dotCount steps through 0, 1, 2, 3 and back to 0;
            // resetting the timer to 0 drops any time left over past 200.
            if (dotTimer >= 200) {
                dotTimer = 0;
                dotCount = (dotCount + 1) % 4;
            }
            if (isMenuActive()) {
                updateMenuTimer(dt);
            }
        }
        // frameTime keeps counting every update, whichever widget is showing.
        frameTime += dt;
        // Keys 64 and 32 step the page back and forward, staying within 0 to pageCount - 1.
        if (isKeyPressed(64) && pageIndex > 0) {
            pageIndex--;
        }
        if (isKeyPressed(32) && pageIndex < pageCount - 1) {
            pageIndex++;
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed desc="render">

    private static void drawScreen() {
        // Each widget block draws only when its flag is on. The blocks run in a fixed order, so
        // later widgets paint over earlier ones, and finishFrame always runs last.
        if (isMenuShown) {
            // The menu's y includes MainCanvas.mainMenuYOffset, while a single-line title
            // subtracts it again and so sits exactly at menuTop.
            int y = menuTop + MainCanvas.mainMenuYOffset;
            int screenCenterX = menuWidth >> 1;
            int rowH = menuFont.getHeight();
            updateScroll();
            if (menuTitleLines != null) {
                // Titles of 20 or more characters, outside state 21, are pushed down 14 pixels
                // before the wrapped frame and again by a tenth of the screen height before the
                // list.
                if (currentState != 21) {
                    if (menuTitle != null && menuTitle.length() >= 20) {
                        y += 14;
                    }
                }
                int lineY = y;
                // The frame is as tall as the wrapped line count times the title font height.
                drawFrame(5, lineY,
                          MainCanvas.screenWidth - 10,
                          menuTitleLines[1].length * menuTitleFont.getHeight());
                for (int i = 0; i < menuTitleLines[1].length; i++) {
                    menuTitleFont.drawText(menuTitleLines[0], menuTitleLines[1][i],
                                        menuTitleLines[2][i], screenCenterX, lineY, 0, 0,
                                        MainCanvas.screenWidth, MainCanvas.screenHeight, 0x11);
                    lineY += menuTitleFont.getHeight();
                }
            } else if (menuTitle != null) {
                menuFont.stringWidth(menuTitle);
                menuTitleFont.drawString(menuTitle, screenCenterX,
                               (y - MainCanvas.mainMenuYOffset), 0x11);
                // Moves below a single-line title by one row height plus 10 pixels.
                y += rowH - 5 + 15;
            }
            if (currentState != 21) {
                if (menuTitle != null && menuTitle.length() >= 20) {
                    y += MainCanvas.screenHeight / 10;
                }
            }
            if (visibleCount == itemCount) {
                // The whole difference is halved before 11 is subtracted, because >> binds looser
                // than minus. With menuHeight 200, rowH 20, a title and 3 items: (200 - 20 - 16 -
                // 50) >> 1 = 57, so y grows by 46.
                y += (menuHeight - (menuTitle
                                    != null ? rowH : 0) - 16
                      - (visibleCount - 1) * (rowH + 5) >> 1) - 5 - 6;
            }
            if (itemCount > 1 && !MainCanvas.noArrowMenu) {
                upArrowImage.drawAligned(screenCenterX, y, 0x11, 0);
            }
            // Steps 8 pixels below the up arrow's position before the list starts.
            y += 8;
            boolean allVisible = visibleCount == itemCount;
            // Rows with 5-pixel gaps between them but none after the last: 4 rows of height 20
            // give 4 * 25 - 5 = 95.
            int  listHeight    = visibleCount * (rowH + 5) - 5;
            // Clips to the list window, so the extra rows drawn above and below it are cut off.
            setClip(0, y, menuWidth, listHeight);
            int listTop    = y;
            // When the list scrolls, one extra row is drawn above and below the window, starting
            // one row pitch above listTop. For example, with 7 items, 4 visible and offset 0, rows
            // -1 through 4 are drawn.
            int first      = scrollOffset - (allVisible ? 0 : 1);
            int end        = scrollOffset + visibleCount + (allVisible ? 0 : 1);
            int itemY      = y - (allVisible ? 0 : rowH + 5);
            for (int row = first; row < end; row++) {
                // Wraps negative and overflowing rows: row -1 with 7 items gives (-1 + 7) % 7 = 6.
                int index = (row + menuItems.length) % menuItems.length;
                // A null item is skipped without advancing itemY, so the next item takes its place
                // on screen.
                if (menuItems[index] == null) {
                    continue;
                }
                BitmapFont curFont = menuFont;
                // The highlight bar spans the full menu width behind the selected item, even on
                // the clipped extra rows.
                if (index == selectedIndex) {
                    graphics.setColor(0xf2b700);
                    fillRect(0, itemY,
                                 menuWidth, rowH);
                }
                int textWidth = curFont.stringWidth(menuItems[index]);
                // Shadows are drawn only for rows inside the scroll window that fit completely
                // within the list; state 4 shifts them down by MainCanvas.menuOffset.
                if (row >= scrollOffset && row < scrollOffset + visibleCount
                    && itemY >= listTop
                    && itemY <= listTop + listHeight - rowH) {
                    if (currentState == 4) {
                        drawShadow(screenCenterX - textWidth / 2,
                                   screenCenterX + textWidth / 2, (itemY + MainCanvas.menuOffset));
                    } else {
                        drawShadow(screenCenterX - textWidth / 2,
                                   screenCenterX + textWidth / 2, itemY);
                    }
                }
                currentItemText = menuItems[index];
                // The item matching string 570360297 blinks. The timer toggles only in state 18
                // and is checked once per drawScreen call, so in other states the item keeps
                // whichever visibility isBlinkOn last had.
                if (menuItems[index].equals(getString(570360297))) {
                    if (currentState == 18) {
                        if (((blinkNow = System.currentTimeMillis()) - lastBlinkTime) >= blinkInterval
                            && isBlinkOn) {
                            isBlinkOn      = false;
                            lastBlinkTime = System.currentTimeMillis();
                        } else if (blinkNow - lastBlinkTime >= blinkInterval && !isBlinkOn) {
                            isBlinkOn      = true;
                            lastBlinkTime = System.currentTimeMillis();
                        }
                    }
                    currentItemText = (isBlinkOn ? getString(570360297) : " ");
                }
                curFont.drawString(currentItemText, screenCenterX, itemY, 0x11);
                itemY += rowH;
                // Adds the 5-pixel gap after every drawn row except the last, matching listHeight.
                if (row != end - 1) {
                    itemY += 5;
                }
            }
            // listBottom excludes the extra row below the window, so the down arrow sits right
            // under the last visible row.
            int listBottom = listTop + listHeight;
            // Restores the clip to the menu rectangle only; drawText later widens it to the full
            // screen.
            setClip(0, menuTop, menuWidth, menuHeight);
            if (itemCount > 1 && !MainCanvas.noArrowMenu) {
                downArrowImage.drawAligned(screenCenterX, listBottom, 0x11,
                                            0);
            }
        }
        if (isTextBoxShown) {
            int lineY = textBoxY;
            int centerX = textBoxX + (textBoxWidth >> 1);
            int lineHeight = textBoxFont.getHeight();
            updateScroll();
            drawFrame(textBoxX, textBoxY,
                      textBoxWidth, textBoxHeight);
            // The title is drawn at a fixed y of 29, whatever textBoxY is.
            if (textBoxTitle != null) {
                textBoxFont.drawString(textBoxTitle, centerX, 29,
                               0x11);
            }
            setClip(textBoxX, textBoxY,
                    textBoxWidth, textBoxHeight);
            // The up arrow is drawn only when the box has been scrolled away from the first line.
            if (textBoxScroll != 0) {
                upArrowImage.drawAligned(centerX, lineY,
                                   0x11, 0);
            }
            lineY += 8;
            char[] text       = textBoxLines[0];
            char[] lineStarts = textBoxLines[1];
            char[] lineEnds   = textBoxLines[2];
            // Reads offsets up to textBoxScroll + textBoxVisibleLines - 1, so the visible count
            // must not exceed the number of wrapped lines.
            for (int line = textBoxScroll; line < textBoxScroll + textBoxVisibleLines; line++) {
                textBoxFont.drawText(text, lineStarts[line],
                                    lineEnds[line], centerX, lineY, textBoxX,
                                    textBoxY, textBoxWidth,
                                    textBoxHeight, 0x11);
                lineY += lineHeight;
            }
            // The down arrow is drawn while lines remain below the window.
            if (textBoxVisibleLines < textBoxLineCount && textBoxScroll + textBoxVisibleLines
                != textBoxLineCount) {
                downArrowImage.drawAligned(centerX, lineY,
                                    0x11, 0);
            }
        }
        if (isScoreTableShown) {
            int    rowY      = tableY;
            int    halfWidth = tableWidth >> 1;
            int    arrowX    = MainCanvas.screenWidth >> 1;
            int    rowH      = tableFont.getHeight();
            // Starts from a reset clip, so the menu clip set earlier does not cut off the table.
            resetClip();
            updateScroll();
            drawFrame(tableX, tableY,
                      tableWidth, tableHeight);
            if (tableTitleLines != null) {
                // Title lines are centred 20 pixels right of the table's half width, starting at y
                // 29.
                int titleX = halfWidth + 20;
                int titleY = 29;
                drawFrame(5, 29,
                          MainCanvas.screenWidth - 10,
                          tableTitleLines[1].length * tableTitleFont.getHeight());
                for (int i = 0; i < tableTitleLines[1].length; i++) {
                    tableTitleFont.drawText(tableTitleLines[0], tableTitleLines[1][i],
                                       tableTitleLines[2][i], titleX, titleY, 0,
                                       0, MainCanvas.screenWidth,
                                       MainCanvas.screenHeight, 0x11);
                    titleY += tableTitleFont.getHeight();
                }
            } else {
                int titleX = halfWidth + 20;
                if (tableTitle != null) {
                    tableFont.stringWidth(tableTitle);
                    tableTitleFont.drawString(tableTitle, titleX, 29,
                                  0x11);
                }
            }
            if (tableVisibleRows == tableRowCount) {
                // Centres the rows when they all fit, halving the whole difference as in the menu
                // but without the extra 11-pixel lift.
                rowY
                    += tableHeight - (tableTitle
                              != null
                              ? rowH : 0) - 16
                       - (tableVisibleRows - 1) * (rowH + 5) >> 1;
            }
            if (tableScroll != 0) {
                upArrowImage.drawAligned(arrowX, rowY, 0x11, 0);
            }
            rowY += 8;
            for (int row = tableScroll; row < tableScroll + tableVisibleRows; row++) {
                // Anchors 20 and 24 match the Graphics TOP|LEFT and TOP|RIGHT values, so names
                // line up at tableX and scores line up against the mirrored right margin.
                tableFont.drawString(tableNames[row], tableX, rowY,
                                      20);
                tableFont.drawString(tableScores[row] + "", MainCanvas.screenWidth - tableX,
                                      rowY, 24);
                rowY += rowH;
                if (row != tableScroll + tableVisibleRows - 1) {
                    rowY += 5;
                }
            }
            if (tableVisibleRows < tableRowCount && tableScroll + tableVisibleRows != tableRowCount) {
                downArrowImage.drawAligned(arrowX, rowY, 0x11,
                                      0);
            }
        }
        // Always called: it sets a full-screen clip even when no label is shown, so later blocks
        // draw unclipped.
        drawText();
        if (isMessageShown) {
            // The message screen fills the whole frame, then prints a line chosen by resultMode
            // and resultDetail. In resultMode 1 only, a second line chosen by resultExtra follows,
            // both inset by one font height.
            clearWithColor(0x32bf55);
            prepareLabel();
            int margin = messageFont.getHeight();
            messageFont.drawString(getString(getMessageOffset(resultMode, resultDetail)), margin, margin, 20);
            if (resultMode == 1) {
                messageFont.drawString(getString(getMessageId(resultExtra)), margin, margin + messageFont.getHeight(), 20);
            }
        }
        if (isResultShown) {
            resetClip();
            int       centerX = MainCanvas.screenWidth / 2;
            // The menu block has already called updateScroll this frame when both widgets are on,
            // so it is skipped here to run only once.
            if (!isMenuShown) {
                updateScroll();
            }
            if (resultTitle != null) {
                resultFont.stringWidth(resultTitle);
                resultFont.drawString(resultTitle, centerX, 29, 17);
            }

            int imageY = resultImageY;
            if (isMenuActive()) {
                drawMenu();
            } else {
                graphics.setColor(0);
                // Draws a black rectangle resultBorder pixels wider than the picture on every
                // side, then a white one inset by 1 pixel. For example, width 40 and border 3 give
                // a 46-pixel black box and a 44-pixel white box, both centred. The picture is
                // painted on top.
                fillRect(centerX - resultBorder - resultImageWidth / 2,
                             imageY - resultBorder,
                             resultImageWidth + (resultBorder << 1),
                             resultImageHeight + (resultBorder << 1));
                graphics.setColor(0xffffff);
                fillRect(centerX - resultBorder + 1 - resultImageWidth / 2,
                             imageY - resultBorder + 1,
                             resultImageWidth + (resultBorder << 1) -
                             2,
                             resultImageHeight + (resultBorder << 1) -
                             2);
                resultSequencer.paint(centerX, imageY);
            }
        }
        finishFrame();
    }

    private static void clearState() {
        // Only the visibility flags are cleared; widget data stays in place until the next show
        // method replaces it.
        isMenuShown       = false;
        isTextBoxShown    = false;
        isScoreTableShown = false;
        isTextShown       = false;
        isMessageShown    = false;
        isResultShown     = false;
        isPopupShown      = false;
    }

    private static void showMenu(String[] menu, String title, BitmapFont font) {
        // Gives the menu the full screen width and everything below the 29-pixel top band.
        showMenuAt(menu, title, font, 29, MainCanvas.screenWidth, MainCanvas.screenHeight - 29);
    }

    private static void showMenuAt(String[] menu, String title, BitmapFont font, int top, int width, int height) {
        clearState();
        isMenuShown   = true;
        menuItems     = menu;
        menuTitle     = title;
        menuFont      = font;
        menuTop       = top;
        menuWidth     = width;
        menuHeight    = height;
        itemCount     = menuItems.length;
        // Example: height 200, font height 20, with a title: available = 175 and (175 - 8) / 25 =
        // 6. With 10 items that is too few, so 16 more is removed and 159 / 25 = 6 rows. With 3
        // items the later min gives 3.
        int available = menuHeight;
        if (menuTitle != null) {
            available -= menuFont.getHeight() + 5;
        }
        // The width test uses defaultFont, but a title too wide for the screen is wrapped in
        // smallFont to the screen width minus the width of two 'a' characters.
        menuTitleFont = defaultFont;
        // Cleared so a wrap left from an earlier title is never reused.
        menuTitleLines = null;
        if (menuTitle != null) {
            if (menuTitleFont.stringWidth(menuTitle) > MainCanvas.screenWidth) {
                menuTitleFont  = smallFont;
                menuTitleLines = menuTitleFont.wrapText(menuTitle,
                                                  MainCanvas.screenWidth
                                                  - (menuTitleFont.measure(
                                                      new char[] { 'a', 'a' })));
            } else {
                menuTitleLines = null;
            }
        }
        visibleCount = (available - 8) / (menuFont.getHeight() + 5);
        if (visibleCount < itemCount) {
            available -= 16;
            visibleCount = available / (menuFont.getHeight() + 5);
        }
        visibleCount = Math.min(visibleCount, itemCount);
        // Every show starts scrolled to the top with the first item selected.
        scrollOffset = 0;
        selectedIndex  = 0;
    }

    private static int getSelectedIndex() {
        return selectedIndex;
    }

    private static String getSelectedItem() {
        // Returns an empty string when no menu is shown.
        return menuItems != null && isMenuShown ? menuItems[selectedIndex] : "";
    }

    private static void scrollTo(int i) {
        setSelection(i);
    }

    private static void setSelection(int i) {
        // A jump of more than one item always rescrolls. A single step rescrolls only when the
        // list overflows and the wrapped target is outside the current window.
        boolean bool = false;
        if (Math.abs(selectedIndex - i) > 1) {
            bool = true;
        } else if (visibleCount != itemCount) {
            int wrapped = (i + menuItems.length) % menuItems.length;
            bool = true;
            for (int row = scrollOffset; row < scrollOffset + visibleCount; row++) {
                if ((row + menuItems.length) % menuItems.length == wrapped) {
                    bool = false;
                    break;
                }
            }
        }

        int delta;
        if ((delta = selectedIndex - i) != 0) {
            Math.abs(delta);
        }

        int index = (i + menuItems.length) % menuItems.length;
        if (bool) {
            // Past the first page, moving down puts the item on the bottom row and moving up puts
            // it on the top row. Example: 7 items, 4 visible, offset 0: pressing up from 0 wraps
            // to index 6 and gives offset 6 - 4 + 1 = 3. Pressing down from 6 wraps to 0, which
            // resets the offset to 0.
            if (index >= visibleCount) {
                if (index > selectedIndex) {
                    scrollOffset = index - visibleCount
                                     + 1;
                } else {
                    scrollOffset = index;
                }
            } else if (index == 0) {
                scrollOffset = 0;
            } else {
                // Otherwise, an item on the first page that is out of view pulls the window up by
                // one row, never below 0.
                int offset = scrollOffset;
                scrollOffset = Math.max(--offset, 0);
            }
        }
        selectedIndex = index;
    }

    private static void showText(String label, BitmapFont font, int y, boolean bool) {
        clearState();
        // Restarts the dot animation, so each new label begins with no dots; bool makes drawText
        // fill the screen before drawing the label.
        isTextShown     = true;
        textLabel       = label;
        textFont        = font;
        textY           = y;
        textFillsScreen = bool;
        dotTimer        = 0;
        dotCount        = 0;
        showDots        = true;
    }

    private static void drawText() {
        setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (!isTextShown) {
            return;
        }
        if (textFillsScreen) {
            clearWithColor(0x07adde);
        }
        int labelWidth = textFont.stringWidth(textLabel);
        int dotWidth = textFont.measure(dotChars);
        // Subtraction binds tighter than >>, so this centres the label: a 100-pixel label on a
        // 240-pixel screen starts at x 70.
        int x = MainCanvas.screenWidth - textFont.stringWidth(textLabel) >> 1;
        if (showDots) {
            textFont.drawString(textLabel, x, textY, 20);
            // Draws dotCount copies of dotChars, starting 1 pixel after the label and spaced by
            // their width plus 2.
            int dotX = x + (labelWidth + 1);
            for (int i = 0; i < dotCount; i++) {
                textFont.drawChars(dotChars, dotX, textY);
                dotX += dotWidth + 2;
            }
        } else if (dotCount >= 2) {
            textFont.drawString(textLabel, x, textY, 20);
        }
        if (isMenuActive()) {
            drawMenu();
        }
    }

    private static void buildMenu() {
        resultTicks = 0;
        if (resultFont == null) {
            resultFont = defaultFont;
        }
        if (resultSequencer == null) {
            loadGroup(7, 0);
            resultSequencer = new FrameSequencer(7, 0);
        }
        // Sequence 2 is selected before measuring, so the picture size always comes from sequence
        // 2, even when the switch later picks another sequence.
        resultSequencer.setSequence(2);
        resultSequencer.updateBounds();
        // bounds is shared static data filled by updateBounds, so it is read right after that
        // call.
        resultImageWidth  = FrameSequencer.bounds[4];
        resultImageHeight = FrameSequencer.bounds[5];

        int menuSpace = 2 * resultFont.getHeight() + 20;

        int areaHeight = MainCanvas.screenHeight - (29 + resultFont.getHeight()
                                + 5);
        // Splits the space left below the title into three equal gaps: above the picture, between
        // picture and menu, and below the menu. Example: screen 320, font 16, picture 100 gives
        // area 270, gap 39, image y 89 and menu y 228.
        int gap = (areaHeight - (menuSpace + FrameSequencer.bounds[5])) / 3;
        resultMenuY   = MainCanvas.screenHeight - areaHeight + FrameSequencer.bounds[5] + (gap << 1);
        resultImageY  = MainCanvas.screenHeight - areaHeight + gap;
        // Each end reason sets the title, a one- or two-option list and the picture sequence; an
        // unlisted reason changes none of these, but the result screen still turns on.
        switch (getEndReason()) {
                case 1:
                    // Game modes 1, 2 and 4 get their own titles; every other mode falls back to a
                    // general title.
                    switch (gameMode) {
                            case 1:
                                resultTitle = getString(570360277);
                                break;
                            case 2:
                                resultTitle = getString(570360278);
                                break;
                            case 4:
                                resultTitle = getString(570360279);
                                break;
                            default:
                                resultTitle = getString(570360265);
                                break;
                    }
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360173);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, MainCanvas.screenWidth, MainCanvas.screenHeight - resultMenuY);
                    resultSequencer.setSequence(0);
                    break;
                case 2:
                    // This reason has no title and sets no sequence, so sequence 2 from above
                    // stays. It feeds the menu-state calls with lastMessage before showing its two
                    // options.
                    resultTitle = null;

                    setMenuState(7);
                    lastMessage = getString(570360260);
                    addMenuEntry(570360261);
                    advanceMenu();
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360172);
                    resultOptions[1] = getString(570360124);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, MainCanvas.screenWidth, MainCanvas.screenHeight - resultMenuY);
                    break;
                case 3:
                    resultTitle = getString(570360266);
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360171);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, MainCanvas.screenWidth, MainCanvas.screenHeight - resultMenuY);
                    resultSequencer.setSequence(2);
                    break;
                case 4:
                    resultTitle = getString(570360267);
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360171);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, MainCanvas.screenWidth, MainCanvas.screenHeight - resultMenuY);
                    resultSequencer.setSequence(1);
                    break;
                case 5:
                    resultTitle = getString(570360269);
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360171);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, MainCanvas.screenWidth, MainCanvas.screenHeight - resultMenuY);
                    resultSequencer.setSequence(1);
                    break;
                case 6:
                    resultTitle = getString(570360268);
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360171);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, MainCanvas.screenWidth, MainCanvas.screenHeight - resultMenuY);
                    resultSequencer.setSequence(1);
                    break;
                case 7:
                    // Rank levels 1 to 3 choose both a title and picture sequences 3 to 5; any
                    // other rank uses sequence 0.
                    switch (rankLevel) {
                            case 1:
                                resultTitle = getString(570360262);
                                resultSequencer.setSequence(3);
                                break;
                            case 2:
                                resultTitle = getString(570360263);
                                resultSequencer.setSequence(4);
                                break;
                            case 3:
                                resultTitle = getString(570360264);
                                resultSequencer.setSequence(5);
                                break;
                            default:
                                resultTitle = getString(570360270);
                                resultSequencer.setSequence(0);
                                break;
                    }
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360173);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, MainCanvas.screenWidth, MainCanvas.screenHeight - resultMenuY);
                    break;
                case 8:
                    resultTitle = getString(570360259);
                    resultOptions = new String[1];
                    resultOptions[0] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, MainCanvas.screenWidth, MainCanvas.screenHeight - resultMenuY);
                    resultSequencer.setSequence(0);
                    break;
                case 9:
                    resultTitle = getString(570360258);
                    resultSequencer.setSequence(2);
                    resultOptions = new String[1];
                    resultOptions[0] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, MainCanvas.screenWidth, MainCanvas.screenHeight - resultMenuY);
                    break;
                case 10:
                    resultTitle = getString(570360276);
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360171);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, MainCanvas.screenWidth, MainCanvas.screenHeight - resultMenuY);
                    resultSequencer.setSequence(1);
                    break;
                case 11:
                    resultTitle = getString(570360270);
                    resultOptions = new String[1];
                    resultOptions[0] = getString(570360173);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, MainCanvas.screenWidth, MainCanvas.screenHeight - resultMenuY);
                    resultSequencer.setSequence(0);
                    break;
                default:
                    break;
        }

        // Set last because each showMenuAt above calls clearState, which would otherwise turn the
        // result screen off again.
        isResultShown = true;
    }

    //</editor-fold>
}
