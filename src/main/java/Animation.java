/*
 * Plays a frame sequence taken from a shared AnimationData sheet and draws its current frame at a
 * per-frame offset. play picks a sequence and start frame, update advances time and steps frames
 * forward or backward by direction, and draw renders the frame's modules. An optional next
 * animation is updated and drawn along with this one at the same position, so animations can be
 * stacked in a chain.
 */
import javax.microedition.lcdui.Graphics;

public class Animation {
   public int frameTicks;
   public byte animId;
   private byte frameCount;
   private byte loopable;
   private byte[] frames;
   public AnimationData sheet;
   public byte imageIndex;
   public byte frameIndex;
   public byte direction;
   public Animation next;
   public int elapsed;
   public boolean finished;

   public Animation(AnimationData sheet) {
      this.sheet = sheet;
   }

   public void play(byte animId, byte startFrame, byte direction) {
      this.animId = animId;
      this.direction = direction;
      this.loopable = this.sheet.sequenceLoop[animId];
      this.frameCount = this.sheet.sequenceLength[animId];
      this.frames = this.sheet.sequenceFrames[animId];
      // Adding frameCount before the modulo lets a negative start count from the end: with 4
      // frames, startFrame -1 gives (-1 + 4) % 4 = 3.
      this.frameIndex = (byte)((startFrame + this.frameCount) % this.frameCount);
      this.finished = false;
      // each frame entry is 5 bytes: image, x offset, y offset, duration
      this.imageIndex = this.frames[this.frameIndex * 5 + 0];
      // Stored durations are scaled by 40, so a duration byte of 3 lasts 120 units of the delta
      // passed to update.
      this.frameTicks = this.frames[this.frameIndex * 5 + 3] * 40;
      this.elapsed = 0;
   }

   public void setFrame(byte frame) {
      this.frameIndex = frame;
      this.frameTicks = this.frames[this.frameIndex * 5 + 3] * 40;
      this.imageIndex = this.frames[this.frameIndex * 5 + 0];
      this.finished = false;
   }

   public void update(int delta) {
      if(this.next != null) {
         this.next.update(delta);
      }

      // Single-frame sequences and finished ones never advance.
      if(!this.finished && this.frameCount != 1) {
         this.elapsed += delta;
         if(this.elapsed > this.frameTicks) {
            // Subtracting rather than zeroing carries the excess time into the next frame; at most
            // one frame step happens per call however large delta is.
            this.elapsed -= this.frameTicks;
            if(this.frameIndex == this.frameCount - 1 && this.direction > 0) {
               // A loop value of 0 wraps around to the other end; any other value stops on the end
               // frame and sets finished.
               if(this.loopable == 0) {
                  this.setFrame((byte)0);
               } else {
                  this.finished = true;
               }
            } else if(this.frameIndex == 0 && this.direction < 0) {
               if(this.loopable == 0) {
                  this.setFrame((byte)(this.frameCount - 1));
               } else {
                  this.finished = true;
               }
            } else {
               this.frameIndex = (byte)((this.frameIndex + this.direction + this.frameCount) % this.frameCount);
               this.frameTicks = this.frames[this.frameIndex * 5 + 3] * 40;
               this.imageIndex = this.frames[this.frameIndex * 5 + 0];
            }
         }

      }
   }

   public void draw(Graphics g, int x, int y) {
      // Bytes 1 and 2 of the frame entry shift the draw position; next is drawn afterwards, so it
      // appears over this frame.
      this.sheet.drawModules(g, x + this.frames[this.frameIndex * 5 + 1], y + this.frames[this.frameIndex * 5 + 2], this.sheet.frameModules[this.imageIndex]);
      if(this.next != null) {
         this.next.draw(g, x, y);
      }

   }
}
