/*
 * Implements the generic builder interfaces so that a parser driving them produces Molecule
 * objects. A MolBuilder hands out atom, bond, S-group and data builders; each collects its
 * settings and appends its object to the shared molecule when add() is called. An abbreviation is
 * built by its own AbbrevBuilder, whose construct returns a Built holding the fragment and its
 * superatom group, and is then inserted through createAbbrevAtomBuilder. While building, an
 * abbreviation's atoms stay expanded and resolve redirects bonds from its superatom to attachment
 * atoms. MolBuilder.construct contracts them at the end, so it must be called only after every
 * atom and bond has been added.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.core.builders.AbbreviationAtomBuilder;
import beldetia.core.builders.AminoAcidBuilder;
import beldetia.core.builders.AtomBuilder;
import beldetia.core.builders.AttachedDataBuilder;
import beldetia.core.builders.BondBuilder;
import beldetia.core.builders.LeavingGroupBuilder;
import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.SgroupBuilder;
import beldetia.core.builders.graphical.GraphicalBondBuilder;
import beldetia.core.structure.DocumentForBuilder;
import beldetia.core.structure.StructureForBuilder;
import beldetia.struc.AtomProperty;
import beldetia.struc.AtomPropertyType;
import beldetia.struc.BondPropertyType;
import beldetia.struc.BondType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.StereoConstants;
import beldetia.struc.StereoType;
import beldetia.struc.sgroup.AminoAcidSgroup;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The builders of {@link beldetia.core.builders} onto the structure model: atoms are
 * {@link MolAtom}s, bonds {@link MolBond}s. An abbreviation stays expanded while the molecule is
 * built, and stands there for its {@link SgroupAtom}; bonds to it go to the atom of the
 * attachment point. {@link MoleculeBuilder#construct()} contracts the abbreviations.
 */
final class MoleculeBuilders {

    private MoleculeBuilders() {
    }

    /** What the builders construct: a molecule (for an abbreviation with its group), or a document. */
    static final class Built implements StructureForBuilder, DocumentForBuilder {
        final Molecule mol;
        /**
         * Set only by AbbrevBuilder.construct; MolBuilder.construct leaves it null.
         */
        final SuperatomSgroup abbreviation;
        /**
         * Both construct methods in this class pass null here.
         */
        final Object document;

        Built(Molecule mol, SuperatomSgroup abbreviation, Object document) {
            this.mol = mol;
            this.abbreviation = abbreviation;
            this.document = document;
        }
    }

    /** The atom an abbreviation atom stands for at the given attachment order (or its first atom). */
    static MolAtom resolve(MolAtom a, int order) {
        // Ordinary atoms are returned unchanged.
        if (!(a instanceof SgroupAtom)) {
            return a;
        }
        SuperatomSgroup sg = ((SgroupAtom) a).getSgroup();
        AttachmentPoint ap = sg.getAttachmentPoint(order);
        // Falls back first to the point with the first listed order, then to the group's first
        // atom when there are no attachment points; an order 0 request finds its point only if one
        // has exactly that order.
        if (ap == null && !sg.getAttachmentPointOrders().isEmpty()) {
            ap = sg.getAttachmentPoint(sg.getAttachmentPointOrders().get(0));
        }
        return ap != null ? ap.getAtom() : sg.getAtom(0);
    }

    static class MolBuilder implements MoleculeBuilder<MolAtom, MolBond> {
        /**
         * Shared with every builder this object hands out; each of their add calls appends to it.
         */
        final Molecule mol;
        /** Abbreviations to contract, with the location of their atom (or null). */
        private final Map<SuperatomSgroup, double[]> abbrevs = new LinkedHashMap<>();

        MolBuilder(Molecule mol) {
            this.mol = mol;
            // The builders supply only x and y, so the molecule is marked two-dimensional from the
            // start.
            mol.setDim(2);
        }

