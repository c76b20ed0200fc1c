/*
 * Exports a molecule as EMF through a Windows COM server reached with the JACOB Dispatch API.
 * Callers set format, molecule and params strings. Each export lazily creates the COM object,
 * writes the three strings as its properties, then calls the export method. A failure turns usable
 * off for good; later exports then return an empty array or do nothing.
 */
package beldetia.marvin.modules.win.emf;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinEMFExporter implements EMFExporter {

    private static final String PROGID = "CXNEmfExporter.EmfExporter";
    private static final Logger LOG = LoggerFactory.getLogger(WinEMFExporter.class);

    private boolean usable = true;
    private Dispatch obj = null;
    private String fmt = null;
    private String mol = null;
    private String param = null;

    @Override
    public byte[] exportToEMFBinary() {
	// Stays empty when unusable, on failure, or when the call returns a null variant.
	byte[] result = new byte[0];
	ensureDispatch();

	if (isUsable()) {
	    Variant v = null;
	    try {
		prepareDispatch();
		v = Dispatch.call(obj, "exportToEMFBinary");
		if (v != null && (!v.isNull())) {
		    result = v.toSafeArray().toByteArray();
		}
	    } catch (Throwable e) {
		// Clears the stored inputs as well, so they must be set again.
		usable = false;
		fmt = mol = param = null;
	    } finally {
		if (v != null) {
		    // Released in finally so the COM variant is freed even after a failure.
		    v.safeRelease();
		    v = null;
		}
	    }
	}
	return result;
    }

    @Override
    public void exportToFile(String fileName) {
	ensureDispatch();

	if (isUsable()) {
	    try {
		prepareDispatch();
		Dispatch.call(obj, "exportToFile", fileName);
	    } catch (Throwable e) {
		usable = false;
		fmt = mol = param = null;
	    }
	}
    }

    @Override
    public boolean isUsable() {
	return usable;
    }

    @Override
    public void release() {
	if (obj != null) {
	    obj.safeRelease();
	    // Nulling obj lets the next export create a fresh COM object while usable remains true.
	    obj = null;
	}
    }

    @Override
    public void setFormat(String format) {
	this.fmt = format;
    }

    @Override
    public void setMolecule(String mol) {
	this.mol = mol;
    }

    @Override
    public void setParams(String params) {
	this.param = params;
    }

    private void ensureDispatch() {
	if (obj == null && isUsable()) {
	    try {
		obj = new Dispatch(PROGID);
	    } catch (Throwable e) {
		// Creation is tried once; a failure is logged and disables every later export.
		LOG.warn("EMF export is off: it needs Windows with the JACOB library and the " + PROGID + " COM server ({})", e.toString());
		usable = false;
	    }
	}
    }
    
    private void prepareDispatch() {
	if (isUsable()) {
	    // Inputs never set are sent as null.
	    Dispatch.put(obj, "format", fmt);
	    Dispatch.put(obj, "molecule", mol);
	    Dispatch.put(obj, "params", param);
	}
    }
}
