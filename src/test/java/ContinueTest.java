/*
 * Finishes a level with one trained mortar team, then restarts the MIDlet with fresh classes but
 * the same record stores, and checks that continue brings back the next level, the money, the
 * score and the army. The second test checks a slot past the store's table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

/** Progress kept in the record store and resumed by continue after a restart. */
public class ContinueTest {
    @Test
    public void continueResumesTheSavedLevelMoneyAndArmyAfterARestart() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        // Emulator.type returns the class from the current MIDlet's loader, so after the restart
        // it must be a different Class object.
        Object firstRun = Emulator.type("GameState");
        Emulator.choose("mainMenu", 0);
        Emulator.buildAndFight(11);
        Emulator.defeatEnemies();
        Emulator.waitFor("level finished", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.i("GameState", "overlay") == 36;
            }
        });
        int money = Emulator.i("GameState", "money");
        int score = Emulator.i("GameState", "score");

        Emulator.restartToMenu();
        assertNotSame("the game runs anew", firstRun, Emulator.type("GameState"));
        assertEquals(0, Emulator.i("GameState", "money"));
        // Text id 2 is continue, which the menu shows only when a save exists.
        Emulator.choose("mainMenu", 2);
        Emulator.waitFor("the saved level", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.i("GameState", "screen") == 2;
            }
        });
        // Level index 1 is the level after the finished one.
        assertEquals(1, Emulator.i("GameState", "levelIndex"));
        assertEquals(money, Emulator.i("GameState", "money"));
        assertEquals(score, Emulator.i("GameState", "score"));
        List army = Emulator.units(0);
        assertEquals("the mortar team came along", 1, army.size());
        assertEquals(11, ((Number) Emulator.of(army.get(0), "type")).intValue());
    }

    @Test
    public void aSlotPastTheTableIsRefusedWithoutACrash() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        Object store = Emulator.call("SlotStore", "getInstance");
        // For slot 10 the save leaves nothing to load, and releasing it does not make it free.
        Emulator.call(store, "saveSlot", 10, new byte[] {1});
        assertNull(Emulator.call(store, "loadSlot", 10));
        Emulator.call(store, "releaseSlot", 10);
        assertFalse(((Boolean) Emulator.call(store, "isSlotFree", 10)).booleanValue());
    }
}
