/*
 * Reads a plain text or HTML document, finds runs of up to four words that OPSIN turns into a
 * structure (common names going through the synonym table first), and writes an HTML copy in which
 * each run links to a numbered structure list added before the closing body tag. The setters must
 * be called before the first read(), which runs annotate once; annotate splits off markup and
 * hands each stretch of text to mark, which uses trim, inPages, structure and link. The name
 * cache, the found structures and the page and progress counters belong to each instance, while
 * OPSIN and the synonyms are shared by all instances.
 */
package beldetia.naming.document.annotate;

import beldetia.calculations.clean.CdkConverter;
import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.PumpStreamHandler;
import org.openscience.cdk.depict.Depiction;
import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;

import uk.ac.cam.ch.wwmm.opsin.NameToStructure;
import uk.ac.cam.ch.wwmm.opsin.NameToStructureConfig;

/**
 * Finds the chemical names in a plain text or HTML document and writes it as HTML, each name marked and linked to
 * its structure. Names are turned into structures by OPSIN; the common names it lacks go to it by way of the
 * systematic names in synonyms.properties.
 */
public class DocumentAnnotator {

    public interface Listener {
        void progress(ProgressInfo info);
    }

    public static class ProgressInfo {
        /**
         * A fraction of the document from 0 to 1: mark passes the start offset of the current word
         * over the text length, and annotate passes 1 just before writing.
         */
        public final double progress;
        public final String message;

        /**
         * Package-private, so only the annotator creates these.
         */
        ProgressInfo(double progress, String message) {
            this.progress = progress;
            this.message = message;
        }
    }

    private static final int MAX_WORDS = 4;
    private static final Pattern WORD = Pattern.compile("\\S+");
    /**
     * Matches, without regard to case and across lines, an HTML comment, a whole script or style
     * element with its content, or a single tag; in HTML mode the text between matches is searched
     * for names, and the matches are copied unchanged.
     */
    private static final Pattern MARKUP = Pattern.compile("(?is)<!--.*?-->|<(script|style)\\b.*?</\\1\\s*>|<[^>]*>");
    /**
     * CSS that tints each link and shows its popup image only while the pointer is over the link.
     */
    private static final String STYLE = "<style>a.d2s{position:relative;background:#ffe9a8}"
            + " .d2s-popup{display:none;position:absolute;left:0;top:1.3em;z-index:9;background:#fff;border:1px solid #888}"
            + " a.d2s:hover .d2s-popup{display:block}</style>\n";
    /**
     * Shared by all instances and filled once by opsin().
     */
    private static final Properties SYNONYMS = new Properties();
    private static NameToStructure opsin;

    private final File document;
    private DocumentAnnotatorOptions options = new DocumentAnnotatorOptions.Builder().build();
    private final NameToStructureConfig config = new NameToStructureConfig();
    private File molconvert;
    private boolean popups = true;
    private File output;
    private boolean html;
    /**
     * Name after whitespace is collapsed to single spaces, mapped to its molecule or to null when
     * it has no structure; caching null means a name that fails is parsed only once.
     */
    private final Map<String, Molecule> parsed = new HashMap<>();
    // structure -> {anchor, structure in the options' format, image URL}, in order of first appearance
    private final Map<Molecule, String[]> found = new LinkedHashMap<>();
    /**
     * Stays null until the first read(), so it also records whether annotation has run.
     */
    private Iterator<Molecule> results;
    /**
     * The page counter and the position it has counted up to only move forward through the text;
     * percent is the last whole percent reported, and starting at -1 makes the first report always
     * go out.
     */
    private int page = 1, pagePos, percent = -1;

    public DocumentAnnotator(File document) throws AnnotationException {
        // Rejects a missing path or a directory at once, so later reads can assume a readable
        // file.
        if (!document.isFile()) {
            throw new AnnotationException("Document not found: " + document, null);
        }
        this.document = document;
    }

    public void setOptions(DocumentAnnotatorOptions options) {
        this.options = options;
    }

