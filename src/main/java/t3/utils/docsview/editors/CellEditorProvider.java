package t3.utils.docsview.editors;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

import t3.utils.docsview.editors.standalone.StandaloneEditor;
import t3.utils.document.FieldType;

/**
 * Supplies the editors for each FieldType: in-cell editors for the documents view, standalone
 * editors to embed in forms, and dialog editors. A type without an editor of the asked kind gives
 * null.
 */
public abstract class CellEditorProvider {

   public abstract CellEditor createCellEditor(FieldType fieldType, Composite parent);

   public abstract StandaloneEditor createStandaloneEditor(FieldType fieldType, Composite parent);

   public abstract DialogEditor<?> createDialogEditor(FieldType fieldType, Shell shell);

   public abstract StandaloneEditor createStandaloneTextEditor(Composite parent);
}
