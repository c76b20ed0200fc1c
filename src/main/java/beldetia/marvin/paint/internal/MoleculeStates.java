package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.List;

/**
 * Holds the MoleculeStates related information needed by the molecule painter algorithms.
 */
interface MoleculeStates {

    /**
     * Finds the largest fragment in the document. It returns null if a MolGroup is in the document.
     *
     * @param doc the document including the rectangular region.
     * @return the largest sub-molecule or null.
     */
    MoleculeGraph getMainMoleculeGraph(MDocument doc);

    /**
     * Generates the incipient bonds list for the particular atoms.
     *
     * @param bonds    MolAtom array of two adjacent atoms (atom pair).
     * @param molGraph MoleculeGraph corresponding to the particular rectangular region.
     * @return the originally supplied incipient bonds with filled bond orders
     */
    List<MolAtom[]> findIncipientBondsInMol(List<MolAtom[]> bonds, MoleculeGraph molGraph);

    /**
     * @param g    the graphics context to be used for painting.
     * @param atom atom which coloring impacts the fontsettings.
     * @param doc  the document including the rectangular region.
     * @return The corresponding FontSettins (bold).
     */
    FontSettings getFontSettingsForAtom(Graphics2D g, MolAtom atom, MDocument doc);

    /**
     * Gets the color for molecule elements (atoms, bonds etc.)
     *
     * @param element the element whose color to get
     * @param doc     the document containing the element
     * @return the color
     */
    Color getColor(MolAtom element, MDocument doc);

    /**
     * @param ma the atom to be paint.
     * @return the actually painted ma's label.
     */
    String getTheActuallyPaintedLabel(MolAtom ma);

    /**
     * Get the extra if any and its position.
     * Assumption: A-B - A-A-B hence atom1 is at the pipe(-)
     *
     * @param atom     MolAtom
     * @param position int
     * @return the actually painted ma's label.
     */
    String getExtraLabels(MolAtom atom, int position);

    /**
     * Checks if the molecule surrounding area is drawn with transparent color or not.
     *
     * @return transparency
     */
    boolean isTransparent();

    /**
     * Checks if the lone pair painter is needed or not at ma atom.<br>
     * Assumption: moleculegraph is original molecule.
     *
     * @param ma         the lone pair is painted to this ma atom.
     * @param nextDir    the next direction if the lone pair is painted
     * @param moleculeGraph molecule mm which is painted. Used only if mm is RgMolecule.
     * @return <code>true</code> means that the lone pair painter is needed, <code>false</code> means the opposite.
     */
    boolean isLonePairPainterNeeded(MolAtom ma, int nextDir, MoleculeGraph moleculeGraph);

    /**
     * @param atom MolAtom the actual atom.
     * @return flag to know whether the stereo information can be drawn when the sgroup labels are painted.
     */
    boolean isStereoLabelVisible(MolAtom atom);

    /**
     * @param atom the actual atom to be checked.
     * @return the visiblity of stereocenter atom label.
     */
    int getChiralityLevel(MolAtom atom);

    /**
     * @param ma the atom.
     * @return the atom label settings.
     */
    int getLabelVisibility(MolAtom ma);

    /**
     * @return the line thickness value as int from the desired line thickness enum.
     */
    int getLineThicknessAsInt();

    /**
     * Resets the labeller and sets the new molecule
     *
     * @param mm new molecule
     */
    void resetLabellerAndSetMolecule(MoleculeGraph mm);

    /**
     * Resets the temporary eflow properties of the atom which is set to be split.
     *
     * @param atom the atom.
     * @param doc  the document.
     */
    void resetAtomsTemporaryEflowProperties(MolAtom atom, MDocument doc);

    /**
     * @param doc        the document including the rectangular region.
     * @param mm         molecule to be painted
     * @param references incipient reaction bonds to be painted
     * @return Paintable objects corresponding to the particular rectangular region.
     */
    List<Object> getPaintableObjects(MDocument doc, MoleculeGraph mm, List<MolAtom[]> references);

    /**
     * is there any sgroup in the doc.
     *
     * @param mg MoleculeGraph to analyse.
     * @return True if there is sgroup(s) in the doc.
     */
    boolean hasSgroups(MoleculeGraph mg);

    /**
     * Creates a superatom disguised as a standard molecule graph, if possible.
     * The resulting superatom will need element, valence property, implicitHCount and stereoparity to be painted.<br>
     *
     * @param doc     the document including the rectangular region.
     * @param mg      the molecule graph.
     * @return a fake MoleculeGraph created from the sgroup, if its unique, it does not generate of stereoCenters.
     */
    MoleculeGraph getMoleculeGraph(MDocument doc, MoleculeGraph mg);

    /**
     * @param doc               the document
     * @param mol               the molecule from the document
     * @param referenceMolecule incipient reaction bonds to be painted
     * @return In case of incipient bonds, it gets the molecules united into the document otherwise it wraps around the given molecule argument.
     */
    MDocument getPaintDocument(MDocument doc, MoleculeGraph mol, MoleculeGraph referenceMolecule);

    /**
     * @param mg the moleculegraph
     * @return the union of molecules given the moleculegraph, otherwise the given moleculygraph.
     */
    MoleculeGraph getUnionMolecule(MoleculeGraph mg);

}
