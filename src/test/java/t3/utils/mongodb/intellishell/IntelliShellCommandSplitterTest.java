/*
 * Checks how IntelliShellCommandSplitter cuts shell text into command spans by reading each
 * returned start and end offset back out of the input.
 */
package t3.utils.mongodb.intellishell;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class IntelliShellCommandSplitterTest {

    private static List<String> spanTexts(String text) {
        return IntelliShellCommandSplitter.getCommandSpans(text).stream()
                .map(span -> text.substring(span.getStartOffset(), span.getEndOffset()))
                .collect(Collectors.toList());
    }

    /**
     * The indentation before db.b.count() lies outside its span, and the object literal spread
     * over two lines stays one command.
     */
    @Test
    void findsEachCommandSpan() {
        // Lone semicolons join the command before them; a special command takes the rest of its line.
        assertEquals(List.of("db.a.find();;", "use foo", "var x = {a: 1,\n  b: 2}", "db.b.count()"),
                spanTexts("db.a.find();;\nuse foo\nvar x = {a: 1,\n  b: 2}\n  db.b.count()"));
        assertEquals(List.of("show dbs; db.c.find()", "x = 1"), spanTexts("show dbs; db.c.find()\nx = 1"));
        // Empty text yields no spans at all.
        assertEquals(List.of(), spanTexts(""));
    }
}
