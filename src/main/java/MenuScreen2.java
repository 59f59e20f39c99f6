/**
 * Scrollable menu list state/rendering.
 * Owns menu item pagination, selection wrapping, and some header/panel presentation.
 * @see MenuRenderer
 */
public final class MenuScreen2 {

    /**
     * Set by show; tick and render do nothing while this is false, and getSelectedItem then
     * returns an empty string.
     */
    public static boolean active;
    private static String[] items;
    private static int areaY, areaWidth, areaHeight;
    /**
     * visibleCount is the number of full rows that fit, firstVisible is the item index of the top
     * row, and selected is always normalized into 0..itemCount-1 by moveSelection.
     */
    private static int visibleCount, firstVisible, itemCount, selected;

    public static String title;
    private static Font2 font, textFont;
    // For selectable text/instructions
    private static char[][] wrapped; // chars, lineStarts, lineLengths, lineWidths
    /**
     * Milliseconds between on/off toggles of the blinking item.
     */
    private static int blinkPeriod = 750;
    private static boolean blinkOn = true;
    private static long nowMillis = 0, blinkStart = 0;
    private static String currentItem;

    public static void show(String[] items, String title, Font2 font) {
        // Default area starts 36 pixels down and spans the full width and the rest of the screen
        // height.
        show(items, title, font, 36, DeviceProfile.screenWidth, DeviceProfile.screenHeight - 36);

    }

    /**
     * Shows the menu using the given font and bounding rectangle.
     * @param offsetX Top of the menu area
     * @param system Width of the menu area
     * @param panelHeight Height of the menu area
     */
    public static void show(String[] items, String title, Font2 font, int offsetX, int system, int panelHeight) {
        GameLoop.resetFlags();
        active = true;
        MenuScreen2.items = items;
        MenuScreen2.title = title;
        MenuScreen2.font = font;
        areaY = offsetX;
        areaWidth = system;
        areaHeight = panelHeight;
        itemCount = MenuScreen2.items.length;
        // A single-line title takes one line plus a 10 pixel gap from the height left for items.
        int remainingHeight = areaHeight;
        if (MenuScreen2.title != null) {
            remainingHeight -= MenuScreen2.font.getLineHeight() + 10;
        }
        textFont = GameFlow.mainScreen;
        wrapped = null;
        if (MenuScreen2.title != null) {
            // Titles wider than the screen with the main font switch to the other font and are
            // wrapped to the screen width minus two 'a' widths; wrapped stays null for short
            // titles.
            boolean preferCurrent = textFont.measure(MenuScreen2.title) > DeviceProfile.screenWidth;
            if (preferCurrent) {
                textFont = GameFlow.currentScreen;
                wrapped = textFont.wrapLines(
                        MenuScreen2.title, DeviceProfile.screenWidth - textFont.measure(new char[]{'a', 'a'}));
            } else {
                wrapped = null;
            }
        }
        // Each row costs lineHeight + 10, but the last has no trailing gap, hence the -10; e.g.
        // 280 pixels with 20 pixel lines gives 270 / 30 = 9 rows.
        visibleCount = (remainingHeight - 10) / (MenuScreen2.font.getLineHeight() + 10);
        if (visibleCount < itemCount) {
            // When the list must scroll, 20 pixels are reserved for the arrows; with 12 items the
            // example above drops to 260 / 30 = 8 rows.
            remainingHeight -= 20;
            visibleCount = remainingHeight / (MenuScreen2.font.getLineHeight() + 10);
        }
        visibleCount = Math.min(visibleCount, itemCount);
        firstVisible = 0;
        selected = 0;
    }

    public static void tick(int dt) {
        if (!active) return;
        if (DeviceProfile.isOrientationMismatched()) return;
        // Keys 256 and 128 move up and down; moveSelection wraps past either end.
        if (KeyInput.isPressed(256)) {
            moveSelection(selected - 1);
        } else if (KeyInput.isPressed(128)) {
            moveSelection(selected + 1);
        }
    MenuRenderer.overlaySprite.advance(dt); // let the sprite play back
    }

