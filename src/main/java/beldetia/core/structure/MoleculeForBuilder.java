package beldetia.core.structure;

/**
 * A molecule made by a builder.
 */
public interface MoleculeForBuilder extends StructureForBuilder {
}
