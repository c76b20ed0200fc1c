/*
 * Base for tools bound to a single MObject. It keeps the object plus the paint settings and
 * transformations used to draw a preview. Hits are collected for atoms, bonds, MPoints and
 * MObjects, and every mouse handler here reports no change. Subclasses supply createTempObject,
 * whose result decides whether a temporary object is painted and is what gets painted. Custom
 * serialization stores a version byte and the object. Transformations and settings are transient
 * and are not restored, so they are null after deserialization.
 */
package beldetia.marvin.sketch.tool;

import beldetia.marvin.paint.internal.MolPainterTransformations;
import beldetia.marvin.paint.internal.PaintSettings;
import beldetia.marvin.paint.internal.graphics.mobject.MObjectPainter;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class MObjectSM extends SketchMode {

    private static final long serialVersionUID = 8408081115999010988L;

    /**
     * Transient yet serialized by writeObject and readObject; it is never null after construction.
     */
    private transient MObject object;
    protected transient MolPainterTransformations transformations;
    protected transient PaintSettings paintSettings;


    public MObjectSM(final MolEditor e, final ToolOwner o, final MObject o2,
            final PaintSettings paintSettings, final MolPainterTransformations transformations) {
        super(e, o);
        this.transformations = transformations;
        this.paintSettings = paintSettings;
        // The null check runs after the super constructor, so a null object still fails
        // construction and nothing else needs to guard against null.
        if (o2 == null) {
            throw new NullPointerException("MObjectSM cannot be constructed with a null MObject");
        }
        object = o2;
    }


    @Override
    protected TargetCollector[] getHitTargetCollectors() {
        return new TargetCollector[] {
                Collectors.atomCollector(),
                Collectors.bondCollector(),
                Collectors.mPointCollector(),
                Collectors.mObjectCollector()
        };
    }


    @Override
    public Molecule getMol() {
        // Returns a fresh molecule whose new document holds a clone of the object. Callers
        // therefore never receive the tool's own instance.
        final Molecule m = new Molecule();
        final MDocument doc = new MDocument(m);
        doc.addObject(object.clone());
        return m;
    }


    @Override
    public boolean canPointToMObject() {
        return true;
    }


    @Override
    public boolean canPointToAtom() {
        return true;
    }


    @Override
    public boolean canPointToBond() {
        return true;
    }


    @Override
    public boolean canPointToSgroup() {
        return true;
    }


    @Override
    public boolean containedObjectEquals(final EditorTool o) {
        if (o != null && o instanceof MObjectSM) {
            final MObjectSM mso = (MObjectSM)o;
            // Tools match only when they wrap the very same object instance.
            return mso.object == this.object;
        } else {
            return false;
        }
    }


    public MObject getMObject() {
        return object;
    }


    @Override
    public int buttonDown(final boolean dblClick, final int mod, final MouseEvent ev) {
        return 0;
    }


    @Override
    public int buttonUp(final int mod, final boolean doHist, final MouseEvent ev) {
        return 0;
    }


    @Override
    public boolean pointerMove(final int mod, final MouseEvent ev) {
        return false;
    }


    @Override
    public boolean pointerDrag(final int mod, final MouseEvent ev) {
        return false;
    }


    protected abstract MObject createTempObject();


    private void writeObject(final ObjectOutputStream oos) throws IOException {
        // Version byte 0 comes first, and readObject rejects any greater value.
        oos.writeByte(0);
        oos.writeObject(object);
    }


    private void readObject(final ObjectInputStream ois) throws ClassNotFoundException, IOException {
        // readByte is signed, so only values above 0 are refused; 0 and negative versions are
        // read.
        final int version = ois.readByte();
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version (" + version + ")");
        }
        object = (MObject) ois.readObject();
    }


    @Override
    public final boolean isTemporaryObjectPaintingNeeded() {
        // createTempObject is called afresh on each query, and null means there is nothing to
        // preview.
        return createTempObject() != null;
    }


    @Override
    public final void paintTemporaryObject(final Graphics2D g) {
        super.paintTemporaryObject(g);
        final MObjectPainter painter = new MObjectPainter();
        // The painter accepts or rejects based on the tool's object, but paints the result of a
        // second createTempObject call.
        if (painter.accept(object)) {
            painter.paint(g, getContext().getDocument(), paintSettings, transformations, createTempObject(), false);
        }
    }
}
