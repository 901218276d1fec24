import javax.microedition.lcdui.Graphics;

/**
 * Lifecycle, frame and key hooks every screen implements.
 */
public interface Screen {

    void init();

    void pause();

    void resume();

    void update(long currentTimeMs);

    void draw(Graphics graphics);

    void destroy();

    void onKeyPressed(int keyMask, long currentTimeMs);

    void onKeyReleased(int keyMask, long currentTimeMs);
}
