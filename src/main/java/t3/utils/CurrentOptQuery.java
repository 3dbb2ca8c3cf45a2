package t3.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Which current operations to list: the operation filter and the currentOp options. The filter
 * holds field conditions on the operation documents, e.g. {"active": true} or
 * {"secs_running": {"$gt": 3}}.
 */
public class CurrentOptQuery
{
	private final boolean isAllOps;
	private final boolean isOwnOps;
	private final Map<String, Object> filter;

	/**
	 * @param isAllOps  if true, idle connections and system operations are listed too
	 * @param isOwnOps  if true, only the user's own operations are listed
	 * @param filter    conditions on the operations, or null
	 */
	public CurrentOptQuery(boolean isAllOps, boolean isOwnOps, Map<String, Object> filter)
	{
		this.isAllOps = isAllOps;
		this.isOwnOps = isOwnOps;
		this.filter = (filter == null) ? new LinkedHashMap<>() : filter;
	}

	/**
	 * @return the options and conditions as the fields of a currentOp command
	 */
	public Map<String, Object> toMap()
	{
		Map<String, Object> map = new LinkedHashMap<>();
		if (isAllOps) map.put("$all", true);
		if (isOwnOps) map.put("$ownOps", true);
		map.putAll(filter);
		return map;
	}
}
