/*
 * Holds a position and moves it over a set distance. startMove gives a direction mode and
 * distance, and each update moves at most speed until the distance is used up, when the mode
 * returns to 0.
 */
import javax.microedition.lcdui.Graphics;

public class Mover {
   protected int x;
   protected int y;
   protected int moveMode;
   protected int speed;
   protected int remaining;
   protected int kind;
   protected int frameCounter;

   public final void setPosition(int px, int py) {
      this.x = px;
      this.y = py;
   }

   /**
    * Modes 1 to 4 go up, down, left and right, with y growing downward; modes 5 to 8 step both
    * axes equally. Speed 4 over distance 10 moves 4, then 4, then 2.
    */
   public void update() {
      int step = Math.min(this.speed, this.remaining);
      switch(this.moveMode) {
      case 1:
         this.y -= step;
         break;
      case 2:
         this.y += step;
         break;
      case 3:
         this.x -= step;
         break;
      case 4:
         this.x += step;
         break;
      case 5:
         this.y -= step;
         this.x -= step;
         break;
      case 6:
         this.y -= step;
         this.x += step;
         break;
      case 7:
         this.y += step;
         this.x -= step;
         break;
      case 8:
         this.y += step;
         this.x += step;
      }

      this.remaining -= step;
      if(this.remaining == 0) {
         this.moveMode = 0;
      }

   }

   public final void startMove(int mode, int distance) {
      this.moveMode = mode;
      this.remaining = distance;
   }

   public final void paint(Graphics g, int ox, int oy) {
      SpriteSheet.drawTile(g, this.kind, this.frameCounter, ox + 12, oy + 12, 0);
      // Cycles 0 to 3, one step per paint.
      this.frameCounter = (this.frameCounter + 1) % 4;
   }

   public final int getX() {
      return this.x;
   }

   public final int getY() {
      return this.y;
   }

   public final int getMoveMode() {
      return this.moveMode;
   }

   public final void setSpeed(int speed) {
      this.speed = speed;
   }

   public void setKind(int kind) {
      this.kind = kind;
   }
}
