/*
 * Calls DialogScreen.wrapText, which splits text into pages of at most a given number of lines
 * with each line within a pixel width, in an emulator started once for the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The activation dialog's text paging. */
public class DialogTextTest {
    @BeforeClass
    public static void device() throws Exception {
        Emulator.start("src/main/jad/game.jad");
    }

    static String[][] pages(String text, int width, int lines) throws Exception {
        return (String[][]) Emulator.call("DialogScreen", "wrapText", text, width, lines);
    }

    @Test
    public void slashNEndsTheLineAndItsPage() throws Exception {
        // The two characters / and n, not a newline, end "one" and put "two" on a new page.
        String[][] pages = pages("one/ntwo", 200, 5);
        assertEquals(2, pages.length);
        assertEquals("one", pages[0][0]);
        assertEquals("two", pages[1][0]);
    }

    @Test
    public void longTextWrapsToTheWidthAndPagesHoldTheLineCount() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 30; i++) {
            text.append("activate ");
        }
        String[][] pages = pages(text.toString(), 100, 3);
        StringBuffer joined = new StringBuffer();
        // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size, and the
        // line widths are measured in this font.
        Font font = Font.getFont(0, 0, 8);
        for (int p = 0; p < pages.length; p++) {
            assertTrue(pages[p].length <= 3);
            assertTrue("only the last page may be short", p == pages.length - 1 || pages[p].length == 3);
            for (int l = 0; l < pages[p].length; l++) {
                assertTrue(font.stringWidth(pages[p][l]) <= 100);
                joined.append(pages[p][l]);
            }
        }
        assertTrue(pages.length > 1);
        // Lines keep their spaces, so joining them gives the input back; empty text gives no pages
        // at all.
        assertEquals("nothing is lost", text.toString(), joined.toString());
        assertEquals(0, pages("", 100, 3).length);
    }
}
