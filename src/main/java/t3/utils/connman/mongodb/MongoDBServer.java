/*
 * Pairs a host name with a port number in two private fields.
 */
package t3.utils.connman.mongodb;

public class MongoDBServer {
	
	private String	host;
	private int		port;

}
