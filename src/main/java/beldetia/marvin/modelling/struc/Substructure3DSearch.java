package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.mm.mmff94.extra.Substructure3DSearch_MMFF;

/**
 * Substructure search with optional 3D geometry matching (the search of Substructure3DSearch_MMFF).
 */
public class Substructure3DSearch extends Substructure3DSearch_MMFF {
}
