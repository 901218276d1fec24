/*
 * Groups a font, a fill colour, a line colour and an outline flag, all set once by the
 * constructor.
 */
import javax.microedition.lcdui.Font;

public class TextStyle
  {
    Font font;
    int fillColor;
    int lineColor;
    boolean hasOutline = false;

    public TextStyle(Font font, int fillColor, int lineColor, boolean hasOutline)
    {
      this.font = font;
      this.fillColor = fillColor;
      this.lineColor = lineColor;
      this.hasOutline = hasOutline;
    }
  }
