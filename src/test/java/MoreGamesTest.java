/*
 * Checks the more-games screen built from JAD properties: browsing products, opening one and
 * sending its buy link to the platform, the MIDlet opening a single link itself, and unknown
 * products being dropped. Platform requests reach the test as MicroEmulator messages. A static
 * listener collects their texts into a shared vector, which each test clears after start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The more-games menu from the JAD, and the MIDlet's own more-games link. */
public class MoreGamesTest {
    static final Vector requests = new Vector();

    static {
        // The listener is registered once for the class and keeps getting messages from every
        // later emulator start.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.addElement(text);
            }
        });
    }

    static void waitForRequest() throws Exception {
        Emulator.waitFor("a platform request", new Emulator.Check() {
            public boolean holds() {
                return !requests.isEmpty();
            }
        });
    }

    @Test
    public void productMenuSwitchesProductsAndHandsTheBuyLinkOn() throws Exception {
        Emulator.startToMenu("src/main/jad/game.jad");
        requests.removeAllElements();
        Emulator.choose("mainMenu", 4);
        assertEquals(4, Emulator.i("GameState", "screen"));
        Object menu = Emulator.get("GameState", "moreGames");
        // Item 9 of the labels is the menu heading.
        assertEquals("MORE GAMES", ((Object[]) Emulator.of(menu, "labels"))[9].toString());
        assertEquals(0, ((Number) Emulator.of(menu, "productId")).intValue());
        // Down from product 0 moves to the LOG entry, whose product id is -1; up returns to the
        // first product.
        Emulator.key(Emulator.DOWN);
        assertEquals("the LOG entry", -1, ((Number) Emulator.of(menu, "productId")).intValue());
        Emulator.key(Emulator.UP);
        assertEquals("Tank Battle", Emulator.of(menu, "titleText").toString());

        // Fire opens the product (state 1), and the right soft key then issues the buy request.
        Emulator.key(Emulator.FIRE);
        assertEquals(1, ((Number) Emulator.of(menu, "state")).intValue());
        Emulator.key(Emulator.RIGHT_SOFT);
        waitForRequest();
        assertTrue(requests.elementAt(0).toString().endsWith("http://localhost:8080/buy/tanks"));

        // Two left soft presses back out of the product and the menu to screen 0.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(0, Emulator.i("GameState", "screen"));
    }

    @Test
    public void withOnlyMoreGamesImplTheMidletOpensItsLink() throws Exception {
        Emulator.startToMenu("src/test/resources/more-games-static.jad");
        requests.removeAllElements();
        Emulator.choose("mainMenu", 4);
        waitForRequest();
        // The link must appear in the message text, after its start rather than at index 0.
        assertTrue(requests.elementAt(0).toString().indexOf("http://") > 0);
        assertEquals("the menu stays", 0, Emulator.i("GameState", "screen"));
    }

    @Test
    public void unknownProductsInTheJadAreLeftOut() throws Exception {
        Emulator.startToMenu("src/test/resources/more-games-unknown.jad");
        Object menu = Emulator.get("GameState", "moreGames");
        assertEquals(1, ((Number) Emulator.of(menu, "menuType")).intValue());
        // The unknown products leave no index; the first product keeps a category link but has no
        // buy link.
        assertArrayEquals(new int[] {0, -1}, (int[]) Emulator.of(menu, "productIndexes"));
        String[] categories = (String[]) Emulator.of(menu, "catUris");
        assertEquals("http://localhost:8080/cat/tanks", categories[0]);
        assertNull(((String[]) Emulator.of(menu, "buyUris"))[0]);
    }
}
