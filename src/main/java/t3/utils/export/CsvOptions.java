package t3.utils.export;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of a CSV export or import.
 */
public class CsvOptions
{
	/** Records end with "\n" when set, with "\r\n" otherwise. */
	public boolean isUnixLF = false;
	public char delimiter = ',';
	/** Quote character; null writes and reads without quoting. */
	public Character encapsulator = '"';
	/** The first record holds the column names. */
	public boolean isAddColHeaders = true;
	/** The exported fields as dotted paths, in column order. */
	public List<String> selectedFields = new ArrayList<>();
	/** A field that holds null gives an empty cell instead of the text "null". */
	public boolean isLeaveNullEmpty = false;
	/** Control characters in strings are written escaped. */
	public boolean isEscapeControlChars = false;
}
