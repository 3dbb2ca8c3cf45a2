/*
 * Reads documents from a CSV file through the parent importer and writes each one into a target
 * collection. run first gets the collection through connectToTarget and may drop it, then runs the
 * parent's import, whose parsed documents arrive in processDocument. apply chooses the _id
 * according to the insertion mode and upserts the document. A failure in apply is rethrown as
 * InterruptedException, and dispose runs in a finally block whether or not the import succeeded.
 */
package t3.utils.mongodb.importexport;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.mongodb.MongoSocketException;
import com.mongodb.WriteConcern;

import java.io.IOException;

import org.bson.types.ObjectId;
import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.export.CsvOptions;
import t3.utils.export.DocumentImporterFromCSVFile;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.mongodb.MongoConverter;

/**
 * Synchronously imports a set of documents from a CSV file into a target connection.
 */

public class DocumentImporterFromCSVFiletoDB extends DocumentImporterFromCSVFile
{

	/**
	 * Must be set before run for dispose to close the client; by default the connection stays
	 * open.
	 */
	public void setCloseTargetConnection(boolean closeTargetConnection)
	{
		this.closeTargetConnection = closeTargetConnection;
	}

	private String filenName;
	private Connection targetConnection;
	private String targetDbName;
	private String targetCollName;
	
	private DB targetDB = null;
	private DBCollection targetCollection = null;
	private MongoClient targetClient;

	private DocumentInsertionMode insertionMode = DocumentInsertionMode.OVERWRITE_EXISTING;
	private boolean closeTargetConnection = false;
	private String connectErrMsg;
	/**
	 * Counts documents left out in SKIP mode or because their _id is null; the runnable subclass
	 * reads it after the run.
	 */
	protected long docsSkipped = 0;
	
	public DocumentImporterFromCSVFiletoDB(String filenName, Connection targetConnection, String targetDbName,
			String targetCollName) throws IOException
	{
		// This constructor uses default CSV options and keeps the OVERWRITE_EXISTING mode set on
		// the field.
		super(filenName, new CsvOptions());
		this.filenName = filenName;
		this.targetConnection = targetConnection;
		this.targetDbName = targetDbName;
		this.targetCollName = targetCollName;
		targetDB = null;
		targetClient = null;
		init();
	}
	
	public DocumentImporterFromCSVFiletoDB(String fileName, CsvOptions options, Connection targetConnection,
			String targetDbName, String targetCollName, DocumentInsertionMode mode) throws IOException
	{
		super(fileName, options);
		this.filenName = fileName;
		this.targetConnection = targetConnection;
		this.targetDbName = targetDbName;
		this.targetCollName = targetCollName;
		targetDB = null;
		targetClient = null;
		this.insertionMode = mode;
		init(false);
	}

	
	
	@Override
	protected void processDocument(Document root) throws InterruptedException
	{
		// targetCollection is set only by connectToTarget, which run calls first, so
		// processDocument depends on run having started the import.
		assert targetCollection != null;
		DBObject rawDbObj = MongoConverter.convertToDBObject(root);
		String refErrMsg[] =
		{ "" };
		if (!apply(root, rawDbObj, refErrMsg))
		{
			// The message from apply becomes the text of the exception.
			throw new InterruptedException(refErrMsg[0]);
		}
	}
	
