package beldetia.core.structure;

/**
 * A structure (molecule, reaction, Markush structure or abbreviation) made by a builder.
 */
public interface StructureForBuilder {
}
