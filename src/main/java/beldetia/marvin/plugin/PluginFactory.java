package beldetia.marvin.plugin;

import beldetia.marvin.plugin.gui.OptionsPane;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Creates the calculator plugins listed in plugins.properties ({@code <key>=<menu name>|<plugin class>}),
 * with their displays, outputs and options panes. The display and the output of a plugin are the classes
 * named {@code <plugin class>Display} and {@code <plugin class>Output}, or the default display.
 */
public class PluginFactory {

    private final Component parent;
    private final Properties config = new Properties();
    private final List<String> keys = new ArrayList<>();
    private final CalculatorPlugin[] plugins;
    private final CalculatorPluginDisplay[] displays;
    private final OptionsPane[] panes;

    /** @param parent the panel the results are shown over, may be null */
    public PluginFactory(Component parent) {
        this.parent = parent;
        try (InputStream in = PluginFactory.class.getResourceAsStream("plugins.properties")) {
            config.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read plugins.properties", e);
        }
        // Keys are sorted, so a plugin's index is the same on every run. A key with a dot, such as
        // <key>.options, is a setting of a plugin, not a plugin.
        for (String key : new TreeSet<>(config.stringPropertyNames())) {
            if (key.indexOf('.') < 0) {
                keys.add(key);
            }
        }
        // The caches are indexed like keys and are filled on first use.
        plugins = new CalculatorPlugin[keys.size()];
        displays = new CalculatorPluginDisplay[keys.size()];
        panes = new OptionsPane[keys.size()];
    }

    public int getPluginCount() {
        return keys.size();
    }

    /** @return the index of the plugin with the key, -1 if there is none */
    public int getPluginIndex(String key) {
        return keys.indexOf(key);
    }

    public String getKey(int index) {
        return keys.get(index);
    }

    public String getMenu(int index) {
        return field(index, 0);
    }

    /**
     * Each plugin is created once and shared. Synchronized so that two threads cannot create it
     * twice.
     */
    public synchronized CalculatorPlugin getPlugin(int index) throws PluginException {
        if (plugins[index] == null) {
            plugins[index] = (CalculatorPlugin) create(field(index, 1), null);
        }
        return plugins[index];
    }

    public synchronized CalculatorPluginDisplay getDisplay(int index) throws PluginException {
        if (displays[index] == null) {
            // If there is no <class>Display class, the default CalculatorPluginDisplay is created.
            CalculatorPluginDisplay display = (CalculatorPluginDisplay) create(field(index, 1) + "Display",
                    CalculatorPluginDisplay.class);
            // The display is cached only after all setup succeeds, so a failure leaves the slot
            // empty for the next call.
            display.parent = parent;
            display.output = getOutput(index);
            display.setPlugin(getPlugin(index));
            displays[index] = display;
        }
        return displays[index];
    }

    /** @return a new output of the plugin, bound to the plugin */
    public CalculatorPluginOutput getOutput(int index) throws PluginException {
        // No fallback: a plugin without a <class>Output class makes this throw PluginException.
        // Each call returns a new output.
        CalculatorPluginOutput output = (CalculatorPluginOutput) create(field(index, 1) + "Output", null);
        output.plugin = getPlugin(index);
        return output;
    }

    /**
     * @return the options pane holding the fields of {@code <key>.options} ({@code name=default,...}),
     *         or null if the plugin has no options
     */
    public synchronized OptionsPane getOptionsPane(int index) throws PluginException {
        String options = config.getProperty(getKey(index) + ".options");
        // The pane is built once. Without an .options entry, every call returns null.
        if (options != null && panes[index] == null) {
            Properties defaults = new Properties();
            for (String option : options.split(",")) {
                // Splits at the first '=' only, so a default may hold '='. For example, "pH=7.4,
                // x=a=b" gives pH=7.4 and x=a=b.
                String[] nv = option.split("=", 2);
                defaults.setProperty(nv[0].trim(), nv[1].trim());
            }
            try {
                panes[index] = new OptionsPane(getMenu(index) + " Options", defaults);
            } catch (RuntimeException e) {
                throw new PluginException("Cannot create the options pane: " + e, e);
            }
        }
        return panes[index];
    }

    private String field(int index, int i) {
        // The entry is split at '|': field 0 is the menu name, field 1 the plugin class. For
        // example, "pKa|p.PkaPlugin" gives "pKa" and "p.PkaPlugin".
        return config.getProperty(getKey(index)).split("\\|")[i].trim();
    }

    /** Creates the named class, or the fallback class if there is no such class. */
    private static Object create(String className, Class<?> fallback) throws PluginException {
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            if (fallback == null) {
                throw new PluginException("Plugin class not found: " + className, e);
            }
            cls = fallback;
        }
        try {
            // Needs a public no-argument constructor. An exception from the constructor arrives
            // wrapped as a ReflectiveOperationException and becomes a PluginException.
            return cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new PluginException("Cannot create " + cls.getName(), e);
        }
    }
}
