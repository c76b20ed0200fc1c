/*
 * Gives every editor tool a default implementation of the EditorTool interface. Most accessors
 * store and return a field. Defaults are null, zero or false, except enabled and the two fragment
 * move flags, which start true. The editor context comes from the editor at construction and is
 * replaced on each activate. updatePointerLocation records the mouse position that
 * getPointedObject later tests against the subclass's hit collectors. All canPointTo methods
 * answer false until overridden, and canPointToAtom and canPointToBond also decide what
 * getPointableAtoms and getPointableBonds return.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the editor tools: keeps the tool state the {@link EditorTool} interface exposes and finds the pointed
 * object through the tool's hit collectors. Subclasses handle the mouse.
 */
public abstract class SketchMode implements EditorTool, Serializable {

    private static final long serialVersionUID = 1L;

    private final transient MolEditor editor;
    private final transient ToolOwner owner;
    /**
     * Taken from the editor in the constructor and replaced by each activate call; it is null
     * while the editor is null and no activate has happened.
     */
    private transient EditorContext context;
    private boolean enabled = true;
    /**
     * The last position given to updatePointerLocation; both are 0 until the first call.
     */
    private int pointerX, pointerY;
    /**
     * Starts as an empty list; the setter stores the caller's list itself, null included.
     */
    private transient List<Sgroup> pointedSgroups = new ArrayList<>();
    /**
     * This field and the fragment, rotation and move fields below only hold what their setters
     * were given; this class reads none of them itself.
     */
    private transient MDocument shadowedFragment, currentFragment;
    private transient Molecule sproutedFragment, flyingBondMol, piece, atomBranchPiece;
    private transient MolAtom jointAtom;
    /**
     * The two move flags start true, so a current fragment may be rotated and translated until a
     * setter turns that off.
     */
    private boolean paintOnlySprouted, rotationEnabled = true, translationEnabled = true;
    private int moveMode, rotationDirection;
    private DPoint3 rotationCenter, rotationAxisPoint;
    private double fragmentRadius, rotateZPhi, phiX, phiY, rotationAngle;

    /**
     * editor may be null, and the context then stays null until activate supplies one.
     */
    protected SketchMode(MolEditor editor, ToolOwner owner) {
        this.editor = editor;
        this.owner = owner;
        this.context = editor == null ? null : editor.getContext();
    }

    protected MolEditor getEditor() {
        return editor;
    }

    protected EditorContext getContext() {
        return context;
    }

    /** The finders of the objects this tool can point at. */
    protected abstract TargetCollector[] getHitTargetCollectors();

    /**
     * Only the context is replaced; the owner argument is ignored, and getOwner keeps the
     * constructor's owner.
     */
    @Override
    public void activate(ToolOwner o, EditorContext ec) {
        context = ec;
    }

    /**
     * Nothing is cleared, so the tool's stored state outlives deactivation.
     */
    @Override
    public void deactivate(ToolOwner o) {
    }

    /** The object nearest to the mouse that the first collector with a hit finds (atoms go before bonds). */
    @Override
    public PointedObject getPointedObject(MolPainterTransformations mpt) {
        // The integer pointer position becomes the point that every collector tests.
        Point2D p = new Point2D.Double(pointerX, pointerY);
        // Collectors are tried in the order the subclass lists them, and the first non-null hit
        // wins even when a later collector has a nearer object.
        for (TargetCollector c : getHitTargetCollectors()) {
            // Each collector gets a new one-element array starting at Double.MAX_VALUE, so no
            // distance written by one collector or call reaches the next.
            PointedObject po = c.collect(editor.getDocument(), mpt, p, new double[] {Double.MAX_VALUE});
            if (po != null) {
                return po;
            }
        }
        // Null when no collector hits, or when the subclass lists no collectors.
        return null;
    }

    @Override
    public void updatePointerLocation(int mx, int my) {
        pointerX = mx;
        pointerY = my;
    }

