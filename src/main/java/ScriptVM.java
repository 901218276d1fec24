/*
 * Runs a small bytecode interpreter in which several contexts step through one shared code array,
 * each with its own program counter, pending condition list and wait timer, and all reading and
 * writing one shared byte memory. init loads the code and allocates memory and the output stack;
 * createEmpty then adds a context whose first read is byte 0. Each runAll call lets every
 * unfinished context execute one opcode, and waiting opcodes rewind the counter so they run again
 * on the next pass. Opcodes can start new contexts, finish contexts by id, set memory, branch on
 * conditions or chance, and push records onto stack for the caller.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

public class ScriptVM {
    /**
     * Each element is an Object[] of {int[] state, 32-byte condition buffer, long[] timer or
     * null}. finished holds a parallel Integer flag, where 1 means the context no longer runs.
     */
    static Vector contexts;
    static Vector finished;
    /**
     * Maps a context id to its index in contexts; a later context with the same id replaces the
     * mapping.
     */
    static Hashtable idToIndex;
    public static byte[] code;
    /**
     * Records pushed by opcodes 5 and 123. runAll resets stackTop at the start of each pass, so
     * one pass's records must fit in the 40 slots init allocates.
     */
    public static short[] stack;
    /**
     * Variables shared by all contexts. Opcodes address them with signed byte operands, so only
     * indexes 0..127 are reachable.
     */
    public static byte[] memory;
    public static byte stackTop = 0;
    public static Random random = new Random();

    // state layout: {id, start pc, current pc, condition count}
    static void createContext(int id, int pc) {
        // Reads pre-increment the current pc, so the first opcode read is the byte after the given
        // pc.
        int[] state = {id, pc, pc, 0};
        byte[] conditions = new byte[32];
        Object[] context = {state, conditions, null};
        contexts.addElement(context);
        finished.addElement(new Integer(0));
        idToIndex.put(new Integer(id), new Integer(contexts.size() - 1));
    }

    /**
     * Reads a big-endian offset and moves pc so the next read lands at the opcode's position plus
     * offset. With the opcode at 100 and offset bytes at 101 and 102, pc is 102 after the read and
     * becomes 102 + offset - 3, so offset 10 resumes at byte 110. pc must sit on the opcode when
     * this is called.
     */
    static void jump(int index) {
        Object[] context = (Object[]) contexts.elementAt(index);
        int[] state = (int[]) context[0];
        short offset = (short)(readShort(index) - 3);
        state[2] += offset;
        context[0] = state;
        contexts.setElementAt(context, index);
    }

    static byte nextByte(int index) {
        Object[] context = (Object[]) contexts.elementAt(index);
        int[] state = (int[]) context[0];
        return code[++state[2]];
    }

    static int getId(int index) {
        Object[] context = (Object[]) contexts.elementAt(index);
        int[] state = (int[]) context[0];
        return state[0];
    }

    /**
     * Returns 15 without moving pc once the code is used up. No opcode case handles 15, so a
     * context at the end idles on every later pass.
     */
    static byte readByteOrStop(int index) {
        Object[] context = (Object[]) contexts.elementAt(index);
        int[] state = (int[]) context[0];
        if (state[2] + 1 < code.length) {
            byte value = code[++state[2]];
            context[0] = state;
            contexts.setElementAt(context, index);
            return value;
        }
        return 15;
    }

    static int getPc(int index) {
        Object[] context = (Object[]) contexts.elementAt(index);
        int[] state = (int[]) context[0];
        return state[2];
    }


    /**
     * Appends the opcode and its two operand bytes to the context's buffer and advances the count
     * in state[3] by three. The buffer holds 32 bytes, so ten conditions fit between clears.
     */
    static void pushCondition(byte value, int index) {
        Object[] context = (Object[]) contexts.elementAt(index);
        int[] state = (int[]) context[0];
        byte[] conditions = (byte[]) context[1];
        byte top = (byte) state[3];
        byte next = (byte)(top + 1);
        conditions[top] = value;
        switch (value) {
            case 119:
            case 120:
            case 121:
            case 122:
            case 124:
            case 125: {
                byte pos2 = (byte)(next + 1);
                conditions[next] = nextByte(index);
                byte pos3 = (byte)(pos2 + 1);
                conditions[pos2] = nextByte(index);
                state[3] = pos3;
                context[0] = state;
                context[1] = conditions;
                contexts.setElementAt(context, index);
                break;
            }
        }
    }

    /**
     * ANDs every pending condition, and with none pending the result is true. Each entry is an
     * opcode, a memory address and a second operand, which is a constant for 119, 121 and 122 and
     * another address for 120, 124 and 125. The tests are equal, equal, below, above, below and
     * above, all on signed bytes. For example, 121, 4, 10 holds when memory[4] is below 10.
     */
    static boolean evalConditions(int index) {
        boolean result = true;
        Object[] context = (Object[]) contexts.elementAt(index);
        int[] state = (int[]) context[0];
        byte[] conditions = (byte[]) context[1];
        byte end = (byte) state[3];
        byte pos = 0;
        while (pos < end) {
            byte cur = pos;
            pos++;
            switch (conditions[cur]) {
                case 119: {
                    byte next = (byte)(pos + 1);
                    result &= memory[conditions[pos]] == conditions[next];
                    pos = (byte)(next + 1);
                    break;
                }
                case 120: {
                    byte next = (byte)(pos + 1);
                    byte value = memory[conditions[pos]];
                    pos = (byte)(next + 1);
                    result &= value == memory[conditions[next]];
                    break;
                }
                case 121: {
                    byte next = (byte)(pos + 1);
                    byte value = memory[conditions[pos]];
                    pos = (byte)(next + 1);
                    result &= value < conditions[next];
                    break;
                }
                case 122: {
                    byte next = (byte)(pos + 1);
                    byte value = memory[conditions[pos]];
                    pos = (byte)(next + 1);
                    result &= value > conditions[next];
                    break;
                }
                case 124: {
                    byte next = (byte)(pos + 1);
                    byte value = memory[conditions[pos]];
                    pos = (byte)(next + 1);
                    result &= value < memory[conditions[next]];
                    break;
                }
                case 125: {
                    byte next = (byte)(pos + 1);
                    byte value = memory[conditions[pos]];
                    pos = (byte)(next + 1);
                    result &= value > memory[conditions[next]];
                    break;
                }
            }
        }
        return result;
    }

    static void rewind(int index, int amount) {
        Object[] context = (Object[]) contexts.elementAt(index);
        int[] state = (int[]) context[0];
        state[2] -= amount;
        context[0] = state;
        contexts.setElementAt(context, index);
    }

    /**
     * The first call for a context records the start time and returns false. Later calls report
     * whether more than (minutes * 60 + seconds) * 1000 ms have passed, so 0 minutes and 5 seconds
     * needs over 5000 ms. On expiry the timer is dropped so the next wait starts fresh. Opcodes 65
     * and 78 share the one timer per context.
     */
    static boolean hasTimedOut(int index, byte minutes, byte seconds) {
        Object[] context = (Object[]) contexts.elementAt(index);
        long[] times = (long[]) context[2];
        if (times == null) {
            long[] fresh = new long[3];
            fresh[0] = minutes;
            fresh[1] = seconds;
            fresh[2] = System.currentTimeMillis();
            context[2] = fresh;
            contexts.setElementAt(context, index);
            return false;
        }
        long start = times[2];
        boolean timedOut = System.currentTimeMillis() - start > 1000 * (minutes * 60 + seconds);
        if (timedOut) {
            context[2] = null;
            contexts.setElementAt(context, index);
        }
        return timedOut;
    }

    public static boolean rollChance(byte percent) {
        // The roll lies in 0..99, so a percent of 30 passes 30 times in 100.
        byte roll = (byte)Math.abs(random.nextLong() % 100L);
        // A percent of 0 or less never passes, and 100 or more always does.
        return roll < percent;
    }

    /**
     * Stores a value from min to max inclusive: min 2 and max 5 give a range of 4, so the
     * remainder 0..3 plus 2 yields 2..5.
     */
    public static void setRandomVar(byte index, byte min, byte max) {
        byte value = (byte)(Math.abs(random.nextInt()) % (max - min + 1) + min);
        memory[index] = value;
    }

    static void clearConditions(int index) {
        Object[] context = (Object[]) contexts.elementAt(index);
        int[] state = (int[]) context[0];
        state[3] = 0;
        context[0] = state;
        contexts.setElementAt(context, index);
    }

    /**
     * Flags every context with the given id. Flagged contexts stay in the vector, so indexes
     * remain stable, and runAll skips them.
     */
    public static void markFinished(int id) {
        for (int i = 0; i < contexts.size(); i++) {
            if (getId(i) == id) {
                finished.setElementAt(new Integer(1), i);
            }
        }
    }

    /**
     * The current pass stops because runAll's loop checks contexts for null, and later calls
     * return false until init runs again.
     */
    public static void clearAll() {
        contexts.removeAllElements();
        contexts = null;
    }

    /**
     * Returns false only when contexts is null. Contexts created during the pass are appended and
     * run in that same pass, because the loop rechecks the size.
     */
    public static boolean runAll() {
        if (contexts == null) {
            return false;
        }
        stackTop = 0;
        for (int i = 0; contexts != null && i < contexts.size(); i++) {
            if ((Integer) finished.elementAt(i) != 1) {
                execute(i, readByteOrStop(i));
            }
        }
        return true;
    }

    public static void createEmpty() {
        createContext(-1, -1);
    }

    public static void init(int codeId, int memorySize) {
        contexts = new Vector();
        finished = new Vector();
        idToIndex = new Hashtable();
        stack = new short[40];
        memory = new byte[memorySize];
        stackTop = 0;
        code = ResourceLoader.readEntryBytes(codeId);
    }

    /**
     * runAll returns false afterwards until init is called again.
     */
    public static void release() {
        contexts = null;
        finished = null;
        idToIndex = null;
        stack = null;
        code = null;
        memory = null;
        System.gc();
    }

    /**
     * Java evaluates the left operand first, so the first byte read becomes the high byte.
     */
    public static short readShort(int index) {
        return (short)((nextByte(index) << 8) + (nextByte(index) & 255));
    }

    /**
     * The caller has already consumed the opcode byte, so pc sits on the opcode while its operands
     * are read. Opcodes with no case are ignored.
     */
    public static void execute(int index, byte op) {
        switch (op) {

            case 1: {
                // Conditional jump: on failure both offset bytes are skipped.
                if (evalConditions(index)) {
                    jump(index);
                } else {
                    readShort(index);
                }
                // Conditions apply to a single jump and are cleared whichever way it went.
                clearConditions(index);
                break;
            }
            case 2: {
                int pc = getPc(index);
                short offset = readShort(index);
                // The new context's first read is at this opcode's position plus offset, the same
                // convention jump uses.
                createContext(nextByte(index), offset + pc - 1);
                break;
            }
            case 3: {
                markFinished(nextByte(index));
                break;
            }
            case 5: {
                clearAll();
                stack[stackTop++] = -1;
                break;
            }
            case 65: {
                // Rewinding three bytes puts pc just before the opcode, so the same wait runs
                // again next pass until the timer expires.
                if (!hasTimedOut(index, nextByte(index), nextByte(index))) {
                    rewind(index, 3);
                }
                break;
            }
            case 71: {
                byte addr = nextByte(index);
                byte val = nextByte(index);
                memory[addr] -= val;
                break;
            }
            case 78: {
                byte addr = nextByte(index);
                byte val = nextByte(index);
                // Same wait as opcode 65, but the minutes and seconds come from the two memory
                // addresses.
                if (!hasTimedOut(index, memory[addr], memory[val])) {
                    rewind(index, 3);
                }
                break;
            }
            case 81: {
                readShort(index);
                // On failure pc stays after the chance byte, so execution continues with the next
                // opcode.
                if (rollChance(nextByte(index))) {
                    // On success the pc steps back over the chance byte and both offset bytes so
                    // jump re-reads the offset.
                    rewind(index, 3);
                    jump(index);
                }
                break;
            }
            case 89: {
                setRandomVar(nextByte(index), nextByte(index), nextByte(index));
                break;
            }
            case 90: {
                byte addr = nextByte(index);
                byte val = nextByte(index);
                memory[addr] += val;
                break;
            }
            case 91: {
                byte addr = nextByte(index);
                byte val = nextByte(index);
                memory[addr] = val;
                break;
            }
            case 119:
            case 120:
            case 121:
            case 122:
            case 124:
            case 125: {
                pushCondition(op, index);
                break;
            }
            case 123: {
                // Record layout: the opcode, a count, one more byte, then count big-endian shorts.
                stack[stackTop++] = op;
                byte count = nextByte(index);
                stack[stackTop++] = count;
                stack[stackTop++] = nextByte(index);
                for (int k = 0; k < count; k++) {
                    stack[stackTop++] = readShort(index);
                }
                break;
            }
            case 126: {
                // Holds at this opcode until the pending conditions are true. They stay pending,
                // so another context's memory writes can satisfy them on a later pass.
                if (!evalConditions(index)) {
                    rewind(index, 1);
                }
                break;
            }
            case 127: {
                clearConditions(index);
                break;
            }
        }
    }
}
