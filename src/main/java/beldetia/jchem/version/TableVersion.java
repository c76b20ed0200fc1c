package beldetia.jchem.version;

/**
 * This class can be used to create, represent and manage the table version number
 */
public class TableVersion implements Comparable<TableVersion> {

	private int versionAsInt;

	/**
	 * Constructing a new TableVersion object using the table version parameter
	 * @param versionStr
	 * table version (supported formats: integer (eg. "5560000") dot separated string (eg. "5.56.0.0"))
	 */
	public TableVersion(String versionStr) {

		// A string without a dot is taken as the already packed integer.
		if (versionStr.contains(".")) {
			String[] splittedAttr = versionStr.split("\\.");
			if (splittedAttr.length != 4) {
				throw new IllegalArgumentException("Wrong format" + versionStr + "! Table version string must contain exactly 4 substring separated by dots.");
			}
			versionAsInt = 0;
			for (int v = 0; v < 4; v++) {
				int versionNumberPart = Integer.parseInt(splittedAttr[v]);
				// A part above 99 would spill into the digits of the part before it, so it is
				// rejected.
				if (versionNumberPart > 99) {
					throw new IllegalArgumentException("Wrong format" + versionStr + "! Version substrings can be maximum two digits.");
				}
				versionAsInt += versionNumberPart * Math.pow(100, 4 - v - 1);
			}
		} else {
			versionAsInt = Integer.parseInt(versionStr);
		}
	}

	/**
	 * Constructing a new TableVersion object using the table version parameter
	 * @param versionAsInt
	 * table version as an integer (eg. 5560000)
	 */
	public TableVersion(int versionAsInt) {
		this.versionAsInt = versionAsInt;
	}

	/**
	 * Gives the table version as an int
	 *
	 * @return
	 * the table version as an int
	 */
	public int toInt() {
		return versionAsInt;
	}

	/**
	 * Returns the table version as a dot separated string
	 * @return
	 * a string in the dot separated format (eg. "5.56.0.0")
	 */
	@Override
	public String toString() {
		String versionAsString = "";
		for (int v = 0; v < 4; v++) {
			// This reverses the packing. For v = 1, 5560000 / 10000 = 556, and 556 % 100 = 56.
			versionAsString = versionAsString + Integer.toString((int) (versionAsInt / Math.pow(100, 4 - v - 1)) % 100);
			if (v != 3) {
				versionAsString = versionAsString + ".";
			}
		}
		return versionAsString;
	}

	/**
	 * Compares two table versions as objects.
	 * @param o
	 *                  the TableVersion to be compared
	 * @returns
	 *    <ul>
	 *    <li>-1: if the version is older</li>
	 *    <li>1: if the version is newer</li>
	 *    <li>0: if the versions are the same</li>
	 *    </ul>
	 */
	@Override
	public int compareTo(TableVersion o) {
		return Integer.valueOf(this.toInt()).compareTo(Integer.valueOf(o.toInt()));
	}


}