    /** Comma separated OPSIN settings, e.g. allowRadicals,interpretAcidsWithoutTheWordAcid. */
    public void setD2SOptions(String d2sOptions) {
        // Each entry names a setter, e.g. allowRadicals calls setAllowRadicals(true), so an option
        // can only be switched on; an empty entry fails in charAt and, like an unknown name, is
        // only logged.
        for (String o : d2sOptions.split(",")) {
            try {
                NameToStructureConfig.class.getMethod("set" + Character.toUpperCase(o.charAt(0)) + o.substring(1),
                        boolean.class).invoke(config, true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                logger.warning("Ignoring unknown document to structure option: " + o);
            }
        }
    }

    /** Images are made by this molconvert executable instead of CDK. */
    public void setMolconvert(File molconvert) {
        this.molconvert = molconvert;
    }

    public void usePopups(boolean popups) {
        this.popups = popups;
    }

    /** Sets the HTML file to write; false if the document's format cannot be annotated. */
    public boolean setAnnotatedOutput(File output) {
        String name = document.getName().toLowerCase();
        // A name with no dot gets an empty extension, which the empty first alternative of the
        // pattern below accepts as plain text.
        String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
        if (!ext.matches("|txt|text|html?|xhtml")) {
            return false;
        }
        // htm, html and xhtml all contain htm and are treated as markup; txt, text and no
        // extension are wrapped in a pre block and escaped.
        html = ext.contains("htm");
        this.output = output;
        return true;
    }

    public File setAnnotatedOutputDirectory(File dir, boolean keepExtension) {
        // The document's own name is kept, so two documents with the same name in different
        // folders map to the same output file.
        File f = replaceExtension(new File(dir, document.getName()), "html", keepExtension);
        return setAnnotatedOutput(f) ? f : null;
    }

    public static File replaceExtension(File file, String extension, boolean keepExtension) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // With dot at 0, e.g. .notes, the whole name is kept, giving .notes.html; report.txt gives
        // report.html, or report.txt.html when keepExtension is true.
        return new File(file.getParentFile(), (keepExtension || dot <= 0 ? name : name.substring(0, dot)) + "." + extension);
    }

    /** The next structure found in the document, null after the last; the first call writes the annotated file. */
    public Molecule read() throws AnnotationException {
        // If annotate throws, results stays null and the next call tries again from the start,
        // with the caches and counters already filled.
        if (results == null) {
            if (output == null) {
                throw new AnnotationException("No annotated output set for " + document, null);
            }
            try {
                annotate();
            } catch (IOException | CDKException e) {
                throw new AnnotationException("Annotation of " + document + " failed: " + e.getMessage(), e);
            }
            // Structures come back in the order they first appeared in the document.
            results = found.keySet().iterator();
        }
        return results.hasNext() ? results.next() : null;
    }

    private void annotate() throws IOException, CDKException {
        // The whole document is held in memory, as is the output built below.
        String text = IO.readString(IO.readerDetectingBOM(IO.fileInputStream(document)));
        StringBuilder out = new StringBuilder();
        if (html) {
            Matcher m = MARKUP.matcher(text);
            int pos = 0;
            while (m.find()) {
                mark(text, pos, m.start(), out);
                out.append(m.group());
                pos = m.end();
            }
            mark(text, pos, text.length(), out);
        } else {
            out.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>").append(escape(document.getName()))
                    .append("</title></head>\n<body><pre>");
            mark(text, 0, text.length(), out);
            out.append("</pre>\n</body></html>\n");
        }
        StringBuilder list = new StringBuilder(STYLE).append("<h2>Structures</h2>\n<ol>\n");
        for (Map.Entry<Molecule, String[]> e : found.entrySet()) {
            list.append("<li id=\"").append(e.getValue()[0]).append("\"><b>").append(escape(e.getKey().getName()))
                    .append("</b> <code>").append(e.getValue()[1]).append("</code></li>\n");
        }
        // The list goes before the last </body>; if the HTML has none, it is added at the end.
        int end = out.lastIndexOf("</body>");
        out.insert(end < 0 ? out.length() : end, list.append("</ol>\n"));
        progress(1, "Writing " + output);
        Files.write(output.toPath(), out.toString().getBytes(StandardCharsets.UTF_8));
    }

