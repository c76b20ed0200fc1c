package beldetia.core.builders.graphical;

import beldetia.core.builders.MarkushStructureBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.ReactionBuilder;
import beldetia.core.structure.DocumentForBuilder;
import beldetia.struc.DPoint3;

import java.awt.Font;

/**
 * Builds a drawing: one structure (molecule, reaction or Markush structure) and graphical
 * objects. The builders it creates may be graphical builders too.
 *
 * @param <A> the atom class
 * @param <B> the bond class
 */
public interface DocumentBuilder<A, B> {

    /**
     * Returns the drawing holding the structure and the graphical objects given so far.
     */
    DocumentForBuilder construct();

    /**
     * The drawing holds one structure, so a reader needs one of these three builders.
     */
    MoleculeBuilder<A, B> createMoleculeBuilder();

    ReactionBuilder<A, B> createReactionBuilder();

    MarkushStructureBuilder<A, B> createMarkushStructureBuilder();

    TextBoxBuilder createTextBoxBuilder();

    /**
     * The type chooses which shape the returned builder draws.
     */
    GraphicalObjectBuilder createGraphicalObjectBuilder(GraphicalObjectBuilder.GraphicalObjects type);

    /** Marks a place of the drawing that holds no structure. */
    void addNoStructure(DPoint3 location);

    void setDefaultFontType(Font font);
}
