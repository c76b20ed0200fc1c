package beldetia.spi;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Finds the implementations of a service interface registered in {@code META-INF/services}.
 */
public final class MarvinServiceLoader {

    private MarvinServiceLoader() {
    }

    /** The implementations found; broken registrations are skipped. */
    public static <T> List<T> loadService(Class<T> service) {
        return loadService(service, false);
    }

    /**
     * @param service the service interface
     * @param failOnError whether a broken registration throws; otherwise it is skipped
     * @return the implementations found, in class path order
     */
    public static <T> List<T> loadService(Class<T> service, boolean failOnError) {
        List<T> services = new ArrayList<>();
        // ServiceLoader.load(Class) looks providers up through the thread's context class loader.
        java.util.Iterator<T> it = ServiceLoader.load(service).iterator();
        while (true) {
            try {
                // hasNext() can also throw ServiceConfigurationError, so it sits inside the try;
                // without failOnError the error is dropped and the loop moves on.
                if (!it.hasNext()) {
                    break;
                }
                services.add(it.next());
            } catch (ServiceConfigurationError e) {
                if (failOnError) {
                    throw e;
                }
            }
        }
        return services;
    }
}
