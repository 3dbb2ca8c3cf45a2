/*
 * Drives the int and date cell editors through their Text controls on one shell, checking
 * isValueValid and getValue after each text typed.
 */
package t3.utils.docsview.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * In-cell editing (under a display): typed text that doesn't fit the type leaves the editor's
 * value invalid, so the viewer doesn't save it and the cell keeps its old value.
 */
class CellEditorTextTest {

   /**
    * Cell editors need a parent; all tests share this shell, which is created once before them and
    * disposed after them.
    */
   private static Shell shell;

   @BeforeAll
   static void openShell() {
      shell = new Shell(Display.getDefault());
   }

   @AfterAll
   static void closeShell() {
      shell.dispose();
   }

   /**
    * Sets the control's text directly, as typing would, without going through setValue.
    */
   private static void type(CellEditor editor, String text) {
      ((Text) editor.getControl()).setText(text);
   }

   @Test
   void textThatDoesNotFitTheTypeIsNotSaved() {
      CellEditor intEditor = new CellEditorNumberInt(shell);
      // setValue both marks the value valid and shows it as text.
      intEditor.setValue(5);
      assertTrue(intEditor.isValueValid());
      assertEquals("5", ((Text) intEditor.getControl()).getText());
      // 5000000000 is past the int maximum 2147483647, so the value becomes invalid and getValue
      // gives null rather than a cut-down number.
      type(intEditor, "5000000000");
      assertFalse(intEditor.isValueValid());
      assertNull(intEditor.getValue());
      // A fitting text makes the editor valid again and yields an Integer.
      type(intEditor, "12");
      assertTrue(intEditor.isValueValid());
      assertEquals(12, intEditor.getValue());

      CellEditor dateEditor = new CellEditorDate(shell);
      dateEditor.setValue(new Date(0));
      // An ISO instant one second after the epoch gives Date(1000).
      type(dateEditor, "1970-01-01T00:00:01Z");
      assertEquals(new Date(1000), dateEditor.getValue());
      // A day/month/year text is not accepted.
      type(dateEditor, "31/12/1970");
      assertFalse(dateEditor.isValueValid());
   }
}
