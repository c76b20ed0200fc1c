package beldetia.marvin.io.formats.peptide;

import beldetia.marvin.io.formats.dictionaries.AminoAcidDictionary;
import beldetia.marvin.io.formats.dictionaries.Dictionaries;
import beldetia.struc.BondType;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.AttachmentPoint;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class provides functionalities to retrieve sgroup superatom or non-superatom residues as they are represented in a predefined dictionary.
 *
 */
public final class ResidueRecognizer {

    public enum DictionaryName {
        AMINO_ACID,
        DNA,
        RNA;
    }

    private static final DictionaryName[] DICTIONARY_NAMES = DictionaryName.values();
    /**
     * Filled lazily by initDictionary, one slot per DictionaryName at its ordinal; a null slot
     * means that dictionary is not loaded yet.
     */
    private static DefaultDictionary[] dictionaries  = new DefaultDictionary[DICTIONARY_NAMES.length];


    //prevent instantiating
    private ResidueRecognizer() {
    }


    /**
     * Checks if the given residue represents a residue in the given dictionary.
     *
     * @param dictionaryName the name of the dictionary in which the checking is provided
     * @param residue the residue to be checked
     *
     * @return true if the residue is a residue on the dictionary
     */
    public static boolean contains(final DictionaryName dictionaryName, final SuperatomSgroup residue) {
        initDictionary(dictionaryName);
        return contains(dictionaries[dictionaryName.ordinal()], residue);
    }

    /**
     * Checks if the given residue represents a residue in the AminoAcids dictionary.
     *
     * @param residue the residue to be checked
     *
     * @return true if the residue is an amino acid
     */
    public static boolean isAminoAcid(final SuperatomSgroup residue) {
        return contains(DictionaryName.AMINO_ACID, residue);
    }

    /**
     * Checks if the given residue represents a residue in the DNA dictionary.
     *
     * @param residue the residue to be checked
     *
     * @return true if the residue is a DNA residue
     */
    public static boolean isDNA(final SuperatomSgroup residue) {
        return contains(DictionaryName.DNA, residue);
    }

    /**
     * Checks if the given residue represents a residue in the RNA dictionary.
     *
     * @param residue the residue to be checked
     *
     * @return true if the residue is an RNA residue
     */
    public static boolean isRNA(final SuperatomSgroup residue) {
        return contains(DictionaryName.RNA, residue);
    }

    /**
     * Return the dictionary that contains the residue passed as parameter, if there is any.
     * 
     * @param residue the residue to be checked
     *
     * @return the dictionary that contains the residue or null, if such dictionary does not exist
     */
    public static DefaultDictionary getContainingDictionary(final SuperatomSgroup residue) {
        // Dictionaries are tried in enum order (AMINO_ACID, DNA, RNA), so the first dictionary
        // that matches wins.
        for (int i = 0; i < dictionaries.length; ++i) {
            initDictionary(DICTIONARY_NAMES[i]);
            if (contains(dictionaries[i], residue)) {
                return dictionaries[i];
            }
        }        
        return null;
    }

    /**
     * Returns the residue (with the same chemical structure and leaving groups) in any predefined dictionary,
     * if the given residue is a superatom object that represents a residue.
     *
     * @param residue the residue to be checked
     * @return the matching residue in any dictionary, or null if no such residue exists in any dictionary
     */
    public static SuperatomSgroup getMatchingDictionaryResidue(final SuperatomSgroup residue) {
        String name = null;
        for (int i = 0; i < dictionaries.length; ++i) {
            initDictionary(DICTIONARY_NAMES[i]);
            if ((name = getNameInDictionary(dictionaries[i], residue)) != null) {
                return dictionaries[i].get(name);
            }
        }
        return null;
    }

    /**
     * Return the name of the residue in any predefined dictionary,
     * if the given residue is a superatom object that represents a residue.
     *
     * @param residue the residue which name is to be determined
     * @return the name which corresponds to the parameter residue in any dictionary, or null if no such name exists
     */
    public static String getNameInDictionary(final SuperatomSgroup residue) {
        String name = null;
        for (int i = 0; i < dictionaries.length; ++i) {
            initDictionary(DICTIONARY_NAMES[i]);
            if ((name = getNameInDictionary(dictionaries[i], residue)) != null) {
                return name;
            }
        }
        return null;
    }

