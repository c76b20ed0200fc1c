/*
 * Turns an SKC node tree into either a plain structure through readStructure or a graphical
 * document through readGraphicalStructure. Both pick one reader by checking for a Markush
 * structure first and then a reaction, and fall back to a molecule. The document path can first
 * repair abbreviations on type-12 children. It then reads the header, the chemical content and
 * finally the graphical objects into one DocumentBuilder. The header must come first because it
 * sets defaultColor, which the graphical object parser receives.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.core.builders.graphical.DocumentBuilder;
import beldetia.core.builders.graphical.GraphicalStructureBuilderFactory;
import beldetia.core.structure.DocumentForBuilder;
import beldetia.core.structure.StructureForBuilder;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;

import java.awt.Color;
import java.awt.Font;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SkcTreeParser<A, B> {

    private final transient SkcTreeNode root;
    //skc default font type values are needed to check if a there is a need for font set.
    private transient Font defaultFont;
    /**
     * Set from header property 88; it stays null if the header has none and is handed as it is to
     * the graphical object parser.
     */
    private transient Color defaultColor;

    // if wrong abbreviation fixing is enabled, the abbreviations of the
    // molecule nodes are fixed before reading the document
    private transient boolean fixSgroups;
    private static final Logger LOGGER = Logger.getLogger(SkcTreeParser.class.getName());

    public SkcTreeParser(final SkcTreeNode node, final boolean fixSgroups) {
        this.root = node;
        this.fixSgroups = fixSgroups;
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("SkcTreeParser created.");
            LOGGER.finest("With root node: " + this.root.toString());
        }
    }

    /**
     * Children of type 12 and 10 are parsed into the same molecule builder. Only type 12 counts as
     * a found molecule, and types 32 and 33 are merely counted.
     */
    private StructureForBuilder readMolecule(final StructureBuilderFactory<A, B> factory,
                                             final MoleculeBuilder<A, B> molBuilder) throws MolFormatException {
        molBuilder.setName(SkcParserUtil.readMoleculeName(this.root));
        List<SkcTreeNode> mols = this.root.getChildren();
        boolean moleculeFound = false;
        int basicObjects = 0;
        for (int i = 0; i < mols.size(); i++) {
            SkcTreeNode mol = mols.get(i);
            if (mol.getType() == 12) {
                moleculeFound = true;
                SkcMoleculeParser<A, B> parser = new SkcMoleculeParser<A, B>(mol, molBuilder, factory);
                parser.parse();
            } else if (mol.getType() == 10) {
                SkcMoleculeParser<A, B> parser = new SkcMoleculeParser<A, B>(mol, molBuilder, factory);
                parser.parse();
            } else if (mol.getType() == 33 || mol.getType() == 32) {
                basicObjects++;
            }
        }
        //If there is no molecule node but there are basic objects, the root itself is read as a molecule
        if (!moleculeFound && basicObjects > 0) {
            SkcMoleculeParser<A, B> parser = new SkcMoleculeParser<A, B>(this.root, molBuilder, factory);
            parser.parse();
        }
        return molBuilder.construct();
    }

    /**
     * readArrows comes from readGraphicalStructure and is false when the root is a reaction.
     */
    private void readGraphicalObjects(final DocumentBuilder<A, B> documentBuilder, final boolean readArrows) {
        SkcGraphicalObjectParser<A, B> objectParser = new SkcGraphicalObjectParser<A, B>(this.root, documentBuilder, readArrows, this.defaultColor);
        objectParser.parse();
    }

    private StructureForBuilder readReaction(final StructureBuilderFactory<A, B> factory,
                                             final ReactionBuilder<A, B> reactionBuilder) throws MolFormatException {
        SkcReactionMoleculeParser<A, B> reactionParser = new SkcReactionMoleculeParser<A, B>(this.root, factory, reactionBuilder);
        reactionParser.parse();
        return reactionBuilder.construct();
    }

    private StructureForBuilder readMarkushStructure(final StructureBuilderFactory<A, B> factory) throws MolFormatException {
        // The Markush parser gets null instead of a document builder, which separates this plain
        // path from readGraphicalMarkushStructure.
        SkcMarkushStructureParser<A, B> markushParser = new SkcMarkushStructureParser<A, B>(null, this.root, factory);
        return markushParser.parse();
    }

    private StructureForBuilder readGraphicalMarkushStructure(final StructureBuilderFactory<A, B> factory, final DocumentBuilder<A, B> docBuilder) throws MolFormatException {
        SkcMarkushStructureParser<A, B> markushParser = new SkcMarkushStructureParser<A, B>(docBuilder, this.root, factory);
        return markushParser.parse();
    }

    private void readHeader(final DocumentBuilder<A, B> documentBuilder) {
        Iterator<Map.Entry<Integer, byte[]>> propertyIterator = this.root.getPropertyIterator();
        while (propertyIterator.hasNext()) {
            Map.Entry<Integer, byte[]> entry = propertyIterator.next();
            if (entry.getKey() == 11) {
                this.defaultFont = SkcParserUtil.parseFont(entry.getValue());
                // A change in name, size or style makes the font non-default: Arial 12 plain or
                // Arial 10 bold is set on the builder, Arial 10 plain is not.
                if (!(this.defaultFont.getName().equals("Arial") && this.defaultFont.getSize() == 10 && this.defaultFont.getStyle() == Font.PLAIN)) {
                    documentBuilder.setDefaultFontType(this.defaultFont);
                }
            } else if (entry.getKey() == 88) {
                this.defaultColor = SkcParserUtil.parseColor(entry.getValue());
            }
        }
    }

    /**
     * Based on the type of the root element it tries to read the given
     * structure. The used factory is used to construct the produced structure.
     *
     * @param factory the factory used to construct the structure
     * @return the read structure
     * @throws MolFormatException if the structure cannot be read
     */
    public StructureForBuilder readStructure(final StructureBuilderFactory<A, B> factory)
            throws MolFormatException {
        LOGGER.fine("Start reading a structure from SkcTreeNodes.");
        // Markush is tested before reaction, so a root that matches both is read as Markush.
        boolean isMarkush = SkcParserUtil.isItMarkushStructure(this.root);
        boolean isReaction = SkcParserUtil.isItReaction(this.root);
        if (isMarkush) {
            LOGGER.fine("Reading a Markush structure.");
            return readMarkushStructure(factory);
        } else if (isReaction) {
            LOGGER.fine("Reading a reaction.");
            return readReaction(factory, factory.createReactionBuilder());
        } else {
            LOGGER.fine("Reading a molecule.");
            return readMolecule(factory, factory.createMoleculeBuilder());
        }
    }

    public DocumentForBuilder readGraphicalStructure(GraphicalStructureBuilderFactory<A, B> factory) throws MolFormatException {
        // Everything read below goes into this one builder, and its construct call produces the
        // returned document.
        DocumentBuilder<A, B> docBuilder = factory.createDocumentBuilder();
        //searching for abbreviations with wrong attachment information and fixing them.
        if (this.fixSgroups) {
            // The repair runs before the type checks and all reading, so they see the repaired
            // tree; a MolFormatException from fix leaves this method.
            for (SkcTreeNode node : this.root.getChildren()) {
                if (node.getType() == 12) {
                    SkcWrongAbbreviationFixer fixer = new SkcWrongAbbreviationFixer(node);
                    fixer.fix();
                }
            }
        }
        LOGGER.fine("Start reading a document from SkcTreeNodes.");
        boolean isMarkush = SkcParserUtil.isItMarkushStructure(this.root);
        boolean isReaction = SkcParserUtil.isItReaction(this.root);
        LOGGER.fine("Reading the Header of the SKC file");
        // The header is read before the content so that defaultFont is already set on the builder
        // and defaultColor is ready for readGraphicalObjects.
        readHeader(docBuilder);
        if (isMarkush) {
            LOGGER.fine("Reading a Markush structure.");
            readGraphicalMarkushStructure(factory, docBuilder);
        } else if (isReaction) {
            LOGGER.fine("Reading a reaction.");
            readReaction(factory, (ReactionBuilder) docBuilder.createReactionBuilder());
        } else {
            LOGGER.fine("Reading a molecule.");
            readMolecule(factory, docBuilder.createMoleculeBuilder());
        }
        LOGGER.fine("Reading graphical objects.");
        // Graphical objects are read last, from the same root, after the chemical content.
        readGraphicalObjects(docBuilder, !isReaction);
        return docBuilder.construct();
    }
}
