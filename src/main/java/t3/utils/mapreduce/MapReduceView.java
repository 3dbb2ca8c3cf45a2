/*
 * Builds the map-reduce screen for one collection and runs its jobs. Run and Preview read the
 * widgets into an options map, check it, clear the last outcome and start an asynchronous job on a
 * MongoMapReduceController, with this view as the result controller. The job's setter calls only
 * store values in volatile fields, apart from the status text posted by setStartDate. Then
 * notifyError or refresh reads those fields on the UI thread through onUiThread and updates the
 * labels, buttons and result view. Save and Load turn the same options map into a script file and
 * back.
 */
package t3.utils.mapreduce;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

import t3.dataman.gui.megashell.IntelliShellDocsView;
import t3.utils.collectionview.CollectionViewerApp;
import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.editors.json.JsonEditor;
import t3.utils.mapreduce.MapReduceOptions.OutAction;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.workbench.shellobjects.CollectionMethodCall;

/**
 * The map-reduce screen of a collection: the map, reduce and finalize functions, the input
 * options (query, sort, limit, scope), the output (inline or into a collection), and the result of
 * the last run or preview. A job can be saved as a shell script and loaded from one.
 * <p>
 * As the job's result controller it receives the job's progress on the worker thread; each such
 * call is passed on to the UI thread.
 */
public class MapReduceView extends Composite implements MapReduceUIResultController {

	/**
	 * Filters for the save and open dialogs: script files first, then any file.
	 */
	private static final String[] SCRIPT_EXTENSIONS = { "*.js", "*.*" };

	/**
	 * Used for validation, for starting jobs, for converting options to and from scripts, and for
	 * building the find call on the output collection.
	 */
	private final MongoMapReduceController controller = new MongoMapReduceController();
	private final Connection connection;
	private final String database;
	private final String collection;
	/**
	 * Kept so callbacks from the job's thread can post work to the UI thread and can check whether
	 * the display is gone.
	 */
	private final Display display;

	private final JsonEditor edMap;
	private final JsonEditor edReduce;
	private final JsonEditor edFinalize;
	private final Text txtQuery;
	private final Text txtSort;
	private final Spinner spnLimit;
	private final Text txtScope;
	private final Combo cmbAction;
	private final Text txtOutCollection;
	private final Text txtOutDatabase;
	private final Button chkSharded;
	private final Button chkNonAtomic;
	private final Button chkPreviewSource;
	private final Button btnRun;
	private final Button btnPreview;
	private final Label lblStatus;
	private final Label lblCounts;
	private final Text txtFindQuery;
	private final Text txtFindSort;
	private final Spinner spnFindLimit;
	private final Button btnFind;
	private final CollectionViewerApp app;
	private final Composite resultArea;
	/**
	 * The only widget reference that changes; showResultView disposes the old one each time it
	 * replaces it.
	 */
	private IntelliShellDocsView resultView;

	// The run's outcome, set on the worker thread and shown by refresh on the UI thread.
	private volatile OutAction action;
	private volatile boolean sharded;
	private volatile boolean nonAtomic;
	private volatile Date startDate;
	private volatile Date finishDate;
	/**
	 * Set true by start and false by closeResultTab and notifyError; refresh does not read it.
	 */
	private volatile boolean running;
	private volatile boolean success;
	private volatile long inputCount;
	private volatile long outputCount;
	private volatile long emitCount;
	private volatile long duration;
	private volatile String outputCollection;
	private volatile String outputDatabase;
	/**
	 * Non-null only when the job returned its documents directly; refresh then shows them instead
	 * of reading an output collection.
	 */
	private volatile List<Document> inlineResults;

