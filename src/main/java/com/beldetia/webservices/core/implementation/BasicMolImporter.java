/*
 * Wraps the library importer and returns null on any exception, so that a chain of importers can
 * try the next one.
 */
package com.beldetia.webservices.core.implementation;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

public class BasicMolImporter implements MoleculeImporter {

    @Override
    public Molecule importMol(String source, String opts)  {
        try {
            return MolImporter.importMol(source,opts);
        } catch (Exception e) {
            return null;
        }
    }
    
}