    // Copies text[from, to) to out, each chemical name in it, the longest of up to MAX_WORDS words, marked.
    private void mark(String text, int from, int to, StringBuilder out) throws IOException, CDKException {
        List<int[]> words = new ArrayList<>();
        // A word is any run of non-whitespace, so punctuation and brackets stick to it until trim
        // removes them.
        for (Matcher w = WORD.matcher(text).region(from, to); w.find();) {
            words.add(new int[] {w.start(), w.end()});
        }
        int pos = from;
        for (int i = 0; i < words.size(); i++) {
            progress((double) words.get(i)[0] / text.length(), "Recognizing names in " + document.getName());
            // Longest span first: for sodium chloride solution it tries all three words, then
            // sodium chloride, and on a match skips past chloride, so the shorter name inside a
            // longer one is not marked again.
            for (int k = Math.min(MAX_WORDS, words.size() - i); k > 0; k--) {
                int[] span = trim(text, words.get(i)[0], words.get(i + k - 1)[1]);
                // Spans outside the page range are never parsed, so they stay unmarked.
                String name = span[0] < span[1] && inPages(text, span[0]) ? text.substring(span[0], span[1]) : null;
                Molecule mol = name == null ? null : structure(name.replaceAll("\\s+", " "));
                if (mol != null) {
                    out.append(plain(text.substring(pos, span[0]))).append(link(name, mol));
                    pos = span[1];
                    i += k - 1;
                    break;
                }
            }
        }
        out.append(plain(text.substring(pos, to)));
    }

    // The span less the quotes, punctuation and unbalanced or enclosing brackets around it.
    private static int[] trim(String text, int s, int e) {
        // Each pass takes one layer off and recounts the brackets. For (benzene), the first pass
        // finds the closing bracket one before the end, so it drops the comma; the second finds
        // the closing bracket at the end with the opening bracket at the start and drops both,
        // leaving benzene.
        while (s < e) {
            int balance = 0, closed = -1;
            for (int i = s; i < e; i++) {
                balance += "([{".indexOf(text.charAt(i)) >= 0 ? 1 : ")]}".indexOf(text.charAt(i)) >= 0 ? -1 : 0;
                // The first index at which the brackets counted from s balance; if it is the last
                // character, the opening bracket at s encloses the whole span.
                closed = balance == 0 && closed < 0 ? i : closed;
            }
            if (closed == e - 1 && "([{".indexOf(text.charAt(s)) >= 0) {
                s++;
                e--;
            } else if ("\"'\u201c\u2018".indexOf(text.charAt(s)) >= 0 || balance > 0 && "([{".indexOf(text.charAt(s)) >= 0) {
                s++;
            } else if (".,;:!?\"'\u201d\u2019".indexOf(text.charAt(e - 1)) >= 0
                    || balance < 0 && ")]}".indexOf(text.charAt(e - 1)) >= 0) {
                e--;
            } else {
                break;
            }
        }
        return new int[] {s, e};
    }

    // Pages are separated by form feeds.
    private boolean inPages(String text, int pos) {
        // Counts form feeds from where the last call stopped up to pos, so positions must come in
        // document order, as annotate and mark pass them.
        for (; pagePos < pos; pagePos++) {
            page += text.charAt(pagePos) == '\f' ? 1 : 0;
        }
        return page >= options.firstPage && page <= options.lastPage;
    }