        @Override
        public StructureForBuilder construct() {
            // The LinkedHashMap keeps insertion order, so abbreviations are contracted in the
            // order their atoms were added.
            for (Map.Entry<SuperatomSgroup, double[]> e : abbrevs.entrySet()) {
                // The superatom is moved to the recorded x and y only when contraction succeeds
                // and coordinates were given; otherwise its position is left as contraction set
                // it.
                if (e.getKey().contract(0) && e.getValue() != null) {
                    e.getKey().getSuperAtom().setXYZ(e.getValue()[0], e.getValue()[1], 0);
                }
            }
            // Clearing the map keeps a second construct from contracting the same groups again.
            abbrevs.clear();
            return new Built(mol, null, null);
        }

        @Override
        public void setName(String name) {
            mol.setName(name);
        }

        @Override
        public AtomBuilder<MolAtom> createAtomBuilder() {
            return new AtomB(this);
        }

        @Override
        public BondBuilder<MolBond> createBondBuilder(MolAtom atom1, MolAtom atom2) {
            // Order 0 is passed for both ends, so an abbreviation falls back as described in
            // resolve.
            return new BondB(mol, resolve(atom1, 0), resolve(atom2, 0));
        }

        @Override
        public BondBuilder<MolBond> createBondBuilder(MolAtom atom1, MolAtom atom2, int attachmentOrder) {
            // The order applies to whichever end is the abbreviation: for atom1 an SgroupAtom and
            // order 2, atom1 resolves at order 2 and atom2 at 0; otherwise atom2 takes the order.
            boolean first = atom1 instanceof SgroupAtom;
            return new BondB(mol, resolve(atom1, first ? attachmentOrder : 0), resolve(atom2, first ? 0 : attachmentOrder));
        }

        @Override
        public BondBuilder<MolBond> createBondBuilder(MolAtom abbrev1, int order1, MolAtom abbrev2, int order2) {
            return new BondB(mol, resolve(abbrev1, order1), resolve(abbrev2, order2));
        }

        @Override
        public SgroupBuilder<MolAtom, MolBond> createSgroupBuilder(SgroupType type) {
            return new SgroupB(this, type);
        }

        @Override
        public AttachedDataBuilder<MolAtom> createAttachedDataBuilder() {
            return new DataB(mol, null);
        }

        @Override
        public AbbreviationAtomBuilder<MolAtom> createAbbrevAtomBuilder(StructureForBuilder abbreviation) {
            // The argument must be a Built from AbbrevBuilder.construct, since its abbreviation is
            // used as the map key and its superatom is returned.
            Built b = (Built) abbreviation;
            return new AbbreviationAtomBuilder<MolAtom>() {
                // Stays null unless setCoordinates runs before add; add stores the array it holds
                // at that moment, so later coordinates are not seen.
                private double[] xy;

                @Override
                public MolAtom add() {
                    // The fragment's atoms and its group join this molecule expanded, and the
                    // group is queued for contraction in construct.
                    mol.fuse(b.mol);
                    abbrevs.put(b.abbreviation, xy);
                    // Returning the superatom lets later bond builders receive it and resolve it
                    // to attachment atoms.
                    return b.abbreviation.getSuperAtom();
                }

                @Override
                public void setCoordinates(double x, double y) {
                    xy = new double[]{x, y};
                }

                /** The label is the abbreviation's name. */
                @Override
                public void setLeftName(String name) {
                }

                @Override
                public void setRightName(String name) {
                }
            };
        }

        /** An R-group attachment point atom of the given order, bonded to the atom. */
        @Override
        public void addRgroupAttachmentPoint(MolAtom atom, int order, BondType bondType) {
            // The new atom sits 0.77 to the left of its partner, e.g. an atom at (2, 1) gets its
            // attachment point at (1.23, 1).
            MolAtom ap = new MolAtom(MolAtom.RGROUP_ATTACHMENT, atom.getX() - 0.77, atom.getY());
            ap.setRgroupAttachmentPointOrder(order);
            mol.add(new MolBond(atom, ap, bondType.getIntValue()));
        }

        @Override
        public void setLigandOrder(MolAtom atom, int order, MolAtom ligand) {
            // Stored under a key with the order appended, e.g. order 2 uses ligandOrder2.
            atom.putProperty("ligandOrder" + order, ligand);
        }
    }

    /** An abbreviation or amino acid: all its atoms form one superatom S-group. */
    static final class AbbrevBuilder extends MolBuilder implements AminoAcidBuilder<MolAtom, MolBond> {
        private final SuperatomSgroup sgroup;

