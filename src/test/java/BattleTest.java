import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Job 5: the battle after build mode, won and then lost. */
public class BattleTest {
    static boolean shotsFlying() throws Exception {
        Object[] effects = (Object[]) Emulator.get("Effect", "effects");
        for (int i = 0; i < effects.length; i++) {
            if (((Number) Emulator.of(effects[i], "state")).intValue() != 0) {
                return true;
            }
        }
        return false;
    }

    static void buildBaseAndFight() throws Exception {
        Emulator.untilState(1);
        Emulator.build(1, 1, 3);
        Emulator.build(3, 2, 1);
        Emulator.build(2, 3, 10);
        Emulator.waitFor("power", new Emulator.Check() {
            public boolean holds() throws Exception {
                return ((Number) Emulator.of(Emulator.building(6), "state")).intValue() == 1;
            }
        });
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the enemy teams", new Emulator.Check() {
            public boolean holds() throws Exception {
                return ((int[]) Emulator.get("GameState", "unitCounts"))[1] >= 2;
            }
        });
    }

    @Test
    public void enemiesAttackDieAndTheLevelEndsWonThenLost() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        Emulator.choose("mainMenu", 0);
        buildBaseAndFight();
        assertEquals(2, Emulator.i("GameState", "gameMode"));
        Emulator.waitFor("the camera to follow the raiders", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.get("GameState", "selectedTeam") != null;
            }
        });
        final Object raider = Emulator.units(1).get(0);
        final int startX = ((Number) Emulator.of(raider, "x")).intValue();
        final boolean[] shots = new boolean[1];
        long end = System.currentTimeMillis() + 60000;
        while (Emulator.i("GameState", "enemyUnitsLost") == 0 && System.currentTimeMillis() < end) {
            shots[0] |= shotsFlying();
            Thread.sleep(20);
        }
        assertTrue("shots were fired", shots[0]);
        assertTrue("an enemy died", Emulator.i("GameState", "enemyUnitsLost") > 0);
        assertTrue("kills score", Emulator.i("GameState", "score") > 0);
        assertTrue("the raiders walked", ((Number) Emulator.of(raider, "x")).intValue() != startX
                || Emulator.units(1).indexOf(raider) < 0);

        int money = Emulator.i("GameState", "money");
        Emulator.defeatEnemies();
        Emulator.waitFor("level finished", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.i("GameState", "overlay") == 36;
            }
        });
        assertEquals(1, Emulator.i("GameState", "levelIndex"));
        assertEquals(money + Emulator.i("GameState", "levelBonus"), Emulator.i("GameState", "money"));
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        buildBaseAndFight();
        Emulator.field(Emulator.building(12).getClass(), "health").setInt(Emulator.building(12), 0);
        Emulator.waitFor("game over", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.i("GameState", "overlay") == 6;
            }
        });
        assertEquals(-1, ((Number) Emulator.of(Emulator.building(12), "type")).intValue());
        Emulator.key(Emulator.FIRE);
        assertEquals(0, Emulator.i("GameState", "screen"));
    }
}
