import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundPromptLeadsToTheMainMenuAndTheLoopRuns() throws Exception {
        Emulator.start("src/main/jad/game.jad");
        assertEquals("GameScreen", Emulator.current().getClass().getName());
        Emulator.press(Emulator.current(), Emulator.RIGHT_SOFT);
        Emulator.waitFor("the main menu", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.get("GameState", "mainMenu") != null;
            }
        });
        assertEquals("GameCanvas", Emulator.current().getClass().getName());
        assertEquals(0, Emulator.i("GameState", "screen"));
    }
}