    public static void render() {
        if (!active) return;

        int topInset = areaY + DeviceProfile.mainMenuYOffset + DeviceProfile.menuTopOffset, centerX = areaWidth >> 1,
                itemH = font.getLineHeight();

        MenuRenderer.renderMenu();
        if (wrapped != null) {
            // Outside state 21, titles of 20 or more characters push the wrapped panel down 18
            // pixels.
            if (!(GameFlow.currentState == 21) && !(title == null) && title.length() >= 20) topInset += 18;
            int lineY = topInset + DeviceProfile.confirmTextboxYOffset;
            // The panel's height is the number of wrapped lines times the line height.
            MenuRenderer.drawPanel(5, lineY, DeviceProfile.screenWidth - 10,
                    wrapped[1].length * textFont.getLineHeight());
            for (int i = 0; i < wrapped[1].length; ++i) {
                // Each wrapped line is drawn from its start offset and length in the original
                // chars, horizontally centered (anchor bit 1) at the top edge.
                textFont.drawClipped(wrapped[0], wrapped[1][i], wrapped[2][i], centerX, lineY, 0, 0,
                        DeviceProfile.screenWidth, DeviceProfile.screenHeight, 17);
                lineY += textFont.getLineHeight();
            }
        } else if (title != null) {
            font.measure(title);
            // Draw the title line
            textFont.drawString(title, centerX, topInset - DeviceProfile.mainMenuYOffset + DeviceProfile.titleMenuYOffset, 17);
            topInset += itemH - 5;
        }
        if (!(GameFlow.currentState == 21) && !(title == null) && title.length() >= 20)
            topInset += DeviceProfile.screenHeight / 10;
        // When every item fits, the list is centered vertically; the >> 1 halves the whole sum.
        // E.g. areaHeight 200, no offset or title, itemH 20, 3 items: (200 - 20 - 60) >> 1 = 60,
        // so the arrow goes 50 below topInset.
        topInset = (visibleCount == itemCount ? topInset + (areaHeight + DeviceProfile.confirmYOffset
                - (title != null ? itemH : 0) - 20 - (visibleCount - 1) * (itemH + 10) >> 1) - 10 : topInset);
        if (itemCount > 1) {
            if (!DeviceProfile.noArrowMenu) GameLoop.topLayer.drawAnchored(centerX, topInset, 17, 0);
        }

        // Items start 10 pixels below the up arrow.
        topInset += 10;

        // Draw menu
        final boolean fits = (visibleCount == itemCount);
        // Render range
        int y, segmentHeight4, k1;
        y = topInset;
        segmentHeight4 = visibleCount * (itemH + 10) - 10;
        // Clip to exactly the rows' band so partially shown neighbours are cut off.
        Draw.setClip(0, y, areaWidth, segmentHeight4);
        int topY = y, segmentHeight1 = segmentHeight4;
        // When scrolling, one extra item is drawn above and below the window, starting a row
        // higher, so rows peek in at the clip edges.
        k1 = firstVisible - (fits ? 0 : 1);
        for (int l1 = firstVisible + visibleCount + (fits ? 0 : 1), i3 = y - (fits ? 0 : itemH + 10);
             k1 < l1; ++k1) {
            // Get item text & draw highlight behind selected item
            final int MENUITEM_SELECTED_BG_COLOR = 0xf2b700;
            int j3 = items.length;
            // Indices wrap, so k1 = -1 with 5 items draws item 4.
            int index = (k1 + j3) % j3;
            // A null entry is skipped without advancing i3, so later items move up a row.
            if (items[index] == null) continue;
            Font2 valueFont = font;
            if (index == selected) {
                Draw.setColor(MENUITEM_SELECTED_BG_COLOR);
                Draw.fillRect(0, i3, areaWidth, itemH);
            }
            j3 = valueFont.measure(items[index]);
            // Draw the bar under items inside the visible range
            if (k1 >= firstVisible && k1 < firstVisible + visibleCount //
                    && (i3 >= topY && i3 <= topY + segmentHeight1 - itemH)) {
                if (GameFlow.currentState == 4) {
                    MenuRenderer.drawBar(centerX - j3 / 2, centerX + j3 / 2, i3 + DeviceProfile.menuLanguageOffset);
                } else {
                    MenuRenderer.drawBar(centerX - j3 / 2, centerX + j3 / 2, i3);
                }
            }
            String info = currentItem = items[index];
            // This item blinks in state 18
            if (items[index].equals(Resources.readString(570360356))) {
                if (GameFlow.currentState == 18) {
                    nowMillis = System.currentTimeMillis();
                    if (nowMillis - blinkStart >= blinkPeriod && blinkOn) {
                        blinkOn = false;
                        blinkStart = System.currentTimeMillis();
                    } else if (nowMillis - blinkStart >= blinkPeriod && !blinkOn) {
                        blinkOn = true;
                        blinkStart = System.currentTimeMillis();
                    }
                }
                // A single space is drawn while the blink is off.
                String sInfo = blinkOn ? Resources.readString(570360356) : " ";
                info = currentItem = sInfo;
            }
            valueFont.drawString(info, centerX, i3, 17);
            i3 += itemH;
            // The 10 pixel gap follows every drawn row except the last.
            if (k1 != l1 - 1) i3 += 10;
        }

        // Restore the clip of the whole area
        int k3 = topY + segmentHeight1;
        // The down arrow sits 10 pixels below the rows' band.
        k3 += 10;
        // Clip is reset to the whole menu area, not to the full screen.
        Draw.setClip(0, areaY, areaWidth, areaHeight);
        if (itemCount > 1) {
            if (!DeviceProfile.noArrowMenu) GameLoop.bottomLayer.drawAnchored(centerX, k3, 17, 0);
        }
    }

