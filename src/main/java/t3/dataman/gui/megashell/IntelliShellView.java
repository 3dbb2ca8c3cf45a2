/*
 * Hosts one mongo shell session next to a script editor. The constructor builds the widgets and
 * calls startShell, which creates an IntelliShellServer on a daemon thread; the preamble and
 * termination callbacks come back through ui onto the UI thread. A run checks that the script is
 * complete, clears the old result tabs and queues the execution on a single-thread executor. Each
 * output part the server reports updates currentDb and is then shown by showPart. Text output
 * records in outputSources the command it came from, so the output menu can later suggest a
 * collection for the documents selected in it.
 */
package t3.dataman.gui.megashell;

import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.pmw.tinylog.Logger;

import t3.utils.Daemon3TThread;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.docsview.mongodb.LiveCursorView;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.editors.json.JsonEditor;
import t3.utils.mongodb.intellishell.CommandSpan;
import t3.utils.mongodb.intellishell.IntelliShellCommand;
import t3.utils.mongodb.intellishell.IntelliShellCommandSplitter;
import t3.utils.mongodb.intellishell.IntelliShellExecuteCommand;
import t3.utils.mongodb.intellishell.IntelliShellLiveCursor;
import t3.utils.mongodb.intellishell.IntelliShellLiveDocumentCollection;
import t3.utils.mongodb.intellishell.IntelliShellOutputPart;
import t3.utils.mongodb.intellishell.IntelliShellProcessText;
import t3.utils.mongodb.intellishell.IntelliShellRawShellOutput;
import t3.utils.mongodb.intellishell.IntelliShellServer;
import t3.utils.mongodb.intellishell.IntelliShellStaticArrayField;
import t3.utils.mongodb.intellishell.IntelliShellStaticDocumentCollection;
import t3.utils.mongodb.megashell.MongoDbShellAutoCompleter;
import t3.utils.properties.AppProperties;
import t3.utils.properties.ShellExecutableNotFoundException;
import t3.utils.properties.ShellExecutablePath;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.workbench.shellobjects.CollectionMethodCall;
import t3.utils.workbench.shellobjects.ShellMethodCall;

/**
 * The IntelliShell screen of a database: a script editor with completion above, the output below.
 * The script runs through an {@link IntelliShellServer}: the shell's text goes to the output text
 * in order, each find opens its documents in a docs view, each aggregate its cursor in a live
 * cursor view, and documents or arrays that the shell printed open in a docs view of their own.
 * The status line shows the shell's server, database and users after each command.
 */
public class IntelliShellView extends Composite
{
	// db.<name>, db["<name>"] or db.getCollection("<name>") at the start of a command
	private static final Pattern COLLECTION_PATTERN = Pattern.compile(
				"^\\s*db\\s*(?:\\.\\s*getCollection\\(\\s*[\"']([^\"']+)[\"']\\s*\\)|\\[\\s*[\"']([^\"']+)[\"']\\s*\\]|\\.\\s*([A-Za-z_$][\\w$]*)\\s*\\.)");

	private final CollectionViewerApp controller;
	private final Connection connection;
	private final Display display;
	/**
	 * Having one worker thread means scripts execute one at a time and off the UI thread;
	 * onDispose shuts it down with shutdownNow.
	 */
	private final ExecutorService runner = Executors.newSingleThreadExecutor(r -> new Daemon3TThread(r, "IntelliShellView::runner"));

	final JsonEditor editor;
	final StyledText txtOutput;
	final CTabFolder outputFolder;
	final Label lblStatus;
	final Button btnRunAll;
	private final Button btnRunStatement;
	private final Button chkRunAsIs;

	/**
	 * Null until the start thread has built the server. It is volatile because the start thread
	 * writes it and the UI thread and the runner read it.
	 */
	private volatile IntelliShellServer server;
	/**
	 * Written from the part callback and read by the completer's supplier and by
	 * openSelectedDocuments, so it tracks the shell's current database as commands change it.
	 */
	private volatile String currentDb;
	/**
	 * Becomes true only after a preamble that reports a started process, and false again when the
	 * shell ends; run and setRunning are gated on it.
	 */
	private volatile boolean isShellRunning;
	/**
	 * Compared by identity, so a command that yields several parts gets only one "> source" echo
	 * line.
	 */
	private IntelliShellCommand lastEchoedCommand;
	/**
	 * Reset at each run so result tabs count from #1; openSelectedDocuments keeps counting from
	 * the current value.
	 */
	private int resultNumber;
	// Offset in the output text -> source of the command whose output starts there.
	private final TreeMap<Integer, String> outputSources = new TreeMap<>();

