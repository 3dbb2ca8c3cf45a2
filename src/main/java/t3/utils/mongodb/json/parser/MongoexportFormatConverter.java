package t3.utils.mongodb.json.parser;

import com.google.common.io.BaseEncoding;
import com.mongodb.DBRef;

import java.util.Date;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.bson.BSONObject;
import org.bson.BsonUndefined;
import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.joda.time.DateTime;

public class MongoexportFormatConverter {
	/**
	 * Tries each extended-JSON wrapper in turn and returns the first match, or null when the
	 * object matches none of them. checkForCode needs exactly one key, so a {$code, $scope} object
	 * falls through to checkForCodeWScope.
	 */
	static Object convertToBSONType(BSONObject object) {
		// Check for ObjectId type
		Object retVal = checkForObjectId(object);
		if (retVal != null)
			return retVal;
		
		// Check for NumberLong type
		retVal = checkForLong(object);
		if (retVal != null)
			return retVal;
		
		// Check for date type
		retVal = checkForDate(object);
		if (retVal != null)
			return retVal;

		// Check for Binary type
		retVal = checkForBinary(object);
		if (retVal != null)
			return retVal;

		//Check for Timestamp type
		retVal = checkForTimestamp(object);
		if (retVal != null)
			return retVal;
		
		//Check for Regex type
		retVal = checkForRegex(object);
		if (retVal != null)
			return retVal;
		
		//Check for DBRef type
		retVal = checkForDBRef(object);
		if (retVal != null)
			return retVal;
		
		//Check for Code type
		retVal = checkForCode(object);
		if (retVal != null)
			return retVal;
		
		//Check for CodeWScope type
		retVal = checkForCodeWScope(object);
		if (retVal != null)
			return retVal;
		
		//Check for MinKey type
		retVal = checkForMinKey(object);
		if (retVal != null)
			return retVal;
		
		//Check for MaxKey type
		retVal = checkForMaxKey(object);
		if (retVal != null)
			return retVal;
		
		//Check for Undefined type
		retVal = checkForUndefined(object);
		if (retVal != null)
			return retVal;
				
		return null;
	}
	
	/**
	 * Check whether the {@link BSONObject} represents a date and in such case returns
	 * its {@link java.util.Date} representation. Otherwise null is returned.
	 * <p/> 
	 * The {@code $date} value may be either a date string or a number of milliseconds.
	 * 
	 * @param object
	 *            a {@link BSONObject} to be checked
	 * @return {@link java.util.Date} representation in case the given BSON object represents a valid
	 *         "date" field, otherwise null is returned.
	 * @throws NullPointerException
	 *             in case the given BSON object is null
	 */
	static java.util.Date checkForDate(BSONObject object) {
		// Needs exactly one key, so a document with $date plus other fields is not converted. A
		// string that fails to parse gives null, and so does a number that is not a Long, such as
		// an Integer.
		if (object.containsField("$date") && object.keySet().size() == 1) {
			Object date = object.get("$date");
			
			if (date instanceof String) { // may be human readable date format, try to parse it
				DateTime dateTime = JsonParserMongoDB.parseDate((String) date);
				if (dateTime != null)
					return dateTime.toDate();
			} else if (date instanceof Long) // long millis number
				return new java.util.Date(((Long) date).longValue());
		}
		
		return null;
	}

	static Pattern checkForRegex(BSONObject object) {
		if (object.containsField("$regex")
				&& object.containsField("$options")
				&& object.keySet().size() == 2) {
			Object regex = object.get("$regex");
			Object options = object.get("$options");
			
			if (regex instanceof String && options instanceof String) {
				int flags = 0;
				// Flags are read until the first unknown letter and later letters are ignored. For
				// example, "ixq" gives CASE_INSENSITIVE | COMMENTS, while "qi" gives no flags.
				for (char c : ((String)options).toCharArray()) {
					if (c == 'i')
						flags |= Pattern.CASE_INSENSITIVE;
					else if (c == 'm')
						flags |= Pattern.MULTILINE;
					else if (c == 'u')
						flags |= Pattern.UNICODE_CASE;
					else if (c == 'c')
						flags |= Pattern.CANON_EQ;
					else if (c == 'x')
						flags |= Pattern.COMMENTS;
					else if (c == 's')
						flags |= Pattern.DOTALL;
					else if (c == 'd')
						flags |= Pattern.UNIX_LINES;
					else if (c == 't')
						flags |= Pattern.LITERAL;
					else
						break;
				}
				
				// A bad pattern or flag combination gives null instead of an exception, so
				// conversion moves on to the remaining checks.
				try {
					return Pattern.compile(
							(String) regex, flags);
				} catch (PatternSyntaxException syntaxException) {
					return null;
				} catch (StringIndexOutOfBoundsException outOfBoundsEx) {
					return null;
				} catch (IllegalArgumentException iae) {
					return null;
				}
			}
		}
		
		return null;
	}

	static BSONTimestamp checkForTimestamp(BSONObject object) {
		if (object.containsField("$timestamp")
				&& object.keySet().size() == 1) {
			Object ts = object.get("$timestamp");
			
			if (ts instanceof BSONObject) {
				BSONObject tsFields = (BSONObject)ts;
				if (tsFields.containsField("t")
						&& tsFields.containsField("i")
						&& tsFields.keySet().size() == 2) {
					Object t = tsFields.get("t");
					Object i = tsFields.get("i");
					if (t instanceof Integer
							&& i instanceof Integer) {
						// Both t and i must be Integer. Values that arrive as Long give null.
						return new BSONTimestamp((Integer)t, (Integer)i);
					}
				}
			}
		}
	
		return null;
	}
	
