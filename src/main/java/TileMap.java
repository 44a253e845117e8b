/*
 * Loads a two-layer tile map from /m.dat and shows a 128x160 view of it through an off-screen
 * buffer one or two tiles larger than the screen. setViewCenter or scroll move the view. paint
 * then redraws the whole buffer when dirty, or else only the column and row that scrolled in. The
 * buffer is treated as a wrap-around ring and copied out in up to four clipped pieces.
 * attributeTable turns tile indexes into per-cell attributes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   private int mapWidth;
   private int mapHeight;
   private int tileWidth;
   private int tileHeight;
   private int viewX;
   private int viewY;
   /**
    * Two bytes per cell, row-major, layer 0 then layer 1. Bits 0-5 hold the tile index, where 63
    * means empty, and bits 6-7 hold the flip flags.
    */
   private byte[] tileData;
   /**
    * Set by the first surface name; it selects image 27 or 28 and the attributeTable row for layer
    * 0.
    */
   private byte surfaceKind;
   private Image[] tileImages;
   private int bufferWidth;
   private int bufferHeight;
   private Image bufferImage;
   private Graphics bufferGraphics;
   private int bufferCols;
   private int bufferRows;
   private boolean dirty;
   private int firstCol;
   private int firstRow;
   /**
    * Buffer pixel where tile firstCol/firstRow starts; tiles past the buffer edge continue from 0.
    */
   private int pixelOffsetX;
   private int pixelOffsetY;
   private final int[][] attributeTable = new int[][]{{1, 1, 1, 1, 1, 1, 8, 1, 1, 1, 8, 8, 8, 5, 8, 1, 6, 1, 6, 8, 5, 1, 6, 5, 8, 5, 8, 5, 6, 1, 6, 1, 6, 5, 5}, {1, 1, 1, 1, 1, 1, 1, 1, 8, 8, 1, 1, 1, 1, 1, 8, 1, 1, 1, 1, 1, 1, 1, 8, 6, 1, 6, 1, 6, 5, 8, 8}, {8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 8, 8, 3, 8, 8, 8, 8, 8, 8, 2, 8, 8, 8, 8, 3, 3, 3, 7, 8, 7, 3, 4, 4, 4, 7, 7, 7, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4}};
   private int scrollStep;
   private int scrollDirection;

   public final void loadMap(int index) {
      try {
         this.tileImages = new Image[2];
         int imageId = 0;

         DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/m.dat"));
         // After this call the reads are two image names, map width and height as unsigned shorts,
         // tile size as unsigned bytes, then the cell bytes. Exceptions are only printed, leaving
         // fields partly set.
         MainCanvas.readRecordSize(in, index);

         for(int i = 0; i < 2; ++i) {
            String name;
            if((name = in.readUTF()).equals("/surface1.png")) {
               this.surfaceKind = 0;
               imageId = 27;
            } else if(name.equals("/surface2.png")) {
               this.surfaceKind = 1;
               imageId = 28;
            } else if(name.equals("/terrain.png")) {
               imageId = 29;
            }

            this.tileImages[i] = MainCanvas.loadImage(imageId);
         }

         this.mapWidth = MainCanvas.readUShort(in);
         this.mapHeight = MainCanvas.readUShort(in);
         this.tileWidth = MainCanvas.readUByte(in);
         this.tileHeight = MainCanvas.readUByte(in);
         this.tileData = new byte[this.mapWidth * this.mapHeight * 2];
         in.readFully(this.tileData);
         in.close();
         System.gc();
      } catch (Exception e) {
         System.out.println("loadmapError");
      }
   }

   private void createBuffer() {
      // Screen coverage plus one spare tile, or two if the tile size doesn't divide the screen,
      // capped at the map size. With 24-pixel tiles this gives 5 + 2 = 7 columns (168 px) and 6 +
      // 2 = 8 rows (192 px).
      int extraColsPx = 128 % this.tileWidth;
      int extraRowsPx = 160 % this.tileHeight;
      this.bufferCols = Math.min(128 / this.tileWidth + (extraColsPx == 0?1:2), this.mapWidth);
      this.bufferRows = Math.min(160 / this.tileHeight + (extraRowsPx == 0?1:2), this.mapHeight);
      this.bufferWidth = this.bufferCols * this.tileWidth;
      this.bufferHeight = this.bufferRows * this.tileHeight;
      this.bufferImage = Image.createImage(this.bufferWidth, this.bufferHeight);
      this.bufferGraphics = this.bufferImage.getGraphics();
   }

   /**
    * The next paint rebuilds the buffer, so a map must be loaded first.
    */
   public final void unloadMap() {
      this.tileData = null;
      this.tileImages = null;
      this.bufferImage = null;
      this.dirty = true;
      this.bufferGraphics = null;
   }

   public final void unloadTileImages() {
      this.tileImages[0] = null;
      this.tileImages[1] = null;
   }

   /**
    * Only slot 0 is checked; slot 1 always becomes image 29.
    */
   public final void loadTileImages() {
      if(this.tileImages[0] == null) {
         this.tileImages[0] = MainCanvas.loadImage(27 + this.surfaceKind);
         this.tileImages[1] = MainCanvas.loadImage(29);
      }
   }

   public final void setViewCenter(int x, int y) {
      // Clamps the view inside the map. On a 480-pixel-wide map, x = 470 gives 406, which is
      // clamped to 352. Sets dirty because the jump may exceed a tile.
      this.viewX = Math.min(Math.max(x - 128 / 2, 0), this.mapWidth * this.tileWidth - 128);
      this.viewY = Math.min(Math.max(y - 160 / 2, 0), this.mapHeight * this.tileHeight - 160);
      this.dirty = true;
   }

   public final void setScrollStep(int step) {
      this.scrollStep = step;
   }

   public final void setScrollDirection(int dir) {
      this.scrollDirection = dir;
   }

   /**
    * Codes match Mover's move modes. Each axis moves by scrollStep but stops at the map edge, so
    * viewY 3 with step 8 ends at 0.
    */
   public final void scroll() {
      switch(this.scrollDirection) {
      case 1:
         if(this.viewY > 0) {
            this.viewY -= Math.min(this.scrollStep, this.viewY);
         }
         break;
      case 2:
         if(this.viewY < this.mapHeight * this.tileHeight - 160) {
            this.viewY += Math.min(this.scrollStep, this.mapHeight * this.tileHeight - 160 - this.viewY);
         }
         break;
      case 3:
         if(this.viewX > 0) {
            this.viewX -= Math.min(this.scrollStep, this.viewX);
         }
         break;
      case 4:
         if(this.viewX < this.mapWidth * this.tileWidth - 128) {
            this.viewX += Math.min(this.scrollStep, this.mapWidth * this.tileWidth - 128 - this.viewX);
         }
         break;
      case 5:
         if(this.viewY > 0) {
            this.viewY -= Math.min(this.scrollStep, this.viewY);
         }

         if(this.viewX > 0) {
            this.viewX -= Math.min(this.scrollStep, this.viewX);
         }
         break;
      case 6:
         if(this.viewY > 0) {
            this.viewY -= Math.min(this.scrollStep, this.viewY);
         }

         if(this.viewX < this.mapWidth * this.tileWidth - 128) {
            this.viewX += Math.min(this.scrollStep, this.mapWidth * this.tileWidth - 128 - this.viewX);
         }
         break;
      case 7:
         if(this.viewY < this.mapHeight * this.tileHeight - 160) {
            this.viewY += Math.min(this.scrollStep, this.mapHeight * this.tileHeight - 160 - this.viewY);
         }

         if(this.viewX > 0) {
            this.viewX -= Math.min(this.scrollStep, this.viewX);
         }
         break;
      case 8:
         if(this.viewY < this.mapHeight * this.tileHeight - 160) {
            this.viewY += Math.min(this.scrollStep, this.mapHeight * this.tileHeight - 160 - this.viewY);
         }

         if(this.viewX < this.mapWidth * this.tileWidth - 128) {
            this.viewX += Math.min(this.scrollStep, this.mapWidth * this.tileWidth - 128 - this.viewX);
         }
      }
   }

   public final void paint(Graphics g) {
      if(this.dirty) {
         if(this.bufferImage == null) {
            this.createBuffer();
         }

         this.firstCol = this.viewX / this.tileWidth;
         this.firstRow = this.viewY / this.tileHeight;
         this.pixelOffsetX = 0;
         this.pixelOffsetY = 0;
         this.drawTiles(this.firstCol, this.firstRow, this.bufferCols, this.bufferRows);
         this.dirty = false;
      } else {
         // At most one column and one row are added per call, so the view must move less than a
         // tile between paints.
         if(this.firstCol * this.tileWidth > this.viewX) {
            --this.firstCol;
            this.pixelOffsetX = (this.pixelOffsetX - this.tileWidth + this.bufferWidth) % this.bufferWidth;
            this.drawTiles(this.firstCol, this.firstRow, 1, this.bufferRows);
         } else if((this.firstCol + this.bufferCols) * this.tileWidth < this.viewX + 128) {
            // The new column goes into the old first column's slot at the current offset, so it is
            // drawn before the offset advances.
            this.drawTiles(this.firstCol + this.bufferCols, this.firstRow, 1, this.bufferRows);
            ++this.firstCol;
            this.pixelOffsetX = (this.pixelOffsetX + this.tileWidth) % this.bufferWidth;
         }

         if(this.firstRow * this.tileHeight > this.viewY) {
            --this.firstRow;
            this.pixelOffsetY = (this.pixelOffsetY - this.tileHeight + this.bufferHeight) % this.bufferHeight;
            // Uses firstCol and pixelOffsetX as already updated by the column step above.
            this.drawTiles(this.firstCol, this.firstRow, this.bufferCols, 1);
         } else if((this.firstRow + this.bufferRows) * this.tileHeight < this.viewY + 160) {
            this.drawTiles(this.firstCol, this.firstRow + this.bufferRows, this.bufferCols, 1);
            ++this.firstRow;
            this.pixelOffsetY = (this.pixelOffsetY + this.tileHeight) % this.bufferHeight;
         }
      }

      // View origin inside the ring. With bufferWidth 168, pixelOffsetX 144 and the view 10 px
      // into its first tile, tx is 154 and mw is 14. The first 14 screen columns come from the
      // buffer's right end and the rest from its start, drawn from x = 14.
      int tx = this.viewX - this.firstCol * this.tileWidth + this.pixelOffsetX;
      int ty = this.viewY - this.firstRow * this.tileHeight + this.pixelOffsetY;
      int mw = Math.min(this.bufferWidth - tx, 128);
      int mh = Math.min(this.bufferHeight - ty, 160);
      g.setClip(0, 0, mw, mh);
      g.drawImage(this.bufferImage, -tx, -ty, Graphics.TOP | Graphics.LEFT);
      if(mw < 128 && mh < 160) {
         g.setClip(mw, mh, 128 - mw, 160 - mh);
         g.drawImage(this.bufferImage, mw, mh, Graphics.TOP | Graphics.LEFT);
      }

      if(mw < 128) {
         g.setClip(mw, 0, 128 - mw, mh);
         g.drawImage(this.bufferImage, mw, -ty, Graphics.TOP | Graphics.LEFT);
      }

      if(mh < 160) {
         g.setClip(0, mh, mw, 160 - mh);
         g.drawImage(this.bufferImage, -tx, mh, Graphics.TOP | Graphics.LEFT);
      }

   }

   private void drawTiles(int startCol, int startRow, int cols, int rows) {
      // Cell bytes from the end of one drawn row to startCol on the next.
      int skip = (this.mapWidth - cols) * 2;
      int idx = (startRow * this.mapWidth + startCol) * 2;
      int posY = this.pixelOffsetY;

      for(int row = 0; row < rows; ++row) {
         int posX = this.pixelOffsetX;

         for(int col = 0; col < cols; ++col) {
            // Cells past the map's end are left undrawn.
            if(idx > this.tileData.length - 1) {
               return;
            }

            for(int layer = 0; layer < 2; ++layer) {
               int tileVal = this.tileData[idx++] & 255;
               // Layer 1 is drawn over layer 0.
               if((tileVal & 63) != 63) {
                  int flip = MainCanvas.flipFlags((tileVal & 128) != 0, (tileVal & 64) != 0);
                  int tileIndex = tileVal & 63;
                  // Sheets hold tiles row by row. A 96-px sheet with 24-px tiles has 4 per row, so
                  // index 9 is read from (24, 48).
                  int sx = tileIndex % (this.tileImages[layer].getWidth() / this.tileWidth) * this.tileWidth;
                  int sy = tileIndex / (this.tileImages[layer].getWidth() / this.tileWidth) * this.tileHeight;
                  MainCanvas.drawSpriteAt(this.bufferGraphics, this.tileImages[layer], sx, sy, this.tileWidth, this.tileHeight, flip, posX, posY);
               }
            }

            // Wraps at the buffer edge so a strip drawn from the ring origin continues at 0.
            posX = (posX + this.tileWidth) % this.bufferWidth;
         }

         posY = (posY + this.tileHeight) % this.bufferHeight;
         idx += skip;
      }

   }

   public final int getMapWidth() {
      return this.mapWidth;
   }

   public final int getMapHeight() {
      return this.mapHeight;
   }

   public final int getTileWidth() {
      return this.tileWidth;
   }

   public final int getTileHeight() {
      return this.tileHeight;
   }

   public final int getViewX() {
      return this.viewX;
   }

   public final int getViewY() {
      return this.viewY;
   }

   // One attribute byte per cell, the value kept in the top three bits;
   // a cell with both layers empty takes the previous cell's attribute.
   public final byte[] getAttributeBytes() {
      byte[] result = new byte[this.mapWidth * this.mapHeight];

      int attr = 0;

      // Layer 1 overrides layer 0 and reads attributeTable row 2. Attribute 6 is stored as 6 << 5
      // = 192, that is byte -64.
      for(int i = 0; i < this.tileData.length; i += 2) {
         for(int layer = 0; layer < 2; ++layer) {
            int tileIndex = this.tileData[i + layer] & 63;
            if(tileIndex != 63) {
               attr = this.attributeTable[layer == 0?this.surfaceKind:2][tileIndex];
            }
         }

         result[i / 2] = (byte)(attr << 5);
      }

      return result;
   }

   /**
    * When layer 0 has a tile, layer 1 is ignored; an empty layer 0 rebuilds the whole array for
    * one value.
    */
   public final byte getAttribute(int col, int row) {
      int tileIndex = this.tileData[(row * this.mapWidth + col) * 2] & 63;
      if(tileIndex == 63) {
         return this.getAttributeBytes()[row * this.mapWidth + col];
      }

      return (byte)(this.attributeTable[this.surfaceKind][tileIndex] << 5);
   }

   public final int getScrollDirection() {
      return this.scrollDirection;
   }

   /**
    * Forces a full buffer redraw on the next paint.
    */
   public final void setTileByte(int col, int row, byte value, int layer) {
      this.tileData[(row * this.mapWidth + col) * 2 + layer] = value;
      this.dirty = true;
   }

   public final void drawOverlay(Graphics g, int dx, int dy) {
      // Copies the cell at (24, 96) of the second tile sheet.
      MainCanvas.drawSpriteAt(g, this.tileImages[1], 24, 96, this.tileWidth, this.tileHeight, 0, dx, dy);
   }
}
