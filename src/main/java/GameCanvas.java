/*
 * Hosts the current Screen on a fixed 240 by 320 canvas and turns key and touch input into
 * timestamped events. Key callbacks push events into a small ring buffer with times that exclude
 * paused spans; dispatchEvents later drains it, handing presses and releases to the screen with
 * key codes turned into bit masks. paint draws the screen unless the game is paused, and
 * visibility changes pause or resume the game through the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
   private static GameCanvas instance = null;
   boolean painted = false;
   private long startMillis = System.currentTimeMillis();
   private long pausedMillis = 0L;
   private long resumedMillis = 0L;
   String title;
   String error;
   Screen screen;
   private boolean started = false;
   int keyMode = 0;
   long lastEventStamp = 0L;
   int pendingCount = 0;
   long gameStamp = 0L;
   /**
    * Parallel arrays form the event queue: type, key code and time share one slot index, and
    * readIndex equal to writeIndex means empty.
    */
   int[] eventTypes = new int[16];
   int[] eventArgs = new int[16];
   long[] eventTimes = new long[16];
   int writeIndex = 0;
   int readIndex = 0;

   public GameCanvas() {
      instance = this;
   }

   /**
    * Needs screen to be set, since every key event is passed to it; event types other than 1 and 2
    * are consumed without delivery.
    */
   void dispatchEvents() {
      while(this.hasEvents()) {
         int type = this.peekType();
         if(type == 1) {
            this.screen.onKeyPressed(this.peekArg(), this.peekTime());
         }

         if(type == 2) {
            this.screen.onKeyReleased(this.peekArg(), this.peekTime());
         }

         this.consumeEvent();
      }

   }

   /**
    * Discards every pending event without delivering it.
    */
   void drainEvents() {
      while(this.hasEvents()) {
         this.consumeEvent();
      }

   }

   protected void paint(Graphics g) {
      if(this.screen == null) {
         return;
      }

      if(SDKMIDlet.instance.paused) {
         return;
      }

      try {
         this.screen.draw(g);
      } catch (Exception e) {
         this.error = e.getClass().toString();
      }

      this.painted = true;
   }

   /**
    * Runs once; later calls return at once. The screen is created and initialised before
    * full-screen mode is switched on.
    */
   void start() {
      if(this.started) {
         return;
      }

      this.started = true;
      this.screen = new GameState(this);
      this.screen.init();
      this.setFullScreenMode(true);
   }

   protected void hideNotify() {
      SoundManager.stopCurrent();
      SDKMIDlet.instance.pauseGame();
   }

   protected void showNotify() {
      SDKMIDlet.instance.resumeGame();
   }

   /**
    * Fixed size; the touch regions below and the clip rectangles in TextScroller rely on this 240
    * by 320 layout.
    */
   public int getWidth() {
      return 240;
   }

   public int getHeight() {
      return 320;
   }

   // Touches on the bottom bar act as soft keys and the 0 key
   public void pointerPressed(int x, int y) {
      // The left 70 pixels of the bottom bar map to key code -6 and the part past 170 to -7, which
      // keyToMask turns into masks 32 and 64.
      if(y > 290) {
         if(x < 70) {
            this.keyPressed(-6);
         } else if(x > 170) {
            this.keyPressed(-7);
         }
      }

      if(y > 301 && x > 94 && x < 108) {
         this.keyPressed(KEY_NUM0);
      }

   }

   public void pointerReleased(int x, int y) {
      if(y > 290) {
         if(x < 70) {
            this.keyReleased(-6);
         } else if(x > 170) {
            this.keyReleased(-7);
         }
      }

      if(y > 301 && x > 94 && x < 108) {
         this.keyReleased(KEY_NUM0);
      }

   }

   /**
    * Each code from 1 to 7, positive or negative, shares one bit from 1 to 64; digits take 128
    * shifted by the digit, so KEY_NUM3 gives 128 << 3 = 1024, star and pound take bits 17 and 18,
    * and any other code gives 0.
    */
   private int keyToMask(int keyCode) {
      switch(keyCode) {
      case -7:
      case 7:
         return 64;
      case -6:
      case 6:
         return 32;
      case -5:
      case 5:
         return 16;
      case -4:
      case 4:
         return 8;
      case -3:
      case 3:
         return 4;
      case -2:
      case 2:
         return 2;
      case -1:
      case 1:
         return 1;
      case KEY_STAR:
         return 131072;
      case KEY_POUND:
         return 262144;
      default:
         return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9?128 << keyCode - KEY_NUM0:0;
      }
   }

   protected void keyPressed(int keyCode) {
      // Times subtract the MIDlet's total paused time, so spans spent paused do not show up in
      // event timing.
      this.enqueue(1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
   }

   protected void keyReleased(int keyCode) {
      this.enqueue(2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.pausedTotal);
   }

   // Ring buffer of 16 events; when full the oldest event is dropped
   private void enqueue(int type, int arg, long time) {
      int slot = this.writeIndex++;
      if(this.writeIndex == 16) {
         this.writeIndex = 0;
      }

      // Because equal indices mean empty, the buffer holds at most 15 events; pushing onto a full
      // buffer moves readIndex on by one.
      if(this.writeIndex == this.readIndex) {
         ++this.readIndex;
         if(this.readIndex == 16) {
            this.readIndex = 0;
         }
      }

      this.eventTypes[slot] = type;
      this.eventArgs[slot] = arg;
      this.eventTimes[slot] = time;
   }

   int peekType() {
      // Reading an empty queue gives 0 for type, argument and time alike.
      return this.readIndex == this.writeIndex?0:this.eventTypes[this.readIndex];
   }

   int peekArg() {
      if(this.readIndex == this.writeIndex) {
         return 0;
      } else {
         // Key events are returned as masks from keyToMask; types 3 and 4 return their stored
         // value unchanged.
         return this.eventTypes[this.readIndex] != 3 && this.eventTypes[this.readIndex] != 4?this.keyToMask(this.eventArgs[this.readIndex]):this.eventArgs[this.readIndex];
      }
   }

   long peekTime() {
      return this.readIndex == this.writeIndex?0L:this.eventTimes[this.readIndex];
   }

   void consumeEvent() {
      ++this.readIndex;
      if(this.readIndex == 16) {
         this.readIndex = 0;
      }

   }

   boolean hasEvents() {
      return this.writeIndex != this.readIndex;
   }
}
