/*
 * Supplies the executor that AbstractMarvinApplet uses for reflective calls: a single-thread
 * executor with privileged threads, unless a test has installed a shared one.
 */
package beldetia.marvin.applet;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides ExecutorService for privileged threads.
 * 
 */
public class AppletExecutorProvider
{
    private static ExecutorService cachedExecutorServiceForTesting;

    private AppletExecutorProvider() {
    }

    public static ExecutorService getExecutorService() {
        if (cachedExecutorServiceForTesting == null) {
            // Each call builds a new executor, so each applet gets its own worker thread.
            return Executors.newSingleThreadExecutor(Executors.privilegedThreadFactory());
        } else {
            return cachedExecutorServiceForTesting;
        }
    }

    public static void setExecutorServiceForTesting(final ExecutorService executorService) {
        cachedExecutorServiceForTesting = executorService;
    }
}
