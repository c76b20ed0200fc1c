/*
 * Tries each importer in list order and returns the first non-null molecule.
 */
package com.beldetia.webservices.core.implementation;

import beldetia.formats.MolFormatException;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.List;

public class MoleculeImporterServiceChain {

    private List<MoleculeImporter> chain;

    public MoleculeImporterServiceChain(List<MoleculeImporter> moleculeImporters) {
        // A null list becomes empty, so every import then fails with MolFormatException.
        this.chain = moleculeImporters == null ? Collections.emptyList() : Collections.unmodifiableList(moleculeImporters);
    }

    public Molecule importMol(String source, String opts) throws MolFormatException {
        for (MoleculeImporter reader :chain) {
            Molecule result = reader.importMol(source, opts);
            if (result != null) {
                return result;
            }
        }
        // Reached when the list is empty or every importer returned null.
        throw new MolFormatException("Molecule format is not recognizable");
    };

}
