import javax.microedition.lcdui.Graphics;

/**
 * Lifecycle, frame and combat hooks every screen implements.
 */
public interface Screen {

    void init();

    void release();

    void reset();

    void update(long currentTimeMs);

    void draw(Graphics graphics);

    void destroy();

    void attack(int damage, long currentTimeMs);

    void receiveDamage(int incomingDamage, long currentTimeMs);
}
