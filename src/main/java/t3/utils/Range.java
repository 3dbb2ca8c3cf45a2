package t3.utils;

/**
 * A span of text.
 */
public class Range {
}
