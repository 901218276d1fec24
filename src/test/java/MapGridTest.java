/*
 * Runs MapGrid.findPath on the static grid, where 1 marks open and 0 blocked cells, and reads the
 * path from pathXs and pathYs, goal first. findPath returns the step count, or 0 when there is no
 * path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** A* over the collision grid, as units walk it. */
public class MapGridTest {
    /**
     * The grid is static and shared by all tests, so each test starts from an open 10 by 10 map.
     */
    @Before
    public void openField() {
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                MapGrid.grid[y][x] = 1;
            }
        }
        MapGrid.mapWidth = 10;
        MapGrid.mapHeight = 10;
    }

    @Test
    public void pathGoesAroundAWall() {
        // The wall fills column 5 from row 0 to row 8, so the only way from 2,2 to 8,2 runs
        // through row 9.
        for (int y = 0; y < 9; y++) {
            MapGrid.grid[y][5] = 0;
        }
        int length = MapGrid.findPath(2, 2, 8, 2);
        assertTrue(length > 0);
        assertEquals("the goal comes first", 8, MapGrid.pathXs[0]);
        assertEquals(2, MapGrid.pathYs[0]);
        assertEquals("the start comes last", 2, MapGrid.pathXs[length - 1]);
        for (int i = 0; i < length; i++) {
            assertTrue("no step on the wall", MapGrid.grid[MapGrid.pathYs[i]][MapGrid.pathXs[i]] != 0);
            if (i > 0) {
                assertTrue("steps are neighbours", Math.abs(MapGrid.pathXs[i] - MapGrid.pathXs[i - 1]) <= 1
                        && Math.abs(MapGrid.pathYs[i] - MapGrid.pathYs[i - 1]) <= 1);
            }
        }
    }

    @Test
    public void aSearchTwentyFiveSearchesLaterIsNotMisledByTheFirstOnesCells() {
        MapGrid.findPath(0, 0, 9, 9);
        // These 24 searches sit at 20,20, outside the 10 by 10 map, so the reverse search is the
        // 25th after the first.
        for (int i = 0; i < 24; i++) {
            MapGrid.findPath(20, 20, 20, 20);
        }
        assertTrue(MapGrid.findPath(9, 9, 0, 0) > 0);
        assertEquals(0, MapGrid.pathXs[0]);
        assertEquals(0, MapGrid.pathYs[0]);
    }

    @Test
    public void enclosedGoalHasNoPath() {
        // Rows 5 and 7 and columns 5 and 7, from 5 to 7, ring cell 6,6 with the corners included,
        // so no diagonal step gets in.
        for (int i = 5; i <= 7; i++) {
            MapGrid.grid[5][i] = 0;
            MapGrid.grid[7][i] = 0;
            MapGrid.grid[i][5] = 0;
            MapGrid.grid[i][7] = 0;
        }
        assertEquals(0, MapGrid.findPath(1, 1, 6, 6));
    }
}