    /**
     * The one-line members below either store and return fields or return fixed defaults that
     * subclasses override.
     */
    @Override public void disable() { enabled = false; }
    @Override public void enable() { enabled = true; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public void setPointedSgroups(List<Sgroup> v) { pointedSgroups = v; }
    @Override public List<Sgroup> getPointedSgroups() { return pointedSgroups; }
    @Override public MDocument getShadowedFragment() { return shadowedFragment; }
    @Override public void setShadowedFragment(MDocument frag) { shadowedFragment = frag; }
    @Override public void setPaintOnlyTheSproutedFragment(boolean value) { paintOnlySprouted = value; }
    @Override public boolean isPaintOnlyTheSproutedFragment() { return paintOnlySprouted; }
    @Override public Molecule getSproutedFragment() { return sproutedFragment; }
    @Override public void setSproutedFragment(Molecule sprout) { sproutedFragment = sprout; }
    @Override public void setFlyingBondMol(Molecule flyingBond) { flyingBondMol = flyingBond; }
    @Override public Molecule getFlyingBondMol() { return flyingBondMol; }
    @Override public void setJointAtom(MolAtom joint) { jointAtom = joint; }
    @Override public MolAtom getJointAtom() { return jointAtom; }
    @Override public MDocument getCurrentFragment() { return currentFragment; }
    @Override public void setCurrentFragment(MDocument frag) { currentFragment = frag; }
    @Override public void setPiece(Molecule p) { piece = p; }
    @Override public Molecule getPiece() { return piece; }
    @Override public void setMoveMode(int m) { moveMode = m; }
    @Override public int getMoveMode() { return moveMode; }
    /**
     * Only whether a piece is set is exposed; there is no getter for the piece.
     */
    @Override public boolean isAtomBranchPieceSet() { return atomBranchPiece != null; }
    @Override public void setAtomBranchPiece(Molecule mol) { atomBranchPiece = mol; }
    @Override public void setCurrentFragmentRotationEnabled(boolean value) { rotationEnabled = value; }
    @Override public boolean isCurrentFragmentRotationEnabled() { return rotationEnabled; }
    @Override public void setCurrentFragmentTranslationEnabled(boolean value) { translationEnabled = value; }
    @Override public boolean isCurrentFragmentTranslationEnabled() { return translationEnabled; }
    @Override public void setRotationCenter(DPoint3 set) { rotationCenter = set; }
    @Override public DPoint3 getRotationCenter() { return rotationCenter; }
    @Override public void setRotationAxisPoint(DPoint3 value) { rotationAxisPoint = value; }
    @Override public DPoint3 getRotationAxisPoint() { return rotationAxisPoint; }
    @Override public void setCurrentFragmentRadius(double value) { fragmentRadius = value; }
    @Override public double getCurrentFragmentRadius() { return fragmentRadius; }
    @Override public void setRotateZPhi(double value) { rotateZPhi = value; }
    @Override public double getRotateZPhi() { return rotateZPhi; }
    /**
     * Both components are stored together and read back separately.
     */
    @Override public void setRotate3DPhiVector(double vx, double vy) { phiX = vx; phiY = vy; }
    @Override public double getRotate3DPhiVectorX() { return phiX; }
    @Override public double getRotate3DPhiVectorY() { return phiY; }
    @Override public void set3DRotationAngle(double angle) { rotationAngle = angle; }
    @Override public double get3DRotationAngle() { return rotationAngle; }
    @Override public void set3DRotationDirection(int direction) { rotationDirection = direction; }
    @Override public int get3DRotationDirection() { return rotationDirection; }
    /**
     * These are hooks with nothing to do in the base tool.
     */
    @Override public void reset() { }
    @Override public void release() { }
    @Override public void setNotifiy() { }
    /**
     * Fetched from the editor on each call, not cached.
     */
    @Override public Molecule getMol() { return editor.getMol(); }
    @Override public ToolOwner getOwner() { return owner; }
    @Override public int modkeyChange(int modifiers) { return 0; }
    @Override public boolean isSelectUtilIsSelecting() { return false; }
    /**
     * The clipboard is allowed unless a subclass says otherwise.
     */
    @Override public boolean isClipboardEnabled() { return true; }
    /**
     * No pointing is allowed by default; AbstractSelectSM, for one, turns it on for atoms and
     * bonds.
     */
    @Override public boolean canPointToAtom() { return false; }
    @Override public boolean canPointToAtomPair() { return false; }
    @Override public boolean canPointToBond() { return false; }
    @Override public boolean canPointToMMidPoint() { return false; }
    @Override public boolean canPointToMObject() { return false; }
    @Override public boolean canPointToSgroup() { return false; }
    @Override public boolean detectMObjectHit(double x, double y) { return false; }
    /**
     * Returns an empty outer array, never null.
     */
    @Override public MolAtom[][] getPointableAtomPairs(Molecule mol) { return new MolAtom[0][]; }
    /**
     * Overriding canPointToAtom or canPointToBond alone makes every atom or bond of the molecule
     * pointable; otherwise a zero-length array is returned.
     */
    @Override public MolAtom[] getPointableAtoms(Molecule mol) { return canPointToAtom() ? mol.getAtomArray() : new MolAtom[0]; }
    @Override public MolBond[] getPointableBonds(Molecule mol) { return canPointToBond() ? mol.getBondArray() : new MolBond[0]; }

    @Override
    public MObject getPointedMObject() {
        // Reads the editor's pointed object rather than calling getPointedObject here. It returns
        // the contained object only when that is an MObject, and null otherwise.
        PointedObject po = editor.getPointedObject();
        return po != null && po.getContainedObject() instanceof MObject ? (MObject) po.getContainedObject() : null;
    }

    /**
     * The parent is the pointed object itself.
     */
    @Override public MObject getPointedMObjectParent() { return getPointedMObject(); }
    @Override public double getPointedAtomPairMinDstRatio() { return 0; }
    /**
     * A new array on each call, weighting both atoms of a pair equally.
     */
    @Override public double[] getAtomPairLocationWeights() { return new double[] {0.5, 0.5}; }
    @Override public boolean isFloatingObjectPainted() { return false; }
    @Override public void prepareMolPaint() { }
    @Override public boolean isCurrentJoinHighlighted() { return false; }
    @Override public boolean isTemporaryObjectPaintingNeeded() { return false; }
    @Override public void paintTemporaryObject(Graphics2D g) { }
    @Override public void paintScaleFactor(Graphics2D g, DPoint3 anchor) { }
    @Override public void paintTemps1(Graphics2D g) { }
    /**
     * The base tool is neither a rubber nor a selector; AbstractSelectSM overrides isSelector.
     */
    @Override public boolean isRubber() { return false; }
    @Override public boolean isSelector() { return false; }
}
