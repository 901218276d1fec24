/*
 * Checks Text placeholder filling. \0 and \1 pick entries by index from the replacement array, so
 * in "\1 beats \0" the second text, Tank, comes first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Placeholders in game texts, as the build dialogs fill them. */
public class TextTest {
    @Test
    public void placeholdersAreReplacedAndTheTextAroundThemKept() {
        assertEquals("Build Tank?", new Text("Build \\0?", 0).substituteOne("Tank").toString());
        Text two = new Text("\\1 beats \\0", 0);
        assertEquals("Tank beats Jeep", two.substitute(new Text[] {Text.fromString("Jeep", 0), Text.fromString("Tank", 0)}).toString());
    }

    @Test
    public void aTemplateFilledOnceCanBeFilledAgain() {
        // substituteOne must leave the template's placeholders intact, since the second call is
        // expected to give "Build Jeep?" rather than the first call's text.
        Text template = new Text("Build \\0?", 0);
        template.substituteOne("Tank");
        assertEquals("Build Jeep?", template.substituteOne("Jeep").toString());
    }
}
