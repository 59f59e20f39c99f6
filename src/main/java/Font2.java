import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

/**
 * Font and text rendering helpers.
 * Supports both system fonts and packed bitmap fonts used throughout the UI.
 * @see Resources
 */
public final class Font2 {
    // System
    private Font font;
    // Bitmap-based
    private ImageFrame glyphImage;
    private int charCount;
    /** Signed glyph indices parallel to {@link #charCodes}; positive indices are 1-based bitmap entries, negative indices encode width-only glyphs. */
    private int[] charIndex;
    private int[] charCodes;
    private int baseline, lineHeight, color, charSpacing, topOffset;
    private short[] glyphX, glyphY;
    /**
     * Bitmap glyph metrics, indexed by a positive {@link #charIndex} entry minus one.
     */
    private byte[] glyphWidth, glyphHeight, glyphOffsetX, glyphOffsetY, glyphAdvance;
    /** Metrics of width-only glyphs, indexed by minus a negative {@link #charIndex} entry minus one. */
    private byte[] extraWidths, extraAdvances;
    private boolean shadow;

    public void resetColor() {
        color = 0;
    }

    // Accented letters; the array is built and discarded
    static {
        "čČžŽůŮřŘéÉàÀóÓçÇãÃáÁúÚíÍñÑâÂêÊîÎôÔûÛöÖèÈòÒüÜäÄõÕùÙìÌ".toCharArray();
    }

    public Font2(long font) {
        // When the top 24 bits are all set, a system font is selected. Then bits 16 to 39 are the
        // color, 12 to 15 the padding, 8 to 11 the leading and bit 7 the shadow. The face, style
        // and size masks match the Font constants, so no shift is needed. Otherwise the high 32
        // bits are the image id and the low 32 bits the data file id.
        if ((font & ~0xffffffffffL) == -1099511627776L) {
            Font font2 = Font.getFont(((int) (font & 0x60L))        // font & 0x60
                    , (int) (font & 7L) // font & 7
                    , (int) (font & 0x18L)); // font & 0x18
            int fontColor = (int) ((font & 0xffffff0000L) >> 16);
            int padding = (int) ((font & 0xf000L) >> 12);
            int leading = (int) ((font & 0xf00L) >> 8);

            this.font = font2;
            this.color = fontColor;
            this.topOffset = padding;
            this.shadow = (font & 128) != 0;
            lineHeight = font2.getHeight() + leading + padding;
            baseline = font2.getBaselinePosition() + padding;
            font2.charWidth('W');
        } else {
            load((int) (font >>> 32), (int) font);
        }
    }

    private void load(int imageId, int fileId) {
        try {
            // Load image
            glyphImage = new ImageFrame(ResourceLoader.getResource(imageId));
            // Grab meta info
            DataInputStream dis = new DataInputStream(Resources.openStream(fileId));
            // The header is four skipped bytes, then baseline, lineHeight, a signed charSpacing
            // and one skipped byte, then the bitmap and width-only glyph counts.
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            baseline = dis.readUnsignedByte();
            lineHeight = dis.readUnsignedByte();
            charSpacing = dis.readByte();
            dis.readByte();
            int size = dis.readUnsignedShort();
            int sizeExtra = dis.readUnsignedShort();
            charCount = size + sizeExtra;
            charCodes = new int[charCount];
            charIndex = new int[charCount];
            glyphX = new short[size];
            glyphY = new short[size];
            glyphWidth = new byte[size];
            glyphHeight = new byte[size];
            glyphOffsetX = new byte[size];
            glyphOffsetY = new byte[size];
            glyphAdvance = new byte[size];
            extraWidths = new byte[sizeExtra];
            extraAdvances = new byte[sizeExtra];
            // Read characters
            char[] chars = dis.readUTF().toCharArray();
            for (int i = 0; i < size; ++i) {
                // Each bitmap glyph takes ten bytes: atlas x and y, box size, draw offset, advance
                // and one ignored byte.
                glyphX[i] = dis.readShort();
                glyphY[i] = dis.readShort();
                glyphWidth[i] = dis.readByte();
                glyphHeight[i] = dis.readByte();
                glyphOffsetX[i] = dis.readByte();
                glyphOffsetY[i] = dis.readByte();
                glyphAdvance[i] = dis.readByte();
                dis.readByte();
            }
            char[] extraChars = dis.readUTF().toCharArray();
            for (int i = 0; i < sizeExtra; ++i) {
                extraWidths[i] = dis.readByte();
                extraAdvances[i] = dis.readByte();
            }
            dis.close();

            // Merge both sorted character lists
            for (int i1 = 0, w = 0, h = 0; i1 < charCount; ++i1) {
                // Both lists must be sorted ascending for the binary search in lookupIndex. On
                // equal codes, the width-only entry goes first. Bitmap glyph w is stored as w + 1
                // and extra glyph h as -h - 1, leaving 0 to mean "not found".
                if (h != sizeExtra && (w >= size || chars[w] >= extraChars[h])) {
                    charIndex[i1] = -h - 1;
                    charCodes[i1] = extraChars[h++];
                } else {
                    charIndex[i1] = w + 1;
                    charCodes[i1] = chars[w++];
                }
            }
        } catch (Exception exception) {
            // A read error ends loading silently, and fields already read keep their values.
            return;
        }
    }

