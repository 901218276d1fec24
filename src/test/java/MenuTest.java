/*
 * Walks the main menu and the options screen in the emulator, reading the item under a menu's
 * cursor as a text id through getValue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu and the options. */
public class MenuTest {
    static int cursorValue(String menu) throws Exception {
        Object sequence = Emulator.get("GameState", menu);
        return ((Integer) Emulator.call(sequence, "getValue", ((Number) Emulator.of(sequence, "cursor")).intValue())).intValue();
    }

    @Test
    public void menuSkipsHiddenItemsWrapsAndOptionsChangeTheSettings() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        assertEquals(0, cursorValue("mainMenu"));
        // From 0, up wraps to exit (5); then down wraps to 0, goes on to 1 and skips 2 (continue)
        // to reach 3, the options.
        Emulator.key(Emulator.UP);
        assertEquals("the cursor wraps to the last item", 5, cursorValue("mainMenu"));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.DOWN);
        assertEquals("continue is hidden without a save", 3, cursorValue("mainMenu"));

        Emulator.key(Emulator.FIRE);
        assertEquals(1, Emulator.i("GameState", "screen"));
        // The low byte of the first range is the sound setting, 0 here because the sound question
        // was answered with the right soft key.
        assertEquals("sound shows the prompt's answer", 0, ((int[]) Emulator.of(Emulator.get("GameState", "optionsMenu"), "ranges"))[0] & 0xff);
        Emulator.key(Emulator.LEFT);
        assertTrue("left wraps from off to on", ((Boolean) Emulator.get("SoundManager", "enabled")).booleanValue());
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.LEFT);
        // Left on the volume row gives 75.
        assertEquals(75, Emulator.i("SoundManager", "volume"));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT);
        assertFalse("vibration wraps from on to off", ((Boolean) Emulator.get("GameState", "vibrationEnabled")).booleanValue());
        Emulator.key(Emulator.DOWN);
        // Right on the difficulty row gives 2, and the value must still be 2 after the right soft
        // key returns to the main menu.
        Emulator.key(Emulator.RIGHT);
        assertEquals(2, Emulator.i("GameState", "difficulty"));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(0, Emulator.i("GameState", "screen"));
        assertEquals("options keep their values", 2, Emulator.i("GameState", "difficulty"));
    }
}
