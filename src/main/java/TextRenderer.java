import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
    
    private static Image[] fontImages;
    
    private static byte[] fontHeights;
    
    // Per glyph: high 16 bits are the x offset in the font image, low 16 bits the glyph width
    private static int[][] glyphWidths = {
        {8, 524295,983047, 1441799, 1900551, 2359302, 2752520, 3276807, 3735555, 3932166, 4325384, 4849671, 5308425, 5898247, 6357000, 6881287, 7340040, 7864327, 8323079, 8781831, 9240583, 9699337, 10289163, 11010056, 11534345, 12124168, 12648451, 12845064, 13369347, 13565955, 13762563, 13959171, 14155779, 14352389, 14680072, 15204357, 15532037, 15859717, 16187399, 16646151, 17104904, 17629191, 18087943, 18546695, 19005447, 19464199, 19922951, 20381702, 20774918, 21168134, 21561350, 21954566, 22347781, 22675462, 23068678, 23461891, 23658500, 23920646, 24313859, 24510473, 25100294, 25493510, 25886726, 26279942, 26673156, 26935302, 27328517, 27656198, 28049415, 28508169, 29097991, 29556743, 30015495 },
        { 9, 589832, 1114120, 1638408, 2162695, 2621447, 3080200, 3604488, 4128772, 4390920, 4915209, 5505031, 5963785, 6553608, 7077896, 7602183, 8060936, 8585225, 9175047, 9633800, 10158088, 10682377, 11272203, 11993097, 12582922, 13238279, 13697028, 13959175, 14417923 },
        {9, 589832, 1114120, 1638408, 2162695, 2621447, 3080200, 3604488, 4128772, 4390920, 4915209, 5505031, 5963785, 6553608, 7077896, 7602183, 8060936, 8585225, 9175047, 9633800, 10158088, 10682377, 11272203, 11993097, 12582922, 13238279, 13697028, 13959175, 14417923 }
    };
    
    static {
                
        fontImages = new Image[3];
        
        // Load errors are ignored here. A missing image then fails on getHeight below and aborts
        // class initialisation.
        try {
            
            fontImages[0] = Image.createImage("/font0.png");
            
            fontImages[1] = Image.createImage("/font1.png");

            fontImages[2] = Image.createImage("/font2.png");
            
        } catch (Exception e) {}
        
        fontHeights = new byte[3];
        
        fontHeights[0] = (byte)fontImages[0].getHeight();
        
        fontHeights[1] = (byte)fontImages[1].getHeight();
        
        fontHeights[2] = (byte)fontImages[2].getHeight();
    }

    public static void drawText(Graphics g, int font, String str, int x, int y, int anchor) {

        // '$' breaks the line. Each following line is drawn 11 pixels lower whatever the font
        // height.
        int newlinePosition = str.indexOf('$');
        
        while (newlinePosition >= 0) {
            
            drawString(g, font, str.substring(0, newlinePosition), x, y, anchor);
            
            str = str.substring(newlinePosition + 1, str.length());
                        
            newlinePosition = str.indexOf('$');
            
            y += 11;
        }
        
        drawString(g, font, str, x, y, anchor);
    }
    
    public static void drawString(Graphics g, int font, String str, int x, int y, int anchor) {    
        
        int strLen = str.length();
        
        byte[] strData = str.getBytes();
        
        // The extra last byte holds the total pixel width for drawGlyphs' anchoring. It is read
        // back unsigned, so widths are correct only up to 255.
        byte[] encodedData = new byte[strLen + 1];
        
        encodedData[strLen] = 0;
        
        for (int i = 0 ; i < strLen; i++) {
            
            encodedData[i] = encodeChar(strData[i]);
            
            if (encodedData[i] == 0) {
                
                // A space has no glyph and always counts 5 pixels.
                encodedData[strLen] += 5;
                
            } else {
                
                // Glyph code c uses entry c-1. For example, 524295 = (8 << 16) | 7 is a glyph at x
                // 8, 7 wide.
                encodedData[strLen] += glyphWidths[font][encodedData[i] - 1] & 0x0000FFFF;
            }
        }
        
        drawGlyphs(g, font, encodedData, x, y, anchor);
    }
    
    private static byte encodeChar(byte ch) {
        
        // Maps 'a'-'z' to 48-73, 'A'-'Z' to 1-26, '1'-'9' to 38-46 and '0' to 47. Fonts 1 and 2
        // hold only 29 entries, so they cover codes 1-29.
        if (ch > 96 && ch < 123) {
            
            return (byte)(ch - 49);
            
        } else if (ch > 64 && ch < 91) {
            
            return (byte)(ch - 64);
            
        } else if (ch > 48 && ch < 58) {
            
            return (byte)(ch - 11);
        }
        
        // Codes 74-78 are controls: '$' breaks the line, '&' makes an indented line, '#' and '^'
        // switch to fonts 1 and 2, and '*' switches back. Any other byte gives -1, so callers must
        // pass only listed characters.
        switch (ch) {
            
            case '.' : return 32;
            case ' ' : return 0;
            case '_' : return 35;
            case '"' : return 36;
            case '?' : return 28;
            case '!' : return 33;
            case ':' : return 27;
            case ';' : return 30;
            case '\'' : return 29;
            case '-' : return 34;
            case '&' : return 75;
            case '/' : return 37;
            case '0' : return 47;
            case '*' : return 78;
            case '#' : return 76;
            case '$' : return 74;
            case '^' : return 77;
            case ',' : return 31;
            
            default : return -1;
        }
    }
    
    /**
     * Each returned line ends with a width byte, the same layout as drawString's output, so it can
     * go straight to drawGlyphs.
     */
    public static byte[][] splitLines(int font, String text, int maxWidth) {

        int currentFont = font;
        
        // Holds the codes of the current line, at most 100.
        byte[] tmp = new byte[100];
        
        byte[] buf = text.getBytes();
        
        Vector lines = new Vector();
                
        int lineCharacterCount = 0;
        
        int lineWidth = 0;
        
        int wordWidth = 0;

        int wordIndex = 0;
        
        for (int i = 0; i < buf.length; i++) {
            
            byte ch;
                        
            // '&' ends the current line and starts a new one with the indent code, counted as 24
            // pixels to match drawGlyphs.
            if ((ch = encodeChar(buf[i])) == 75) {

                lineWidth += wordWidth;

                // A line with no width yet is not emitted, so a break at the start of the text
                // adds no empty line.
                if (lineWidth != 0) {

                    byte[] edited = new byte[lineCharacterCount + 1];

                    System.arraycopy(tmp, 0, edited, 0, lineCharacterCount);

                    edited[lineCharacterCount] = (byte)(lineWidth & 0xFF);

                    lines.addElement(edited);
                }

                lineWidth = 24;

                wordWidth = 0;

                tmp[0] = 75;

                lineCharacterCount = 1;

                wordIndex = 1;

            } else if (ch == 74) {

                lineWidth += wordWidth;

                if (lineWidth != 0) {

                    byte[] edited = new byte[lineCharacterCount + 1];

                    System.arraycopy(tmp, 0, edited, 0, lineCharacterCount);

                    edited[lineCharacterCount] = (byte)(lineWidth & 0xFF);

                    lines.addElement(edited);
                }

                lineWidth = 0;

                wordWidth = 0;

                lineCharacterCount = 0;

                wordIndex = 0;

            } else if (ch == 76) {

                // Font switches cost no width. They only change which widths the following glyphs
                // are measured in.
                currentFont = 1;

                tmp[lineCharacterCount++] = 76;

            } else if (ch == 77) {

                currentFont = 2;

                tmp[lineCharacterCount++] = 77;

            } else if (ch == 78) {

                currentFont = font;

                tmp[lineCharacterCount++] = 78;

            } else if (ch == 0) {
                
                tmp[lineCharacterCount++] = 0;

                wordWidth += 5;

                // The +5 allows for the trailing space. wordIndex > 0 keeps a single over-wide
                // word on its line instead of emitting an empty one.
                if (wordIndex > 0 && wordWidth + lineWidth > maxWidth + 5) {

                    byte[] edited = new byte[wordIndex];

                    System.arraycopy(tmp, 0, edited, 0, wordIndex);

                    // The trailing space's slot becomes the width byte, and its 5 pixels are
                    // removed. For example, with maxWidth 100, a line of 90 plus a 17-wide word
                    // exceeds 105, so the line is emitted with width 85.
                    edited[wordIndex - 1] = (byte)((lineWidth - 5) & 0xFF);

                    lines.addElement(edited);

                    // Moves the pending word to the front of the buffer so it starts the next
                    // line.
                    System.arraycopy(tmp, wordIndex, tmp, 0, lineCharacterCount - wordIndex);

                    lineWidth = wordWidth;

                    lineCharacterCount -= wordIndex;

                } else {

                    lineWidth += wordWidth;
                }
                
                wordWidth = 0;

                wordIndex = lineCharacterCount;
                
            } else if (ch < 74) {

                tmp[lineCharacterCount++] = ch;

                wordWidth += (glyphWidths[currentFont][ch - 1] & 0x0000FFFF);
            }
        }

        lineWidth += wordWidth;

        byte[] edited = new byte[lineCharacterCount + 1];
        
        System.arraycopy(tmp, 0, edited, 0, lineCharacterCount);
        
        edited[lineCharacterCount] = (byte)(lineWidth & 0xFF);
        
        lines.addElement(edited);

        byte[][] wrapped = new byte[lines.size()][];

        for (int i = 0; i < wrapped.length; i++) {
            wrapped[i] = (byte[])lines.elementAt(i);
        }

        return wrapped;
    }
    
    /**
     * Returns the font in effect at the end, so the caller can carry font switches into the next
     * line.
     */
    public static int drawGlyphs(Graphics g, int font, byte[] str, int x, int y, int anchor) {
    
        int currentFont = font;
        
        if ((anchor & Graphics.RIGHT) != 0) {

            // Right anchoring subtracts the full width, and centring subtracts half. For example,
            // width 60 centred on x 120 starts at 90.
            x -= str[str.length - 1] & 0xFF;

        } else if ((anchor & Graphics.HCENTER) != 0) {

            x -= (str[str.length - 1] & 0xFF) / 2;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            // BOTTOM uses the height of the font in effect at the start of the line.
            y -= fontHeights[currentFont];
        }
        
        for (int i = 0; i < str.length - 1; i++) {

            if (str[i] == 0) {

                x += 5;

            } else if (str[i] == 75) {

                x += 24;

            } else if (str[i] == 76) {

                currentFont = 1;

            } else if (str[i] == 77) {

                currentFont = 2;

            } else if (str[i] == 78) {

                currentFont = 0;

            } else {

                int widthData = glyphWidths[currentFont][str[i] - 1];

                int leftOffset = (widthData >> 16) & 0x0000FFFF;

                int glyphWidth = widthData & 0x0000FFFF;
                
                // Fonts 1 and 2 are drawn 2 pixels higher. The clip shows one glyph's cell, and
                // the image is shifted left by its x offset so that glyph lands at x.
                g.setClip(x, y - (currentFont == 0 ? 0 : 2), glyphWidth, fontHeights[currentFont]);

                g.drawImage(fontImages[currentFont], x - leftOffset, y - (currentFont == 0 ? 0 : 2), Graphics.TOP | Graphics.LEFT);

                x += glyphWidth;
            }
        }
        
        return currentFont;
    }
    
    public static void drawGlyphsClipped(int clipY, int clipHeight, Graphics g, int font, byte[] str, int x, int y, int anchor) {
    
        int currentFont = font;
        
        if ((anchor & Graphics.RIGHT) != 0) {

            x -= str[str.length - 1] & 0xFF;

        } else if ((anchor & Graphics.HCENTER) != 0) {

            x -= (str[str.length - 1] & 0xFF) / 2;
        }

        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeights[currentFont];
        }
        
        // Skips the whole line unless its band overlaps clipY..clipY+clipHeight. Font switches
        // inside the line never reach the caller.
        if (clipY + clipHeight >= y && y + fontHeights[currentFont] >= clipY) {
        
            for (int i = 0; i < str.length - 1; i++) {

                if (str[i] == 0) {

                    x += 5;

                } else if (str[i] == 75) {

                    x += 24;

                } else if (str[i] == 76) {

                    currentFont = 1;

                } else if (str[i] == 77) {

                    currentFont = 2;

                } else if (str[i] == 78) {

                    currentFont = 0;

                } else {

                    int widthData = glyphWidths[currentFont][str[i] - 1];

                    int leftOffset = (widthData >> 16) & 0x0000FFFF;

                    int glyphWidth = widthData & 0x0000FFFF;                
                    
                    int top = Math.max(y - (currentFont == 0 ? 0 : 2), clipY);

                    // Intersects the glyph's rows with the clip band. For example, clipY 40 and
                    // height 50 against a line at y 85 and 12 high leave rows 85 to 90.
                    g.setClip(x, top, glyphWidth, Math.min(y - (currentFont == 0 ? 0 : 2) + fontHeights[currentFont], clipY + clipHeight) - top);

                    g.drawImage(fontImages[currentFont], x - leftOffset, y - (currentFont == 0 ? 0 : 2), Graphics.TOP | Graphics.LEFT);

                    x += glyphWidth;
                }
            }
        }
    }
}
