/*
 * Dialog that edits a java.util.regex.Pattern: a one-line text for its source and one checkbox per
 * offered flag. setContent stores the starting Pattern, and createDialogArea copies it into the
 * widgets while open() builds them, so setContent must come first. OK rebuilds the flags from the
 * checkboxes and compiles the text with them; if that fails an error is shown and the dialog stays
 * open. getContent returns the compiled Pattern, or the starting one after Cancel, and the cell
 * editor displays patterns through toSlashForm.
 */
package t3.utils.docsview.editors;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bson.BSON;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.DBValueConverter;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

/**
 * Edits a regular expression: its pattern text and the options i, m, s and x. OK refuses a
 * pattern that doesn't compile.
 */
public class DialogEditorPattern extends DialogEditor<Pattern> {

   /**
    * FLAGS and FLAG_LABELS are parallel: index i pairs a flag bit with its checkbox label, so both
    * arrays must keep the same length and order.
    */
   private static final int[] FLAGS = { Pattern.CASE_INSENSITIVE, Pattern.MULTILINE, Pattern.DOTALL, Pattern.COMMENTS };
   private static final String[] FLAG_LABELS = { "Case insensitive (i)", "Multiline anchors (m)", "Dot matches newline (s)",
         "Extended, ignore whitespace (x)" };

   private Text textPattern;
   private final Button[] flagButtons = new Button[FLAGS.length];

   /** Original value. */
   private Pattern originalPattern = Pattern.compile("");
   /** New value, null until OK succeeds. */
   private Pattern newPattern;

   public DialogEditorPattern(Shell parentShell, DBValueConverter dbValueConverter) {
      super(parentShell, dbValueConverter);
   }

   /**
    * The shell form of a pattern, e.g. /^a.c$/i.
    */
   public static String toSlashForm(Pattern pattern) {
      return "/" + pattern.pattern() + "/" + BSON.regexFlags(pattern.flags());
   }

   @Override
   protected void configureShell(Shell newShell) {
      super.configureShell(newShell);
      newShell.setText("Editor: Regular Expression");
   }

   @Override
   protected boolean isResizable() {
      return true;
   }

   @Override
   protected Control createDialogArea(Composite parent) {
      Composite container = (Composite) super.createDialogArea(parent);
      container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());

      Label lblPattern = new Label(container, SWT.NONE);
      lblPattern.setText("Pattern:");
      textPattern = new Text(container, SWT.BORDER);
      textPattern.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).hint(450, SWT.DEFAULT).grab(true, false).create());
      textPattern.setText(originalPattern.pattern());

      Label lblOptions = new Label(container, SWT.NONE);
      lblOptions.setText("Options:");
      for (int i = 0; i < FLAGS.length; i++) {
         flagButtons[i] = new Button(container, SWT.CHECK);
         flagButtons[i].setText(FLAG_LABELS[i]);
         // Each checkbox starts checked when its bit is set in the starting pattern's flags.
         flagButtons[i].setSelection((originalPattern.flags() & FLAGS[i]) != 0);
      }
      return container;
   }

   @Override
   public void setContent(Object content) {
      // Anything that isn't a Pattern, null included, is ignored and the empty default pattern
      // stays.
      if (content instanceof Pattern) {
         originalPattern = (Pattern) content;
      }
   }

   @Override
   public Pattern getContent() {
      return null == newPattern ? originalPattern : newPattern;
   }

   @Override
   protected void okPressed() {
      // Flags the dialog doesn't offer are kept as they were.
      int flags = originalPattern.flags();
      for (int i = 0; i < FLAGS.length; i++) {
         // Example: starting flags CASE_INSENSITIVE | UNICODE_CASE with only the i box cleared
         // give UNICODE_CASE alone, since each offered bit is set or cleared from its own box.
         flags = flagButtons[i].getSelection() ? flags | FLAGS[i] : flags & ~FLAGS[i];
      }
      try {
         newPattern = Pattern.compile(textPattern.getText(), flags);
      } catch (PatternSyntaxException ex) {
         // Returning before super.okPressed keeps the dialog open with the typed text, and
         // newPattern is not assigned.
         MessageDialog.openError(getShell(), "Invalid pattern", "The pattern is not a valid regular expression:\n\n" + ex.getDescription());
         textPattern.setFocus();
         return;
      }
      super.okPressed();
   }
}
