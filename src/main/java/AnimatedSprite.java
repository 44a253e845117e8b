/*
 * Animated 24x24 sprites cut from ten shared sprite sheets, each kept as a plain and a recoloured
 * image. The kind picks a group of four rows in frameSequences and the 1-based sequence number
 * picks the row within it. draw blits the current frame's cell and then steps the counter, while
 * advance steps it without drawing. When a non-looping row finishes, frameCounter is left at -1,
 * and resetIfFinished turns that into kind 0. loadImages must fill the static array before
 * anything is drawn.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Mover {
   /**
    * Two slots per sheet: the even index holds the image as loaded and the odd index the copy used
    * when mirrored is true. Sheets 0 and 1 put one object in both slots.
    */
   private static Image[] images;
   protected int spriteIndex;
   /**
    * Maps a type to a sheet number. For example, type 3 gives sheet 6, drawn from images[12], or
    * images[13] when mirrored.
    */
   public static final int[] typeImageIndex = new int[]{0, 5, 9, 6, 8, 3, 4, 2, 9, 5, 5, 4, 3, 1, 9, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 7, 2, 8, 3, 6, 5, 6, 9};
   // First byte: 1 if the sequence loops. Each following byte is a frame:
   // bit 7 mirror, bits 4-6 duration, bits 2-3 sheet row, bits 0-1 sheet column.
   private static final byte[][] frameSequences = new byte[][]{{1, 50, 50, 50}, {1, 48, 48, 48}, {1, -79, -79, -79}, {1, 49, 49, 49}, {0, 50, 50, 50, 50}, {0, 48, 48, 53, 48}, {0, -79, -79, -74, -79}, {0, 49, 49, 54, 49}, {0, 50, 50, 50, 50, 50, 50}, {0, 48, 48, 48, 48, 48, 48}, {0, -79, -79, -79, -79, -79, -79}, {0, 49, 49, 49, 49, 49, 49}, {1, 52, 52, 52}, {1, 52, 52, 52}, {1, 52, 52, 52}, {1, 52, 52, 52}};
   protected int frame;
   /**
    * Stored 0-based, one less than the number callers pass; getSequenceNumber adds the one back.
    */
   protected int sequence;
   protected boolean mirrored;
   protected int type;

   public static void releaseAllImages() {
      images = null;
   }

   public static void releaseImage(int index) {
      images[index] = null;
   }

   /**
    * Refills slots emptied by releaseImage and expects the array to exist, so loadImages must have
    * run since the last releaseAllImages. For sheets 0 and 1 a surviving half is copied into the
    * empty one, and resource i + 14 is loaded only when both halves are gone.
    */
   public static void ensureImages() {
      for(int i = 0; i < 10; ++i) {
         if(i != 0 && i != 1) {
            if(images[i * 2] == null || images[i * 2 + 1] == null) {
               byte[] data = MainCanvas.loadRawResource(i - 2);
               if(images[i * 2] == null) {
                  images[i * 2] = MainCanvas.imageFromBytes(data);
               }

               if(images[i * 2 + 1] == null) {
                  images[i * 2 + 1] = MainCanvas.recolorPng(data);
               }
            }
         } else if(images[i * 2 + 1] == null && images[i * 2] == null) {
            images[i * 2] = MainCanvas.loadImage(i + 14);
            images[i * 2 + 1] = images[i * 2];
         } else if(images[i * 2 + 1] == null) {
            images[i * 2 + 1] = images[i * 2];
         } else if(images[i * 2] == null) {
            images[i * 2] = images[i * 2 + 1];
         }
      }

   }

   /**
    * Does nothing if the array exists. Sheet i >= 2 comes from raw resource i - 2 (sheet 5 from
    * resource 3), both plain and recoloured.
    */
   public static void loadImages() {
      if(images == null) {
         images = new Image[20];

         for(int i = 0; i < 10; ++i) {
            if(i != 0 && i != 1) {
               byte[] data = MainCanvas.loadRawResource(i - 2);
               images[i * 2] = MainCanvas.imageFromBytes(data);
               images[i * 2 + 1] = MainCanvas.recolorPng(data);
            } else {
               images[i * 2] = MainCanvas.loadImage(i + 14);
               images[i * 2 + 1] = images[i * 2];
            }
         }

      }
   }

   public AnimatedSprite(int kind, int type, int sequence, boolean mirrored) {
      this.kind = kind;
      this.type = type;
      this.sequence = sequence - 1;
      this.spriteIndex = typeImageIndex[this.type];
      this.mirrored = mirrored;
   }

   public AnimatedSprite() {
   }

   /**
    * Only a finished one-shot row leaves frameCounter at -1.
    */
   public final void resetIfFinished() {
      if(this.frameCounter < 0) {
         this.setKind(0);
      }

   }

   /**
    * Unlike Mover.setKind, this also restarts the animation at frame 0.
    */
   public final void setKind(int kind) {
      this.kind = kind;
      this.frameCounter = 0;
      this.frame = 0;
   }

   public final void setSequence(int sequence) {
      this.sequence = sequence - 1;
   }

   public final int getKind() {
      return this.kind;
   }

   /**
    * Row = group * 4 + sequence; kind 2 with sequence number 3 gives row 6. Kind 3 uses group 3
    * when flipped equals !mirrored, else group 0. Kinds other than 0 to 3 and 5 use group 2.
    */
   public final void advance(boolean flipped) {
      int group;
      switch(this.kind) {
      case 0:
      case 1:
      case 5:
         group = 0;
         break;
      case 2:
         group = 1;
         break;
      case 3:
         group = !this.mirrored == flipped?3:0;
         break;
      case 4:
      default:
         group = 2;
      }

      boolean loops = frameSequences[group * 4 + this.sequence][0] > 0;
      int frameCount = frameSequences[group * 4 + this.sequence].length - 1;
      byte frameByte = frameSequences[group * 4 + this.sequence][this.frame + 1];
      int duration = (frameByte & 112) >> 4;
      ++this.frameCounter;
      // After duration ticks on a frame the animation moves on; on the last frame a looping row
      // wraps to 0.
      if(this.frameCounter == duration) {
         if(this.frame == frameCount - 1) {
            if(!loops) {
               this.frameCounter = -1;
               return;
            }

            this.frameCounter = 0;
            this.frame = 0;
         } else {
            this.frameCounter = 0;
            ++this.frame;
         }
      }

   }

   public final void draw(Graphics g, int x, int y, boolean flipped) {
      // The clip keeps one 24x24 cell of the blit, with its source at col * 24, row * 24; col 2
      // and row 1 start at (48, 24).
      g.setClip(x, y, 24, 24);
      int group;
      switch(this.kind) {
      case 0:
      case 1:
      case 5:
         group = 0;
         break;
      case 2:
         group = 1;
         break;
      case 3:
         group = !this.mirrored == flipped?3:0;
         break;
      case 4:
      default:
         group = 2;
      }

      boolean loops = frameSequences[group * 4 + this.sequence][0] > 0;
      int frameCount = frameSequences[group * 4 + this.sequence].length - 1;
      byte frameByte = frameSequences[group * 4 + this.sequence][this.frame + 1];
      boolean mirrorFrame = (frameByte & 128) != 0;
      int transform = mirrorFrame?DirectGraphics.FLIP_HORIZONTAL:0;
      int duration = (frameByte & 112) >> 4;
      int row = (frameByte & 12) >> 2;
      int col = frameByte & 3;
      if(this.kind == 7) {
         // blinks: drawn on every other frame only
         if(this.frame % 2 == 0) {
            MainCanvas.drawSpriteAt(g, images[this.spriteIndex * 2 + (this.mirrored?1:0)], col * 24, row * 24, 24, 24, transform, x, y);
         }
      } else {
         MainCanvas.drawSpriteAt(g, images[this.spriteIndex * 2 + (this.mirrored?1:0)], col * 24, row * 24, 24, 24, transform, x, y);
      }

      // Drawing consumes a tick, so also calling advance in the same frame steps twice.
      ++this.frameCounter;
      if(this.frameCounter == duration) {
         if(this.frame == frameCount - 1) {
            if(loops) {
               this.frameCounter = 0;
               this.frame = 0;
            } else {
               this.frameCounter = -1;
            }
         } else {
            this.frameCounter = 0;
            ++this.frame;
         }
      }

   }

   /**
    * Frame 2 with counter 1 gives 7.
    */
   public final int getAnimationPosition() {
      return this.frameCounter + this.frame * 3;
   }

   public final int getSequenceNumber() {
      return this.sequence + 1;
   }

   /**
    * The clip leaves only the sheet's top-left cell, drawn unanimated.
    */
   public static void drawType(Graphics g, int x, int y, int type, boolean mirrored) {
      int index = typeImageIndex[type];
      g.setClip(x, y, 24, 24);
      g.drawImage(images[index * 2 + (mirrored?1:0)], x, y, Graphics.TOP | Graphics.LEFT);
   }
}
