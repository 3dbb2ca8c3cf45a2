package t3.utils.editors.json;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Text editor for JSON and JavaScript: a source viewer over a document, in the text font at the
 * given height.
 */
public class JsonEditor extends Composite {

	private final SourceViewer sourceViewer;
	private final Font font;

	public JsonEditor(Composite parent, int style, int fontHeight) {
		super(parent, style);
		setLayout(new FillLayout());

		sourceViewer = new SourceViewer(this, null, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		sourceViewer.setDocument(new Document());

		FontData[] fontData = JFaceResources.getTextFont().getFontData();
		for (FontData fd : fontData) {
			fd.setHeight(fontHeight);
		}
		font = new Font(getDisplay(), fontData);
		sourceViewer.getTextWidget().setFont(font);

		addDisposeListener(e -> font.dispose());
	}

	/**
	 * Height of one text line in pixels.
	 */
	public int getLineHeight() {
		return sourceViewer.getTextWidget().getLineHeight();
	}

	public IDocument getDocument() {
		return sourceViewer.getDocument();
	}

	public SourceViewer getSourceViewer() {
		return sourceViewer;
	}
}
