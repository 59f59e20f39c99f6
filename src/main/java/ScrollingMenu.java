/**
 * Shows a vertical menu of strings with an optional title, a highlighted selection, scroll arrows
 * and one blinking entry. show or init must run first: it fixes the item count, works out
 * visibleCount from the space available and resets the selection and scroll. handleInput moves the
 * selection one step per key press without wrapping, and moveSelection shifts scrollOffset so the
 * selection stays in the window. render draws the title, then the rows inside a clip, and when not
 * all rows fit it also draws one partly hidden row above and one below.
 */
public final class ScrollingMenu
{
    public static boolean active=false;
    private static String[] items;
    public static String title;
    private static char[][] titleLines;
    private static Font menuFont;
    private static Font textFont;
    private static int top;
    private static int height;
    private static int width;
    private static int visibleCount;
    private static int scrollOffset;
    private static int itemCount;
    private static int selectedIndex;
    /**
     * Milliseconds between toggles of the blinking entry, measured with System.currentTimeMillis.
     */
    private static int scrollDelay=750;
    private static boolean scrollForward=true;
    private static long lastTime=0L;
    private static long lastScrollTime=0L;
    private static String currentLabel;

    public static void show(String[] items,String title,Font menuFont)
    {
        // show passes Screen.width as the parameter named height and the space below the 62-pixel
        // top as width; render uses height as the horizontal extent, with centerX at height>>1.
        init(items,title,menuFont,62,Screen.width,Screen.height-62);
    }

    public static void init(String[] items,String title,Font menuFont,int top,int height,int width)
                {
        Hud.open();
        active=true;
        ScrollingMenu.items=items;
        ScrollingMenu.title=title;
        ScrollingMenu.menuFont=menuFont;
        ScrollingMenu.top=top;
        ScrollingMenu.height=height;
        ScrollingMenu.width=width;
        // items must be non-null; itemCount is taken from it here.
        itemCount=ScrollingMenu.items.length;
        int availWidth=ScrollingMenu.width;
        // A title costs one menu font line plus 30 pixels of the vertical space.
        if(ScrollingMenu.title!=null) availWidth-=ScrollingMenu.menuFont.height()+30;
        textFont=Assets.defaultFont;
        titleLines=null;
        if(ScrollingMenu.title!=null)
            {
            // A title wider than the screen switches to smallFont and wraps to the screen width
            // less two 'a' widths; render takes titleLines[1].length as the number of lines.
            if(textFont.width(ScrollingMenu.title)>Screen.width)
                    {
                textFont=Assets.smallFont;
                int wrap=Screen.width-textFont.width(new char[]{'a','a'});
                titleLines=textFont.wrap(ScrollingMenu.title,wrap);
                }
                else titleLines=null;
            }
        // Each row needs the font height plus a 30-pixel gap. For example, 258 pixels and a font
        // height of 20 give (258-10)/50=4 rows; if there are more items than that, 20 more pixels
        // are kept for the arrows, giving 238/50=4.
        visibleCount=(availWidth-10)/(ScrollingMenu.menuFont.height()+30);
        if(visibleCount<itemCount)
                        {
            availWidth-=20;
            visibleCount=availWidth/(ScrollingMenu.menuFont.height()+30);
                    }
        // Capping at itemCount lets render test whether all items fit with a plain equality.
        visibleCount=Math.min(visibleCount,itemCount);
        scrollOffset=0;
        selectedIndex=0;
                }

    public static void handleInput(int dt)
                    {
        if(!active) return;
        if(Screen.isBusy()) return;
        // Key 256 moves up and key 128 moves down; both stop at the ends instead of wrapping.
        if(Keys.pressed(256))
                        {
            if(selectedIndex!=0)
                        {
                moveSelection(selectedIndex-1);
            }
        }
        else if(Keys.pressed(128))
                        {
            if(selectedIndex!=ScrollingMenu.items.length-1)
                        {
                moveSelection(selectedIndex+1);
                            }
                        }
        // The cursor animation advances on every call, whether or not a key was pressed.
        Draw.cursor.advance(dt);
                    }