	static Code checkForCode(BSONObject object) {
		// Matches only a lone $code key. When $scope is also present, checkForCodeWScope handles
		// it.
		if (object.containsField("$code") && object.keySet().size() == 1) {
			Object code = object.get("$code");
			if (!(code instanceof String))
				return null;
			
			object.get("$scope");
			
			// we have proper $code field
			return new Code((String)code);
		} else
			return null;
	}
	
	static CodeWScope checkForCodeWScope(BSONObject object) {
		// Needs exactly these two keys, and $scope must itself be a document; anything else gives
		// null.
		if (object.containsField("$code") && object.containsField("$scope") && object.keySet().size() == 2) {
			Object code = object.get("$code");
			if (!(code instanceof String))
				return null;
			
			Object scope = object.get("$scope");
			if (!(scope instanceof BSONObject))
				return null;
			
			// we have proper $code field
			return new CodeWScope((String)code, (BSONObject)scope);
		} else
			return null;
	}

	static Long checkForLong(BSONObject object) {
		if (object.containsField("$numberLong")
				&& object.keySet().size() == 1) {
			Object l = object.get("$numberLong");
			if (l instanceof String) {
				try {
					// The number is carried as a string. Non-numeric or out-of-range text gives
					// null instead of throwing.
					return Long.parseLong((String) l);
				} catch (NumberFormatException ex) {}
			}
		}
		
		return null;
	}
	
	static ObjectId checkForObjectId(BSONObject object) {
		if (object.containsField("$oid") && object.keySet().size() == 1) {
			Object oid = object.get("$oid");
			if (oid instanceof String) {
				try {
					// ObjectId accepts only a 24-character hex string. Any other string throws,
					// and that gives null here.
					return new ObjectId((String)oid);
				} catch (IllegalArgumentException ex) {}
			}
		}
		
		return null;
	}
	
	/**
	 * Converts BSON Binary serialization format to an instance of
	 * {@link Binary} class.
	 * 
	 * @param object
	 *            object to be converted
	 * @return converted {@link Binary} object
	 */
	static Binary checkForBinary(BSONObject object) {
		if (object.containsField("$binary") && object.containsField("$type")
				&& object.keySet().size() == 2) {
			Object binDataStr = object.get("$binary");
			if (!(binDataStr instanceof String))
				return null;

			byte[] binData;
			try {
				// Text that is not valid base64 gives null.
				binData = BaseEncoding.base64().decode((String) binDataStr);
			} catch (Exception ex) {
				return null;
			}

			Object binType = object.get("$type");
			if (!(binType instanceof String))
				return null;

			String binTypeStr = (String) binType;
			// The subtype must be exactly two hex digits. Byte.parseByte is signed, so the
			// accepted range is "00" to "7f"; for example, "80" gives null.
			if (binTypeStr.length() != 2)
				return null;
			byte type = 0;
			try {
				type = Byte.parseByte(binTypeStr, 16);
			} catch (NumberFormatException ex) {
				return null;
			}

			return new Binary(type, binData);
		} else
			return null;
	}
	
	static DBRef checkForDBRef(BSONObject bsonObject) {
		// Unlike the other checks, extra keys are allowed here. $id may be any type, and $db is
		// used only when it is a string.
		if (bsonObject.containsField("$ref") && bsonObject.containsField("$id")) {
			Object ref = bsonObject.get("$ref");
			if (!(ref instanceof String))
				return null;
			
			// we have ref
			Object db = bsonObject.get("$db");
			if (db != null && db instanceof String) {
				return new DBRef(
						(String) db,
						(String) ref,
						bsonObject.get("$id"));
			} else {
				return new DBRef(
					(String) ref,
					bsonObject.get("$id"));
			}
		} else
			return null;
	}
	
	static MinKey checkForMinKey(BSONObject bsonObject) {
		if (bsonObject.containsField("$minKey") && bsonObject.keySet().size() == 1) {
			Object minKey = bsonObject.get("$minKey");
			// Only the Integer value 1 is accepted. {$minKey: 0} or a Long 1 gives null.
			if (minKey instanceof Integer && ((int)minKey) == 1) {
				// proper minKey object
				return new MinKey();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	static MaxKey checkForMaxKey(BSONObject bsonObject) {
		if (bsonObject.containsField("$maxKey") && bsonObject.keySet().size() == 1) {
			Object maxKey = bsonObject.get("$maxKey");
			// Same rule as for $minKey: only the Integer value 1 is accepted.
			if (maxKey instanceof Integer && ((int)maxKey) == 1) {
				// proper maxKey object
				return new MaxKey();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	static BsonUndefined checkForUndefined(BSONObject bsonObject) {
		if (bsonObject.containsField("$undefined") && bsonObject.keySet().size() == 1) {
			Object undefined = bsonObject.get("$undefined");
			// Only the value true is accepted.
			if (undefined instanceof Boolean && ((boolean)undefined) == true) {
				// proper undefined object
				return new BsonUndefined();
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
}
