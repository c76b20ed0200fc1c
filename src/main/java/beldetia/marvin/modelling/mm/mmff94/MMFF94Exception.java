/*
 * Signals failures while building the force field model, such as a null or empty molecule or a
 * missing bond parameter.
 */
package beldetia.marvin.modelling.mm.mmff94;

public class MMFF94Exception extends Exception {

    private static final long serialVersionUID = 2519440622849205792L;

    public MMFF94Exception() {
    }

    public MMFF94Exception(String msg) {
        super(msg);
    }

    public MMFF94Exception(Throwable e) {
        super(e);
    }

    public MMFF94Exception(String msg, Throwable e) {
        super(msg, e);
    }
}