        AbbrevBuilder(boolean aminoAcid) {
            super(new Molecule());
            // Only an amino-acid builder gets an AminoAcidSgroup, which the one- and three-letter
            // setters cast to.
            sgroup = aminoAcid ? new AminoAcidSgroup(mol) : new SuperatomSgroup(mol);
        }

        /** The group gets all atoms, those of contracted inner abbreviations as their superatom. */
        @Override
        public StructureForBuilder construct() {
            // Inner abbreviations are contracted first, so the atom array now lists their
            // superatoms instead of their expanded atoms.
            super.construct();
            for (MolAtom a : mol.getAtomArray()) {
                sgroup.addAtom(a);
            }
            return new Built(mol, sgroup, null);
        }

        @Override
        public void setLabel(String label) {
            sgroup.setSubscript(label);
        }

        @Override
        public LeavingGroupBuilder createAttachment(MolAtom atom, int order) {
            // The order returned by addAttachmentPoint is the one the leaving group is later
            // attached to.
            int o = sgroup.addAttachmentPoint(atom, order);
            return new LeavingGroupBuilder() {
                private int atno;
                private String name;
                private BondType type = BondType.SINGLE;

                @Override
                public void add() {
                    // Reads the fields at add time; without setters the leaving group has atomic
                    // number 0, a null name and a single crossing bond.
                    sgroup.setLeavingGroup(o, atno, name, type);
                }

                @Override
                public void setAtomicNumber(int n) {
                    atno = n;
                }

                @Override
                public void setAlternativeName(String n) {
                    name = n;
                }

                /** A leaving group is placed where its attachment point is. */
                @Override
                public void setCoordinates(double x, double y) {
                }

                @Override
                public void setCrossingBondType(BondType t) {
                    type = t;
                }
            };
        }

        /**
         * Valid only for a builder made with aminoAcid true; otherwise the cast throws
         * ClassCastException.
         */
        @Override
        public void setOneLetterName(String name) {
            ((AminoAcidSgroup) sgroup).setOneLetterName(name);
        }

        @Override
        public void setThreeLetterName(String name) {
            ((AminoAcidSgroup) sgroup).setThreeLetterName(name);
        }
    }

    static final class AtomB implements AtomBuilder<MolAtom> {
        private final MolBuilder owner;
        /**
         * A new atom is carbon until setAtomicNumber or a query type changes it.
         */
        private final MolAtom atom = new MolAtom(6);
        private AtomPropertyType.QueryAtom query;

        AtomB(MolBuilder owner) {
            this.owner = owner;
        }

        @Override
        public MolAtom add() {
            // A query type set by setQueryAtom overrides the atomic number chosen earlier, and it
            // is applied only when add runs.
            if (query != null) {
                switch (query) {
                    case R:
                        atom.setAtno(MolAtom.RGROUP);
                        break;
                    case LIST:
                    case NOTLIST:
                        // The element list from setList is kept, and only the atom type marks it
                        // as an allowed or forbidden list.
                        atom.setAtno(query == AtomPropertyType.QueryAtom.LIST ? MolAtom.LIST : MolAtom.NOTLIST);
                        break;
                    case X:
                        atom.setAtno(MolAtom.LIST);
                        atom.setList(new int[]{9, 17, 35, 53, 85});
                        break;
                    case A:
                        atom.setAtno(MolAtom.ANY);
                        break;
                    case Q:
                        atom.setAtno(MolAtom.HETERO);
                        break;
                    case STAR:
                        atom.setAtno(MolAtom.STAR);
                        break;
                    default: // pseudo atoms and the generic groups, shown by their label
                        atom.setAtno(MolAtom.PSEUDO);
                        // An alias set earlier is kept; otherwise the query's enum name becomes
                        // the label.
                        if (atom.getAliasstr() == null) {
                            atom.setAliasstr(query.name());
                        }
                }
            } else if (atom.getList() != null) {
                // An element list without a query type makes the atom a list atom.
                atom.setAtno(MolAtom.LIST);
            }
            // Each call appends the same atom object to the owner's molecule.
            owner.mol.add(atom);
            return atom;
        }

