package beldetia.common.util.tex;

/**
 * Font variants used for painting labels.
 */
public enum FontType {
	Normal, Bold, BigBold, Small, Italic
}
