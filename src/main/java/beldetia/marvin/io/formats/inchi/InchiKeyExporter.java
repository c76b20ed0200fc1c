package beldetia.marvin.io.formats.inchi;

import beldetia.formats.CloseableWriter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.GeneralExportOptions;
import beldetia.formats.MolExporter;
import beldetia.formats.MoleculeWriter;
import beldetia.formats.TextExporter;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

/**
 * Exports InChI keys from a molecule.
 */
@Format(name = "inchikey", separator = ",")
public class InchiKeyExporter extends GeneralExportOptions implements TextExporter<Molecule> {

	/**
	 * Every flag starts false, and the builder can only turn flags on, so an option cannot be
	 * cleared once set on a builder.
	 */
	@FormatOption(name = "forceRelativeStereo", description = "Force relative stereo.", string = "SRel", order = 1)
	private boolean forceRelativeStereo;

	@FormatOption(name = "forceAbsoluteStereo", description = "Force absolute stereo.", string = "SAbs", order = 2)
	private boolean forceAbsoluteStereo;

	@FormatOption(name = "narrowWedgePoints", description = "Narrow end of wedge points to stereocenter (default: both).", string = "NEWPS", order = 3)
	private boolean narrowWedgePoints;

	@FormatOption(name = "includeReconnectedMetals", description = "Include reconnected metals results.", string = "RecMet", order = 4)
	private boolean includeReconnectedMetals;

	@FormatOption(name = "disableHPerception", description = "Mobile H Perception Off (Default: On).", string = "FixedH", order = 5)
	private boolean disableHPerception;

	@FormatOption(name = "disableAggressiveDeprotonation", description = "Disable Aggressive Deprotonation (for testing only).", string = "NoADP", order = 6)
	private boolean disableAggressiveDeprotonation;

	@FormatOption(name = "compress", description = "Compressed output.", string = "Compress", order = 7)
	private boolean compress;

	@FormatOption(name = "explicitH", description = "Don't add H according to usual valences: all H are explicit.", string = "DoNotAddH", order = 8)
	private boolean explicitH;

	@FormatOption(name = "hideWarnings", description = "Do not display warnings.", string = "Woff", order = 9)
	private boolean hideWarnings;

	@Override
	public String exportToString(Molecule molecule) throws IOException {
		// The format is named by toString(), so these flags reach the exporter only through what
		// toString() renders.
		return MolExporter.exportToFormat(molecule, toString());
	}

	public CloseableWriter<Molecule> createWriter(Writer writer) throws IOException {
		// The raw cast turns off generic checking, so the element type of the returned writer is
		// not checked here.
		return (CloseableWriter) new MoleculeWriter(writer, toString());
	}

	/**
	 * Abstract builder for {@code InchiKeyExporter}.
	 *
	 * @param <T>
	 *            the type of the builder instance itself
	 */
	public abstract static class Builder<T extends Builder<T>> extends GeneralExportOptions.Builder<T> {

		/**
		 * These fields mirror the exporter's flags one for one. The exporter constructor copies
		 * them by value, so changing a builder later never alters an exporter already built.
		 */
		private boolean forceRelativeStereo;

		private boolean forceAbsoluteStereo;

		private boolean narrowWedgePoints;

		private boolean includeReconnectedMetals;

		private boolean disableHPerception;

		private boolean disableAggressiveDeprotonation;

		private boolean compress;

		private boolean explicitH;

		private boolean hideWarnings;

		/**
		 * Sets the 'force relativ stereo' flag.
		 *
		 * @return {@code this}
		 */
		public T forceRelativStereo() {
			this.forceRelativeStereo = true;
			// Returning self() keeps the concrete builder type through chained calls.
			return self();
		}

		/**
		 * Sets the 'force absolute stereo' flag.
		 *
		 * @return {@code this}
		 */
		public T forceAbsoluteStereo() {
			this.forceAbsoluteStereo = true;
			return self();
		}

		/**
		 * Sets the 'narrow wedge points' flag.
		 *
		 * @return {@code this}
		 */
		public T narrowWedgePoints() {
			this.narrowWedgePoints = true;
			return self();
		}

		/**
		 * Sets the 'include reconnected metals' flag.
		 *
		 * @return {@code this}
		 */
		public T includeReconnectedMetals() {
			this.includeReconnectedMetals = true;
			return self();
		}

