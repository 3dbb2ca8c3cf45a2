/*
 * A ConnectionManager for MongoDB: the constructor sets the inherited connector to a
 * MongoDBConnector and registers three shared external import source instances.
 */
package t3.utils.connman.mongodb;

import t3.utils.connman.ConnectionManager;
import t3.utils.connman.MongoBoosterImportSource;
import t3.utils.connman.MongoVueImportSource;
import t3.utils.connman.RoboMongoImportSource;

public class ConnectionManagerMongo extends ConnectionManager {

	public ConnectionManagerMongo() {
		this.connector = new MongoDBConnector();

		registerExternalImportSource(RoboMongoImportSource.getInstance());
		registerExternalImportSource(MongoBoosterImportSource.getInstance());
		registerExternalImportSource(MongoVueImportSource.getInstance());
	}

}
