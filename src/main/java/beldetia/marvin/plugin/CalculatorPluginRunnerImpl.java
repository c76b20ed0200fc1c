/*
 * Decides whether a calculator plugin request runs normally or shows a demo-page offer instead. A
 * plugin whose product is licensed only in demo mode and whose class name has an entry in the
 * bundled calculatordemos.properties resource gets a DemoPageDialog, which can open the mapped
 * page; any other plugin is handed to a new DemoCalculatorPluginRunner.
 */
package beldetia.marvin.plugin;

import beldetia.license.LicenseHandler;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;
import java.util.Properties;

/**
 * implementation of {@link CalculatorPluginRunner}
 *
 */
public class CalculatorPluginRunnerImpl implements CalculatorPluginRunner {

    /**
     * Read once when the class is initialized, so a failing read surfaces as an error during class
     * initialization rather than in run.
     */
    private static final Map<String, String> CALC_DEMO_PAGES = readCalculatorDemoPages(
            CalculatorPluginRunnerImpl.class.getResourceAsStream("calculatordemos.properties"));

    @Override
    public void run(CalculatorPuginParameters data) {
        try {
            CalculatorPluginDisplay display = data.getFactory().getDisplay(data.getIndex());
            CalculatorPlugin plugin = display.getPlugin();
            final String className = plugin.getClass().getName();
            if (LicenseHandler.getInstance().isDemoModePluginOnly(plugin.getProductName()) && CALC_DEMO_PAGES.containsKey(className)) {
                DemoPageDialog demoPageDialog = new DemoPageDialog(plugin.getProductName(), data.getPanel());
                if (demoPageDialog.show() == DemoPageDialog.Option.GO_TO_DEMO) {
                    // The stored value must be a valid URI string, because URI.create throws
                    // IllegalArgumentException otherwise.
                    DemoPageDialog.openUri(URI.create(CALC_DEMO_PAGES.get(className)));
                }
            } else {
                new DemoCalculatorPluginRunner().run(data);
            }
        } catch (PluginException e) {
            // A PluginException from looking up the display or the plugin is shown in the panel's
            // error display, with the plugin's menu name and the message on a new line.
            data.getPanel().getErrorDisplay().error("Cannot run plugin: " + data.getFactory().getMenu(data.getIndex())
                    + System.getProperty("line.separator") + e.getMessage(), e.getException());
        }
    }

    private static Map<String, String> readCalculatorDemoPages(InputStream stream) {
        Properties prop = new Properties();
        try {
            prop.load(stream);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid stream for calculator demo pages.", e);
        }
        // Keys are plugin class names and values are page URIs, as run uses them.
        return Maps.fromProperties(prop);

    }

}
