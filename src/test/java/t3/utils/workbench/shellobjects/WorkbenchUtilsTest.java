/*
 * Round-trips a Nashorn object through WorkbenchUtils. convert turns it into a DBObject tree: the
 * array becomes a BasicDBList, the Date a java.util.Date and the nested object a BasicDBObject.
 * emit turns it back into a script value, which is checked inside the engine. convert refuses a
 * value of a type that is not allowed, naming the parameter, and lets null through.
 */
package t3.utils.workbench.shellobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.Set;

import javax.script.Invocable;
import javax.script.ScriptEngine;

import org.junit.jupiter.api.Test;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

class WorkbenchUtilsTest {

    private final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
    private final Invocable invocable = (Invocable) engine;

    @Test
    void convertsEmitsAndChecksValues() throws Exception {
        Object scriptObject = engine.eval("({a: 1, b: [2.5, 'x'], d: new Date(0), s: {t: true}})");
        assertTrue(WorkbenchUtils.isJavaScriptObject(scriptObject, invocable));

        Object converted = WorkbenchUtils.convert(scriptObject, "query", Set.of(DBObject.class), invocable);
        BasicDBObject expected = new BasicDBObject("a", 1)
                .append("b", new BasicDBList() {{ add(2.5); add("x"); }})
                .append("d", new Date(0))
                .append("s", new BasicDBObject("t", true));
        assertEquals(expected, converted);
        assertFalse(WorkbenchUtils.isJavaScriptObject(converted, invocable));

        engine.put("emitted", WorkbenchUtils.emit(converted, "findOne", invocable));
        // Evaluated in the engine, so each field is checked as a script sees it, with strict ===
        // equality and the Date's getTime.
        assertEquals(true, engine.eval("emitted.a === 1 && emitted.b[1] === 'x' && emitted.d.getTime() === 0 && emitted.s.t"));

        // A string where only Number is allowed must be refused, with the parameter name quoted in
        // the message.
        IllegalArgumentException ex = assertThrows(IllegalArgumentException.class,
                () -> WorkbenchUtils.convert("x", "limit", Set.of(Number.class), invocable));
        assertTrue(ex.getMessage().contains("'limit'"));
        assertEquals(null, WorkbenchUtils.convert(null, "limit", Set.of(Number.class), invocable));
    }
}
