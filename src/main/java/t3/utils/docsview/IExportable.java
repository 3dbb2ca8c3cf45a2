package t3.utils.docsview;

/**
 * A view whose documents can be exported.
 */
public interface IExportable
{
	/**
	 * Asks the user what to export and where, then starts the export.
	 *
	 * @return true if an export was started
	 */
	boolean exportDocuments();
}
