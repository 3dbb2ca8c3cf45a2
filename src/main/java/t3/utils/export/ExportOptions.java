package t3.utils.export;

/**
 * The choices made in the {@link ExportWizard}: the target and the options that go with it.
 * Only the options object of the chosen target is meaningful.
 */
public class ExportOptions
{
	public static class FileOptions
	{
		public String filePath;
		public ExportFormat format;
		/** A {@link CsvOptions} or a {@link JsonOptions}, after the format. */
		public Object formatOptions;
	}

	public static class CollectionOptions
	{
		public String targetDatabase;
		public String targetCollection;
		public DocumentInsertionMode duplicateIdPolicy;
	}

	public static class ClipboardOptions
	{
		public ExportFormat format;
		/** A {@link CsvOptions} or a {@link JsonOptions}, after the format. */
		public Object formatOptions;
	}

	private final ExportContainer target;
	private final FileOptions fileOptions = new FileOptions();
	private final CollectionOptions collectionOptions = new CollectionOptions();
	private final ClipboardOptions clipboardOptions = new ClipboardOptions();

	public ExportOptions(ExportContainer target)
	{
		this.target = target;
	}

	public ExportContainer getTarget()
	{
		return target;
	}

	public FileOptions getFileOptions()
	{
		return fileOptions;
	}

	public CollectionOptions getCollectionOptions()
	{
		return collectionOptions;
	}

	public ClipboardOptions getClipboardOptions()
	{
		return clipboardOptions;
	}
}
