package t3.utils;

/**
 * FIELD_WITH_NAME writes a field as "name" : value, FIELD_VALUE_ONLY writes the value alone.
 */
public enum SerializationOption {
	FIELD_WITH_NAME,
	FIELD_VALUE_ONLY
}
