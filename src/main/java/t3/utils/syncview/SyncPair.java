package t3.utils.syncview;

/**
 * A row of a comparison: the _id of the source (left) document and of the target (right)
 * document, either null when that side has no document. A synchronization sets succeeded once
 * the pair was copied, and relinks the ids to the copied document.
 */
public class SyncPair {
	public Object leftDocId;
	public Object rightDocId;
	public boolean succeeded = false;

	public SyncPair(Object leftDocId, Object rightDocId) {
		this.leftDocId = leftDocId;
		this.rightDocId = rightDocId;
	}
}
