/*
 * Drives battles through Emulator in two ways. Either the game loop runs and waits poll its state,
 * or the loop is held through hideNotify so that Effect and unit updates can be stepped by hand
 * with chosen times. The tests cover shots, kills and the level's end, attackers reaching the
 * base, and mortar shells that land at the same time whatever the update interval. They also cover
 * a retreating unit's rest and healing, and a rocket blast that hurts units near its target and
 * frees an emptied team. heldCampaign and heldRaider set up the held state for the last three
 * tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The battle after build mode, won and then lost. */
public class BattleTest {
    /**
     * Takes any Effect slot in a nonzero state as a shot in flight; it has to be polled because
     * shots end quickly.
     */
    static boolean shotsFlying() throws Exception {
        Object[] effects = (Object[]) Emulator.get("Effect", "effects");
        for (int i = 0; i < effects.length; i++) {
            if (state(effects[i]) != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void enemiesAttackDieAndTheLevelEndsWonThenLost() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        Emulator.choose("mainMenu", 0);
        Emulator.buildAndFight(10);
        assertEquals(2, Emulator.i("GameState", "gameMode"));
        final Object raider = Emulator.units(1).get(0);
        final int startX = ((Number) Emulator.of(raider, "x")).intValue();
        // A sticky flag: each poll ORs in what it sees, so a single sighting within the minute is
        // enough.
        final boolean[] shots = new boolean[1];
        long end = System.currentTimeMillis() + 60000;
        // Polls every 20 ms for up to 60 seconds until the first enemy is lost.
        while (Emulator.i("GameState", "enemyUnitsLost") == 0 && System.currentTimeMillis() < end) {
            shots[0] |= shotsFlying();
            Thread.sleep(20);
        }
        assertTrue("shots were fired", shots[0]);
        assertTrue("an enemy died", Emulator.i("GameState", "enemyUnitsLost") > 0);
        assertTrue("kills score", Emulator.i("GameState", "score") > 0);
        // The raider counts as having walked if its x changed or if it is gone from the side 1
        // list.
        assertTrue("the raiders walked", ((Number) Emulator.of(raider, "x")).intValue() != startX
                || Emulator.units(1).indexOf(raider) < 0);

        // Money is read before the level ends, so the check is exact: money after equals money
        // before plus levelBonus.
        int money = Emulator.i("GameState", "money");
        Emulator.defeatEnemies();
        Emulator.waitFor("level finished", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.i("GameState", "overlay") == 36;
            }
        });
        // levelIndex has already moved to 1 while the overlay still shows the finished level.
        assertEquals(1, Emulator.i("GameState", "levelIndex"));
        assertTrue("the finished level's kills stay for its summary", Emulator.i("GameState", "enemyUnitsLost") > 0);
        assertEquals(money + Emulator.i("GameState", "levelBonus"), Emulator.i("GameState", "money"));
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.buildAndFight(10);
        // Setting the headquarters' health to 0 directly ends the game; afterwards its cell's type
        // reads -1.
        Emulator.field(Emulator.building(12).getClass(), "health").setInt(Emulator.building(12), 0);
        Emulator.waitFor("game over", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.i("GameState", "overlay") == 6;
            }
        });
        assertEquals(-1, ((Number) Emulator.of(Emulator.building(12), "type")).intValue());
        // FIRE on the game-over overlay returns to screen 0.
        Emulator.key(Emulator.FIRE);
        assertEquals(0, Emulator.i("GameState", "screen"));
    }

    /**
     * Checks all 25 building cells, skipping any whose type is below 0. range is compared with the
     * squared distance, so dx 3 and dy 4 give 25 and are in range when range is at least 25.
     */
    static boolean inRangeOfABuilding(Object unit) throws Exception {
        for (int cell = 0; cell < 25; cell++) {
            Object b = Emulator.building(cell);
            int dx = ((Number) Emulator.of(b, "x")).intValue() - ((Number) Emulator.of(unit, "x")).intValue();
            int dy = ((Number) Emulator.of(b, "y")).intValue() - ((Number) Emulator.of(unit, "y")).intValue();
            if (((Number) Emulator.of(b, "type")).intValue() >= 0 && dx * dx + dy * dy <= ((Number) Emulator.of(unit, "range")).intValue()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void attackersFromAfarReachTheBaseBuildings() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        Emulator.choose("mainMenu", 0);
        Emulator.untilState(1);
        // Beside the headquarters (cell 12): two power plants, no tower to stop the attackers.
        Emulator.build(3, 2, 1);
        Emulator.build(1, 1, 1);
        // Rocket troopers seek power plants, raiders the nearest building; both from the top right.
        Emulator.call("ScriptRunner", "addUnits", new short[] {1, 300, 33, 21, 5, 5, 4}, Boolean.TRUE);
        Emulator.call("ScriptRunner", "addUnits", new short[] {1, 301, 34, 20, 5, 5, 4}, Boolean.TRUE);
        final List attackers = Emulator.units(1);
        // Each attacker's flag stays set once it has been in range, so a unit that later moves on
        // or dies still passes.
        final boolean[] reached = new boolean[attackers.size()];
        Emulator.waitFor("every attacker within range of a building", new Emulator.Check() {
            public boolean holds() throws Exception {
                boolean all = true;
                for (int i = 0; i < reached.length; i++) {
                    reached[i] |= inRangeOfABuilding(attackers.get(i));
                    all &= reached[i];
                }
                return all;
            }
        });
    }

    static int state(Object effectOrUnit) throws Exception {
        return ((Number) Emulator.of(effectOrUnit, "state")).intValue();
    }

    /** Fires a mortar shell at 0 and updates it every step ms; returns when it landed. */
    static long shellLanding(Object shooter, Object target, int step) throws Exception {
        // After the spawn, the last pool slot in state 1 is taken as the new shell.
        Emulator.call("Effect", "spawn", 2, 0, 0L, shooter, target);
        Object shell = null;
        for (Object effect : (Object[]) Emulator.get("Effect", "effects")) {
            shell = state(effect) == 1 ? effect : shell;
        }
        long t = 0;
        // Advances the clock by step ms until the shell leaves state 1, giving up at 5000 ms, so
        // the landing time comes out rounded up to a multiple of step.
        while (state(shell) == 1 && t < 5000) {
            t += step;
            Emulator.call("Effect", "updateAll", t);
        }
        // 40 ms after landing the blast shows as state 3, and 2000 ms later the slot is back at 0.
        Emulator.call("Effect", "updateAll", t + 40);
        assertEquals("its blast is drawn", 3, state(shell));
        Emulator.call("Effect", "updateAll", t + 2000);
        assertEquals("and ends", 0, state(shell));
        return t;
    }

    /** The campaign's build mode with the game loop held; returns the canvas. */
    static Object heldCampaign() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        Emulator.choose("mainMenu", 0);
        Emulator.untilState(1);
        Object canvas = Emulator.current();
        // hideNotify holds the game loop, and the 100 ms sleep gives it time to stop before the
        // test touches the state.
        Emulator.call(canvas, "hideNotify");
        Thread.sleep(100);
        return canvas;
    }

    /** With the game loop held: a raider team of one at hotspot 3. */
    static Object heldRaider() throws Exception {
        heldCampaign();
        Emulator.call("ScriptRunner", "addUnits", new short[] {1, 300, 33, 20, 1, 1, 3}, Boolean.FALSE);
        return Emulator.units(1).get(0);
    }

    @Test
    public void shellsLandAtOneTimeAtAnyUpdateRateAndShowTheirBlast() throws Exception {
        Object raider = heldRaider();
        long often = shellLanding(raider, Emulator.building(12), 20);
        long seldom = shellLanding(raider, Emulator.building(12), 80);
        // Stepping at 20 ms and at 80 ms must land within 160 ms, two of the coarser steps, so
        // flight time follows elapsed time rather than the number of updates.
        assertTrue(often + " ms and " + seldom + " ms", Math.abs(often - seldom) <= 160);
    }

    @Test
    public void aUnitThatRetreatedHealsAfterItsRest() throws Exception {
        Object raider = heldRaider();
        // 40 damage leaves 10 of 50, which is a fifth, and one update then puts the raider in
        // retreat state 2.
        Emulator.call(raider, "damage", 40);
        Emulator.call(raider, "update", 40);
        assertEquals("a team at a fifth of its strength retreats", 2, state(raider));
        // Setting pathIndex to the last point puts the raider at the end of its path, so the next
        // tick makes it rest.
        Emulator.field(raider.getClass(), "pathIndex").setInt(raider, ((Number) Emulator.of(raider, "pathLength")).intValue() - 1);
        Emulator.call(raider, "tick", 0L, 40, true);
        assertEquals("it rests at the safe point", 3, state(raider));
        // A tick 3000 ms after the rest began ends it: state 0, and health 10 plus a fifth of 50
        // gives 20.
        Emulator.call(raider, "tick", 0L, 3040, true);
        assertEquals(0, state(raider));
        assertEquals("10 of 50 and a fifth healed", 20, Emulator.health(raider));
    }

    @Test
    public void blastsHurtTheTargetSideInRangeAndEmptiedTeamsAreForgotten() throws Exception {
        Object canvas = heldCampaign();
        Emulator.call("ScriptRunner", "addUnits", new short[] {1, 300, 33, 20, 2, 2, 3}, Boolean.FALSE);
        Emulator.call("ScriptRunner", "addUnits", new short[] {1, 301, 34, 20, 1, 1, 4}, Boolean.FALSE);
        final List pair = Emulator.units(1).subList(0, 2);
        Object far = Emulator.units(1).get(2);
        // The spawn time is wall time less the MIDlet's pausedTotal.
        long now = System.currentTimeMillis() - ((Long) Emulator.of(Emulator.get("SDKMIDlet", "instance"), "pausedTotal")).longValue();
        // A kind 3 effect with value 10 goes from the headquarters to the first unit of the pair;
        // the loop resumes only after the spawn.
        Emulator.call("Effect", "spawn", 3, 10, now, Emulator.building(12), pair.get(0));
        Emulator.call(canvas, "showNotify");
        Emulator.waitFor("the rocket to land", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.health(pair.get(0)) < 50;
            }
        });
        assertEquals(40, Emulator.health(pair.get(0)));
        assertEquals("its neighbour is in the blast", 40, Emulator.health(pair.get(1)));
        assertEquals("the far team is not", 50, Emulator.health(far));

        // Byte 33 of script memory reads 2 while the pair lives and 0 once its team is forgotten,
        // which drops groupCounts[1] to 1.
        assertEquals(2, ((byte[]) Emulator.get("ScriptVM", "memory"))[33]);
        for (Object unit : pair) {
            Emulator.field(unit.getClass(), "health").setInt(unit, 0);
        }
        Emulator.waitFor("the team to be forgotten", new Emulator.Check() {
            public boolean holds() throws Exception {
                return ((int[]) Emulator.get("GameState", "groupCounts"))[1] == 1;
            }
        });
        assertEquals(0, ((byte[]) Emulator.get("ScriptVM", "memory"))[33]);
        assertEquals(1, ((int[]) Emulator.get("UnitGroup", "unitCounts"))[1]);
        // Both deaths count as enemy losses, yet score stays 0 because the game is still in build
        // mode.
        assertEquals(2, Emulator.i("GameState", "enemyUnitsLost"));
        assertEquals("kills score only in battle", 0, Emulator.i("GameState", "score"));
        // findTeam returns null for the forgotten team 300.
        assertTrue(Emulator.call("ScriptRunner", "findTeam", (short) 1, (short) 300) == null);
    }
}
