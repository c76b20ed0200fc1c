/*
 * Plain data holder that pairs an atom's position in a molecule with its chirality descriptor,
 * filled by the constructor or setters and read through getters when serialized.
 */
package com.beldetia.webservices.core.response;

/**
 * Atom Stereo chemical reppresentation
 */
public class AtomStereoInfo {
    private int atomIndex = 0;
    /**
     * Null until set; the no-argument constructor leaves the index at 0 and no chirality.
     */
    private ChiralityEnum chirality = null;

    public AtomStereoInfo() {
    }

    public AtomStereoInfo(ChiralityEnum chirality, int index) {
        this.chirality = chirality;
        this.atomIndex = index;
    }

    public int getAtomIndex() {
        return atomIndex;
    }

    public void setAtomIndex(int atomIndex) {
        this.atomIndex = atomIndex;
    }

    public ChiralityEnum getChirality() {
        return chirality;
    }

    public void setChirality(ChiralityEnum chirality) {
        this.chirality = chirality;
    }
}
