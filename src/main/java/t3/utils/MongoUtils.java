package t3.utils;

import com.google.common.base.Strings;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

public class MongoUtils {

	/**
	 * Generate a name in the same style as Mongo does for an index i.e. '_' delimited list of key_val.
	 */
	public static String genIndexName(final DBObject keys) {
		StringBuilder name = new StringBuilder();
		for (String s : keys.keySet()) {
			if (name.length() > 0) {
				name.append('_');
			}
			name.append(s).append('_');
			Object val = keys.get(s);
			if (val instanceof Number || val instanceof String) {
				name.append(val.toString().replace(' ', '_'));
			}
		}
		return name.toString();
	}

	/**
	 * Follows a dotted path; list segments must be numeric. Returns null for a null or empty path,
	 * a missing segment, a non-numeric list index or a scalar mid-path. A stored null looks the
	 * same as a missing field.
	 */
	public static Object getEmbeddedField(DBObject root, String pathName)
	{
	    if (Strings.isNullOrEmpty(pathName)) {
            return null;
        }
	    
		String[] path = pathName.split("\\.");
		Object curr = root;
		for (int i = 0; i < path.length; ++i) {
			if (curr instanceof BasicDBObject) {
			    curr = ((BasicDBObject) curr).get(path[i]);
		    } else if (curr instanceof BasicDBList) {
		    	try {
		    	    // The parse only validates; the lookup still uses the string segment.
		    	    Integer.parseInt(path[i]); // fails if not a number
		    	    curr = ((BasicDBList) curr).get(path[i]);
		    	} catch (NumberFormatException ex) {
		    		return null; // failed numeric parse
		    	}
		    } else {
	            // if we are mid-chain and can't split, it doesn't exist.
	            curr = null;
	        }
		    if (curr == null) {
	            return null;
	        }
		}

		return curr;
	}
	
    /**
     * Walks the path like getEmbeddedField and does nothing if any segment is missing. After the
     * loop prev holds the container of the last segment.
     */
    public static void removeEmbeddedField(DBObject root, String pathName) {
        if (root == null) {
            return;
        }
        if (Strings.isNullOrEmpty(pathName)) {
            return;
        }
        String[] path = pathName.split("\\.");
        Object curr = root;
        Object prev = null;
        for (int i = 0; i < path.length; ++i) {
            prev = curr;
            if (curr instanceof BasicDBObject) {
                curr = ((DBObject) curr).get(path[i]);
            } else if (curr instanceof BasicDBList) {
                try {
                    Integer.parseInt(path[i]); // may fail if not a number
                    curr = ((BasicDBList) curr).get(path[i]);
                } catch (NumberFormatException ex) {
                    return; // failed numeric parse
                }
            } else {
                // if we are mid-chain and can't split, it doesn't exist.
                curr = null;
            }
            if (curr == null) {
                return;
            }
        }
        
        if (prev instanceof BasicDBObject) {
            ((DBObject) prev).removeField(path[path.length - 1]);
        } else if (prev instanceof BasicDBList) {
            try {
                // Negative list indices are left alone.
                if (Integer.parseInt(path[path.length - 1]) >= 0) {
                    ((BasicDBList) prev).removeField(path[path.length - 1]);
                }
            } catch (NumberFormatException ex) {
                // ignore, not a number so do nothing
            }
        }
    }

}
