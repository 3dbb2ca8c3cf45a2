package t3.utils.mongodb.javascript.formatter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class MongoShellExecutionFormatterTest {

    @Test
    void formatsShellCodeForExecution() {
        String script = "function add(a, b) { return a + b }\n"
                + "var n = 0\n"
                + "if (n > 1) n++; else { n = add(n, 2) }\n"
                + "for (var i = 0; i < 3; i++) print(i)\n"
                + "var doc = {name: \"x\", tags: [1, 2], nested: {a: -1}}\n"
                + "db.c.insert(doc)";
        assertEquals("function add(a, b) {\n  return a + b;\n}\n"
                + "var n = 0;\n"
                + "if (n > 1) {\n  n++;\n} else {\n  n = add(n, 2);\n}\n"
                + "for (var i = 0; i < 3; i++) {\n  print(i);\n}\n"
                + "var doc = {\n  name: \"x\",\n  tags: [1, 2],\n  nested: {\n    a: -1\n  }\n};\n"
                + "db.c.insert(doc);\n",
                MongoShellExecutionFormatter.format(script));
    }

    @Test
    void keepsLineBreakRulesAndRegularExpressions() {
        // A line break ends a return and comes before a prefix ++; a slash after a name divides.
        assertEquals("function f() {\n  return;\n  1;\n}\nx;\n++y;\nz = a / b / c;\nr = /[/]x\\//g.test(z);\n",
                MongoShellExecutionFormatter.format("function f() { return\n1 }\nx\n++y\nz = a / b / c\nr = /[/]x\\//g.test(z)"));
    }

    @Test
    void keepsCatchAndFinallyOnTheClosingBraceLine() {
        // The shell runs "try {...}" alone as soon as its brackets balance.
        assertEquals("function f() {\n  try {\n    g();\n  } catch (e) {\n    print(e);\n  } finally {\n    h();\n  }\n}\n",
                MongoShellExecutionFormatter.format("function f() { try { g() } catch (e) { print(e) } finally { h() } }"));
    }

    @Test
    void refusesCodeWithSyntaxErrors() {
        assertThrows(RuntimeException.class, () -> MongoShellExecutionFormatter.format("db.c.find(1 2)"));
        // Recovery leaves no error node where the brace is missing or the operand is absent.
        assertThrows(RuntimeException.class, () -> MongoShellExecutionFormatter.format("db.c.find({a: 1)"));
        assertThrows(RuntimeException.class, () -> MongoShellExecutionFormatter.format("x = ;"));
    }
}
