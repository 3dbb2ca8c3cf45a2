package t3.utils;

/**
 * A span of text, from start (inclusive) to end (exclusive).
 */
public class Range {
	public int start;
	public int end;
}
