public class GameLoop
  extends Thread
{
  long lastTick = System.currentTimeMillis();
  static long pausedTotal = 0L;
  SDKMIDlet midlet;
  
  public GameLoop(SDKMIDlet midlet){this.midlet = midlet;}
  
  /**
   * Wakes every 500 ms at priority 10, the maximum. A gap over 2000 ms triggers pauseGame, a 200
   * ms sleep and resumeGame, and adds the gap to pausedTotal.
   */
  public void run()
  {
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    while (this.midlet.isRunning())
    {
      if (System.currentTimeMillis() - this.lastTick > 2000L)
      {
        pausedTotal += System.currentTimeMillis() - this.lastTick;
         
        this.midlet.pauseGame();
        try
        {
          Thread.sleep(200L);
        }
        catch (Exception e) {}
        this.midlet.resumeGame();
      }
      this.lastTick = System.currentTimeMillis();
      try
      {
        Thread.sleep(500L);
      }
      catch (Exception e) {}
    }
  }
}
