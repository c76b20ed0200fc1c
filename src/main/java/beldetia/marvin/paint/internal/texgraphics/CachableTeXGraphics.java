package beldetia.marvin.paint.internal.texgraphics;

import beldetia.common.util.tex.simpletex.SimpleTeXDocument;

/**
 * The label graphics that {@link TeXGraphicsFactory} keeps in its cache: the SimpleTeX
 * document of the configuration's source, laid out with its fonts and label position.
 */
class CachableTeXGraphics extends AbstractTeXGraphics {

    CachableTeXGraphics(TeXGraphicsConfiguration config) {
        // The source goes in twice: parsed into the SimpleTeX document, and as plain text.
        super(new SimpleTeXDocument(config.getSource()), config.getFontSettings(), config.getAtom(),
                config.getSource(), config.getLabelPosition());
    }
}
