package t3.utils.backgroundoperationui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;

/**
 * Opens each background operation in a closable tab of the main window's tab folder. Closing the
 * tab disposes the operation, which makes its task no longer current.
 */
public class BackgroundOperationController {

	private final CTabFolder tabFolder;

	public BackgroundOperationController(CTabFolder tabFolder) {
		this.tabFolder = tabFolder;
	}

	/**
	 * @param connectionName  the connection the operation works on, or null
	 * @param databaseName    its database, or null
	 * @param collectionName  its collection, or null
	 * @param title           the tab's text
	 * @param mode            flags of {@link BackgroundOperation}
	 * @param details         lines saying what the operation works on
	 */
	public BackgroundOperation createBackgroundOperation(String connectionName, String databaseName, String collectionName,
			String title, int mode, String[] details) {
		List<String> lines = new ArrayList<>();
		String location = Stream.of(connectionName, databaseName, collectionName).filter(Objects::nonNull)
				.collect(Collectors.joining(" / "));
		if (!location.isEmpty()) {
			lines.add(location);
		}
		lines.addAll(Arrays.asList(details));

		CTabItem item = new CTabItem(tabFolder, SWT.CLOSE);
		item.setText(title);
		item.setToolTipText(String.join("\n", lines));
		BackgroundOperation op = new BackgroundOperation(tabFolder, mode, lines.toArray(new String[0]));
		item.setControl(op);
		item.addDisposeListener(e -> {
			if (!op.isDisposed()) op.dispose();
		});
		op.addDisposeListener(e -> {
			if (!item.isDisposed()) item.dispose();
		});
		return op;
	}

	public void selectOperation(BackgroundOperation op) {
		for (CTabItem item : tabFolder.getItems()) {
			if (item.getControl() == op) {
				tabFolder.setSelection(item);
				return;
			}
		}
	}
}
