/*
 * Wraps a Text into lines for a box of given width and height and shows it either page by page or
 * as a slow automatic scroll. loadText wraps the text through TextRenderer and derives how many
 * lines fit; scrollForward and scrollBack move by whole pages, tick advances one line per 1000
 * units with a pixel offset in between and pauses at the start, and the draw methods render the
 * visible lines and an optional title.
 */
import javax.microedition.lcdui.Graphics;

public class TextScroller {
   /**
    * Wrapped lines are addressed from index 1 after the count, which is why drawing begins at pos
    * + 1.
    */
   short[] lineOffsets;
   /**
    * Index of the first visible line.
    */
   int pos;
   int linesPerPage;
   int titleId;
   int width;
   int height;
   Object style;
   Text text;
   private int lineHeight = 10;
   private int offsetY = 0;
   private int subPos = 0;
   private int pauseTime = 0;
   Object titleStyle;

   public TextScroller(Text text, Object style, int width, int height) {
      this.width = width;
      this.height = height;
      this.style = style;
      this.loadText(text, true);
   }

   /**
    * Starts with a 2000-unit pause so scrolling text holds still before it moves.
    */
   public TextScroller(int titleId, Object titleStyle, Text text, Object style, int width, int height) {
      this.titleId = titleId;
      this.titleStyle = titleStyle;
      this.width = width;
      this.height = height;
      this.style = style;
      this.loadText(text, false);
      this.subPos = 0;
      this.pauseTime = 2000;
   }

   /**
    * With allocate true a fresh 50-entry array is handed to wrapText, otherwise null is passed;
    * the array wrapText returns is kept either way.
    */
   public void loadText(Text text, boolean allocate) {
      this.lineOffsets = null;
      if(allocate) {
         this.lineOffsets = new short[50];
      }

      TextRenderer.setStyle(this.style);
      this.lineHeight = TextRenderer.getTextHeight();
      this.lineOffsets = TextRenderer.wrapText(text, this.lineOffsets, this.width, (short)124);
      this.text = text;
      // lineOffsets[0] holds the number of wrapped lines
      if(this.lineOffsets[0] > 0) {
         // For example a height of 100 with 10-pixel lines gives 10 lines per page.
         this.linesPerPage = this.height / this.lineHeight;
      } else {
         this.linesPerPage = 0;
      }

      this.pos = 0;
   }

   /**
    * Pages only while a full page remains past pos: with 25 lines and 10 per page, pos goes 0, 10,
    * 20 and stops. Setting pauseTime holds off tick's automatic scrolling.
    */
   public void scrollForward() {
      if(this.canScrollForward()) {
         this.pos += this.linesPerPage;
         this.pauseTime = 2000;
      }
   }

   public void scrollBack() {
      if(this.canScrollBack()) {
         this.pos -= this.linesPerPage;
         if(this.pos < 0) {
            this.pos = 0;
         }

         this.pauseTime = 2000;
      }
   }

   public void draw(Graphics g, int x, int y, int anchor) {
      // The first constructor leaves titleStyle null, so those scrollers draw no title.
      if(this.titleId >= 0 && this.titleStyle != null) {
         Text title = TextRenderer.loadText(this.titleId, GameState.textBuffer);
         TextRenderer.setStyle(this.titleStyle);
         TextRenderer.drawText(title, x, y, anchor);
      }
   }

   public int drawVisible(int x, int y, int anchor, boolean flag) {
      TextRenderer.setStyle(this.style);
      int firstLine = this.pos + 1;
      // The last page may be short: at pos 20 of 25 lines only 5 are drawn.
      int lineCount = Math.min(this.linesPerPage, this.lineOffsets[0] - this.pos);
      TextRenderer.drawWrapped(this.text, this.lineOffsets, firstLine, lineCount, x, y - this.offsetY, anchor);
      // Returns the pixel height of the lines drawn.
      return lineCount * TextRenderer.getTextHeight();
   }

   public int drawPage(Graphics g, int x, int y, int anchor) {
      TextRenderer.setStyle(this.style);
      int firstLine = this.pos + 1;
      int lineCount = Math.min(this.linesPerPage, this.lineOffsets[0] - this.pos);
      // Clip and text start one line below y, leaving the top row for a title, and the full 240 by
      // 320 clip is restored afterwards.
      TextRenderer.setClipRect(g, 0, y + this.lineHeight, 240, this.height - this.lineHeight);
      TextRenderer.drawWrapped(this.text, this.lineOffsets, firstLine, lineCount, x, y - this.offsetY + this.lineHeight, anchor);
      TextRenderer.setClipRect(g, 0, 0, 240, 320);
      return this.height;
   }

   public void tick(int elapsed) {
      if(this.pauseTime > 0) {
         this.pauseTime -= elapsed;
         this.offsetY = 0;
         this.subPos = 0;
      } else {
         // subPos counts toward the next line; each 1000 moves pos by one, and the remainder sets
         // the pixel offset, so 500 with 10-pixel lines shifts the text up 5 pixels.
         this.subPos += elapsed;
         if(this.subPos >= 1000) {
            ++this.pos;
         }

         // Once the last line has scrolled out, the view returns to the top and pauses again for
         // 2000.
         if(this.pos == this.lineOffsets[0]) {
            this.pos = 0;
            this.offsetY = 0;
            this.subPos = 0;
            this.pauseTime = 2000;
         }

         this.subPos %= 1000;
         this.offsetY = this.subPos * this.lineHeight / 1000;
      }
   }

   public boolean canScrollForward() {
      return this.pos < this.lineOffsets[0] - this.linesPerPage;
   }

   public boolean canScrollBack() {
      return this.pos > 0;
   }
}
