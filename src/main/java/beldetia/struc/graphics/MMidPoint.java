package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;

import com.beldetia.common.annotations.PublicAPI;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * An <tt>MMidPoint</tt> represents a predefined internal control point on a
 * <tt>MPolyline</tt>.
 * By default its location is the middle point of the corresponding
 * polyline segment, computed through the given transformation.
 * <p></p>
 * It appears as selectable only if its parent polyline is not selected and
 * either no internal point of the polyline is added or this is the added one
 * (<tt>polylinePointIndex == internalPointPos</tt>).
 *
 * @see MPolyline
 */
@PublicAPI
public class MMidPoint extends MPoint {
	
	private static final long serialVersionUID = 5307361876930807239L;

	/** Mid point that always stays at its fixed location. */
	public static class Sticky extends MMidPoint {
		private static final long serialVersionUID = 3223068581543532992L;

		public Sticky(MPolyline l, int i) {
			super(l, i, 0.0, 0.0, 0.0);
		}

		protected Sticky(MMidPoint p) {
			super(p);
		}

		@Override
		public Sticky clone() {
			// The copy is wrapped in a new Sticky through the copy constructor, which carries the
			// index, the parent line and the dragged flag.
			Sticky clone = (Sticky) super.clone();
			return new Sticky(clone);
		}

		/* Always the fixed location, never the dragged one. */
		@Override
		public void getLocation(DPoint3 q, CTransform3D t) {
			getFixedLocation(q, t);
		}
	}

	/* Index of the segment in the parent polyline and the polyline itself. */
	protected transient int polylinePointIndex;
	/**
	 * Both fields are transient because writeObject and readObject write and read them explicitly.
	 */
	protected transient MPolyline parentLine;

	/* Whether the point has been moved from its computed mid point position */
	private transient boolean xyzSet = false;

	protected MMidPoint(MPolyline l, int i, double x, double y, double z) {
		super(x, y, z);
		this.polylinePointIndex = i;
		this.parentLine = l;
	}

	/**
	 * The copy shares the same parent polyline object and does not copy the polyline.
	 */
	protected MMidPoint(MMidPoint p) {
		super(p);
		polylinePointIndex = p.polylinePointIndex;
		parentLine = p.parentLine;
		xyzSet = p.xyzSet;
	}

	@Override
	public boolean equals(Object o) {
		// Two mid points are equal when they have the same parent polyline object and the same
		// segment index, whatever their locations.
		if (o instanceof MMidPoint) {
			MMidPoint m = (MMidPoint) o;
			return polylinePointIndex == m.polylinePointIndex
				&& parentLine == m.parentLine;
		}
		return false;
	}

	/** As a clone of "sticky" mid point returns an equal but different
	 * copy of the parent object.
	 */
	@Override
	public MMidPoint clone() {
		MMidPoint clone = (MMidPoint)super.clone();
		// A clone is always a Sticky, so it reports the computed location even if this point was
		// dragged.
		return new Sticky(clone);
	}

	/** Mid points are selectable only if their parent polyline exists, is not
	 * selected, and no other internal point of it is added.
	 *
	 * @return <tt>true</tt> if the parent is not selected and either no
	 * internal point is added or this point is the added one.
	 */
	@Override
	public boolean isSelectableNow() {
		MPolyline l = parentLine;
		// internalPointPos is meaningful only while internalPointAddCount is above zero.
		return l != null && !l.isSelected()
			&& (l.internalPointAddCount == 0 || l.internalPointPos
			== polylinePointIndex);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isChildOf(MObject o) {
		return parentLine == o;
	}

	/** A midpoint serves to represent the intermediate control points in a
	 * polyline.
	 *
	 * @return The index of the point in the polyline payload array.
	 */
	public int getPositionInPolyline() {
		return polylinePointIndex;
	}

	/** Returns its parent line.
	 *
	 * @return The parent polyline.
	 */
	public MPolyline getParentLine() {
		return parentLine;
	}

	void setParentLine(MPolyline l) {
		parentLine = l;
	}

	@Override
	public void addNotify() {
		// Marks this segment as the added one. The count lets several adds be undone by matching
		// removeNotify calls.
		parentLine.internalPointPos = polylinePointIndex;
		parentLine.internalPointAddCount++;
	}

	@Override
	public void removeNotify() {
		// Each call must follow an addNotify. The position resets to 0 only when the count returns
		// to zero.
		if (--parentLine.internalPointAddCount == 0) {
			parentLine.internalPointPos = 0;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void getLocation(DPoint3 q, CTransform3D t) {
		if (xyzSet) {
			getDraggedLocation(q, t);
		} else {
			getFixedLocation(q, t);
		}
	}

	private void getDraggedLocation(DPoint3 q, CTransform3D t) {
		super.getLocation(q, t);
	}

	/**
	 * If the polyline holds this very object as a real point, its stored coordinates are used
	 * instead of a segment middle.
	 */
	protected void getFixedLocation(DPoint3 q, CTransform3D t) {
		int n = parentLine.getPointCount();
		for (int i = 0; i < n; ++i) {
			if (parentLine.points[i] == this) {
				/* this point is a real point of the polyline */
				super.getLocation(q, t);
				return;
			}
		}
		int i = polylinePointIndex;
		// The index is taken modulo the point count, so an index past the last segment wraps
		// round. For example, index 3 on a three-point line uses segment 0.
		DPoint3 p = parentLine.getMidPointLocation(i%n, t);
		q.set(p);
	}

	@Override
	public void setLocation(DPoint3 p, CTransform3D trot) {
		// After the move, the parent's arc is refitted through the segment ends and the new
		// location.
		super.setLocation(p, trot);
		correctArcAngle(trot);
	}

	@Override
	public void transform(CTransform3D t, int opts, CTransform3D trot) {
		// A transform refits the parent's arc just as setLocation does.
		super.transform(t, opts, trot);
		correctArcAngle(trot);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append('[');
		sb.append(parentLine.toString());
		sb.append(',');
		sb.append(polylinePointIndex);
		sb.append(']');
		return sb.toString();
	}

	private void correctArcAngle(CTransform3D trot) {
		int i = polylinePointIndex;
		MPolyline l = parentLine;	// save it now
		int n = l.getPointCount();
		// refit the arc of the segment through its endpoints and this point
		DPoint3 p1 = l.getPointRef(i % n, trot).getLocation(trot);
		DPoint3 p2 = l.getPointRef((i + 1) % n, trot).getLocation(trot);
		// The dragged flag must be set before reading the location, so that getLocation returns
		// the new stored coordinates rather than the computed middle.
		xyzSet = true;
		DPoint3 p4 = getLocation(trot);
		// A transform with a negative 2D determinant mirrors the view, so the arc direction is
		// flipped; a null transform counts as unmirrored.
		double sign = trot == null || trot.determinant2D() > 0.0 ? 1.0 : -1.0;
		parentLine.transformArc(p1, p2, p4, sign);
		xyzSet = true;
	}

	/**
	 * Format: a version byte 0, the segment index, then the parent line. The dragged flag is not
	 * written, so a read point starts at its computed location.
	 */
	private void writeObject(java.io.ObjectOutputStream oos) throws IOException {
		oos.writeByte(0);
		oos.writeInt(polylinePointIndex);
		oos.writeObject(parentLine);
	}

	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		// Any version above 0 is refused.
		int version = ois.readByte();
		if (version > 0) {
			throw new IOException("Cannot deserialize middle point object with future version (" + version + ")");
		} else {
			polylinePointIndex = ois.readInt();
			parentLine = (MPolyline) ois.readObject();
		}
	}
}
