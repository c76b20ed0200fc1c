/*
 * Tries the registered import services in list order and returns the first result. A service that
 * throws InchiServiceException is removed from the shared static list, so later calls skip it too.
 * When the list is empty, or the system property turns services off, the direct JNI import is used
 * instead.
 */
package beldetia.marvin.io.formats.inchi.importservices;

import beldetia.marvin.io.formats.inchi.InchiImportData;
import beldetia.struc.Molecule;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Hides exception handling mechanism when multiple given import service solutions are available in a given marvin bundle. 
 */
public class InchiImportServices {
	
    private static final Logger logger = Logger.getLogger(InchiImportServices.class.getName());

    static final String USE_INCHI_IMPORT_SERVICE = "useInchiImportService";
    /**
     * Services to call, in order. A service that fails is removed from the list.
     */
    private final static List<? extends IInchiImportService> services = Lists.newArrayList(
                NewProcessInchiImport.getInstance()
    );

    public static Molecule importMol(InchiImportData importData) throws IOException {

        // The property defaults to true, and any value other than a case-insensitive "true"
        // disables the services.
        boolean useImportService = Boolean.parseBoolean(System.getProperty(USE_INCHI_IMPORT_SERVICE, "true"));

        if (!services.isEmpty() && useImportService) {
            for (Iterator<? extends IInchiImportService> iterator = services.iterator(); iterator.hasNext();) {
				IInchiImportService service = iterator.next();
				try {
					Molecule molecule = service.readMol(importData);
                    logger.finer(String.format("Successful inchi import with service: %s", service.getClass()));
					// The service's result is returned as is, even if it is null.
					return molecule;
				} catch (InchiServiceException e) {
					logger.warning(String.format("Inchi importer service %s failed. (Removing it from selectable solutions).", service.getClass()));
					iterator.remove();
				}
			}
		}
        logger.finer("Importing with direct JNI inchi");
        return new JniInchiImport().readMol(importData);

    }

}
