/*
 * Registers, through the @Format annotation, a text importer under the format name "rna"; it adds
 * no members of its own.
 */
package beldetia.marvin.io.formats;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

@Format(name = "rna")
public class RnaImporter extends AbstractTextImporter implements
                ImportOptions, TextImporter<Molecule> {

}
