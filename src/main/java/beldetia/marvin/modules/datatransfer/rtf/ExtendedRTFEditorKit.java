package beldetia.marvin.modules.datatransfer.rtf;

import javax.swing.text.rtf.RTFEditorKit;

/**
 * The RTF editor kit the conversions read and write with.
 */
public class ExtendedRTFEditorKit extends RTFEditorKit {

    /**
     * Adds no behaviour to RTFEditorKit and only fixes the serial version.
     */
    private static final long serialVersionUID = 1L;
}