		/**
		 * Sets the 'disable H perception' flag.
		 *
		 * @return {@code this}
		 */
		public T disableHPerception() {
			this.disableHPerception = true;
			return self();
		}

		/**
		 * Sets the 'disable aggressive deprotonation' flag.
		 *
		 * @return {@code this}
		 */
		public T disableAggressiveDeprotonation() {
			this.disableAggressiveDeprotonation = true;
			return self();
		}

		/**
		 * Sets the 'compress' flag.
		 *
		 * @return {@code this}
		 */
		public T compress() {
			this.compress = true;
			return self();
		}

		/**
		 * Sets the 'explicit H' flag.
		 *
		 * @return {@code this}
		 */
		public T addExplicitH() {
			this.explicitH = true;
			return self();
		}

		/**
		 * Sets the 'hide warnings' flag.
		 *
		 * @return {@code this}
		 */
		public T hideWarnings() {
			this.hideWarnings = true;
			return self();
		}

		/**
		 * Builds the {@code InchiKeyExporter}.
		 *
		 * @return a new instance
		 */
		@Override
		public InchiKeyExporter build() {
			// Each call makes a new exporter from the current flags, so one builder can be built,
			// extended and built again.
			return new InchiKeyExporter(this);
		}
	}

	/**
	 * This is the only concrete builder here, and builder() hands it out as Builder<?>.
	 */
	private static class InchiBuilder extends Builder<InchiBuilder> {

		@Override
		public InchiBuilder self() {
			return this;
		}

	}

	/**
	 * Creates a new {@code builder} instance.
	 *
	 * @return the newly created builder
	 */
	public static Builder<?> builder() {
		return new InchiBuilder();
	}

	protected InchiKeyExporter(final Builder<?> builder) {
		// The superclass takes the general export options first, then the InChI flags are copied.
		super(builder);
		this.forceRelativeStereo = builder.forceRelativeStereo;
		this.forceAbsoluteStereo = builder.forceAbsoluteStereo;
		this.narrowWedgePoints = builder.narrowWedgePoints;
		this.includeReconnectedMetals = builder.includeReconnectedMetals;
		this.disableHPerception = builder.disableHPerception;
		this.disableAggressiveDeprotonation = builder.disableAggressiveDeprotonation;
		this.compress = builder.compress;
		this.explicitH = builder.explicitH;
		this.hideWarnings = builder.hideWarnings;
	}

	/**
	 * Creates a new {@code InchiKeyExporter} instance.
	 */
	public InchiKeyExporter() {
		// A fresh builder is used, so every flag of the default exporter is false.
		this(builder());
	}

	/**
	 * Gets the value of the 'force relativ stereo' flag.
	 *
	 * @return the value
	 */
	public boolean isRelativStereoForced() {
		return forceRelativeStereo;
	}

	/**
	 * Gets the value of the 'force absolute stereo' flag.
	 *
	 * @return the value
	 */
	public boolean isAbsoluteStereoForced() {
		return forceAbsoluteStereo;
	}

	/**
	 * Gets the value of the 'narrow wedge points' flag.
	 *
	 * @return the value
	 */
	public boolean areWedgePointsNarrowed() {
		return narrowWedgePoints;
	}

	/**
	 * Gets the value of the 'include reconnected metals' flag.
	 *
	 * @return the value
	 */
	public boolean areReconnectedMetalsIncluded() {
		return includeReconnectedMetals;
	}

	/**
	 * Gets the value of the 'disable H perception' flag.
	 *
	 * @return the value
	 */
	public boolean isHPerceptionDisabled() {
		return disableHPerception;
	}

	/**
	 * Gets the value of the 'disable aggressive deprotonation' flag.
	 *
	 * @return the value
	 */
	public boolean isAggressiveDeprotonationDisabled() {
		return disableAggressiveDeprotonation;
	}

	/**
	 * Gets the value of the 'compress' flag.
	 *
	 * @return the value
	 */
	public boolean isCompressed() {
		return compress;
	}

	/**
	 * Gets the value of the 'explicit H' flag.
	 *
	 * @return the value
	 */
	public boolean isExplicitHAdded() {
		return explicitH;
	}

	/**
	 * Gets the value of the 'hide warnings' flag.
	 *
	 * @return the value
	 */
	public boolean areWarningsHidden() {
		return hideWarnings;
	}

	
}
