/*
 * Orders the rows of a JFace table of document fields in the same way MongoDB orders BSON values.
 * compare() uses the current sort info, or the default one when the current direction is SWT.NONE.
 * It then picks the two fields to compare based on the column type and ranks them first by
 * getTypeScore(). Only fields with the same score are compared by value. SWT.UP negates the final
 * result, so it reverses the order.
 */
package t3.utils.docsview;

import java.util.Date;

import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;

import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.mongodb.MongoConverter;

public class DocsTableViewComparatorMongo extends DocsTableViewComparator
{
	public DocsTableViewComparatorMongo()
	{
		super(new MongoConverter());
	}

	/**
	 * Returns a negative, zero or positive value. Any failure to find or read a field ends in 0,
	 * which leaves that pair unordered.
	 */
	public int compare(Viewer viewer, Object obj1, Object obj2)
	{
		int res = 0;

		SortInfo sortInfo = currSortInfo;
		if (currSortInfo.direction == SWT.NONE)
		{
			sortInfo = defaultSortInfo;
		}
		// When neither the current nor the default sort info has a direction, every pair compares
		// equal.
		if (sortInfo.direction == SWT.NONE)
		{
			return 0;
		}

		if (sortInfo.columnType == ColumnType.ARRAY_INDEX)
		{
			//array index columns are ordered by the sort direction only
			if (sortInfo.direction == SWT.DOWN)
				return 1;
			else
				return -1;
		}
		
		Field field1 = null;
		Field field2 = null;

		// Every row is compared by the id field of its root document, so nested rows sort with the
		// document they belong to.
		if (sortInfo.columnType == ColumnType.ID_FIELD)
		{
			if (!(obj1 instanceof Field)) return 0;
			field1 = ((Field)obj1).getDocRoot().getIdField();

			if (!(obj2 instanceof Field)) return 0;
			field2 = ((Field)obj2).getDocRoot().getIdField();
		}
		else if (sortInfo.columnType == ColumnType.ARRAY_ELEMENT_VALUE)
		{
			if (!(obj1 instanceof Field)) return 0;
			field1 = (Field)obj1;

			if (!(obj2 instanceof Field)) return 0;
			field2 = (Field)obj2;
		}
		else
		{			//get the fields to be compared
			// The field path is followed from depth 0, then the child named colName is taken. If
			// either step finds nothing, the field stays null and scores -1.
			if (sortInfo.colName.isEmpty()) return 0;
	
			if (!(obj1 instanceof Field)) return 0;
			field1 = ((Field)obj1).getFieldWithPath(sortInfo.fieldPath, 0);
			if (field1 != null)	field1 = field1.getField(sortInfo.colName);
	
			if (!(obj2 instanceof Field)) return 0;
			field2 = ((Field)obj2).getFieldWithPath(sortInfo.fieldPath, 0);
			if (field2 != null)	field2 = field2.getField(sortInfo.colName);
		}

		// A null field scores -1, so it ranks before min key. For example, a NUMBER (3) against a
		// STRING (4) gives -1 before the direction is applied.
		int typeScore1 = getTypeScore(field1);
		int typeScore2 = getTypeScore(field2);

		//compare the type first
		if (typeScore1 < typeScore2)
		{
			res = -1;
		}
		else if (typeScore1 > typeScore2)
		{
			res = 1;
		}
		else if (typeScore1 == 0)  //min key
		{
			// Min key, undefined and null carry no value, so two fields with the same one of these
			// scores always tie.
			res = 0; 
		}
		else if (typeScore1 == 1)  //undefined
		{
			res = 0; 
		}
		else if (typeScore1 == 2)  //null
		{
			res = 0; 
		}
		else //equal type scores, now compare actual values
		{
			// The casts below rely on getValue() matching getType(). Any exception, such as a
			// ClassCastException, makes the pair equal.
			try
			{
				switch (typeScore1)
				{
					// Mixed numeric kinds are widened to double by Java before comparing. For
					// example, NUMBER 2.5 against NUMBER_INT 3 compares 2.5 < 3.0 and gives -1.
					// Equal values keep the initial 0.
					case 3: //numeric type
						//compare the numeric values
						if (field1.getType() == FieldType.NUMBER)
						{
							double d1 = (Double)field1.getValue();
							if (field2.getType() == FieldType.NUMBER)
							{
								double d2 = (Double)field2.getValue();
								res = Double.compare(d1, d2);
							}
							else if (field2.getType() == FieldType.NUMBER_LONG)
							{
								long l2 = ((Long)field2.getValue()).longValue();
								if (d1 < l2)
									res = -1;
								else if (d1 > l2)
									res = 1;
							}
							else if (field2.getType() == FieldType.NUMBER_INT)
							{
								int i2 = ((Integer)field2.getValue()).intValue();
								if (d1 < i2)
									res = -1;
								else if (d1 > i2)
									res = 1;
							}
						}
						else if (field1.getType() == FieldType.NUMBER_LONG)
						{
							long l1 = ((Long)field1.getValue()).longValue();
							if (field2.getType() == FieldType.NUMBER)
							{
								double d2 = (Double)field2.getValue();
								if (l1 < d2)
									res = -1;
								else if (l1 > d2)
									res = 1;
							}
							else if (field2.getType() == FieldType.NUMBER_LONG)
							{
								long l2 = ((Long)field2.getValue()).longValue();
								if (l1 < l2)
									res = -1;
								else if (l1 > l2)
									res = 1;
							}
							else if (field2.getType() == FieldType.NUMBER_INT)
							{
								int i2 = ((Integer)field2.getValue()).intValue();
								if (l1 < i2)
									res = -1;
								else if (l1 > i2)
									res = 1;
							}
						}
						else if (field1.getType() == FieldType.NUMBER_INT)
						{
							int i1 = ((Integer)field1.getValue()).intValue();
							if (field2.getType() == FieldType.NUMBER)
							{
								double d2 = (Double)field2.getValue();
								if (i1 < d2)
									res = -1;
								else if (i1 > d2)
									res = 1;
							}
							else if (field2.getType() == FieldType.NUMBER_LONG)
							{
								long l2 = ((Long)field2.getValue()).longValue();
								if (i1 < l2)
									res = -1;
								else if (i1 > l2)
									res = 1;
							}
							else if (field2.getType() == FieldType.NUMBER_INT)
							{
								int i2 = ((Integer)field2.getValue()).intValue();
								if (i1 < i2)
									res = -1;
								else if (i1 > i2)
									res = 1;
							}
						}
						break;
						
					case 4:  //symbol or string
					case 11: //regular expression
					case 12: //JS code or JS code with scope
					case 13: //DBRef
						// Display strings are compared with String.compareTo, character by
						// character, so "10" sorts before "9" and case matters.
						String s1 = toStringConverter.convertToDisplayString(field1);
						String s2 = toStringConverter.convertToDisplayString(field2);
						res = s1.compareTo(s2);
						break;
						
					case 5: //object (doc)
					case 6: //array
						//compare number of children
						Integer sz1 = new Integer(field1.getNumChildren());
						Integer sz2 = new Integer(field2.getNumChildren());
						res = sz1.compareTo(sz2);
						break;
						
					case 7: //binary
						Binary bin1 = (Binary)field1.getValue();
						Binary bin2 = (Binary)field2.getValue();
						byte[] bytes1 = bin1.getData();
						byte[] bytes2 = bin2.getData();

						if ((bytes1.length == 0) && (bytes2.length == 0))
						{
							res = 0;
							ObjectId id1 = (ObjectId)field1.getValue();
							ObjectId id2 = (ObjectId)field2.getValue();
							res = id1.compareTo(id2);
							break;
						}
						
						//bytes to compare
						int sz = bytes1.length;
						// Java bytes are signed, so 0x80 (-128) sorts before 0x01. If bytes1 is
						// longer and bytes2 runs out with an equal prefix, the result is 1.
						for (int i = 0; i < sz; i++)
						{
							if (i >= bytes2.length)
							{
								res = 1;
								break;
							}
							if (bytes1[i] < bytes2[i])
							{
								res = -1;
								break;
							}
							else if (bytes1[i] > bytes2[i])
							{
								res = 1;
								break;
							}
						}
						//equal prefix: the shorter one comes first
						if (res == 0 && sz < bytes2.length)
						{
							res = -1;
						}
						break;
						
					case 8: //ObjectId
						// ObjectId.compareTo orders ids by their bytes.
						ObjectId id1 = (ObjectId)field1.getValue();
						ObjectId id2 = (ObjectId)field2.getValue();
						res = id1.compareTo(id2);
						break;
			
					case 9: // Boolean
						Boolean b1 = (Boolean)field1.getValue();
						Boolean b2 = (Boolean)field2.getValue();
						// Boolean.compareTo puts false before true.
						res = b1.compareTo(b2);
						break;

					case 10: //date, timestamp
						//for date, compare dates directly
						Object val1 = field1.getValue();
						Object val2 = field2.getValue();
						if (val1 instanceof Date)
						{
							Date d1 = (Date)val1;
							if (val2 instanceof Date)
							{
								Date d2 = (Date)val2;
								res = d1.compareTo(d2);
							}
							else if (val2 instanceof BSONTimestamp)
							{
								BSONTimestamp ts2 = (BSONTimestamp)val2;
								if ((int)(d1.getTime() / 1000) != ts2.getTime())
								{
									res = (int)(d1.getTime() / 1000) - ts2.getTime();
								}
								else
								{
									res = 0;
									res -= ts2.getInc();
								}
							}
						}
						else if (val1 instanceof BSONTimestamp)
						{
							BSONTimestamp ts1 = (BSONTimestamp)val1;
							if (val2 instanceof Date)
							{
								Date d2 = (Date)val2;
								if ((int)(d2.getTime() / 1000) != ts1.getTime())
								{
									res = ts1.getTime() - (int)(d2.getTime() / 1000);
								}
								else
								{
									res = 0;
									res += ts1.getInc();
								}
							}
							else if (val2 instanceof BSONTimestamp)
							{
								BSONTimestamp ts2 = (BSONTimestamp)val2;
								// Two timestamps are compared with BSONTimestamp.compareTo.
								res = ts1.compareTo(ts2);
							}							
						}
				
						break;
						
					case 14: //Max key
						// Max keys always tie with each other.
						res = 0;
						break;
						
					case 0:  //min key
					case 1:  //undefined
					case 2:  //null
						break; 
				}
			}
			catch (Exception ex)
			{
				res = 0;
			}
		}

		// SWT.DOWN keeps the natural order computed above, and SWT.UP negates it.
		if (sortInfo.direction == SWT.UP)
		{
			res = -res;   //reverse the sign
		}
		
		return res;
	}

	/**
	 * Maps a field to its rank in the cross-type order. Types that share a score, such as the
	 * three numeric kinds, are compared by value in compare(). A non-Field object gets 13, and any
	 * type not listed gets 14, the same as max key.
	 */
	private int getTypeScore(Object obj)
	{
		if (obj == null) return -1;
		
		if (!(obj instanceof Field))
			return 13;

		Field field = (Field)obj;
		switch (field.getType())
		{
			case MIN_KEY:
				return 0; 
			case UNDEFINED:
				return 1; 
			case NULL:
				return 2; 
			case SYMBOL:
			case STRING:
				return 4; 
			case NUMBER:
			case NUMBER_LONG:
			case NUMBER_INT:
				return 3; 
			case OBJECT:
				return 5; 
			case ARRAY:
				return 6; 
			case BINARY:
				return 7; 
			case OBJECT_ID:
				return 8; 
			case BOOLEAN:
				return 9; 
			case DATE:
			case TIMESTAMP:
				return 10; 
			case REGEX:
				return 11; 
			case CODE:
			case CODE_WITH_SCOPE:
				return 12; 
			case DBREF:
				return 13; 
			case MAX_KEY:
				return 14; 
			default:
				return 14;
		}			
	}
}
