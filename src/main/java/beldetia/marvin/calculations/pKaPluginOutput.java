/*
 * Writes macro pKa results as delimited text columns. setOutputParameters sets how many acidic and
 * basic pKa columns appear, getHeader names them, and getResult fills them from the plugin, then
 * adds one column of atom indexes. The counts na and nb are shared state, so setOutputParameters
 * must run before the other two for the header and rows to match in width.
 */
package beldetia.marvin.calculations;

import beldetia.marvin.Calculator;
import beldetia.marvin.plugin.CalculatorPluginOutput;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

public class pKaPluginOutput extends CalculatorPluginOutput {
    /**
     * Two columns per side are used when the params give no na or nb.
     */
    private static int DEF_NA = 2;
    private static int DEF_NB = 2;
    private int na = DEF_NA;
    private int nb = DEF_NB;

    public void setOutputParameters(Object[] types) throws PluginException {
	boolean ca = false;
	boolean cb = false;
	// "pKa" selects both sides and other strings are ignored; a side left unselected is set to 0
	// below, which removes its columns.
	for(int i=0;i<types.length;i++) {
	    String typestr = types[i].toString();
	    if(typestr.equalsIgnoreCase("acidic")) ca = true;
	    if(typestr.equalsIgnoreCase("basic")) cb = true;
	    if(typestr.equalsIgnoreCase("pKa")) {
		ca = true;
		cb = true;
	    }
	}
	if(ca) {
	    String nastr = params.getProperty("na");
	    // A non-numeric na makes parseInt throw NumberFormatException.
	    if(nastr != null) na = Integer.parseInt(nastr);
	} else {
	    na = 0;
	}
	if(cb) {
	    String nbstr = params.getProperty("nb");
	    if(nbstr != null) nb = Integer.parseInt(nbstr);
	} else {
	    nb = 0;
	}
    }

    public String getHeader() {
	StringBuffer header = new StringBuffer();
	for(int i=1;i<=na;i++) {
	    if(i > 1) {
		header.append(separator);
	    }
	    header.append("apKa"+i);
	}
	for(int i=1;i<=nb;i++) {
	    // A separator goes before the first basic column only when acidic columns precede it.
	    // Example with na=2, nb=1 and a comma separator: "apKa1,apKa2,bpKa1,atoms".
	    if(na > 0 || i > 1) header.append(separator);
	    header.append("bpKa"+i);
	}
	header.append(separator);
	header.append("atoms");
	return new String(header);
    }

    public String getResult(Molecule target) throws PluginException {
	double acidValues[] = new double[na];
	int acidIndexes[] = new int[na];
	double basicValues[] = new double[nb];
	int basicIndexes[] = new int[nb];

	((pKaPlugin) plugin).getMacropKaValues(-1,acidValues,acidIndexes);
	((pKaPlugin) plugin).getMacropKaValues(1,basicValues,basicIndexes);

	StringBuffer result = new StringBuffer();
        StringBuffer indexes = new StringBuffer();
	int count = na+nb;
	// A NaN value leaves an empty cell, but its separator is still written, so columns keep their
	// header positions. Indexes are made 1-based and collected only for non-NaN values. Example:
	// atoms 4 and 7 give "5,8" once the trailing comma is trimmed.
	for(int i=0;i<count;i++) {
	    if(i > 0) result.append(separator);
	    if(i < na) {
		if(!Double.isNaN(acidValues[i])) {
		    result.append(plugin.format(acidValues[i]));
                    indexes.append(acidIndexes[i] + 1);
                    indexes.append(",");
                }
            } else {
		if(!Double.isNaN(basicValues[i-na])) {
		    result.append(plugin.format(basicValues[i-na]));
                    indexes.append(basicIndexes[i-na] + 1);
                    indexes.append(",");
                }
            }
        }
        String indexString = new String(indexes);
        if(indexString.length() > 0) {
            indexString = indexString.substring(0, indexString.length() - 1);
        }
        result.append(separator);
        result.append(indexString);
	return new String(result);
    }

    /**
     * Reruns the plugin, then splits arg at the first colon. "basic:2" queries type basic with
     * index "2". With no colon, colon is -1, so the whole arg becomes the index and the type stays
     * "acidic". The result is cast to Double.
     */
    public double getSpecResult (Molecule target, String arg)
	throws PluginException {
	Calculator.runPlugin(plugin, target);
	String type = "acidic";
	int colon = arg.indexOf(":");
	if (colon != -1) {
	    type = arg.substring(0,colon);
	}
	String index = arg.substring(colon+1);
	Object result = plugin.getResult(type,index);
	return ((Double) result).doubleValue();
    }
}
