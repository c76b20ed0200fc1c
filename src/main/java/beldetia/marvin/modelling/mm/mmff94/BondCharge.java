package beldetia.marvin.modelling.mm.mmff94;

/**
 * MMFF94 bond charge increment: the charge that a bond of type bt between atom types i and j
 * moves to the atom of type j.
 */
public class BondCharge {

    private int bt, iType, jType;
    private double charge;
    private String source;

    public void setBT(int bt) {
        this.bt = bt;
    }

    public void setIType(int iType) {
        this.iType = iType;
    }

    public void setJType(int jType) {
        this.jType = jType;
    }

    public void setCharge(double charge) {
        this.charge = charge;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public double getCharge() {
        return charge;
    }

    /** "bt i j", the key Charges looks the increment up by. */
    public String getKey() {
        // Fields are joined by single spaces; getBondCharge in Charges builds its lookup string
        // the same way, so both must change together.
        return bt + " " + iType + " " + jType;
    }
}
