/*
 * Draws animated sprites built from rectangles cut out of up to four sheet images. drawFrame turns
 * a variant and an index into an animation group and a flip. drawTile then picks the frame within
 * that group and draws each of its tiles, taking each tile's offset and flag bits from
 * spriteFrames and its size and source rectangle from spriteData. loadImages must run before
 * loadExtraImages, because loadExtraImages writes into the array that loadImages creates. Groups
 * below 8 draw from image slot 0, which only loadExtraImages fills.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    
    /**
     * Four bytes per tile code t, at t*4 to t*4+3: height, width, then the source x and y inside
     * the chosen sheet image. Source coordinates are read with & 0xFF, so a stored -120 becomes
     * 136 and they can reach 255.
     */
    private static final byte[] spriteData = {
        17, 18, 1, 0, 24, 23, 20, 0, 28, 23, 44, 0, 31, 26, 68, 0, 29, 30, 95, 0, 27, 28, 126, 0, 15,
        37, 1, 25, 15, 37, 39, 32, 16, 37, 77, 32, 15, 37, 115, 30, 11, 11, 16, 41, 24, 21, 0, 53, 23,
        21, 0, 78, 24, 17, 0, 102, 20, 14, 0, 127, 9, 15, 0, 41, 14, 24, 39, 48, 21, 32, 64, 49, 22,
        38, 97, 49, 12, 14, 22, 54, 19, 23, 22, 67, 12, 15, 22, 87, 7, 9, 38, 87, 4, 5, 38, 95, 3, 4,
        28, 41, 4, 5, 33, 41, 7, 8, 29, 46, 31, 29, 18, 102, 30, 30, 48, 71, 28, 29, 79, 72, 22, 23,
        109, 72, 32, 33, 48, 102, 27, 24, 82, 101, 18, 14, -120, 46, 26, 19, -120, 65, 34, 26, 109,
        95, 8, 7, -120, 92, 13, 37, 15, -121, 20, 34, 53, -121, 22, 32, 88, -126, 14, 31, 121, -126,
        9, 10, 0, 0, 10, 9, 11, 0, 9, 10, 21, 0, 7, 7, 26, 10, 12, 12, 13, 11, 12, 12, 0, 11, 9, 25,
        0, 24, 9, 25, 0, 34,9, 25, 0, 44, 9, 25, 0, 54, 7, 40, 3, 0, 7, 64, 44, 0, 7, 78, 3, 8, 49, 35,
        -106, 42, 48, 35, 114, 47, 44, 33, 80, 49, 41, 30, -110, 0, 46, 31, 114, 0, 40, 31, 82, 8, 9,
        20, 6, 56, 11, 28, 32, 57, 19, 31, 0, 66, 26, 28, 32, 69, 29, 22, 4, 86, 28, 23, 36, 96, 9, 7,
        61, 56, 14, 11, 61, 66, 18, 17, 61, 81, 20, 18, 60, 100, 17, 21, 81, 112, 23, 24, 113, 98, 24,
        24, -118, 96, 24, 22, -93, 96, 39, 76, 3, 16, 17, 27, 80, 94, 21, 22, 0, 10, 13, 18, 34, 10, 28,
        26, 103, 0, 29, 28, -125, 11, 28, 28, 102, 29, 23, 33, 0, 32, 31, 33, 34, 24, 35, 33, 68, 22,
        38, 33, -125, 41, 26, 40, 0, 56, 20, 41, 41, 62, 24, 41, 83, 58, 26, 40, 0, 83, 22, 38, 41,
        83, 24, 40, 80, 83, 27, 39, 125, 80 };
    
    /**
     * One row per frame, with four bytes per tile: a flag byte, the x and y offset from the draw
     * point, and the tile code into spriteData. Flag bit 0 shifts the tile left by its width and
     * bit 1 shifts it up by its height, and both bits also feed the flip used for drawing.
     */
    private static final byte[][] spriteFrames = {
        { 0, -21, -11, 0 },
        { 0, -14, -12, 1 },
        { 0, -15, -16, 2 },
        { 0, -17, -19, 3 },
        { 0, -21, -17, 4 },
        { 0, -20, -16, 5 },
        { 0, -89, -23, 6 },
        { 0, -67, -22, 7 },
        { 0, -54, -21, 8 },
        { 0, -33, -11, 9 },
        { 1, 10, -10, 10 },
        { 1, 23, -26, 11 },
        { 1, 27, -29, 12 },
        { 1, 31, -40, 13 },
        { 1, 35, -46, 14 },
        { 0, -8, -4, 15 },
        { 0, -11, -7, 16 },
        { 0, -15, -10, 17 },
        { 0, -19, -11, 18 },
        { 0, -10, -27, 33, 0, 4, -11, 36, 0, -8, -7, 36, 0, 1, 1, 36 },
        { 0, -16, -47, 34, 0, 0, -24, 33, 0, -10, -14, 36 },
        { 0, -27, -67, 35, 0, -4, -35, 33 },
        { 0, -5, -9, 36, 0, 3, -16, 36, 0, -5, -19, 36 },
        { 0, -5, -6, 24, 0, -6, 2, 26, 0, 4, -2, 25 },
        { 0, -7, -8, 19 },
        { 0, -10, -12, 20 },
        { 0, -10, -5, 21, 0, 5, -12, 22, 0, 3, 5, 23 },
        { 0, -11, -10, 30 },
        { 0, -11, -13, 29 },
        { 0, -12, -13, 32 },
        { 0, -15, -14, 28 },
        { 0, -16, -13, 31 },
        { 0, -15, -16, 27 },
        { 0, -16, -3, 37 },
        { 0, -16, -6, 38 },
        { 0, -14, -8, 39 },
        { 0, -13, -4, 40 },
        { 0, -12, 5, 50 },
        { 0, -12, -6, 49 },
        { 0, -12, -17, 48 },
        { 0, -12, -28, 47 },
        { 0, -13, -13, 44, 1, 13, -13, 44, 2, -13, 13, 44, 3, 13, 13, 44 },
        { 0, -14, -14, 44, 1, 14, -14, 44, 2, -14, 14, 44, 3, 14, 14, 44 },
        { 0, -15, -15, 44, 1, 15, -15, 44, 2, -15, 15, 44, 3, 15, 15, 44 },
        { 0, -16, -16, 44, 1, 16, -16, 44, 2, -16, 16, 44, 3, 16, 16, 44 },
        { 0, -13, -13, 44, 1, 13, -13, 44, 2, -13, 13, 44, 3, 13, 13, 44, 0, -6, -6, 46 },
        { 0, -14, -14, 44, 1, 14, -14, 44, 2, -14, 14, 44, 3, 14, 14, 44, 0, -6, -6, 46 },
        { 0, -15, -15, 44, 1, 15, -15, 44, 2, -15, 15, 44, 3, 15, 15, 44, 0, -6, -6, 46 },
        { 0, -16, -16, 44, 1, 16, -16, 44, 2, -16, 16, 44, 3, 16, 16, 44, 0, -6, -6, 46 },
        { 0, -13, -13, 44, 1, 13, -13, 44, 2, -13, 13, 44, 3, 13, 13, 44, 0, -6, -6, 45 },
        { 0, -14, -14, 44, 1, 14, -14, 44, 2, -14, 14, 44, 3, 14, 14, 44, 0, -6, -6, 45 },
        { 0, -15, -15, 44, 1, 15, -15, 44, 2, -15, 15, 44, 3, 15, 15, 44, 0, -6, -6, 45 },
        { 0, -16, -16, 44, 1, 16, -16, 44, 2, -16, 16, 44, 3, 16, 16, 44, 0, -6, -6, 45 },
        { 0, -127, -4, 51 },
        { 0, -90, -4, 52 },
        { 0, -63, -4, 53 },
        { 0, -18, -35, 54 },
        { 0, -24, -33, 55 },
        { 0, -24, -33, 56 },
        { 0, -24, -35, 57 },
        { 0, -27, -41, 58 },
        { 0, -15, -37, 59 },
        { 0, -8, 3, 60 },
        { 0, -12, 1, 61 },
        { 0, -12, -6, 62 },
        { 0, -13, -13, 63 },
        { 0, -9, -16, 64 },
        { 0, -10, -15, 65 },
        { 0, -11, -5, 70 },
        { 0, -3, 2, 66 },
        { 0, -5, -4, 67 },
        { 0, -10, -10, 69 },
        { 0, -11, -12, 71 },
        { 0, -11, -19, 72 },
        { 0, -11, -18, 73 },
        { 0, -92, -26, 74 },
        { 0, -8, -9, 68 },
        { 0, -11, -4, 75 },
        { 0, -84, -26, 74 },
        { 0, -71, -24, 74 },
        { 0, -60, -24, 74 },
        { 0, -8, 0, 77 },
        { 0, -10, -8, 76 },
        { 0, -14, -16, 79 },
        { 0, -14, -15, 80 },
        { 0, -14, -15, 78 },
        { 0, -15, -10, 81 },
        { 0, -16, -18, 82 },
        { 0, -15, -22, 83 },
        { 0, -15, -25, 84 },
        { 0, -18, -14, 85 },
        { 0, -18, -8, 86 },
        { 0, -18, -12, 87 },
        { 0, -18, -14, 88 },
        { 0, -18, -10, 89 },
        { 0, -18, -12, 90 },
        { 0, -18, -15, 91 },
    };
    
    /**
     * Animation groups: each row lists the spriteFrames rows shown in turn, and drawTile wraps the
     * requested frame number around the row length.
     */
    private static final byte[][] frameGroups = {
        { 0, 1, 2, 3, 4, 5 },
        { 6, 7, 8, 9 },
        { 10, 11, 12, 13, 14 },
        { 15, 16, 17, 18 },
        { 21, 20, 19, 22 },
        { 23, 24, 25, 26 },
        { 27, 29, 28, 31, 30, 32 },
        { 33, 34, 35, 36 },
        { 37, 38, 39, 40 },
        { 41, 42, 43, 44 },
        { 45, 46, 47, 48 },
        { 49, 50, 51, 52 },
        { 53, 54, 55 },
        { 56, 57, 58, 59, 60, 61 },
        { 62, 63, 64, 65, 66, 67, 77, 68 },
        { 75, 78, 79, 80 },
        { 69, 70, 76, 71, 72, 73, 74 },
        { 81, 82, 83, 84, 85 },
        { 86, 87, 88, 89 },
        { 90, 91, 92, 93, 94, 95, 96 }
    };
    
    /**
     * Each entry is a group number into frameGroups, looked up by drawFrame, and variant 2 reads
     * the entries from 34 onward.
     */
    private static final byte[] frameSizes = { 6, 5, 5, 6, 6, 1, 6, 1, 1, 5, 5, 6, 1, 5, 6, 5, 5, 5, 5, 6, 5, 5, 6, 1, 5, 6, 6, 1, 6, 1, 5, 6, 1, 1, 18, 18, 17, 17, 18, 16, 15, 13, 12, 1, 18, 7, 4, 18, 14, 16, 16, 16, 18 };
    
    /**
     * Slot 1 is filled by loadImages and slots 0, 2 and 3 by loadExtraImages; drawTile picks a
     * slot from the group number.
     */
    private static Image[] sheetImages;
    
    /**
     * For type 1 only the nine listed ids pass, type 2 accepts every id, and any other type
     * returns false.
     */
    public static boolean isAllowed(int type, int id) {
        
        if (type == 1) {
            
            if (id != 7 && id != 8 && id != 12 && id != 23 && id != 27 && id != 29
                    && id != 5 && id != 32 && id != 33) {
                
                return false;
            }
            
            return true;
        }
        
        if (type == 2) {
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Creates the four-slot array once and fills only slot 1; repeat calls leave an existing array
     * and its images untouched.
     */
    public static void loadImages() {
        
        if (sheetImages == null) {
            
            sheetImages = new Image[4];
                        
            sheetImages[1] = MainCanvas.loadImage(30);
        }
    }
    
    /**
     * Fills slots 0, 2 and 3, so loadImages must have run first because the array is not created
     * here.
     */
    public static void loadExtraImages() {
        
        sheetImages[0] = MainCanvas.loadImage(24);
        
        sheetImages[2] = MainCanvas.loadImage(25);
        
        sheetImages[3] = MainCanvas.loadImage(26);
    }
    
    /**
     * Drops the extra images but keeps slot 1, so drawSheet still works.
     */
    public static void unloadExtraImages() {
        
        sheetImages[0] = null;
        
        sheetImages[2] = null;
        
        sheetImages[3] = null;
    }
    
    /**
     * Copies a w by h rectangle at sx, sy from slot 1 to x, y with no transform.
     */
    public static void drawSheet(Graphics g, int sx, int sy, int w, int h, int x, int y) {
        
        MainCanvas.drawSpriteAt(g, sheetImages[1], sx, sy, w, h, 0, x, y);
    }
    
    public static void drawTile(Graphics g, int group, int frameIndex, int x, int y, int flip) {
        
        // Wraps the frame number, so frame 7 in a six-entry group shows entry 1.
        int frameCode = frameIndex % frameGroups[group].length;
        
        int frameCodeAsInt = frameGroups[group][frameCode] & 0x000000FF;

        int tiles = spriteFrames[frameCodeAsInt].length / 4;
        
        int imageIndex = 0;
        
        // Groups 0 to 7 use slot 0, 8 to 11 slot 1, 12 to 16 slot 2 and 17 to 19 slot 3.
        if (group >= 8) {
        
            if (group < 12) imageIndex = 1;
            else if (group < 17) imageIndex = 2;
            else if (group < 20) imageIndex = 3;        
        }
        
        for (int t = 0; t < tiles; t++) {
        
            int tileCodeAsInt = spriteFrames[frameCodeAsInt][t * 4 + 3] & 0x000000FF;

            byte d = spriteFrames[frameCodeAsInt][t * 4];
            
            boolean fx = (d & 0x01) != 0;
            
            boolean fy = (d & 0x02) != 0;
            
            int dx = spriteFrames[frameCodeAsInt][t * 4 + 1];
            
            int dy = spriteFrames[frameCodeAsInt][t * 4 + 2];

            int h = spriteData[tileCodeAsInt * 4];

            int w = spriteData[tileCodeAsInt * 4 + 1];

            int sx = spriteData[tileCodeAsInt * 4 + 2] & 0x000000FF;

            int sy = spriteData[tileCodeAsInt * 4 + 3] & 0x000000FF;

            // The flag bits move the anchor to the tile's right or bottom edge: with dx 5 and
            // width 12, bit 0 gives dx -7.
            if (fx) dx -= w;
            
            if (fy) dy -= h;

            // horizontal flip flag
            if ((flip & DirectGraphics.FLIP_HORIZONTAL) != 0) {

                // Mirrors the offset around the draw point: a tile at dx -4 with width 20 spans -4
                // to 16, and after the flip it spans -16 to 4.
                dx = -dx - w;
            }

            // vertical flip flag
            if ((flip & DirectGraphics.FLIP_VERTICAL) != 0) {

                dy = -dy - h;
            }

            // Offsets become absolute only after flipping, so the mirroring happens around x, y
            // and not around the screen origin.
            dx += x;
            
            dy += y;
                        
            // XOR merges the caller's flip with the value MainCanvas.flipFlags gives for the
            // tile's own flag bits.
            int total = flip ^ MainCanvas.flipFlags(fx, fy);

            // Replaces any clip the caller set with this tile's target rectangle, and the last
            // tile's rectangle is still the clip after return.
            g.setClip(dx, dy, w, h);
            
            MainCanvas.drawSpriteAt(g, sheetImages[imageIndex], sx, sy, w, h, total, dx, dy);
        }
    }
    
    public static void drawFrame(Graphics g, int variant, int index, int frameIndex, int x, int y, int direction) {
        
        int flip = 0;
        
        // Variant 2 reads the second part of frameSizes, and since the table has 53 entries its
        // index must stay below 19.
        if (variant == 2) {
            
            index += 34;
        }

        byte group = frameSizes[index];
        
        // Direction 3 mirrors the whole frame horizontally, and every other direction draws it
        // unflipped.
        switch (direction) {
        
            default:
                
                flip = 0;
                
                break;
            
            case 3:
                
                flip = DirectGraphics.FLIP_HORIZONTAL;
                
                break;
        }

        drawTile(g, group, frameIndex, x, y, flip);
    }
}
