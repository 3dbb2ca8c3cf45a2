package t3.utils.export;

/**
 * Format options of a JSON export. The JSON layout is chosen by the {@link ExportFormat} alone,
 * so there is nothing more to set; the object is handed through like {@link CsvOptions}.
 */
public class JsonOptions
{
}
