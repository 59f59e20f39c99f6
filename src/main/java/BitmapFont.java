/*
 * Renders text either through a platform MIDP font or through a glyph sheet image with
 * per-character metrics, chosen once by the long key given to the constructor. In sheet mode, load
 * reads the metrics into parallel arrays and builds a sorted code table that glyphIndex
 * binary-searches, and charWidth, the width helpers and drawClipped all reach glyphs through that
 * index. drawClipped shifts the run by anchor bits, then draws each glyph by clipping the graphics
 * to the glyph's box and painting the whole sheet offset so that glyph lands there. wrap splits a
 * string into lines using charWidth and returns offset, length and width arrays that drawClipped
 * can consume line by line.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

public class BitmapFont
{
    /**
     * Set only in platform-font mode; a non-null value makes every width and draw method delegate
     * to it instead of the glyph arrays.
     */
    private Font javaFont;
    /**
     * Text color as 0xRRGGBB for platform-font mode; 0xfffffe leaves the current graphics color in
     * place, and the value is not applied at all when shadow is on.
     */
    private int color;
    /**
     * Width of 'W' in platform-font mode; stays 0 for sheet fonts.
     */
    public int capWidth;
    /**
     * Distance from the top of a line to its baseline, already including yOffset in platform mode;
     * used by the BASELINE anchor.
     */
    public int baseline;
    private boolean shadow;
    /**
     * Added to every draw's y; only set in platform mode.
     */
    private int yOffset;
    private int height;
    /**
     * Signed gap added after each main glyph's advance, both when measuring and when drawing;
     * extra entries ignore it.
     */
    private int spacing;
    private SpriteImage glyphImage;
    private int glyphCount;
    /**
     * Sorted character codes from both glyph tables, searched by glyphIndex.
     */
    private int[] charCodes;
    /**
     * Parallel to charCodes: k > 0 means main glyph k-1, k < 0 means extra entry -k-1; 0 is never
     * stored, so glyphIndex can return it for missing characters.
     */
    private int[] charIndex;
    private short[] glyphX;
    private short[] glyphY;
    private byte[] glyphWidth;
    private byte[] glyphHeight;
    private byte[] glyphLeft;
    private byte[] glyphTop;
    private byte[] glyphAdvance;
    private byte[] extraFlag;
    /**
     * Extra entries have no image; they only move the pen by extraWidth.
     */
    private byte[] extraWidth;
    /**
     * Subtracted once from substringWidth results in sheet mode.
     */
    private int trailing;
    private static final char[] accentPairs = "\u010d\u010c\u017e\u017d\u016f\u016e\u0159\u0158\u00e9\u00c9\u00e0\u00c0\u00f3\u00d3\u00e7\u00c7\u00e3\u00c3\u00e1\u00c1\u00fa\u00da\u00ed\u00cd\u00f1\u00d1\u00e2\u00c2\u00ea\u00ca\u00ee\u00ce\u00f4\u00d4\u00fb\u00db\u00f6\u00d6\u00e8\u00c8\u00f2\u00d2\u00fc\u00dc\u00e4\u00c4\u00f5\u00d5\u00f9\u00d9\u00ec\u00cc".toCharArray();
    
    public BitmapFont(long key)
    {
        // Top 24 bits all set selects a platform font packed into the low 40 bits: face bits 5-6,
        // style bits 0-2 and size bits 3-4 use MIDP Font constant values directly, then shadow bit
        // 7, extra height bits 8-11, y offset bits 12-15 and color bits 16-39. Example: low 16
        // bits 0x1280 give shadow on, extra height 2 and offset 1.
        if((key & ~0xffffffffffL) == 0xffffff0000000000L)
        {
            configure(Font.getFont((int)(key & 96L), (int)(key & 7L), (int)(key & 24L)), (key & 128L) != 0L, (int)((key & 3840L) >> 8), (int)((key & 61440L) >> 12), (int)((key & 0xffffff0000L) >> 16));
        } else
        {
            // Any other key carries two resource ids: the high 32 bits name the glyph sheet image
            // and the low 32 bits the metrics stream.
            load((int)(key >>> 32), (int)(key & ~0L));
        }
    }
    
    private void configure(Font font, boolean hasShadow, int extraHeight, int offsetY, int textColor)
    {
        javaFont = font;
        color = textColor;
        yOffset = offsetY;
        shadow = hasShadow;
        // Example: a 14-pixel font with extra height 2 and offset 1 gives height 17; the offset
        // also shifts the baseline.
        height = font.getHeight() + extraHeight + offsetY;
        baseline = font.getBaselinePosition() + offsetY;
        capWidth = font.charWidth('W');
    }
    
    public void setColor(int newColor)
    {
        color = newColor;
    }
    
    /**
     * Reads the metrics stream in a fixed order, so header fields, both UTF character lists and
     * both record blocks must appear exactly as read here. Each UTF string must hold as many
     * characters as its count and be sorted ascending, because the merge below and glyphIndex's
     * binary search depend on that order. A read failure is caught and ends loading at that point.
     */
    private void load(int imageId, int dataId)
    {
        try
        {
            glyphImage = new SpriteImage(GameCore.loadResource(imageId));
            DataInputStream datainputstream = new DataInputStream(GameCore.openStream(dataId));
            // The first four header bytes are skipped.
            datainputstream.readUnsignedByte();
            datainputstream.readUnsignedByte();
            datainputstream.readUnsignedByte();
            datainputstream.readUnsignedByte();
            baseline = datainputstream.readUnsignedByte();
            height = datainputstream.readUnsignedByte();
            spacing = datainputstream.readByte();
            // One more header byte after spacing is skipped.
            datainputstream.readByte();
            int mainCount = datainputstream.readUnsignedShort();
            int extraCount = datainputstream.readUnsignedShort();
            // Both counts are unsigned shorts, so each is at most 65535.
            glyphCount = mainCount + extraCount;
            charCodes = new int[glyphCount];
            charIndex = new int[glyphCount];
            glyphX = new short[mainCount];
            glyphY = new short[mainCount];
            glyphWidth = new byte[mainCount];
            glyphHeight = new byte[mainCount];
            glyphLeft = new byte[mainCount];
            glyphTop = new byte[mainCount];
            glyphAdvance = new byte[mainCount];
            extraFlag = new byte[extraCount];
            extraWidth = new byte[extraCount];
            // Each main glyph record is 10 bytes: sheet x and y, width, height, left and top
            // offset, advance, and one unused byte.
            char mainChars[] = datainputstream.readUTF().toCharArray();
            for(int i = 0; i < mainCount; i++)
            {
                glyphX[i] = datainputstream.readShort();
                glyphY[i] = datainputstream.readShort();
                glyphWidth[i] = datainputstream.readByte();
                glyphHeight[i] = datainputstream.readByte();
                glyphLeft[i] = datainputstream.readByte();
                glyphTop[i] = datainputstream.readByte();
                glyphAdvance[i] = datainputstream.readByte();
                datainputstream.readByte();
            }
            
            char extraChars[] = datainputstream.readUTF().toCharArray();
            for(int i = 0; i < extraCount; i++)
            {
                // Each extra record is two bytes: a flag and the pen advance.
                extraFlag[i] = datainputstream.readByte();
                extraWidth[i] = datainputstream.readByte();
            }
            
            datainputstream.close();
            int out = 0;
            int mainPos = 0;
            int extraPos = 0;
            // 将两组已排序的字符合并为一张查找表
            while(out < glyphCount) 
            {
                // Takes the main character only while it is strictly smaller, so on equal codes
                // the extra entry is placed first; once one list is exhausted the other drains.
                if(extraPos == extraCount || mainPos < mainCount && mainChars[mainPos] < extraChars[extraPos])
                {
                    // Stored one-based so 0 stays free for not found. Example: main chars A and C
                    // with extra char B give charCodes A, B, C and charIndex 1, -1, 2.
                    charIndex[out] = mainPos + 1;
                    charCodes[out++] = mainChars[mainPos++];
                } else
                {
                    charIndex[out] = -extraPos - 1;
                    charCodes[out++] = extraChars[extraPos++];
                }
            }
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Returns the charIndex entry for c, or 0 when GameCore.binarySearch reports a negative
     * position; callers treat 0 as no glyph, drawing nothing and adding no width.
     */
    private int glyphIndex(char c)
    {
        int pos = GameCore.binarySearch(charCodes, c, glyphCount - 1);
        if(pos >= 0)
        {
            return charIndex[pos];
        } else
        {
            return 0;
        }
    }
    
    public int getHeight()
    {
        return height;
    }
    
    public int stringWidth(String s)
    {
        return substringWidth(s, 0, s.length());
    }
    
    /**
     * Platform mode delegates directly; sheet mode sums charWidth over the range, so codes 1 and 2
     * count as 0 and 1 pixel, and a null string measures as minus trailing.
     */
    public int substringWidth(String s, int offset, int length)
    {
        if(javaFont != null)
        {
            return javaFont.substringWidth(s, offset, length);
        }
        
        int width = 0;
        if(s != null)
        {
            for(int end = offset + length, i = offset; i < end; i++)
            {
                width += charWidth(s.charAt(i));
            }
        
        }
        return width - trailing;
    }
    
    public int charWidth(char c)
    {
        if(javaFont != null)
        {
            return javaFont.charWidth(c);
        }
        // Codes 1 and 2 are markers: 1 takes no space and 2 is a one-pixel nudge, matching how
        // drawClipped skips or advances for them.
        if(c == 1)
        {
            return 0;
        }
        if(c == 2)
        {
            return 1;
        }
        int width = 0;
        int index = glyphIndex(c);
        if(index > 0)
        {
            // Example: advance 6 with spacing -1 gives 5.
            width = glyphAdvance[index - 1] + spacing;
        } else
        if(index < 0)
        {
            // Extra entries add only their own width, without spacing; unknown characters keep
            // width 0.
            width = extraWidth[-1 - index];
        }
        return width;
    }
    
    /**
     * Sums charWidth per character, so in platform mode it measures one char at a time and
     * trailing is not subtracted here.
     */
    public int charsWidth(char chars[], int offset, int length)
    {
        int width = 0;
        for(int end = offset + length, i = offset; i < end; i++)
        {
            width += charWidth(chars[i]);
        }
        
        return width;
    }
    
    public int arrayWidth(char chars[])
    {
        return charsWidth(chars, 0, chars.length);
    }
    
    public void draw(String s, int x, int y, int anchor)
    {
        // Both draw overloads use the clip currently set in GameCore as the clip rectangle and
        // draw the whole run.
        drawClipped(s.toCharArray(), 0, s.length(), x, y, GameCore.getClipX(), GameCore.getClipY(), GameCore.getClipWidth(), GameCore.getClipHeight(), anchor);
    }
    
    public void draw(char chars[], int x, int y, int anchor)
    {
        drawClipped(chars, 0, chars.length, x, y, GameCore.getClipX(), GameCore.getClipY(), GameCore.getClipWidth(), GameCore.getClipHeight(), anchor);
    }
    
    /**
     * Positions a run of chars by anchor, using the MIDP Graphics bits 1 HCENTER, 8 RIGHT, 2
     * VCENTER, 32 BOTTOM and 64 BASELINE, and draws it. The clip rectangle limits sheet glyphs
     * only, and a negative clipWidth or clipHeight removes the right or bottom limit.
     */
    public void drawClipped(char chars[], int offset, int length, int x, int y, int clipX, int clipY, 
            int clipWidth, int clipHeight, int anchor)
    {
        // The current clip is saved first because the sheet path resets it for each glyph; every
        // exception is caught so restoreClip below always runs.
        GameCore.saveClip();
        
        try
        {
            y += yOffset;
            if(javaFont != null)
            {
                // Alignment moves the start point: with width 40 and HCENTER, x 100 becomes 80.
                int textWidth = charsWidth(chars, offset, length);
                if((anchor & 1) > 0)
                {
                    x -= textWidth >> 1;
                } else
                if((anchor & 8) > 0)
                {
                    x -= textWidth;
                }
                // In this branch BOTTOM and BASELINE are tested separately, so both can apply
                // together, and VCENTER applies only without BASELINE.
                if((anchor & 0x20) > 0)
                {
                    y -= height;
                }
                if((anchor & 0x40) > 0)
                {
                    y -= baseline;
                } else
                if((anchor & 2) > 0)
                {
                    y -= height >> 1;
                }
                GameCore.setFont(javaFont);
                // With shadow on, a black copy is drawn one pixel right and down, then the color
                // that was current before is restored for the main text, so color is not used.
                if(shadow)
                {
                    int savedColor = GameCore.getColor();
                    GameCore.setColor(0);
                    GameCore.drawChars(chars, offset, length, x + 1, y + 1);
                    GameCore.setColor(savedColor);
                } else
                if(color != 0xfffffe)
                {
                    GameCore.setColor(color);
                }
                GameCore.drawChars(chars, offset, length, x, y);
            } else
            {
                int textWidth = charsWidth(chars, offset, length);
                if((anchor & 1) != 0)
                {
                    x -= textWidth >> 1;
                } else
                if((anchor & 8) != 0)
                {
                    x -= textWidth;
                }
                // Here BOTTOM, BASELINE and VCENTER are exclusive, checked in that order.
                if((anchor & 0x20) != 0)
                {
                    y -= height;
                } else
                if((anchor & 0x40) != 0)
                {
                    y -= baseline;
                } else
                if((anchor & 2) > 0)
                {
                    y -= height >> 1;
                }
                int end = offset + length;
                for(int i = offset; i < end; i++)
                {
                    if(chars[i] == 1)
                    {
                        continue;
                    }
                    if(chars[i] == 2)
                    {
                        x++;
                        continue;
                    }
                    int index = glyphIndex(chars[i]);
                    if(index > 0)
                    {
                        index--;
                        int w = glyphWidth[index];
                        int h = glyphHeight[index];
                        int left = glyphLeft[index];
                        int top = glyphTop[index];
                        int advance = glyphAdvance[index];
                        // The glyph box on screen starts at x+left, y+top with size w by h and is
                        // intersected with the clip rectangle. Example: x 10, left 1, w 5, clipX
                        // 12, clipWidth 100 give visibleX 12 and visibleWidth min(16, 112) - 12 =
                        // 4.
                        int glyphLeftX = x + left;
                        int glyphTopY = y + top;
                        int visibleX = Math.max(glyphLeftX, clipX);
                        int visibleY = Math.max(glyphTopY, clipY);
                        int visibleWidth = (clipWidth < 0?glyphLeftX + w:Math.min(glyphLeftX + w, clipX + clipWidth)) - visibleX;
                        int visibleHeight = (clipHeight < 0?glyphTopY + h:Math.min(glyphTopY + h, clipY + clipHeight)) - visibleY;
                        if(visibleWidth > 0 && visibleHeight > 0)
                        {
                            // Clipping to only the visible glyph box lets the whole sheet be drawn
                            // offset by the glyph's sheet position, so only this glyph's pixels
                            // appear.
                            GameCore.setClip(visibleX, visibleY, visibleWidth, visibleHeight);
                            // 绘制字符
                            glyphImage.drawAt(x + left - glyphX[index], y + top - glyphY[index]);
                        }
                        
                        // The pen advances even when the glyph was fully clipped, so later glyphs
                        // keep their positions.
                        x += advance + spacing;
                    } else
                    if(index < 0)
                    {
                        x += extraWidth[-1 - index];
                    }
                }

            }
        }
        catch(Exception e)
        {

        }
        
        GameCore.restoreClip();
    }
    
    /**
     * Breaks s into lines whenever the running width reaches maxWidth and returns four arrays: the
     * source chars, then per line its start offset, length and pixel width, each stored as a char
     * so values must stay below 65536. Spaces and codes 3, 11 and 12 are break points, and a
     * newline ends a line without being part of it. Example with 5-pixel chars and maxWidth 20: ab
     * cd yields starts 0 and 3, lengths 2 and 2, widths 10 and 10, with the space dropped.
     */
    public char[][] wrap(String s, int maxWidth)
    {
        int pos = 0;
        int lineWidth = 0;
        int lineStart = 0;
        int breakPos = 0;
        int length = s.length();
        // The three buffers collect, per line, start offset, length and width.
        StringBuffer stringbuffer = new StringBuffer(200);
        StringBuffer stringbuffer1 = new StringBuffer(200);
        StringBuffer stringbuffer2 = new StringBuffer(200);
        char chars[] = s.toCharArray();
        while(pos < length) 
        {
            char c = chars[pos];
            switch(c)
            {
            case 3: // '\003'
            case 11: // '\013'
            case 12: // '\f'
                // At the very start of a line these codes are skipped: they add no width and do
                // not become a break point.
                if(lineWidth == 0)
                {
                    pos++;
                    continue;
                }
                // fall through
            case 32: // ' '
                // Remembers the latest break point; the line ends here if a later char overflows.
                breakPos = pos;
                break;

            case 10: // '\n'
                // Newline closes the line at pos, and the next line starts after it with breakPos
                // equal to lineStart, meaning no break point seen yet.
                stringbuffer.append((char)lineStart);
                stringbuffer1.append((char)(pos - lineStart));
                stringbuffer2.append((char)lineWidth);
                lineWidth = 0;
                pos++;
                breakPos = pos;
                lineStart = pos;
                continue;

            default:
                break;
            }
            int previousWidth = lineWidth;
            lineWidth += charWidth(c);
            // Reaching maxWidth splits the line at the last break point, or before the current
            // char if none has been seen since lineStart.
            if(lineWidth >= maxWidth)
            {
                stringbuffer.append((char)lineStart);
                stringbuffer2.append((char)(lineStart == breakPos ? previousWidth : charsWidth(chars, lineStart, breakPos - lineStart)));
                // Without a break point this is a hard break before c: the closed line keeps
                // previousWidth and c's width starts the next line.
                if(lineStart == breakPos)
                {
                    stringbuffer1.append((char)(pos - lineStart));
                    breakPos = pos;
                    lineWidth = charWidth(c);
                } else
                {
                    stringbuffer1.append((char)(breakPos - lineStart));
                    // A space at the break is dropped from both lines; other break codes begin the
                    // next line, and the running width is remeasured from there through c.
                    if(chars[breakPos] == ' ')
                    {
                        breakPos++;
                    }
                    lineWidth = charsWidth(chars, breakPos, (pos + 1) - breakPos);
                }
                lineStart = breakPos;
            }
            pos++;
        }
        // Text after the last break becomes the final line; an empty string yields empty offset,
        // length and width arrays.
        if(length - lineStart > 0)
        {
            stringbuffer.append((char)lineStart);
            stringbuffer1.append((char)(length - lineStart));
            stringbuffer2.append((char)charsWidth(chars, lineStart, length - lineStart));
        }
        return (new char[][] {
            chars, stringbuffer.toString().toCharArray(), stringbuffer1.toString().toCharArray(), stringbuffer2.toString().toCharArray()
        });
    }
}
