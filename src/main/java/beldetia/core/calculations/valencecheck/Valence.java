package beldetia.core.calculations.valencecheck;

/** The valence electrons of an atom that take no part in bonds (lone pairs and radical electrons). */
public final class Valence {
    /**
     * ValenceCalculator throws rather than create a negative count.
     */
    public final int freeElectrons;

    Valence(int freeElectrons) {
        this.freeElectrons = freeElectrons;
    }
}
