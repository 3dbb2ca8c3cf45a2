/*
 * Converts values between the MongoDB driver's BSON objects and the application's Field/Document
 * tree, and turns field values into text for display and copying. _getDatabaseObjectType
 * classifies each raw value, and that result drives both directions. convertToDocument,
 * readDocument and readArray build a field tree breadth-first, and _convertToDBObject walks the
 * tree the other way. The display methods share static date formatters, chosen on each call from
 * AppProperties, and resetTimezone replaces the default one. The three JSON serializers are built
 * with this converter and call back into it.
 */
package t3.utils.mongodb;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.DBRef;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.math3.util.Pair;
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
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.pmw.tinylog.Logger;

import t3.utils.DBValueConverter;
import t3.utils.DBValueSerializer;
import t3.utils.SerializationOption;
import t3.utils.datetime.Formatters;
import t3.utils.document.ArrayField;
import t3.utils.document.BinaryTypeId;
import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.document.ObjectField;
import t3.utils.export.ExportFormat;
import t3.utils.json.JSONEscapers;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;
import t3.utils.mongodb.json.serializers.MongoShellJSONSerializer;
import t3.utils.mongodb.json.serializers.MongoSimpleMultilineJSONSerializer;
import t3.utils.mongodb.json.serializers.MongoexportJSONSerializer;
import t3.utils.properties.AppProperties;
import t3.utils.properties.DateDisplayFormat;

public final class MongoConverter implements DBValueConverter {
	/**
	 * Not final so that resetTimezone can swap it. It starts with the display time zone read from
	 * AppProperties when the class loads.
	 */
	private static DateTimeFormatter defaultDateFormatter = Formatters.getDefaultFormatter(AppProperties.INSTANCE.getDateDisplayTimeZone());
	private static final DateTimeFormatter dateFormatterIsoUTC = Formatters.getIsoUTCFormatter();
	private static final DateTimeFormatter dateFormatterIsoOffset = Formatters.getIsoWithOffsetFormatter();

	/**
	 * Each serializer receives this converter, so it can use the display and string methods below
	 * while it writes JSON.
	 */
	private final DBValueSerializer mongoShellSerializer = new MongoShellJSONSerializer(this);
	private final DBValueSerializer mongoexportSerializer = new MongoexportJSONSerializer(this);
	private final DBValueSerializer mongoSimpleMultilineSerializer = new MongoSimpleMultilineJSONSerializer(this);

	/**
	 * Filled by the static block below, sorted by the enum constants' toString text, and handed
	 * out directly by getEditableTypes.
	 */
	private static FieldType[] editableTypes = null;

	static {
		ArrayList<FieldType> list = new ArrayList<FieldType>(50);
		for (FieldType t : FieldType.values()) {
			// Passes a null field name, so only the type decides here and the "_id" rule in
			// _isEditable never applies.
			if (_isEditable(null, t)) {
				list.add(t);
			}
		}
		editableTypes = list.toArray(new FieldType[0]);
		// Sorts alphabetically by toString rather than by enum order, for example placing BINARY
		// before BOOLEAN whatever their declaration order.
		Arrays.sort(editableTypes, new Comparator<FieldType>() {
			@Override
			public int compare(FieldType o1, FieldType o2) {
				return o1.toString().compareTo(o2.toString());
			}
		});
	}

	/**
	 * Affects only the non-ISO default formatter used by convertDateTimeToString. ISO output reads
	 * the zone check from AppProperties on each call instead.
	 */
	public static void resetTimezone(String timeZoneId) {
		defaultDateFormatter = Formatters.getDefaultFormatter(timeZoneId);
	}

	public DBValueSerializer getJsonSerializer() {
		return mongoShellSerializer;
	}

	/**
	 * Any format other than the three listed, including ones added to ExportFormat later, falls
	 * back to the shell serializer.
	 */
	public DBValueSerializer getSerializer(ExportFormat format) {
		switch (format) {
			case JSON_MONGO_SHELL: return mongoShellSerializer;
			case JSON_MONGOEXPORT: return mongoexportSerializer;
			case JSON_SIMPLE_MULTILINE: return mongoSimpleMultilineSerializer;
		}
		return mongoShellSerializer;
	}

	public FieldType getDatabaseObjectType(Object value) {
		return _getDatabaseObjectType(value);
	}

