/*
 * Runs hand-assembled bytecode through the mission script interpreter and checks script memory
 * afterwards. Each run installs a program and creates the first context with createEmpty. It then
 * alternates runAll, which advances the contexts, with executeRoutines, which drains the routine
 * calls those contexts queued on the stack. The machine's state is static and shared, so
 * freshMachine resets it before each test, and it must be called again when one test runs two
 * programs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The mission script interpreter: jumps, chances, contexts, the end, and queued routines. */
public class ScriptVMTest {
    static final byte SET = 91;
    static final byte EQ = 119;
    static final byte JUMP = 1;
    static final byte CHANCE = 81;
    static final byte SPAWN = 2;
    static final byte UNTIL = 126;
    static final byte CALL = 123;
    static final byte END = 5;

    @Before
    public void freshMachine() {
        ScriptVM.contexts = new Vector();
        ScriptVM.finished = new Vector();
        ScriptVM.idToIndex = new Hashtable();
        ScriptVM.stack = new short[40];
        ScriptVM.memory = new byte[64];
        ScriptVM.stackTop = 0;
    }

    /**
     * The loop ends early once runAll returns false, as it does after END, so frames is only an
     * upper bound.
     */
    static void run(byte[] code, int frames) {
        ScriptVM.code = code;
        ScriptVM.createEmpty();
        for (int i = 0; i < frames && ScriptVM.runAll(); i++) {
            ScriptRunner.executeRoutines();
        }
    }

    /** eq 0 1; jump +90 to set 1 9; otherwise set 1 5. The offset's low byte reads as an opcode. */
    static byte[] branch() {
        // The jump opcode sits at index 3 with offset bytes 0 and 90, so a taken jump lands at 3 +
        // 90 = 93. Offsets in these programs count from their opcode.
        byte[] code = new byte[100];
        java.util.Arrays.fill(code, (byte) 127);
        System.arraycopy(new byte[] {EQ, 0, 1, JUMP, 0, 90, SET, 1, 5, END}, 0, code, 0, 10);
        System.arraycopy(new byte[] {SET, 1, 9, END}, 0, code, 93, 4);
        return code;
    }

    @Test
    public void failedJumpGoesOnAfterItsOffset() {
        // memory[0] is 0, so eq 0 1 fails and the jump is skipped along with its two offset bytes,
        // reaching set 1 5 at index 6.
        run(branch(), 10);
        assertEquals(5, ScriptVM.memory[1]);
    }

    @Test
    public void heldConditionJumps() {
        // With memory[0] equal to 1 the condition holds, and control moves from index 3 to index
        // 93.
        ScriptVM.memory[0] = 1;
        run(branch(), 10);
        assertEquals(9, ScriptVM.memory[1]);
    }

    @Test
    public void chanceJumpsToItsLabelOrFallsThrough() {
        // Offset 8 from index 0 reaches set 1 9; falling through runs set 1 5 at index 4. The
        // chance byte is 100 here and 0 below.
        byte[] code = {CHANCE, 0, 8, 100, SET, 1, 5, END, SET, 1, 9, END};
        run(code, 10);
        assertEquals("a sure chance jumps", 9, ScriptVM.memory[1]);
        // Clears memory, so the second run cannot read the 9 left by the first.
        freshMachine();
        code[3] = 0;
        run(code, 10);
        assertEquals("no chance falls through", 5, ScriptVM.memory[1]);
    }

    @Test
    public void spawnedContextRunsBesideTheMainOneAndUntilWaits() {
        // spawn id 1 at +9; until mem 2 == 1; set 3 7; end / spawned: set 2 1
        byte[] code = {SPAWN, 0, 11, 1, EQ, 2, 1, UNTIL, SET, 3, 7, SET, 2, 1, 127, 127, 127, 127};
        // UNTIL holds the main context until the context spawned at index 11 writes memory[2], so
        // set 3 7 can only run in a later frame.
        run(code, 12);
        assertEquals(1, ScriptVM.memory[2]);
        assertEquals("the main context waited for the spawned one", 7, ScriptVM.memory[3]);
    }

    @Test
    public void endStopsEveryContext() {
        // END comes first, so the set after it never runs and memory[1] stays 0.
        run(new byte[] {END, SET, 1, 5}, 5);
        assertFalse(ScriptVM.runAll());
        assertEquals(0, ScriptVM.memory[1]);
    }

    @Test
    public void routinesQueuedInTheSameFrameAllRun() {
        // two contexts each queue one routine in the same frame: 14 (objective) and 61 (money check)
        ScriptVM.memory[38] = 7;
        // The second call's single parameter is written as two code bytes, 0 and 0.
        byte[] code = {SPAWN, 0, 7, 1, CALL, 0, 14, 127, CALL, 1, 61, 0, 0, 127};
        ScriptVM.code = code;
        ScriptVM.createEmpty();
        ScriptVM.runAll();
        ScriptRunner.executeRoutines();
        ScriptVM.runAll();
        assertEquals(2, ScriptVM.contexts.size());
        // A call with no parameters takes three stack slots and a call with one parameter takes
        // four, giving 3 + 4.
        assertEquals("both calls were queued", 3 + 4, ScriptVM.stackTop);
        ScriptRunner.executeRoutines();
        // memory[38] was set to 7 before the run, so its drop to 0 shows that the second queued
        // call ran as well as the first.
        assertEquals(1, ScriptVM.memory[17]);
        assertEquals(0, ScriptVM.memory[38]);
    }

    @Test
    public void conditionsAllHoldBeforeAJump() {
        // lt 0 4, gt 1 4, eqm 0 2, ltm 0 1, gtm 1 0, then jump to set 3 9
        byte[] code = {121, 0, 4, 122, 1, 4, 120, 0, 2, 124, 0, 1, 125, 1, 0, JUMP, 0, 7, SET, 3, 5, END, SET, 3, 9, END};
        // With 3, 5, 3 every test holds: 3 < 4, 5 > 4, mem0 == mem2, 3 < 5 and 5 > 3. Setting
        // memory[2] to 4 below breaks only eqm 0 2.
        ScriptVM.memory[0] = 3;
        ScriptVM.memory[1] = 5;
        ScriptVM.memory[2] = 3;
        run(code, 12);
        assertEquals(9, ScriptVM.memory[3]);
        freshMachine();
        ScriptVM.memory[0] = 3;
        ScriptVM.memory[1] = 5;
        ScriptVM.memory[2] = 4;
        run(code, 12);
        assertEquals("one condition fails", 5, ScriptVM.memory[3]);
    }
}
