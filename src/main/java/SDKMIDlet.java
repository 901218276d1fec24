/*
 * Runs the application lifecycle and the main game loop. On first start it builds the full-screen
 * canvas and a GameScreen holding a thread on this object. run starts the game once, then, about
 * every 40 ms, processes sound, dispatches input, updates the screen and repaints synchronously.
 * Pause time is summed and subtracted from the clock passed to update, so game time stands still
 * while paused. The running, loopDone and destroyPending flags let the loop end, destroy its
 * screen and notify the platform, whether it was stopped from inside or by destroyApp.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SDKMIDlet extends MIDlet
  implements GameListener, Runnable
{
  /**
   * Shared by the loop thread and the lifecycle callbacks; it is static so stopLoop can end the
   * loop without an instance.
   */
  private static volatile boolean running = false;
  private volatile boolean loopDone = false;
  /**
   * Set when destroyApp ends the loop, so that run does not call destroyApp again.
   */
  private volatile boolean destroyPending = false;

  private GameCanvas gameView = null;

  static SDKMIDlet instance;

  private GameScreen gameScreen = null;

  Display display;

  boolean paused = false;

  long pauseStartTime = 0;

  /**
   * Total milliseconds spent paused, subtracted from wall time to give the game clock.
   */
  long pausedTotal = 0;
  private boolean started = false;
  static byte moreGamesMode;
  private static String moreGamesUri;
  public SDKMIDlet()
  {
    // getProperty and SoundManager.vibrate reach the MIDlet through this field, so it must be set
    // before they are called.
    instance = this;

    display = Display.getDisplay(this);
    // The edition byte picks the offer shown by showPurchaseDialog.
    readEditionResource("/ns");
  }

  public static void stopLoop() { running = false; }

  protected void destroyApp(boolean unconditional) {
    // With a live loop, waits until the loop has destroyed its screen and set loopDone before
    // notifying; otherwise it notifies at once.
    if ((this.gameView != null) && (running))
    {
      running = false;
      destroyPending = true;
      while (running)
        Thread.yield();
      while (!this.loopDone)
        Thread.yield();
    }

    notifyDestroyed();
  }

  protected void pauseApp()
  {
    if (gameView == null)
      return;
    pauseGame();
  }

  protected void startApp()
  {
    // The first start builds the view; later starts, after pauseApp, only resume.
    if (gameView == null)
    {
      TextRenderer.setMidlet(this);
      gameView = new GameCanvas();
      gameView.setFullScreenMode(true);
      gameScreen = new GameScreen(this, gameView, new Thread(this), -6, -7);
      display.setCurrent(gameScreen);
    }
    else
    {
      resumeGame();
    }
  }

  void resumeGame()
  {
    if (paused)
    {
      // Adds the length of this pause: paused at 10000 and resumed at 13000 adds 3000, so update
      // carries on from the time where it stopped.
      pausedTotal += System.currentTimeMillis() - pauseStartTime;
      gameView.drainEvents();
      gameView.screen.resume();
      paused = false;
    }
  }
  void pauseGame()
  {
    if (!paused)
    {
      pauseStartTime = System.currentTimeMillis();
      if (gameView.screen != null)
      {
        gameView.screen.pause();
      }
      paused = true;
      // Sound is stopped on pause, and resumeGame does not restart it.
      SoundManager.stopCurrent();
    }
  }

  void startGame()
  {
	// Guarded so that a second call does nothing.
	if(started)return;
	started = true;
    //加载更多游戏
    initMoreGames();
    gameView.start();

    // These flags are cleared before running is set, so a destroyApp that comes once the loop is
    // live keeps its destroyPending.
    loopDone = false;

    destroyPending = false;
    running = true;
    new Thread(new GameLoop(this)).start();
  }

  public void run()
  {
    startGame();

    // Each pass aims for 40 ms; a slower pass still sleeps 1 ms.
    while (running)
    {
      // While paused, the loop spins with yield and does no update or paint.
      if(paused){
        Thread.yield();
        continue;
      }
      long curTime = System.currentTimeMillis();
      long nextTime = curTime + 40;

      SoundManager.processQueue();
      gameView.dispatchEvents();
	      try {
              // The game clock excludes paused time. An exception from update is caught, its class
              // name is set as the canvas title, and the loop goes on.
              gameView.screen.update(curTime - this.pausedTotal);
          } catch (Exception e) {
              gameView.title = e.getClass().toString();
              e.printStackTrace();
          }

      gameView.painted = false;

      gameView.repaint();
      // serviceRepaints waits for the pending paint to finish, so each frame is painted before the
      // next update.
      gameView.serviceRepaints();

      long sleep = nextTime - System.currentTimeMillis();
      try
      {
        Thread.sleep(sleep < 1L ? 1L : sleep);
      }
      catch (InterruptedException ex)
      {
      }
    }

    // After the loop ends, the screen is destroyed and loopDone is set for a waiting destroyApp;
    // if the loop was ended by stopLoop, the app is closed here.
    gameView.screen.destroy();
    loopDone = true;
    if (!destroyPending)
      destroyApp(false);
  }

  public void onIdle()
  {
  }

  public void stopGame()
  {
    stopLoop();
  }
  public void resetWorld()
  {
    GameState.worldMode = 1;
    GameState.worldFlag = 1;
  }

  /**
   * Reads an application attribute; returns null when it is absent.
   */
  public static String getProperty(String key)
  {
    return instance.getAppProperty(key);
  }

  /**
   * Opens a fixed web page through the platform; failures are only printed.
   */
  public void openMoreGames()
  {
    try{
      platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  private static boolean hasWapSupport()
  {
    return false;
  }

  /**
   * Mode 0 is none, 1 static and 2 web; impl is matched case-insensitively after trimming. Because
   * hasWapSupport returns false, "wap" leaves the mode at 0 and "wapstatic" falls back to 1.
   */
  private static void initMoreGames()
  {
    moreGamesMode =0;
    String impl = instance.getAppProperty("MoreGames_Impl");
    moreGamesUri = instance.getAppProperty("MoreGames_WAP_URI");
    if (impl != null)
    {
      impl = impl.toLowerCase().trim();
      if (((impl.equals("wap")) || (impl.equals("wapstatic"))) && (hasWapSupport()) && (moreGamesUri != null) && (moreGamesUri.trim().length() > 0))
      {
        moreGamesMode =2;
      }
      if (((impl.equals("wapstatic")) || (impl.equals("static"))) && (moreGamesMode == 0))
      {
        moreGamesMode =1;
      }
    }
  }

  public final boolean isRunning() {
    return running;
  }

  int edition;
   public void readEditionResource(String res) {
       InputStream is = null;
       try {
           is = getClass().getResourceAsStream(res);
           // Only the first byte is kept. An empty stream gives -1 and a read error leaves edition
           // at 0; either way the default offer is used.
           edition = is.read();
       }
       catch (IOException ex) {
       }
       finally {
           try {
               if (is != null) {
                   is.close();
               }
           }
           catch (IOException ex1) {
           }
       }
   }

   final boolean trialFlag = false;

   /**
    * Builds the order address and dialog texts for the edition and shows the dialog over the game
    * view. Editions 1, 2 and 3 are the free, discounted and full-price offers; any other value
    * keeps the full-price defaults set first.
    */
   public void showPurchaseDialog() {
   	String cpId ="";
   	String packageId = "";
   	String cpServiceId = "";
   	String channelId = "";
   	String prompt = "全价版";
   	String message = "欢迎使用Acme精品游戏，请按确认后联网激活。0元正式版永久激活！一次激活永久使用.";
   	String activeMessage = "您已购买成功，请继续游戏.";
   	String url;
   	  cpId = "<CP_ID>";
   	  channelId = "<CHANNEL_ID>";

   	  cpServiceId = "<SERVICE_ID_FULL>";
   	  packageId = "<PACKAGE_ID_FULL>";

   	  url = "http://wap.portal.example" + cpId
   		+ "&cpServiceId=" + cpServiceId
   		+ "&packageId=" + packageId
   		+ "&channelId=" + channelId;
   	while (true) {
   	switch(edition) {
   	case 2://12元打折
   		prompt = "打折版";
   		message = "欢迎使用Acme精品游戏，请按确认后联网激活。0元正式版8折12元超值激活.一次激活永久使用.";

   		cpServiceId = "<SERVICE_ID_DISCOUNT>";
   		packageId = "<PACKAGE_ID>";

   		activeMessage = "您已购买成功，请继续游戏.";

   		url = "http://wap.portal.example" + cpId
   		+ "&cpServiceId=" + cpServiceId
   		+ "&packageId=" + packageId
   		+ "&channelId=" + channelId;

   		break;
   	case 3:{
   		prompt = "全价版";
   		message = "欢迎使用Acme精品游戏，请按确认后联网激活。0元正式版永久激活.一次激活永久使用.";

   		cpServiceId = "<SERVICE_ID_FULL>";
   		// The full-price edition sends no package id in its address.
   		packageId = "";

   		activeMessage = "您已购买成功，请继续游戏.";

   		url = "http://wap.portal.example" + cpId
   		+ "&cpServiceId=" + cpServiceId
   		+ "&channelId=" + channelId;

   		break;}
   	case 1:
   		prompt = "免费版";
   		message = "欢迎使用Acme精品游戏，请按确认后联网激活。正式版免费激活.一次激活永久使用.";

   		cpServiceId = "<SERVICE_ID_FREE>";
   		packageId = "<PACKAGE_ID>";
   		activeMessage = "您已购买成功，请继续游戏.";
   		// The free edition uses a different order address, which carries a sender parameter.
   		url = "http://gmp.i139.cn/bizcontrol/OrderSingleGame?sender=202&cpId=" + cpId
   		+ "&cpServiceId=" + cpServiceId
   		+ "&packageId=" + packageId
   		+ "&channelId=" + channelId;
   		break;
   	}
   	break;//无限循环只执行一次
   	}
   	DialogScreen dialog = new DialogScreen(this, url, prompt, message, -6, -7, 240, 320, true, activeMessage, "确认", "退出");
   	dialog.show(display, dialog, gameView);
   }
}
