/**
 * Holds one static modal vertical menu: open stores items and geometry and works out how many rows
 * fit, update moves the selection from key presses, and paint draws title, arrows and rows each
 * frame. Rows sit font height plus a 10-pixel gap apart. setSelectedIndex wraps the index around
 * the item count and shifts scrollOffset so the selection stays in the window, which paint draws
 * with indices taken modulo the item count. A title wider than the screen is wrapped with
 * BitmapFont.wrap and drawn line by line.
 */
public class ScrollList
{
    public static boolean active;
    public static String[] items;
    public static String title;
    /**
     * Result of titleFont.wrap for a title wider than the screen, or null when the title fits on
     * one line.
     */
    private static char[][] wrappedLines;
    public static BitmapFont listFont;
    public static BitmapFont titleFont;
    public static int listX;
    public static int listY;
    public static int listWidth;
    public static int listHeight;
    /**
     * Rows shown at once, never more than itemCount.
     */
    public static int visibleCount;
    /**
     * Index of the first row in the window.
     */
    public static int scrollOffset;
    public static int itemCount;
    public static int selectedIndex;
    /**
     * Last index passed to setSelectedIndex, before wrapping.
     */
    public static int pendingIndex;
    /**
     * Pixel offset of a scroll in progress; paint shifts rows up by it and uses the selected font
     * only when it is 0.
     */
    public static int scrollPixels;
    /**
     * Blink half-period in milliseconds for blinkMarker.
     */
    static int scrollDelay = 750;
    public static boolean blinkOn = true;
    static long blinkNow = 0L;
    static long blinkLast = 0L;
    public static String currentItem;
    
    public static void init()
    {
    }
    
    public static void show(String items[], String title, BitmapFont font)
    {
        // Default geometry: full screen width, starting 36 pixels down and filling the rest of the
        // height.
        open(items, title, font, 0, 36, DeviceController.screenWidth, DeviceController.screenHeight - 36);
    }
    
    public static void open(String items[], String title, BitmapFont listFont, int listX, int listY, int listWidth, int listHeight)
    {
        // Opening resets selection and scroll state, so every open starts at the first item.
        Modules.clearFlags();
        ScrollList.active = true;
        pendingIndex = 0;
        ScrollList.items = items;
        ScrollList.title = title;
        ScrollList.listFont = listFont;
        ScrollList.listX = listX;
        ScrollList.listY = listY;
        ScrollList.listWidth = listWidth;
        ScrollList.listHeight = listHeight;
        itemCount = ScrollList.items.length;
        int availableHeight = ScrollList.listHeight;
        if(ScrollList.title != null)
        {
            // A title reserves one list row, font height plus the 10-pixel gap.
            availableHeight -= ScrollList.listFont.getHeight() + 10;
        }
        
        titleFont = GameFlow.alertBackdrop;
        wrappedLines = null;
        if(ScrollList.title != null)
        {
        	if(titleFont.stringWidth(ScrollList.title) > DeviceController.screenWidth) {
        		titleFont = GameFlow.backdrop;
        		// Wraps to the screen width minus the width of two 'a' characters as a margin.
        		wrappedLines = titleFont.wrap(ScrollList.title, DeviceController.screenWidth - titleFont.arrayWidth(new char[]{'a','a'}));
        	}
        	else {
        		 wrappedLines = null;
        	}
        }
        
        // Each row takes font height plus 10; when not everything fits, another 10 pixels are held
        // back. Example: height 235 with font 15 gives 225 / 25 = 9 rows, and with 12 items 215 /
        // 25 = 8.
        visibleCount = (availableHeight - 10) / (ScrollList.listFont.getHeight() + 10);
        if(visibleCount < itemCount)
        {
            int reducedHeight = availableHeight - 20;
            visibleCount = reducedHeight / (ScrollList.listFont.getHeight() + 10);
        }
        visibleCount = Math.min(visibleCount, itemCount);
        scrollOffset = 0;
        selectedIndex = 0;
        scrollPixels = 0;
    }
    
    public static void update(int delta)
    {
        if(!active)
        {
            return;
        }
        // While needsOrientationSwap is true the whole update is skipped, including
        // GameGraphics.update.
        if(DeviceController.needsOrientationSwap())
        {
            return;
        }
        // Key mask 256 steps back and 128 steps forward; the else allows only one step per frame.
        if(KeyInput.wasDown(256))
        {
            setSelectedIndex(selectedIndex - 1, true);
        }
        else
        if(KeyInput.wasDown(128))
        {
            setSelectedIndex(selectedIndex + 1, true);
        }
        GameGraphics.update(delta);
    }
    
