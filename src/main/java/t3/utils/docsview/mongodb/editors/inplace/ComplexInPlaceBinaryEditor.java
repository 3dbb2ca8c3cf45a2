/*
 * Provides an in-place editor for a byte array that shows a read-only preview in hex or Base64
 * next to buttons to import, export, paste a file, edit in place and reset. The data field holds
 * the bytes; the text is either a truncated, read-only preview or, after "Edit in place", the full
 * encoded value, which getValue decodes back into data. setValue always returns to preview mode
 * and refreshes the size label and button states. The encoding comes from the radio buttons
 * through createEncoding.
 */
package t3.utils.docsview.mongodb.editors.inplace;

import com.google.common.io.BaseEncoding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.pmw.tinylog.Logger;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class ComplexInPlaceBinaryEditor extends InPlaceBinaryEditor {
	private Text text;
	private Button btnImportFile;
	private Button btnExportFile;
	private Button btnEditHere;
	private Label lblSize;
	private Button btnBase16;
	private Button btnBase64;
	/**
	 * Set from the radio buttons at the end of the constructor; it is used for both encoding the
	 * preview and decoding edited text.
	 */
	private BaseEncoding encoding = null;
	/**
	 * The last bytes that were set or decoded; it stays null until setValue runs.
	 */
	private byte[] data;

	public ComplexInPlaceBinaryEditor(Composite parent, int type) {
		super(parent, type);
		this.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 10).margins(0, 0).create());

		text = new Text(this, SWT.BORDER | SWT.WRAP | SWT.V_SCROLL | SWT.MULTI);
		text.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(1, 5).grab(true, true).create());
		// The editor starts in preview mode; getValue treats an editable text as the sign that it
		// must decode the text.
		text.setEditable(false);

		btnImportFile = new Button(this, SWT.NONE);
		btnImportFile.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
		btnImportFile.setText("Import file...");
		btnImportFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					FileDialog fileDialog = new FileDialog(getShell());
					fileDialog.setText("Select file to import");
					fileDialog.setFilterExtensions(new String[] { "*.*" });

					String fileName = fileDialog.open();
					if (null != fileName) {
						importFile(fileName);
					}
				} catch (Throwable t) {
					MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
					Logger.error(t, "Could not execute the operation. Please try again.");
				}
			}
		});

		btnExportFile = new Button(this, SWT.NONE);
		btnExportFile.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).span(1, 1).grab(false, false).create());
		btnExportFile.setText("Export file...");
		btnExportFile.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
					fileDialog.setText("Select target");
					fileDialog.setFilterExtensions(new String[] { "*.*" });
					// With overwrite enabled, the dialog asks for confirmation before it replaces
					// an existing file.
					fileDialog.setOverwrite(true);

					String fileName = fileDialog.open();
					if (null != fileName) {
						exportFile(fileName);
					}
				} catch (Throwable t) {
					MessageDialog.openError(getShell(), "Execution Error", "Could not execute the operation. Please try again.");
					Logger.error(t, "Could not execute the operation. Please try again.");
				}
			}
		});

		Button btnPaste = new Button(this, SWT.NONE);
		btnPaste.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).span(1, 1).grab(false, false).create());
		btnPaste.setText("Paste file");
		btnPaste.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					Clipboard cb = new Clipboard(getDisplay());
					// FileTransfer yields file paths, not file contents; the clipboard is disposed
					// right after reading because only the paths are needed.
					String[] data = (String[]) cb.getContents(FileTransfer.getInstance());
					cb.dispose();

					// Exactly one path is accepted; zero or several paths only show a message.
					if (data == null || data.length <= 0) {
						MessageDialog.openError(getShell(), "Clipboard is empty", "Clipboard contains no files.");
					} else if (data.length > 1) {
						MessageDialog.openError(getShell(), "Too many input files in the clipboard", "You can paste only one file at once");
					} else {
						importFile(data[0]);
					}
				} catch (Throwable t) {
					MessageDialog.openError(getShell(), "Paste File", "Could not paste file:\n\n" + t.getMessage());
				}
			}
		});

		btnEditHere = new Button(this, SWT.NONE);
		btnEditHere.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).span(1, 1).grab(false, false).create());
		btnEditHere.setText("Edit in place");
		btnEditHere.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// A second click while already editing would overwrite the user's unsaved text
				// with the old data.
				if (text.getEditable()) {
					return;
				}

				// Uses the same 1000-byte limit that setValue applies when it enables this button.
				if (null != data && data.length > 1000) {
					MessageDialog.openInformation(getShell(), "Binary data too large", "In-Place editing of larger objects is not available at the moment.");
					return;
				}

				if (null == data) {
					text.setText("");
				} else {
					// Unlike the preview, this encodes all of data, so the text can be decoded
					// back losslessly.
					text.setText(encoding.encode(data));
				}
				text.setEditable(true);
				text.setFocus();
				// The encoding radios are disabled while editing so the text is always decoded
				// with the encoding it was written in.
				lblSize.setVisible(false);
				btnBase16.setEnabled(false);
				btnBase64.setEnabled(false);
			}
		});

		Button btnReset = new Button(this, SWT.NONE);
		btnReset.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).span(1, 1).grab(false, false).create());
		btnReset.setText("Reset");
		btnReset.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Reset stores an empty array (not null), so the preview and size label show 0
				// bytes.
				setValue(new byte[0]);
			}
		});

		Composite compositeChecks = new Composite(this, SWT.NONE);
		compositeChecks.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(10, 10).margins(0, 0).create());
		compositeChecks.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.TOP).span(2, 1).grab(true, false).create());

		btnBase16 = new Button(compositeChecks, SWT.RADIO);
		btnBase16.setText("Hex");
		// SWT also notifies a radio button when it is deselected, so this listener runs when
		// switching in either direction between Hex and Base64.
		btnBase16.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				byte[] currentValue = new byte[0];
				try {
					// Edited text is decoded with the old encoding first; if decoding fails, the
					// method returns early and the encoding stays unchanged.
					currentValue = getValue();
				} catch (IllegalArgumentException ex) {
					MessageDialog.openError(getShell(), "Invalid data", "The data provided can't be converted into a binary format.");
					return;
				}
				encoding = createEncoding();
				// Re-renders the preview in the new encoding and leaves edit mode.
				setValue(currentValue);
			}
		});
		btnBase64 = new Button(compositeChecks, SWT.RADIO);
		btnBase64.setText("Base64");

		// Hex must be selected before createEncoding runs, otherwise it would return null.
		btnBase16.setSelection(true);
		encoding = createEncoding();

		lblSize = new Label(this, SWT.NONE);
		lblSize.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.BOTTOM).span(2, 1).grab(true, false).create());
		lblSize.setForeground(getDisplay().getSystemColor(SWT.COLOR_TITLE_INACTIVE_FOREGROUND));
	}

	private void importFile(String fileName) {
		File sourceFile = new File(fileName);

		try {
			long size = Files.size(sourceFile.toPath());

			// Files over 100000 bytes need confirmation before the whole file is read into memory.
			if (size > 100000L && !MessageDialog.openConfirm(getShell(), "Import File",
					String.format("The selected file has size of %d bytes.%n%nAre you sure you want to load this file?", size))) {
				return;
			}

			setValue(com.google.common.io.Files.toByteArray(sourceFile));
		} catch (IOException ex) {
			MessageDialog.openError(getShell(), "Import File", "Error accessing the file:\n" + ex.getMessage());
		}
	}

	private void exportFile(String targetFile) {
		try (FileOutputStream fos = new FileOutputStream(targetFile)) {
			// getValue may first decode edited text; a decoding failure is caught below and
			// reported as a write error.
			fos.write(getValue());
		} catch (Exception ex) {
			MessageDialog.openError(getShell(), "Export File", "Error writing to file:\n" + ex.getMessage());
			return;
		}

		// data.length reflects the bytes just written, because getValue updated data.
		MessageDialog.openInformation(getShell(), "Export File", "" + data.length + " bytes exported to " + targetFile);
	}

	@Override
	public byte[] getValue() throws IllegalArgumentException {
		// In preview mode, the text may be truncated, so data is returned as is; in edit mode, the
		// text replaces data, for example hex "0a1b" becomes the two bytes 0x0A and 0x1B.
		if (text.getEditable()) {
			String content = text.getText();
			// base16 decoding only accepts upper-case digits
			if (encoding.equals(BaseEncoding.base16())) {
				content = content.toUpperCase();
			}
			data = encoding.decode(content);
		}
		return data;
	}

	@Override
	public void setValue(byte[] value) {
		data = value;
		text.setEditable(false);
		btnBase16.setEnabled(true);
		btnBase64.setEnabled(true);

		// At most the first 128 bytes are shown; for example, 300 bytes in hex give 256 characters
		// followed by " (...)".
		byte[] preview = Arrays.copyOfRange(value, 0, Math.min(128, value.length));
		String previewText = encoding.encode(preview);
		if (preview.length < value.length) {
			previewText += " (...)";
		}
		text.setText(previewText);
		lblSize.setText(String.format("Binary data size: %d bytes", value.length));
		lblSize.setVisible(true);
		// In-place editing is offered only up to 1000 bytes, matching the check in the Edit button
		// handler.
		btnEditHere.setEnabled(value.length <= 1000);
	}

	/**
	 * Returns null only when neither radio button is selected.
	 */
	protected BaseEncoding createEncoding() {
		if (btnBase16.getSelection()) {
			return BaseEncoding.base16();
		} else if (btnBase64.getSelection()) {
			return BaseEncoding.base64();
		} else {
			return null;
		}
	}
}
