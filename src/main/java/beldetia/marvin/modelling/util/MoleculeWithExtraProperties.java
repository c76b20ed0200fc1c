/*
 * Builds a Molecule subclass whose content is copied from another Molecule or parsed from text,
 * and hands out clones of itself. Both constructors fill this instance through
 * MolImporter.importMol; toString writes the structure as MRV text between brace lines.
 */
package beldetia.marvin.modelling.util;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.util.StringTokenizer;

/**
 * This class is an encapsulated representation of a Molecule.
 */
public class MoleculeWithExtraProperties extends Molecule implements MoleculeEncapsulator {

    public static final String ENCAPSULATOR = "MoleculeEncapsulator";
    private final String encapsulatorName = this.getClass().getName();

    /**
     * Constructor.
     *
     * @param   m     A Molecule.
     */
    public MoleculeWithExtraProperties(final Molecule m){

	Molecule mol = m.cloneMolecule();
        try {

            // Serializing a clone to MRV and importing the text into this copies the structure
            // from m; a format error is only printed, so construction still completes.
            MolImporter.importMol(mol.toFormat("mrv"), this);

        } catch (MolFormatException ex) {
            ex.printStackTrace();
        }
    }

    public MoleculeWithExtraProperties(final String s){



	StringTokenizer st= new StringTokenizer(s, "\n");

	// The input is split on newlines, and StringConversionUtility.getStringBlock selects the text
	// that is imported.
	String data = StringConversionUtility.getStringBlock(st);
        try {
            MolImporter.importMol(data, this);
        } catch (MolFormatException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A string representation of the {@code MoleculeWithExtraProperties}.
     *
     * @return  A string representation of the {@code MoleculeWithExtraProperties}.
     */
    public String toString() {

	String output = "{\n";
	output += this.toFormat("mrv");
	output += "\n}";
	return output;

    }

    public Molecule getMoleculeWithExtraProperties() {

        // Returns the result of cloneMolecule rather than this; getMolecule below does the same.
        final Molecule mol = this.cloneMolecule();
        return mol;

    }

    public Molecule getMolecule() {

        final Molecule mol = this.cloneMolecule();
        return mol;
    }

    public void setProperty(String key, Object o){

    }
}
