package beldetia.marvin.io.formats.inchi;

import beldetia.formats.AbstractTextImporter;
import beldetia.formats.Format;
import beldetia.formats.FormatOption;
import beldetia.formats.ImportOptions;
import beldetia.formats.TextImporter;
import beldetia.struc.Molecule;

/**
 * Imports an InChI to a molecule.
 */
@Format(name = "inchi")
public class InchiImporter extends AbstractTextImporter implements ImportOptions, TextImporter<Molecule> {

	/**
	 * "Woff" is the same token that JniInchiImport reads from the options to silence warnings.
	 */
	@FormatOption(name = "hideWarnings", description = "Do not display warnings.", string = "Woff", order = 1)
	private final boolean hideWarnings;

	/**
	 * Builder class for {@code InchiImporter}.
	 */
	public static class Builder {

		private Builder() {
		}
		
		/**
		 * By default warnings are shown.
		 */
		private boolean hideWarnings = false;

		/**
		 * Sets the 'hide warnings' flag.
		 * Warnings will not be displayed.
		 *
		 * @return {@code this}
		 */
		public Builder hideWarnings() {
			// The builder can only switch warnings off. There is no call that turns them back on.
			this.hideWarnings = true;
			return this;
		}

		/**
		 * Builds the {@code InchiImporter}.
		 *
		 * @return a new instance
		 */
		public InchiImporter build() {
			return new InchiImporter(this);
		}
	}

	/**
	 * Creates a new {@code builder} instance.
	 *
	 * @return the newly created builder
	 */
	public static Builder builder() {
		return new Builder();
	}

	protected InchiImporter(final Builder builder) {
		this.hideWarnings = builder.hideWarnings;
	}

	/**
	 * Creates a new {@code InchiImporter} instance.
	 */
	public InchiImporter() {
		// The no-argument constructor gives the builder defaults, so warnings are shown.
		this(builder());
	}

	/**
	 * This is the inverse of the hideWarnings flag.
	 */
	public boolean areWarningsNeeded() {
		return !hideWarnings;
	}
	
}
