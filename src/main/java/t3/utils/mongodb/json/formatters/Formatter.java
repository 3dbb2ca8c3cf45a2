/*
 * Base for formatters that supply the newline and indent text of serialized JSON. It also carries
 * state that a serializer can read and update between calls: the serialization mode, a list of
 * ranges, a line offset and a cached position.
 */
package t3.utils.mongodb.json.formatters;

import java.util.ArrayList;

import t3.utils.Range;

/**
 * Base class for implementing custom MongoDB JSON serialization mode that allows control
 * over indent and newline characters in the resulting JSON data.
 */
 public abstract class Formatter {
	public enum Modes {
		PORTABLE,
		READABLE
	}
	
	/**
	 * getNonPortableAreas returns this list itself, so callers add to and read the same instance.
	 */
	private ArrayList<Range> notPortableAreas = new ArrayList<>();
	
	/**
	 * Stays PORTABLE until setSerializationMode changes it.
	 */
	protected Modes serializationMode = Modes.PORTABLE;
	
	private int currentLineOffset = 0;
	
	private int positionCache = 0;
	
	public Modes getSerializationMode() {
		return serializationMode;
	}
	
	public void setSerializationMode(Modes serializationMode) {
		this.serializationMode = serializationMode;
	}
	
	public ArrayList<Range> getNonPortableAreas() {
		return notPortableAreas;
	}
	
	public int getCurrentLineOffset() {
		return currentLineOffset;
	}
	
	public int getPositionCache() {
		return positionCache;
	}
	
	public void setPositionCache(int positionCache) {
		this.positionCache = positionCache;
	}
	
	public void setCurrentLineOffset(int currentLineOffset) {
		this.currentLineOffset = currentLineOffset;
	}
	
	public abstract String getNewLine();
	
	public abstract String getIndentString();
	
	/**
	 * Does nothing here, so a formatter without indentation ignores indent calls.
	 */
	public void increaseIndent() {
	
	}
	
	public void decreaseIndent() {
	
	}
}
