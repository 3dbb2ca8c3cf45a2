package t3.utils.docsview.editors.standalone;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * An editor of one typed value to embed in a form (outside a viewer cell).
 */
public abstract class StandaloneEditor extends Composite {

   public StandaloneEditor(Composite parent) {
      super(parent, SWT.NONE);
   }

   public abstract void setValue(Object value);

   /**
    * The edited value, or null when the input doesn't fit the editor's type.
    */
   public abstract Object getValue();
}
