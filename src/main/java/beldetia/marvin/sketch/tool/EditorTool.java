package beldetia.marvin.sketch.tool;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.sketch.EditorContext;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.util.List;

/**
 * Interface for a sketcher tool.
 */
public interface EditorTool {

    /*
     * Move flags
     */
    public static final int MOV_NONE = 0;
    /**
     * Move flags are passed to setMoveMode and compared with ==; the four values are distinct, and
     * MOV_NONE is 0.
     */
    public static final int MOV_TRANSLATE = 1;
    public static final int MOV_ROTZ = 2;
    public static final int MOV_ROT3D = 3;


    /**
     * LabelEditorSM overrides this, calls the base version first, and only then reads the context
     * selection.
     */
    void activate(final ToolOwner owner, final EditorContext ec);


    void deactivate(final ToolOwner owner);


    /**
     * Handles detection of an object for the given transformations, and
     * returns it.
     * <p>
     * Note that this method concerns painting, so take that the context and
     * painter may differ in transformations.
     *
     * @param mpt
     *            the painter transformations to use
     * @return the chosen pointable object, null if no object is choosable
     */
    public PointedObject getPointedObject(final MolPainterTransformations mpt);


    /**
     * Requests an update of the pointed objects for the given mouse position.
     *
     * @param mx
     *            the x position of the mouse-event
     *
     * @param my
     *            the y position of the mouse-event
     */
    public void updatePointerLocation(final int mx, final int my);


    void disable();


    void enable();


    boolean isEnabled();


    void setPointedSgroups(final List<Sgroup> v);


    List<Sgroup> getPointedSgroups();


    MDocument getShadowedFragment();


    void setShadowedFragment(final MDocument frag);


    void setPaintOnlyTheSproutedFragment(final boolean value);


    boolean isPaintOnlyTheSproutedFragment();


    Molecule getSproutedFragment();


    void setSproutedFragment(final Molecule sprout);


    void setFlyingBondMol(final Molecule flyingBond);


    Molecule getFlyingBondMol();


    void setJointAtom(final MolAtom joint);


    MolAtom getJointAtom();


    MDocument getCurrentFragment();


    void setCurrentFragment(final MDocument frag);


    void setPiece(final Molecule piece);


    Molecule getPiece();


    /**
     * Takes one of the MOV_ flags declared above.
     */
    void setMoveMode(final int moveMode);


    int getMoveMode();


    boolean isAtomBranchPieceSet();


    void setAtomBranchPiece(final Molecule mol);


    void setCurrentFragmentRotationEnabled(final boolean value);


    boolean isCurrentFragmentRotationEnabled();


    void setCurrentFragmentTranslationEnabled(final boolean value);


    boolean isCurrentFragmentTranslationEnabled();


    void setRotationCenter(final DPoint3 set);


    DPoint3 getRotationCenter();


    void setRotationAxisPoint(final DPoint3 value);


    DPoint3 getRotationAxisPoint();


    void setCurrentFragmentRadius(final double value);


    double getCurrentFragmentRadius();


    void setRotateZPhi(final double value);


    double getRotateZPhi();


    /**
     * The two components are read back separately through getRotate3DPhiVectorX and
     * getRotate3DPhiVectorY.
     */
    void setRotate3DPhiVector(final double vx, final double vy);


    double getRotate3DPhiVectorX();


    double getRotate3DPhiVectorY();


    void set3DRotationAngle(final double angle);


    double get3DRotationAngle();


    void set3DRotationDirection(final int direction);


    int get3DRotationDirection();


    void reset();


    void release();


    void setNotifiy();


    /**
     * Returns the molecule of the ToolOwner.
     *
     * @return the molecule of the ToolOwner if there is one
     */
    public Molecule getMol();


    public ToolOwner getOwner();


