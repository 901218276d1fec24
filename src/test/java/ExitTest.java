/*
 * Chooses exit (text id 5) from the main menu and checks that the game loop ends and that the
 * MIDlet reports it is not running. It then checks that within 300 ms the emulator no longer holds
 * it as the current MIDlet, and that the script memory is null.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu ends the loop and destroys the MIDlet. */
public class ExitTest {
    @Test
    public void exitStopsTheLoopAndDestroysTheMidlet() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        final Object midlet = Emulator.get("SDKMIDlet", "instance");
        Emulator.choose("mainMenu", 5);
        Emulator.waitFor("the loop to end", new Emulator.Check() {
            public boolean holds() throws Exception {
                return ((Boolean) Emulator.of(midlet, "loopDone")).booleanValue();
            }
        });
        assertFalse(((Boolean) Emulator.call(midlet, "isRunning")).booleanValue());
        Thread.sleep(300);
        assertNotSame("the emulator took the MIDlet down", midlet, MIDletBridge.getCurrentMIDlet());
        assertTrue(Emulator.get("ScriptVM", "memory") == null);
    }
}
