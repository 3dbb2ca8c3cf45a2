package t3.utils.editors.json;

/**
 * Kind of one element of a function description shown as inline help: explanatory text or an
 * example of code.
 */
public enum FuncDescElementType {
	DESCRIPTION,
	EXAMPLE
}
