public class GameLoop
  extends Thread
{
  long pointerA = System.currentTimeMillis();
  static long pointerB = 0L;
  SDKMIDlet pointerC;
  
  public GameLoop(SDKMIDlet midlet){this.pointerC = midlet;}
  
  /**
   * Wakes every 500 ms at priority 10, the maximum. A gap over 2000 ms triggers pauseGame, a 200
   * ms sleep and resumeGame, and adds the gap to pointerB.
   */
  public void run()
  {
    Thread.currentThread().setPriority(10);
    while (this.pointerC.isRunning())
    {
      if (System.currentTimeMillis() - this.pointerA > 2000L)
      {
        pointerB += System.currentTimeMillis() - this.pointerA;
         
        this.pointerC.pauseGame();
        try
        {
          Thread.sleep(200L);
        }
        catch (Exception e) {}
        this.pointerC.resumeGame();
      }
      this.pointerA = System.currentTimeMillis();
      try
      {
        Thread.sleep(500L);
      }
      catch (Exception e) {}
    }
  }
}