	protected boolean apply(Document document, DBObject rawDbObj, String refErrMsg[])
	{
		String errMsg = "";
		try
		{
			// Every document gets a new ObjectId in ALWAYS_INSERT_WITH_NEW_ID mode, and so does
			// any document without an _id.
			if (insertionMode == DocumentInsertionMode.ALWAYS_INSERT_WITH_NEW_ID || 
					!rawDbObj.containsField("_id"))
			{
				rawDbObj.put("_id", new ObjectId());
			}
			else
			{
				// In OVERWRITE_EXISTING mode the _id is kept and the upsert below replaces any
				// stored document with that _id; all other modes look the _id up first.
				if (insertionMode != DocumentInsertionMode.OVERWRITE_EXISTING && 
						rawDbObj.containsField("_id"))
				{
					Object _id = rawDbObj.get("_id");
					if (_id == null)
					{
						docsSkipped++; return true; // Problem: We have a root document with _id-field = null??? Must be a corrupt document -- But: Don't abort
					}
					DBObject existing = targetCollection.findOne(_id);
					if (existing != null)
					{
						// Pre-existing document found:
						if (insertionMode == DocumentInsertionMode.ABORT)
						{
							refErrMsg[0] = 	"The target collection already contains object with _id:\n" + _id.toString();
							return false;
						}
						if (insertionMode == DocumentInsertionMode.SKIP)
						{
							docsSkipped++;
							return true;
						}
						// In any other mode, a clash gets a fresh _id, so the document is added
						// beside the stored one instead of replacing it.
						rawDbObj.put("_id", new ObjectId());
					}
				}
			}
			
			// A partial object is copied into a new BasicDBObject with the same fields before it
			// is written.
			if (rawDbObj.isPartialObject() && rawDbObj instanceof BasicDBObject)
				rawDbObj = new BasicDBObject((BasicDBObject)rawDbObj);
			// An upsert with multi set to false, matched on _id: it inserts when no document has
			// that _id and replaces the one that does, and waits for an acknowledged write.
			targetCollection.update(new BasicDBObject("_id", rawDbObj.get("_id")), rawDbObj, true, false, WriteConcern.ACKNOWLEDGED); 
		}
		catch (MongoSocketException ex)
		{
			// MongoSocketException is a subclass of MongoException, so it is caught first to keep
			// its more specific message.
			errMsg = "Connection error to target database!\n" + ex.getMessage();
		}
		catch (MongoException ex)
		{
			errMsg = "Target database error!\n" + ex.getMessage();
		}
		catch (IllegalStateException ex)
		{
			errMsg = "Connection to target database was closed!";
		}
		catch (Exception ex)
		{
			errMsg = "An error occurred while writing to target database:\n" + ex.getMessage();
		}
		
		if (!errMsg.isEmpty())
		{
			refErrMsg[0] = errMsg;
			return false;
		}
		return true;
	}
	
	protected boolean connectToTarget()
	{
		try
		{
			// If the client is not a MongoClient, the ClassCastException falls into the last catch
			// and is logged.
			targetClient = (MongoClient) targetConnection.getClient();
			targetDB = targetClient.getDB(targetDbName);
			targetCollection = targetDB.getCollection(targetCollName);
			return true;
		}
		catch (MongoSocketException ex)
		{
			connectErrMsg = "Connection error to target database!\n" + ex.getMessage();
			return false;
		}
		catch (MongoException ex)
		{
			connectErrMsg = "Target database error!\n" + ex.getMessage();
			return false;
		}
		catch (IllegalStateException ex)
		{
			connectErrMsg = "Connection to target database was closed!";
			return false;
		}
		catch (Exception ex)
		{
			connectErrMsg = "An error occurred while connecting to target database";
			Logger.error(ex, connectErrMsg, new Object[0]);
			return false;
		}
	}
	
	@Override
	public void run() throws InterruptedException
	{
		// If the connection fails, run() throws its error without importing.
		if (!connectToTarget())
			throw new IllegalStateException(connectErrMsg);
		// The collection is emptied before any document is read from the file.
		if (insertionMode == DocumentInsertionMode.DROP_EXISTING_COLLECTION)
			targetCollection.drop();
		try
		{
			super.run();
		}
		finally
		{
			dispose();
		}
	}
	
	/**
	 * This will perform disposal logic, i.e. close the target connection if required
	 *
	 */
	private void dispose()
	{
		// The client is closed only when closeTargetConnection was set. Otherwise the caller keeps
		// ownership of the connection.
		if (targetClient != null && closeTargetConnection)
			targetClient.close();
	}	
}