	public IntelliShellView(Composite parent, CollectionViewerApp controller, Connection connection, String database)
	{
		super(parent, SWT.NONE);
		this.controller = controller;
		this.connection = connection;
		this.currentDb = database;
		display = parent.getDisplay();
		setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).margins(0, 0).spacing(0, 2).create());

		Composite bar = new Composite(this, SWT.NONE);
		bar.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		bar.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).margins(2, 2).create());
		btnRunAll = createButton(bar, SWT.PUSH, "Run All (F5)", "Run the whole script", this::runAll);
		btnRunStatement = createButton(bar, SWT.PUSH, "Run Statement (Ctrl+Enter)",
					"Run the selection, or else the statement at the cursor", this::runStatement);
		chkRunAsIs = createButton(bar, SWT.CHECK, "Run as is", "Pass the script to the shell as it is and show all its output as text", null);

		SashForm sash = new SashForm(this, SWT.VERTICAL);
		sash.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		editor = new JsonEditor(sash, SWT.NONE, 11);
		outputFolder = new CTabFolder(sash, SWT.BORDER);
		CTabItem outputTab = new CTabItem(outputFolder, SWT.NONE);
		outputTab.setText("Output");
		txtOutput = new StyledText(outputFolder, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		txtOutput.setFont(JFaceResources.getTextFont());
		outputTab.setControl(txtOutput);
		outputFolder.setSelection(outputTab);
		sash.setWeights(new int[] { 2, 3 });
		createOutputMenu();

		lblStatus = new Label(this, SWT.NONE);
		lblStatus.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

		// doit is cleared so F5 and Ctrl/Cmd+Enter (MOD1) do not also reach the editor; without it
		// Ctrl+Enter would insert a line break as well as running the statement.
		editor.getSourceViewer().getTextWidget().addVerifyKeyListener(e ->
		{
			if (e.keyCode == SWT.F5)
			{
				e.doit = false;
				runAll();
			}
			else if ((e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) && (e.stateMask & SWT.MOD1) != 0)
			{
				e.doit = false;
				runStatement();
			}
		});
		addListener(SWT.Dispose, e -> onDispose());
		// isShellRunning is still false here, so both run buttons start out disabled until the
		// preamble arrives.
		setRunning(false);
		startShell(database);
	}

	private static Button createButton(Composite parent, int style, String text, String toolTip, Runnable action)
	{
		Button btn = new Button(parent, style);
		btn.setText(text);
		btn.setToolTipText(toolTip);
		// The check box passes a null action; its state is read only when a run starts.
		if (action != null) btn.addListener(SWT.Selection, e -> action.run());
		return btn;
	}

	/**
	 * Starts the configured shell off the UI thread; its preamble, or why it could not start,
	 * goes to the output.
	 */
	private void startShell(String database)
	{
		String shellExecutablePath;
		try
		{
			// When no executable is configured the shell is never started, so the run buttons stay
			// disabled for the life of the view.
			shellExecutablePath = ShellExecutablePath.getShellExecutablePath();
		}
		catch (ShellExecutableNotFoundException ex)
		{
			appendOutput(ex.getMessage() + "\nSet ShellExecutablePath in ~/.3T/app.properties to the mongo shell executable,"
						+ " then open IntelliShell again.\n", null);
			lblStatus.setText("No mongo shell");
			return;
		}
		appendOutput("Starting the mongo shell...\n", null);
		lblStatus.setText("Connecting...");
		// The server is created on its own daemon thread so starting the shell process does not
		// block the UI thread.
		new Daemon3TThread(() ->
		{
			try
			{
				IntelliShellServer shellServer = new IntelliShellServer(connection, database, this::onPreambleReceived,
							this::onShellTerminated, shellExecutablePath, null);
				server = shellServer;
				// If the view was disposed before the field above was set, onDispose found server
				// null and could not destroy it, so that is done here; the assignment must come
				// before this check.
				if (isDisposedSafe()) shellServer.destroy();
			}
			catch (Exception ex)
			{
				Logger.error(ex, "Could not start IntelliShell");
				ui(() ->
				{
					appendOutput("Could not start the mongo shell: " + ex.getMessage() + "\n", null);
					lblStatus.setText("Not connected");
				});
			}
		}, "IntelliShellView::start").start();
	}

	/**
	 * Returns null only so that it fits the callback the server takes; everything it does is
	 * queued onto the UI thread.
	 */
	private Void onPreambleReceived(ShellOutput preamble)
	{
		ui(() ->
		{
			appendOutput(Strings.nullToEmpty(preamble.getText()), null);
			// A process that failed to start leaves isShellRunning false, so the buttons stay
			// disabled.
			if (preamble.isShellProcessFailedToStart())
			{
				lblStatus.setText("Not connected");
				return;
			}
			isShellRunning = true;
			editor.getSourceViewer().getTextWidget().setFocus();
			showStatus(preamble.getShellStatus(), null);
			// Completion depends on the running shell's MegaShell, so it is installed only once
			// the preamble confirms the shell is up.
			installContentAssist();
			setRunning(false);
		});
		return null;
	}

	private void onShellTerminated()
	{
		// The flag is cleared on the calling thread straight away, so run refuses new scripts even
		// before the queued UI update runs.
		isShellRunning = false;
		ui(() ->
		{
			appendOutput("The mongo shell has ended.\n", null);
			lblStatus.setText("Not connected");
			setRunning(false);
		});
	}

	private void installContentAssist()
	{
		IntelliShellServer shellServer = server;
		if (shellServer == null) return;
		MongoDbShellAutoCompleter completer = new MongoDbShellAutoCompleter(shellServer.getMegaShell(),
					(MongoClient) connection.getClient(), () -> currentDb);
		ContentAssistant assistant = new ContentAssistant();
		assistant.setContentAssistProcessor(new IContentAssistProcessor()
		{
			@Override
			public ICompletionProposal[] computeCompletionProposals(ITextViewer viewer, int offset)
			{
				return completer.computeCompletionProposals(viewer.getDocument().get(), offset);
			}

			@Override
			public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset)
			{
				return null;
			}

			@Override
			public char[] getCompletionProposalAutoActivationCharacters()
			{
				// Typing a dot opens the proposals automatically, e.g. after "db." or "db.users.".
				return new char[] { '.' };
			}

			@Override
			public char[] getContextInformationAutoActivationCharacters()
			{
				return null;
			}

			@Override
			public String getErrorMessage()
			{
				return null;
			}

			@Override
			public IContextInformationValidator getContextInformationValidator()
			{
				return null;
			}
		}, IDocument.DEFAULT_CONTENT_TYPE);
		assistant.enableAutoActivation(true);
		assistant.install(editor.getSourceViewer());
		// Ctrl/Cmd+Space opens the proposals on demand; doit is cleared so no space is typed.
		editor.getSourceViewer().getTextWidget().addVerifyKeyListener(e ->
		{
			if (e.character == ' ' && (e.stateMask & SWT.MOD1) != 0)
			{
				e.doit = false;
				assistant.showPossibleCompletions();
			}
		});
	}

	/**
	 * Runs the whole script.
	 */
	public void runAll()
	{
		run(editor.getDocument().get());
	}

	/**
	 * Runs the selected text, or else the statement at the cursor: the one that holds the cursor,
	 * or the last one that ends before it on its line.
	 */
	public void runStatement()
	{
		StyledText text = editor.getSourceViewer().getTextWidget();
		Point selection = text.getSelection();
		// selection.y is the end offset, so a non-empty selection is run as it stands.
		if (selection.y > selection.x)
		{
			run(text.getSelectionText());
			return;
		}
		String script = editor.getDocument().get();
		int caret = text.getCaretOffset();
		int caretLine = text.getLineAtOffset(caret);
		String statement = null;
		// Later spans overwrite earlier matches, so the last qualifying span wins. For
		// "db.a.find(); db.b.find()" with the caret at the end of that line, both spans start
		// before the caret and end on its line, so the second one runs. With the caret inside the
		// first span, the second starts after the caret and does not qualify.
		for (CommandSpan span : IntelliShellCommandSplitter.getCommandSpans(script))
		{
			if (span.getStartOffset() <= caret
						&& (caret <= span.getEndOffset() || text.getLineAtOffset(span.getEndOffset()) == caretLine))
			{
				statement = span.getText();
			}
		}
		// A caret before every statement matches no span, and then nothing runs.
		if (statement != null) run(statement);
	}

	private void run(String script)
	{
		IntelliShellServer shellServer = server;
		// Quietly does nothing while the shell is not up or the script is blank.
		if (shellServer == null || !isShellRunning || Strings.nullToEmpty(script).trim().isEmpty()) return;
		// Scripts with an unclosed bracket, string or expression are rejected before they reach
		// the shell, and the buttons stay enabled.
		if (!shellServer.getMegaShell().isExecutable(script))
		{
			appendOutput("The script is incomplete: a bracket, a string or an expression is not closed.\n", null);
			return;
		}
		// The check box is read here on the UI thread because the command runs later on the runner
		// thread.
		boolean isRunAsIs = chkRunAsIs.getSelection();
		setRunning(true);
		lblStatus.setText("Running...");
		// Result tabs from the previous run are disposed; only the tab that holds txtOutput
		// survives.
		for (CTabItem tab : outputFolder.getItems())
		{
			if (tab.getControl() != txtOutput) tab.dispose();
		}
		outputFolder.setSelection(0);
		resultNumber = 0;
		IntelliShellExecuteCommand command = new IntelliShellExecuteCommand(script, isRunAsIs, part ->
		{
			// Only an ok status that names a database moves currentDb; parts without status, or
			// with a failed one, leave it as it was.
			ShellStatus status = part.getShellOutput() != null ? part.getShellOutput().getShellStatus() : null;
			if (status != null && status.isStatusOk() && status.getDb() != null)
			{
				// the driver's aggregates and finds follow the shell's database
				currentDb = status.getDb();
				// Keeps the server's notion of the database in step with what the shell reported.
				shellServer.setCurrentDb(currentDb);
			}
			// a find reads from the database the shell is on when it is reached, not when it is shown
			String database = currentDb;
			ui(() -> showPart(part, database));
			return null;
		});
		runner.submit(() ->
		{
			try
			{
				// Parts arrive through the callback while this executes; the one whose command is
				// the last command re-enables the buttons in showPart.
				shellServer.execute(command);
			}
			catch (Exception ex)
			{
				Logger.debug(ex, "IntelliShell run failed");
				// After a failure no last-command part is expected, so the buttons are re-enabled
				// here and the status is read back from the shell.
				ui(() ->
				{
					appendOutput("Error: " + ex.getMessage() + "\n", null);
					showStatus(shellServer.getMegaShell().getShellStatus(), null);
					setRunning(false);
				});
			}
		});
	}

	/**
	 * Shows one part of the output: text in the output, documents and arrays in tabs of their own.
	 */
	private void showPart(IntelliShellOutputPart part, String database)
	{
		IntelliShellCommand command = part.getCommand();
		// Commands whose raw source is the literal "<null>" are never echoed.
		if (command != lastEchoedCommand && !command.getRawSource().equals("<null>"))
		{
			lastEchoedCommand = command;
			// Continuation lines of a multi-line command are indented two spaces under the "> "
			// prompt.
			appendOutput("> " + command.getRawSource().trim().replace("\n", "\n  ") + "\n", null);
		}
		if (part instanceof IntelliShellProcessText)
		{
			// Passing the raw source records it in outputSources for the offset where this text
			// starts.
			appendOutput(Strings.nullToEmpty(((IntelliShellProcessText) part).getText()), command.getRawSource());
		}
		else if (part instanceof IntelliShellRawShellOutput)
		{
			appendOutput(Strings.nullToEmpty(((IntelliShellRawShellOutput) part).getText()), command.getRawSource());
		}
		else
		{
			// Every remaining part kind gets a result tab instead of text.
			showResultTab(part, database);
		}
		ShellStatus status = part.getShellOutput() != null ? part.getShellOutput().getShellStatus() : null;
		// When the part carries no ok status, the status is read from the shell itself. This uses
		// the server field rather than the server the run started with.
		showStatus(status != null && status.isStatusOk() ? status : server.getMegaShell().getShellStatus(), part.getDuration());
		// Re-enables the buttons only after the last command of the script has shown its output.
		if (command.isLastCommand()) setRunning(false);
	}

	private void showResultTab(IntelliShellOutputPart part, String database)
	{
		// The tab is created before the view so it can be disposed if building the view throws.
		CTabItem tab = new CTabItem(outputFolder, SWT.CLOSE);
		// resultNumber is incremented even when the view later fails, so a failed result leaves a
		// gap in the tab numbers.
		String name = "#" + (++resultNumber) + " " + part.getTitle();
		Control view;
		try
		{
			if (part instanceof IntelliShellLiveDocumentCollection)
			{
				CollectionMethodCall find = ((IntelliShellLiveDocumentCollection) part).getFindCommand().getCollectionMethodCall();
				// A live find's tab is named after its collection rather than the part's title,
				// e.g. "#2 users".
				name = "#" + resultNumber + " " + find.getCollectionName();
				// The docs view runs the find against the database captured when the part was
				// reported, not against currentDb now.
				view = new IntelliShellDocsView(outputFolder, controller, connection, database, find);
			}
			else if (part instanceof IntelliShellLiveCursor)
			{
				LiveCursorView cursorView = new LiveCursorView(outputFolder, ((IntelliShellLiveCursor) part).getCursor(), controller,
							AppProperties.CollectionView.TREE);
				cursorView.setActivateExport(true);
				cursorView.setExportText(part.getCommand().getRawSource().trim());
				view = cursorView;
			}
			else if (part instanceof IntelliShellStaticDocumentCollection)
			{
				view = new IntelliShellDocsView(outputFolder, controller, ((IntelliShellStaticDocumentCollection) part).getDocuments());
			}
			else
			{
				// An array the shell printed is shown as one document whose fields are the array's
				// elements.
				ArrayField array = ((IntelliShellStaticArrayField) part).getArrayField();
				Document doc = new Document(array.toString(), "_id");
				for (Field element : new ArrayList<>(array.getElements()))
				{
					doc.addField(element);
				}
				view = new IntelliShellDocsView(outputFolder, controller, List.of(doc));
			}
		}
		catch (Exception ex)
		{
			// On failure the empty tab goes away and the error is written to the output.
			tab.dispose();
			appendOutput("Error: " + ex.getMessage() + "\n", null);
			return;
		}
		tab.setText(name);
		tab.setControl(view);
		// Disposing the tab also disposes its view, which ends whatever the view holds open.
		tab.addListener(SWT.Dispose, e -> view.dispose());
		appendOutput("(" + part.getTitle().toLowerCase() + " in tab " + name + ")\n", null);
		// Only a run's first result tab takes focus. Once a result tab is selected the index is no
		// longer 0, so later tabs, for example an aggregate after a find, open behind it.
		if (outputFolder.getSelectionIndex() == 0) outputFolder.setSelection(tab);
	}

	private void showStatus(ShellStatus status, Duration duration)
	{
		StringBuilder text = new StringBuilder();
		if (status == null || !status.isStatusOk())
		{
			text.append("Not connected");
		}
		else
		{
			text.append(Strings.nullToEmpty(status.getHost()));
			text.append("  ").append(Strings.nullToEmpty(status.getProcess())).append(' ').append(Strings.nullToEmpty(status.getVersion()));
			if (status.getState() != null) text.append(" (").append(status.getState()).append(')');
			text.append("  db: ").append(Strings.nullToEmpty(status.getDb()));
			if (status.getUsers() != null) text.append("  users: ").append(status.getUsers());
		}
		// The duration is shown in seconds with milliseconds as decimals, e.g. 1234 ms gives
		// "1.234 sec.".
		if (duration != null) text.append("  ").append(duration.toMillis() / 1000.0).append(" sec.");
		lblStatus.setText(text.toString());
	}

	private void setRunning(boolean isRunning)
	{
		// Both buttons need a started shell and no run in progress.
		btnRunAll.setEnabled(isShellRunning && !isRunning);
		btnRunStatement.setEnabled(isShellRunning && !isRunning);
	}

	private void appendOutput(String text, String commandSource)
	{
		// Empty text is skipped. Each recorded offset is therefore the previous character count
		// plus some text, so every key in outputSources is distinct and no entry is overwritten.
		if (text.isEmpty()) return;
		outputSources.put(txtOutput.getCharCount(), commandSource);
		// Each piece ends with a newline, so the next piece, and its outputSources key, starts on
		// a new line.
		txtOutput.append(text.endsWith("\n") ? text : text + "\n");
		txtOutput.setTopIndex(txtOutput.getLineCount() - 1);
	}

	/**
	 * The output's menu opens the documents selected in the output text in a docs view.
	 */
	private void createOutputMenu()
	{
		Menu menu = new Menu(txtOutput);
		MenuItem mnOpen = new MenuItem(menu, SWT.PUSH);
		mnOpen.setText("Open Selected Documents");
		mnOpen.addListener(SWT.Selection, e -> openSelectedDocuments());
		MenuItem mnCopy = new MenuItem(menu, SWT.PUSH);
		mnCopy.setText("Copy");
		mnCopy.addListener(SWT.Selection, e -> txtOutput.copy());
		MenuItem mnClear = new MenuItem(menu, SWT.PUSH);
		mnClear.setText("Clear");
		mnClear.addListener(SWT.Selection, e ->
		{
			// The text and outputSources are cleared together so the recorded offsets stay aligned
			// with the text.
			txtOutput.setText("");
			outputSources.clear();
		});
		// Opening documents needs a selection; the check runs each time the menu is shown.
		menu.addListener(SWT.Show, e -> mnOpen.setEnabled(txtOutput.getSelectionCount() > 0));
		txtOutput.setMenu(menu);
	}

	private void openSelectedDocuments()
	{
		Point selection = txtOutput.getSelection();
		// The detector works on a JFace document copy of the output text together with the
		// selection range.
		org.eclipse.jface.text.Document text = new org.eclipse.jface.text.Document(txtOutput.getText());
		Set<Object> ids = new DocumentDetector(txtOutput).getIdsOfDocumentsInRange(new TextSelection(text, selection.x, selection.y - selection.x));
		if (ids.isEmpty())
		{
			appendOutput("No documents with an _id in the selection.\n", null);
			return;
		}
		// floorEntry gives the source of the command whose output began at or before the start of
		// the selection. Entries written for the view's own messages hold null, which suggests no
		// collection.
		Map.Entry<Integer, String> source = outputSources.floorEntry(selection.x);
		Matcher matcher = COLLECTION_PATTERN.matcher(source == null ? "" : Strings.nullToEmpty(source.getValue()));
		// The three groups correspond to the three forms the pattern accepts.
		// "db.getCollection("orders")" fills group 1, db["orders"] fills group 2 and
		// "db.users.find()" fills group 3 with "users".
		String collection = matcher.find() ? Strings.nullToEmpty(matcher.group(1) != null ? matcher.group(1)
					: matcher.group(2) != null ? matcher.group(2) : matcher.group(3)) : "";
		InputDialog dialog = new InputDialog(getShell(), "Open Selected Documents",
					ids.size() + " document(s) selected. Collection in database '" + currentDb + "':", collection, null);
		// Cancelling the dialog or leaving the name blank opens nothing.
		if (dialog.open() != Window.OK || dialog.getValue().trim().isEmpty()) return;
		// Builds a find of the form { _id: { $in: [ ids ] } } on the collection that was entered.
		BasicDBObject query = new BasicDBObject("_id", new BasicDBObject("$in", new ArrayList<>(ids)));
		CollectionMethodCall find = new CollectionMethodCall(dialog.getValue().trim(),
					List.of(new ShellMethodCall("find", new Object[] { query })));
		CTabItem tab = new CTabItem(outputFolder, SWT.CLOSE);
		try
		{
			// The documents are read from currentDb as it is when the menu is used, which may
			// differ from the database the output came from.
			IntelliShellDocsView view = new IntelliShellDocsView(outputFolder, controller, connection, currentDb, find);
			tab.setText("#" + (++resultNumber) + " " + find.getCollectionName());
			tab.setControl(view);
			tab.addListener(SWT.Dispose, e -> view.dispose());
			outputFolder.setSelection(tab);
		}
		catch (Exception ex)
		{
			tab.dispose();
			appendOutput("Error: " + ex.getMessage() + "\n", null);
		}
	}

	private void ui(Runnable runnable)
	{
		// Work is dropped if the display is gone now, or if this view has been disposed by the
		// time the queued runnable runs.
		if (display.isDisposed()) return;
		display.asyncExec(() ->
		{
			if (!isDisposed()) runnable.run();
		});
	}

	private boolean isDisposedSafe()
	{
		// Starts as true so that a disposed display counts as disposed. syncExec is needed because
		// the start thread calls this, and widget state may only be read on the UI thread.
		boolean[] disposed = { true };
		if (!display.isDisposed()) display.syncExec(() -> disposed[0] = isDisposed());
		return disposed[0];
	}

	private void onDispose()
	{
		// shutdownNow interrupts a script that is still executing before the shell process is
		// destroyed.
		runner.shutdownNow();
		IntelliShellServer shellServer = server;
		if (shellServer != null) shellServer.destroy();
	}
}
