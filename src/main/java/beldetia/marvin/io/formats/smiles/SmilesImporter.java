package beldetia.marvin.io.formats.smiles;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

/**
 * Imports a SMILES string to a molecule.
 */
@Format(name = "smiles")
public class SmilesImporter extends AbstractTextImporter implements ImportOptions, TextImporter<Molecule> {
}
