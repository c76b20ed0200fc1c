package beldetia.marvin.plugin;

/**
 * Runs a calculator plugin on the molecule of a panel and shows its result.
 */
public interface CalculatorPluginRunner {

    /**
     * Called once per run with the data of that run.
     */
    void run(CalculatorPuginParameters data);
}
