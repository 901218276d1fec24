/*
 * Starts the game, answers the sound prompt with the left soft key, and tracks the game loop
 * through GameState.lastUpdate, which stays 0 until the main menu loop has run a frame. Pauses
 * come from the canvas through hideNotify and showNotify, and from the host through pauseApp and
 * startApp. In each case the frame time is sampled after a short settle and compared with a later
 * sample.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start, the sound prompt, the game loop and its pauses. */
public class StartTest {
    static long frameTime() throws Exception {
        return ((Long) Emulator.get("GameState", "lastUpdate")).longValue();
    }

    @Test
    public void soundPromptLeadsToTheMainMenuAndTheLoopPausesAndResumes() throws Exception {
        Emulator.start("src/main/jad/game.jad");
        assertEquals("GameScreen", Emulator.current().getClass().getName());
        // The left soft key turns sound on, as the enabled check below confirms.
        Emulator.press(Emulator.current(), Emulator.LEFT_SOFT);
        Emulator.waitFor("the main menu", new Emulator.Check() {
            public boolean holds() throws Exception {
                return frameTime() != 0;
            }
        });
        assertEquals("GameCanvas", Emulator.current().getClass().getName());
        assertEquals(0, Emulator.i("GameState", "screen"));
        assertTrue(((Boolean) Emulator.get("SoundManager", "enabled")).booleanValue());

        long before = frameTime();
        // 400 ms is long enough for the running loop to advance lastUpdate at least once.
        Thread.sleep(400);
        assertTrue("the loop runs", frameTime() > before);

        Object canvas = Emulator.current();
        Emulator.call(canvas, "hideNotify");
        Object midlet = Emulator.get("SDKMIDlet", "instance");
        assertTrue(((Boolean) Emulator.of(midlet, "paused")).booleanValue());
        // The 100 ms wait lets a frame already under way finish before the paused time is sampled.
        Thread.sleep(100);
        long paused = frameTime();
        Thread.sleep(400);
        assertEquals("no frames while hidden", paused, frameTime());
        Emulator.call(canvas, "showNotify");
        Thread.sleep(400);
        assertTrue("frames again after showNotify", frameTime() > paused);

        Emulator.call(midlet, "pauseApp");
        Thread.sleep(100);
        paused = frameTime();
        Thread.sleep(400);
        assertEquals("no frames while the host pauses", paused, frameTime());
        // startApp clears paused, and frames resume.
        Emulator.call(midlet, "startApp");
        Thread.sleep(400);
        assertFalse(((Boolean) Emulator.of(midlet, "paused")).booleanValue());
        assertTrue(frameTime() > paused);
    }
}
