/*
 * Plays a skirmish through the Emulator: it starts from the second main-menu entry, builds, and
 * starts each wave with the right soft key. Each wave's enemy count is checked against the first
 * byte of its row in GameState.waveTable. Memory byte 20 holds the wave number, which the test
 * waits to see advance after the enemies are defeated. Once overlay 36 appears, the money gained
 * is compared with a time bonus plus levelBonus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Skirmish waves from the wave table, the difficulty's money and the time bonus. */
public class SkirmishTest {
    static int wave() throws Exception {
        return ((byte[]) Emulator.get("ScriptVM", "memory"))[20];
    }

    /** Waits until the game loop has spawned all of the wave, not only its first units. */
    static byte[] untilWaveSpawned(int w) throws Exception {
        // The row is read before the wait, and its first byte is compared below with the number of
        // enemy units.
        final byte[] table = ((byte[][]) Emulator.get("GameState", "waveTable"))[w];
        Emulator.waitFor("wave " + w, new Emulator.Check() {
            public boolean holds() throws Exception {
                // Passes once memory byte 2 reaches the row's first byte, so a wave is not checked
                // while units are still arriving.
                return ((byte[]) Emulator.get("ScriptVM", "memory"))[2] == table[0];
            }
        });
        return table;
    }

    @Test
    public void wavesRunToTheEndWithTheTimeBonus() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        Emulator.choose("mainMenu", 1);
        Emulator.untilState(1);
        assertEquals(3, Emulator.i("GameState", "screen"));
        assertEquals("normal difficulty money", 1200, Emulator.i("GameState", "money"));
        Emulator.build(3, 2, 1);
        Emulator.key(Emulator.FIRE);
        // FIRE on the built power plant opens a dialog starting with "This building", and a second
        // FIRE is pressed before the waves begin.
        assertTrue("power plants cannot be sold", BuildModeTest.dialogText().startsWith("This building"));
        Emulator.key(Emulator.FIRE);
        // Plays waves 0 to 3. After the fourth spawns, the loop breaks so the money can be sampled
        // before that wave is defeated.
        for (int w = 0; w < 4; w++) {
            Emulator.untilState(1);
            Emulator.key(Emulator.RIGHT_SOFT);
            byte[] table = untilWaveSpawned(w);
            List enemies = Emulator.units(1);
            assertEquals(table[0], enemies.size());
            // Only wave 0's makeup is checked: three of its units have type 20.
            if (w == 0) {
                int raiders = 0;
                for (Object unit : enemies) {
                    raiders += ((Number) Emulator.of(unit, "type")).intValue() == 20 ? 1 : 0;
                }
                assertEquals("wave 0 holds three raiders and one rocket trooper", 3, raiders);
            }
            final int done = w + 1;
            if (done == 4) {
                break;
            }
            Emulator.defeatEnemies();
            Emulator.waitFor("the next wave number", new Emulator.Check() {
                public boolean holds() throws Exception {
                    return wave() == done;
                }
            });
        }
        // Sampled before the final defeat, so the expected end sum is this value plus 1000 plus
        // levelBonus; skirmishLevel reaching 1 follows.
        int money = Emulator.i("GameState", "money");
        Emulator.defeatEnemies();
        Emulator.waitFor("the end of the skirmish level", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.i("GameState", "overlay") == 36;
            }
        });
        int bonus = Emulator.i("GameState", "levelBonus");
        assertEquals("time bonus and level bonus", money + 1000 + bonus, Emulator.i("GameState", "money"));
        assertEquals(1, Emulator.i("GameState", "skirmishLevel"));
    }

    @Test
    public void aSlowFinishEarnsTheLastTimeBonusStep() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        Emulator.choose("mainMenu", 1);
        Emulator.untilState(1);
        Emulator.build(3, 2, 1);
        ((byte[]) Emulator.get("ScriptVM", "memory"))[20] = 3;
        Emulator.key(Emulator.RIGHT_SOFT);
        untilWaveSpawned(3);
        // Moves the level start 700 seconds back to make the finish slow, which lowers the
        // expected time bonus from 1000 to 200.
        Emulator.set("GameState", "levelStartMs", Long.valueOf(System.currentTimeMillis() - 700 * 1000L));
        int money = Emulator.i("GameState", "money");
        Emulator.defeatEnemies();
        Emulator.waitFor("the end of the level", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.i("GameState", "overlay") == 36;
            }
        });
        assertEquals("700 s lies in the third step", money + 200 + Emulator.i("GameState", "levelBonus"), Emulator.i("GameState", "money"));
    }
}