        @Override
        public void setAtomicNumber(int atno) {
            atom.setAtno(atno);
        }

        @Override
        public void setCoordinates(double x, double y) {
            atom.setXYZ(x, y, 0);
        }

        @Override
        public void setCharge(int charge) {
            atom.setCharge(charge);
        }

        @Override
        public void setIsotope(int massNumber) {
            atom.setMassno(massNumber);
        }

        @Override
        public void setRadical(AtomProperty.Radical radical) {
            atom.setRadical(radical.getIntValue());
        }

        @Override
        public void setAlias(String alias) {
            atom.setAliasstr(alias);
        }

        @Override
        public void setExtraLabel(String label) {
            atom.setExtraLabel(label);
        }

        @Override
        public void setList(int[] atomicNumbers) {
            atom.setList(atomicNumbers);
        }

        @Override
        public void setMap(int map) {
            atom.setAtomMap(map);
        }

        @Override
        public void setQueryAtom(AtomPropertyType.QueryAtom queryAtom) {
            query = queryAtom;
        }

        @Override
        public void setQueryProperty(String key, int value) {
            atom.setQProp(key, value);
        }

        @Override
        public void setRgroupId(int rgroupId) {
            atom.setRgroup(rgroupId);
        }

        /** D and T are the symbols of hydrogen isotopes anyway. */
        @Override
        public void setSpecialSymbol(boolean special) {
        }

        @Override
        public void setValenceProp(int valence) {
            atom.setValenceProp(valence);
        }

        @Override
        public void setLinkNode(int repeat) {
            // The repeat count of a link node is kept as the query property max.
            atom.setQProp("max", repeat);
        }

        @Override
        public void setEnhancedStereo(AtomPropertyType.EnhancedStereo type, int group) {
            // ABS, AND and OR map to their stereo group types; any other value, including null,
            // gives STGRP_NONE.
            atom.setStereoGroupType(type == AtomPropertyType.EnhancedStereo.ABS ? StereoConstants.STGRP_ABS
                    : type == AtomPropertyType.EnhancedStereo.AND ? StereoConstants.STGRP_AND
                    : type == AtomPropertyType.EnhancedStereo.OR ? StereoConstants.STGRP_OR : StereoConstants.STGRP_NONE);
            atom.setStereoGroupNumber(group);
        }

        @Override
        public void setReactionStereo(ReactionStereo stereo) {
            // INVERSION is stored as 1 and every other value as 2.
            atom.setReactionStereo(stereo == ReactionStereo.INVERSION ? 1 : 2);
        }
    }

    static final class BondB implements BondBuilder<MolBond>, GraphicalBondBuilder {
        private final Molecule mol;
        private final MolBond bond;

        BondB(Molecule mol, MolAtom a1, MolAtom a2) {
            this.mol = mol;
            // The bond starts single, so a builder whose setType is never called adds a single
            // bond.
            bond = new MolBond(a1, a2, MolBond.SINGLE);
        }

        @Override
        public MolBond add() {
            mol.add(bond);
            return bond;
        }

        @Override
        public void setType(BondType type) {
            bond.setType(type.getIntValue());
        }

        @Override
        public void setStereo(StereoType stereo) {
            // The mask limits the change to the first stereo bits, leaving cis/trans and other
            // flags as they are.
            bond.setFlags(stereo.getFlag(), StereoConstants.STEREO1_MASK);
        }

        @Override
        public void setDoubleBondStereo(BondPropertyType.DoubleBondStereo stereo) {
            bond.setFlags(stereo.getIntValue(), StereoConstants.CTUMASK);
        }

        @Override
        public void setReactingCenter(BondPropertyType.ReactingCenter center) {
            bond.putProperty("reactingCenter", center);
        }

        @Override
        public void setTopology(BondPropertyType.Topology topology) {
            // Both topology bits are masked, so setting one clears the other.
            bond.setFlags(topology == BondPropertyType.Topology.RING ? MolBond.TOPOLOGY_RING : MolBond.TOPOLOGY_CHAIN,
                    MolBond.TOPOLOGY_RING | MolBond.TOPOLOGY_CHAIN);
        }