    /**
     * Returns the name of the residue (with the same chemical structure and leaving groups) in the given dictionary,
     * if the given residue is a superatom object that represents a residue in this dictionary.
     *
     * @param dictionary the dictionary to be checked
     * @param residue the residue to be checked
     *
     * @return the name of the matching residue or null, if no such residue exists
     */
    public static String getNameInDictionary(final DefaultDictionary dictionary, final SuperatomSgroup residue) {
        return findMatchingStructureInDictionary(dictionary, residue, false);
    }

    /**
     * Checks if the given residue represents a residue in the given dictionary.
     *
     * @param dictionary the dictionary to be checked
     * @param residue the residue to be checked
     *
     * @return true if the residue is a residue on the dictionary
     */
    public static boolean contains(final DefaultDictionary dictionary, final SuperatomSgroup residue) {
        return getNameInDictionary(dictionary, residue) != null;
    }

    /**
     * For an amino acid, DNA or RNA residue (represented as a superatom)
     * completes the missing leaving groups and missing attachment points,
     * if the given residue is a valid residue according to any predefined dictionary.
     * The missing attachments and leaving groups will be as they appear in the predefined dictionary.
     *
     * @param residue the residue to be checked
     */
    public static void addMissingAttachments(final SuperatomSgroup residue) {
        // Stops at the first dictionary whose entry matched and was applied, so at most one
        // dictionary's attachments are added.
        for (int i = 0; i < dictionaries.length; ++i) {
            initDictionary(DICTIONARY_NAMES[i]);
            if (findMatchingStructureInDictionary(dictionaries[i], residue, true) != null) {
                break;
            }
        }
    }



    /**
     * Loads each dictionary at most once. The default branch gives an empty dictionary, which
     * matches nothing.
     */
    private static void initDictionary(final DictionaryName dictName) {
        if (dictionaries[dictName.ordinal()] == null) {
            switch (dictName) {
                case AMINO_ACID:
                    dictionaries[dictName.ordinal()] = Dictionaries.getAminoAcidDictionary(false);
                    break;
                case DNA:
                    dictionaries[dictName.ordinal()] = Dictionaries.getFastaDNADictionary();
                    break;
                case RNA:
                    dictionaries[dictName.ordinal()] = Dictionaries.getFastaRNADictionary();
                    break;
                default:
                    dictionaries[dictName.ordinal()] = new DefaultDictionary();
                    break;
            }
        }
    }


    /**
     * A new search is built on every call, so aromatizing its target for one dictionary never
     * carries over to the next. The amino acid dictionary is searched without aromatization. A
     * residue with an aromatic bond is only compared with its aromatic entries. Other dictionaries
     * aromatize both sides so that different bond notations of one ring compare equal.
     */
    private static String findMatchingStructureInDictionary(final DefaultDictionary dictionary,
                                                            final SuperatomSgroup residue,
                                                            final boolean setLeavingGroups) {
        final SubstructureSearch sss = initSubstructureSearch(residue);

        if (dictionary instanceof AminoAcidDictionary) {
            if (hasAromaticBond(residue)) {
                return search(((AminoAcidDictionary)dictionary).getAromaticAASgroups(), sss, residue, setLeavingGroups, false);
            } else {
                return search(dictionary, sss, residue, setLeavingGroups, false);
            }
        } else {
            return search(dictionary, sss, residue, setLeavingGroups, true);
        }
    }

    private static boolean hasAromaticBond(final SuperatomSgroup residue) {
        for (final MolBond bond : residue.getBondArray()) {
            if (bond.getType() == 4) {//aromatic bond
                return true;
            }
        }

        return false;
    }

