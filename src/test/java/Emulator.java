import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator inside the test JVM, loaded from target/classes by the
 * emulator's MIDlet class loader as the start command loads the jar, and reaches the game's
 * classes through that loader.
 */
final class Emulator {
    /**
     * Negative codes are the soft keys and arrows as the canvas receives them; 48 is the character
     * code of the 0 key.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int ZERO_KEY = 48;

    /**
     * The running game's MIDlet; its class loader resolves every game class, and start and
     * restartToMenu replace it.
     */
    static MIDlet midlet;

    private Emulator() {
    }

    /** Starts SDKMIDlet with the given JAD's properties and waits for its first screen. */
    static void start(String jad) throws Exception {
        // Taken before starting, so the wait below can tell the new MIDlet from one still current.
        final MIDlet before = MIDletBridge.getCurrentMIDlet();
        // A resizable 240 by 320 device whose classes come from target/classes and whose
        // properties come from the JAD.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", "target/classes",
                "--logCallLocation", "false", "--propertiesjad", jad, "SDKMIDlet"});
        // The MIDlet of an earlier test in this class may still be current for a while.
        waitFor("the MIDlet's first screen", new Check() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != before && current() != null;
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the game and answers the sound question, leaving the main menu on screen. */
    static void startToMenu(String jad) throws Exception {
        start(jad);
        toMenu();
    }

    /**
     * Exits the game and starts a new instance of the MIDlet in the same emulator, with new
     * classes and the same record stores, as a phone does after a restart.
     */
    static void restartToMenu() throws Exception {
        // Held before stopping so its loopDone flag can be read after it stops being current.
        final Object old = get("SDKMIDlet", "instance");
        call(old, "stopGame");
        waitFor("the old MIDlet to end", new Check() {
            public boolean holds() throws Exception {
                // Both must hold: the loop has ended and the emulator has moved off the old
                // MIDlet.
                return ((Boolean) of(old, "loopDone")).booleanValue() && MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
        // Common keeps its instance in a private static field; initMIDlet(true) starts the MIDlet
        // again in the same emulator.
        Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((org.microemu.app.Common) common.get(null)).initMIDlet(true);
        waitFor("the new MIDlet", new Check() {
            public boolean holds() throws Exception {
                // The old MIDlet's display can still be current for a while, so the wait holds out
                // for the game's own screen class.
                return current() != null && current().getClass().getName().equals("GameScreen");
            }
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        toMenu();
    }

    static void toMenu() throws Exception {
        // The sound question is on whatever screen is current, so the key goes straight to that
        // screen, not through the game canvas.
        press(current(), RIGHT_SOFT);
        waitFor("the main menu", new Check() {
            public boolean holds() throws Exception {
                // The first frame runs after init has built the whole menu.
                return ((Number) get("GameState", "lastUpdate")).longValue() != 0 && i("GameState", "screen") == 0;
            }
        });
    }

    static Object current() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m == null ? null : Display.getDisplay(m).getCurrent();
    }

    static Class type(String name) throws ClassNotFoundException {
        // Through the MIDlet's loader, so each run sees its own copy of the game classes and their
        // static fields.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    static Field field(Class type, String name) throws Exception {
        // getDeclaredField sees one class only, so inherited fields are looked up class by class
        // upward.
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of a game class. */
    static Object get(String cls, String name) throws Exception {
        return field(type(cls), name).get(null);
    }

    static int i(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(type(cls), name).set(null, value);
    }

    /** A field of a game object. */
    static Object of(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    /** Calls a method by name and argument count, static when target is a class name. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // The first method with the same name and argument count wins; overloads with equal counts
        // are not told apart, and primitive arguments travel boxed.
        Class c = target instanceof String ? type((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(self, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Presses and releases a key on a screen, as the phone's keypad does. */
    static void press(Object screen, int keyCode) throws Exception {
        call(screen, "keyPressed", keyCode);
        call(screen, "keyReleased", keyCode);
        // Leaves the screen time to react before the next key.
        Thread.sleep(120);
    }

    /** Presses a key on the game canvas and lets the game loop handle it. */
    static void key(int keyCode) throws Exception {
        Object canvas = of(get("SDKMIDlet", "instance"), "gameView");
        call(canvas, "keyPressed", keyCode);
        call(canvas, "keyReleased", keyCode);
        // The third frame that starts after the press began after the one that handled it ended;
        // a loop that has stopped is given two seconds.
        Object frame = get("GameState", "lastUpdate");
        for (int seen = 0, i = 0; seen < 3 && i < 100; i++) {
            Thread.sleep(20);
            if (!frame.equals(get("GameState", "lastUpdate"))) {
                frame = get("GameState", "lastUpdate");
                seen++;
            }
        }
    }

    /** Moves the menu cursor to the item showing text id and chooses it. */
    static void choose(String menu, int textId) throws Exception {
        Object sequence = get("GameState", menu);
        // At most 12 down presses; if the text id is not found, whatever item is under the cursor
        // is chosen.
        for (int n = 0; n < 12 && ((Integer) call(sequence, "getValue", ((Number) of(sequence, "cursor")).intValue())) != textId; n++) {
            key(DOWN);
        }
        key(FIRE);
    }

    /** Answers messages, dialogs and the level's end with fire until the level is in the given state. */
    static void untilState(final int state) throws Exception {
        waitFor("game state " + state, new Check() {
            public boolean holds() throws Exception {
                int mode = i("GameState", "gameMode");
                // This check presses keys itself: every 40 ms it answers the briefing (mode 3),
                // dialogs (mode 4), mode 7 unless 7 is the target, and the level's end (overlay
                // 36).
                if (mode == 3 || mode == 4 || (mode == 7 && state != 7) || i("GameState", "overlay") == 36) {
                    key(FIRE);
                }
                // The state counts only once no overlay is shown.
                return i("GameState", "overlay") == 0 && i("GameState", "gameMode") == state;
            }
        });
    }

    /** In build mode: picks an item from the plan for a cell and confirms it. */
    static void build(int col, int row, int item) throws Exception {
        moveTo(col, row);
        // Fire on the cell opens the plan; down walks its slots until the selected one holds the
        // item, at most 20 times.
        key(FIRE);
        byte[] plan = (byte[]) get("GameState", "buildPlan");
        for (int n = 0; n < 20 && plan[i("GameState", "selectedSlot")] != item; n++) {
            key(DOWN);
        }
        // Two fires: the first picks the item, the second confirms it.
        key(FIRE);
        key(FIRE);
    }

    static void moveTo(int col, int row) throws Exception {
        // One key per step, columns first, then rows.
        while (i("GameState", "cursorX") != col) {
            key(i("GameState", "cursorX") < col ? RIGHT : LEFT);
        }
        while (i("GameState", "cursorY") != row) {
            key(i("GameState", "cursorY") < row ? DOWN : UP);
        }
    }

    /**
     * From the level's start: builds the required tower and power plant, trains a unit of the
     * given type, waits for power and starts the battle, until all the enemy teams have come.
     */
    static void buildAndFight(int unitType) throws Exception {
        untilState(1);
        build(1, 1, 3);
        build(3, 2, 1);
        build(2, 3, unitType);
        waitFor("power", new Check() {
            public boolean holds() throws Exception {
                // Building slot 6 is the tower on cell 1,1; state 1 means it is powered.
                return ((Number) of(building(6), "state")).intValue() == 1;
            }
        });
        key(RIGHT_SOFT);
        // The script points the camera at the raiders once every enemy team stands.
        waitFor("the camera to follow the raiders", new Check() {
            public boolean holds() throws Exception {
                return get("GameState", "selectedTeam") != null;
            }
        });
    }

    static Object building(int cell) throws Exception {
        // The building array is indexed by cell number, so a cell with nothing built still has a
        // slot.
        return ((Object[]) get("GameState", "buildings"))[cell];
    }

    /** The units of one side, team by team. */
    static java.util.List units(int side) throws Exception {
        java.util.List all = new java.util.ArrayList();
        Object[] teams = ((Object[][]) get("GameState", "unitGroups"))[side];
        // Only the first groupCounts[side] teams, and in each only the first count members, are
        // live; later array entries are ignored.
        for (int t = 0; t < ((int[]) get("GameState", "groupCounts"))[side]; t++) {
            Object[] members = (Object[]) of(teams[t], "units");
            for (int k = 0; k < ((Number) of(teams[t], "count")).intValue(); k++) {
                all.add(members[k]);
            }
        }
        return all;
    }

    static int health(Object unitOrBuilding) throws Exception {
        return ((Number) of(unitOrBuilding, "health")).intValue();
    }

    /** Leaves every enemy unit at no health, for the next tick to remove. */
    static void defeatEnemies() throws Exception {
        for (Object unit : units(1)) {
            // Health is set straight through reflection; the game's next tick removes the unit.
            field(unit.getClass(), "health").setInt(unit, 0);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // 30 seconds at most, checked every 40 ms; a check that holds at once returns without
        // sleeping.
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(40);
        }
    }
}