    // Index of the selected item
    public static int getSelected() {
        return selected;
    }

    public static String getSelectedItem() {
        if (items == null || !active) return "";
        return items[selected];
    }

    public static void select(int index) {
        moveSelection(index);
    }

    private static void moveSelection(int finalItem) {
        boolean adjustScroll = false;
        // Check adjacency
        if (Math.abs(selected - finalItem) > 1) {
            adjustScroll = true;
        } else if (visibleCount != itemCount) {
            // Check if in visible range/does not break the wraparound
            finalItem = (finalItem + items.length) % items.length;
            adjustScroll = true;
            // Window rows are compared modulo the item count, so the wrapped extra rows count as
            // visible.
            for (int i = firstVisible; i < firstVisible + visibleCount; ++i) {
                if ((i + items.length) % items.length == finalItem) {
                    adjustScroll = false;
                    break;
                }
            }
        }
        if (selected - finalItem != 0) Math.abs(selected - finalItem);
        finalItem = (finalItem + items.length) % items.length;
        // Update bounds if item moved over previously unadjacent regions
        if (adjustScroll) {
            // Targets among the first visibleCount items scroll back toward the top, going to 0
            // for item 0.
            if (finalItem < visibleCount) {
                if (finalItem == 0) {
                    firstVisible = 0;
                } else {
                    firstVisible = Math.max(--firstVisible, 0);
                }
            } else if (finalItem > selected) {
                // Moving down puts the target on the last row; e.g. 4 rows and target 6 give
                // firstVisible 3.
                firstVisible = finalItem - visibleCount + 1;
            } else {
                // Moving up puts the target on the first row.
                firstVisible = finalItem;
            }
        }
        selected = finalItem;
    }

    public static void refresh() {
        // Re-running show recomputes the layout from the current fonts and screen size and resets
        // the selection to 0.
        if (active && !MenuScreen.ready) {
            show(items, title, font);
        }
    }
}