    private static String search(final Map<String, SuperatomSgroup> dictionary,
                             final SubstructureSearch sss,
                             final SuperatomSgroup residue,
                             final boolean setLeavingGroups,
                             final boolean withAromatization) {
        // The target is aromatized once here, before the loop, and each query is aromatized inside
        // it, so both sides are compared in the same form.
        if (withAromatization) {
            sss.getTarget().aromatize();
        }
        for (final String dictResidueName : dictionary.keySet()) {
            final SuperatomSgroup dictResidue = dictionary.get(dictResidueName);
            // With equal atom counts, a substructure hit maps every residue atom, so the entry
            // matches the whole residue and not just a fragment of it.
            if (dictResidue.getAtomCount() == residue.getAtomCount()) {//no atom added
                final Molecule dictMol = createMoleculeFromSgroupGraph(dictResidue);
                if (withAromatization) {
                    dictMol.aromatize();
                }
                sss.setQuery(dictMol);
                // Only the first hit is examined; other mappings of a symmetric structure are not
                // tried.
                if (sss.hasNextHit()) {
                    int[] nextHit = sss.nextHit();
                    // A false result here leaves the residue unchanged, so the read-only leaving
                    // group check below can still accept the entry.
                    if (setLeavingGroups && checkAndSetLeavingGroups(residue, dictResidue, nextHit)) {
                        return dictResidueName;
                    }
                    if (areLeavingGroupsOK(residue, dictResidue, nextHit)) {
                        return dictResidueName;
                    }
                }
            }
        }
        return null;
    }

    private static SubstructureSearch initSubstructureSearch(final SuperatomSgroup residue) {
        // Charges, query properties and exact atom and bond types must agree. Implicit hydrogens
        // are ignored.
        final SssSearchOptions searchOpts = new SssSearchOptions.Builder()
                .chargeMatching(true)
                .queryPropertyMatching(true)
                .implicitHMatchingEnabled(false)
                .exactQueryAtomMatching(true)
                .exactQueryBondMatching(true)
                .build();
        final SubstructureSearch sss = new SubstructureSearch(searchOpts);
        final Molecule residueMol = createMoleculeFromSgroupGraph(residue);
        sss.setTarget(residueMol);
        return sss;
    }

    private static Molecule createMoleculeFromSgroupGraph(final SuperatomSgroup group) {
        final Molecule molecule = new Molecule();
        molecule.fuse(SuperatomSgroupUtil.getExactSgroupGraph(group).clone());
        return molecule;
    }

