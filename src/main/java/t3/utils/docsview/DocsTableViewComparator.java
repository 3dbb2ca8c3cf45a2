package t3.utils.docsview;

import java.util.List;

import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

import t3.utils.DBValueConverter;

/**
 * Orders the rows of the table view by the sorted column. Subclasses compare the values of their
 * database's types.
 */
public abstract class DocsTableViewComparator extends ViewerComparator
{
	public enum ColumnType
	{
		/** A column of a field under the rows. */
		FIELD,
		/** The documents' id column. */
		ID_FIELD,
		/** The index column of a table of array elements. */
		ARRAY_INDEX,
		/** The value column of a table of array elements. */
		ARRAY_ELEMENT_VALUE
	}

	/**
	 * The sorted column and its direction. SWT.DOWN sorts ascending, SWT.UP descending and
	 * SWT.NONE not at all.
	 */
	public static class SortInfo
	{
		public int direction;
		public ColumnType columnType;
		/** The column's field name. */
		public String colName;
		/** The names leading from a row to the object holding the column's field. */
		public List<String> fieldPath;

		public SortInfo(int direction, ColumnType columnType, String colName, List<String> fieldPath)
		{
			this.direction = direction;
			this.columnType = columnType;
			this.colName = colName;
			this.fieldPath = fieldPath;
		}
	}

	protected final DBValueConverter toStringConverter;

	protected SortInfo currSortInfo = new SortInfo(SWT.NONE, ColumnType.FIELD, "", null);

	/**
	 * Used while the current column is not sorted.
	 */
	protected SortInfo defaultSortInfo = new SortInfo(SWT.NONE, ColumnType.FIELD, "", null);

	public DocsTableViewComparator(DBValueConverter toStringConverter)
	{
		this.toStringConverter = toStringConverter;
	}

	public SortInfo getSortInfo()
	{
		return currSortInfo;
	}

	public void setSortInfo(SortInfo sortInfo)
	{
		currSortInfo = sortInfo;
	}
}
