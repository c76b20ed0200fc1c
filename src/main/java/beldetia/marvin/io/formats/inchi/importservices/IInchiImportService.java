/*
 * One interchangeable way to turn InchiImportData into a molecule; an InchiServiceException tells
 * the caller to try another service.
 */
package beldetia.marvin.io.formats.inchi.importservices;

import beldetia.marvin.io.formats.inchi.InchiImportData;
import beldetia.struc.Molecule;

import java.io.IOException;

public interface IInchiImportService {

    Molecule readMol(final InchiImportData inchiImportData) throws IOException, InchiServiceException;

}