    private int lookupIndex(char c) {
        int i = MathUtil.binarySearch(charCodes, c, charCount - 1);
        // Characters not found give 0, which measure as 0 and draw nothing.
        return i >= 0 ? charIndex[i] : 0;
    }

    public final int getLineHeight() {
        return lineHeight;
    }

    /**
     * Measures the width of a string in pixels.
     */
    public final int measure(String string) {
        int length = string.length(), width = 0;
        if (font != null) return font.substringWidth(string, 0, length);
        if (string != null) {
            for (int i = 0; i < length; ++i) {
                width += charWidth(string.charAt(i));
            }
        }
        return width;
    }

    /**
     * Returns the width of one character; with a bitmap font, characters 1 and 2 measure 0 and 1.
     */
    private int charWidth(char c) {
        if (font != null) return font.charWidth(c);
        // This matches drawClipped, which skips char 1 and moves one pixel for char 2.
        if (c == 1) return 0;
        if (c == 2) return 1;
        int index, width = 0;
        // Bitmap glyphs add charSpacing to their advance, while width-only glyphs use their
        // advance alone.
        if ((index = lookupIndex(c)) > 0) width = glyphAdvance[index - 1] + charSpacing;
        else if (index < 0) width = extraAdvances[-index - 1];
        return width;
    }

    private int measureChars(char[] chars, int offset, int length) {
        int width = 0, endIndex = offset + length;
        for (int i = offset; i < endIndex; ++i) {
            width += charWidth(chars[i]);
        }
        return width;
    }

    public final int measure(char[] chars) {
        return measureChars(chars, 0, chars.length);
    }

    public final void drawString(String string, int x, int y, int anchor) {
        drawClipped(string.toCharArray(), 0, string.length(), x, y, Draw.getClipX(), Draw.getClipY(), Draw.getClipWidth(),
                Draw.getClipHeight(), anchor);
    }

    public final void drawChars(char[] data, int x, int y) {
        drawClipped(data, 0, data.length, x, y, Draw.getClipX(), Draw.getClipY(), Draw.getClipWidth(), Draw.getClipHeight(),
                20);
    }

