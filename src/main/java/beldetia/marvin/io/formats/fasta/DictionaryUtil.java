/*
 * Fills a DefaultDictionary with superatom groups built from abbreviation strings, one entry per
 * string, keyed by the group's subscript. Each string is imported as an abbreviated group, and its
 * first Sgroup is contracted, optionally given leaving groups, and marked two-dimensional before
 * it is stored.
 */
package beldetia.marvin.io.formats.fasta;

import beldetia.core.switcher.FeatureSwitcher;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.BondType;
import beldetia.struc.DefaultDictionary;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;

/**
 * Utility class for {@code DefaultDictionary}
 */
public class DictionaryUtil {

    /**
     * Strings are handled in order, so the first one that fails to import stops the loop and
     * leaves the earlier entries already stored.
     */
    public static void readTo2DMolecule(String[] abbrevs, DefaultDictionary dict) {
        for (String abbrev : abbrevs) {
            readTo2DMolecule(abbrev, dict);
        }
    }

    public static void readTo2DMolecule(String abbrev, DefaultDictionary dict) {
        try {
            Molecule residue = MolImporter.importMol(abbrev, "abbrevgroup");
            // Only the first Sgroup of the imported residue is used, and it is contracted before
            // any leaving groups are set on it.
            SuperatomSgroup group = (SuperatomSgroup) residue.getSgroup(0);
            group.contract(0);
            addLeavingGroups((SuperatomSgroup) residue.getSgroup(0));
            residue.setDim(2);
            dict.put(residue.getSgroup(0).getSubscript(), (SuperatomSgroup) residue.getSgroup(0));
        } catch (MolFormatException e) {
            throw new IllegalArgumentException("Can't fill dictionary from input " + abbrev, e);
        }
    }

    /**
     * Does nothing unless the leaving-group feature switch is on. The implicit hydrogen count can
     * only be set after the preceding call has given attachment point 2 a leaving group.
     */
    public static void addLeavingGroups(SuperatomSgroup group) {
        if (FeatureSwitcher.isLeavingGroupAllowed) {
            SuperatomSgroupUtil.setLeavingGroup(group, 1, 1, null, BondType.SINGLE);
            SuperatomSgroupUtil.setLeavingGroup(group, 2, 8, null, BondType.SINGLE);
            group.getAttachmentPoint(2).getLeavingGroupAtom().setImplicitHcount(1);
        }
    }
}
