/*
 * Reads MongoDB shell-style JSON into BasicDBObject trees. Besides plain JSON it accepts shell
 * constructors such as ObjectId, ISODate, NumberLong, the UUID variants, BinData, DBRef,
 * CodeWScope, Timestamp, Symbol and regexes. parseTopLevelObject runs an iterative loop over an
 * explicit stack of open containers: parseValue pushes each new '{' or '[' and returns it empty,
 * the loop fills whichever container is on top, and '}' or ']' pops it. Scalars and constructor
 * calls are read by dedicated methods that advance the inherited offset, line and line-offset
 * fields; every public entry point resets these, so an instance works on one text at a time. When
 * mongoexport checking is on, each closed object is offered to MongoexportFormatConverter, and any
 * non-null result replaces it in its parent.
 */
package t3.utils.mongodb.json.parser;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.BsonUndefined;
import org.bson.types.BSONTimestamp;
import org.bson.types.BasicBSONList;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import t3.utils.json.JsonParseException;
import t3.utils.json.JsonParser;
import t3.utils.mongodb.UUIDFormatter;
import t3.utils.mongodb.UUIDHelpers;

/**
 * A JSON parser for MongoDB-style extended JSON, optionally converting
 * subdocuments written in 'mongoexport' format to their BSON types.
 */
public class JsonParserMongoDB extends JsonParser {
	
	/**
	 * One container being filled. object is the BasicDBObject or BasicDBList; parent and name say
	 * where a mongoexport conversion must store its replacement; the two counters enforce comma
	 * placement. In {"a":1,"b":2} the second field makes numFields 2, which passes because
	 * numCommas + 1 is also 2. Without the comma, numFields 2 exceeds 0 + 1 and 'Missing comma' is
	 * raised. In {"a":1,,} the second comma makes numCommas 2, above numFields 1, giving 'Extra
	 * comma'.
	 */
	static class StackObject {
		protected StackObject(BSONObject object, BSONObject parent, String
				name) {
			this.object = object;
			this.parent = parent;
			this.name = name;
		}
		BSONObject object;
		/**
		 * Null for the object opened by parseTopLevelObject, so a converted top-level value is
		 * only returned, never stored in a parent.
		 */
		BSONObject parent;
		/**
		 * The field key, or for an array parent the element's index as a string.
		 */
		String name;
		int numFields = 0;
		int numCommas = 0;
	}
	
	/**
	 * Stack of containers still open; each public entry point replaces it with a new list.
	 * parseTopLevelObject records its depth on entry, so a nested call for a DBRef id or a
	 * CodeWScope scope works above the entries of the enclosing document and stops as soon as its
	 * own object closes.
	 */
	protected List<StackObject> openObjectStack;
	/**
	 * Set by parse(boolean, boolean) for the whole run; the single-value entry points leave it
	 * unchanged.
	 */
	protected boolean isCheckForMongoexportFormat = false;
	/**
	 * Static, so one formatter is shared by every instance for turning UUID text into bytes.
	 */
	protected static UUIDFormatter uuidFormatter = new UUIDFormatter();

	/**
	 * Parses the buffer as a JSON text, and extracts the first JSON document
	 * available in the buffer.
	 * The extracted JSON document is returned in outDoc. The function's return
	 * value is the next offset in the buffer where subsequent JSON text may
	 * begin; if there are no JSON objects left, the function returns -1. If
	 * there are any syntactical errors, the function throws a
	 * {@link JsonParseException}.
	 *
	 * @param jsonBuffer the buffer to parse.
	 * @param outDoc the output document that will receive the extracted JSON
	 *			 object; the existing content of the document will be discarded.
	 * @param startOffset the starting offset from where the parser will begin
	 *			 looking for JSON objects.
	 * @param isCheckForMongoexportFormat true if the parser will check for
	 *			 subdocuments in 'mongoexport' format, false otherwise.
	 * @return the next offset in the buffer where subsequent JSON objects may
	 *			be available. A value of -1 indicates there are no more JSON
	 *			objects in the buffer.
	 * @throws JsonParseException
	 */
	public int parseNextDocument(String jsonBuffer, BasicDBObject outDoc,
			int startOffset, boolean isCheckForMongoexportFormat) throws
			JsonParseException {
		// Rebinds the parser to the buffer and clears outDoc first, so after a thrown error outDoc
		// is left empty rather than holding an earlier document.
		jsonText = jsonBuffer;
		outDoc.clear();
		offset = 0;
		currLine = 0;
		currLineOffset = 0;
		// Stepping to startOffset from 0 leaves offset on the character before the document, such
		// as the '[' or ',' of an array of documents, which parseTopLevelObject steps over.
		moveForward(startOffset);
		// An offset at the end of the buffer, as returned after its last document, has no more.
		if (isEOF()) {
			return -1;
		}
		
		try {
			// Not expecting a single object, so text after the document is left for the next call
			// instead of raising 'Orphan character detected'. On return, offset rests on the next
			// non-whitespace character after the closing '}', such as the ',' between documents.
			BasicDBObject topLevelDoc = parse(false, isCheckForMongoexportFormat);
			// The cast selects the BSONObject overload of putAll, copying the parsed fields into
			// the caller's object.
			outDoc.putAll((BSONObject) topLevelDoc);
		}
		catch (JsonParseException pex) {
			// A parse error raised once the end of the buffer was reached, such as an unfinished
			// last document, is reported as no more documents (-1); errors before the end are
			// rethrown.
			if (isEOF()) {
				return -1;
			}
			throw pex;
		}
		
		// The value to pass as startOffset on the next call.
		return offset;
	}
	