	/**
	 * Returns UNKNOWN for any class not matched below. The instanceof order matters: in the
	 * MongoDB driver CodeWScope extends Code, so CodeWScope must be tested first or it would be
	 * classified as CODE. Binary, byte[] and UUID all map to BINARY.
	 */
	private static FieldType _getDatabaseObjectType(Object value) {
		FieldType type = FieldType.UNKNOWN;
		if (value == null) {
			type = FieldType.NULL;
		} else if (value instanceof String) {
			type = FieldType.STRING;
		} else if (value instanceof BasicBSONObject) {
			type = FieldType.OBJECT;
		} else if (value instanceof BasicBSONList) {
			type = FieldType.ARRAY;
		} else if (value instanceof Double) {
			type = FieldType.NUMBER;
		} else if (value instanceof Integer) {
			type = FieldType.NUMBER_INT;
		} else if (value instanceof Long) {
			type = FieldType.NUMBER_LONG;
		} else if (value instanceof ObjectId) {
			type = FieldType.OBJECT_ID;
		} else if (value instanceof Boolean) {
			type = FieldType.BOOLEAN;
		} else if (value instanceof Date) {
			type = FieldType.DATE;
		} else if (value instanceof BSONTimestamp) {
			type = FieldType.TIMESTAMP;
		} else if (value instanceof Binary || value instanceof byte[] || value instanceof UUID) {
			type = FieldType.BINARY;
		} else if (value instanceof CodeWScope) {
			type = FieldType.CODE_WITH_SCOPE;
		} else if (value instanceof Code) {
			type = FieldType.CODE;
		} else if (value instanceof Pattern) {
			type = FieldType.REGEX;
		} else if (value instanceof MinKey) {
			type = FieldType.MIN_KEY;
		} else if (value instanceof MaxKey) {
			type = FieldType.MAX_KEY;
		} else if (value instanceof Symbol) {
			type = FieldType.SYMBOL;
		} else if (value instanceof DBRef) {
			type = FieldType.DBREF;
		} else if (value instanceof BsonUndefined) {
			type = FieldType.UNDEFINED;
		}
		return type;
	}

	/**
	 * Gives the starting value for a field newly created or retyped to the given type. DATE and
	 * OBJECT_ID produce fresh values on each call, meaning the current time and a newly generated
	 * id. NULL, DOCUMENT, UNKNOWN and any other unlisted type give null.
	 */
	public Object defaultFieldValue(FieldType type) {
		switch (type) {
			case STRING: return "";
			case BOOLEAN: return false;
			case NUMBER: return 0.0;
			case NUMBER_INT: return 0;
			// The cast keeps the boxed value a Long. A plain 0 would box to Integer and be
			// classified NUMBER_INT.
			case NUMBER_LONG: return (long) 0;
			case DATE: return new Date();
			case ARRAY: return new BasicDBList();
			case OBJECT_ID: return new ObjectId();
			case TIMESTAMP: return new BSONTimestamp();
			case REGEX: return Pattern.compile("");
			case OBJECT: return new BasicDBObject();
			case CODE: return new Code("");
			case CODE_WITH_SCOPE: return new CodeWScope("", new BasicDBObject());
			case SYMBOL: return new Symbol("");
			case BINARY: return new Binary(new byte[0]);
			case DBREF: return new DBRef("", new ObjectId());
			
			case MIN_KEY: return new MinKey();
			case MAX_KEY: return new MaxKey();
			
			case UNDEFINED: return new BsonUndefined();
			default: return null;
		}
	}

	public boolean isEditable(String fieldName, FieldType type) {
		return _isEditable(fieldName, type);
	}

	/**
	 * A field named "_id" is never editable, whatever its type. Otherwise the switch decides.
	 * MIN_KEY, MAX_KEY, NULL, OBJECT, ARRAY, DOCUMENT and UNDEFINED all give false.
	 */
	private static boolean _isEditable(String fieldName, FieldType type) {
		if ("_id".equals(fieldName)) {
			return false;
		}
		switch (type) {
			case STRING:
			case BOOLEAN:
			case NUMBER:
			case NUMBER_INT:
			case NUMBER_LONG:
			case DATE:
			case OBJECT_ID:
			case TIMESTAMP:
			case REGEX:
			case CODE:
			case CODE_WITH_SCOPE:
			case SYMBOL:
			case BINARY:
			case DBREF:				
				return true;
				
			case MIN_KEY:
			case MAX_KEY:
				return false;
				
			default:
				return false;
		}
	}

	/**
	 * Builds the list lazily only if the static initializer left the field null. In both paths the
	 * same non-"_id" editability test and alphabetical sort are applied.
	 */
	@Override
	public FieldType[] getEditableTypes() {
		if (editableTypes==null) {
			ArrayList<FieldType> list = new ArrayList<FieldType>(50);
			for (FieldType t : FieldType.values()) {
				if (isEditable(null, t)) {
					list.add(t);
				}
			}
			editableTypes = list.toArray(new FieldType[0]);
			Arrays.sort(editableTypes, new Comparator<FieldType>() {
				@Override
				public int compare(FieldType o1, FieldType o2) {
					return o1.toString().compareTo(o2.toString());
				}
			});
		}
		
		return editableTypes;
	}	

	/**
	 * Returns a new set and leaves the argument unchanged. For example {"users", "system.indexes"}
	 * gives {"users"}. A null element would throw in isSystemCollection.
	 */
	public static Set<String> removeSystemCollections(Set<String> collections) {
		Set<String> result = new HashSet<String>();
		for (String col : collections) {
			if (! isSystemCollection(col)) {
				result.add(col);
			}
		}
		return result;
	}

	public static boolean isSystemCollection(String collectionName) {
		// The test is a plain, case-sensitive prefix match, so "system.views" matches but
		// "System.x" and "mysystem.x" do not.
		return collectionName.startsWith("system.");
	}

