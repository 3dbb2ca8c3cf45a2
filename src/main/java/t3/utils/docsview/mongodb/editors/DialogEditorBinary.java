/*
 * Modal dialog that edits a BSON Binary. A combo selects the subtype, and below it an in-place
 * editor chosen for that subtype edits the bytes. setContent must be called before the dialog area
 * is built, because createDialogArea reads originalBinaryValue to preselect the type and fill the
 * editor. Changing to a different subtype disposes the active editor and builds a new one from the
 * original data, so edits made in the old editor are not carried over. okPressed builds
 * newBinaryValue from the active editor. After each editor swap, UpdateLayout resizes the shell
 * but keeps any larger size the user chose.
 */
package t3.utils.docsview.mongodb.editors;

import com.google.common.io.BaseEncoding;

import org.bson.types.Binary;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

import t3.utils.DBValueConverter;
import t3.utils.docsview.editors.DialogEditor;
import t3.utils.docsview.mongodb.editors.inplace.ComplexInPlaceBinaryEditor;
import t3.utils.docsview.mongodb.editors.inplace.InPlaceBinaryEditor;
import t3.utils.docsview.mongodb.editors.inplace.InstructionInPlaceBinaryEditor;
import t3.utils.docsview.mongodb.editors.inplace.SimpleInPlaceBinaryEditor;
import t3.utils.document.BinaryTypeId;
import t3.utils.gui.AutoCompleteExtension;
import t3.utils.gui.ComboAdapter;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class DialogEditorBinary extends DialogEditor<Binary> {

   Combo comboType;
   /**
    * Combo text saved on focus gain or on an accepted list selection. focusLost restores it when
    * the typed text was not accepted.
    */
   String comboTypeCachedInput;
   /**
    * Cleared by any key press and set by a list selection or by Enter, so text that is typed and
    * then left without Enter is reverted.
    */
   boolean comboTypeInputAccepted;

   Composite inPlaceEditorHolder;
   /**
    * Set by the shell's resize listener. UpdateLayout saves and restores this flag so that its own
    * setSize does not count as a resize by the user.
    */
   private boolean userControlsSize;

   /**
    * The subtype reported by this editor is the one written into the Binary on OK.
    */
   InPlaceBinaryEditor activeInPlaceEditor;

   /** Original value. */
   Binary originalBinaryValue;
   /** New value, null if unchanged. */
   Binary newBinaryValue;

   public DialogEditorBinary(Shell parentShell, DBValueConverter dbValueConverter) {
      super(parentShell, dbValueConverter);
   }

   @Override
   protected void configureShell(Shell newShell) {
      super.configureShell(newShell);
      newShell.setText("Editor: Binary");
   }

   @Override
   protected boolean isResizable() {
      return true;
   }

   @Override
   public void create() {
      // UpdateLayout runs before the resize listener is added, so the first automatic sizing is
      // not taken as a user resize.
      super.create();
      // Size the window to fit its content
      UpdateLayout();
      getShell().addListener(SWT.Resize, new Listener() {

         @Override
         public void handleEvent(Event event) {
            userControlsSize = true;
         }
      });
   }

   @Override
   protected Control createDialogArea(Composite parent) {

      // extract type id
      byte originalTypeId = 0;
      if (null != originalBinaryValue) {
         originalTypeId = originalBinaryValue.getType();
      }

      // Setup
      Composite container = (Composite) super.createDialogArea(parent);
      container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).hint(500, SWT.DEFAULT).grab(true, true).create());
      container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10, 10).margins(10, 10).create());

      // Prevent the RETURN key from being handled by the window unless CTRL is held.
      container.addTraverseListener(new TraverseListener() {
         @Override
         public void keyTraversed(TraverseEvent e) {
            if (SWT.TRAVERSE_RETURN == e.detail
                  && (e.stateMask & SWT.CTRL) == 0) {
               e.doit = false;
            }
         }
      });

      // #### Type Label ####
      Label lblType = new Label(container, SWT.NONE);
      lblType.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
      lblType.setText("Type:");

      // ### Combo ####
      comboType = new Combo(container, SWT.DROP_DOWN);
      comboType.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

      // Fill the combobox
      boolean typeSelected = false;
      // Each known id gets an item plus a two-way mapping in the widget data. "index:N" gives the
      // type byte, and "typeid:U" gives the item index, where U is the unsigned value. For
      // example, the byte (byte)0x80 is stored under "typeid:128", which matches the unsigned ids
      // that handleComboEnter looks up.
      for (byte t : BinaryTypeId.KNOWNTYPEIDS) {
         int currentIndex = comboType.getItemCount();
         comboType.add(BinaryTypeId.getLongDesc(t));
         comboType.setData("index:" + currentIndex, t);
         comboType.setData("typeid:" + (t & 0xFF), currentIndex);
         if (t == originalTypeId) {
            comboType.select(currentIndex);
            typeSelected = true;
         }
      }
      // An unknown subtype is shown as two hex digits. Formatter treats a negative byte as
      // unsigned, so (byte)-1 shows as "0xFF". This is the same form that handleComboEnter parses.
      if (!typeSelected) {
         comboType.setText(String.format("0x%02X", originalTypeId));
      }

      new AutoCompleteExtension(comboType, new ComboAdapter(), comboType.getItems());

      comboType.addSelectionListener(new SelectionAdapter() {

         @Override
         public void widgetSelected(SelectionEvent e) {
            // Maps the selected item back to its type byte and widens it to 0..255 before choosing
            // the editor.
            int type = (Byte) comboType.getData("index:" + comboType.getSelectionIndex()) & 0xFF;
            createInPlaceEditor(type);
            comboTypeCachedInput = comboType.getText();
            comboTypeInputAccepted = true;
         }

         @Override
         public void widgetDefaultSelected(SelectionEvent e) {
            handleComboEnter();
            comboTypeInputAccepted = true;
            // Moving focus away fires focusLost, but the input was just accepted, so the text is
            // kept rather than reverted.
            comboType.traverse(SWT.TRAVERSE_TAB_NEXT);
         }
      });
      comboType.addKeyListener(new KeyAdapter() {

         @Override
         public void keyPressed(KeyEvent e) {
            comboTypeInputAccepted = false;
            super.keyPressed(e);
         }
      });
      comboType.addFocusListener(new FocusAdapter() {

         @Override
         public void focusGained(FocusEvent e) {
            comboTypeCachedInput = comboType.getText();
         }

         @Override
         public void focusLost(FocusEvent e) {
            if (!comboTypeInputAccepted) {
               comboType.setText(comboTypeCachedInput);
            }
         }
      });

      Label lblData = new Label(container, SWT.NONE);
      lblData.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
      lblData.setText("Data:");

      inPlaceEditorHolder = new Composite(container, SWT.NONE);
      inPlaceEditorHolder.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
      inPlaceEditorHolder.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).margins(0, 0).create());

      createInPlaceEditor((originalTypeId & 0xFF));

      return container;
   }

   /**
    * Resolves the type id in three steps. A selected list item wins; otherwise the text must be
    * "0x" followed by hex digits that Guava base16 decodes. For example, "0x1f" becomes "1F", then
    * byte 0x1F, then id 31. Any other text leaves -1, which gives the instruction editor and a
    * disabled OK button.
    */
   protected void handleComboEnter() {
      String input = comboType.getText();
      int typeId = -1;
      if (-1 != comboType.getSelectionIndex()) {
         typeId = (Byte) comboType.getData("index:" + comboType.getSelectionIndex()) & 0xFF;
      } else if (input.startsWith("0x")) {
         input = input.substring(2);
         if (0 < input.length() && input.length() < 3) {
            try {
               byte[] inputBytes = BaseEncoding.base16().decode(input.toUpperCase());
               typeId = (inputBytes[0] & 0xFF);
            } catch (IllegalArgumentException e) {
               /* Ignore */
            }
         }
      }
      // When the parsed id is a known type, its item is selected so the description is shown
      // instead of the raw hex.
      Integer index = (Integer) comboType.getData("typeid:" + typeId);
      if (null != index) {
         comboType.select(index);
      }
      createInPlaceEditor(typeId);
   }

   /**
    * Returns early when the active editor already handles typeId, so edits in progress survive
    * reselecting the same type. Otherwise it disposes the old editor and builds a new one, filled
    * from the original data. Subtypes 3, 4 and 5 get the simple editor, every other id gets the
    * complex one, and -1 gets an instruction editor. The getButton null checks are needed because
    * JFace creates the dialog area before the button bar, so the first call happens while no OK
    * button exists yet.
    */
   protected void createInPlaceEditor(int typeId) {
      // Check if we have to change the editor
      if (null != activeInPlaceEditor) {
         if (activeInPlaceEditor.getBinaryFieldType() == typeId) {
            // Nothning to change; the current editor is able to handle the subtype
            return;
         }
         activeInPlaceEditor.dispose();
         activeInPlaceEditor = null;
      }
      // Create a new eidtor
      switch (typeId) {
         case -1:
            activeInPlaceEditor = new InstructionInPlaceBinaryEditor(inPlaceEditorHolder, -1);
            if (null != getButton(IDialogConstants.OK_ID)) {
               getButton(IDialogConstants.OK_ID).setEnabled(false);
            }
            break;
         case 3:
         case 4:
         case 5:
            activeInPlaceEditor = new SimpleInPlaceBinaryEditor(inPlaceEditorHolder, typeId);
            if (null != originalBinaryValue) {
               activeInPlaceEditor.setValue(originalBinaryValue.getData());
            }
            // Reenable the OK button in case it was set to false before
            if (null != getButton(IDialogConstants.OK_ID)) {
               getButton(IDialogConstants.OK_ID).setEnabled(true);
            }
            break;
         default:
            activeInPlaceEditor = new ComplexInPlaceBinaryEditor(inPlaceEditorHolder, typeId);
            if (null != originalBinaryValue) {
               activeInPlaceEditor.setValue(originalBinaryValue.getData());
            }
            // Reenable the OK button in case it was set to false before
            if (null != getButton(IDialogConstants.OK_ID)) {
               getButton(IDialogConstants.OK_ID).setEnabled(true);
            }
            break;
      }

      // separated setLayoutData in case the editor needs to evaluate the layout data later on
      activeInPlaceEditor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
      // Update the content hosting the embedded editor for reformatting
      UpdateLayout();
   }

   /**
    * Lets the shell shrink or grow to fit the current editor. The minimum size is cleared first so
    * that setSize is not held at the previous editor's minimum. With a user-chosen size each axis
    * keeps the larger value: for example, a current size of 800x600 and a required size of 900x400
    * give 900x600. The required size then becomes the new minimum.
    */
   protected void UpdateLayout() {
      boolean userControlledSize = userControlsSize;
      // Reset size limitation
      getShell().setMinimumSize(0, 0);
      // Compute the dialog's and contents' proposed size
      getShell().layout(true, true);
      Point requiredSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
      Point currentSize = getShell().getSize();
      if (!userControlledSize) {
         // User did't change size so we size to optimum
         getShell().setSize(requiredSize);
      } else {
         // User changed size, so keep it but ensure the minimum size for the content
         Point newSize = new Point(Math.max(requiredSize.x, currentSize.x), Math.max(requiredSize.y, currentSize.y));
         getShell().setSize(newSize);
      }
      getShell().setMinimumSize(requiredSize);
      // Restores the flag, because the setSize calls above fire SWT.Resize and the listener would
      // otherwise set it to true.
      userControlsSize = userControlledSize;
   }

   @Override
   public void setContent(Object content) {
      // A raw byte array is wrapped with subtype 0. Any other type, including null, is ignored and
      // leaves the previous value in place.
      if (content instanceof Binary) {
         originalBinaryValue = (Binary) content;
      } else if (content instanceof byte[]) {
         originalBinaryValue = new Binary((byte) 0, (byte[]) content);
      }
   }

   @Override
   public Binary getContent() {
      // Before a successful OK this returns the original value, which may be null.
      if (null == newBinaryValue) {
         return originalBinaryValue;
      }
      return newBinaryValue;
   }

   @Override
   protected void okPressed() {
      if (null != activeInPlaceEditor) {
         try {
            // The unsigned id is narrowed back to a byte with the same bits, so id 200 is stored
            // as (byte)-56. If getValue rejects the data, an error is shown and the dialog stays
            // open.
            newBinaryValue = new Binary((byte) (activeInPlaceEditor.getBinaryFieldType() & 0xFF), activeInPlaceEditor.getValue());
         } catch (IllegalArgumentException ex) {
            MessageDialog.openError(getShell(), "Invalid data", "The data provided can't be converted into a binary format.");
            return;
         }
      }
      super.okPressed();
   }

}
