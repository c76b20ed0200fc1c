/*
 * Builds one molecule through a MoleculeBuilder from a sketch tree node, reading its children and
 * using each child's index in the node as the shared key in every map passed between steps.
 * readMol first runs the SkcParserUtil marking calls on the node. It then reads leaf atoms,
 * abbreviations, bonds, multicenters, nested molecules (by recursion), sgroups and data sgroups,
 * and finally sets R-group attachment points and ligand order. Bonds and sgroups depend on the
 * atom maps built before them, so the step order matters. The result maps each child index to the
 * atoms built from that child.
 */
package beldetia.marvin.io.formats.skc.skcimport;

import beldetia.core.builders.MoleculeBuilder;
import beldetia.core.builders.StructureBuilderFactory;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.skc.utils.SkcTreeNode;
import beldetia.struc.BondType;
import beldetia.util.ConversionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Create molecule structure data from sketch object syntax tree.
 */
public class SkcMoleculeParser<A, B> {

    private static final Logger LOGGER = Logger.getLogger(SkcMoleculeParser.class.getName());

    /**
     * Root node read by parse(); nested molecule nodes are passed to readMol directly instead.
     */
    private final transient SkcTreeNode mol;

    private final transient MoleculeBuilder<A, B> molBuilder;

    private final transient StructureBuilderFactory<A, B> factory;