	/**
	 * For BINARY values the subtype is appended, as in "<type> - <short desc>". A raw byte[] is
	 * described as subtype 0, and a UUID or any other non-Binary value gives "Unknown". A null
	 * field or type gives "".
	 */
	public String convertFieldTypeToDisplayString(Field field) {
		if (null != field && null != field.getType()) {
			String typeAsString = field.getType().toString();
			if (field.getType().equals(FieldType.BINARY) && field.getValue() != null) {
				String subtypeAsString;
				if (field.getValue() instanceof Binary) {
					Binary bin = (Binary) field.getValue();
					subtypeAsString = BinaryTypeId.getShortDesc(bin.getType());
				}
				else if (field.getValue() instanceof byte[]) {
					subtypeAsString = BinaryTypeId.getShortDesc((byte) 0);
				}
				else {
					subtypeAsString = "Unknown";
				}  
				typeAsString = String.format("%s - %s", typeAsString, subtypeAsString);
			}
			return typeAsString;
         }
		return "";
	}

	public String convertToDisplayString(Field field) {
		if (null == field) {
			return "";
		}
		
		// A decorator, when present, takes precedence over all type-based formatting. The same
		// rule is applied in copyValueAsText.
		if (field.getDecoratorOrNull() != null) {
			return field.getDecoratorOrNull().getHumanReadableDisplayString();
		}

		Object value = field.getValue();

        // When a NUMBER value is not a Double, or the type is UNDEFINED, the switch breaks out and
        // the method returns the literal "undefined".
        switch (field.getType()) {
        	case STRING:
                if (value instanceof String) {
                    return JSONEscapers.STRING_ESCAPER_DISPLAY.escape((String) value);
                }
                // A STRING-typed field whose value is not a String falls back to Field.toString
                // without escaping.
                return field.toString();

        	case NUMBER:
                if (value instanceof Double) {
                    return doubleToDisplayString((Double) value);
                }
                break;

            case DATE:
            case TIMESTAMP:    
            case REGEX:
            
            case CODE:
            case CODE_WITH_SCOPE:
            
            case BINARY:
            case DBREF:
            case MIN_KEY:
            case MAX_KEY:
            	// These types are rendered by convertValueToString with the binary subtype
            	// description enabled. For example, a 16-byte Binary of an unlisted subtype shows
            	// as "byte[16] (<desc>)".
            	return convertValueToString(value, true);

        	case SYMBOL:
        		// The cast assumes a SYMBOL field always holds a Symbol. Any other value would
        		// throw ClassCastException here.
        		return JSONEscapers.STRING_ESCAPER_DISPLAY.escape(((Symbol) value).toString());
        		
        	case UNDEFINED:
        		break;
        		
            case ARRAY:
            case OBJECT:
            case DOCUMENT:
            case OBJECT_ID:
            case BOOLEAN:
            case NUMBER_INT:
            case NUMBER_LONG:
            case NULL:
            	return field.toString();

            default:
                return field.toString();
        }
        return "undefined";
	}

