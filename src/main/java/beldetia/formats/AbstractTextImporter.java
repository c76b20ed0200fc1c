/*
 * Builds a format string name[:options] by reflection from the Format annotation of an object's
 * class and from the FormatOption fields of that class and its superclasses. importFromString
 * imports the string through that format, so the field values of a subclass choose the import
 * options.
 */
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the typed importers: imports through the format string that the
 * {@link Format} and {@link FormatOption} annotations of the class give.
 */
public abstract class AbstractTextImporter {

    public Molecule importFromString(String source) throws IOException {
        return MolImporter.importMol(source, toString());
    }

    @Override
    public String toString() {
        return formatString(this);
    }

    /** Renders {@code name[:opt1 sep opt2 ...]} from the annotations of the object's class. */
    static String formatString(Object options) {
        Format format = options.getClass().getAnnotation(Format.class);
        List<String> opts = new ArrayList<>();
        // Walks from the concrete class up to Object, so subclass options come before inherited
        // ones; order() sorts only within one class.
        for (Class<?> c = options.getClass(); c != Object.class; c = c.getSuperclass()) {
            List<Field> fields = new ArrayList<>();
            for (Field f : c.getDeclaredFields()) {
                if (f.isAnnotationPresent(FormatOption.class)) {
                    fields.add(f);
                }
            }
            fields.sort(Comparator.comparingInt(f -> f.getAnnotation(FormatOption.class).order()));
            for (Field f : fields) {
                String s = optionString(f, options);
                if (!s.isEmpty()) {
                    opts.add(s);
                }
            }
        }
        String name = format == null ? "" : format.name();
        // Without options the bare name is returned; otherwise, for example, the name inchikey
        // with options SAbs and Woff and the default separator gives inchikey:SAbs,Woff.
        return opts.isEmpty() ? name : name + ":" + String.join(format.separator(), opts);
    }

    private static String optionString(Field f, Object options) {
        FormatOption o = f.getAnnotation(FormatOption.class);
        try {
            f.setAccessible(true);
            Object v = f.get(options);
            if (v instanceof Boolean) {
                // A true Boolean gives the fixed string and a false one gives nothing; null gives
                // empty, which the caller drops; any other value is formatted into the string.
                return (Boolean) v ? o.string() : "";
            }
            return v == null ? "" : String.format(o.string(), v);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
