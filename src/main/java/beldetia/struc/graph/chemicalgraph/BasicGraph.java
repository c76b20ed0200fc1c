package beldetia.struc.graph.chemicalgraph;

/** An immutable graph: the neighbours of each atom and the two end atoms of each bond. */
public class BasicGraph {
    /** Neighbour atom indices of each atom. */
    protected final int[][] connections;
    /** endPoints[0][b] and endPoints[1][b]: the end atoms of bond b. */
    protected final int[][] endPoints;

    /**
     * The builder's arrays are taken as they are, not copied, so the builder must not change them
     * afterwards.
     */
    public BasicGraph(ChemicalGraphSetters builder) {
        connections = builder.connections;
        endPoints = builder.endPoints;
    }
}
