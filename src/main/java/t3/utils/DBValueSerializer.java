package t3.utils;

/**
 * Writes a database value, or a Field of the document model, as text.
 */
public interface DBValueSerializer {
	public static class Result {
		public String text;
	}

	/**
	 * Same as serialize(value, SerializationOption.FIELD_WITH_NAME).
	 */
	Result serialize(Object value);

	Result serialize(Object value, SerializationOption option);
}
