/*
 * Offers an MTextDocument as an RTF byte stream, as a String, or as a plain-text byte stream. The
 * RTF is built on each request through DocumentConverter.convertWholeToRTF.
 */
package beldetia.marvin.modules.datatransfer.transferables;

import beldetia.marvin.modules.datatransfer.rtf.DocumentConversionException;
import beldetia.marvin.modules.datatransfer.rtf.DocumentConverter;
import beldetia.struc.graphics.MTextDocument;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class RTFTransferable implements Transferable {

	private static final DataFlavor RTF = new DataFlavor("text/rtf", "Rich Text Format");
	private static final DataFlavor PLAIN_TEXT = new DataFlavor("text/plain; charset=UTF-8", "Plain ASCII text");
	/**
	 * The array order is the preference order reported to the clipboard.
	 */
	private static final DataFlavor[] FLAVORS = {
            RTF,
            DataFlavor.stringFlavor,
            PLAIN_TEXT
    };

	private final MTextDocument document;

	public RTFTransferable(MTextDocument document) {
		this.document = document;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return FLAVORS.clone();
	}

    public static DataFlavor[] getTransferDataFlavors2() {
        return FLAVORS.clone();
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor f : FLAVORS) {
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isRTFFlavor(DataFlavor flavor) {
        return RTF.equals(flavor);
    }

	public static boolean isStringFlavor(DataFlavor flavor) {
		return DataFlavor.stringFlavor.equals(flavor);
	}

	public static boolean isPlainTextFlavor(DataFlavor flavor) {
		return PLAIN_TEXT.equals(flavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (isRTFFlavor(flavor)) {
			return getRTFTextAsStream(document);
        } else if (isStringFlavor(flavor)) {
            return document.getPlainText();
		} else if (isPlainTextFlavor(flavor)) {
			// The bytes come from String.getBytes(), which uses the platform default charset.
			return new ByteArrayInputStream(document.getPlainText().getBytes());
        } else {
            return null;
		}
	}

	private static InputStream getRTFTextAsStream(MTextDocument d) {
		String data;
		try {
			data = DocumentConverter.convertWholeToRTF(d);
		} catch (DocumentConversionException e) {
			// A conversion failure is silently turned into null, without logging.
			return null;
		}
		return new ByteArrayInputStream(data.getBytes());
	}

}
