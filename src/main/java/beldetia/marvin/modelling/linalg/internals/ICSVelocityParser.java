package beldetia.marvin.modelling.linalg.internals;

import beldetia.common.util.DoubleVector;

/**
 * Reads the same layout as ICSParser but keeps only the first field of each top-level coordinate,
 * so components yield no entries.
 */
class ICSVelocityParser{

	final String[] lines;
	int currentLine = 0;

	DoubleVector velocities;

	ICSVelocityParser(String[] lines) {
		this.lines = lines;
	}

	double[] parse() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		currentLine = 0; //this method may be invoked more then once
		skipCommentLines();
		velocities = new DoubleVector();

		// Skips the class-name line.
		++currentLine;
		++currentLine; //skip header line
		while (currentLine < lines.length) { //main loop
			double q = parseNextCoordinate();
			// NaN means the input ran out after trailing comments; a line whose value parses as
			// NaN is dropped as well.
			if (!Double.isNaN(q)) {
				velocities.add(q);
			}
		}
		return velocities.toArray();
	}

	private double parseNextCoordinate() {
		skipCommentLines();
		double retVal = Double.NaN;
		if (currentLine < lines.length) { //after skipping there must be something left 
			final String[] fields = lines[currentLine].split("\t");
			retVal = Double.parseDouble(fields[0]);
			++currentLine;
			if ("Combination:".equals(fields[1])) { //combined coordinate: skip its components
				while (!lines[currentLine].startsWith("Value")) {
					++currentLine;
				}
				++currentLine;
			} 
		}
		return retVal;
	}

	private void skipCommentLines() {
		while (currentLine < lines.length && lines[currentLine].startsWith("#")) { //skip comments
			++currentLine;
		}
	}

}