    public static void render()
    {
        if(!active) return;
        int y=top+Screen.topMargin+Screen.listGap;
        int centerX=height>>1;
        int lineHeight=ScrollingMenu.menuFont.height();
        Draw.begin();
        if(titleLines!=null)
        {
            // Titles of 20 or more characters push the list down by 31 pixels, except on screen
            // 21.
            if(Assets.screenId!=21&&title!=null&&title.length()>=20) y+=31;
            int ty=y;
            Draw.drawBox(5,ty,Screen.width-10,titleLines[1].length*textFont.height());
            for(int i=0;i<titleLines[1].length;i++)
            {
                textFont.drawLine(titleLines[0],titleLines[1][i],titleLines[2][i],centerX,ty,0,0,Screen.width,Screen.height,17);
                ty+=textFont.height();
            }
        }
        else if(title!=null)
        {
            ScrollingMenu.menuFont.width(title);
            textFont.drawText(title,centerX,y-Screen.topMargin+Screen.titleOffset,17);
            y+=lineHeight-5;
        }
        if(Assets.screenId!=21&&title!=null&&title.length()>=20) y+=Screen.height/10;
        // When every item fits, the list block is centred in the space left below the title and
        // then lifted by 30 pixels.
        if(visibleCount==itemCount) y+=(width+Screen.menuWidth-(title!=null?lineHeight:0)-20-(visibleCount-1)*(lineHeight+30)>>1)-30;
        if(itemCount>1&&scrollOffset!=0&&!Screen.noArrows) Hud.upArrow.draw(centerX,y,17,0);
        y+=10;
        // fullFit is 1 when every item is visible; otherwise one extra row is drawn above and
        // below, and the clip cuts them.
        int fullFit=(visibleCount==itemCount)?1:0;
        int listWidth=visibleCount*(lineHeight+30)-30;
        int listTop=y;
        // Clips to the list block, so the extra partial rows are only partly visible.
        Gfx.setClip(0,y,height,listWidth);
        int first=scrollOffset-(fullFit!=0?0:1);
        int last=scrollOffset+visibleCount+(fullFit!=0?0:1);
        // When rows don't all fit, drawing starts one row pitch above the list top so the row
        // before scrollOffset peeks in.
        int rowY=y-(fullFit!=0?0:(lineHeight+30));
        for(;first<last;first++)
        {
            // Wraps the index, so the extra row at first=-1 shows the last item.
            int idx=(first+ScrollingMenu.items.length)%ScrollingMenu.items.length;
            if(ScrollingMenu.items[idx]!=null)
            {
                Font font=ScrollingMenu.menuFont;
                if(idx==selectedIndex) font=Assets.selectedFont;
                int textWidth=font.width(ScrollingMenu.items[idx]);
                // The cursor or bar is drawn only for rows inside the window whose top lies fully
                // within the list area.
                if(first>=scrollOffset&&first<scrollOffset+visibleCount&&rowY>=listTop&&rowY<=listTop+listWidth-lineHeight)
                {
                    if(idx==selectedIndex)
                        {
                        int left=centerX-textWidth/2;
                        int right=centerX+textWidth/2;
                        int textY=rowY+font.height()/2;
                        int rowCopy=rowY;
                        int rightCopy=right;
                        int leftCopy=left;
                        int colour=Palette.blend(left*rowCopy,rightCopy*rowCopy,3);
                        Draw.colorSprite.setIndices(6,colour);
                        Draw.drawCursor(leftCopy-Draw.selOffsetX,rightCopy,rowCopy);
                        Draw.cursor.drawAt(leftCopy-Draw.selOffsetX,textY-Draw.selHeight/2);
                    }
                    else if(Assets.screenId==4)
                    {
                        Draw.drawBar(centerX-textWidth/2,centerX+textWidth/2,rowY+Screen.arrowOffset);
                    }
                    else
                    {
                        Draw.drawBar(centerX-textWidth/2,centerX+textWidth/2,rowY);
                    }
                }
                currentLabel=ScrollingMenu.items[idx];
                // this label blinks on and off at a fixed interval
                if(ScrollingMenu.items[idx].equals(Resources.string(570360358)))
                {
                        if(Assets.screenId==18)
                        {
                            if((lastTime=System.currentTimeMillis())-lastScrollTime>=scrollDelay&&scrollForward)
                            {
                                scrollForward=false;
                                lastScrollTime=System.currentTimeMillis();
                            }
                            else if(lastTime-lastScrollTime>=scrollDelay&&!scrollForward)
                            {
                                scrollForward=true;
                                lastScrollTime=System.currentTimeMillis();
                            }
                            }
                    String blink;
                    if(scrollForward) blink=Resources.string(570360358);
                    else blink=" ";
                    currentLabel=blink;
                }
                font.drawText(currentLabel,centerX,rowY,17);
                rowY+=lineHeight;
                // No gap is added after the final row.
                if(first!=last-1) rowY+=30;
                            }
                        }
        int bottom=listTop+listWidth;
        bottom+=30;
        // Restores the clip to the menu area so the down arrow can be drawn below the list.
        Gfx.setClip(0,top,height,width);
        // The down arrow shows only when items remain below the window.
        if(itemCount>1&&visibleCount<itemCount&&scrollOffset+visibleCount!=itemCount&&!Screen.noArrows) Hud.downArrow.draw(centerX,bottom,17,0);
            }

    public static int getSelectedIndex(){return selectedIndex;}

    public static String getSelectedItem()
        {
        // Returns "" when the menu is inactive or has no item array.
        if(items!=null&&active)return items[selectedIndex];
        return "";
            }

    public static void setSelectedIndex(int i)
                    {
        moveSelection(i);
                }

    private static void moveSelection(int i)
                        {
        int needsScroll=0;
        // A jump of more than one step always rescrolls; a single step rescrolls only when its
        // wrapped target lies outside the current window.
        if(Math.abs(selectedIndex-i)>1) needsScroll=1;
        else if(visibleCount!=itemCount)
                        {
            int wrapped=(i+items.length)%items.length;
            needsScroll=1;
            for(int index=ScrollingMenu.scrollOffset;index<ScrollingMenu.scrollOffset+visibleCount;index++)
            {
                if((index+items.length)%items.length==wrapped)
                {
                    needsScroll=0;
                    break;
                }
                }
            }
        int diff;
        if((diff=selectedIndex-i)!=0) {
            Math.abs(diff);
        }
        // The target is wrapped into 0 to length-1, so -1 becomes the last item.
        int target=(i+items.length)%items.length;
        if(needsScroll!=0)
        {
            // With visibleCount 4, moving down from item 4 to 5 gives an offset of 5-4+1=2,
            // showing items 2 to 5. A jump up to an item at or past visibleCount puts that item at
            // the top.
            if(target>=visibleCount)
            {
                if(target>selectedIndex)
                {
                    ScrollingMenu.scrollOffset=target-visibleCount+1;
                }
                else
                {
                    ScrollingMenu.scrollOffset=target;
                }
            }
            else if(target==0)
            {
                ScrollingMenu.scrollOffset=0;
            }
            else
            {
                // Scrolls up one row when moving up to an item below visibleCount other than 0,
                // never going below 0.
                ScrollingMenu.scrollOffset-=1;
                ScrollingMenu.scrollOffset=Math.max(ScrollingMenu.scrollOffset,0);
            }
        }
        selectedIndex=target;
                    }
}
