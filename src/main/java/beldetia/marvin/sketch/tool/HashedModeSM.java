package beldetia.marvin.sketch.tool;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.marvin.paint.internal.util.sgroup.SgroupBondUtil;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.hit.BondPO;
import beldetia.marvin.sketch.hit.PointedObject;
import beldetia.marvin.sketch.hit.TargetCollector;
import beldetia.marvin.sketch.hit.collector.Collectors;
import beldetia.marvin.sketch.modules.SgroupUtilShadow;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;

import java.awt.event.MouseEvent;

/**
 * <p>
 * A state of the editor, with no joining tool, just manipulating the hashed
 * and stereo flags of the pointed bond. There is no atom manipulation allowed
 * by this mode.
 *
 */
public class HashedModeSM extends SketchMode implements StereoConstants {
	private static final long serialVersionUID = 2600395801827365930L;
	private boolean incType;
	/**
	 * incType and changeDown hold the position in the click cycle on a type-4 bond. pointerMove
	 * clears both, so the cycle only advances across presses with no pointer move between them.
	 */
	private boolean changeDown;


	public HashedModeSM(final MolEditor e, final ToolOwner o) {
		super(e, o);
		incType = false;
		changeDown = false;
	}


	@Override
	protected TargetCollector[] getHitTargetCollectors() {
		return new TargetCollector[] {
				Collectors.bondCollector()
		};
	}


	/**
	 * Returns true if the given tool is also a HashedModeSM.
	 *
	 * @param o
	 *            Object to make comparison with
	 * @return Boolean
	 */
	@Override
	public boolean containedObjectEquals(final EditorTool o) {
		return o != null && o instanceof HashedModeSM;
	}


	@Override
	public boolean canPointToBond() {
		return true;
	}


	@Override
	public boolean canPointToSgroup() {
		return true;
	}


	/**
	 * Changes the flags of the pointed bond.
	 *
	 * @param dblClick
	 *            whether it was a double click
	 * @param mod
	 *            modifier keys
	 * @param ev
	 *            mouse event
	 */
	@Override
	public int buttonDown(final boolean dblClick, final int mod, final MouseEvent ev) {
		int ret = 0;
		final MolEditor med = getEditor();
		// While the move mode is persistent, presses leave bond flags alone and report no change.
		if (med.isMoveModePersistent()) {
			return 0;
		}
		final Molecule mol = med.getMol(); 
		med.setMoveMode(EditorTool.MOV_NONE, false);
		boolean changed = false;
		// Flags change only when no current fragment is being placed.
		if (med.getCurfrag().isEmpty()) {
			// The pointed bond is read and rewritten under the molecule lock.
			synchronized (mol.getLock()) {
				med.getContext().unselect();
				final PointedObject po = med.getPointedObject();
				final MolBond pbond = po != null && po instanceof BondPO ?
						((BondPO)po).getBond() : null;
				// A bond registered as an Sgroup bond is left as is, and the press returns 0
				// without a history entry.
				if (pbond != null && !SgroupBondUtil.isBondRegisteredAsSgroupBond(pbond)) {
					final int pflags = pbond.getFlags();
					final int pt = pflags & 0xf;
					final int pstereo = pflags & 0x3f0;
					final int ptopo = pflags & 0xc00;
					boolean changedTS = false;
					// The branches are tried in order, and several match flags written by an
					// earlier press. For example, with incType set, a type-4 bond with stereo 0x20
					// and topology 0 is swapped on one press, then swapped back and set to plain 4
					// on the next.
					if (pflags == 1 || pflags == 2) {
						pbond.setFlags(0x80000000 | pflags);
					} else if (pbond.isHashed() && (pt == 1 || pt == 2)) {
						// keep only the bond type
						pbond.setFlags(pt);
					} else if (pflags == 4) {
						pbond.setFlags(0x80000004);
						incType = true;
					} else if (pbond.isHashed() && pt == 4 && pstereo == 0) {
						if (incType) {
							pbond.setFlags(0x24);
							changedTS = true;
						} else {
							pbond.setFlags(4);
						}
					} else if (pt == 4 && pstereo == 0x20 && ptopo == 0) {
						if (!incType) {
							pbond.setFlags(0x80000004);
						} else if (!changeDown) {
							pbond.swap();
							changeDown = true;
						} else {
							pbond.swap();
							pbond.setFlags(4);
							changeDown = false;
						}
						changedTS = true;
					} else {
						pbond.setFlags(0x80000001);
						changedTS = true;
					}
					// change in stereo
					if (changedTS) {
						SgroupUtilShadow.ungroupSgroupOf(pbond, getEditor().getContext());
						// Valence options are replaced only on a parent that has valence checking
						// enabled.
						if (pbond.getParent() != null && pbond.getParent().isValenceCheckEnabled()) {
							pbond.getParent().setValenceCheckOptions(
									new ValenceCheckOptions.Builder()
											.setLocalAromaticChecking(false)
											.setTraditionalNitrogenAllowed(true)
											.build());
						}
						final MolAtom a1 = pbond.getAtom1();
						final MolAtom a2 = pbond.getAtom2();
						a1.valenceCheck();
						a2.valenceCheck();
					}
					changed = true;
					ret = 2;
				}
			}
		} // end content of if (curfrag.isEmpty())
		// Each press that changed a bond adds one history entry.
		if (changed) {
			med.historize(changed);
		}
		return ret;
	}


	/**
	 * Currently does nothing.
	 *
	 * @param doHist
	 *            it is ignored
	 */
	@Override
	public int buttonUp(final int mod, final boolean doHist, final MouseEvent ev) {
		// no action
		return 0;
	}


	/**
	 * Resets the bond cycling state; no moving is done.
	 *
	 * @return always false
	 */
	@Override
	public boolean pointerMove(final int mod, final MouseEvent ev) {
		incType = false;
		changeDown = false;
		return false;
	}


	@Override
	public boolean pointerDrag(final int mod, final MouseEvent ev) {
		return false;
	}

}