	/**
	 * Null text gives null here. The overload below instead hands null on to parse(boolean,
	 * boolean), which returns an empty document for it.
	 */
	public BasicDBObject parse(String jsonText) throws JsonParseException {
		if (jsonText == null) {
			return null;
		}
		
		this.jsonText = jsonText;
		// -1 tells parseTopLevelObject that the text starts at its first character, so nothing is
		// stepped over before looking for '{'.
		offset = -1;
		currLine = 0;
		currLineOffset = 0;
		
		// A single object is expected, so any non-whitespace character after it is an error.
		return parse(true, false);
	}
	
	public BasicDBObject parse(String jsonText, boolean
			isCheckForMongoexportFormat) throws JsonParseException {
		this.jsonText = jsonText;
		offset = -1;
		currLine = 0;
		currLineOffset = 0;
		
		return parse(true, isCheckForMongoexportFormat);
	}
	
	protected BasicDBObject parse(boolean isExpectingSingleObject, boolean
			isCheckForMongoexportFormat) throws JsonParseException {
		// Resets the base parser's string and comment state left by a previous run. Comment
		// detection is on here, while the single-value entry points below turn it off.
		isInsideString = 0;
		isInsideLineComment = false;
		isInsideBlockComment = false;
		isDetectComments = true;
		
		openObjectStack = new ArrayList<>();
		this.isCheckForMongoexportFormat = isCheckForMongoexportFormat;
		
		// Null or empty text, or a start offset already at the end, yields an empty document
		// rather than an error.
		if (Strings.isNullOrEmpty(jsonText) || isEOF()) {
			return new BasicDBObject();
		}
		int sz = jsonText.length();
		
		// Top-level element MUST be an object
		Object topLevelObject = parseTopLevelObject();
		// With mongoexport checking on, the top-level object can be replaced by the converter's
		// result, which fails this check unless it is itself a BasicDBObject.
		if (!(topLevelObject instanceof BasicDBObject)) {
			throw new JsonParseException("Document must be of type object", 0,
					1, 1);
		}
		BasicDBObject res = (BasicDBObject) topLevelObject;
		moveToNextNonWhiteSpace();
		if (isExpectingSingleObject && offset >= 0 && offset < sz) {
			throw new JsonParseException("Orphan character detected", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		
		return res;
	}
	
	/**
	 * This assumes that the opening '{' hasn't been processed yet.
	 */
	protected Object parseTopLevelObject() throws JsonParseException {
		// offset >= 0 means a caller left the parser inside text (parseNextDocument, DBRef,
		// CodeWScope), while -1 comes from the parse(String...) overloads at the start of text.
		boolean isBeforeObject = offset >= 0;
		if (offset < 0) {
			offset = 0;
		}
		
		Object result = null;
		// Depth of the stack before this object is pushed. The loop ends when the stack returns to
		// this depth, which lets DBRef and CodeWScope reuse this method for an object embedded in
		// a larger document.
		int initStackSize = openObjectStack.size();

		// A character other than '{' at the current position is stepped over once before
		// whitespace is skipped, unless the text starts here. Callers can therefore leave offset
		// just before the object.
		char c = jsonText.charAt(offset);
		if (c != '{' && isBeforeObject) {
			moveRight();
		}
		
		// Text with nothing left, or only whitespace, after the skipped character gives an empty
		// document.
		if (isEOF()) {
			return new BasicDBObject();
		}
		moveToNextNonWhiteSpace();
		if (isEOF())
			return new BasicDBObject();
		if (jsonText.charAt(offset) != '{') {
			throw new JsonParseException("Expecting an opening '{'", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		result = new BasicDBObject();
		// No parent: the top-level object is reached only through result.
		openObjectStack.add(new StackObject((BasicDBObject) result, null, ""));
		moveRight();
		
		while (!isEOF()) {
			moveToNextNonWhiteSpace();
			// The stack dropping back to the entry depth means this call's object has just closed;
			// offset is left on the next non-whitespace character for the caller.
			if (isEOF() || openObjectStack.size() <= initStackSize) {
				break;
			}
			
			c = jsonText.charAt(offset);
			if (c == '}') {
				if (openObjectStack.size() == initStackSize || !(getCurrStackObj().
						object instanceof BasicBSONObject)) {
					throw new JsonParseException("Unexpected '}'",
							offset, currLine + 1, offset - currLineOffset + 1);
				}
				
				// Popped before conversion, so the size check below can tell whether the closed
				// object was this call's own.
				StackObject topObj = openObjectStack.remove(openObjectStack.size() - 1);
				if (isCheckForMongoexportFormat) {
					// A null result means the object is not a mongoexport-style value, and it
					// stays as parsed.
					Object typeObj = MongoexportFormatConverter.convertToBSONType(topObj.object);
					if (typeObj != null) {
						if (topObj.parent != null) {
							// Overwrites the container stored when the object was opened. For an
							// array parent the name is the index string, e.g. "0" for its first
							// element, so the converted value takes that slot.
							topObj.parent.put(topObj.name, typeObj);
						}
						// The object that just closed was the one this call opened, so the
						// converted value becomes the return value.
						if (openObjectStack.size() <= initStackSize) {
							result = typeObj;
						}
					}
				}
				moveRight();
				continue;
			}
			else if (c == ']') {
				// Mirrors the '}' case: a ']' must close a list.
				if (openObjectStack.size() == initStackSize || !(getCurrStackObj().
						object instanceof BasicBSONList)) {
					throw new JsonParseException("Unexpected ']'", offset,
							currLine + 1, offset - currLineOffset + 1);
				}
				openObjectStack.remove(openObjectStack.size() - 1);
				moveRight();
				continue;
			}
			else if (c == ',') {
				StackObject stackObject = getCurrStackObj();
				// Counts the comma against the container on top and errors once commas outnumber
				// fields. A trailing comma such as {"a":1,} is accepted, but {"a":1,,} and a
				// leading {,"a":1} are not.
				++stackObject.numCommas;
				if (stackObject.numCommas > stackObject.numFields) {
					throw new JsonParseException("Extra comma",
							offset, currLine + 1, offset - currLineOffset + 1);
				}
				moveRight();
				continue;
			}
			
			// Anything else starts a field or an array element of the container on top.
			BSONObject curr = openObjectStack.get(openObjectStack.size() - 1).
					object;
			if (curr instanceof BasicBSONObject) {
				StackObject stackObject = getCurrStackObj();
				++stackObject.numFields;
				// A field count more than one above the comma count means two members were not
				// separated by a comma.
				if (stackObject.numFields > (stackObject.numCommas + 1)) {
					throw new JsonParseException("Missing comma",
							offset, currLine + 1, offset - currLineOffset + 1);		
				}
				String key = parseKey();
				// When parseKey yields an empty key, no value is parsed or stored on this pass.
				if (!key.isEmpty()) {
					// For '{' or '[', parseValue pushes the new container and returns it empty;
					// putting it now lets later iterations fill it in place. The end markers limit
					// what may follow a scalar.
					Object value = parseValue(curr, key, ",}");
					curr.put(key, value);
				}
			}
			else if (curr instanceof BasicBSONList) {
				StackObject stackObject = getCurrStackObj();
				++stackObject.numFields;
				if (stackObject.numFields > (stackObject.numCommas + 1)) {
					throw new JsonParseException("Missing comma",
							offset, currLine + 1, offset - currLineOffset + 1);		
				}
				
				BasicBSONList array = (BasicBSONList) curr;
				// The element's future index is passed as its name, e.g. "2" for a list already
				// holding two elements, so a mongoexport conversion can later replace that slot.
				Object element = parseValue(array, Integer.toString(array.size()),
						",]");
				array.add(element);
			}
			else {
				throw new JsonParseException("Illegal state",
						offset, currLine + 1, offset - currLineOffset + 1);
			}
		}
		
		// Text ran out while this call's object, or one nested in it, was still open.
		if (openObjectStack.size() > initStackSize) {
			throw new JsonParseException("Unterminated object",
					offset, currLine + 1, offset - currLineOffset + 1);
		}
		
		return result;
	}
	
	/**
	 * Returns the container on top; an empty stack means a structural character turned up with
	 * nothing open.
	 */
	private StackObject getCurrStackObj() throws JsonParseException {
		if (openObjectStack.size() == 0) {
			throw new JsonParseException("Orphan character", offset, currLine +
					1, offset - currLineOffset + 1);
		}
		return openObjectStack.get(openObjectStack.size() - 1);
	}
	
	/**
	 * Reads one value at offset for field name of parent. Containers are only opened here, while
	 * scalars and constructor calls are read fully and must be followed by one of endMarkers or
	 * the end of text. Reaching the end before any value returns null without error, and the
	 * caller's loop then reports 'Unterminated object'.
	 */
	protected Object parseValue(BSONObject parent, String name, String endMarkers) throws
			JsonParseException {
		moveToNextNonWhiteSpace();
		if (isEOF()) {
			return null;
		}
		
		Object res = null;
		char c = jsonText.charAt(offset);

		// The start position is saved so a missing value is reported where the value should have
		// begun.
		int startValuePos = offset;
		int startValLine = currLine;
		int startValLineOffset = currLineOffset;
		
		boolean explicitNullValue = false;
		
		// No end-marker check for containers, since their contents follow and are read by the
		// caller's loop.
		if (c == '{') {
			moveRight();
			BasicDBObject object = new BasicDBObject();
			openObjectStack.add(new StackObject(object, parent, name));
			res = object;
		}
		else if (c == '[') {
			moveRight();
			BasicDBList list = new BasicDBList();
			openObjectStack.add(new StackObject(list, parent, name));
			res = list;
		}
		else {
			// A shell-style 'new' prefix, as in new Date(0), is skipped along with any whitespace
			// after it, and dispatch uses the character that follows.
			if (jsonText.startsWith("new", offset)) {
				offset += "new".length();
				moveToNextNonWhiteSpace();
				if (isEOF()) {
					throw new JsonParseException("Unexpected end of JSON text",
							jsonText.length(), currLine +
							1, offset - currLineOffset + 1);
				}
				c = jsonText.charAt(offset);
			}
			
			// A lower-cased window of at most 20 characters lets true, false, null, NaN and
			// Infinity match in any case, e.g. TRUE or Null. The constructor names are matched
			// case-sensitively on the original text.
			String jsonTextLowerCase = jsonText.substring(offset, Math.min(jsonText.length(),
					offset + 20)).toLowerCase();
			// Both double and single quotes open a string.
			if (c == '"' || c == '\'') {
				res = parseString();
			}
			else if (jsonText.startsWith("NumberInt", offset)) {
				res = parseNumberInt();
			}
			else if (jsonText.startsWith("NumberLong", offset)) {
				res = parseNumberLong();
			}
			else if (jsonText.startsWith("ObjectId", offset)) {
				res = parseObjectId();
			}
			else if (jsonText.startsWith("ISODate", offset)) {
				res = parseIsoDate();
			}
			else if (jsonText.startsWith("Date", offset)) {
				res = parseDate();
			}
			else if (jsonText.startsWith("LUUID", offset)) {
				res = parseLUUID();
			}
			else if (jsonText.startsWith("CSUUID", offset)) {
				res = parseCSUUID();
			}
			else if (jsonText.startsWith("JUUID", offset)) {
				res = parseJUUID();
			}
			else if (jsonText.startsWith("PYUUID", offset)) {
				res = parsePYUUID();
			}
			else if (jsonText.startsWith("UUID", offset)) {
				res = parseUUID();
			}
			else if (jsonTextLowerCase.startsWith("true")) {
				offset += "true".length();
				res = true;
			}
			else if (jsonTextLowerCase.startsWith("false")) {
				offset += "false".length();
				res = false;
			}
			else if (jsonTextLowerCase.startsWith("null")) {
				offset += "null".length();
				// Marks null as a real value so the missing-value check below does not fire.
				explicitNullValue = true;
				res = null;
			}
			else if (jsonTextLowerCase.startsWith("nan")) {
				offset += "nan".length();
				res = Double.NaN;
			}
			else if (jsonTextLowerCase.startsWith("infinity")) {
				offset += "infinity".length();
				res = Double.POSITIVE_INFINITY;
			}
			else if (jsonTextLowerCase.startsWith("+infinity")) {
				offset += "+infinity".length();
				res = Double.POSITIVE_INFINITY;
			}
			else if (jsonTextLowerCase.startsWith("-infinity")) {
				offset += "-infinity".length();
				res = Double.NEGATIVE_INFINITY;
			}
			else if (jsonText.startsWith("MinKey", offset)) {
				offset += "MinKey".length();
				res = new MinKey();	
			}
			else if (jsonText.startsWith("MaxKey", offset)) {
				offset += "MaxKey".length();
				res = new MaxKey();
			}
			else if (jsonText.startsWith("function", offset)) {
				res = new Code(parseCode());
			}
			else if (jsonText.startsWith("Timestamp", offset)) {
				res = parseTimestamp();
			}
			else if (jsonText.startsWith("Symbol", offset)) {
				res = parseSymbol();
			}
			else if (jsonText.startsWith("DBRef", offset)) {
				res = parseDBRef();
			}
			else if (jsonText.startsWith("BinData", offset)) {
				res = parseBinary();
			}
			else if (jsonText.startsWith("undefined", offset)) {
				offset += "undefined".length();
				res = new BsonUndefined();
			}
			else if (jsonText.startsWith("CodeWScope", offset)) {
				// A scope holding further CodeWScope values recurses back through parseValue, so
				// deep nesting can overflow the call stack; that is turned into a parse error at
				// the current offset.
				try {
					res = parseCodeWithScope();
				}
				catch (StackOverflowError ex) {
					throw new JsonParseException("Scope too complex", offset,
							currLine + 1, offset - currLineOffset + 1);
				}
			}
			else if (c == '/') {
				res = parseRegex();
			}
			else if (isNumeric(c)) {
				res = parseNumber();
			}
			
			moveToNextNonWhiteSpace();
			// Example: in {"a": 1 2} the value 1 is followed by '2', which is not in ",}", so
			// "Unexpected character '2'" is raised at the saved position of that '2'.
			if (!isEOF() && endMarkers.indexOf(jsonText.charAt(offset)) == -1) {
				int errOffset = offset;
				int errLine = currLine;
				int errLineOffset = currLineOffset;
				moveToNextCharIn(getWhiteSpace());
				throw new JsonParseException("Unexpected character '" +
						jsonText.charAt(errOffset) + "'", errOffset,
						errLine + 1, errOffset - errLineOffset + 1);		
			}
		}
		
		// A value position holding an end marker directly, as in {"a": ,"b":1}, matches no branch
		// and passes the marker check with res still null, so it lands here.
		if (res == null && !explicitNullValue) {
			// Detected a key without a value
			throw new JsonParseException("Key without a value detected", startValuePos,
					startValLine + 1, startValuePos - startValLineOffset + 1);
		}
		
		return res;
	}
	
	/**
	 * Intended to parse static data like BinData(0, ...).
	 */
	public Binary parseBinary(String bin) throws JsonParseException {
		// The text must begin with "BinData", since parseBinary() skips that many characters
		// unchecked. A fresh stack, offset 0 and comment detection off set up a standalone parse.
		openObjectStack = new ArrayList<>();
		this.jsonText = bin;
		offset = 0;
		isInsideString = 0;
		isInsideLineComment = false;
		isInsideBlockComment = false;
		isDetectComments = false;
		currLine = 0;
		currLineOffset = 0;
		
		return parseBinary();
	}
	
	/**
	 * Expects offset at the start of "BinData"; the keyword is skipped by length without being
	 * checked, since parseValue only calls this after matching it.
	 */
	protected Binary parseBinary() throws JsonParseException {
		offset += "BinData".length();
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != '(') {
			throw new JsonParseException("Missing opening '(' of BinData", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		
		int lastOffset = offset;
		int lastLine = currLine;
		int lastLineOffset = currLineOffset;
		String sType = parseArgument().value;
		byte type;
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != ',') {
			throw new JsonParseException("BinData: expecting second argument", offset,
					currLine + 1, offset - currLineOffset + 1);
		}

		// Check the first argument
		try {
			// Narrowed to a byte, so out-of-range types wrap, e.g. 128 becomes -128 and 256
			// becomes 0.
			int intType = Integer.parseInt(sType);
			type = (byte) intType;
		}
		catch (NumberFormatException ex) {
			throw new JsonParseException("BinData: first argument must be " +
					"numeric and signals the binary type", lastOffset,
					lastLine + 1, lastOffset - lastLineOffset + 1);
		}
		
		// Now the 2nd argument
		moveRight();
		moveToNextNonWhiteSpace();
		if (isEOF()) {
			throw new JsonParseException("BinData: expecting second argument", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		
		if (jsonText.startsWith("#BinDataRef_")) {
			
		}
		
		// Position of the data argument, kept for decoding errors.
		lastOffset = offset;
		lastLine = currLine;
		lastLineOffset = currLineOffset;
		ParsedArgument valueArg = parseArgument();
		String sBinData = valueArg.value;
		moveToNextNonWhiteSpace();
		if (isEOF()) {
			throw new JsonParseException("BinData: unexpected end of JSON text", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		
		if (jsonText.charAt(offset) != ')') {
			throw new JsonParseException("BinData: expecting closing ')'",
					offset, currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		
		byte[] binData;
		// An unquoted argument is read as hexadecimal, upper-cased first because Guava's base16
		// accepts only upper-case digits, e.g. 0a0b gives the bytes 0x0A 0x0B. A quoted one is
		// read as base64, e.g. "AQID" gives 1, 2, 3.
		if (!valueArg.isString) {
			try {
				// Assume a hex string
				binData = BaseEncoding.base16().decode(sBinData.toUpperCase());
			}
			catch (Exception e) {
				throw new JsonParseException("BinData: invalid hexadecimal binary data",
						lastOffset,	lastLine + 1, lastOffset - lastLineOffset + 1);
			}
		}
		else {
			try {
				// Assume a base64 string
				binData = BaseEncoding.base64().decode(sBinData);
			}
			catch (Exception e) {
				throw new JsonParseException("BinData: invalid binary data",
						lastOffset,	lastLine + 1, lastOffset - lastLineOffset + 1);
			}
		}
		
		return new Binary(type, binData);
	}
	
	/**
	 * Reads DBRef(collection, id[, database]), with collection and database taken from
	 * parseArgument. An unquoted null is rejected for the collection, but for the third argument
	 * it means no database, which selects the two-argument DBRef constructor. An object id is read
	 * by a nested parseTopLevelObject on the shared stack, an array id is refused, and any other
	 * id goes through parseValue with ',' and ')' as end markers.
	 */
	protected DBRef parseDBRef() throws JsonParseException {
		offset += "DBRef".length();
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != '(') {
			throw new JsonParseException("Missing opening '(' of DBRef", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		
		ParsedArgument collArg = parseArgument();
		if (!collArg.isString && "null".equals(collArg.value)) {
			throw new JsonParseException("Collection in DBRef cannot be null", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		String collection = collArg.value;
		moveToNextNonWhiteSpace();
		if (isEOF()) {
			throw new JsonParseException("Unexpected end of JSON text", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		
		char c = jsonText.charAt(offset);
		if (c != ',') {
			throw new JsonParseException("Missing id field in DBRef", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		moveToNextNonWhiteSpace();
		if (isEOF()) {
			throw new JsonParseException("Expecting id value for DBRef", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		
		Object idValue;
		c = jsonText.charAt(offset);
		if (c == '[' || c == ']') {
			throw new JsonParseException("The id value cannot be an array",
					offset, currLine + 1, offset - currLineOffset + 1);
		}
		else if (c == '{') {
			int objStart = offset;
			int objStartLine = currLine;
			int objStartLineOffset = currLineOffset;
			try {
				// Offset is on the '{', so parseTopLevelObject steps over nothing and parses the
				// object above the entries already on the stack. A StackOverflowError from deep
				// nesting is reported at the object's start.
				idValue = parseTopLevelObject();
			}
			catch (StackOverflowError ex) {
				throw new JsonParseException("id object is too complex", objStart,
						objStartLine + 1, objStart - objStartLineOffset + 1);
			}
		}
		else {
			// No parent or name is needed: parseValue only uses them when it opens a container,
			// and '{' and '[' were handled above.
			idValue = parseValue(null, "", ",)");
		}
		
		String dbName = null;
		moveToNextNonWhiteSpace();
		if (isEOF()) {
			throw new JsonParseException("Unterminated DBRef", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		c = jsonText.charAt(offset);
		if (c == ',') {
			moveRight();
			moveToNextNonWhiteSpace();
			if (isEOF()) {
				throw new JsonParseException("Expecting database name for DBRef", offset,
						currLine + 1, offset - currLineOffset + 1);
			}
			ParsedArgument dbArg = parseArgument();
			if (!dbArg.isString && "null".equals(dbArg.value)) {
				// Set the database name to null
				dbName = null;
			}
			else {
				dbName = dbArg.value;
			}
			
			moveToNextNonWhiteSpace();
			if (isEOF()) {
				throw new JsonParseException("Unterminated DBRef", offset,
						currLine + 1, offset - currLineOffset + 1);
			}
			
			c = jsonText.charAt(offset);
		}
		
		if (c != ')') {
			throw new JsonParseException("Unexpected character (expecting closing ')' of DBRef", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		
		DBRef dbRef = (dbName != null) ? new DBRef(dbName, collection, idValue) : new DBRef(collection, idValue);
		moveRight();
		
		return dbRef;
	}
	
	/**
	 * Reads CodeWScope(function..., {scope}), with the function text coming from parseCode. A ')'
	 * straight after it gives an empty scope; otherwise a ',' must be followed by an object,
	 * parsed by a nested parseTopLevelObject, and then ')'.
	 */
	protected CodeWScope parseCodeWithScope() throws JsonParseException {
		offset += "CodeWScope".length();
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != '(') {
			throw new JsonParseException("Missing opening '(' of CodeWScope", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		moveToNextNonWhiteSpace();
		if (isEOF() || !jsonText.startsWith("function", offset)) {
			throw new JsonParseException("Missing function declaration of CodeWScope", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		String code = parseCode();
		moveToNextNonWhiteSpace();
		if (isEOF()) {
			throw new JsonParseException("Missing scope for CodeWScope", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		char c = jsonText.charAt(offset);
		if (c != ',') {
			if (c == ')') {
				moveRight();
				return new CodeWScope(code, new BasicDBObject());
			}
			
			throw new JsonParseException("Missing scope for CodeWScope", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		
		// Offset now sits just after the ','. parseTopLevelObject steps over that character once
		// if it isn't '{' and then skips whitespace, so both ",{" and ", {" reach the object.
		moveRight();
		int lastOffset = offset;
		int lastLine = currLine;
		int lastLineOffset = currLineOffset;
		Object scopeObject = parseTopLevelObject();
		// Rejects a scope that mongoexport conversion replaced with a value that isn't a
		// BSONObject.
		if (!(scopeObject instanceof BSONObject)) {
			throw new JsonParseException("Scope must be a JSON object", lastOffset,
					lastLine + 1, lastOffset - lastLineOffset + 1);
		}
		BSONObject scope = (BSONObject) scopeObject;
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != ')') {
			throw new JsonParseException("Missing closing ')' of CodeWScope", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		
		return new CodeWScope(code, scope);
	}
	
	/**
	 * Reads UUID(...) with exactly one argument, either 32 characters or 36 in dashed form, hands
	 * it to the shared formatter and wraps the bytes as binary subtype 0x04. The formatter's
	 * IllegalArgumentException becomes a parse error at the argument's start.
	 */
	protected Binary parseUUID() throws JsonParseException {
		offset += "UUID".length();
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != '(') {
			throw new JsonParseException("Missing opening '(')", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		moveToNextNonWhiteSpace();
		
		int lastOffset = offset;
		int lastLine = currLine;
		int lastLineOffset = currLineOffset;
		List<String> params = parseFunctionArguments();
		// Argument-count errors are reported one character before where parseFunctionArguments
		// stopped.
		if (params.size() == 0 || params.size() > 1) {
			throw new JsonParseException("Illegal number of arguments for UUID",
					offset - 1, currLine + 1, offset - currLineOffset + 1);
		}
		
		Binary uuid;
		String hexUUID = params.get(0);
		if (hexUUID.length() == 32) {
			try {
				uuid = new Binary((byte) 0x04, uuidFormatter.fromString(hexUUID));
			}
			catch (IllegalArgumentException ex) {
				throw new JsonParseException("UUID must be 32-digit hex", lastOffset,
						lastLine + 1, lastOffset - lastLineOffset + 1);
			}
		}
		else if (hexUUID.length() == 36) {
			// We assume UUID formatted as 8-4-4-4-12
			try {
				uuid = new Binary((byte) 0x04, uuidFormatter.fromString(hexUUID));
			}
			catch (IllegalArgumentException ex) {
				throw new JsonParseException("UUID must be 32-digit hex", lastOffset,
						lastLine + 1, lastOffset - lastLineOffset + 1);
			}
		}
		else {
			// Any other length, e.g. 30 characters, is refused before the formatter is called.
			throw new JsonParseException("UUID must be 32-digit hex", lastOffset,
					lastLine + 1, lastOffset - lastLineOffset + 1);
		}
		
		return uuid;
	}
	
	/**
	 * Standalone UUID(...) entry point. The text must begin with the keyword; the stack is fresh,
	 * offset starts at 0 and comment detection is off.
	 */
	public Binary parseUUID(String uuid) throws JsonParseException {
		openObjectStack = new ArrayList<>();
		jsonText = uuid;
		offset = 0;
		isInsideString = 0;
		isInsideLineComment = false;
		isInsideBlockComment = false;
		isDetectComments = false;
		currLine = 0;
		currLineOffset = 0;
		
		return parseUUID();
	}
	
	/**
	 * Same as parseUUID, but both lengths share one branch and the bytes are tagged as subtype
	 * 0x03.
	 */
	protected Binary parseLUUID() throws JsonParseException {
		offset += "LUUID".length();
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != '(') {
			throw new JsonParseException("Missing opening '(')", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		moveToNextNonWhiteSpace();
		
		int lastOffset = offset;
		int lastLine = currLine;
		int lastLineOffset = currLineOffset;
		List<String> params = parseFunctionArguments();
		if (params.size() == 0 || params.size() > 1) {
			throw new JsonParseException("Illegal number of arguments for LUUID",
					offset - 1, currLine + 1, offset - currLineOffset + 1);
		}
		
		Binary uuid;
		String hexUUID = params.get(0);
		if (hexUUID.length() == 32 || hexUUID.length() == 36) {
			try {
				uuid = new Binary((byte) 0x03, uuidFormatter.fromString(hexUUID));
			}
			catch (IllegalArgumentException ex) {
				throw new JsonParseException("LUUID must be 32-digit hex", lastOffset,
						lastLine + 1, lastOffset - lastLineOffset + 1);
			}
		}
		else {
			throw new JsonParseException("LUUID must be 32-digit hex", lastOffset,
					lastLine + 1, lastOffset - lastLineOffset + 1);
		}
		
		return uuid;
	}
	
	/**
	 * Standalone LUUID(...) entry point, with the same reset as parseUUID(String).
	 */
	public Binary parseLUUID(String luuid) throws JsonParseException {
		openObjectStack = new ArrayList<>();
		jsonText = luuid;
		offset = 0;
		isInsideString = 0;
		isInsideLineComment = false;
		isInsideBlockComment = false;
		isDetectComments = false;
		currLine = 0;
		currLineOffset = 0;
		
		return parseLUUID();
	}
	
	/**
	 * Like parseLUUID, except the formatter's bytes are passed to UUIDHelpers.JUUIDSwap before
	 * being wrapped as subtype 0x03.
	 */
	protected Binary parseJUUID() throws JsonParseException {
		offset += "JUUID".length();
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != '(') {
			throw new JsonParseException("Missing opening '(')", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		moveToNextNonWhiteSpace();
		
		int lastOffset = offset;
		int lastLine = currLine;
		int lastLineOffset = currLineOffset;
		List<String> params = parseFunctionArguments();
		if (params.size() == 0 || params.size() > 1) {
			throw new JsonParseException("Illegal number of arguments for JUUID",
					offset - 1, currLine + 1, offset - currLineOffset + 1);
		}
		
		Binary uuid;
		String hexUUID = params.get(0);
		if (hexUUID.length() == 32 || hexUUID.length() == 36) {
			try {
				byte[] raw = uuidFormatter.fromString(hexUUID);
				UUIDHelpers.JUUIDSwap(raw);
				uuid = new Binary((byte) 0x03, raw);
			}
			catch (IllegalArgumentException ex) {
				throw new JsonParseException("JUUID must be 32-digit hex", lastOffset,
						lastLine + 1, lastOffset - lastLineOffset + 1);
			}
		}
		else {
			throw new JsonParseException("JUUID must be 32-digit hex", lastOffset,
					lastLine + 1, lastOffset - lastLineOffset + 1);
		}
		
		return uuid;
	}
	
	/**
	 * Standalone JUUID(...) entry point, with the same reset as parseUUID(String).
	 */
	public Binary parseJUUID(String juuid) throws JsonParseException {
		openObjectStack = new ArrayList<>();
		jsonText = juuid;
		offset = 0;
		isInsideString = 0;
		isInsideLineComment = false;
		isInsideBlockComment = false;
		isDetectComments = false;
		currLine = 0;
		currLineOffset = 0;
		
		return parseJUUID();
	}
	
	/**
	 * Like parseLUUID, except the formatter's bytes are passed to UUIDHelpers.CSUUIDSwap before
	 * being wrapped as subtype 0x03.
	 */
	protected Binary parseCSUUID() throws JsonParseException {
		offset += "CSUUID".length();
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != '(') {
			throw new JsonParseException("Missing opening '(')", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		moveToNextNonWhiteSpace();
		
		int lastOffset = offset;
		int lastLine = currLine;
		int lastLineOffset = currLineOffset;
		List<String> params = parseFunctionArguments();
		if (params.size() == 0 || params.size() > 1) {
			throw new JsonParseException("Illegal number of arguments for CSUUID",
					offset - 1, currLine + 1, offset - currLineOffset + 1);
		}
		
		Binary uuid;
		String hexUUID = params.get(0);
		if (hexUUID.length() == 32 || hexUUID.length() == 36) {
			try {
				byte[] raw = uuidFormatter.fromString(hexUUID);
				UUIDHelpers.CSUUIDSwap(raw);
				uuid = new Binary((byte) 0x03, raw);
			}
			catch (IllegalArgumentException ex) {
				throw new JsonParseException("CSUUID must be 32-digit hex", lastOffset,
						lastLine + 1, lastOffset - lastLineOffset + 1);
			}
		}
		else {
			throw new JsonParseException("CSUUID must be 32-digit hex", lastOffset,
					lastLine + 1, lastOffset - lastLineOffset + 1);
		}
		
		return uuid;
	}
	
	/**
	 * Standalone CSUUID(...) entry point, with the same reset as parseUUID(String).
	 */
	public Binary parseCSUUID(String csuuid) throws JsonParseException {
		openObjectStack = new ArrayList<>();
		jsonText = csuuid;
		offset = 0;
		isInsideString = 0;
		isInsideLineComment = false;
		isInsideBlockComment = false;
		isDetectComments = false;
		currLine = 0;
		currLineOffset = 0;
		
		return parseCSUUID();
	}
	
	/**
	 * Like parseLUUID, except the formatter's bytes are passed to UUIDHelpers.PYUUIDSwap before
	 * being wrapped as subtype 0x03.
	 */
	protected Binary parsePYUUID() throws JsonParseException {
		offset += "PYUUID".length();
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != '(') {
			throw new JsonParseException("Missing opening '(')", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		moveToNextNonWhiteSpace();
		
		int lastOffset = offset;
		int lastLine = currLine;
		int lastLineOffset = currLineOffset;
		List<String> params = parseFunctionArguments();
		if (params.size() == 0 || params.size() > 1) {
			throw new JsonParseException("Illegal number of arguments for PYUUID",
					offset - 1, currLine + 1, offset - currLineOffset + 1);
		}
		
		Binary uuid;
		String hexUUID = params.get(0);
		if (hexUUID.length() == 32 || hexUUID.length() == 36) {
			try {
				byte[] raw = uuidFormatter.fromString(hexUUID);
				UUIDHelpers.PYUUIDSwap(raw);
				uuid = new Binary((byte) 0x03, raw);
			}
			catch (IllegalArgumentException ex) {
				throw new JsonParseException("PYUUID must be 32-digit hex", lastOffset,
						lastLine + 1, lastOffset - lastLineOffset + 1);
			}
		}
		else {
			throw new JsonParseException("PYUUID must be 32-digit hex", lastOffset,
					lastLine + 1, lastOffset - lastLineOffset + 1);
		}
		
		return uuid;
	}
	
	/**
	 * Standalone PYUUID(...) entry point, with the same reset as parseUUID(String).
	 */
	public Binary parsePYUUID(String pyuuid) throws JsonParseException {
		openObjectStack = new ArrayList<>();
		jsonText = pyuuid;
		offset = 0;
		isInsideString = 0;
		isInsideLineComment = false;
		isInsideBlockComment = false;
		isDetectComments = false;
		currLine = 0;
		currLineOffset = 0;
		
		return parsePYUUID();
	}

	/**
	 * Standalone regex entry point; the text is handed to parseRegex from offset 0, where
	 * parseValue would call it on a '/'.
	 */
	public Pattern parseRegex(String regex) throws JsonParseException {
		openObjectStack = new ArrayList<>();
		jsonText = regex;
		offset = 0;
		isInsideString = 0;
		isInsideLineComment = false;
		isInsideBlockComment = false;
		isDetectComments = false;
		currLineOffset = 0;
		currLine = 0;

		return parseRegex();
	}

	/**
	 * Reads Timestamp(time[, inc]) from at most two integer arguments: none gives new
	 * BSONTimestamp(), one gives (time, 0), two give (time, inc). Both go through
	 * Integer.parseInt, so a value above 2147483647, such as 4294967295, is reported as a bad
	 * number.
	 */
	protected BSONTimestamp parseTimestamp() throws JsonParseException {	
		offset += "Timestamp".length();
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != '(') {
			throw new JsonParseException("Expecting a '(' for Timestamp", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		
		int time = 0;
		int inc = 0;
		moveRight();
		List<String> params = parseFunctionArguments();
		if (params.size() == 0) {
			return new BSONTimestamp();
		}
		else if (params.size() > 2) {
			throw new JsonParseException("Too many parameters", offset - 1,
					currLine + 1, offset - currLineOffset + 1);
		}
		
		try {
			time = Integer.parseInt(params.get(0));
		}
		catch (NumberFormatException ex) {
			throw new JsonParseException("Bad number for Timestamp", offset - 1,
					currLine + 1, offset - currLineOffset + 1);
		}
		
		if (params.size() == 1) {
			return new BSONTimestamp(time, 0);
		}
		try {
			inc = Integer.parseInt(params.get(1));
		}
		catch (NumberFormatException ex) {
			throw new JsonParseException("Bad number for the inc component of " +
					"the Timestamp", offset - 1,
					currLine + 1, offset - currLineOffset + 1);
		}

		return new BSONTimestamp(time, inc);
	}


	/**
	 * With no argument a new ObjectId is created. One argument must be a string accepted by
	 * ObjectId(String), such as 24 hex digits, and a rejected one is reported at the start of the
	 * argument list.
	 */
	protected ObjectId parseObjectId() throws JsonParseException {
		offset += "ObjectId".length();
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != '(') {
			throw new JsonParseException("Expecting a '(' for ObjectId", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		
		int startPos = offset;
		int startLine = currLine;
		int startLineOffset = currLineOffset;
		List<String> params = parseFunctionArguments();
		if (params.size() == 0) {
			return new ObjectId();
		}
		else if (params.size() > 1) {
			throw new JsonParseException("Too many parameters", offset - 1,
					currLine + 1, offset - currLineOffset + 1);
		}
		
		try {
			return new ObjectId(params.get(0));
		}
		catch (IllegalArgumentException ex) {
			throw new JsonParseException("Illegal ObjectId", startPos, startLine + 1,
					startPos - startLineOffset + 1);
		}
	}

	/**
	 * Requires a double-quoted string inside the parentheses, unlike parseValue, which also
	 * accepts single quotes. An end of text right after '(' is reported at the position just past
	 * the '('.
	 */
	protected Symbol parseSymbol() throws JsonParseException {
		offset += "Symbol".length();
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != '(') {
			throw new JsonParseException("Expecting a '(' for Symbol", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		
		int prevOffset = offset;
		int prevLine = currLine;
		int prevLineOffset = currLineOffset;
		moveToNextNonWhiteSpace();
		if (isEOF()) {
			throw new JsonParseException("Unterminated Symbol", prevOffset,
					prevLine + 1, prevOffset - prevLineOffset + 1);
		}
		if (jsonText.charAt(offset) != '"') {
			throw new JsonParseException("Missing opening \" for Symbol", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		
		String symbol = parseString();
		moveToNextNonWhiteSpace();
		if (isEOF() || jsonText.charAt(offset) != ')') {
			throw new JsonParseException("Missing closing ')' for Symbol", offset,
					currLine + 1, offset - currLineOffset + 1);
		}
		moveRight();
		
		return new Symbol(symbol);
	}
}
