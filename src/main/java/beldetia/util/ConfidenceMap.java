/*
 * Collects, for each key, competing candidate values, each with the list of sources that proposed
 * it and a summed confidence score. For each key, values are held sorted by descending score, so
 * index 0 is always the current best. Adding a further source to an existing value removes it,
 * updates its score and reinserts it, keeping that order correct. Sources that share any id count
 * once, at their highest confidence. Subclasses can override bonus to seed a value's starting
 * score and compare to order values with equal scores.
 */
package beldetia.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Multimap for sources providing different valuations tracked by their confidence.
 * 
 * @param <K> the key type
 * @param <V> the value type provided by the source
 */
public class ConfidenceMap<K, V> {
    /**
     * A source is identified by its ids array; two sources overlap when they share at least one
     * id.
     */
    public static class Source {
        public final Object[] ids;
        public final Object variant;
        public final int confidence;
        public Source(Object id, int confidence) {
            this(id, null, confidence);
        }
        public Source(Object id, Object variant, int confidence) {
            this(new Object[] {id}, variant, confidence);
        }
        public <T> Source(T[] ids, int confidence) {
            this(ids, null, confidence);
        }
        public <T> Source(T[] ids, Object variant, int confidence) {
            this.ids = ids;
            this.variant = variant;
            this.confidence = confidence;
        }
        @Override public String toString() {
            String res = ids.length == 1 ? ids[0].toString() : Arrays.asList(ids).toString();
            if (variant != null) {
                res += "/" + variant;
            }
            return res;
        }
        public boolean overlaps(Source that) {
            // Ids are compared with equals, checking every id of this source against the list of
            // the other's.
            return Arrays.stream(this.ids).anyMatch(id -> Arrays.asList(that.ids).contains(id));
        }
    }
    
    public static class Value<V> {
        public final V value;
        public final List<Source> sources;
        private double score;
        public Value(V value, Source source, double bonus) {
            this.value = value;
            sources = new ArrayList<>();
            // The score starts at the subclass bonus before the first source's confidence is
            // added.
            score = bonus;
            addSource(source);
        }
        public void addSource(Source source) {
            // Scoring example: source A (ids [x], confidence 5) gives 5; adding B ([x], 8)
            // overlaps with max 5, so the score rises by 3 to 8; adding C ([x,y], 4) overlaps with
            // max 8 and changes nothing; adding D ([z], 2) adds 2, giving 10.
            int prevScore = Integer.MIN_VALUE;
            boolean hadPrevious = false;
            for (Source other : sources) {
                if (other.overlaps(source)) {
                    hadPrevious = true;
                    prevScore = Math.max(prevScore, other.confidence);
                }
            }
            // The source is recorded even when it adds nothing to the score.
            sources.add(source);
            if (hadPrevious) {
                if (source.confidence > prevScore) {
                    score += -prevScore + source.confidence;
                }
            } else {
                score += source.confidence;
            }
        }
        @Override public String toString() {
            if (sources.size() == 1) {
                return value + " (source=" + sources.get(0) + " \u2211=" + score + ")";
            }
            return value + " (sources=" + sources + " \u2211=" + score + ")";
        }
    }
    
    /**
     * Hook for subclasses; the default gives every new value a starting score of 0.
     */
    public double bonus(K key, V value) {
        return 0;
    }
    /**
     * Hook for subclasses to break score ties; the default 0 leaves tied values in
     * insertion-search order.
     */
    protected int compare(V value1, V value2) {
        return 0;
    }
    
    private MultiMap<K, Value<V>> allEntries = new MultiMap<K, Value<V>>() {
        @Override protected void addValue(Value<V> value, List<Value<V>> values) {
            // The comparator ranks higher scores first (v2 - v1 negative means v1 goes earlier),
            // so binary search finds the insertion point in the descending list.
            int index = Collections.binarySearch(values, value, new Comparator<Value<V>>() {
                @Override public int compare(Value<V> v1, Value<V> v2) {
                    double res = v2.score - v1.score;
                    if (res < 0) return -1;
                    if (res > 0) return 1;
                    return ConfidenceMap.this.compare(v1.value, v2.value);
                }
            });
            // A negative result encodes the insertion point as -(point) - 1; a match inserts at
            // the found position among equal-ranked values.
            if (index < 0) index = -index - 1;
            values.add(index, value);
        }
    };
    
    public void put(K key, V value, Source source) {
        Value<V> v = existingEntry(key, value);
        if (v == null) {
            allEntries.put(key, new Value<>(value, source, bonus(key, value)));
        } else {
            // Source does not override equals, so only the very same Source object is skipped; a
            // distinct source with equal ids is added and scored by the overlap rule.
            if (v.sources.contains(source)) {
                return;
            }
            // The value leaves the sorted list before its score changes, because binary search
            // needs each listed value to stay where it was ordered.
            allEntries.delete(key, v);
            v.addSource(source);
            allEntries.put(key, v);
        }
    }
    
    public void remove(K key) {
        allEntries.remove(key);
    }
    
    private Value<V> existingEntry(K key, V value) {
        List<Value<V>> values = getAll(key);
        if (values == null) return null;
        for (Value<V> v : values) {
            // Values are matched by equals, so at most one Value exists per distinct value under a
            // key.
            if (v.value.equals(value)) {
                return v;
            }
        }
        return null;
    }
    
    public List<Value<V>> getAll(K key) {
        return allEntries.get(key);
    }
    
    public V getBest(K key) {
        List<Value<V>> all = getAll(key);
        // Returns null when no list exists for the key; otherwise index 0 is the highest-scored
        // value.
        if (all == null) return null;
        return all.get(0).value;
    }

    public Value<V> getBestMapping(K key) {
        List<Value<V>> all = getAll(key);
        if (all == null) return null;
        return all.get(0);
    }

    public Set<K> keySet() {
        return allEntries.keySet();
    }
}
