package t3.utils;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;

/**
 * Index definitions.
 */
public class Index
{
	/**
	 * An index as it is created: its key fields and its options (name, unique, ...).
	 */
	public static class IndexInfo
	{
		private Document docFields;
		private Document docOptions;

		public Document getDocFields()
		{
			return docFields;
		}

		public void setDocFields(Document docFields)
		{
			this.docFields = docFields;
		}

		public Document getDocOptions()
		{
			return docOptions;
		}

		public void setDocOptions(Document docOptions)
		{
			this.docOptions = docOptions;
		}

		/**
		 * Sets or clears the "background" option of the options set so far.
		 */
		public void setBuildInBackground(boolean isBuildInBackground)
		{
			if (docOptions == null) return;
			Field background = docOptions.getField("background");
			if (background != null)
			{
				docOptions.removeField(background);
			}
			if (isBuildInBackground)
			{
				docOptions.addField(new Field("background", FieldType.BOOLEAN, true));
			}
		}
	}
}