    public final void drawClipped(char[] data, int offset, int length, int x, int y, int clipX, int clipY, int clipW,
                                  int clipH, int anchor) {
        // Any exception while drawing is swallowed, so Profiler.restore always runs.
        Profiler.save();
        try {
            // topOffset is the padding of a system font; bitmap fonts leave it at 0.
            int px = x, py = y + topOffset;
            if (font != null) {
                // Measure & align horizontally
                int width = measureChars(data, offset, length);
                // Anchor bits follow the Graphics constants: 1 HCENTER, 8 RIGHT, 0x20 BOTTOM, 0x40
                // BASELINE and 2 VCENTER. With none set, text is placed left and top.
                if ((anchor & 1) > 0) px -= width >> 1;
                else if ((anchor & 8) > 0) px -= width;
                // Align vertically
                if ((anchor & 0x20) > 0) py -= lineHeight;
                if ((anchor & 0x40) > 0) py -= baseline;
                else if ((anchor & 2) > 0) py -= lineHeight >> 1;
                // Draw chars
                Draw.setFont(font);
                // A color of 0xfffffe leaves the current color in place; a shadow is drawn first in
                // black.
                if (shadow) {
                    int oldColor = Draw.getColor();
                    Draw.setColor(0x000000);
                    Draw.drawChars(data, offset, length, px + 1, py + 1);
                    Draw.setColor(oldColor);
                }
                if (color != 0xfffffe) {
                    Draw.setColor(color);
                }
                Draw.drawChars(data, offset, length, px, py);
            } else {
                // Align horizontally
                int totalWidth = measureChars(data, offset, length);
                if ((anchor & 1) != 0) px -= totalWidth >> 1;
                else if ((anchor & 8) != 0) px -= totalWidth;
                // Align vertically
                if ((anchor & 0x20) != 0) py -= lineHeight;
                else if ((anchor & 0x40) != 0) py -= baseline;
                else if ((anchor & 2) > 0) py -= lineHeight >> 1;
                // Draw glyphs
                int endIndex = offset + length;
                for (int currOffset = offset; currOffset < endIndex; ++currOffset) {
                    if (data[currOffset] != 1) {
                        if (data[currOffset] == 2) {
                            px++;
                            continue;
                        }
                        int i, w, h, offX, offY, advance;
                        if ((i = lookupIndex(data[currOffset])) > 0) {
                            w = glyphWidth[--i];
                            h = glyphHeight[i];
                            offX = glyphOffsetX[i];
                            offY = glyphOffsetY[i];
                            // Glyphs advance
                            advance = glyphAdvance[i];
                            // The glyph clip is the intersection of the glyph box with the given
                            // clip. A negative clipW or clipH leaves that side unbounded. Example:
                            // drawX 10, w 6, clipX 0 and clipW 12 give a 2 px wide clip at 10.
                            int drawX = px + offX, drawY = py + offY;
                            // Adjust clipping region
                            int clipLeft = Math.max(drawX, clipX),
                                    clipTop = Math.max(drawY, clipY),
                                    clipRight = (clipW < 0 ? drawX + w
                                            : Math.min(drawX + w, clipX + clipW)) - clipLeft,
                                    clipBottom = (clipH < 0 ? drawY + h
                                            : Math.min(drawY + h, clipY + clipH)) - clipTop;
                            // Draw stuff
                            if (clipRight > 0 && clipBottom > 0) {
                                Draw.setClip(clipLeft, clipTop, clipRight, clipBottom);
                                // The whole atlas is drawn shifted so the glyph's atlas position
                                // lands on drawX, drawY, and the clip shows only that glyph.
                                glyphImage.draw(px + offX - glyphX[i], py + offY - glyphY[i]);
                            }
                            px += advance + charSpacing;
                        } else if (i < 0) {
                            px += extraAdvances[-i - 1];
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
        Profiler.restore();
    }

    /**
     * Wraps text at the specified maximum width or at explicit newlines.
     * Spaces and characters 3, 11 and 12 are break points; the latter are skipped at the start of a line.
     *
     * @param originalText             Original unwrapped text
     * @param maxWidth          Maximum width (in pixels)
     * @return char[] of wrapped line data:
     *                            <p>
     *                            data - original passed-in text
     *                            <p>
     *                            strLoc - start of each line in the original text
     *                            <p>
     *                            strLen - length of each line
     *                            <p>
     *                            strWidth - width of each line, in pixels
     */
    public final char[][] wrapLines(String originalText, int maxWidth) {
        int lineWidth = 0, wordLoc = 0, wordStart = 0;
        int currStart = 0;
        int textLen = originalText.length();
        StringBuffer wordStr = new StringBuffer(200), wordLens = new StringBuffer(200), wordW = new StringBuffer(200);
        char[] wrappedText = originalText.toCharArray();

        // Traverse through string source
        while (wordLoc < textLen) {
            char textChar;

            // Detect explicit line breaks or word wrap points
            switch (textChar = wrappedText[wordLoc]) {
                case 3:
                case 11:
                case 12:
                    // Chars 3, 11 and 12 are dropped at the start of a line. Otherwise they fall
                    // through to the space case and become break points.
                    if (lineWidth == 0) { ++wordLoc; continue; }
                case 32: // Space
                    currStart = wordLoc;
                    break;
                case 10: // Explicit line break
                    // A newline ends the line before it and belongs to neither line.
                    wordStr.append((char) wordStart);
                    wordLens.append((char) (wordLoc - wordStart));
                    wordW.append((char) lineWidth);
                    lineWidth = 0;
                    currStart = ++wordLoc;
                    wordStart = wordLoc;
                    continue;
                default:
                    break;
            }

            // Cached character width + line width
            int cachedLineWidth = lineWidth;
            lineWidth += charWidth(textChar);
            // Cut & wrap line if length overflows area
            if (lineWidth >= maxWidth) {
                // Reaching maxWidth exactly also wraps. The width recorded is everything before
                // the current character, or up to the break point when the line ends there.
                wordStr.append((char) wordStart);
                wordW.append((char) (wordStart == currStart ? cachedLineWidth : measureChars(wrappedText, wordStart, currStart - wordStart)));
                // No break point on this line: split at the current character
                if (wordStart == currStart) {
                    // With no break point since the line started, the current character starts the
                    // next line alone.
                    wordLens.append((char) (wordLoc - wordStart));
                    currStart = wordLoc;
                    lineWidth = charWidth(textChar);
                } else {
                    // Split at the last break point
                    wordLens.append((char) (currStart - wordStart));
                    // Only a space is dropped from the next line; 3, 11 and 12 stay. Example: for
                    // "ab cd" at 6 px per char with maxWidth 20, the width reaches 24 at 'c'. So
                    // "ab" ends (start 0, length 2) and "cd" starts at 3 with width 6.
                    if (wrappedText[currStart] == 32) ++currStart;
                    // Width of the part carried to the next line
                    lineWidth = measureChars(wrappedText, currStart, wordLoc + 1 - currStart);
                }
                wordStart = currStart;
            }

            ++wordLoc;
        }

        // Push the last line
        if (textLen - wordStart > 0) {
            // Text ending in a newline adds no empty last line. Starts, lengths and widths are
            // stored as chars, so they must stay within 0 to 65535.
            wordStr.append((char) wordStart);
            wordLens.append((char) (textLen - wordStart));
            wordW.append((char) measureChars(wrappedText, wordStart, textLen - wordStart));
        }

        return new char[][]{wrappedText, wordStr.toString().toCharArray(), wordLens.toString().toCharArray(),
                wordW.toString().toCharArray()};
    }
}
