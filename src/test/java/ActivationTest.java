/*
 * Plays the campaign through two won levels and checks that the third is held behind the
 * activation dialog. It first leaves the dialog by exiting, then buys from it after a restart, and
 * finally checks that the purchase is stored and outlives another restart. winLevel, waitForDialog
 * and bought drive and read the game through Emulator. The single test runs strictly in order, and
 * later steps depend on what earlier ones leave behind, such as the stored purchase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Past the trial levels the activation dialog stands before the game. */
public class ActivationTest {
    // SDKMIDlet mirrors the dialog: the right soft key confirms, the left one exits.
    static final int CONFIRM = Emulator.RIGHT_SOFT;
    static final int EXIT = Emulator.LEFT_SOFT;

    /**
     * Enters the battle and then has Emulator defeat the enemies; callers still wait for the game
     * to move on afterwards.
     */
    static void winLevel() throws Exception {
        Emulator.buildAndFight(10);
        Emulator.defeatEnemies();
    }

    /**
     * Polls until the current screen is a DialogScreen at state 0, then returns the current screen
     * read again after the wait.
     */
    static Object waitForDialog() throws Exception {
        Emulator.waitFor("the activation dialog", new Emulator.Check() {
            public boolean holds() throws Exception {
                // Its own thread moves it to the prompt (state 0), the first state keys act on.
                Object shown = Emulator.current();
                return shown.getClass().getName().equals("DialogScreen")
                        && ((Number) Emulator.of(shown, "screenState")).intValue() == 0;
            }
        });
        return Emulator.current();
    }

    /**
     * Reads the purchase flag from PurchaseStore by reflection and unboxes the Boolean it returns.
     */
    static boolean bought() throws Exception {
        return ((Boolean) Emulator.call("PurchaseStore", "isBought")).booleanValue();
    }

    @Test
    public void thirdLevelWaitsForTheActivationWhichSurvivesARestart() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        Emulator.choose("mainMenu", 0);
        winLevel();
        // Waiting for levelIndex 1 keeps the second win from landing on the first level.
        Emulator.waitFor("level 1", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.i("GameState", "levelIndex") == 1;
            }
        });
        winLevel();
        Emulator.waitFor("the level summary", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.i("GameState", "overlay") == 36;
            }
        });
        // The first FIRE leaves the summary for the canvas and the second opens the dialog; the
        // assertion between them pins that order.
        Emulator.key(Emulator.FIRE);
        assertEquals("the summary comes before the dialog", "GameCanvas", Emulator.current().getClass().getName());
        Emulator.key(Emulator.FIRE);
        Object dialog = waitForDialog();
        // Byte 23 of the script memory holds 1 here and 2 once the next level runs.
        assertEquals("the level waits", 1, ((byte[]) Emulator.get("ScriptVM", "memory"))[23]);
        assertEquals("the edition in /ns picks the free text", "免费版", Emulator.of(dialog, "headerText"));

        // Exiting must stop the MIDlet without buying anything.
        Emulator.press(dialog, EXIT);
        Emulator.waitFor("the MIDlet to stop", new Emulator.Check() {
            public boolean holds() throws Exception {
                return ((Boolean) Emulator.of(Emulator.get("SDKMIDlet", "instance"), "loopDone")).booleanValue();
            }
        });
        assertTrue(!bought());

        Emulator.restartToMenu();
        // After the restart, the third main menu entry reaches the same dialog.
        Emulator.choose("mainMenu", 2);
        dialog = waitForDialog();
        Emulator.press(dialog, CONFIRM);
        // A final copy lets the anonymous Check read the dialog; its state 3 follows the purchase.
        final Object shown = dialog;
        Emulator.waitFor("the purchase to succeed", new Emulator.Check() {
            public boolean holds() throws Exception {
                return ((Number) Emulator.of(shown, "screenState")).intValue() == 3;
            }
        });
        assertTrue(bought());
        // Confirming again lets the game go on, seen as screen 2 with byte 23 at 2.
        Emulator.press(dialog, CONFIRM);
        Emulator.waitFor("level 2", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.i("GameState", "screen") == 2 && ((byte[]) Emulator.get("ScriptVM", "memory"))[23] == 2;
            }
        });
        // The record named isbuy holds 1 in its first byte.
        assertEquals(1, ((byte[]) Emulator.call("PurchaseStore", "readRecord", "isbuy"))[0]);
        Emulator.buildAndFight(10);
        boolean tank = false;
        // Scans side 1's units for one of type 23.
        for (Object unit : Emulator.units(1)) {
            tank |= ((Number) Emulator.of(unit, "type")).intValue() == 23;
        }
        assertTrue("from the third level on an assault tank attacks too", tank);

        Emulator.restartToMenu();
        assertTrue("the store remembers the purchase", bought());
    }
}
