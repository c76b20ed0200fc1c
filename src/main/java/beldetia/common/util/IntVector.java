/*
 * Keeps ints in an array that grows by doubling; only the first size entries count, and reads,
 * writes and searches stay below size.
 */
package beldetia.common.util;

import java.util.Arrays;

/** Growable array of ints. */
public class IntVector {
    private int[] data;
    private int size;

    public IntVector() { this(10); }

    public IntVector(int capacity) { data = new int[Math.max(capacity, 1)]; }

    /** A vector holding a copy of the values. */
    public IntVector(int[] values) { data = Arrays.copyOf(values, Math.max(values.length, 1)); size = values.length; }

    public int size() { return size; }

    public void add(int v) {
        // The array length is at least 1, so size * 2 always grows a full array, for example 10 to
        // 20.
        if (size == data.length) data = Arrays.copyOf(data, size * 2);
        data[size++] = v;
    }

    public void addAll(IntVector v) { for (int i = 0; i < v.size; i++) add(v.data[i]); }

    /**
     * The index is checked against size, not the array length, so a slot beyond size but within
     * capacity still throws.
     */
    public int get(int i) { check(i); return data[i]; }

    public void set(int i, int v) { check(i); data[i] = v; }

    public void clear() { size = 0; }

    public int indexOf(int v) { return indexOf(v, 0); }

    /**
     * Returns -1 when v does not occur at or after from.
     */
    public int indexOf(int v, int from) {
        for (int i = from; i < size; i++) if (data[i] == v) return i;
        return -1;
    }

    public boolean contains(int v) { return indexOf(v) >= 0; }

    public int count(int v) {
        int n = 0;
        for (int i = 0; i < size; i++) if (data[i] == v) n++;
        return n;
    }

    /** Removes the element at index i and returns it. */
    public int remove(int i) {
        int v = get(i);
        // Moves the later elements one place left; the old last slot keeps a stale value beyond
        // size.
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        size--;
        return v;
    }

    /** Removes the first occurrence of v; returns whether it was found. */
    public boolean removeElement(int v) {
        int i = indexOf(v);
        if (i >= 0) remove(i);
        return i >= 0;
    }

    /**
     * Sorts only the used part.
     */
    public void sort() { Arrays.sort(data, 0, size); }

    public int[] toArray() { return Arrays.copyOf(data, size); }

    private void check(int i) { if (i < 0 || i >= size) throw new ArrayIndexOutOfBoundsException(i); }

    @Override
    public String toString() { return Arrays.toString(toArray()); }
}
