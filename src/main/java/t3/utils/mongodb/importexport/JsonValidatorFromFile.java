package t3.utils.mongodb.importexport;

import com.google.common.io.CountingInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Validates a JSON file (UTF-8). Progress is counted in bytes of the file.
 */
public class JsonValidatorFromFile extends JsonValidator
{
	protected final String jsonFile;
	protected CountingInputStream in = null;
	protected Reader reader = null;
	protected final char[] buffer = new char[65536];

	public JsonValidatorFromFile(String jsonFile)
	{
		this.jsonFile = jsonFile;
		// File.length() is 0 for a missing file; init() then fails.
		targetCount = new File(jsonFile).length();
	}

	@Override
	protected void init() throws Exception
	{
		progressCount = 0;
		try
		{
			in = new CountingInputStream(new FileInputStream(jsonFile));
		}
		catch (IOException ex)
		{
			throw new Exception("Could not open '" + jsonFile + "'\n" + ex.getMessage());
		}
		// The reader decodes across chunk boundaries, so no character is split.
		reader = new InputStreamReader(in, StandardCharsets.UTF_8);
	}

	@Override
	protected String readNextBuffer() throws Exception
	{
		try
		{
			int n = reader.read(buffer);
			progressCount = in.getCount();
			if (n <= 0)
				return "";
			return new String(buffer, 0, n);
		}
		catch (IOException ex)
		{
			throw new Exception("Could not read from '" + jsonFile + "'\n" + ex.getMessage());
		}
	}

	@Override
	public void dispose()
	{
		try
		{
			if (reader != null)
				reader.close();
			else if (in != null)
				in.close();
		}
		catch (IOException ex)
		{
			// nothing left to read from it
		}
		reader = null;
		in = null;
	}
}
