package t3.utils.mongodb.importexport;

import com.mongodb.Bytes;
import com.mongodb.MongoClient;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.connman.ConnectionManager;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.mongodb.query.DocumentRetriever;

/**
 * "Imports" JSON documents from a source collection into a target collection.
 * 
 * This is dead easy because I can simply subclass the {@link DocumentExporterToCollection} and just do everything
 * the other way 'round.
 * 
 */
public class DocumentImporterFromCollection extends DocumentExporterToCollection
{
	protected final Connection sourceConnection;
	
	public DocumentImporterFromCollection(Connection thisConnection, String thisDbName, String thisCollName, 
			Connection sourceConnection, String sourceServerDescription, String sourceDbName, String sourceCollName,
			DocumentInsertionMode documentInsertionMode, DocumentRetriever.Callbacks callbacks, 
			ConnectionManager connectionManager)
	{
		// In this case, we import FROM the source connection INTO our own connection. Parent is Exporter, however!
		super((MongoClient)sourceConnection.getClient(), sourceServerDescription, sourceDbName, sourceCollName, null, null, null, 0, 0, 
			  thisConnection, thisDbName, thisCollName, false, 
			  documentInsertionMode, callbacks, connectionManager);
		this.sourceConnection = sourceConnection;
		isGenerateResultSet = false;
		isConvertSourceDBObject = false;
		// NOTIMEOUT keeps the source cursor alive during long copies between collections.
		cursorOptions = Bytes.QUERYOPTION_NOTIMEOUT;
	}
	
	@Override
	protected boolean dispose(String[] refErrorMsg)
	{
		// Only the source cursor and the source connection are released here. The target
		// connection stays open.
		closeCursor();
		Logger.debug("DocumentImporterFromCollection: closing source collection");
		// With no connection manager, the source connection is left open.
		if (connectionManager != null)
			connectionManager.closeConnection(sourceConnection);
		return true;
	}	
}
