import javax.microedition.lcdui.Font;

public class TextStyle
  {
    Font font;
    int size;
    int lineHeight;
    boolean bold = false;

    public TextStyle(Font font, int size, int lineHeight, boolean bold)
    {
      this.font = font;
      this.size = size;
      this.lineHeight = lineHeight;
      this.bold = bold;
    }
  }
