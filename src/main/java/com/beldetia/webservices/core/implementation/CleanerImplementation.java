/*
 * Imports a structure, cleans its coordinates with the requested dimension and options, and
 * returns the result as mrv text.
 */
package com.beldetia.webservices.core.implementation;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import com.beldetia.webservices.core.request.CleanRequest;

import java.io.IOException;

public class CleanerImplementation {
    
    private CleanerImplementation(){}
    
    public static String clean(CleanRequest cleanRequest) throws IOException {
        Molecule mol =  MolImporter.importMol(cleanRequest.getStructure());
        // A missing or empty fixed-atom list means a full clean; otherwise partialClean runs and
        // also receives that list.
        if (cleanRequest.getParameters().getFixed() == null || cleanRequest.getParameters().getFixed().length == 0) {
            Cleaner.clean(mol, cleanRequest.getParameters().getDim(), cleanRequest.getParameters().getOpts() );
        } else {
            Cleaner.partialClean(mol, cleanRequest.getParameters().getDim(),  cleanRequest.getParameters().getFixed(), cleanRequest.getParameters().getOpts() );
        }
        return MolExporter.exportToFormat(mol, "mrv:P");
    }
    

}
