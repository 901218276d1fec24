/*
 * Drives one campaign level through build mode: places a defence tower and a power plant, trains a
 * unit, meets the refusals for missing buildings, an unsellable plant and short money, sells the
 * tower and then loses the trained team. Emulator.build moves the cursor, opens the plan with
 * fire, steps down to the item and confirms with two more presses. Each key waits for game-loop
 * frames, so the checks read settled static state through reflection. The second test calls the
 * plan builder on GameState directly and starts no emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Building, power, training, selling and the refusals in build mode. */
public class BuildModeTest {
    /**
     * Cell indexes in these tests follow row*5+col: cell 1,1 is 6, cell 2,2 is 12 and cell 3,2 is
     * 13.
     */
    static int state(int cell) throws Exception {
        return ((Number) Emulator.of(Emulator.building(cell), "state")).intValue();
    }

    static String dialogText() throws Exception {
        return Emulator.of(Emulator.get("GameState", "dialogScroller"), "text").toString();
    }

    @Test
    public void buildTrainSellAndRefuse() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        Emulator.choose("mainMenu", 0);
        Emulator.untilState(1);

        Emulator.build(1, 1, 3);
        assertEquals(600, Emulator.i("GameState", "money"));
        assertEquals(3, ((Number) Emulator.of(Emulator.building(6), "type")).intValue());
        assertEquals("under construction", 3, state(6));
        // The wait ends at the first change from 3, which is 2 here because no plant exists yet.
        Emulator.waitFor("the tower to be built", new Emulator.Check() {
            public boolean holds() throws Exception {
                return state(6) != 3;
            }
        });
        assertEquals("no power plant: the tower is unpowered", 2, state(6));

        // With only the tower standing, starting the battle opens a refusal dialog (mode 4), and
        // fire closes it before building goes on.
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(4, Emulator.i("GameState", "gameMode"));
        assertTrue(dialogText().startsWith("The required buildings"));
        Emulator.key(Emulator.FIRE);

        Emulator.build(3, 2, 1);
        Emulator.waitFor("power", new Emulator.Check() {
            public boolean holds() throws Exception {
                return state(13) == 1 && state(6) == 1;
            }
        });
        // The plant takes the money from 600 to 300.
        assertEquals(300, Emulator.i("GameState", "money"));

        Emulator.key(Emulator.FIRE);
        assertTrue("power plants cannot be sold", dialogText().startsWith("This building"));
        Emulator.key(Emulator.FIRE);

        // Item 10 costs 100 (300 to 200) and adds one soldier to side 0.
        Emulator.build(4, 4, 10);
        assertEquals(200, Emulator.i("GameState", "money"));
        assertEquals(1, Emulator.units(0).size());
        assertEquals(1, ((byte[]) Emulator.get("ScriptVM", "memory"))[40]);

        // Item 15 is refused with only 200 left, so no unit is added.
        Emulator.build(4, 4, 15);
        assertTrue(dialogText().startsWith("Not enough money"));
        Emulator.key(Emulator.FIRE);
        assertEquals(1, Emulator.units(0).size());

        Emulator.moveTo(1, 1);
        Emulator.key(Emulator.FIRE);
        assertTrue(dialogText().startsWith("Sell Defence tower for 200"));
        Emulator.key(Emulator.FIRE);
        assertEquals(400, Emulator.i("GameState", "money"));
        assertEquals(-1, ((Number) Emulator.of(Emulator.building(6), "type")).intValue());
        // The shift binds tighter than the &, so this tests bit 3 (value 8), the tower's type.
        assertEquals("the tower is gone from the built mask", 0, Emulator.i("GameState", "builtMask") & 1 << 3);

        Object soldier = Emulator.units(0).get(0);
        Emulator.field(soldier.getClass(), "health").setInt(soldier, 0);
        Emulator.waitFor("the team to be lost", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.units(0).isEmpty();
            }
        });
        Emulator.untilState(1);
        for (int n = 0; n < 2; n++) {
            Emulator.key(Emulator.LEFT_SOFT);
            Emulator.key(Emulator.FIRE);
        }
        // Counting the single lost team off once takes the count from 1 to 0, even after the
        // repeated soft-key and fire presses.
        assertEquals("the lost team is counted off once", 0, Emulator.i("GameState", "playerGroupCount"));
    }

    @Test
    public void planOffersOnlyAvailableItemsThatAreNotBlocked() {
        // Bits 1, 3, 10 and 15 are offered and 3 is blocked, so the plan is 1, 10, 15; with
        // skipUnitList set only item 1 remains.
        GameState.availableMask = 1 << 1 | 1 << 3 | 1 << 10 | 1 << 15;
        GameState.blockedMask = 1 << 3;
        GameState.makeBuildPlan();
        assertEquals(3, GameState.buildPlanCount);
        assertArrayEquals(new byte[] {1, 10, 15}, java.util.Arrays.copyOf(GameState.buildPlan, 3));
        GameState.skipUnitList = true;
        GameState.makeBuildPlan();
        assertEquals("units are left out", 1, GameState.buildPlanCount);
    }
}
