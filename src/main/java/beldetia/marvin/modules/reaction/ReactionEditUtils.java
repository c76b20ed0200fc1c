/*
 * Brings a molecule's document back in line with the reaction arrows it holds after an edit.
 * fixReaction branches on whether the molecule is a reaction and on reactionArrowCount (none, one
 * or more). It then converts, deconverts or re-fragments the molecule through ReactionConverter
 * and makes the result the document's main molecule graph. Plus signs, reaction signs and
 * reaction-capable arrows count as reaction objects: they are stripped from the document and
 * re-added from the converted molecule's document. prepareForJoin uses the same strip-and-copy
 * sequence before two molecules are merged.
 */
package beldetia.marvin.modules.reaction;

import beldetia.marvin.paint.internal.MoleculePaintingUtil;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentation;
import beldetia.marvin.paint.internal.graphicselement.arrow.ArrowRepresentationFactory;
import beldetia.marvin.sketch.modules.RxnActions;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MObjectContainer;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MReactionSign;
import beldetia.struc.graphics.MTextBox;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ReactionEditUtils {
	private ReactionEditUtils(){

	}
	
	/**
	 * The returned molecule may be a new object rather than mol, so callers must use the return
	 * value.
	 */
	public static Molecule fixReaction(Molecule mol, boolean autoFragment) {
		if (mol.isReaction()) {
			return fixReactionCase(mol, autoFragment);
		} else {
			return fixNonReactionCase(mol, autoFragment);
		}
	}
	
	private static Molecule fixReactionCase(Molecule mol, boolean autoFragment) {
		Molecule rv;
		MDocument document = mol.getDocument();
		// A reaction with one arrow is repaired in place; with several arrows it is deconverted
		// and keeps its arrows; with none it is deconverted and loses all reaction objects.
		if (isSingleStep(document)) {
			rv = fixSingleStepReaction(mol, autoFragment);
		} else if (isMultiStep(document)) {
			rv = fixMultiStepReaction(mol);
		} else {
			//expected: no arrow
			rv = fixReactionJustCeased(mol); 
		}
		return rv;
	}

	private static Molecule fixNonReactionCase(Molecule mol, boolean autoFragment) {
		Molecule rv;
		MDocument document = mol.getDocument();
		if (isSingleStep(document)) {
			rv = fixSingleStepNonReaction(mol, autoFragment); 
		} else if (isNoStep(document) && autoFragment) {
			removePlusSigns(document); 
			rv = mol;
		} else {
			//NOP
			rv = mol;
		}
		return rv;
	}

	private static boolean isSingleStep(MDocument d) {
		// For example, two MRArrows and no other reaction arrow count as 1 here, so the document
		// is treated as single-step.
		return reactionArrowCount(d) == 1;
	}
	
	private static boolean isMultiStep(MDocument d) {
		return reactionArrowCount(d) > 1;
	}

	private static boolean isNoStep(MDocument d) {
		return reactionArrowCount(d) == 0;
	}
	
	/**
	 * Fixes only the result in mol but doesn't change the source of the arrow representations.
	 */
	private static Molecule fixSingleStepReaction(Molecule mol, boolean autoFragment) {
		// Without autoFragment, existing fragments are only repaired. With it, old plus signs are
		// deleted before the rebuild so that the signs created at the freshly computed positions
		// do not duplicate them.
		if (!autoFragment) {
			ReactionConverter.fixFragments(mol);
		} else {
			removePlusSigns(mol.getDocument());
			RxnActions.rebuildReaction(mol);
			//create plus signs
			List<DPoint3> positions = MoleculePaintingUtil.calculateChargeSignPositions(RxnMolecule.getReaction(mol));
			for (DPoint3 p : positions) {
				mol.getDocument().addObject(ReactionConverter.createPlusSignBox(p));
			}
		}
		// Both branches end by removing every MRArrow except the one held by the main graph.
		fixCleanAndArrange(mol);
		return mol;				
	}

	private static Molecule fixMultiStepReaction(Molecule mol) {
		// Order matters: deconvert into m, strip reaction objects from mol's document, then copy
		// m's reaction objects back before m becomes the main graph.
		Molecule m = ReactionConverter.deconvertReactions(mol);
		removeReactionObjects(mol.getDocument());
		copyReactionObjects(mol.getDocument(), m.getDocument());
		mol.getDocument().setMainMoleculeGraph(m);
		return m;
	}

	private static Molecule fixReactionJustCeased(Molecule mol) {
		// Same as fixMultiStepReaction, but nothing is copied back because no arrow remains.
		Molecule m = ReactionConverter.deconvertReactions(mol);
		removeReactionObjects(mol.getDocument());
		mol.getDocument().setMainMoleculeGraph(m);
		return m;
	}
	
	private static Molecule fixSingleStepNonReaction(Molecule mol, boolean autoFragment) {
		Molecule m;
		if (autoFragment) {
			m = ReactionConverter.convertToFragmentedReaction(mol);
		} else {
			m = ReactionConverter.convertToReaction(mol);
			// the parent of m may be non-null; use it then
			m = (Molecule) (m.getParent() != null ? m.getParent() : m);
		}
		removeReactionObjects(mol.getDocument());
		copyReactionObjects(mol.getDocument(), m.getDocument());
		mol.getDocument().setMainMoleculeGraph(m);
		return m;
	}
	
	/**
	 * Removes additional arrow representations from the document.
	 * Keeps arrow representation in the main MolGraph.
	 */
	private static void fixCleanAndArrange(Molecule mol) {
		// If the main graph holds several MRArrows, the last one found is kept. If the main graph
		// is not an MObjectContainer, this stays null and every MRArrow in the document is
		// removed.
		MObject mainGraphArrow = null;
		
		//check for each MRArrow if in the main MolGraph
		if (mol.getDocument().getMainMoleculeGraph() instanceof MObjectContainer) {
			for (MObject mo : ((MObjectContainer)(mol.getDocument().getMainMoleculeGraph())).getAllObjects()) {
				if (mo instanceof MRArrow) {
					mainGraphArrow = mo;
				}
			}
		}
		
		for (MObject mo : mol.getDocument().getAllObjects()) {
			if (mo instanceof MRArrow && (mainGraphArrow != mo)) {
				mol.getDocument().removeObject(mo);
			}
		}
	}
	
	private static void copyReactionObjects(MDocument target, MDocument source) {
		// Only plus signs, reaction signs and reaction arrows move across; other source objects
		// are not added.
		for (MObject mo : source.getAllObjects()) {
			if (isReactionObject(mo)) {
				target.addObject(mo);
			}
		}
	}
	
	/**
	 * Prepares two molecules to be able to join. If neither <code>Molecule</code> is a reaction,
	 * they will be unchanged. If both are reactions, both are deconverted.
	 * Otherwise, depending on the arrows of the documents, the reaction is deconverted
	 * or the non-reaction host is converted to a reaction using the arrow of the guest.
	 */
	public static void prepareForJoin(Molecule host, Molecule guest) {
		List<Molecule> toConvert = new LinkedList<Molecule>();
		// Neither a reaction: every branch below requires one of them to be a reaction, so nothing
		// changes. Only guest a reaction and host's document has an arrow: guest is deconverted.
		// Only host a reaction and guest's document has an arrow: host is deconverted. Only guest
		// a reaction with no arrow in host's document: host becomes a reaction using guest's
		// arrow. Host a reaction with no arrow in guest's document: nothing happens.
		if (!(host.isReaction() && guest.isReaction())) {
			if (reactionArrowCount(host.getDocument()) >= 1 && guest.isReaction()) {
				toConvert.add(guest);
			} else if  (reactionArrowCount(guest.getDocument()) >= 1 && host.isReaction()) {
				toConvert.add(host);
			} else if (!host.isReaction() && guest.isReaction()){
				convertBoardMolecule(host, guest);
			}
		} else {
			// both are reactions
			toConvert.add(guest);
			toConvert.add(host);
		}
		// Each listed molecule goes through the same deconvert, strip, copy and replace sequence
		// as fixMultiStepReaction.
		for (Molecule molToConvert : toConvert) {
			Molecule m = ReactionConverter.deconvertReactions(molToConvert);
			removeReactionObjects(molToConvert.getDocument());
			copyReactionObjects(molToConvert.getDocument(), m.getDocument());
			molToConvert.getDocument().setMainMoleculeGraph(m);
		}
	}
	
	private static void convertBoardMolecule(Molecule host, Molecule guest) {
		// Takes the arrow and arrow type from guest's reaction. For an RgMolecule only the root is
		// wrapped, so the RgMolecule stays the main graph; otherwise the new reaction replaces the
		// main graph.
		RxnMolecule pieceRxn = RxnMolecule.getReaction(guest);
		if (host instanceof RgMolecule) {
			RgMolecule rgmol = (RgMolecule)host;
			Molecule m = rgmol.getRoot();	
			RxnMolecule rxmol = RxnMolecule.createReaction(m, 
					pieceRxn.getReactionArrow(), pieceRxn.getReactionArrowType());
			rgmol.setRoot(rxmol);
		} else {
			RxnMolecule rxmol = RxnMolecule.createReaction(host, 
							pieceRxn.getReactionArrow(), pieceRxn.getReactionArrowType());
			host.getDocument().setMainMoleculeGraph(rxmol);
		}
	}
	
	private static void removeReactionObjects(MDocument doc) {
		// A null document is ignored.
		if (doc == null) {
			return;
		}
		for (MObject o : doc.getAllObjects()) {
			if (isReactionObject(o)) {
				doc.removeObject(o);
			}
		}
	}

	private static boolean isReactionObject(MObject o) {
		return isPlusSign(o) ||	isReactionSign(o) || isReactionArrow(o);
	}

	private static boolean isPlusSign(MObject o) {
		// A plus sign is any text box whose text is exactly "+".
		return o instanceof MTextBox && ((MTextBox)o).getText().equals("+"); 
	}

	private static boolean isReactionSign(MObject o) {
		return o instanceof MReactionSign;
	}

	private static boolean isReactionArrow(MObject o) {
		// Objects with no arrow representation (null) never count as reaction arrows.
		final ArrowRepresentation representation = ArrowRepresentationFactory.createFor(o);
		return (representation != null && representation.isAvailableForReaction());
	}

	private static void removePlusSigns(MDocument doc) {
		if (doc == null) {
			return;
		}
		for (MObject o : doc.getAllObjects()) {
			if (isPlusSign(o)) {
				doc.removeObject(o);
			}
		}
	}
	
	/**
	 * MRArrows are tallied before isReactionArrow is tried. For example, three MRArrows plus two
	 * other reaction-capable polylines give 2 + min(3, 1) = 3.
	 */
	public static int reactionArrowCount(MDocument document) {
		// MRArrows are counted separately and contribute at most one
		int arrowCount = 0;
		int mrArrowCount = 0;
		for (MObject o : document.getAllObjects()) {
			if (o instanceof MRArrow) {
				mrArrowCount++; 
			} else if (isReactionArrow(o)) {
				arrowCount++;
			}
		}
		return arrowCount + Math.min(mrArrowCount, 1);
	}

	public static List<MPolyline> getReactionArrows(final MDocument document) {
		final List<MPolyline> arrows = new ArrayList<MPolyline>();
		// Unlike reactionArrowCount, every MRArrow is listed, so this list can be longer than that
		// count.
		for (final MObject o : document.getAllObjects()) {
			//this is a duplication from above, probably unnecessary
			if (o instanceof MRArrow) { 
				arrows.add((MPolyline) o);
			} else if (isReactionArrow(o)) {
				arrows.add((MPolyline) o);
			}
		}
		return arrows;
	}
	
	/**
	 * Returns <code>true</code> if both are arrows and have the same position. If
	 * both are <code>MRArrow</code>s, their types must match as well.
	 */
	public static boolean areArrowsAndLikelyTheSame(final MPolyline arrow1, final MPolyline arrow2) {
		// Null arguments or polylines that are not arrows give false.
		if ((!(arrow1 != null && arrow2 != null && arrow1.isArrow() && arrow2.isArrow()))) {
			return false;
		}
		
		if (arrow1 instanceof MRArrow && arrow2 instanceof MRArrow) {
			if (((MRArrow) arrow1).getType() != ((MRArrow) arrow2).getType()) {
				return false;
			}
		}
				
		// Only the first two points are compared. For example, arrows from (0,0) to (5,0) with
		// different later points still match.
		return arrow1.getPoint(0).equals(arrow2.getPoint(0)) && arrow1.getPoint(1).equals(arrow2.getPoint(1));
	}

	public static void initOldDocuments(MDocument document, boolean isAutomatic) {
		// Plus signs are added only when not in automatic mode.
		if (!isAutomatic) {
			ReactionConverter.addPlusSignsIfNeeded(document);
		}
	}
}