    /**
     * NaN and the two infinities get fixed words because DecimalFormat would otherwise print its
     * own symbols for them. Finite values always show at least one fraction digit, so 3.0 gives
     * "3.0", 0.1 gives "0.1" and 1e20 gives "100000000000000000000.0", never exponent notation.
     */
    public static String doubleToDisplayString(Double d) {
    	if (Double.isNaN(d)) {
    		return "NaN";
    	}
    	if (d == Double.POSITIVE_INFINITY) {
    		return "Infinity";
    	}
    	if (d == Double.NEGATIVE_INFINITY) {
    		return "-Infinity";
    	}
            
        // Locale.ENGLISH fixes the decimal separator to "." whatever the default locale. The
        // formatter is built per call rather than shared.
        DecimalFormat decimalFormatter = new DecimalFormat("#.", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
        // 340 digits is enough to print the smallest subnormal doubles without rounding them to
        // 0.0.
        decimalFormatter.setMaximumFractionDigits(340);
        decimalFormatter.setMinimumFractionDigits(1);
        return decimalFormatter.format(d);
    }

    /**
     * Produces clipboard text. Objects and arrays become mongoexport-style JSON, and doubles use
     * doubleToDisplayString. Binary subtypes 3 to 5 give bare text without the subtype
     * description. Other binary subtypes give shell JSON. All remaining values go through the
     * one-argument convertValueToString overload.
     */
    public String copyValueAsText(Field field) {
    	Object value = field.getValue();

		if (field.getDecoratorOrNull() != null) {
			return field.getDecoratorOrNull().getHumanReadableDisplayString();
		}
    	
        if (field instanceof ObjectField || field instanceof ArrayField) {
        	return getSerializer(ExportFormat.JSON_MONGOEXPORT).serialize(field, SerializationOption.FIELD_VALUE_ONLY).text;

    	} else if (field.getType() == FieldType.BINARY) { // binary
    		// The subtype comes from BinaryTypeId.getBinaryType, so the switch only sees the byte
    		// it returns.
    		byte binaryFieldType = BinaryTypeId.getBinaryType(field);
    		switch (binaryFieldType) {
    			case 3:
    			case 4:
    			case 5:    		
    				return convertValueToString(value, false);
    			default:
    		    	return getSerializer(ExportFormat.JSON_MONGO_SHELL).serialize(field, SerializationOption.FIELD_VALUE_ONLY).text;
    		}
    	} else {
    		if (value instanceof Double) {
    			return doubleToDisplayString((Double) value);
    		}
        	return convertValueToString(value);
        }
    }
    
    @Override
    public String convertValueToString(Object object, boolean addBinDataDescription) {
        if (null == object) {
            return "null";
        }

        Class type = object.getClass();
        if (type.equals(Code.class)) {
            // Line breaks are stripped so multi-line JavaScript fits on one display line. "\r\n"
            // and lone "\n" both vanish.
            return ((Code) object).getCode().replace("\r", "").replace("\n", "");
            
        } else if (type.equals(CodeWScope.class)) {
        	return ((CodeWScope) object).getCode().replace("\r", "").replace("\n", "");
        	
        } else if (type.equals(BSONTimestamp.class)) {
            BSONTimestamp ts = (BSONTimestamp) object;
            // BSONTimestamp holds seconds, so it is scaled to milliseconds. For example, time 1
            // and inc 7 become 1000 ms and are printed as "<date> (#7)".
            long millis = ts.getTime() * 1000L;
            DateTime dateTime = Formatters.convertToTimeZone(millis, AppProperties.INSTANCE.getDateDisplayTimeZone());
            return String.format("%s (#%d)", convertDateTimeToString(dateTime), ts.getInc());
            
        } else if (type.equals(DateTime.class)) {
            DateTime dateTime = (DateTime) object;
            return convertDateTimeToString(dateTime);
            
        } else if (type.equals(java.util.Date.class)) {
            java.util.Date date = (java.util.Date) object;
            return convertDateToString(date);
            
        } else if (type.equals(DBRef.class)) {
            DBRef dbref =  (DBRef) object;
            // Formats as "id @ db.collection", or "id @ collection" when the database name is
            // empty. A null id shows "<null>" and a missing collection shows "<unknown>". The id
            // itself is rendered recursively without any binary description.
            return String.format("%s @ %s%s", 
            		(dbref.getId()==null) ? "<null>" : convertValueToString(dbref.getId(), false),
            		(Strings.isNullOrEmpty(dbref.getDatabaseName())) ? "" : dbref.getDatabaseName() + ".",
            		(Strings.isNullOrEmpty(dbref.getCollectionName())) ? "<unknown>" : dbref.getCollectionName());            
        } else if (type.equals(MinKey.class)) {
            return "MinKey";
        } else if (type.equals(MaxKey.class)) {
            return "MaxKey";
        } else if (type.equals(Pattern.class)) {
        	// Regex values use the shell JSON serializer, so flags and delimiters come out as they
        	// would in shell JSON.
        	return this.getJsonSerializer().serialize(object).text;
        } else if (type.equals(BsonUndefined.class)) {
        	return "undefined";
        	
		} else if (!type.equals(Binary.class) && !(object instanceof byte[])) {
			return object.toString();
		} 
		
		byte[] data;
		byte binaryFieldType;
		if (type.equals(Binary.class)) {
	    	Binary binary = (Binary) object;
	    	data = binary.getData();
	    	binaryFieldType = binary.getType();
	    } else {
	    	data = (byte[]) object;
	    	// A bare byte[] carries no subtype and is treated as subtype 0.
	    	binaryFieldType = 0;
	    }

		String dataAsString = "";
		if (null==data) {
			dataAsString = "<null>";
		
		} else {			
			switch (binaryFieldType) {
				case 3: 
					// Subtype 3 bytes are first reordered by UUIDHelpers before formatting.
					// Subtype 4 is formatted as stored.
					byte[] convertedBytes = UUIDHelpers.convertBetweenLUUIDandUUID(data);
					dataAsString = UUIDHelpers.toString(convertedBytes);
					break;
				case 4:
					dataAsString = UUIDHelpers.toString(data);
					break;
				case 5:
					// Subtype 5 is printed as uppercase hexadecimal, two characters per byte, so
					// 16 bytes give 32 characters.
					dataAsString = BaseEncoding.base16().encode(data);
					break;
				default:
					// Other subtypes show only their length. For example, 100 bytes give
					// "byte[100]".
					dataAsString = String.format("byte[%d]", data.length);
					break;
			}
		}
		
		if (addBinDataDescription) {
			String shortDescription = BinaryTypeId.getShortDesc(binaryFieldType);
			return String.format("%s (%s)", dataAsString, shortDescription);
		}
		return dataAsString;
    }
    
    /**
     * The Date is first moved into the configured display time zone, so the printed wall-clock
     * time depends on AppProperties at call time.
     */
    public String convertDateToString(Date date) {
        DateTime dateTime = Formatters.convertToTimeZone(date, AppProperties.INSTANCE.getDateDisplayTimeZone());
        return convertDateTimeToString(dateTime);
    }

	/**
	 * The format is chosen on each call. ISO with zone "UTC" uses the UTC ISO formatter. ISO with
	 * any other zone uses the ISO formatter with an offset. The non-ISO setting uses the default
	 * formatter last set at class load or by resetTimezone.
	 */
	public String convertDateTimeToString(DateTime dateTime) {
        if (AppProperties.INSTANCE.getDateDisplayFormat() == DateDisplayFormat.ISO) {
        	if (AppProperties.INSTANCE.getDateDisplayTimeZone().equals("UTC")) {
                return dateFormatterIsoUTC.print(dateTime);
            } else {
            	return dateFormatterIsoOffset.print(dateTime);
            }
            
        } else {
            return defaultDateFormatter.print(dateTime);
        }
    }

    /**
     * Returns the container reached by following each name in order, or the input itself when the
     * path is empty. It returns null as soon as a name is missing or leads to a value that is not
     * a BasicDBObject or BasicDBList. For example, path ["a","b"] on {a:{b:5}} gives null because
     * 5 is not a container.
     */
    public static BSONObject walkDownMongoPath(BSONObject mongoDoc, List<String> path) {
        BSONObject currMongoField = mongoDoc;
        for (String fieldName : path) {
            Object nextMongoField = currMongoField.get(fieldName);
            
            if (nextMongoField == null) {
            	return null;
            }

            if (nextMongoField instanceof BasicDBObject || nextMongoField instanceof BasicDBList) {
                currMongoField = (BSONObject) nextMongoField;
                
            } else {
                return null;
            }
        }
        return currMongoField;
    }

	/**
	 * Follows a dot-separated path, for example "a.b.c". It returns true when the path ends on any
	 * non-null value, including a sub-document. {a:{b:1}} with "a.b" is true. {a:1} with "a.b" is
	 * false because "b" cannot be read under 1. A null object gives false, and a null fieldPath
	 * throws.
	 */
	public static boolean dbObjectContainsField(BSONObject dbObject, String fieldPath) {
		if (dbObject == null) {
			return false;
		}
		
		String[] pathFields = fieldPath.split("\\.");

		BSONObject curr = dbObject;
		int i;
		for (i = 0; i < pathFields.length; i++) {
			String field = pathFields[i];

			Object next = curr.get(field);
			if (next == null) {
				return false;

			} else if (next instanceof BSONObject) { //recurse and follow the path, traverse down the dbObject  
				curr = (BSONObject) next;
				continue;

			} else { //next != null and next != BSONObject
				if (i == pathFields.length - 1) {
					return true; //reached the end

				} else {
					return false; //there remain sub-fields that cannot be accessed under next
				}
			}
		}
		// Reached only when every segment resolved to a BSONObject, so i equals the segment count
		// and the result is true.
		return i >= pathFields.length;
	}

	/**
	 * Builds the Document breadth-first with a queue of (raw value, empty field node) pairs
	 * instead of recursion, so deep nesting cannot overflow the stack. Each container node is
	 * attached to its parent before its own children are read, when its pair is later polled. A
	 * null input gives null.
	 */
	public static Document convertToDocument(BSONObject dbDoc, String docName) {
		if (dbDoc == null) {
			return null;
		}
				
		Deque<Pair<Object, Field>> fieldsQueue = new ArrayDeque<Pair<Object, Field>>();
		Document document = new Document(docName, "_id");
		fieldsQueue.add(new Pair<Object, Field>(dbDoc, document));
	
		while (fieldsQueue.size() > 0) {
			Pair<Object, Field> tuple = fieldsQueue.pollFirst();
	
			// The node type decides the cast. readDocument and readArray only queue ArrayField
			// nodes with BasicBSONList values and ObjectField nodes with BasicBSONObject values.
			if (tuple.getSecond() instanceof ArrayField) {
				readArray((BasicBSONList) tuple.getFirst(), (ArrayField) tuple.getSecond(), fieldsQueue);
	
			} else {
				readDocument((BSONObject) tuple.getFirst(), (ObjectField) tuple.getSecond(), fieldsQueue);
			}
		}
	
		return document;
	}
	
	/**
	 * Child fields keep the key order of keySet. Containers are queued empty for later filling,
	 * and leaves keep the raw driver value. A value of an unmatched class becomes a leaf of type
	 * UNKNOWN.
	 */
	private static void readDocument(BSONObject dbObj, ObjectField document, Deque<Pair<Object, Field>> fieldsQueue) {
		Set<String> fields = dbObj.keySet();
		for (String fieldNm : fields) {
			Object dbFieldValue = dbObj.get(fieldNm);
	
			Field fieldNode;
			FieldType type = _getDatabaseObjectType(dbFieldValue);
			if (type == FieldType.OBJECT) {
				fieldNode = new ObjectField(fieldNm);
				fieldsQueue.add(new Pair<Object, Field>(dbFieldValue, fieldNode));
	
			} else if (type == FieldType.ARRAY) {
				fieldNode = new ArrayField(fieldNm);
				fieldsQueue.add(new Pair<Object, Field>(dbFieldValue, fieldNode));
						
			} else {
				fieldNode = new Field(fieldNm, type);
				fieldNode.setValue(dbFieldValue);
			}
			document.addField(fieldNode);
		}
	}

	/**
	 * Array elements get empty names, and their position in the ArrayField records their order.
	 */
	private static void readArray(BasicBSONList dbArray, ArrayField arrayNode, Deque<Pair<Object, Field>> fieldsQueue) {
		for (Object elem : dbArray) {
			FieldType type = _getDatabaseObjectType(elem);

			Field elementNode;
			if (type == FieldType.OBJECT) {
				elementNode = new ObjectField("");
				fieldsQueue.add(new Pair<Object, Field>(elem, elementNode));
	
			} else if (type == FieldType.ARRAY) {
				elementNode = new ArrayField("");
				fieldsQueue.add(new Pair<Object, Field>(elem, elementNode));
						
			} else {
				elementNode = new Field("", type);
				elementNode.setValue(elem);
			}
			
			arrayNode.addElement(elementNode);
		}
	}

    /**
     * Wraps an ArrayField tree into a new BasicDBList. The shared loop fills it breadth-first.
     */
    public static DBObject convertToDBArray(ArrayField root) {
        ArrayDeque<Object[]> fieldsQueue = new ArrayDeque<Object[]>();
        
        BasicDBList dbRoot = new BasicDBList();
        fieldsQueue.add(new Object[] {dbRoot, root});
        
        _convertToDBObject(fieldsQueue);
    
        return dbRoot;
    }

    public static DBObject convertToDBObject(ObjectField root) {
        ArrayDeque<Object[]> fieldsQueue = new ArrayDeque<Object[]>();
        
        BasicDBObject dbRoot = new BasicDBObject();
        fieldsQueue.add(new Object[] {dbRoot, root});

        _convertToDBObject(fieldsQueue);
    
        return dbRoot;
    }

    /**
     * Each pair holds a driver container and the field whose children fill it. Sub-containers are
     * added to their parent first and filled later through the queue, relying on the same object
     * reference. DOCUMENT is handled like OBJECT. Leaf values are inserted as stored, without
     * conversion.
     */
    private static void _convertToDBObject(ArrayDeque<Object[]> fieldsQueue) {
        while (fieldsQueue.size() > 0) {
            Object[] tuple = fieldsQueue.pollFirst();

            if (tuple[1] instanceof ArrayField) {
                ArrayField arrayField = (ArrayField) tuple[1];
                BasicDBList dbArray = (BasicDBList) tuple[0];

                for (Field field : arrayField.getElements()) {
                    if (field.getType() == FieldType.OBJECT || field.getType() == FieldType.DOCUMENT) {
                        BasicDBObject dbSubDoc = new BasicDBObject();
                        dbArray.add(dbSubDoc);
                        fieldsQueue.add(new Object[] {dbSubDoc, field});

                    } else if (field.getType() == FieldType.ARRAY) {
                        BasicDBList dbSubArray = new BasicDBList();
                        dbArray.add(dbSubArray);
                        fieldsQueue.add(new Object[] {dbSubArray, field});
                        
                    } else {
                    	// Leaf values go into the driver object as the same objects the fields
                    	// hold. Later edits to a mutable value, such as a Date, show up on both
                    	// sides.
                    	dbArray.add(field.getValue());
                    }
                }

            } else if (tuple[1] instanceof ObjectField) {
                ObjectField objField = (ObjectField) tuple[1];
                BasicDBObject dbObj = (BasicDBObject) tuple[0];

                for (Field field : objField.getFields()) {
                    if (field.getType() == FieldType.OBJECT || field.getType() == FieldType.DOCUMENT) {
                        BasicDBObject dbSubDoc = new BasicDBObject();
                        dbObj.put(field.getName(), dbSubDoc);
                        fieldsQueue.add(new Object[] {dbSubDoc, field});
                        
                    } else if (field.getType() == FieldType.ARRAY) {
                        BasicDBList dbSubArray = new BasicDBList();
                        dbObj.put(field.getName(), dbSubArray);
                        fieldsQueue.add(new Object[] {dbSubArray, field});
                        
                    } else {
                        dbObj.put(field.getName(), field.getValue());
                    }
                }
            }
        }
    }

	/**
	 * The primary-key field name used throughout MongoDB documents. It matches the "_id" checks in
	 * _isEditable and convertToDocument.
	 */
	public String idFieldName() {
		return "_id";
	}

	/**
	 * Convert a value of a given type to another type.
	 * 
	 * @param sourceType The type of the current value.
	 * @param srcValue The current value.
	 * @param targetType The type to convert to.
	 * @return The converted value, or null if conversion failed
	 */	
	public Object convertToOtherType(FieldType sourceType, Object srcValue, FieldType targetType) {
		// Same-type requests return the value as it is, even for complex types that are otherwise
		// not convertible.
		if (sourceType == targetType) {
			return srcValue;
		}
		
		if (srcValue == null) {
			// null values are not converted
			return srcValue; 
		}

		if (sourceType == FieldType.NULL || sourceType == FieldType.DBREF || sourceType == FieldType.MAX_KEY
				|| sourceType == FieldType.MIN_KEY || sourceType == FieldType.OBJECT || sourceType == FieldType.ARRAY
				|| sourceType == FieldType.DOCUMENT) {
			// for complex types, we do not support conversion
			return null;
		}

		// Every non-complex source can become text, because the display string is used. For
		// example, a Double 2.0 gives "2.0" and a Date gives its formatted display text.
		if (targetType == FieldType.STRING) {
			// easy to create string, just fetch the display string
			return this.convertToDisplayString(new Field("", sourceType, srcValue));
		}
		
		// Parse errors, bad casts and invalid ObjectId strings all land in the catch below and
		// give null. Unsupported pairs also return null without throwing.
		try {
			if (sourceType == FieldType.NUMBER) { // double			
				Double val = (Double) srcValue;
				if (targetType == FieldType.NUMBER_INT) {
					// intValue truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
					return val.intValue();

				} else if (targetType == FieldType.NUMBER_LONG) {
					return val.longValue();
					
				} else if (targetType == FieldType.BOOLEAN) {
					return (val.doubleValue() != 0);
					
				} else if (targetType == FieldType.DATE) {
					// Numbers are read as epoch milliseconds when they become dates. For example,
					// 1000.0 gives a Date one second after the epoch.
					return new Date(val.longValue());
					
				} else if (targetType == FieldType.TIMESTAMP) {
					// Timestamps keep whole seconds only, with inc 0. For example, 5500.0 ms gives
					// time 5 and inc 0.
					return new BSONTimestamp((int) (val.longValue() / 1000), 0);
					
				} else {
					return null;
				}
				
			} else if (sourceType == FieldType.NUMBER_INT) { // int
				Integer val = (Integer) srcValue;
				if (targetType == FieldType.NUMBER) {
					return val.doubleValue();

				} else if (targetType == FieldType.NUMBER_LONG) {
					return val.longValue();
					
				} else if (targetType == FieldType.BOOLEAN) {
					return (val.intValue() != 0);
					
				} else if (targetType == FieldType.DATE) {
					return new Date(val.longValue());
					
				} else if (targetType == FieldType.TIMESTAMP) {
					return new BSONTimestamp(val.intValue() / 1000, 0);
					
				} else {
					return null;
				}
				
			} else if (sourceType == FieldType.NUMBER_LONG) { // long
				Long val = (Long) srcValue;
				if (targetType == FieldType.NUMBER) {
					return val.doubleValue();

				} else if (targetType == FieldType.NUMBER_INT) {
					return val.intValue();
					
				} else if (targetType == FieldType.BOOLEAN) {
					return (val.longValue() != 0);
					
				} else if (targetType == FieldType.DATE) {
					return new Date(val.longValue());
					
				} else if (targetType == FieldType.TIMESTAMP) {
					return new BSONTimestamp((int) (val.longValue() / 1000), 0);
					
				} else {
					return null;
				}
				
			} else if (sourceType == FieldType.DATE) { // Date
				Date val = (Date) srcValue;
				if (targetType == FieldType.NUMBER) {
					return (double) val.getTime();

				} else if (targetType == FieldType.NUMBER_INT) {
					return (int) val.getTime();
					
				} else if (targetType == FieldType.NUMBER_LONG) {
					return val.getTime();
					
				} else if (targetType == FieldType.BOOLEAN) {
					return (val.getTime() != 0);
					
				} else if (targetType == FieldType.TIMESTAMP) {
					return new BSONTimestamp((int) (val.getTime() / 1000), 0);
					
				} else {
					return null;
				}
				
			} else if (sourceType == FieldType.TIMESTAMP) { // timestamp
				BSONTimestamp val = (BSONTimestamp) srcValue;
				if (targetType == FieldType.NUMBER) {
					// The reverse direction scales timestamp seconds to milliseconds, so time 5
					// gives 5000.0. The inc part is dropped for every target except BOOLEAN.
					return (double) (val.getTime() * 1000L);
					
				} else if (targetType == FieldType.NUMBER_INT) {
					return val.getTime() * 1000;
					
				} else if (targetType == FieldType.NUMBER_LONG) {
					return val.getTime() * 1000L;
					
				} else if (targetType == FieldType.BOOLEAN) {
					// A timestamp counts as true when either its seconds or its increment is
					// non-zero.
					return (val.getTime() != 0 || val.getInc() != 0);
					
				} else if (targetType == FieldType.DATE) {
					return new Date(val.getTime() * 1000L);
					
				} else {
					return null;
				}
				
			} else if (sourceType == FieldType.BOOLEAN) { // bool
				Boolean val = (Boolean) srcValue;
				if (targetType == FieldType.NUMBER) {
					return (val ? new Double(1) : new Double(0));
					
				} else if (targetType == FieldType.NUMBER_INT) {
					return (val ? new Integer(1) : new Integer(0));
					
				} else if (targetType == FieldType.NUMBER_LONG) {
					return (val ? new Long(1) : new Long(0));
					
				} else {
					return null;
				}
				
			} else if (sourceType == FieldType.CODE) { // code
				Code val = (Code) srcValue;
				if (targetType == FieldType.CODE_WITH_SCOPE) {
					return new CodeWScope(val.getCode(), new BasicDBObject());
					
				} else {
					return null;
				}
				
			} else if (sourceType == FieldType.CODE_WITH_SCOPE) { // code w scope
				CodeWScope val = (CodeWScope) srcValue;
				if (targetType == FieldType.CODE) {
					return new Code(val.getCode());
					
				} else {
					return null;
				}
								
			} else if (sourceType == FieldType.STRING) { // string
				String val = (String) srcValue;
				if (targetType == FieldType.NUMBER) {
					// The parse methods throw NumberFormatException on text like "abc", which the
					// catch turns into null.
					return Double.parseDouble(val);

				} else if (targetType == FieldType.NUMBER_INT) {
					return Integer.parseInt(val);
						
				} else if (targetType == FieldType.NUMBER_LONG) {
					return Long.parseLong(val);
						
				} else if (targetType == FieldType.BOOLEAN) {
					// parseBoolean never throws. Only "true", in any letter case, gives true, so
					// "yes" or "1" gives false.
					return Boolean.parseBoolean(val);
						
				} else if (targetType == FieldType.CODE) {
					return new Code(val);
						
				} else if (targetType == FieldType.CODE_WITH_SCOPE) {
					return new CodeWScope(val, new BasicDBObject());
						
				} else if (targetType == FieldType.SYMBOL) {
					return new Symbol(val);
					
				} else if (targetType == FieldType.OBJECT_ID) {
					return new ObjectId(val);

				} else if (targetType == FieldType.REGEX) {
					return Pattern.compile(val);
					
				} else if (targetType == FieldType.DATE) {					
					// Accepts whatever date syntax JsonParserMongoDB.parseDate understands. An
					// unparsable string gives null rather than an exception.
					DateTime dateTime = JsonParserMongoDB.parseDate(val);
					return (dateTime != null ? new Date(dateTime.getMillis()) : null);
					
				} else if (targetType == FieldType.TIMESTAMP) {					
					DateTime dateTime = JsonParserMongoDB.parseDate(val);
					if (dateTime == null) {
						return null;
					}
					return new BSONTimestamp((int) (dateTime.getMillis() / 1000), 0);
					
				} else {
					return null;
				}
			
			} else {
				return null;
			}
		
		} catch (Exception ex) {
			Logger.debug("Failed to convert value");
			return null;
		}
	}

	/**
	 * ObjectField and ArrayField trees are rebuilt as new driver objects. Any other field yields
	 * its stored value, and a null field yields null.
	 */
	public Object convertFieldValueToDBValue(Field field) {
		if (field instanceof ObjectField) {			
			return convertToDBObject((ObjectField) field);
			
		} else if (field instanceof ArrayField) {
			return convertToDBArray((ArrayField) field);
		}
		return field == null ? null : field.getValue();
	}

	/**
	 * The reverse of convertFieldValueToDBValue, using the same breadth-first readDocument and
	 * readArray queue as convertToDocument. It returns an unnamed ObjectField or ArrayField for
	 * BSON containers. A DBObject of another class, and any non-DBObject value, is returned
	 * unchanged.
	 */
	public static Object convertDBValueToFieldValue(Object dbValue) {		
		if (dbValue instanceof DBObject) {   
			Deque<Pair<Object, Field>> queue = new ArrayDeque<Pair<Object, Field>>();

			Field field;
			if (dbValue instanceof BasicBSONList) {
				field = new ArrayField("");
			} else if (dbValue instanceof BasicBSONObject) {
				field = new ObjectField("");
			} else {
				return dbValue;
			}				

			queue.add(new Pair<Object, Field>(dbValue, field));

			while (queue.size() > 0) {
				Pair<Object, Field> tuple = queue.pollFirst();

				if (tuple.getSecond() instanceof ArrayField) {
					readArray((BasicBSONList) tuple.getFirst(), (ArrayField) tuple.getSecond(), queue);
				} else {
					readDocument((BasicBSONObject) tuple.getFirst(), (ObjectField) tuple.getSecond(), queue);
				}
			}

			return field;

		} else {
			return dbValue;
		}
	}
	
    /**
     * Splits the 12 ObjectId bytes into big-endian numbers: bytes 0 to 3 as seconds since the
     * epoch, 4 to 6, 7 to 8, and 9 to 11. They are returned as four lines of text. For example,
     * leading bytes 00 00 00 3C give 60 seconds, printed as the display date for 60000 ms.
     * Non-ObjectId input gives "".
     */
    public String getObjectIdInfo(Object id) {
    	if (! (id instanceof ObjectId)) {
    		return "";
    	}
    	
		ObjectId objectId = (ObjectId) id;
    	
    	// get the single bytes of the ObjectId
    	byte[] b = objectId.toByteArray();
    	
    	// create the timestamp
    	long time = 0;
    	for (int i = 0; i <= 3; i++) {
    		time = time << 8;
    		// Masking with 0xFF stops sign extension, so a byte of -1 adds 255 instead of -1.
    		time = time + (b[i] & 0xFF);
    	}
    	// The seconds value is scaled by 1000 to milliseconds for Date. Because time is a long,
    	// the product cannot overflow for 32-bit inputs.
    	Date date = new Date(time*1000);
    	
    	// create the machine identifier
    	long machine = 0;
    	for (int i = 4; i <= 6; i++) {
    		machine = machine << 8;
    		machine = machine + (b[i] & 0xFF);
    	}
    	
    	// create the process identifier
    	long pid = 0;
    	for (int i = 7; i <= 8; i++) {
    		pid = pid << 8;
    		pid = pid + (b[i] & 0xFF);
    	}
    	
    	// create the counter
    	long inc = 0;
    	for (int i = 9; i <= 11; i++) {
    		inc = inc << 8;
    		inc = inc + (b[i] & 0xFF);
    	}
    	
	    StringBuilder sb = new StringBuilder();
	    sb.append("created: ");
	    sb.append(convertDateToString(date));
	    sb.append('\n');

	    sb.append("machine: ");
	    sb.append(machine);
	    sb.append('\n');

	    sb.append("pid: ");
	    sb.append(pid);
	    sb.append('\n');

	    sb.append("counter: ");
	    sb.append(inc);

	    return sb.toString();
		
    }

}
