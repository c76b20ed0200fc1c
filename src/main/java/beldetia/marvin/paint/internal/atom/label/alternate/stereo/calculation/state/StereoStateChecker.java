package beldetia.marvin.paint.internal.atom.label.alternate.stereo.calculation.state;

import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.sgroup.SgroupAtom;

/**
 * The <code>StereoStateChecker</code> is responsible to check the <code>MolAtom atom</code> for different stereo states.
 */
public class StereoStateChecker {
    
    private static final int CHIRALITY_ONE = 1;

    private static final int CHIRALITY_ZERO = 0;

    private final MolPainterCommon common;

    public StereoStateChecker(MolPainterCommon common) {
        this.common = common;
    }

    /**
     * Checks whether the <code>MolAtom atom</code> has the properties needed to print a stereo label on it.
     * 
     * @param atom the atom to check for the needed properties.
     * @return true if the atom passed the checking, otherwise, false
     */
    public boolean schouldPaintStereoLabelFor(MolAtom atom) {
        // With absolute stereo or stereo group type 1 the level is 0, so a chirality support of 1
        // or more is enough; otherwise the support must exceed 1. The chirality must also be
        // positive.
        return getAtomStereoLevel(atom) < common.getChiralitySupport() && getChiralityLevel(atom) > CHIRALITY_ZERO;
    }
    
    public int getChiralityLevel(MolAtom atom) {
        MoleculeGraph atomParent = getParentMolecule(atom);
        // The atom must belong to a molecule, directly or through its Sgroup; with no molecule
        // found, indexOf is called on null and throws.
        int indexOf = atomParent.indexOf(atom);
        return atomParent.getChirality(indexOf);
    }
    
    /**
     * Returns the stereo level of the Atom. If the molecule has absolute stereo or the atom's stereo group type is 1,
     * the level is 0, otherwise it is 1.
     * @param atom the atom which stereo level should be calculated.
     * @return the stereo level of the Atom
     */
    private int getAtomStereoLevel(MolAtom atom) {
        MoleculeGraph graph = getParentMolecule(atom);
        int atomStereoLevel;
        if (graph.isAbsStereo() || atom.getStereoGroupType() == 1) {
            atomStereoLevel = CHIRALITY_ZERO;
        } else {
            atomStereoLevel = CHIRALITY_ONE;
        }
        return atomStereoLevel;
    }
    
    private MoleculeGraph getParentMolecule(MolAtom atom) {
        MoleculeGraph graph = atom.getParent();
        // An Sgroup atom with no parent of its own is looked up in its Sgroup's parent molecule.
        if (graph == null && atom instanceof SgroupAtom) {
            graph = ((SgroupAtom) atom).getSgroup().getParentMolecule();
        }
        return graph;
    }
    
}
