package beldetia.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A map from each key to a list of values; subclasses choose where a value goes in its list. */
public class MultiMap<K, V> {

    private final Map<K, List<V>> map = new LinkedHashMap<>();

    /**
     * Hook for subclasses. The list is never null and is already in the map, so the position
     * chosen here is kept.
     */
    protected void addValue(V value, List<V> values) {
        values.add(value);
    }

    public void put(K key, V value) {
        addValue(value, map.computeIfAbsent(key, k -> new ArrayList<>()));
    }

    public void delete(K key, V value) {
        List<V> values = map.get(key);
        // The key goes once its last value is removed, so get() yields null rather than an empty
        // list. remove(Object) drops only the first equal value.
        if (values != null && values.remove(value) && values.isEmpty()) {
            map.remove(key);
        }
    }

    public void remove(K key) {
        map.remove(key);
    }

    /** The key's values, null if it has none. */
    public List<V> get(K key) {
        return map.get(key);
    }

    public Set<K> keySet() {
        return map.keySet();
    }
}
