package beldetia.marvin.paint.internal.bounds;

/**
 * What a bound calculation takes into account besides the atoms and bonds.
 */
public class BoundCalculationSettings {
    private boolean calcDoc;
    private boolean calcAbs;
    /**
     * The R-group logic lines count by default; every other option starts off.
     */
    private boolean calcRlogic = true;
    private boolean enlargeFor3dRot;
    private boolean inToolbar;
    private boolean cacheAtoms;

    /** Whether the document's graphics objects count. */
    public void setCalcDoc(boolean calcDoc) {
        this.calcDoc = calcDoc;
    }

    /** Whether the absolute stereo label counts. */
    public void setCalcAbs(boolean calcAbs) {
        this.calcAbs = calcAbs;
    }

    /** Whether the R-group logic lines count. */
    public void setCalcRlogic(boolean calcRlogic) {
        this.calcRlogic = calcRlogic;
    }

    /** Whether a 3D molecule gets room to turn around its centre. */
    public void setEnlargeFor3dRot(boolean enlargeFor3dRot) {
        this.enlargeFor3dRot = enlargeFor3dRot;
    }

    /** A tool bar drawing: no selection marks. */
    public void setInToolbar(boolean inToolbar) {
        this.inToolbar = inToolbar;
    }

    /** Whether later calculations measure only the atoms found at the borders. */
    public void setCacheAtoms(boolean cacheAtoms) {
        // Takes effect only once a full calculation has filled the calculator's border cache.
        this.cacheAtoms = cacheAtoms;
    }

    boolean isCalcDoc() {
        return calcDoc;
    }

    boolean isCalcAbs() {
        return calcAbs;
    }

    boolean isCalcRlogic() {
        return calcRlogic;
    }

    boolean isEnlargeFor3dRot() {
        return enlargeFor3dRot;
    }

    boolean isInToolbar() {
        return inToolbar;
    }

    boolean isCacheAtoms() {
        return cacheAtoms;
    }
}