    public static void paint()
    {
        if(!active)
        {
            return;
        }
        // Starting y adds two device offsets to listY.
        int y = listY + DeviceController.mainMenuYOffset + DeviceController.postviewOffset;
        int centerX = listWidth >> 1;
        // TOP | HCENTER
        int anchor = 17;
        int itemHeight = listFont.getHeight();
        
        GameGraphics.drawListBackground();
        
        if(wrappedLines != null) {
    		// 屏幕上方提示
        	if(GameFlow.state != 21 && title != null && title.length() >= 20)
             {
                 // Titles of 20 or more chars outside state 21 push the wrapped box down 18
                 // pixels; the same condition below adds another screenHeight / 10.
                 y += 18;
             }
    		
    		int textX = centerX;
    		int textY = y + DeviceController.confirmTextboxYOffset;
    		// Box height is the line count times the title font height.
    		GameGraphics.drawTitleBox(5, textY, DeviceController.screenWidth - 10, wrappedLines[1].length * titleFont.getHeight());
    		for(int line = 0; line < wrappedLines[1].length; line++) {
    			// Each wrapped line is drawn from the shared char array by its start and length,
    			// clipped only to the screen.
    			titleFont.drawClipped(wrappedLines[0], wrappedLines[1][line], wrappedLines[2][line], textX, textY, 0, 0, DeviceController.screenWidth, DeviceController.screenHeight, anchor);
    			textY += titleFont.getHeight();
    		}
    	}
        else if(title != null) {
        	// 屏幕上方提示
            listFont.stringWidth(title);
            
            GameGraphics.drawTitleBar(y);
            titleFont.draw(title, centerX, y - DeviceController.mainMenuYOffset + DeviceController.titleMenuYOffset, anchor);
            
            // Rows start one font height minus 5 below the title bar.
            y += (-5 + itemHeight);
        }
        
        if(GameFlow.state != 21 && title != null && title.length() >= 20)
        {
            y += DeviceController.screenHeight / 10;
        }
        // When every item fits, rows are centered in the spare height: list height plus offset,
        // minus the title row, 20 pixels and all but one row pitch.
        if(visibleCount == itemCount)
        {
            int spare = listHeight + DeviceController.confirmScreenYOffset;
            spare = spare - (title != null ? itemHeight : 0);
            spare -= 20;
            spare -= (visibleCount - 1) * (itemHeight + 10);
            y += (spare >> 1) - 10 - 6;
        }
        if(itemCount > 1 && !DeviceController.noArrowMenu)
        {
            Modules.topBorder.drawWithAnchor(centerX, y, anchor, 0);
        }
        y += 10;
        boolean fitsAll = visibleCount == itemCount;
        // The clip covers exactly visibleCount rows without a trailing gap; example: 4 rows of a
        // 15-pixel font give 4 * 25 - 10 = 90.
        int clipHeight = visibleCount * (itemHeight + 10) - 10;
        GraphicsContext.setClip(listX, y, listWidth, clipHeight);
        int clipTop = y;
        y -= scrollPixels;
        // When scrolling, one extra row is drawn above and below the window and y starts a row
        // pitch higher, so partly scrolled rows can show at the clipped edges.
        int firstRow = scrollOffset - (fitsAll ? 0 : 1);
        int endRow = scrollOffset + visibleCount + (fitsAll ? 0 : 1);
        int firstVisible = scrollOffset;
        y -= fitsAll ? 0 : itemHeight + 10;
        for(int row = firstRow; row < endRow; row++)
        {
            // Adding items.length before the modulo keeps row -1 valid: with 5 items it maps to
            // index 4.
            int index = (row + items.length) % items.length;
            if(items[index] == null)
            {
                continue;
            }
            BitmapFont font = listFont;
            if(index == selectedIndex && scrollPixels == 0)
            {
                font = GameFlow.logoBackdrop;
            }
            int textWidth = font.stringWidth(items[index]);
            // Markers and highlight are drawn only for rows inside the window whose top lies far
            // enough within the clip for the full font height.
            if(row >= scrollOffset && row < scrollOffset + visibleCount && y >= clipTop && y <= clipTop + clipHeight - itemHeight)
            {
                if(index == selectedIndex)
                {
                    GameGraphics.drawSelectedHighlight(centerX - textWidth / 2, centerX + textWidth / 2, y, y + font.getHeight() / 2);
                } else
                {
                	// State 4 shifts the marker down by languageMenuOffset.
                	if(GameFlow.state == 4)
                	{
                        GameGraphics.drawItemMarker(centerX - textWidth / 2, centerX + textWidth / 2, y + DeviceController.languageMenuOffset);
                    } else
                    GameGraphics.drawItemMarker(centerX - textWidth / 2, centerX + textWidth / 2, y);
                }
            }
            currentItem = items[index];
            // 该条目以闪烁方式显示
            if(items[index].equals(ResourceLoader.getString(570360298)))
            {
            	// The blinking entry is matched by its resource string, and the replacement
            	// affects only the drawn text, not the stored item.
            	currentItem = blinkMarker(currentItem);
            }
            
            font.draw(currentItem, centerX, y, anchor);
        
            y += itemHeight;
            // No gap after the last row drawn.
            if(row != endRow - 1)
            {
                y += 10;
            }
        }

        // Arrows go just below the clip, independent of where the loop ended, and the clip is
        // widened back to the whole list area.
        y = clipTop + clipHeight;
        y += 10;
        GraphicsContext.setClip(listX, listY, listWidth, listHeight);
        if(itemCount > 1 && !DeviceController.noArrowMenu)
        {
            Modules.bottomBorder.drawWithAnchor(centerX, y, anchor, 0);
        }
    }
    