    private static boolean areLeavingGroupsOK(final SuperatomSgroup residue,
                                              final SuperatomSgroup dictResidue,
                                              final int[] atomMatch) {
        // A residue with no attachment points accepts any structural match.
        if (residue.getAttachmentPointCount() == 0) {//no attachment points defined in residue
            return true;
        }

        // Only dictionary attachments that carry a leaving group are compared. A residue
        // attachment that is absent or has no leaving group does not cause a rejection. atomMatch
        // is indexed by the dictionary atom's position in its sgroup.
        for (final AttachmentPoint attachment : dictResidue.getAttachmentPoints()) {
            if (attachment.hasLeavingGroup()) {
                final int attachAtomIndex = dictResidue.indexOf(attachment.getAtom());
                final MolAtom residueAtom = residue.getAtom(atomMatch[attachAtomIndex]);
                final AttachmentPoint residueAttachment = findAttachmentPoint(residue, residueAtom);
                if (residueAttachment != null && residueAttachment.hasLeavingGroup()) {
                    if (!isEqualLeavingGroups(attachment, residueAttachment)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Changes are only collected during the loop and are applied after every attachment has
     * passed. A false return therefore leaves the residue untouched.
     */
    private static boolean checkAndSetLeavingGroups(final SuperatomSgroup residue,
                                                    final SuperatomSgroup dictResidue,
                                                    final int[] atomMatch) {
        final List<AttachmentPoint> missingAttachments = new ArrayList<AttachmentPoint>();
        final List<MolAtom> atomsWithMissingAttachment = new ArrayList<MolAtom>();
        final List<AttachmentPoint> missingLeavingGroups = new ArrayList<AttachmentPoint>();
        final List<AttachmentPoint> attachmentsWithMissingLeavingGroup = new ArrayList<AttachmentPoint>();

        for (final AttachmentPoint attachment : dictResidue.getAttachmentPoints()) {
            final int attachAtomIndex = dictResidue.indexOf(attachment.getAtom());
            final MolAtom residueAtom = residue.getAtom(atomMatch[attachAtomIndex]);
            final AttachmentPoint residueAttachment = findAttachmentPoint(residue, residueAtom);

            if (residueAttachment == null) {
                // A missing attachment is added only if its order is still free in the residue.
                // Otherwise it is skipped without rejecting the match.
                if (!SuperatomSgroupUtil.isUsedOrder(residue, attachment.getOrder())) {
                    missingAttachments.add(attachment);
                    atomsWithMissingAttachment.add(residueAtom);
                }
            } else {
                // Attachment orders that differ at the same atom reject the entry.
                if (attachment.getOrder() != residueAttachment.getOrder()) {
                    return false;
                } else if (attachment.hasLeavingGroup()) {
                    if (residueAttachment.hasLeavingGroup()) {
                        if (!isEqualLeavingGroups(attachment, residueAttachment)) {
                            return false;
                        }
                    } else {
                        missingLeavingGroups.add(attachment);
                        attachmentsWithMissingLeavingGroup.add(residueAttachment);
                    }
                }
            }
        }

        // Attachment points are added before leaving groups are filled in. The new points receive
        // their own leaving groups inside addMissingAttachments.
        addMissingAttachments(residue, missingAttachments, atomsWithMissingAttachment);
        addMissingLeavingGroups(residue, missingLeavingGroups, attachmentsWithMissingLeavingGroup);

        return true;
    }

    private static void addMissingLeavingGroups(final SuperatomSgroup residue,
                                                final List<AttachmentPoint> missingLeavingGroups,
                                                final List<AttachmentPoint> attachmentsWithMissingLeavingGroup) {
        // The two lists run in parallel: index i of each refers to the same attachment.
        for (int i = 0; i < missingLeavingGroups.size(); ++i) {
            final AttachmentPoint attachment = missingLeavingGroups.get(i);
            final AttachmentPoint residueAttachment = attachmentsWithMissingLeavingGroup.get(i);
            residue.setLeavingGroup(residueAttachment.getOrder(), attachment.getLeavingGroupAtom().getAtno(), attachment.getLeavingGroupAlternativeName(), BondType.createBondType(attachment.getCrossingBondType()));
        }
    }

    private static void addMissingAttachments(final SuperatomSgroup residue,
                                              final List<AttachmentPoint> missingAttachments,
                                              final List<MolAtom> atomsWithMissingAttachment) {
        for (int i = 0; i < missingAttachments.size(); ++i) {
            final AttachmentPoint attachment = missingAttachments.get(i);
            // The leaving group is set on the order returned here, which is the order the residue
            // actually assigned.
            final int order = residue.addAttachmentPoint(atomsWithMissingAttachment.get(i), attachment.getOrder());
            if (attachment.hasLeavingGroup()) {
                residue.setLeavingGroup(order, attachment.getLeavingGroupAtom().getAtno(), attachment.getLeavingGroupAlternativeName(), BondType.createBondType(attachment.getCrossingBondType()));
            }
        }
    }

    private static AttachmentPoint findAttachmentPoint(final SuperatomSgroup group, final MolAtom attachmentAtom) {
        final List<Integer> orders = group.getAttachmentPointOrders(attachmentAtom);
        // Two or more attachment points on one atom throw an exception that reaches every public
        // lookup method.
        if (orders.size() > 1) {
            throw new UnsupportedOperationException("Residue checking with several attachments at one atom is not supported yet.");
        }
        return (orders.size() == 1 ? group.getAttachmentPoint(orders.get(0)) : null);
    }

    private static boolean isEqualLeavingGroups(final AttachmentPoint attachment1, final AttachmentPoint attachment2) {
        boolean leavingAtomsOK = (attachment1.getLeavingGroupAtom().getAtno() == attachment2.getLeavingGroupAtom().getAtno());

        // The actual bond's type is used when a bond exists; otherwise the stored crossing bond
        // type is used.
        final int bond1Type = (attachment1.getBond() == null ? attachment1.getCrossingBondType() : attachment1.getBond().getType());
        final int bond2Type = (attachment2.getBond() == null ? attachment2.getCrossingBondType() : attachment2.getBond().getType());
        return (leavingAtomsOK && bond1Type == bond2Type);
    }
}
