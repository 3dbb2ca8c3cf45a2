package t3.utils.collectionview;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionManager;
import t3.utils.connman.mongodb.ConnectionManagerMongo;

/**
 * Save in the connect dialog keeps every saved connection: a new name is added, and only the
 * entry of the same name is replaced, whichever entry is selected.
 */
class ConnectDialogTest
{
	@Test
	void saveAddsANewNameAndReplacesOnlyTheEntryOfTheSameName(@TempDir Path home) throws Exception
	{
		String userHome = System.setProperty("user.home", home.toString());
		Shell shell = new Shell(Display.getDefault());
		try
		{
			ConnectionManager manager = new ConnectionManagerMongo();
			for (String name : new String[] { "first", "second" })
			{
				ConnectionInfo info = manager.getConnector().fromUri("mongodb://" + name + ":27017");
				info.setName(name);
				manager.saveConnection(info);
			}
			ConnectDialog dialog = new ConnectDialog(shell, manager);
			dialog.setBlockOnOpen(false);
			dialog.open();
			org.eclipse.swt.widgets.List saved = find(dialog.getShell(), org.eclipse.swt.widgets.List.class).get(0);
			List<Text> texts = find(dialog.getShell(), Text.class);
			Button save = find(dialog.getShell(), Button.class).stream().filter(b -> b.getText().equals("Save")).findFirst().orElseThrow();

			saved.select(0);
			saved.notifyListeners(SWT.Selection, new Event());
			texts.get(0).setText("third");
			texts.get(1).setText("mongodb://third:27017");
			save.notifyListeners(SWT.Selection, new Event());
			texts.get(0).setText("second");
			texts.get(1).setText("mongodb://other:27018");
			save.notifyListeners(SWT.Selection, new Event());
			dialog.close();

			assertEquals(List.of("first:27017", "third:27017", "other:27018"),
						new ConnectionManagerMongo().getSavedConnections().stream().map(ConnectionInfo::toShortString).collect(Collectors.toList()));
			assertEquals("second", manager.getSavedConnections().get(2).getName());
		}
		finally
		{
			shell.dispose();
			System.setProperty("user.home", userHome);
		}
	}

	private static <T> List<T> find(Composite parent, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Control control : parent.getChildren())
		{
			if (type.isInstance(control)) found.add(type.cast(control));
			if (control instanceof Composite) found.addAll(find((Composite) control, type));
		}
		return found;
	}
}