    // 在状态18下按间隔在标记文字与空格之间切换
	public static String blinkMarker(String text) {
		// Toggles blinkOn once scrollDelay milliseconds have passed since the last toggle, but
		// only in state 18; other states keep the last value. The argument does not affect the
		// result: it is the resource string when on and a single space when off.
		if(GameFlow.state == 18) {
			blinkNow = System.currentTimeMillis();
			if((blinkNow - blinkLast >= scrollDelay) && blinkOn) {
				blinkOn = false;
				blinkLast = System.currentTimeMillis();
			}
			else if((blinkNow - blinkLast >= scrollDelay) && !blinkOn) {
				blinkOn = true;
				blinkLast = System.currentTimeMillis();
			}
		}
		if(blinkOn) {
			text = ResourceLoader.getString(570360298);
		}
		else {
			text = " ";
		}
		return text;
		
	}
    
    public static int getSelectedIndex()
    {
        return selectedIndex;
    }
    
    public static String getSelectedItem()
    {
        // Returns an empty string when no list is open.
        if(items != null && active)
        {
            return items[selectedIndex];
        } else
        {
            return "";
        }
    }
    
    public static void setSelectedIndex(int index)
    {
        setSelectedIndex(index, false);
    }
    
    public static void setSelectedIndex(int index, boolean smooth)
    {
        pendingIndex = index;
        // 平滑滚动未启用，此标志从不置位
        boolean animate = false;
        boolean needsScroll = false;
        // A jump of more than one always rescrolls; a single step rescrolls only when not all rows
        // fit and the wrapped target lies outside rows scrollOffset through scrollOffset +
        // visibleCount - 1.
        if(Math.abs(selectedIndex - index) > 1)
        {
            needsScroll = true;
        } else
        if(visibleCount != itemCount)
        {
            needsScroll = true;
            int target = (index + items.length) % items.length;
            for(int row = scrollOffset; row < scrollOffset + visibleCount; row++)
            {
                if((row + items.length) % items.length == target)
                {
                    needsScroll = false;
                    break;
                }
            }
        }
        int direction = selectedIndex - index;
        if(direction != 0)
        {
            direction /= Math.abs(direction);
        }
        // Wraps the request into range: -1 becomes the last item and itemCount becomes 0.
        index = (index + items.length) % items.length;
        if(needsScroll)
        {
            if(animate)
            {
                scrollPixels = direction * (listFont.getHeight() + 10);
                scrollOffset -= direction;
                scrollOffset = (scrollOffset + items.length) % items.length;
            } else
            if(index >= visibleCount)
            {
                if(index > selectedIndex)
                {
                    scrollOffset = index - visibleCount + 1;
                } else
                {
                    scrollOffset = index;
                }
            } else
            if(index == 0)
            {
                scrollOffset = 0;
            } else
            {
                scrollOffset--;
                scrollOffset = Math.max(scrollOffset, 0);
            }
        }
        selectedIndex = index;
    }
    
    /**
     * Reopens the current list through show, so it takes show's default geometry, recomputes rows
     * and title wrapping for the current screen size and resets selection to the first item;
     * nothing happens when no list is open or MenuScreen.ready is set.
     */
    public static void refresh()
    {
        if(!active || MenuScreen.ready)
        {
            return;
        }
        int screenWidth = DeviceController.screenWidth;
        int screenHeight = DeviceController.screenHeight;
        ScrollList.show(items, title, listFont);
    }
}
