package t3.utils.export;

import com.google.common.io.CountingInputStream;
import com.mongodb.BasicDBObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.bson.types.ObjectId;

import t3.utils.document.Document;
import t3.utils.mongodb.MongoConverter;

/**
 * Reads a CSV file (UTF-8) record by record and hands each record as a {@link Document} to
 * {@link #processDocument(Document)}.
 * 
 * Column names come from the first record when {@link CsvOptions#isAddColHeaders} is set, else
 * they are "field1", "field2", ... A dotted column name ("a.b") gives an embedded document. Cell
 * text that reads as a number or a boolean becomes one, "null" becomes null and a 24-digit hex
 * _id becomes an ObjectId; an empty cell leaves the field out (or gives null with
 * {@link CsvOptions#isLeaveNullEmpty}).
 */
public abstract class DocumentImporterFromCSVFile
{
	private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][-+]?[0-9]+)?");
	private static final String DELIMITER_CANDIDATES = ",;\t|";

	protected final String fileName;
	protected final CsvOptions csvOptions;
	/**
	 * Size of the file in bytes, the progress target.
	 */
	protected long targetCount;

	private char delimiter;
	private CountingInputStream in = null;
	private CSVParser parser = null;
	private Iterator<CSVRecord> records = null;
	private List<String> columnNames = null;

	public DocumentImporterFromCSVFile(String fileName, CsvOptions csvOptions) throws IOException
	{
		this.fileName = fileName;
		this.csvOptions = csvOptions;
		this.delimiter = csvOptions.delimiter;
		targetCount = Files.size(Paths.get(fileName));
	}

	/**
	 * Opens the file with the delimiter guessed from its first line.
	 */
	public void init() throws IOException
	{
		init(true);
	}

	/**
	 * Opens the file and reads the column names.
	 * @param isDetectDelimiter whether the delimiter is guessed from the first line (the most
	 *        frequent of , ; tab |) instead of taken from the options
	 */
	public void init(boolean isDetectDelimiter) throws IOException
	{
		close();
		if (isDetectDelimiter)
			delimiter = detectDelimiter();

		CSVFormat csvFormat = CSVFormat.EXCEL.builder().setDelimiter(delimiter).setQuote(csvOptions.encapsulator)
				.setIgnoreEmptyLines(true).build();
		in = new CountingInputStream(new FileInputStream(fileName));
		parser = CSVParser.parse(new InputStreamReader(in, StandardCharsets.UTF_8), csvFormat);
		records = parser.iterator();

		columnNames = new ArrayList<>();
		if (csvOptions.isAddColHeaders && records.hasNext())
			records.next().forEach(columnNames::add);
	}

	/**
	 * Called once per record; throwing stops the import.
	 */
	protected abstract void processDocument(Document document) throws InterruptedException;

	/**
	 * Reads all records; the file is closed at the end, however the run ends.
	 */
	public void run() throws InterruptedException
	{
		try
		{
			while (records.hasNext())
				processDocument(toDocument(records.next()));
		}
		finally
		{
			close();
		}
	}

	/**
	 * @return the number of bytes read from the file so far.
	 */
	public long getOffset()
	{
		CountingInputStream counter = in;
		return counter == null ? targetCount : counter.getCount();
	}

	protected Document toDocument(CSVRecord record)
	{
		BasicDBObject dbObj = new BasicDBObject();
		for (int i = 0; i < record.size(); i++)
		{
			String name = i < columnNames.size() ? columnNames.get(i) : "field" + (i + 1);
			String text = record.get(i);
			if (text.isEmpty() && !csvOptions.isLeaveNullEmpty)
				continue;

			// "a.b.c" is put as c into the embedded documents a and a.b
			String[] path = name.split("\\.");
			BasicDBObject parent = dbObj;
			for (int p = 0; p < path.length - 1; p++)
			{
				Object sub = parent.get(path[p]);
				if (!(sub instanceof BasicDBObject))
				{
					sub = new BasicDBObject();
					parent.put(path[p], sub);
				}
				parent = (BasicDBObject) sub;
			}
			parent.put(path[path.length - 1], toValue(name, text));
		}
		return MongoConverter.convertToDocument(dbObj, "");
	}

	private static Object toValue(String name, String text)
	{
		if (text.isEmpty() || text.equals("null"))
			return null;
		if (text.equals("true") || text.equals("false"))
			return Boolean.valueOf(text);
		if (name.equals("_id") && ObjectId.isValid(text))
			return new ObjectId(text);
		if (NUMBER.matcher(text).matches())
		{
			if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0)
			{
				try
				{
					long l = Long.parseLong(text);
					if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
						return (int) l;
					return l;
				}
				catch (NumberFormatException ex)
				{
					// too big for a long: kept as a double
				}
			}
			return Double.parseDouble(text);
		}
		return text;
	}

	private char detectDelimiter() throws IOException
	{
		String firstLine;
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(fileName), StandardCharsets.UTF_8))
		{
			firstLine = reader.readLine();
		}
		char best = delimiter;
		long bestCount = 0;
		for (char c : DELIMITER_CANDIDATES.toCharArray())
		{
			long count = firstLine == null ? 0 : firstLine.chars().filter(ch -> ch == c).count();
			if (count > bestCount)
			{
				best = c;
				bestCount = count;
			}
		}
		return best;
	}

	private void close()
	{
		try
		{
			if (parser != null)
				parser.close();
			else if (in != null)
				in.close();
		}
		catch (IOException ex)
		{
			// nothing left to read from it
		}
		parser = null;
		in = null;
	}
}
