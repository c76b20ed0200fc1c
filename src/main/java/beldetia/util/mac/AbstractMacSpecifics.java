package beldetia.util.mac;

/**
 * Base of the Java-version specific classes that join the {@link ApplicationCommons}
 * handlers to the macOS application menu; {@link MacSpecificsLoader} loads them by name.
 */
public abstract class AbstractMacSpecifics {

    protected final ApplicationCommons applicationCommons;

    /**
     * Subclasses are made with the handlers they forward to.
     */
    protected AbstractMacSpecifics(ApplicationCommons applicationCommons) {
        this.applicationCommons = applicationCommons;
    }
}
