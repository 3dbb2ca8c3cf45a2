package t3.utils.mongodb;

import com.mongodb.DBObject;

import t3.utils.QueryResult;

/**
 * A query result whose query, projection and sort are MongoDB documents.
 */
public class QueryResultMongo extends QueryResult {
	public QueryResultMongo(DBObject query, DBObject projection, DBObject sort) {
		super(query, projection, sort);
	}

	public QueryResultMongo(DBObject query, DBObject projection, DBObject sort, Type type) {
		super(query, projection, sort, type);
	}
}