    public SkcMoleculeParser(SkcTreeNode molNode, MoleculeBuilder<A, B> builder,
            StructureBuilderFactory<A, B> structFactory) {
        mol = molNode;
        molBuilder = builder;
        factory = structFactory;
        // The level check avoids building the message string when FINE logging is off.
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.fine("SkcMoleculeParser created with object " + molNode);
        }
    }

    /**
     * Recursive parsing method.
     */
    private Map<Integer, Collection<A>> readMol(SkcTreeNode currentMol,
            MoleculeBuilder<A, B> builder) throws MolFormatException {
        LOGGER.fine("Molecule reading started.");

        SkcParserUtil.markSimpleMultiCenters(currentMol);
        LOGGER.fine("Simple multicenters marked.");

        SkcParserUtil.markLinkNodes(currentMol);
        LOGGER.fine("Link nodes marked.");

        SkcParserUtil.markAttachedDataForSgroups(currentMol);
        LOGGER.fine("DataSgroups marked.");

        SkcParserUtil.markEnchancedStereo(currentMol);
        LOGGER.fine("Enhanced stereo marked on atoms.");
        SkcParserUtil.markLeavingGroups(currentMol);
        LOGGER.fine("Leaving groups marked.");

        // Atoms are always initialized first
        Map<Integer, A> atoms = readAtoms(currentMol, builder);
        LOGGER.fine("Atoms read.");

        // Abbreviations are type 33 children that have children of their own, so they never
        // overlap the leaf atoms read above.
        Map<Integer, A> abbrevs = readAbbreviations(currentMol, builder);
        LOGGER.fine("Abbreviations read.");

        // Bonds may link abbrevs
        Map<Integer, B> bonds = readBonds(currentMol, atoms, abbrevs, builder);
        LOGGER.fine("Bonds read.");

        // Runs after bonds and receives both the atom and abbreviation maps, since a multicenter
        // may refer to either.
        readSimpleMultiCenter(currentMol, builder, atoms, abbrevs);
        // Each nested molecule is read by a recursive readMol call on the same builder, before
        // this level's sgroups so they can refer to it.
        Map<Integer, Collection<A>> mols = readSubMolecules(currentMol, builder);
        LOGGER.fine("Submolecules read.");

        // From here on, atoms also holds the abbreviations, so sgroups, data sgroups, attachment
        // points, ligand ordering and the result all see both kinds; readBonds was given them as
        // separate maps.
        atoms.putAll(abbrevs); // Needed by sgroups
        readSgroups(currentMol, atoms, bonds, mols, builder);
        LOGGER.fine("Sgroups read.");

        // applies only atoms
        readDataSgroups(currentMol, atoms, builder);
        LOGGER.fine("DataSgroups read.");

        parseRgroupAttachmentPoints(currentMol, atoms);
        LOGGER.fine("R-group attachment points are parsed");
        fixRAtoms(currentMol, atoms);
        LOGGER.fine("R-atoms ligand order is arranged");

        Map<Integer, Collection<A>> result = transform(atoms);
        LOGGER.fine("The atom coordinates have been transformed");

        // Keys cannot clash with the atom keys, because a child index belongs to exactly one child
        // and nested molecules are of a different node type.
        result.putAll(mols);
        LOGGER.fine("Molecule reading finished.");
        return result;
    }

  /**
   * Passes attachment orders to the builder unchanged when every order from 1 to the highest holds
   * exactly one atom, and otherwise renumbers them consecutively, e.g. lists [], [a, b], [c]
   * become a→1, b→2, c→3.
   */
  private void parseRgroupAttachmentPoints(SkcTreeNode currentMol, Map<Integer, A> atoms) {
    List<A>[] indicesAndOrders = collectRelatedAttachInfos(currentMol, atoms);
    boolean needsRearranging = false;

    // When no child carries property 53 the array has length 1, so this is 0 and nothing is added.
    int maxAttachmentPointOrder = indicesAndOrders.length-1;
    if (maxAttachmentPointOrder > 0) {

      // This structure has at least one r-group attachment point, we have to check
      // if the order of the attachment points are correct
      for (int order = 1; order <= maxAttachmentPointOrder; order++) {
        List<A> element = indicesAndOrders[order];
        if ((element == null) || (element.size() != 1)) {
          needsRearranging = true;
          break;
        }
      }

      if (needsRearranging) {
        // Reassign the attachment points with consecutive orders.
        int order = 1;
        for (int i = 1; i <= maxAttachmentPointOrder; i++) {
          for (int j = 0; j < indicesAndOrders[i].size(); j++) {
            A atom = indicesAndOrders[i].get(j);
            molBuilder.addRgroupAttachmentPoint(atom, order, BondType.SINGLE);
            order++;
          }
        }

      } else {
        for (int order = 1; order <= maxAttachmentPointOrder; order++) {
          A atom = indicesAndOrders[order].get(0);
          molBuilder.addRgroupAttachmentPoint(atom, order, BondType.SINGLE);
        }
      }
    }
  }

  /**
   *
   * @param currentMol  the node which contains all the information on one molecule
   * @param atoms the atoms of the molecule by child node index
   * @return it returns an array whose entries are a list. Entries represent
   * the attach order of the atoms (those atoms which represent an r-atom).
   * The attachment point may be relates to more r-atoms.
   */
  private List<A>[] collectRelatedAttachInfos(SkcTreeNode currentMol, Map<Integer, A> atoms) {
    // First pass only finds the highest order, so the array can be sized before it is filled.
    int maxAttachmentPointOrder = 0;
    for (int i = 0; i < currentMol.getChildCount(); i++) {
      SkcTreeNode child = currentMol.getChild(i);
      if (child.getType() == 33 && child.hasProperty(53)) {
        byte[] values = child.getProperty(53);
        int order = ConversionUtil.joinToInt(values);
        if (order > maxAttachmentPointOrder) {
          maxAttachmentPointOrder = order;
        }
      }
    }

    // Slot 0 collects atoms whose order is 0 and is never read by the caller, whose loops start at
    // 1.
    List<A>[] result = new ArrayList[maxAttachmentPointOrder + 1];
    for (int i = 0; i < result.length; i++) {
      result[i] = new ArrayList<>();
    }

    int objectCount = 0;
    for (int i = 0; i < currentMol.getChildCount(); i++) {
      SkcTreeNode child = currentMol.getChild(i);
      if (child.getType() == 33 && child.hasProperty(53)) {
        byte[] values = child.getProperty(53);
        int order = ConversionUtil.joinToInt(values);
        // Example: a child with order 3 lands in lists 1 and 2, so list 1 then holds two atoms
        // whenever another child also has order 1, which forces renumbering.
        if (order==3) { // order 3 stands for both attachment points 1 and 2
          result[1].add(atoms.get(objectCount));
          result[2].add(atoms.get(objectCount));
        } else {
          result[order].add(atoms.get(objectCount));
        }
      }
      // Advances for every child, not only atoms, so it matches the child-index keys of atoms.
      objectCount++;
    }
    return result;
  }


  /**
   * For each type 33 child whose property 23 joins, from its first two bytes, to 275, fixes the
   * order of that atom's two ligands.
   */
  private void fixRAtoms(SkcTreeNode currentMol, Map<Integer, A> atoms) {

    for (int i = 0; i < currentMol.getChildCount(); i++) {
      SkcTreeNode child = currentMol.getChild(i);
      if (child.getType() == 33) {
        if (child.hasProperty(23)) {
          byte[] atNoBytes = child.getProperty(23);
          int atNo = ConversionUtil.joinToInt(new byte[]{atNoBytes[0], atNoBytes[1]});
          if (atNo == 275) {
            arrangeLigands(child, atoms.get(i), currentMol, atoms);
          }
        }
      }
    }
  }

  /**
   * Property 60 is used only when its first byte is 2, followed by two 2-byte bond child indices;
   * property 258 swaps which ligand gets order 1.
   */
  private void arrangeLigands(SkcTreeNode atomNode, A atom, SkcTreeNode currentMol, Map<Integer, A> atoms) {
    byte[] data = atomNode.getProperty(60);
    if (data != null && data[0] == 2) {
      int bond1 = ConversionUtil.joinToInt(new byte[]{data[1], data[2]});
      int bond2 = ConversionUtil.joinToInt(new byte[]{data[3], data[4]});
      A ligand1 = getOtherAtom(bond1, atom, currentMol, atoms);
      A ligand2 = getOtherAtom(bond2, atom, currentMol, atoms);

      if (atomNode.hasProperty(258)) {
        molBuilder.setLigandOrder(atom, 1, ligand2);
        molBuilder.setLigandOrder(atom, 2, ligand1);
      } else {
        molBuilder.setLigandOrder(atom, 1, ligand1);
        molBuilder.setLigandOrder(atom, 2, ligand2);
      }
    }
  }

  /**
   * Takes a child index, requires that child to be of type 32, and returns the atom at the end of
   * that bond that is not the given atom; any other index throws.
   */
  private A getOtherAtom(int bondIndex, A atom, SkcTreeNode currentMol, Map<Integer, A> atoms) {
    int currentChild = 0;
    for (SkcTreeNode child : currentMol.getChildren()) {
      if (bondIndex == currentChild && child.getType() == 32) {
        byte[] headAtomByte = child.getProperty(39);
        // Property 39 holds two 2-byte child indices, bytes 0 to 1 and 2 to 3, used as keys into
        // atoms.
        int headAtom1 = ConversionUtil.joinToInt(headAtomByte, 0,2);
        int headAtom2 = ConversionUtil.joinToInt(headAtomByte, 2,4);

        return atoms.get(headAtom1).equals(atom) ? atoms.get(headAtom2) : atoms.get(headAtom1);
      }
      currentChild++;
    }
    throw new IllegalStateException("The sketch file is inconsistent");
  }


  /**
   * Creates and runs one SkcSimpleMultiCenterParser for each child index; index always equals i,
   * and the parser receives the whole node rather than the child.
   */
  private void readSimpleMultiCenter(SkcTreeNode currentMol, MoleculeBuilder<A, B> builder, Map<Integer, A> atoms, Map<Integer, A> abbrevs) {
    List<SkcTreeNode> children = currentMol.getChildren();
    int index = 0;
    for (int i = 0; i < children.size(); i++) {
      SkcSimpleMultiCenterParser<A, B> parser = new SkcSimpleMultiCenterParser <>(
      currentMol, builder, index, atoms, abbrevs);
      parser.parse();
      index++;
    }
  }


    /**
     * Only type 35 children without property 9007 are parsed here, after atoms already includes
     * the abbreviations.
     */
    private void readDataSgroups(SkcTreeNode currentMol, Map<Integer, A> atoms, MoleculeBuilder<A, B> builder) {
        List<SkcTreeNode> children = currentMol.getChildren();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode dataSgroup = children.get(i);
            // Attached data is processed as part of the sgroups
            if (dataSgroup.getType() == 35 &&
                    !dataSgroup.hasProperty(9007)) {
                SkcAttachedDataParser<A, B> parser =
                        new SkcAttachedDataParser<>(builder, atoms, dataSgroup);
                parser.parse();
            }
        }
    }


    /**
     * Transformes atom map into a map of single atoms
     */
    private Map<Integer, Collection<A>> transform(Map<Integer, A> atomMap) {
        Map<Integer, Collection<A>> result = new HashMap<>();
        for (Map.Entry<Integer, A> entry : atomMap.entrySet()) {
            Set<A> value = new HashSet<>();
            value.add(entry.getValue());
            result.put(entry.getKey(), value);
        }
        return result;
    }


    /**
     * Same type and markers as readAtoms but with child count nonzero; a null from the super atom
     * parser leaves that index out of the map.
     */
    private Map<Integer, A> readAbbreviations(SkcTreeNode mol,
            MoleculeBuilder<A, B> builder) throws MolFormatException {
        List<SkcTreeNode> children = mol.getChildren();
        Map<Integer, A> result = new HashMap<>();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode atom = children.get(i);
            if (!atom.hasProperty(9000) && atom.getType() == 33 &&
                    atom.getChildCount() != 0 && !atom.hasProperty(9014)) {
                SkcSuperAtomParser<A, B> abbrevAtomParser =
                        new SkcSuperAtomParser<>(atom, builder, factory, i);
                A abbreviation = abbrevAtomParser.parse();
                if (abbreviation != null) {
                  result.put(i, abbreviation);
                }
                LOGGER.finer(i + "th abbreviation parsed.");
            }
        }
        return result;
    }

    /**
     * Only type 34 children without property 61 or 9014 are parsed, and only if the type joined
     * from property 54 is accepted by isValidSgroupType; others are skipped silently.
     */
    private void readSgroups(SkcTreeNode mol, Map<Integer, A> atoms,
            Map<Integer, B> bonds, Map<Integer, Collection<A>> mols,
            MoleculeBuilder<A, B> builder)
            throws MolFormatException {
        List<SkcTreeNode> children = mol.getChildren();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode sgroup = children.get(i);
            if ((sgroup.getType() == 34)
                    && ((!sgroup.hasProperty(61))
                    && (!sgroup.hasProperty(9014)))) {
                byte[] prop = sgroup.getProperty(54);
                int type = ConversionUtil.joinToInt(prop);
                if (Constants.SgroupTypes.isValidSgroupType(type)) {
                  SkcSgroupParser<A, B> sgparser =
                  new SkcSgroupParser<>(sgroup, builder, atoms, bonds, mols);
                  sgparser.parse();
                }
            }
        }

    }

    /**
     * Type 12 and type 10 children are read recursively; all atoms of a nested molecule, including
     * its own nested ones, are merged into one set under that child's index.
     */
    private Map<Integer, Collection<A>> readSubMolecules(SkcTreeNode mol, MoleculeBuilder<A, B> builder) throws MolFormatException {
        List<SkcTreeNode> children = mol.getChildren();
        Map<Integer, Collection<A>> result = new HashMap<>();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode smol = children.get(i);
            if (smol.getType() == 12 || smol.getType() == 10) {
                Map<Integer, Collection<A>> mols = readMol(smol, builder);
                Set<A> resultSet = new HashSet<>();
                for (Map.Entry<Integer, Collection<A>> entry : mols.entrySet()) {
                    resultSet.addAll(entry.getValue());
                }
                result.put(i, resultSet);
            }
        }
        return result;
    }

    /**
     * Reads type 32 children not marked with property 9000; a bond whose parser throws is logged
     * and left out, so later steps see no entry for its index.
     */
    private Map<Integer, B> readBonds(SkcTreeNode mol, Map<Integer, A> atoms, Map<Integer, A> abbrevs, MoleculeBuilder<A, B> builder) {
        List<SkcTreeNode> children = mol.getChildren();
        Map<Integer, B> result = new HashMap<>();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode bond = children.get(i);
            if (bond.getType() == 32 && (!bond.hasProperty(9000))) {
                SkcBondParser<A, B> bondParser = new SkcBondParser<>(bond, builder, atoms, abbrevs);
                try {
                    B parsedBond = bondParser.parse();
                    result.put(i, parsedBond);
                } catch (Exception e) {
                    LOGGER.throwing("SkcMoleculeParser", "readBonds", e);
                }
                LOGGER.finer(i + "th bond parsed.");
            }
        }
        return result;
    }

    /**
     * Atoms have to be prevailed first in recursive strcture beacuse of bond
     * parsing refers to atom indices
     */
    private Map<Integer, A> readAtoms(SkcTreeNode mol, MoleculeBuilder<A, B> builder) {
        List<SkcTreeNode> children = mol.getChildren();
        Map<Integer, A> result = new HashMap<>();
        for (int i = 0; i < children.size(); i++) {
            SkcTreeNode atom = children.get(i);
            if (atom.getType() == 33 &&
                    atom.getChildCount() == 0 && !atom.hasProperty(9000) &&
                    !atom.hasProperty(9014)) {

                // Leaf atom --> single atom
                SkcAtomParser<A, B> atomParser = new SkcAtomParser<>(atom, builder);
                result.put(i, atomParser.parse());
                LOGGER.finer(i + "th atom parsed.");
            }
        }
        return result;
    }

    /**
     * Parses mol node and converts it to molecule. Returns a map whose key
     * refers to the child node index and whose value is the set of atoms of
     * that atom, abbreviation or submolecule.
     */
    public Map<Integer, Collection<A>> parse() throws MolFormatException {
        return readMol(mol, molBuilder);
    }

}
