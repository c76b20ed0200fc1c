/*
 * Stores named values in a LinkedHashMap, so getKeys lists them in insertion order. A null value
 * removes its key, so getObject and getString return null only for absent keys.
 */
package beldetia.struc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Named properties of a molecule, kept in insertion order. */
public class MPropertyContainer implements Cloneable, java.io.Serializable {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public void setString(String key, String value) { setObject(key, value); }

    public void setObject(String key, Object value) {
        if (value == null) map.remove(key); else map.put(key, value);
    }

    public Object getObject(String key) { return map.get(key); }

    /** The property as a string (null if absent). */
    public String getString(String key) {
        Object v = map.get(key);
        return v == null ? null : v.toString();
    }

    public int size() { return map.size(); }

    /**
     * A copy, so editing the list leaves the container unchanged.
     */
    public List<String> getKeys() { return new ArrayList<>(map.keySet()); }

    public void clear() { map.clear(); }

    @Override
    public MPropertyContainer clone() {
        MPropertyContainer c = new MPropertyContainer();
        // New map, same value objects: a mutable value stays shared between the copies.
        c.map.putAll(map);
        return c;
    }
}
