/*
 * Checks that JSFunctionExpression parses source text, tells whether it is a single function
 * expression, and exposes its name, its parameter names and its error messages.
 */
package t3.utils.mongodb.javascript.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class JSFunctionExpressionTest {

    @Test
    void describesAFunction() {
        JSFunctionExpression f = new JSFunctionExpression("function f(a, b) { return a + b; }");
        assertTrue(f.isValid());
        assertEquals("f", f.getEmbeddedFuncName());
        assertEquals(Arrays.asList("a", "b"), f.getArgumentList());
        assertEquals(Collections.emptyList(), f.getErrors());
    }

    @Test
    void keepsTheOuterFunctionOfAnAnonymousOne() {
        // The inner anonymous function is ignored: the name and arguments come from the outer
        // function, whose name is the empty string.
        JSFunctionExpression f = new JSFunctionExpression("function(k, vs) { return vs.map(function(v) { return v; }); }");
        assertTrue(f.isValid());
        assertEquals("", f.getEmbeddedFuncName());
        assertEquals(Arrays.asList("k", "vs"), f.getArgumentList());
    }

    @Test
    void reportsBrokenCode() {
        JSFunctionExpression broken = new JSFunctionExpression("function f(a, b { return a; }");
        assertFalse(broken.isValid());
        // Character 16 is the zero-based index of the "{" where the closing parenthesis was
        // expected.
        assertEquals(Collections.singletonList("syntax error on line 1 near character 16: <missing ')'>"), broken.getErrors());

        JSFunctionExpression notAFunction = new JSFunctionExpression("a + 1");
        // Text that parses but is not a function gets its own message instead of a syntax error.
        assertFalse(notAFunction.isValid());
        assertEquals(Collections.singletonList("Not a function expression"), notAFunction.getErrors());
    }
}