    private Molecule structure(String name) {
        if (!parsed.containsKey(name)) {
            // The synonym is looked up by the lower-cased name, so only lower-case keys can match;
            // a name without an entry goes to OPSIN unchanged.
            String smiles = opsin().parseChemicalName(SYNONYMS.getProperty(name.toLowerCase(), name), config).getSmiles();
            Molecule mol = null;
            if (smiles != null) {
                try {
                    mol = MolImporter.importMol(smiles, "smiles");
                } catch (MolFormatException e) {
                    logger.log(Level.FINE, "Cannot read the structure of " + name, e);
                }
            }
            parsed.put(name, mol);
        }
        return parsed.get(name);
    }

    private String link(String name, Molecule mol) throws IOException, CDKException {
        // A structure already listed reuses its anchor, SMILES and image, so each appears once in
        // the list however often it is named.
        String[] s = found.get(mol);
        if (s == null) {
            // written before the 2D layout, whose ring double bonds the SMILES writer would mark as E/Z
            String structure = escape(MolExporter.exportToFormat(mol, options.structureFormat).trim());
            Cleaner.clean(mol, 2);
            // Anchors are numbered from 1 in order of first appearance, e.g. d2s-1 for the first
            // structure.
            s = new String[] {"d2s-" + (found.size() + 1), structure, popups ? image(mol) : null};
            found.put(mol, s);
            // The list shows the name as first found in the document.
            mol.setName(name.replaceAll("\\s+", " "));
        }
        return "<a class=\"d2s\" href=\"#" + s[0] + "\" title=\"" + s[1] + "\">" + plain(name)
                + (s[2] == null ? "" : "<span class=\"d2s-popup\"><img alt=\"\" src=\"" + s[2] + "\"></span>") + "</a>";
    }

    private String image(Molecule mol) throws IOException, CDKException {
        boolean svg = options.imageFormat == DocumentAnnotatorOptions.ImageFormat.SVG;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        if (molconvert != null) {
            DefaultExecutor exec = new DefaultExecutor();
            exec.setStreamHandler(new PumpStreamHandler(data));
            // The SMILES is passed as a single argument without quote handling, and whatever the
            // program writes to standard output is taken as the image; a failing run surfaces as
            // an IOException from execute.
            exec.execute(new CommandLine(molconvert).addArgument(svg ? "svg" : "png").addArgument("-s")
                    .addArgument(MolExporter.exportToFormat(mol, "smiles").trim(), false));
        } else {
            Depiction d = new DepictionGenerator().withAtomColors().depict(CdkConverter.toCdk(mol));
            if (svg) {
                data.write(d.toSvgStr().getBytes(StandardCharsets.UTF_8));
            } else {
                ImageIO.write(d.toImg(), "png", data);
            }
        }
        // The image is embedded in the page as a data URI, so the output needs no companion files.
        return "data:image/" + (svg ? "svg+xml" : "png") + ";base64," + Base64.getEncoder().encodeToString(data.toByteArray());
    }

    private String plain(String s) {
        // In HTML mode the text is already markup and is copied as it is; plain text has to be
        // escaped.
        return html ? s : escape(s);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void progress(double progress, String message) {
        // Only a change in the whole percent reaches the listener: 0.004 and then 0.009 give one
        // report at 0.
        if (options.listener != null && (int) (progress * 100) != percent) {
            percent = (int) (progress * 100);
            options.listener.progress(new ProgressInfo(progress, message));
        }
    }

    /**
     * Synchronized so that parallel annotators build OPSIN and load the synonyms only once; a
     * missing synonyms file ends with an IllegalStateException.
     */
    private static synchronized NameToStructure opsin() {
        if (opsin == null) {
            // OPSIN logs through log4j to logback, whose default prints its debug lines
            ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("uk.ac.cam.ch.wwmm.opsin"))
                    .setLevel(ch.qos.logback.classic.Level.INFO);
            opsin = NameToStructure.getInstance();
            try {
                SYNONYMS.load(IO.loadResource("/beldetia/naming/document/annotate/synonyms.properties"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return opsin;
    }

    private static final Logger logger = LoggingUtil.getLogger(DocumentAnnotator.class);
}
