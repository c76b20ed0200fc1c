/*
 * Offers either an MTextDocument or an HTML string as clipboard content; the constructor fixes
 * which, and neither can change afterwards. In HTML mode only the CXN-formatted and HTML flavors
 * are offered, and the CXN text is built with DocumentConverter.convertToCXNFormatted on each
 * request. In document mode five flavors are listed: the document itself, an RTF byte stream and
 * plain-text bytes are served. The static helpers let callers test flavors without an instance.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.rtf.DocumentConversionException;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConverter;
import beldetia.struc.graphics.MTextDocument;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTextDocumentTransferable implements Transferable {

	private static final Logger LOG = LoggerFactory.getLogger(MTextDocumentTransferable.class.getName());

	private static final DataFlavor MTEXT_DOCUMENT = new DataFlavor(MTextDocument.class, "Marvin MTextDocument");
	private static final DataFlavor RTF = new DataFlavor("text/rtf", "Rich Text Format");
	private static final DataFlavor CXN_FORMATTED = new DataFlavor("text/cxn-formatted; class=java.lang.String", "BeldeTia Formatted");
	private static final DataFlavor HTML = new DataFlavor("text/html; class=java.lang.String;charset=Unicode", "HTML");
	private static final DataFlavor PLAIN_TEXT = new DataFlavor("text/plain; charset=ASCII", "Plain ASCII text");

	/**
	 * The array order is the preference order reported to the clipboard.
	 */
	private static final DataFlavor[] FLAVORS = {
			MTEXT_DOCUMENT,
			RTF,
			CXN_FORMATTED,
			HTML,
			PLAIN_TEXT
	};


	private final MTextDocument document;
	private final String html;

	public MTextDocumentTransferable(MTextDocument document) {
		if (document == null) {
			throw new IllegalArgumentException("Null document not allowed");
		}
		this.html = null;
		this.document = document;
	}

	/**
	 * A null string leaves both fields null: the full flavor list is then reported, but
	 * getTransferData returns null.
	 */
	public MTextDocumentTransferable(String html) {
		this.html = html;
		document = null;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		if (html != null) {
			return new DataFlavor[] { CXN_FORMATTED, HTML };
		}
		// A clone is returned so callers cannot alter the shared static array.
		return FLAVORS.clone();
	}

    public static DataFlavor[] getTransferDataFlavors2() {
        return FLAVORS.clone();
    }

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		if (html != null) {
			return isCXNFormattedFlavor(flavor) || isHtmlFlavor(flavor);
		}
		return isDataFlavorSupported2(flavor);
	}

    public static boolean isDataFlavorSupported2(DataFlavor flavor) {
        for (DataFlavor f : FLAVORS) {
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

	public static boolean isMTextDocumentFlavor(DataFlavor flavor) {
		return MTEXT_DOCUMENT.equals(flavor);
	}

	public static boolean isRTFFlavor(DataFlavor flavor) {
		return RTF.equals(flavor);
	}

	public static boolean isCXNFormattedFlavor(DataFlavor flavor) {
		return CXN_FORMATTED.equals(flavor);
	}

	public static boolean isHtmlFlavor(DataFlavor flavor) {
		return HTML.equals(flavor);
	}

	public static boolean isPlainTextFlavor(DataFlavor flavor) {
		return PLAIN_TEXT.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
		if (html != null) {
			return handleHtml(flavor);
		}
		if (document == null) {
			return null;
		}
		return convertDocumentToTransferData(flavor);
	}

	private Object handleHtml(DataFlavor flavor) throws UnsupportedFlavorException {
		if (isCXNFormattedFlavor(flavor)) {
			return DocumentConverter.convertToCXNFormatted(html);
		}
		if (isHtmlFlavor(flavor)) {
			return html;
		}
		throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * Any flavor without a branch here yields null rather than UnsupportedFlavorException.
	 */
	private Object convertDocumentToTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (isMTextDocumentFlavor(flavor)) {
			return document;
		}
		if (isRTFFlavor(flavor)) {
			return getRTFTextAsStream(document);
		}
		if (isPlainTextFlavor(flavor)) {
			// getBytes() encodes with the platform default charset.
			return new ByteArrayInputStream(document.getPlainText().getBytes());
		}
		return null;
	}

	private static InputStream getRTFTextAsStream(MTextDocument d) {
		String data;
		try {
			data = DocumentConverter.convertWholeToRTF(d);
		} catch (DocumentConversionException e) {
			// A failed RTF conversion is logged and turns into a null result.
			LOG.warn("Document conversion to RTF failed", e);
			return null;
		}

		return new ByteArrayInputStream(data.getBytes());
	}
}
