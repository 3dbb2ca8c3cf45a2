package t3.utils.mongodb.intellishell;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.StringHelpers;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

// Splits shell output into static document collections, arrays and text parts.
public class IntelliShellOutputPartParser {

    /**
     * Splits shell output into parts, keeping their original order. Adjacent documents are grouped
     * into one collection, each array becomes a part of its own, and adjacent text lines are
     * joined into one text part. Null text gives a single text part with null text.
     */
    public static List<IntelliShellOutputPart> parse(ShellOutput responseShellOutput, IntelliShellCommand requestCommand) {
        if (responseShellOutput.getText() == null) {
            return Lists.newArrayList(new IntelliShellProcessText(responseShellOutput.getText(), requestCommand, responseShellOutput));
        }
        JsonParserMongoDB jsonParser = new JsonParserMongoDB();
        Joiner joiner = Joiner.on('\n');
        List<IntelliShellOutputPart> result = new ArrayList<>();

        // Current sequences
        List<Document> currDocumentCollection = new ArrayList<>();
        List<ArrayField> currArrayCollection = new ArrayList<>();
        List<String> currTextCollection = new ArrayList<>();

        //Mark previous match type
        boolean prevMatchedDoc = false;
        boolean prevMatchedArray = false;
        boolean prevMatchedText = false;

        // Go through all the lines
        List<String> lines = Splitter.onPattern("\r?\n").splitToList(responseShellOutput.getText());
        // Both LF and CRLF line endings are split on. Only a line whose first character is "{" or
        // "[" is tried as JSON, so indented output is always treated as text.
        for (int startLineIdx = 0; startLineIdx < lines.size(); ++startLineIdx) {
            String startLine = lines.get(startLineIdx);

            // Try to parse the text as a JSON document or array
            boolean matchedDoc = false;
            boolean matchedArray = false;
            // Candidate spans are grown one line at a time, and only spans whose last line,
            // trimmed on the right, ends in "}" are tried; the shortest span that parses wins.
            // Example: for "{a: 1,", "  b: {c: 2}", "}" the span ending on the second line fails
            // and the span ending on the third parses. If no span parses, only the start line
            // becomes text, and the lines after it are examined again on their own.
            if (startLine.startsWith("{")) {
                for (int endLineIdx = startLineIdx; endLineIdx < lines.size(); ++endLineIdx) {
                    String endLine = lines.get(endLineIdx);
                    String trimmedEndLine = StringHelpers.trimRight(endLine);
                    if (trimmedEndLine.endsWith("}")) {
                        // The lines are rejoined with '\n', so any '\r' removed by the splitter
                        // does not return.
                        String docText = joiner.join(lines.subList(startLineIdx, endLineIdx + 1));
                        DBObject doc = null;
                        try {
                            doc = jsonParser.parse(docText);
                        } catch (JsonParseException ignored) {
                        }
                        if (doc != null) {
                            // We found a document
                            Document d = MongoConverter.convertToDocument(doc, "");
                            currDocumentCollection.add(d);
                            matchedDoc = true;
                            // The loop's ++ then moves to the first line after the document.
                            startLineIdx = endLineIdx; // Skip those lines
                            break;
                        }
                    }
                }
            } else if (startLine.startsWith("[")) {
                for (int endLineIdx = startLineIdx; endLineIdx < lines.size(); ++endLineIdx) {
                    String endLine = lines.get(endLineIdx);
                    String trimmedEndLine = StringHelpers.trimRight(endLine);
                    if (trimmedEndLine.endsWith("]")) {
                        String arrayText = joiner.join(lines.subList(startLineIdx, endLineIdx + 1));
                        // The parser handles documents only, so the array is wrapped as a field:
                        // "[1, 2]" is parsed as "{result:[1, 2]}".
                        String docText = "{result:" + arrayText + "}";
                        DBObject doc = null;
                        try {
                            doc = jsonParser.parse(docText);
                        } catch (JsonParseException ignored) {
                        }
                        if (doc != null) {
                            // We found an array document
                            Document d = MongoConverter.convertToDocument(doc, "");
                            ArrayField resultField = (ArrayField) d.getField("result");
                            // The name is cleared so the wrapper key "result" does not carry into
                            // the output part.
                            resultField.setName("");
                            currArrayCollection.add(resultField);
                            matchedArray = true;
                            startLineIdx = endLineIdx; // Skip those lines
                            break;
                        }
                    }
                }
            }

            // Check if we haven't managed to parse it as a JSON document
            // In this case, the result is one text line
            boolean matchedText = !matchedDoc && !matchedArray;
            // A line that is neither a document nor an array start is always text, including an
            // empty line.
            if (matchedText) {
                // This is a text line
                currTextCollection.add(startLine);
            }

            // If we have a previous document collection but it was not followed by an adjacent document,
            // we create a temporary result with what we found so far
            if (prevMatchedDoc && !matchedDoc && !currDocumentCollection.isEmpty()) {
                // Create the current collection and put it in the result
                result.add(new IntelliShellStaticDocumentCollection(currDocumentCollection, requestCommand, /* mayHaveChangedConnectionStatus: */ true, responseShellOutput));

                // Renew
                currDocumentCollection = new ArrayList<>();
            }
            // If we have a previous array collection but it was not followed by an adjacent array,
            // we create a temporary result with what we found so far
            if (prevMatchedArray && !matchedArray && !currArrayCollection.isEmpty()) {
                // Create the current collection and put it in the result
                result.addAll(currArrayCollection.stream()
                    .map(arrayField -> new IntelliShellStaticArrayField(arrayField, requestCommand, /* mayHaveChangedConnectionStatus: */ true, responseShellOutput))
                    .collect(Collectors.toList()));

                // Renew
                currArrayCollection = new ArrayList<>();
            }
            // If we have a previous text line but it was not followed by an adjacent text line,
            // we create a temporary result with what we found so far
            if (prevMatchedText && !matchedText && !currTextCollection.isEmpty()) {
                // Create the current collection and put it in the result
                result.add(new IntelliShellProcessText(StringHelpers.toText(currTextCollection), requestCommand, responseShellOutput));

                // Renew
                currTextCollection = new ArrayList<>();
            }

            // Now that we're done with the current line, we're going to process the next line
            // So set the 'prevMatched' flags for next iteration
            prevMatchedDoc = matchedDoc;
            // Each collection holds only its own kind, and a run is flushed as soon as a line of
            // another kind follows it. This keeps at most one earlier run pending and preserves
            // output order.
            prevMatchedArray = matchedArray;
            prevMatchedText = matchedText;
        }

        // If there's anything left to process, process it
        if (!currDocumentCollection.isEmpty()) {
            // Only the run that ends at the last line can still be pending here, so the order of
            // these three checks does not change the result.
            result.add(new IntelliShellStaticDocumentCollection(currDocumentCollection, requestCommand, /* mayHaveChangedConnectionStatus: */ true, responseShellOutput));
        }
        if (!currArrayCollection.isEmpty()) {
            result.addAll(currArrayCollection.stream()
                .map(arrayField -> new IntelliShellStaticArrayField(arrayField, requestCommand, /* mayHaveChangedConnectionStatus: */ true, responseShellOutput))
                .collect(Collectors.toList()));
        }
        if (!currTextCollection.isEmpty()) {
            result.add(new IntelliShellProcessText(StringHelpers.toText(currTextCollection), requestCommand, responseShellOutput));
        }

        return result;
    }
}
