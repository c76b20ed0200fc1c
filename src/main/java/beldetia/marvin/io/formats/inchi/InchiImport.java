/*
 * Reads InChI records from a line stream and turns each one into a molecule. initMolImport
 * supplies the stream, and setOptions supplies the option string that travels with every record.
 * readMol calls readInput to collect one InChI line plus an optional AuxInfo line. It hands that
 * record to InchiImportServices for conversion, then moves the result into the caller's molecule.
 */
package beldetia.marvin.io.formats.inchi;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.inchi.importservices.InchiImportServices;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MolBondUtil;
import beldetia.struc.Molecule;

import java.io.IOException;

public class InchiImport extends MolImportModule {

    private MolInputStream istream;
    private String optC;


    public void setOptions(String opts) {
        // A null option string becomes empty.
        optC = opts == null ? "" : opts;
    }


    public void initMolImport(MolInputStream mis) {
        istream = mis;
    }


    private InchiImportData readInput() throws IOException {
        StringBuilder input = new StringBuilder();
        String line;
        // The first line must be the InChI itself. The following lines are read
        // until the next InChI line, which is put back for the next record.
        // An AuxInfo line is kept, other lines are skipped.
        if ((line = istream.readLine()) == null) {
            // End of stream before any record gives null, which readMol reports as false.
            return null;
        }
        if (line.startsWith("InChI=")) {
            input.append(line);
        } else {
            throw new MolFormatException("InChI string not starting with \"InChI=\"");
        }
        String auxInfo = null;
        int linebreaksRemoved = 0;
        while ((line = istream.readLine()) != null) {
            if(line.startsWith("InChI=")){
                // The line is pushed back so the next readMol call starts its record with this
                // InChI.
                istream.putBackLine();
                break;
            }
            if (line.startsWith("AuxInfo=")) {
                // If a record has several AuxInfo lines, the last one wins.
                auxInfo = line;
                continue;
            }
            // Only lines that are neither InChI nor AuxInfo are counted, so up to 10 such lines
            // pass and the 11th in one record throws.
            ++ linebreaksRemoved;
            // allow some extra lines after the InChI, but not endlessly.
            if (linebreaksRemoved > 10) {
                throw new MolFormatException("Data stops to be in InChI format");
            }
        }
        return new InchiImportData(input.toString(), auxInfo, optC);
    }


    public boolean readMol(Molecule mol) throws IOException {
        InchiImportData importData = readInput();
        if (importData == null) {
            return false;
        }
        if (importData.getAuxInfo() == null) {
            // Without AuxInfo the target is marked 0D, which later enables the small-ring
            // double-bond stereo step unless copy changes the dimension.
            mol.setDim(0);
        }
        Molecule tempMol = InchiImportServices.importMol(importData);
        if (tempMol != null) {
            copy(tempMol, mol);
            if (mol.getDim() == 0) {
                MolBondUtil.setSmallRingDoubleBondStereos(mol);
            }
            return true;
        }
        // A null result from the import services yields false, just as end of input does.
        return false;
    }


    /**
     * Adds the source's own atom and bond objects to the target after matching its dimension, then
     * carries over the absolute-stereo flag.
     */
    private void copy(Molecule from, Molecule to) {
        if (from.getDim() != to.getDim()) {
            to.setDim(from.getDim());
        }
        for (MolAtom molAtom : from.getAtomArray()) {
            to.add(molAtom);
        }
        for (MolBond molBond : from.getBondArray()) {
            to.add(molBond);
        }
        to.setAbsStereo(from.isAbsStereo());
    }


    public Molecule createMol() {
        return new Molecule();
    }

}
