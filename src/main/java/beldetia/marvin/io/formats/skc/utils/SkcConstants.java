/*
 * Holds lookup tables from SKC record and property codes to their names, each built once at class
 * load by reflection over the nested constant classes of Constants. A table that lists several
 * classes merges them, so a code shared by two classes takes its name from the later class.
 */
package beldetia.marvin.io.formats.skc.utils;

import beldetia.marvin.io.formats.skc.skcimport.Constants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Code to name tables of the SKC records for {@link SkcObject}, built from the codes of
 * {@link Constants}.
 */
public final class SkcConstants {

    public static final Map<Integer, String> skcObjects = names(Constants.ObjectTypes.class);
    /**
     * On codes shared between the header, molecule and shape classes, the shape names are the ones
     * kept.
     */
    public static final Map<Integer, String> commonProps = names(Constants.HeaderConstants.class,
            Constants.MoleculeConstants.class, Constants.ShapeConstants.class);
    public static final Map<Integer, String> rectProps = names(Constants.ShapeConstants.class);
    public static final Map<Integer, String> lineProps = names(Constants.LineConstants.class);
    /**
     * ellipseProps and chiralProps are the same map object as rectProps, so a change to one shows
     * in all three.
     */
    public static final Map<Integer, String> ellipseProps = rectProps;
    public static final Map<Integer, String> circleProps = names(Constants.CircleArcConstants.class);
    public static final Map<Integer, String> splineProps = names(Constants.SplineConstants.class);
    public static final Map<Integer, String> textProps = names(Constants.TextBoxConstants.class);
    public static final Map<Integer, String> arrowProps = names(Constants.ArrowConstants.class);
    public static final Map<Integer, String> rgroupProps = names(Constants.RgroupIdConstants.class);
    public static final Map<Integer, String> chiralProps = rectProps;
    public static final Map<Integer, String> rlogicProps = names(Constants.RLogicConstants.class);
    public static final Map<Integer, String> bondProps = names(Constants.BondConstants.class);
    /**
     * An atom constant sharing a code with a super-atom constant replaces that name here.
     */
    public static final Map<Integer, String> atomProps = names(Constants.SuperAtomConstants.class,
            Constants.AtomConstants.class);
    public static final Map<Integer, String> sgroupProps = names(Constants.SgroupConstants.class);
    public static final Map<Integer, String> dataSgroupProps = names(Constants.AttachedDataConstants.class);
    public static final Map<Integer, String> sgroupTypes = names(Constants.SgroupTypes.class);

    private SkcConstants() {
    }

    /** The public int constants of the classes by value; a later class wins. */
    private static Map<Integer, String> names(Class<?>... classes) {
        Map<Integer, String> map = new HashMap<>();
        for (Class<?> c : classes) {
            for (Field f : c.getFields()) {
                // Only static int fields are taken, public ones including inherited, since
                // getFields returns just those; instance fields and other types are skipped.
                if (f.getType() == int.class && Modifier.isStatic(f.getModifiers())) {
                    try {
                        // getInt(null) works because the field is static. A failure is rethrown
                        // unchecked, and because this runs in a static initializer it surfaces as
                        // ExceptionInInitializerError when the class loads.
                        map.put(f.getInt(null), f.getName());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return map;
    }
}
