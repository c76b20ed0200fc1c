/*
 * Holds the user-adjustable parameters of a molecular dynamics run and builds the force field that
 * run uses. Each field starts at a matching public DEFAULT_ constant. The nested ForceFieldType
 * enum turns a text option into a constant through getFromString, and each constant creates and
 * initializes a fresh ForceField for a given Molecule. Integrator and thermostat choices are plain
 * int indexes into parallel name arrays, which is how the settings panel fills its combo box and
 * reports the selection back. setDefaults puts the editable fields back to those constants, but
 * the starting kinetic energy and the failedInit flag are not part of that reset.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.qm.GaussianForceField;
import beldetia.struc.Molecule;

public class MDSettings extends UserSettings {

    /**
     * Each constant carries a display label and its own factory body for getForceFiled. The label
     * is what getName returns and what the partial-force-field error message shows.
     */
    enum ForceFieldType {
        /**
         * init runs before the return, so callers receive an instance already bound to molecule m.
         */
        DREIDING("Cx-Dreiding") {
            public ForceField getForceFiled(Molecule m) {
                ForceField d = new Dreiding();
                d.init(m);
                return d;
            }
        }
        ,
        /**
         * This is the only constant that overrides the two-argument getForceField, so it is the
         * only type here that accepts a subset of active atoms.
         */
        MMFF94("MMFF94") {
            public ForceField getForceFiled(Molecule m) {
                ForceField d = new MMFF94();
                d.init(m);
                return d;
            }

            // The activeAtoms index array goes straight to MMFF94.init along with the molecule,
            // without being checked or copied here.
            public ForceField getForceField(Molecule m, int[] activeAtoms) {
                MMFF94 ff = new MMFF94();
                ff.init(m, activeAtoms);
                return ff;
            }
        }
        ,
        /**
         * Built the same way as the others; asking this type for a partial force field falls
         * through to the base method and throws.
         */
        GAUSSIAN("Gaussian") {
            public ForceField getForceFiled(Molecule m) {
                ForceField gaussian = new GaussianForceField();
                gaussian.init(m);
                return gaussian;
            }
        }
        ;
        /**
         * Display label set at construction, e.g. "Cx-Dreiding" for DREIDING, which getFromString
         * does not accept; the parser matches its own short names instead.
         */
        private final String name;

        public String getName() {
            return name;
        }

        /**
         * Every constant must supply this factory, and each call returns a new initialized
         * instance rather than a shared one.
         */
        public abstract ForceField getForceFiled(Molecule m);

        /**
         * This is the default for constants that do not override it, and it always throws, so
         * callers must check the type or catch UnsupportedOperationException. For DREIDING the
         * message ends with "forcefield:Cx-Dreiding".
         */
        public ForceField getForceField(Molecule m, int[] activeAtoms) {
            throw new UnsupportedOperationException("Partial FF is not supported for forcefield:" + getName());
        }

        ForceFieldType(String name) {
            this.name = name;
        }

        /**
         * Matches the name without regard to case. A null argument selects MMFF94, the same value
         * as DEFAULT_FF. Any other unmatched text throws IllegalArgumentException; for example,
         * "mmff94" is not one of the accepted strings and throws.
         */
        public static ForceFieldType getFromString(String ffstr) {
            if (ffstr != null) {
                if (ffstr.equalsIgnoreCase("mmff")) {
                    return MMFF94;

                } else if (ffstr.equalsIgnoreCase("newdreiding")) {
                    return DREIDING;
                } else if (ffstr.equalsIgnoreCase("dreiding")) {
                    return DREIDING;
                } else if (ffstr.equalsIgnoreCase("gaussian")) {
                    return GAUSSIAN;
                } else {
                    throw new IllegalArgumentException("Unkown forcefield " + ffstr);
                }
            } else {
                return MMFF94;
            }
        }
    }

    /**
     * These alias enum constants so callers can reach the force field types through this class;
     * DEFAULT_FF is the same value getFromString returns for null.
     */
    public static final ForceFieldType FF_DREIDING = ForceFieldType.DREIDING;
    public static final ForceFieldType FF_MMFF94 = ForceFieldType.MMFF94;
    public static final ForceFieldType DEFAULT_FF = ForceFieldType.MMFF94;
    /**
     * Integrator codes index DEFAULT_INTEGRATOR_NAMES, so the constant values and the array order
     * must stay in step: code 1 is "Velocity Verlet".
     */
    public static final int	INTEGRATOR_POSITIONVERLET = 0;
    public static final int	INTEGRATOR_VELOCITYVERLET = 1;
    public static final int	INTEGRATOR_LEAPFROG = 2;
    public static final String[] DEFAULT_INTEGRATOR_NAMES = {"Position Verlet", "Velocity Verlet", "LeapFrog",};
    /**
     * Thermostat codes index DEFAULT_THERMOSTAT_NAMES the same way; the panel passes the combo
     * box's selected index straight through as this code.
     */
    public static final int	THERMOSTAT_NONE = 0;
    public static final int	THERMOSTAT_FORCED = 1;
    public static final int	THERMOSTAT_NOSE_HOOVER = 2;
    public static final String[] DEFAULT_THERMOSTAT_NAMES = {"None", "Forced", "Nose-Hoover",};
    /**
     * The default codes resolve to "Velocity Verlet" (index 1) and "Nose-Hoover" (index 2) in the
     * name arrays above.
     */
    public static final int DEFAULT_INTEGRATOR = 1;
    public static final int DEFAULT_THERMOSTAT = 2;
    public static final double DEFAULT_THERMOSTAT_TIME_CONSTANT = 10.0;
    public static final double DEFAULT_STEPSIZE = 0.5;
    public static final boolean DEFAULT_COOLINTERNALS = true;
    public static final boolean DEFAULT_COOLSTRETCH = true;
    public static final boolean DEFAULT_COOLANGLE = true;
    public static final boolean DEFAULT_ANGLESELECETION = true;
    public static final boolean DEFAULT_NATURALS = true;
    public static final boolean DEFAULT_COOLTRANSLATIONROTATION = true;
    public static final boolean DEFAULT_COLLECTCONFORMATIONS = false;
    public static final boolean DEFAULT_RESISTANCE = false;
    public static final double DEFAULT_RESISTANCECOEFFICIENT = 100.0;
    /**
     * Besides being the starting temperature, this value is the upper bound of the panel's
     * temperature spinner, so changing it also moves that limit.
     */
    public static final double DEFAULT_MD_TEMPERATURE = 5000.0;
    public static final double DEFAULT_MD_TEMPERATUREGRADIENT = 1.0;

    private ForceFieldType forceFieldType = DEFAULT_FF;
    private int integratorType = DEFAULT_INTEGRATOR;
    /**
     * This holds the shared default array itself, not a copy, so writing into its elements through
     * the getter also changes DEFAULT_INTEGRATOR_NAMES; thermostatNames is shared in the same way.
     */
    private String[] integratorNames = DEFAULT_INTEGRATOR_NAMES;
    private int thermostat = DEFAULT_THERMOSTAT;
    private double thermostatTimeConstant = DEFAULT_THERMOSTAT_TIME_CONSTANT;
    private String[] thermostatNames = DEFAULT_THERMOSTAT_NAMES;
    private double stepSize = DEFAULT_STEPSIZE;
    private boolean coolInternals = DEFAULT_COOLINTERNALS;
    private boolean coolStrech = DEFAULT_COOLSTRETCH;
    private boolean coolAngle = DEFAULT_COOLANGLE;
    private boolean coolTranslationRotation = DEFAULT_COOLTRANSLATIONROTATION;
    private boolean naturals = DEFAULT_NATURALS;
    private boolean angleSelection = DEFAULT_ANGLESELECETION;
    /**
     * Starts null, and setDefaults resets it to null, as it also does conformationsFileName.
     */
    private String trajectoryFileName = null;
    private boolean collectConformations = DEFAULT_COLLECTCONFORMATIONS;
    private String conformationsFileName = null;
    private boolean resistance = DEFAULT_RESISTANCE;
    private double resistanceCoefficient = DEFAULT_RESISTANCECOEFFICIENT;
    private double temperature = DEFAULT_MD_TEMPERATURE;
    /**
     * Starts at 0.0 and changes only through its setter.
     */
    private double starting_kineticEnergy = 0.0;
    private boolean failedInit = false;


    /**
     * Reassigns each editable field from its DEFAULT_ constant and clears both file names to null;
     * the name arrays go back to the shared default arrays.
     */
    public void setDefaults() {
        forceFieldType = DEFAULT_FF;
        integratorType = DEFAULT_INTEGRATOR;
        integratorNames = DEFAULT_INTEGRATOR_NAMES;
        thermostat = DEFAULT_THERMOSTAT;
        thermostatTimeConstant = DEFAULT_THERMOSTAT_TIME_CONSTANT;
        thermostatNames = DEFAULT_THERMOSTAT_NAMES;
        stepSize = DEFAULT_STEPSIZE;
        coolInternals = DEFAULT_COOLINTERNALS;
        coolStrech = DEFAULT_COOLSTRETCH;
        coolAngle = DEFAULT_COOLANGLE;
        coolTranslationRotation = DEFAULT_COOLTRANSLATIONROTATION;
        naturals = DEFAULT_NATURALS;
        angleSelection = DEFAULT_ANGLESELECETION;
        trajectoryFileName = null;
        collectConformations = DEFAULT_COLLECTCONFORMATIONS;
        conformationsFileName = null;
        resistance = DEFAULT_RESISTANCE;
        resistanceCoefficient = DEFAULT_RESISTANCECOEFFICIENT;
        temperature = DEFAULT_MD_TEMPERATURE;
	}

    /**
     * @return the forceFieldType
     */
    public ForceFieldType getForceFieldType() {
        return forceFieldType;
    }

    /**
     * @param forceFieldType the forceFieldType to set
     */
    public void setForceFieldType(ForceFieldType forceFieldType) {
        this.forceFieldType = forceFieldType;
    }

    /**
     * @return the thermostat
     */
    public int getThermostat() {
        return thermostat;
    }

    /**
     * @param thermostat the thermostat to set
     */
    public void setThermostat(int thermostat) {

        // The name lookup runs before the assignment, so an index outside thermostatNames throws
        // ArrayIndexOutOfBoundsException and leaves the current thermostat unchanged. With the
        // default names, passing 2 prints "Set thermostat to Nose-Hoover" to standard error.
        System.err.println("Set thermostat to " + getThermostatNames()[thermostat]);
        this.thermostat = thermostat;
    }

    /**
     * @return the thermostatNames
     */
    public String[] getThermostatNames() {
        return thermostatNames;
    }

    /**
     * @param thermostatNames the thermostatNames to set
     */
    public void setThermostatNames(String[] thermostatNames) {
        this.thermostatNames = thermostatNames;
    }

    /**
     * @return the stepSize
     */
    public double getStepSize() {
        return stepSize;
    }

    /**
     * @param stepSize the stepSize to set
     */
    public void setStepSize(double stepSize) {
        this.stepSize = stepSize;
    }

    /**
     * @return the coolInternals
     */
    public boolean isCoolInternals() {
        return coolInternals;
    }

    /**
     * @param coolInternals the coolInternals to set
     */
    public void setCoolInternals(boolean coolInternals) {
        this.coolInternals = coolInternals;
    }

    /**
     * @return the coolStrech
     */
    public boolean isCoolStrech() {
        return coolStrech;
    }

    /**
     * @param coolStrech the coolStrech to set
     */
    public void setCoolStrech(boolean coolStrech) {
        this.coolStrech = coolStrech;
    }

    /**
     * @return the coolAngle
     */
    public boolean isCoolAngle() {
        return coolAngle;
    }

    /**
     * @param coolAngle the coolAngle to set
     */
    public void setCoolAngle(boolean coolAngle) {
        this.coolAngle = coolAngle;
    }

    /**
     * @return the coolTranslationRotation
     */
    public boolean isCoolTranslationRotation() {
        return coolTranslationRotation;
    }

    /**
     * @param coolTranslationRotation the coolTranslationRotation to set
     */
    public void setCoolTranslationRotation(boolean coolTranslationRotation) {
        this.coolTranslationRotation = coolTranslationRotation;
    }

    /**
     * @return the angleSelection
     */
    public boolean isAngleSelection() {
        return angleSelection;
    }

    /**
     * @param angleSelection the angleSelection to set
     */
    public void setAngleSelection(boolean angleSelection) {
        this.angleSelection = angleSelection;
    }

    /**
     * @return the trajectoryFileName
     */
    public String getTrajectoryFileName() {
        return trajectoryFileName;
    }

    /**
     * @param trajectoryFileName the trajectoryFileName to set
     */
    public void setTrajectoryFileName(String trajectoryFileName) {
        this.trajectoryFileName = trajectoryFileName;
    }

    /**
     * @return the collectConformations
     */
    public boolean isCollectConformations() {
        return collectConformations;
    }

    /**
     * @param collectConformations the collectConformations to set
     */
    public void setCollectConformations(boolean collectConformations) {
        this.collectConformations = collectConformations;
    }

    /**
     * @return the conformationsFileName
     */
    public String getConformationsFileName() {
        return conformationsFileName;
    }

    /**
     * @param conformationsFileName the conformationsFileName to set
     */
    public void setConformationsFileName(String conformationsFileName) {
        this.conformationsFileName = conformationsFileName;
    }

    /**
     * @return the resistance
     */
    public boolean isResistance() {
        return resistance;
    }

    /**
     * @param resistance the resistance to set
     */
    public void setResistance(boolean resistance) {
        this.resistance = resistance;
    }

    /**
     * @return the resistanceCoefficient
     */
    public double getResistanceCoefficient() {
        return resistanceCoefficient;
    }

    /**
     * @param resistanceCoefficient the resistanceCoefficient to set
     */
    public void setResistanceCoefficient(double resistanceCoefficient) {
        this.resistanceCoefficient = resistanceCoefficient;
    }

    /**
     * @return the temperature
     */
    public double getTemperature() {
        return temperature;
    }

    /**
     * @param temperature the temperature to set
     */
    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /**
     * @return the integratorType
     */
    public int getIntegratorType() {
        return integratorType;
    }

    /**
     * @param integratorType the integratorType to set
     */
    public void setIntegratorType(int integratorType) {
        this.integratorType = integratorType;
    }

    /**
     * @return the integratorNames
     */
    public String[] getIntegratorNames() {
        return integratorNames;
    }

    /**
     * @param integratorNames the integratorNames to set
     */
    public void setIntegratorNames(String[] integratorNames) {
        this.integratorNames = integratorNames;
    }

    /**
     * @return the thermostatTimeConstant
     */
    public double getThermostatTimeConstant() {
        return thermostatTimeConstant;
    }

    /**
     * @param thermostatTimeConstant the thermostatTimeConstant to set
     */
    public void setThermostatTimeConstant(double thermostatTimeConstant) {
        this.thermostatTimeConstant = thermostatTimeConstant;
    }

    /**
     * @return the naturals
     */
    public boolean isNaturals() {
        return naturals;
    }

    /**
     * @param naturals the naturals to set
     */
    public void setNaturals(boolean naturals) {
        this.naturals = naturals;
    }

    /**
     * @return the failedInit
     */
    public boolean isFailedInit() {
        return failedInit;
    }

    /**
     * @param failedInit the failedInit to set
     */
    public void setFailedInit(boolean failedInit) {
        this.failedInit = failedInit;
    }

    /**
     * @return the starting_kineticEnergy
     */
    public double getStarting_kineticEnergy() {
        return starting_kineticEnergy;
    }

    /**
     * @param starting_kineticEnergy the starting_kineticEnergy to set
     */
    public void setStarting_kineticEnergy(double starting_kineticEnergy) {
        this.starting_kineticEnergy = starting_kineticEnergy;
    }
}
