/*
 * Holds one symbol-table entry, pairing an integer code with its symbol, the symbol's length and
 * its first three characters upper-cased, so lookups can compare symbols case-insensitively
 * without building new strings.
 */
package beldetia.marvin.io.formats.skc.utils;

/**
 * Példányosítja az atomszám - szimbólum párt.
 *
 */
class ChemAtomData {
    private char c1;
    private char c2;
    private char c3;
    private int nameLength;
    private String name;
    private int atomicNumber;

    /**
     * 
     * @param atomicNumber int atomszám
     * @param atomName String azonosító karakterlánc
     */
    public ChemAtomData(int atomicNumber, String atomName) {
        this.atomicNumber = atomicNumber;
        name = atomName;
        nameLength = name.length();
        if (nameLength >= 1) {
            c1 = Character.toUpperCase(name.charAt(0));
        }
        if (nameLength >= 2) {
            c2 = Character.toUpperCase(name.charAt(1));
        }
        if (nameLength == 3) {
            c3 = Character.toUpperCase(name.charAt(2));
        }
    }

    public char getC1() {
        return c1;
    }

    public char getC2() {
        return c2;
    }

    public char getC3() {
        return c3;
    }

    public int getNameLength() {
        return nameLength;
    }

    public String getName() {
        return name;
    }

    public int getAtomicNumber() {
        return atomicNumber;
    }
}
