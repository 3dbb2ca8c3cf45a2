/*
 * Carries documents that were already read, together with a title (default "Documents"), the
 * producing command, a connection-change flag and the shell output, all handed to the base part.
 */
package t3.utils.mongodb.intellishell;

import java.util.List;

import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.document.Document;

/**
 * Output part holding documents that have already been read.
 */
public class IntelliShellStaticDocumentCollection extends IntelliShellOutputPart {

    //#region Vars
    private final List<Document> documents;
    //#endregion

    //#region Construction
    public IntelliShellStaticDocumentCollection(List<Document> documents, IntelliShellCommand command, boolean mayHaveChangedConnectionStatus, ShellOutput shellOutput) {
        // Uses the default title "Documents".
        this(documents, "Documents", command, mayHaveChangedConnectionStatus, shellOutput);
    }

    public IntelliShellStaticDocumentCollection(List<Document> documents, String title, IntelliShellCommand command, boolean mayHaveChangedConnectionStatus, ShellOutput shellOutput) {
        super(title, command, mayHaveChangedConnectionStatus, shellOutput);
        // The caller's list is kept by reference, so later changes to it show through
        // getDocuments().
        this.documents = documents;
    }
    //#endregion

    //#region Getter/setter
    public List<Document> getDocuments() {
        return documents;
    }
    //#endregion

    @Override
    public String toString() {
        // Only the number of documents is printed, not their contents, which keeps the text short
        // for large results.
        return "IntelliShellStaticDocumentCollection{" +
               "documents=" + documents.size() +
               "} " + super.toString();
    }
}
