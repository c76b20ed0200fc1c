package beldetia.calculator;

import beldetia.struc.Molecule;

/** Logs what happens to the molecules of a calculator run. */
public abstract class CalculatorLogger {

    public enum Level { ERROR, WARNING, INFO }

    /** The calculator command line the logged messages belong to. */
    protected String cmdParameters;

    /**
     * The message goes first in logData.
     */
    protected abstract void log(Molecule molecule, Level logLevel, String command, String... logData);

    public abstract void close();
}
