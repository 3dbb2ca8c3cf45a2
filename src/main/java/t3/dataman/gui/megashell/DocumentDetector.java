/*
 * Finds the _id values of JSON documents shown in a StyledText whose text reaches into a
 * selection. Each line starting with '{' is a possible document start. The nearest such line at or
 * above the selection's first line is kept, plus every such line inside the selection. For each
 * start, substrings ending at successive '}' characters are parsed until one yields an _id. Ids
 * are returned in a set ordered by their string form.
 */
package t3.dataman.gui.megashell;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Ordering;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.custom.StyledText;
import org.pmw.tinylog.Logger;

import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

public class DocumentDetector {
	
	private final StyledText text;
	private final JsonParserMongoDB jsonParser = new JsonParserMongoDB();
	
	public DocumentDetector(StyledText text) {
		this.text = text;
	}

	public Set<Object> getIdsOfDocumentsInRange(TextSelection textSelection) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		// first determine the document start offsets
		Set<Integer> potentialDocStartIdxs = new TreeSet<>();
		// Walking upward finds the document the selection begins inside. The break keeps only the
		// nearest start.
		for (int lineIdx = textSelection.getStartLine(); lineIdx >= 0; --lineIdx) {
			String line = text.getLine(lineIdx);
			if (line.startsWith("{")) {
				potentialDocStartIdxs.add(text.getOffsetAtLine(lineIdx));
				break;
			}
		}
		// Begins one line lower because the upward scan already checked the selection's first
		// line.
		for (int lineIdx = textSelection.getStartLine() + 1; lineIdx <= textSelection.getEndLine(); lineIdx++) {
			String line = text.getLine(lineIdx);
			if (line.startsWith("{")) {
				potentialDocStartIdxs.add(text.getOffsetAtLine(lineIdx));
			}
		}
		if (potentialDocStartIdxs.isEmpty()) {
			return Collections.emptySet();
		}
		// now go over each indicated potential document, and try and determine the _id
		String str = text.getText();
		// Ids are compared by toString, with null read as "". This lets ObjectIds, numbers and
		// strings share one TreeSet, but ids with equal text collapse: Integer 5 and String "5"
		// keep one entry.
		Set<Object> ids = new TreeSet<>(new Comparator<Object>() {
			@Override
			public int compare(Object o1, Object o2) {
				return Ordering.natural().nullsLast().compare(o1 == null ? "" : o1.toString(), o2 == null ? "" : o2.toString());
			}
		});
		List<Integer> startIdxs = new ArrayList<>(potentialDocStartIdxs);
		Logger.debug("start idxs: " + startIdxs);
		for (int lhsIdx = 0; lhsIdx < startIdxs.size(); ++lhsIdx) {
			int rhsIdx = lhsIdx + 1;
			// Each candidate runs up to the next start offset, or to the end of the text for the
			// last one. For example, starts [0, 40] in 100 characters give ranges [0,40) and
			// [40,100).
			int startIdx = startIdxs.get(lhsIdx), endIdx = rhsIdx >= startIdxs.size() ? str.length() : startIdxs.get(rhsIdx);
			Logger.debug("si: " + startIdx + ", ei: " + endIdx);
			// A '}' closing a nested object usually leaves the substring unbalanced, so the parse
			// throws and the scan moves on to the next '}'.
			for (int idx = startIdx + 1; idx < endIdx; idx++) { // scan for the closing curly brack
				if (str.charAt(idx) == '}') {
					try {
						Logger.debug("Trying '" + str.substring(startIdx, idx + 1) + "'.");
						BasicDBObject obj = jsonParser.parse(str.substring(startIdx, idx + 1));
						Object id = obj.get("_id");
						if (id != null) {
							// Documents ending before the selection's start offset are skipped. An
							// example is the one found by the upward scan when the selection
							// begins below it.
							boolean textOfDocumentCrossesStartOfSelection = idx >= textSelection.getOffset();
							if (textOfDocumentCrossesStartOfSelection) {
								ids.add(id);
								Logger.debug("id obj: " + id + " | " + obj);
							}
							// Stops at the first parse that carries an _id, whether or not it was
							// kept, so later braces in this range are not tried.
							break;
						}
					} catch (JsonParseException ex) {}
				}
			}
		}
		Logger.debug("Identified docs in range in " + stopwatch.stop());
		return ids;
	}

}
