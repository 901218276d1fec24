/*
 * Full-screen text dialog with two soft keys. A background thread polls the static stateCode and,
 * whenever it changes, rebuilds pageLines from pendingTitle and pendingBody. In state 0, confirm
 * moves to state 1 and starts PurchaseStore's thread, and state 1 animates a row of dots. States 3
 * and 4 mark the purchase as bought; confirming then calls resetWorld(), while backing out of
 * state 0 calls stopGame(). Both paths restore the previous screen and end the thread.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class DialogScreen
  extends Canvas
  implements Runnable
{
  boolean running;
  int screenState = 0;
  public String message;
  public String headerText;
  public String bodyText;
  public String[][] pageLines;
  Display display;
  Displayable previousScreen;
  PurchaseStore loader;
  int currentPage;
  int screenWidth;
  int screenHeight;
  int lineHeight;
  int leftMargin;
  int topMargin;
  int textWidth; // init to screenWidth-leftMargin*2+20
  int textHeight;
  int textOffset = 26;
  int leftSoftKeyCode = -6;
  int rightSoftKeyCode = -7;
  String rightLabel;
  String leftLabel;
  boolean mirrored = false;
  int tickRate = 1;
  String title;
  GameListener listener;
  String loadingText = "正在通过中国移动网络激活,请耐心等待";
  String extraText;
  /**
   * These three fields are static, so every DialogScreen shares them; setState() writes them, and
   * the run loop picks them up.
   */
  static int stateCode = 0;
  static String pendingTitle;
  static String pendingBody;
  int animTick = 0;
  static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  public void show(Display display, DialogScreen screen, Displayable previous)
  {
    this.display = display;
    this.previousScreen = previous;
    display.setCurrent(screen);
  }
  
  /**
   * The margins are an eighth of each dimension. For w = 240, leftMargin is 30 and textWidth is
   * 200.
   */
  public DialogScreen(GameListener listener, String title, String bodyText, String message,int leftSoftKeyCode, int rightSoftKeyCode, int w, int h, boolean mirrored, String bodyText2,String leftLabel, String rightLabel)
  {
    setFullScreenMode(true);
    this.listener = listener;
    this.loader = new PurchaseStore(this);
    this.title = title;
    this.screenWidth = w;
    this.screenHeight = h;
    this.lineHeight = smallFont.getHeight();
    System.out.println("new frame");
    
    this.mirrored = mirrored;
    this.leftSoftKeyCode = leftSoftKeyCode;
    this.rightSoftKeyCode = rightSoftKeyCode;

    leftMargin = (this.screenWidth / 4 / 2);
    topMargin = (this.screenHeight / 4 / 2);
    textWidth = (this.screenWidth - leftMargin * 2 + 20);
    textHeight = (this.screenHeight - topMargin * 2 + 20);
    
    // Starting at -1 guarantees that the first pass of run() sees a mismatch with stateCode 0 and
    // paginates the initial text.
    this.screenState = -1;
    this.rightLabel = rightLabel;
    this.leftLabel = leftLabel;
    this.headerText = bodyText;
    this.extraText=bodyText2;
    this.bodyText = message;
    
    setState(this.headerText, this.bodyText, 0);
    
    this.running = true;
    new Thread(this).start();
  }
  
  void setState(String message, String body, int state)
  {
    this.pendingBody = body;
    this.pendingTitle = message;
    this.stateCode = state;
    // State 3 also saves the bought flag and notifies the listener, while state 4 only sets the
    // flag in memory.
    if (this.stateCode == 3)
    {
      PurchaseStore.bought = true;
      PurchaseStore.saveBoughtState();
      this.listener.onIdle();
    }
    else if (this.stateCode == 4)
    {
      PurchaseStore.bought = true;
    }
  }
  
  void setText(String message, String body)
  {
    this.message = message;
    textOffset = 0;
    if (body != null) {
      // The page size is the text height divided by the line pitch. For example, h = 320 gives
      // textHeight 260; with a 15 px font, the pitch is 16 and each page holds 16 lines.
      pageLines = paginate(body, textWidth - 2, (textHeight - textOffset) / (lineHeight + 1));
    } else {pageLines = null;
    
    }
    currentPage = 0;
  }
  
  public void run()
  {
    System.out.println("start");
    while (this.running)
    {
      // Polls every 30 ms, so a setState() from another thread takes effect on the next pass.
      if (this.stateCode != this.screenState)
      {
        this.screenState = this.stateCode;
        setText(this.pendingTitle, this.pendingBody);
      }
      if (this.screenState == 1)
      {
        // animTick cycles 0 to 59. Every tenth tick the loading text is rebuilt with animTick/10 +
        // 1 dots, so it cycles through 1 to 6 dots.
        this.animTick += 1;
        if (this.animTick == 60) {
          this.animTick = 0;
        }
        System.out.println("time==" + this.animTick);
        if (this.animTick % 10 == 0)
        {
          String str = this.loadingText;
          for (int i = 0; i < this.animTick / 10 + 1; i++) {
            str = str + ".";
          }
          setText(null, str);
        }
      }
      repaint();
      serviceRepaints();
      try
      {
        Thread.sleep(30L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
    }

    // Text references are released once the loop exits.
    message = null;
    bodyText = null;
    pageLines = null;
  }
  
  private void stopRunning()
  {
    this.running = false;
  }
  
  private void drawText(Graphics graphics, int offset)
  {
    if (pageLines != null)
    {
      for (int j = 0; j < pageLines[currentPage].length; j++) {
        // Centres the page vertically: the first line starts half the block height,
        // (lineHeight+1)*lineCount/2, above the screen's middle.
        graphics.drawString(pageLines[currentPage][j],leftMargin,(screenHeight/2)-(((lineHeight+1)*pageLines[currentPage].length)/2)+(lineHeight+1)*j, 0);
      }
      return;
    }
  }
  
  private static String[][] paginate(String message, int width, int lines)
  {
    return wrapText(message,width,lines);
  }
  
  protected void paint(Graphics graphics)
  {
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    graphics.setColor(3223857);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    
    graphics.setFont(smallFont);
    graphics.setColor(16777215);
    drawText(graphics, 5);
    
    graphics.setColor(16777215);
    switch (this.screenState)
    {
    case 0: 
      // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT. mirrored swaps which corner each label
      // uses, matching the key swap in keyPressed.
      graphics.drawString(this.leftLabel, this.mirrored ? this.screenWidth - 2 : 2, this.screenHeight - 2, this.mirrored ? 40 : 36);
      graphics.drawString(this.rightLabel, this.mirrored ? 2 : this.screenWidth - 2, this.screenHeight - 2, this.mirrored ? 36 : 40);
      break;
    case 2: 
      graphics.drawString("返回", this.mirrored ? 2 : this.screenWidth - 2, this.screenHeight - 2, this.mirrored ? 36 : 40);
      break;
    case 3: 
    case 4: 
      graphics.drawString("确定", this.mirrored ? this.screenWidth - 2 : 2, this.screenHeight - 2, this.mirrored ? 40 : 36);
    }
  }
  
  public void pointerPressed(int x, int y)
  {
    // Touches below y 290 act as soft keys: x under 70 is the left key and x over 170 is the right
    // key. Anything in between is ignored.
    if (y > 290)
    {
	
      if (x < 70) keyPressed(leftSoftKeyCode);
      else if (x > 170) keyPressed(rightSoftKeyCode);
    }
  }
  
  public void pointerReleased(int x, int y)
  {
    if (y > 290)
    {
      if (x < 70) keyReleased(leftSoftKeyCode);
      else if (x > 170) keyReleased(rightSoftKeyCode);
    }
  }
  
  protected void keyPressed(int keyCode)
  {
    // Normally the left key confirms and the right key goes back; mirrored reverses this.
    int confirm = ((keyCode == this.leftSoftKeyCode) && (!this.mirrored)) || ((keyCode == this.rightSoftKeyCode) && (this.mirrored)) ? 1 : 0;
    int back = ((keyCode == this.leftSoftKeyCode) && (this.mirrored)) || ((keyCode == this.rightSoftKeyCode) && (!this.mirrored)) ? 1 : 0;

    if (confirm != 0)
    {
      switch (this.screenState)
      {
      case 0: 
        setState(null, "游戏联网激活中，请耐心等待", 1);
        this.loader.startThread();
        break;
      case 3: 
      case 4: 
        finish(true);
      }
    }
    else if (back != 0)
    {
      switch (this.screenState)
      {
      case 0: 
        finish(false);
        break;
      case 2: 
        // Back from state 2 returns to state 0 with the current message and bodyText.
        setState(this.message, this.bodyText, 0);
      }
      
    }
    else
    {
      // Paging works only in state 0.
      int gameAction = getGameAction(keyCode);
      if ((gameAction == LEFT) && (this.screenState == 0) && (this.currentPage > 0)) {
        this.currentPage -= 1;
      }
      if ((gameAction == RIGHT) && (this.screenState == 0) && (this.currentPage < this.pageLines.length - 1)) {
        this.currentPage += 1;
      }
    }
  }
  
  /**
   * Grows a prefix one character at a time. When the prefix gets wider than width, it emits all
   * but the last character as a line and restarts from that character. The two-character sequence
   * "/n" (a slash and an n) ends the current page early. A page closes when the line added brings
   * it to the lines limit, and whatever text is left becomes a final page. An empty string gives
   * zero pages.
   */
  static String[][] wrapText(String s, int width, int lines)
  {
    Vector pageList = new Vector();
    Vector page = new Vector();
    for (int i = 1; i <= s.length(); i++)
    {
      if (i > 1)
      {
        String lastTwo = s.substring(i - 2, i);
        if (lastTwo.equals("/n"))
        {
          page.addElement(s.substring(0, i - 2));
          pageList.addElement(page);
          page = new Vector();
          s = s.substring(i);
          i = 0;
        }
      }
      // After a "/n" break, i is 0, so the width check waits until the next character.
      if(i==0)continue;
      if (smallFont.stringWidth(s.substring(0, i)) > width)
      {
        String line = s.substring(0, i - 1);
        
        // With lines = 3, the first two overflows just add lines; the third is added and closes
        // the page.
        if (page.size() < (lines - 1) )
        {
          page.addElement(line);
        }
        else
        {
          page.addElement(line);
          pageList.addElement(page);
          page = new Vector();
        }
	s = s.substring(i-1);
        i = 0;
      }
    }
    if (s.length() > 0)
    {
      page.addElement(s);
      pageList.addElement(page);
    }
    String[][] pages = new String[pageList.size()][];
    for (int j = 0; j < pages.length; j++)
    {
      Vector lineList = (Vector)pageList.elementAt(j);
      pages[j] = new String[lineList.size()];
      lineList.copyInto(pages[j]);
    }
    return pages;
  }
  
  private void finish(boolean confirmed)
  {
    // Confirm resets the world and back stops the game. Either way, the previous screen returns
    // and the polling thread ends.
    if (confirmed) this.listener.resetWorld();
    else this.listener.stopGame();
    this.display.setCurrent(this.previousScreen);
    stopRunning();
  }
}
