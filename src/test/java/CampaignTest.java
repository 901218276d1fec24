/*
 * Starts the first campaign level and checks the briefing, the loaded map and the state the
 * mission script leaves at build mode, then draws a tile with a high module index. The second test
 * checks that a partly read map resource leaves the next entry's bytes unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A campaign level loads its map and its mission script drives it into build mode. */
public class CampaignTest {
    @Test
    public void campaignLevelRunsItsScriptIntoBuildMode() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        Emulator.choose("mainMenu", 0);
        // Mode 3 is the briefing, which shows before untilState would answer it with fire.
        Emulator.waitFor("the briefing", new Emulator.Check() {
            public boolean holds() throws Exception {
                return Emulator.i("GameState", "gameMode") == 3;
            }
        });
        assertEquals(2, Emulator.i("GameState", "screen"));
        // 480 pixels across 30 grid columns gives 16 pixels per column.
        assertEquals(480, Emulator.i("Viewport", "mapPixelWidth"));
        assertEquals("paths can be found on the whole map", 30, Emulator.i("MapGrid", "mapWidth"));
        assertNotNull(Emulator.get("Viewport", "tileSheet"));
        assertEquals(8, Emulator.i("Viewport", "hotspotCount"));
        Object briefing = Emulator.get("GameState", "messageScroller");
        String text = Emulator.of(briefing, "text").toString();
        short[] lines = (short[]) Emulator.of(briefing, "lineOffsets");
        // lineOffsets[0] holds the line count and lineOffsets[l] the start of line l, so the
        // character before each later start must be a space: a line starting at 20 needs a space
        // at 19.
        for (int l = 2; l <= lines[0]; l++) {
            assertEquals("line " + l + " starts a word", ' ', text.charAt(lines[l] - 1));
        }

        Emulator.untilState(1);
        assertEquals("the headquarters stands on cell 2,2", 0, ((Number) Emulator.of(Emulator.building(12), "type")).intValue());
        assertEquals(1000, Emulator.i("GameState", "money"));
        assertEquals(128, Emulator.i("GameState", "baseX"));
        assertEquals(1 << 1 | 1 << 3, Emulator.i("GameState", "requiredMask"));
        assertTrue((Emulator.i("GameState", "availableMask") & 1 << 10) != 0);
        assertEquals(0, ((byte[]) Emulator.get("ScriptVM", "memory"))[23]);

        // A map may use any of the up to 255 tile modules that the module count allows.
        Emulator.call(Emulator.current(), "hideNotify");
        Thread.sleep(100);
        // The tile byte 150 is -106 as a signed Java byte, so drawTiles must read it unsigned to
        // land inside the 200-entry module tables.
        Emulator.set("Viewport", "moduleSrcX", new short[200]);
        Emulator.set("Viewport", "moduleSrcY", new short[200]);
        ((byte[][]) Emulator.get("Viewport", "tileIndexMap"))[0][0] = (byte) 150;
        Emulator.call("Viewport", "drawTiles", new short[] {0, 0, 24, 24, 0, 0});
    }

    @Test
    public void aMapLoaderLeftPartReadDoesNotShiftTheNextResource() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        // Entry 13 is read whole, then entry 12 is opened and only two bytes are taken from it,
        // and a second read of entry 13 must match the first.
        Emulator.call("ResourceLoader", "closeCurrent");
        Object collision = Emulator.call("ResourceLoader", "readEntryBytes", 13);
        Object tiles = Emulator.type("ResourceLoader").getConstructor(int.class).newInstance(12);
        Emulator.call(tiles, "readByte");
        Emulator.call(tiles, "readUnsignedByte");
        assertArrayEquals((byte[]) collision, (byte[]) Emulator.call("ResourceLoader", "readEntryBytes", 13));
    }
}
