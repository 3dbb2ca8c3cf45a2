package t3.utils.mongodb.intellishell;

import java.util.List;

import t3.utils.mongodb.javascript.parser.ECMAScriptParser.SourceElementContext;

/**
 * Where one command lies in the text it was split from: from the start of its first source element
 * up to, not including, the offset just after its last one.
 */
public class CommandSpan {

    private final int startOffset;
    private final int endOffset;
    private final String text;

    public CommandSpan(List<SourceElementContext> sourceElementContexts, String commandsText) {
        SourceElementContext first = sourceElementContexts.get(0);
        SourceElementContext last = sourceElementContexts.get(sourceElementContexts.size() - 1);
        this.startOffset = first.start.getStartIndex();
        // An element that matched no token ends where it starts.
        this.endOffset = last.stop == null ? startOffset : Math.max(startOffset, last.stop.getStopIndex() + 1);
        this.text = commandsText.substring(startOffset, endOffset);
    }

    public int getStartOffset() {
        return startOffset;
    }

    public int getEndOffset() {
        return endOffset;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return "CommandSpan{" +
               "startOffset=" + startOffset +
               ", endOffset=" + endOffset +
               ", text='" + text + '\'' +
               '}';
    }
}
