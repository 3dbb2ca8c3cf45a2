package t3.utils.syncview;

/**
 * The side of a comparison: the source collection (left) or the target collection (right).
 */
public enum SyncLocation {
	SOURCE, TARGET;

	public SyncLocation getOppositeLocation() {
		return (this == SOURCE) ? TARGET : SOURCE;
	}
}
