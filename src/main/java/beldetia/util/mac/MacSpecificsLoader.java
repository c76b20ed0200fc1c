/*
 * On macOS, picks a subclass of AbstractMacSpecifics by class name according to the running Java
 * major version and builds it reflectively with the given ApplicationCommons. Other systems and
 * Java versions other than 8 and 9 return without doing anything. Reflection failures are rethrown
 * as MacSpecificsLoadingException.
 */
package beldetia.util.mac;

import beldetia.common.util.BasicEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacSpecificsLoader {

    private static final Logger LOG = LoggerFactory.getLogger(MacSpecificsLoader.class);

    /**
     * Throwing here blocks instantiation even through reflection.
     */
    private MacSpecificsLoader() {
        throw new UnsupportedOperationException();
    }

    public static void load(ApplicationCommons applicationCommons) throws MacSpecificsLoadingException {
        if (!BasicEnvironment.isMacOs()) {
            LOG.debug("Not Mac, specific handlers are not set up");
            return;
        }
        final int majorVersion = BasicEnvironment.getJavaMajorVersion();
        LOG.debug(String.valueOf(majorVersion));
        String macSpecificsClassName;
        // For example, a major version of 11 reaches the default branch and returns with only a
        // debug message.
        switch (majorVersion) {
        case 8: {
            macSpecificsClassName = "beldetia.util.mac.MacSpecificsJava8";
            break;
        }
        case 9: {
            macSpecificsClassName = "beldetia.util.mac.MacSpecificsJava9";
            break;
        }
        default: {
            LOG.debug("No implementation for this Java version: {}", majorVersion);
            return;
        }
        }
        try {
            LOG.debug(macSpecificsClassName);
            // asSubclass throws ClassCastException if the named class does not extend
            // AbstractMacSpecifics, and that exception is not caught below.
            Constructor<? extends AbstractMacSpecifics> constructor = Class
                    .forName(macSpecificsClassName).asSubclass(AbstractMacSpecifics.class)
                    .getDeclaredConstructor(ApplicationCommons.class);
            LOG.debug("{}", constructor);
            // The new instance is not kept, so any effect comes from its constructor alone.
            constructor.newInstance(applicationCommons);
        } catch (NoSuchMethodException | ClassNotFoundException | IllegalAccessException | InstantiationException
                | InvocationTargetException e) {
            // For InvocationTargetException, the constructor's own exception sits inside the
            // wrapped cause.
            throw new MacSpecificsLoadingException("Problem with setting up Mac specific handlers", e);
        }
    }

}