        @Override
        public void setStereoSearch() {
            bond.putProperty("stereoSearch", Boolean.TRUE);
        }

        /** Bond colors are not held by the model. */
        @Override
        public void setColor(Color color) {
        }

        /** Bond widths are not held by the model. */
        @Override
        public void setThickness(double thickness) {
        }

        @Override
        public void setDisplayMode(DisplayMode mode) {
            // Any mode other than BOLD or HASHED clears both display flags.
            bond.setFlags(mode == DisplayMode.BOLD ? MolBond.BOLD : mode == DisplayMode.HASHED ? MolBond.HASHED : 0,
                    MolBond.BOLD | MolBond.HASHED);
        }
    }

    static final class SgroupB implements SgroupBuilder<MolAtom, MolBond> {
        private final MolBuilder owner;
        private final Sgroup sgroup;

        SgroupB(MolBuilder owner, SgroupType type) {
            this.owner = owner;
            // The group has no molecule until add attaches it to the owner's molecule; a superatom
            // made here is not queued for contraction.
            switch (type) {
                case MULTICENTER:
                    sgroup = new MulticenterSgroup(null);
                    break;
                case SUPERATOM:
                    sgroup = new SuperatomSgroup(null);
                    break;
                case SRU:
                    sgroup = new RepeatingUnitSgroup(null);
                    break;
                default:
                    sgroup = new Sgroup(null, type.getIntValue());
            }
        }

        @Override
        public void add() {
            // Atoms may be added before or after this call, since the group object itself is
            // handed to the molecule.
            owner.mol.addSgroup(sgroup);
        }

        @Override
        public void addAtom(MolAtom atom) {
            // An abbreviation's superatom is replaced by all atoms of its group, so the new group
            // spans the expanded fragment.
            if (atom instanceof SgroupAtom) {
                for (MolAtom a : ((SgroupAtom) atom).getSgroup().getAtomArray()) {
                    sgroup.addAtom(a);
                }
            } else {
                sgroup.addAtom(atom);
            }
        }

        @Override
        public void setSubscript(String subscript) {
            sgroup.setSubscript(subscript);
        }

        @Override
        public MolAtom setCentralAtom(MolAtom atom) {
            // Valid only for a builder of type MULTICENTER; other types fail the cast.
            MulticenterSgroup mc = (MulticenterSgroup) sgroup;
            // With a null argument a new multicenter atom is created as the center.
            MolAtom central = atom != null ? atom : new MolAtom(MolAtom.MULTICENTER);
            mc.setCentralAtom(central);
            // Recalculation follows setCentralAtom so the center is computed from the group's
            // current atoms.
            mc.recalcCentralAtom();
            // The central atom is always added to the owner's molecule, whether it was passed in
            // or created here.
            owner.mol.add(central);
            return central;
        }

        @Override
        public AttachedDataBuilder<MolAtom> createAttachedDataBuilder() {
            return new DataB(owner.mol, sgroup);
        }
    }

    /** Attached data: a data S-group (the model holds no tag, query operator or place of it). */
    static final class DataB implements AttachedDataBuilder<MolAtom> {
        private final Molecule mol;
        private final DataSgroup data = new DataSgroup(null);

        /**
         * The parent is null for data created directly by MolBuilder and the enclosing group for
         * data created by SgroupB.
         */
        DataB(Molecule mol, Sgroup parent) {
            this.mol = mol;
            data.setParentSgroup(parent);
        }

    @Override
        public void add() {
            // The data group joins the molecule only on add; atoms may be added before or after.
            mol.addSgroup(data);
        }

        @Override
        public void addAtom(MolAtom atom) {
            data.addAtom(atom);
        }

        @Override
        public void setName(String name) {
            data.setFieldName(name);
        }

        @Override
        public void setTag(char tag) {
        }

        @Override
        public void setValue(String value) {
            data.setData(value);
        }

        @Override
        public void setContext(ContextType context) {
            // Any context other than ATOM, including null, marks the data as detached.
            data.setDataDetached(context != ContextType.ATOM);
        }

        @Override
        public void setCoordinates(double x, double y) {
        }

        @Override
        public void setQueryOperator(OperatorType operator) {
        }
    }
}
