/*
 * Builds an internal coordinate system from text lines. After any leading '#' comment lines, the
 * first line names the class to create by reflection, and the line after it is skipped as a
 * header. Each later line is split on tabs. A second field of "Combination:" opens a block of
 * coefficient-led component lines, read recursively up to a line starting with "Value"; any other
 * line is read as a single coordinate. All methods share the cursor currentLine and the system
 * being built.
 */
package beldetia.marvin.modelling.linalg.internals;

import beldetia.struc.Molecule;

class ICSParser{
	
	final Molecule molecule;
	final String[] lines;
	int currentLine = 0;
	InternalCoordinateSystem ics;
	
	ICSParser(String[] lines, Molecule molecule) {
		this.lines = lines;
		this.molecule = molecule;
	}
	
	InternalCoordinateSystem parse() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		currentLine = 0; //this method may be invoked more then once
		skipCommentLines();
		// Class.forName with newInstance needs a public no-argument constructor, and its
		// reflective exceptions pass out of parse.
		ics = (InternalCoordinateSystem) Class.forName(lines[currentLine]).newInstance(); //first line: class name
		ics.setM(molecule);
		++currentLine;
		++currentLine; //skip header line
		while (currentLine < lines.length) { //main loop
			InternalCoordinate q = parseNextCoordinate();
			if (q != null) {
				ics.addInternalCoordinate(q);
			}
		}
		return ics;
	}
	
	private InternalCoordinate parseNextCoordinate() {
		skipCommentLines();
		InternalCoordinate ic = null;
		if (currentLine < lines.length) { //after skipping there must be something left 
			final String[] fields = lines[currentLine].split("\t");
			++currentLine;
			final double[] cartesianCoordinates = ics.getCartesianCoordinates();
			// The line must have at least two tab-separated fields, or fields[1] throws
			// ArrayIndexOutOfBoundsException.
			if ("Combination:".equals(fields[1])) { //combined coordinate
				int start = currentLine + 1;
				Internals.GeneralCombinedInternal gic = new Internals.GeneralCombinedInternal(cartesianCoordinates);
				// Each recursive call moves the cursor past one component line, or past a whole
				// nested block. This loop never checks the array end, so a block with no "Value"
				// line ends in ArrayIndexOutOfBoundsException.
				while (!lines[currentLine].startsWith("Value")) {
					double coefficient = Double.parseDouble(lines[currentLine].split("\t")[0]);
					InternalCoordinate internalCoordinate = parseNextCoordinate();
					if (internalCoordinate != null) {
						gic.add(internalCoordinate, coefficient);
					}
				}
				gic.finalize();
				// Steps over the "Value" line that closes the block.
				++currentLine; //the value of the combined coordinate
				ic = gic;
			} else { //atomic coordinate
				// currentLine was already advanced, so the line just split is read again at
				// currentLine - 1.
				ic = InternalCoordinate.readFromString(lines[currentLine - 1], ics.getCartesianCoordinates());
			}
		}
		return ic;
	}
	
	private void skipCommentLines() {
		while (currentLine < lines.length && lines[currentLine].startsWith("#")) { //skip comments
			++currentLine;
		}
	}

}
