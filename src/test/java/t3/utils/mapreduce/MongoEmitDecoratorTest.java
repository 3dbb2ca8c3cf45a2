/*
 * Checks that the emit decorator puts the start text right after a map function's opening brace,
 * and the end text before its top-level early return and before its final closing brace.
 */
package t3.utils.mapreduce;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MongoEmitDecoratorTest {

    @Test
    void decoratesAMapFunction() {
        // The early return has no braces, so the decorator must wrap it in a block for E(); to run
        // before it.
        String map = "function() {\n  if (!this.k) return;\n  this.tags.forEach(function(t) { return t; });\n  emit(this.k, 1);\n}";
        // The nested function's return is left alone.
        assertEquals("function() {\n  S();if (!this.k) { E(); return; }\n  this.tags.forEach(function(t) { return t; });\n  emit(this.k, 1);E();\n}",
                MongoEmitDecorator.decorate(map, "S();", "E();"));
    }
}
