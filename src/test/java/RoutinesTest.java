/*
 * Drives script routines inside a running game through the Emulator reflection helpers, then
 * checks their effects on buildings, a team, script memory and the level. The routine helper
 * writes one call frame onto the script stack and drains the queue at once, so each call takes
 * effect before the next assertion. The canvas is hidden first, so the game loop stops producing
 * frames between these calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Script routines the shipped missions do not call, run as the game queues them. */
public class RoutinesTest {
    /** Queues one routine call as opcode 123 does and runs the queue, with the game held. */
    static void routine(int id, int... params) throws Exception {
        // The frame is opcode, parameter count, routine id, then the parameters, and stackTop
        // points just past the last one; three parameters leave it at 6.
        short[] stack = (short[]) Emulator.get("ScriptVM", "stack");
        stack[0] = 123;
        stack[1] = (short) params.length;
        stack[2] = (short) id;
        for (int i = 0; i < params.length; i++) {
            stack[3 + i] = (short) params[i];
        }
        Emulator.set("ScriptVM", "stackTop", Byte.valueOf((byte) (3 + params.length)));
        Emulator.call("ScriptRunner", "executeRoutines");
    }

    @Test
    public void lifeTeamAndLevelRoutines() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        Emulator.choose("mainMenu", 0);
        Emulator.untilState(1);
        Emulator.build(1, 1, 3);
        Emulator.call(Emulator.current(), "hideNotify");
        // Waits briefly so a frame already under way can finish before routines are queued, as
        // StartTest also does after hideNotify.
        Thread.sleep(100);

        routine(42, 0, 3, -1, -1, 900);
        assertEquals("every tower gets the life", 900, Emulator.health(Emulator.building(6)));
        // Building 6 drops to 200, so the full life of its type is 400, while building 12 ends at
        // 500.
        routine(58, 50);
        assertEquals("half of the type's full life", 200, Emulator.health(Emulator.building(6)));
        assertEquals(500, Emulator.health(Emulator.building(12)));

        routine(20, 1, 300, 33, 20, 3, 3, 3);
        // Captures the team that routine 20 set up with ids 1 and 300, so later checks can read
        // its members after other routines change them.
        List team = Emulator.units(1);
        routine(56, 1, 300, 77);
        assertEquals(77, Emulator.health(team.get(2)));
        routine(39, 1, 300, 7);
        assertTrue("the team walks to hotspot 7", ((Number) Emulator.of(team.get(0), "pathLength")).intValue() > 0);
        // After routine 38, the side 1 group count, memory byte 33 (the index passed to routine
        // 20) and the team lookup are all expected to be cleared.
        routine(38, 1, 300);
        assertEquals(0, ((int[]) Emulator.get("GameState", "groupCounts"))[1]);
        assertEquals(0, ((byte[]) Emulator.get("ScriptVM", "memory"))[33]);
        assertNull(Emulator.call("ScriptRunner", "findTeam", (short) 1, (short) 300));

        routine(60, 4);
        // showNotify lets the loop run again, so the level change from routine 60 can reach the
        // dialog screen.
        Emulator.call(Emulator.current(), "showNotify");
        Emulator.waitFor("level 4, past the trial, to ask for the activation", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.current().getClass().getName().equals("DialogScreen");
            }
        });
        assertEquals(4, Emulator.i("GameState", "levelIndex"));
    }
}