    /**
     * Tells whether o holds the same thing as this tool. The tools here answer in different ways:
     * by exact class plus the identity of a dialog handler, by identity of the held MObject, by
     * identity of the tool itself, or never (LabelEditorSM is false even for itself). So this is
     * not a general equality.
     */
    public boolean containedObjectEquals(final EditorTool o);


    /**
     * Handles a mouse button press.
     *
     * @param doubleClick
     *            whether it was a doubleclick or single one
     * @param modifiers
     *            see {@code InputEvent.getModifiers()}
     * @param ev
     *            EventObject
     *
     * @return integer that is an or'ed mask of SketchChangeTypes, zero is
     *         returned if no change has occured.
     */
    public int buttonDown(final boolean doubleClick, final int modifiers, final MouseEvent ev);


    /**
     * Returns a change mask in the same form as buttonDown, where zero means no change.
     * NoStructureSM returns 1 here after inserting its object, and the shown modes ignore hist.
     */
    public int buttonUp(final int modifiers, final boolean hist, final MouseEvent ev);


    /**
     * HashedModeSM uses every move to restart its click cycle, so moving the pointer between two
     * presses changes what the second press does.
     */
    public boolean pointerMove(final int modifiers, final MouseEvent ev);


    public boolean pointerDrag(final int modifiers, final MouseEvent ev);


    public int modkeyChange(final int modifiers);


    public boolean isSelectUtilIsSelecting();


    public boolean isClipboardEnabled();


    public boolean canPointToAtom();


    public boolean canPointToAtomPair();


    public boolean canPointToBond();


    public boolean canPointToMMidPoint();


    /**
     * Whether the tool can point to a MObject.
     */
    public boolean canPointToMObject();


    public boolean canPointToSgroup();


    /**
     * Returns whether a MObject hit is detected at the position (x, y) in
     * editor component.
     */
    public boolean detectMObjectHit(double x, double y);


    /**
     * The array of pairs of atoms that can be pointed.
     *
     * @param mol
     *            the molecule on what the pairs are searched on
     *
     * @return the array of pairs of atoms, each is an array of two atoms, and
     *         null if there is none
     */
    public MolAtom[][] getPointableAtomPairs(final Molecule mol);


    public MolAtom[] getPointableAtoms(final Molecule mol);


    public MolBond[] getPointableBonds(final Molecule mol);


    /**
     * Returns the MObject involved in the pointed object.
     * <p>
     * If there is an MObject pointed then this method must not return null.
     */
    public MObject getPointedMObject();


    /**
     * Returns the parent of the pointed MObject.
     * <p>
     * This is usable for example in the case of a Sgroup, where the pointed
     * MObject (Sgroup) is paintable when the parent mol-graph is visible.
     */
    public MObject getPointedMObjectParent();


    public double getPointedAtomPairMinDstRatio();


    public double[] getAtomPairLocationWeights();


    /**
     * LabelEditorSM returns true only while its label widget is on the canvas.
     */
    public boolean isFloatingObjectPainted();


    /**
     * Called on the tool when the process of molecule painting is started.
     */
    public void prepareMolPaint();


    /**
     * Returns if the join is highlighted, used to know which atom to highlight
     * due join.
     *
     * @return whether a join is actually highlighted
     */
    public boolean isCurrentJoinHighlighted();


    /**
     * MObjectSM answers this by building the temporary object, so the call may allocate.
     */
    public boolean isTemporaryObjectPaintingNeeded();


    /**
     * Paints a temporary object on the screen graphics context.
     *
     * @param g
     *            graphics context to paint into
     */
    public void paintTemporaryObject(final Graphics2D g);


    /**
     * Paints the scale factor on the canvas.
     * 
     * @param g
     *            the graphics context
     * @param anchor
     *            the anchor point of the painting
     */
    public void paintScaleFactor(final Graphics2D g, final DPoint3 anchor);


    public void paintTemps1(final Graphics2D g);


    public boolean isRubber();


    public boolean isSelector();

}
