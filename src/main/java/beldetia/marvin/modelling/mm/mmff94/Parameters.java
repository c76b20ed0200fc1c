package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.AtomTypeProperties;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraAngleHashMap;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraBondHashMap;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraStretchBendHashMap;
import beldetia.marvin.modelling.mm.mmff94.extra.ExtraTorsionHashMap;

import java.io.InputStream;

/**
 * Class Parameters holds the details of the MMFF94 parameters
 * and can be accessed trough the static {@link #getMMFFParameters()}
 * method.
 *
 */
public class Parameters {

    /**
     * FFAtomTypeArray instance.
     */
    private FFAtomTypeArray ata;

    /**
     * AngleHashMap instance.
     */
    private AngleHashMap ahm;

    /**
     * BondHashMap instance.
     */
    private BondHashMap bhm;

    /**
     * StretchBendHashMap instance.
     */
    private StretchBendHashMap sbhm;

    /**
     * TorsionHashMap instance.
     */
    private TorsionHashMap thm;

    /**
     * OutOfPlaneHashMap instance.
     */
    private OutOfPlaneHashMap oophm;

    /**
     * AtomTypeProperties instance.
     */
    private AtomTypeProperties atp;

    /**
     * ExtraStretchBendHashMap instance.
     */
    private ExtraStretchBendHashMap extrasbhm;

    /**
     * ExtraBondHashMap instance.
     */
    private ExtraBondHashMap extrabhm;

    /**
     * ExtraAngleHashMap instance.
     */
    private ExtraAngleHashMap extraahm;

    /**
     * ExtraTorsionHashMap instance.
     */
    private ExtraTorsionHashMap extrathm;

    /**
     * Static MMFF94 parameters instance.
     */
    private static final Parameters MMFF94_PARAMETERS = new Parameters();

    /**
     * Returns static Parameters instance.
     * @return Parameters instance
     */
    public static Parameters getMMFFParameters() {
        // The one instance is built when the class initializes, and every caller shares the same
        // maps.
        return MMFF94_PARAMETERS;
    }

    /**
     * Private Constructor. It creates the Parameters.
     */
    private Parameters() {
        // If any step throws MMFF94Exception, the trace is printed and the singleton is still
        // created. Fields assigned after the failing step stay null, so their getters return null.
        try {
            // The resource name is resolved relative to this class's package.
            InputStream in = getClass().getResourceAsStream("MMFF94_parameters.xml");
            // This single parser feeds every reader below, and each reader pulls its own section
            // from it.
            XMLParser xml = new XMLParser(in);
            ata = new FFAtomTypeArray(xml);
            ahm = new AngleHashMap();
            ahm.xmlImport(xml);
            bhm = new BondHashMap();
            bhm.xmlImport(xml);
            sbhm = new StretchBendHashMap();
            sbhm.xmlImport(xml);
            thm = new TorsionHashMap();
            thm.xmlImport(xml);
            oophm = new OutOfPlaneHashMap();
            oophm.xmlImport(xml);
            // This must come before ExtraTorsionHashMap, which takes atp in its constructor.
            atp = new AtomTypeProperties(xml);
            //extra stretch-bend,bond,angle and torsion params
            extrasbhm = new ExtraStretchBendHashMap();
            extrasbhm.xmlImport(xml);
            sbhm.setExtraComponentProviderHM(extrasbhm); //set extra stretch-bend
            extrabhm = new ExtraBondHashMap();
            extrabhm.xmlImport(xml);
            bhm.setExtraComponentProviderHM(extrabhm); //set extra bond
            extraahm = new ExtraAngleHashMap();
            extraahm.xmlImport(xml);
            ahm.setExtraComponentProviderHM(extraahm); //set extra angle
            // The extra torsion map gets no xmlImport call here; its only input is atp.
            extrathm = new ExtraTorsionHashMap(atp);
            thm.setExtraComponentProviderHM(extrathm); //set extra torsion
            // Van der Waals and charge parameters go through static methods and are not held by
            // this instance.
            VanDerWaals.readParameters(xml);
            Charges.readParameters(xml);
        } catch (MMFF94Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns FFAtomTypeArray instance.
     * @return FFAtomTypeArray instance
     */
    public FFAtomTypeArray getFFAtomTypeArray() {
        return ata;
    }

    /**
     * Returns AngleHashMap instance.
     * @return AngleHashMap instance
     */
    public AngleHashMap getAngleHashMap() {
        return ahm;
    }

    /**
     * Returns BondHashMap instance.
     * @return BondHashMap instance
     */
    public BondHashMap getBondHashMap() {
        return bhm;
    }

    /**
     * Returns StretchBendHashMap instance.
     * @return StretchBendHashMap instance
     */
    public StretchBendHashMap getStretchBendHashMap() {
        return sbhm;
    }

    /**
     * Returns TorsionHashMap instance.
     * @return TorsionHashMap instance
     */
    public TorsionHashMap getTorsionHashMap() {
        return thm;
    }

    /**
     * Returns OutOfPlaneHashMap instance.
     * @return OutOfPlaneHashMap instance
     */
    public OutOfPlaneHashMap getOutOfPlanHashMap() {
        return oophm;
    }

    /**
     * Returns AtomTypeProperties instance.
     * @return AtomTypeProperties instance
     */
    public AtomTypeProperties getAtomTypeProp() {
        return atp;
    }

    /**
     * Returns ExtraAngleHashMap instance.
     * @return ExtraAngleHashMap instance
     */
    public ExtraAngleHashMap getExtraAngleHashMap() {
        return extraahm;
    }

    /**
     * Returns ExtraBondHashMap instance.
     * @return ExtraBondHashMap instance
     */
    public ExtraBondHashMap getExtraBondHashMap() {
        return extrabhm;
    }

    /**
     * Returns ExtraStretchBendHashMap instance.
     * @return ExtraStretchBendHashMap instance
     */
    public ExtraStretchBendHashMap getExtraStretchBendHashMap() {
        return extrasbhm;
    }

    /**
     * Returns ExtraTorsionHashMap instance.
     * @return ExtraTorsionHashMap instance
     */
    public ExtraTorsionHashMap getExtraTorsionHashMap() {
        return extrathm;
    }
}
