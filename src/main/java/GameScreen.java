import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The first screen: asks whether to play with sound, then hands the display to the game canvas
 * and starts the game loop thread.
 */
public class GameScreen extends Canvas {
    private final MIDlet midlet;
    private final Canvas gameView;
    private final Thread loop;
    private final int soundOnKey;
    private final int soundOffKey;
    private boolean answered = false;

    public GameScreen(GameListener listener, Canvas gameView, Thread loop, int soundOnKey, int soundOffKey) {
        setFullScreenMode(true);
        // The listener must be the MIDlet itself, since Display.getDisplay needs it; any other
        // listener fails the cast.
        this.midlet = (MIDlet) listener;
        this.gameView = gameView;
        this.loop = loop;
        this.soundOnKey = soundOnKey;
        this.soundOffKey = soundOffKey;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xFFFFFF);
        g.drawString("Enable sound?", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("Yes", 2, getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("No", getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == soundOnKey) {
            start(true);
        } else if (keyCode == soundOffKey) {
            start(false);
        }
    }

    // Taps on the soft-key bar act as the soft keys, as on the game canvas.
    protected void pointerPressed(int x, int y) {
        // Positions assume a 240x320 screen: taps below y 290 at the left mean yes and at the
        // right mean no. The middle is ignored.
        if (y > 290) {
            if (x < 70) {
                keyPressed(soundOnKey);
            } else if (x > 170) {
                keyPressed(soundOffKey);
            }
        }
    }

    private void start(boolean sound) {
        // A second answer is ignored, since the loop thread can be started only once.
        if (answered) {
            return;
        }
        answered = true;
        // The choice is applied before the game canvas shows and the loop starts.
        SoundManager.setEnabled(sound);
        Display.getDisplay(midlet).setCurrent(gameView);
        loop.start();
    }
}
