/**
 * Anything placed on the map that can be shot at: units, buildings and walls.
 */
public abstract class PlacedUnit {
    int x;
    int y;
    int team;
    boolean dirty;
    boolean removed;

    /** The body point a shot flies to. */
    public abstract int getX();

    /**
     * Shots start at the fire point and end at the body point, which may differ.
     */
    public abstract int getY();

    /** The muzzle or turret point a shot leaves from. */
    public abstract int getFireX();

    public abstract int getFireY();

    abstract void damage(int value);
}