	public MapReduceView(Composite parent, CollectionViewerApp app, Connection connection, String database, String collection) {
		super(parent, SWT.NONE);
		this.app = app;
		this.connection = connection;
		this.database = database;
		this.collection = collection;
		display = getDisplay();
		setLayout(new FillLayout());

		SashForm sash = new SashForm(this, SWT.VERTICAL);
		Composite input = new Composite(sash, SWT.NONE);
		input.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).create());

		SashForm functions = new SashForm(input, SWT.HORIZONTAL);
		functions.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		// The default functions count documents per _id: map emits 1 for each document and reduce
		// sums the values for each key.
		edMap = createEditor(functions, "map()", "function () {\n    emit(this._id, 1);\n}\n");
		edReduce = createEditor(functions, "reduce(key, values)", "function (key, values) {\n    return Array.sum(values);\n}\n");
		// A blank finalize is left out of the options by putIfNotBlank, so the job runs without
		// one.
		edFinalize = createEditor(functions, "finalize(key, reducedValue) (optional)", "");

		Group grpInput = new Group(input, SWT.NONE);
		grpInput.setText("Input: " + database + "." + collection);
		grpInput.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		// Eight columns put the four label and field pairs on one row: query, sort, limit and
		// scope.
		grpInput.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(8).create());
		txtQuery = createText(grpInput, "Query:");
		txtSort = createText(grpInput, "Sort:");
		new Label(grpInput, SWT.NONE).setText("Limit (0 = none):");
		spnLimit = createSpinner(grpInput);
		txtScope = createText(grpInput, "Scope:");

		Group grpOutput = new Group(input, SWT.NONE);
		grpOutput.setText("Output");
		grpOutput.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		// Eight columns: action label and combo, collection pair, database pair, then the two
		// check boxes.
		grpOutput.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(8).create());
		new Label(grpOutput, SWT.NONE).setText("Action:");
		cmbAction = new Combo(grpOutput, SWT.DROP_DOWN | SWT.READ_ONLY);
		// Items are added in enum order, so a combo index equals the action's ordinal;
		// getSelectedAction and setOptions both rely on this.
		for (OutAction outAction : OutAction.values()) {
			cmbAction.add(outAction.toString());
		}
		// Starts on INLINE, the first constant.
		cmbAction.select(0);
		cmbAction.addListener(SWT.Selection, e -> enableOutputOptions());
		txtOutCollection = createText(grpOutput, "Collection:");
		txtOutDatabase = createText(grpOutput, "Database (optional):");
		chkSharded = new Button(grpOutput, SWT.CHECK);
		chkSharded.setText("Sharded");
		chkNonAtomic = new Button(grpOutput, SWT.CHECK);
		chkNonAtomic.setText("Non-atomic");

		Composite buttons = new Composite(input, SWT.NONE);
		// Five columns hold Run, Preview, the preview check box, Save As and Load.
		buttons.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(5).margins(0, 0).create());
		btnRun = createButton(buttons, "Run", this::run);
		btnPreview = createButton(buttons, "Preview map()", this::preview);
		chkPreviewSource = new Button(buttons, SWT.CHECK);
		chkPreviewSource.setText("with source documents");
		createButton(buttons, "Save As...", this::saveAs);
		createButton(buttons, "Load...", this::load);

		Composite output = new Composite(sash, SWT.NONE);
		output.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).create());
		lblStatus = new Label(output, SWT.WRAP);
		lblStatus.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		lblCounts = new Label(output, SWT.NONE);
		lblCounts.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		Composite find = new Composite(output, SWT.NONE);
		find.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		// Seven columns hold the query and sort pairs, the limit label and spinner, and the Find
		// button.
		find.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(7).margins(0, 0).create());
		txtFindQuery = createText(find, "Find in output:");
		txtFindSort = createText(find, "Sort:");
		new Label(find, SWT.NONE).setText("Limit:");
		spnFindLimit = createSpinner(find);
		btnFind = createButton(find, "Find", this::showOutputCollection);
		resultArea = new Composite(output, SWT.NONE);
		resultArea.setLayout(new FillLayout());
		resultArea.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		// The input half and the result half start at equal heights.
		sash.setWeights(new int[] { 1, 1 });

		// Sets the enabled state for the initial INLINE choice; Find stays off until a run reports
		// an output collection.
		enableOutputOptions();
		btnFind.setEnabled(false);
	}

	/**
	 * Shows the given view of the result in place of the previous one.
	 */
	private void showResultView(IntelliShellDocsView view) {
		if (resultView != null) resultView.dispose();
		resultView = view;
		// The new view was already created inside resultArea, so a relayout is needed for the
		// FillLayout to give it the space.
		resultArea.layout(true, true);
	}

	private static JsonEditor createEditor(Composite parent, String title, String text) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).margins(0, 0).create());
		new Label(area, SWT.NONE).setText(title);
		JsonEditor editor = new JsonEditor(area, SWT.NONE, 10);
		editor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		editor.getDocument().set(text);
		return editor;
	}

	private static Text createText(Composite parent, String label) {
		new Label(parent, SWT.NONE).setText(label);
		Text text = new Text(parent, SWT.BORDER);
		text.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		return text;
	}

	private static Spinner createSpinner(Composite parent) {
		Spinner spinner = new Spinner(parent, SWT.BORDER);
		// Whole numbers from 0 up, in steps of 1 and pages of 100; for the job limit, getOptions
		// treats 0 as no limit.
		spinner.setValues(0, 0, Integer.MAX_VALUE, 0, 1, 100);
		return spinner;
	}

	private static Button createButton(Composite parent, String text, Runnable action) {
		Button button = new Button(parent, SWT.PUSH);
		button.setText(text);
		// Selection events arrive on the UI thread, so each action may touch widgets directly.
		button.addListener(SWT.Selection, e -> action.run());
		return button;
	}

	private OutAction getSelectedAction() {
		// Maps the combo index back to the enum by position; for example, index 2 gives MERGE.
		return OutAction.values()[cmbAction.getSelectionIndex()];
	}

	private void enableOutputOptions() {
		OutAction outAction = getSelectedAction();
		// With INLINE there is no target collection or database, and the sharded and non-atomic
		// flags only apply to merge and reduce.
		txtOutCollection.setEnabled(outAction != OutAction.INLINE);
		txtOutDatabase.setEnabled(outAction != OutAction.INLINE);
		chkSharded.setEnabled(outAction == OutAction.MERGE || outAction == OutAction.REDUCE);
		chkNonAtomic.setEnabled(outAction == OutAction.MERGE || outAction == OutAction.REDUCE);
	}

	/**
	 * The options of the job as the screen shows them, under the keys the controller reads.
	 */
	private Map<String, Object> getOptions() {
		Map<String, Object> options = new HashMap<>();
		// The input collection is sent under the "mapReduce" key.
		options.put("mapReduce", collection);
		// Map and reduce are always put, even when blank, so validate always has a string to
		// check.
		options.put("map", edMap.getDocument().get());
		options.put("reduce", edReduce.getDocument().get());
		putIfNotBlank(options, "finalize", edFinalize.getDocument().get());
		putIfNotBlank(options, "query", txtQuery.getText());
		putIfNotBlank(options, "sort", txtSort.getText());
		putIfNotBlank(options, "scope", txtScope.getText());
		// A limit of 0 is left out; a preview then falls back to 20.
		if (spnLimit.getSelection() > 0) {
			options.put("limit", spnLimit.getSelection());
		}
		OutAction outAction = getSelectedAction();
		// The enum itself is stored, not its server key; setOptions reads it back through an
		// instanceof check.
		options.put("outAction", outAction);
		if (outAction != OutAction.INLINE) {
			// The collection is put even when blank, while a blank database is left out.
			options.put("out", txtOutCollection.getText().trim());
			putIfNotBlank(options, "db", txtOutDatabase.getText());
		}
		if (outAction == OutAction.MERGE || outAction == OutAction.REDUCE) {
			options.put("sharded", chkSharded.getSelection());
			options.put("nonAtomic", chkNonAtomic.getSelection());
		}
		return options;
	}

	private static void putIfNotBlank(Map<String, Object> options, String key, String value) {
		// Stores the trimmed value: "  {}  " becomes "{}", and a field holding only spaces adds no
		// key.
		if (!value.trim().isEmpty()) {
			options.put(key, value.trim());
		}
	}

	/**
	 * The first problem of the options, or null if the job can run.
	 */
	private String validate(Map<String, Object> options, boolean isPreview) {
		// Stops at the first error, in this order: map, then reduce and finalize unless
		// previewing, then query, sort and scope. A preview runs only map(), so reduce and
		// finalize are not checked for it.
		String error = controller.validateMapFunction((String) options.get("map"));
		if (error == null && !isPreview) error = controller.validateReduceFunction((String) options.get("reduce"));
		if (error == null && !isPreview && options.containsKey("finalize")) {
			error = controller.validateFinalizeFunction((String) options.get("finalize"));
		}
		// When the query fails, its message gets the prefix "Invalid query: ", and sort and scope
		// are skipped because error is no longer null.
		for (String key : new String[] { "query", "sort", "scope" }) {
			if (error == null && options.containsKey(key)) {
				String jsonError = controller.validateJsonString((String) options.get(key));
				error = jsonError == null ? null : "Invalid " + key + ": " + jsonError;
			}
		}
		return error;
	}

	private void run() {
		Map<String, Object> options = getOptions();
		// The job runs asynchronously: this method returns at once and the outcome comes back
		// through the interface methods below.
		if (!start(options, false)) return;
		controller.asyncMapReduceJob(connection, database, collection, (String) options.get("map"), (String) options.get("reduce"),
				options, this);
	}

	/**
	 * Shows what map() emits for the first documents: as many as the limit, else 20.
	 */
	private void preview() {
		Map<String, Object> options = getOptions();
		// putIfAbsent keeps a limit the user set: limit 5 previews 5 documents, while limit 0
		// (left out of the map) previews 20.
		options.putIfAbsent("limit", 20);
		if (!start(options, true)) return;
		// The check box decides whether the preview also shows the source documents.
		controller.asyncMapPreviewJob(connection, database, collection, (String) options.get("map"), options, this,
				chkPreviewSource.getSelection());
	}

	/**
	 * Checks the options and clears the last result; false if the options are not valid.
	 */
	private boolean start(Map<String, Object> options, boolean isPreview) {
		String error = validate(options, isPreview);
		if (error != null) {
			notifyError(error);
			return false;
		}
		// Every outcome field is cleared before the job starts, so refresh cannot show values left
		// from an earlier run.
		action = null;
		sharded = false;
		nonAtomic = false;
		startDate = null;
		finishDate = null;
		success = false;
		inputCount = 0;
		outputCount = 0;
		emitCount = 0;
		duration = 0;
		outputCollection = null;
		outputDatabase = null;
		inlineResults = null;
		running = true;
		// Run and Preview come back on through closeResultTab, notifyError or refresh; Find comes
		// back only when refresh sees an output collection.
		btnRun.setEnabled(false);
		btnPreview.setEnabled(false);
		btnFind.setEnabled(false);
		lblStatus.setText(isPreview ? "Previewing map()..." : "Running...");
		lblCounts.setText("");
		// An empty document list replaces and disposes the previous result.
		showResultView(new IntelliShellDocsView(resultArea, app, List.of()));
		layout(true, true);
		return true;
	}

	private void saveAs() {
		FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
		dialog.setText("Save Map-Reduce Job");
		dialog.setFilterExtensions(SCRIPT_EXTENSIONS);
		dialog.setFileName(collection + "_mapreduce.js");
		dialog.setOverwrite(true);
		String path = dialog.open();
		if (path == null) return;
		try {
			// Passing null forces no option into a script variable; the script is written as
			// UTF-8, replacing a file the user agreed to overwrite.
			Files.write(Paths.get(path), controller.generateShellCommand(getOptions(), null).getBytes(StandardCharsets.UTF_8));
		} catch (IOException ex) {
			// An I/O error is shown in a dialog, and the screen keeps its state.
			MessageDialog.openError(getShell(), "Save Map-Reduce Job", ex.getMessage());
		}
	}

	private void load() {
		FileDialog dialog = new FileDialog(getShell(), SWT.OPEN);
		dialog.setText("Load Map-Reduce Job");
		dialog.setFilterExtensions(SCRIPT_EXTENSIONS);
		String path = dialog.open();
		if (path == null) return;
		try {
			// Read as UTF-8, matching the encoding used by saveAs.
			setOptions(controller.loadFromShellCommand(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
		} catch (IOException ex) {
			MessageDialog.openError(getShell(), "Load Map-Reduce Job", ex.getMessage());
		}
	}

	/**
	 * Shows the options read from a script; the input collection stays this screen's.
	 */
	private void setOptions(Map<String, Object> options) {
		// Every field is overwritten and absent keys become empty, so a script without finalize
		// clears the finalize editor.
		edMap.getDocument().set(text(options, "map"));
		edReduce.getDocument().set(text(options, "reduce"));
		edFinalize.getDocument().set(text(options, "finalize"));
		txtQuery.setText(text(options, "query"));
		txtSort.setText(text(options, "sort"));
		txtScope.setText(text(options, "scope"));
		int limit;
		try {
			// decode accepts "50" or "0x32"; an absent limit gives "" and a value such as "50.0"
			// is not an integer, so both throw and fall back to 0.
			limit = Integer.decode(text(options, "limit"));
		} catch (NumberFormatException ex) {
			limit = 0;
		}
		spnLimit.setSelection(limit);
		Object outAction = options.get("outAction");
		// The ordinal works as the combo index because the items were added in enum order; any
		// value that is not an OutAction selects INLINE.
		cmbAction.select(outAction instanceof OutAction ? ((OutAction) outAction).ordinal() : 0);
		txtOutCollection.setText(text(options, "out"));
		txtOutDatabase.setText(text(options, "db"));
		// parseBoolean is true only for "true" in any letter case, so an absent key clears the
		// box.
		chkSharded.setSelection(Boolean.parseBoolean(text(options, "sharded")));
		chkNonAtomic.setSelection(Boolean.parseBoolean(text(options, "nonAtomic")));
		enableOutputOptions();
	}

	private static String text(Map<String, Object> options, String key) {
		Object value = options.get(key);
		return value == null ? "" : value.toString();
	}

	/**
	 * Reads the output collection with the find, sort and limit given below the result.
	 */
	private void showOutputCollection() {
		// There is nothing to read until a run has reported an output collection.
		if (outputCollection == null) return;
		try {
			// Reads from the reported output database, or from the input database when none was
			// reported.
			showResultView(new IntelliShellDocsView(resultArea, app, connection, outputDatabase != null ? outputDatabase : database, new CollectionMethodCall(
					outputCollection, controller.makeShellMethodCallList(txtFindQuery.getText(), txtFindSort.getText(), spnFindLimit.getSelection()))));
		} catch (Exception ex) {
			// A failure to build or open the find is shown in a dialog instead of being thrown
			// from the button handler.
			MessageDialog.openError(getShell(), "Find", ex.getMessage());
		}
	}

	/**
	 * Runs the code on the UI thread: at once when called there, else later.
	 */
	private void onUiThread(Runnable runnable) {
		// Once the display is disposed nothing can be queued, so the call is dropped.
		if (display.isDisposed()) return;
		if (display.getThread() == Thread.currentThread()) {
			// The view itself may be disposed while the display lives, so it is checked before
			// each run, including the delayed one.
			if (!isDisposed()) runnable.run();
		} else {
			// asyncExec does not wait, so the job's thread goes on while the UI updates.
			display.asyncExec(() -> {
				if (!isDisposed()) runnable.run();
			});
		}
	}

	@Override
	public boolean userPermits(String question) {
		// Starts as false, so a disposed display or view counts as a refusal.
		AtomicBoolean answer = new AtomicBoolean(false);
		if (!display.isDisposed()) {
			// syncExec holds the job's thread until the user answers, since the answer is returned
			// to the caller.
			display.syncExec(() -> answer.set(!isDisposed() && MessageDialog.openQuestion(getShell(), "Map-Reduce", question)));
		}
		return answer.get();
	}

	/**
	 * The job was given up before it ran: the screen is ready for the next one.
	 */
	@Override
	public void closeResultTab() {
		// Cleared at once on the calling thread; only the widget updates wait for the UI thread.
		running = false;
		onUiThread(() -> {
			lblStatus.setText("Not run.");
			btnRun.setEnabled(true);
			btnPreview.setEnabled(true);
		});
	}

	@Override
	public void setSharded(boolean sharded) {
		this.sharded = sharded;
	}

	@Override
	public void setNonAtomic(boolean nonAtomic) {
		this.nonAtomic = nonAtomic;
	}

	@Override
	public void setAction(OutAction action) {
		this.action = action;
	}

	@Override
	public void setStartDate(Date date) {
		startDate = date;
		// The status shows the start time in the default time format of the locale.
		onUiThread(() -> lblStatus.setText("Running since " + DateFormat.getTimeInstance().format(date) + "..."));
	}

	@Override
	public void setFinishDate(Date date) {
		finishDate = date;
	}

	@Override
	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void setSuccess(boolean success) {
		this.success = success;
	}

	@Override
	public void setInputCount(long count) {
		inputCount = count;
	}

	@Override
	public void setOutputCount(long count) {
		outputCount = count;
	}

	@Override
	public void setEmitCount(long count) {
		emitCount = count;
	}

	@Override
	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public void setOutputCollection(String collection) {
		outputCollection = collection;
	}

	@Override
	public void setOutputDatabase(String database) {
		outputDatabase = database;
	}

	@Override
	public void setInlineResults(List<Document> results) {
		inlineResults = results;
	}

	@Override
	public void notifyError(String errMsg) {
		running = false;
		onUiThread(() -> {
			// The elapsed time is shown only when a finish date was reported; a start at
			// 10:00:00.000 and a finish at 10:00:01.500 give "Failed after 1500 ms: " followed by
			// the message.
			lblStatus.setText("Failed" + (finishDate != null ? " after " + (finishDate.getTime() - startDate.getTime()) + " ms" : "") + ": " + errMsg);
			btnRun.setEnabled(true);
			btnPreview.setEnabled(true);
			layout(true, true);
			// The labels and buttons are updated before the modal dialog opens, so they are
			// already current while it is shown.
			MessageDialog.openError(getShell(), "Map-Reduce", errMsg);
		});
	}

	/**
	 * Shows the outcome of the job: its counts and duration, and the documents it returned or
	 * wrote.
	 */
	@Override
	public void refresh() {
		onUiThread(() -> {
			btnRun.setEnabled(true);
			btnPreview.setEnabled(true);
			// Reads "Done" rather than "Succeeded" when the job did not report success.
			StringBuilder status = new StringBuilder(success ? "Succeeded" : "Done");
			if (action != null) status.append(", output: ").append(action);
			if (outputCollection != null) {
				// For output collection "totals" with no database reported, this appends " into "
				// plus the input database and ".totals".
				status.append(" into ").append(outputDatabase != null ? outputDatabase : database).append('.').append(outputCollection);
			}
			if (sharded) status.append(", sharded");
			if (nonAtomic) status.append(", non-atomic");
			// Times are shown only when both the start and the finish were reported.
			if (startDate != null && finishDate != null) {
				status.append(". Started ").append(DateFormat.getTimeInstance().format(startDate))
						.append(", finished ").append(DateFormat.getTimeInstance().format(finishDate));
			}
			lblStatus.setText(status.append('.').toString());
			// Counts that the job did not report stay at the 0 that start set.
			lblCounts.setText("Input: " + inputCount + "   Emitted: " + emitCount + "   Output: " + outputCount
					+ "   Duration: " + duration + " ms");
			// Find works only on a collection, so it stays off for inline results.
			btnFind.setEnabled(outputCollection != null);
			// Inline results take priority; otherwise the output collection is read using whatever
			// find, sort and limit are filled in.
			if (inlineResults != null) {
				showResultView(new IntelliShellDocsView(resultArea, app, inlineResults));
			} else if (outputCollection != null) {
				showOutputCollection();
			}
			layout(true, true);
		});
	}
}
