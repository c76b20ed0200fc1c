/*
 * Holds one double bond's cis/trans descriptor together with the positions of the bond and its two
 * atoms in the molecule, for JSON output and for reading back.
 */
package com.beldetia.webservices.core.response;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Class reppresents the a double bounds stereo chemical info
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DoubleBondStereoInfo {
    /**
     * Fields stay at 0 and null when the no-argument constructor is used during deserialization.
     */
    private int atom1Index = 0;
    private int atom2Index = 0;

    private int bondIndex = 0;

    private DoubleBondStereoEnum cistrans = null;

    public DoubleBondStereoInfo() {
    }

    /**
     * Indices are looked up in parent once here, so later edits to the molecule do not update
     * them; parent should be the molecule that holds bond.
     */
    public DoubleBondStereoInfo(MolBond bond, Molecule parent, DoubleBondStereoEnum doubleBondStereo) {
        this.atom1Index = parent.indexOf(bond.getAtom1());
        this.atom2Index = parent.indexOf(bond.getAtom2());
        this.bondIndex = parent.indexOf(bond);
        this.cistrans = doubleBondStereo;
    }

    // getters and setters
    public int getAtom1Index() {
        return atom1Index;
    }

    public void setAtom1Index(int atom1Index) {
        this.atom1Index = atom1Index;
    }

    public int getAtom2Index() {
        return atom2Index;
    }

    public void setAtom2Index(int atom2Index) {
        this.atom2Index = atom2Index;
    }

    public int getBondIndex() {
        return bondIndex;
    }

    public void setBondIndex(int bondIndex) {
        this.bondIndex = bondIndex;
    }

    public DoubleBondStereoEnum getCistrans() {
        return cistrans;
    }

    public void setCistrans(DoubleBondStereoEnum cistrans) {
        this.cistrans = cistrans;
    }

}
