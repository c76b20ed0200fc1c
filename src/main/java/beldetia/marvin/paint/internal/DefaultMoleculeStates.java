/*
 * Answers MolPainter's per-molecule questions from the shared painter context and an atom
 * labeller: fonts, colours, line thickness, label text and visibility, stereo visibility, and the
 * ordered list of objects to paint. Label questions go to the labeller, which answers for the
 * graph given last to resetLabellerAndSetMolecule. Some hooks return fixed answers: the drawing is
 * never transparent, and resetting eflow state does nothing.
 */
package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.internal.atom.label.alternate.stereo.calculation.state.StereoStateChecker;
import beldetia.marvin.paint.internal.context.GlobalPainterContext;
import beldetia.marvin.paint.internal.fontsettings.FontSettings;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * The molecule states of a drawing in {@link MolPainter}: the labeller, fonts, colours and the
 * objects to paint of the painted molecule.
 */
class DefaultMoleculeStates implements MoleculeStates {

    private final GlobalPainterContext context;
    private final AtomLabeller labeller;
    private final StereoStateChecker stereoStateChecker;

    DefaultMoleculeStates(GlobalPainterContext context, AtomLabeller labeller) {
        this.context = context;
        this.labeller = labeller;
        // Built once from the common settings; it answers both the stereo label visibility and the
        // chirality level queries.
        this.stereoStateChecker = new StereoStateChecker(context.getCommon());
    }

    @Override
    public MoleculeGraph getMainMoleculeGraph(MDocument doc) {
        return doc.getMainMoleculeGraph();
    }

    /** The bonds being drawn (pairs of atoms) whose two atoms are in the graph. */
    @Override
    public List<MolAtom[]> findIncipientBondsInMol(List<MolAtom[]> bonds, MoleculeGraph molGraph) {
        List<MolAtom[]> found = new ArrayList<>();
        for (MolAtom[] b : bonds) {
            // A bond is kept only when indexOf finds both of its end atoms at a non-negative
            // index; the same array object goes into the result.
            if (molGraph.indexOf(b[0]) >= 0 && molGraph.indexOf(b[1]) >= 0) {
                found.add(b);
            }
        }
        return found;
    }

    @Override
    public FontSettings getFontSettingsForAtom(Graphics2D g, MolAtom atom, MDocument doc) {
        // Uses the current paint scale and passes the context's drawing fonts as the fallback for
        // atoms whose set has no font of its own.
        return context.getCommon().getAtomSetFontSettings(atom, doc, context.getPaintSettings().getScale(), g,
                context.getFontSettings(g));
    }

    @Override
    public Color getColor(MolAtom atom, MDocument doc) {
        int atno = atom.getAtno();
        ColorCollection colors = context.getPaintSettings().getColors();
        // Carbon takes the foreground colour, black or white. Other elements use the element table
        // with the dark flag taken as the inverse of isLight, so on a white background hydrogen is
        // gray.
        return atno == 6 ? colors.getForeground() : ColorCollection.getColor(atno, !colors.isLight());
    }

    @Override
    public String getTheActuallyPaintedLabel(MolAtom ma) {
        return labeller.getTheActuallyPaintedLabel(ma, context.getTransformations().getViewTransform());
    }

    @Override
    public String getExtraLabels(MolAtom atom, int position) {
        return labeller.getExtraLabels(atom, position);
    }

    @Override
    public boolean isTransparent() {
        return false;
    }

    @Override
    public boolean isLonePairPainterNeeded(MolAtom ma, int nextDir, MoleculeGraph moleculeGraph) {
        // Lone pairs are wanted only for a positive electron property; the direction and graph are
        // not consulted.
        return ma.getElectronProp() > 0;
    }

    @Override
    public boolean isStereoLabelVisible(MolAtom atom) {
        return stereoStateChecker.schouldPaintStereoLabelFor(atom);
    }

    @Override
    public int getChiralityLevel(MolAtom atom) {
        return stereoStateChecker.getChiralityLevel(atom);
    }

    @Override
    public int getLabelVisibility(MolAtom ma) {
        return labeller.getLabelVisibility(ma);
    }

    @Override
    public int getLineThicknessAsInt() {
        // At the default scale 28, 0.055 * 28 = 1.54, which rounds to 2; below about 18.2 pixels
        // per unit the minimum of 1 applies.
        return (int) Math.round(context.getCommon().getLineThicknessForScale(context.getPaintSettings().getScale()));
    }

    @Override
    public void resetLabellerAndSetMolecule(MoleculeGraph mm) {
        labeller.reset();
        labeller.setMol(mm);
    }

    /** Electron flow arrows keep no temporary state on the atoms in this model. */
    @Override
    public void resetAtomsTemporaryEflowProperties(MolAtom atom, MDocument doc) {
    }

    /** The bonds, then the atoms of the graph. */
    @Override
    public List<Object> getPaintableObjects(MDocument doc, MoleculeGraph mm, List<MolAtom[]> references) {
        // Bonds come first, so anything walking the list in order meets every bond before any
        // atom; the references list is not used.
        List<Object> objects = new ArrayList<>();
        for (MolBond b : mm.getBondArray()) {
            objects.add(b);
        }
        for (MolAtom a : mm.getAtomArray()) {
            objects.add(a);
        }
        return objects;
    }

    @Override
    public boolean hasSgroups(MoleculeGraph mg) {
        // Only a Molecule is checked for S-groups; any other graph type reports none.
        return mg instanceof Molecule && ((Molecule) mg).getSgroupCount() > 0;
    }

    @Override
    public MoleculeGraph getMoleculeGraph(MDocument doc, MoleculeGraph mg) {
        return mg != null ? mg : doc.getMainMoleculeGraph();
    }

    @Override
    public MDocument getPaintDocument(MDocument doc, MoleculeGraph mol, MoleculeGraph referenceMolecule) {
        // A given document wins; otherwise the graph's own document is used, and the reference
        // molecule is not consulted.
        return doc != null ? doc : mol.getDocument();
    }

    /** All the atoms and bonds of a reaction's or R-group molecule's components in one graph. */
    @Override
    public MoleculeGraph getUnionMolecule(MoleculeGraph mg) {
        // A Molecule is merged with its components through its graph union; any other graph is
        // returned unchanged.
        return mg instanceof Molecule ? ((Molecule) mg).getGraphUnion() : mg;
    }
}
