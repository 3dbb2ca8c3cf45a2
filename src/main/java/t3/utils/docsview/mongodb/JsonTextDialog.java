package t3.utils.docsview.mongodb;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.editors.json.JsonEditor;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

/**
 * Asks for one or more JSON documents (a document to insert or store, a query, an update) and
 * some options. OK is refused while a text that is not empty isn't a JSON document; the error
 * names the text and its position.
 */
public class JsonTextDialog extends Dialog
{
	private final String title;
	private final String[] labels;
	private final String[] texts;
	private final String[] optionLabels;
	private final boolean[] options;
	private JsonEditor[] editors;
	private Button[] btnOptions;

	/**
	 * @param labels        the label of each text
	 * @param texts         the initial texts, one per label
	 * @param optionLabels  the check boxes below the texts
	 */
	public JsonTextDialog(Shell parentShell, String title, String[] labels, String[] texts, String... optionLabels)
	{
		super(parentShell);
		this.title = title;
		this.labels = labels;
		this.texts = texts.clone();
		this.optionLabels = optionLabels;
		this.options = new boolean[optionLabels.length];
	}

	@Override
	protected void configureShell(Shell newShell)
	{
		super.configureShell(newShell);
		newShell.setText(title);
	}

	@Override
	protected boolean isResizable()
	{
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).spacing(5, 5).margins(10, 10).create());
		editors = new JsonEditor[labels.length];
		int lines = (labels.length == 1) ? 16 : 6;
		for (int i = 0; i < labels.length; i++)
		{
			new Label(container, SWT.NONE).setText(labels[i]);
			editors[i] = new JsonEditor(container, SWT.NONE, 11);
			editors[i].setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true)
						.hint(500, SwtUtils.physical2LogicalY(editors[i].getLineHeight()) * lines).create());
			editors[i].getDocument().set(texts[i]);
		}
		btnOptions = new Button[optionLabels.length];
		for (int i = 0; i < optionLabels.length; i++)
		{
			btnOptions[i] = new Button(container, SWT.CHECK);
			btnOptions[i].setText(optionLabels[i]);
		}
		return container;
	}

	@Override
	protected void okPressed()
	{
		JsonParserMongoDB parser = new JsonParserMongoDB();
		for (int i = 0; i < editors.length; i++)
		{
			texts[i] = editors[i].getDocument().get();
			try
			{
				parser.parse(texts[i]);
			}
			catch (JsonParseException ex)
			{
				MessageDialog.openError(getShell(), title, String.format("%s is not a valid JSON document (line %d, column %d):%n%n%s",
							labels[i].replace(":", ""), ex.getLine(), ex.getColumn(), ex.getMessage()));
				editors[i].setFocus();
				return;
			}
		}
		for (int i = 0; i < btnOptions.length; i++)
		{
			options[i] = btnOptions[i].getSelection();
		}
		super.okPressed();
	}

	public String getText(int index)
	{
		return texts[index];
	}

	public boolean getOption(int index)
	{
		return options[index];
	}
}
