/*
 * Keeps doubles in an array that grows by doubling; only the first size entries count.
 */
package beldetia.common.util;

import java.util.Arrays;

/** Growable array of doubles. */
public class DoubleVector {
    private double[] data = new double[10];
    private int size;

    public DoubleVector() { }

    public DoubleVector(int capacity) { data = new double[Math.max(capacity, 1)]; }

    /** A vector holding a copy of the values. */
    public DoubleVector(double[] values) { data = Arrays.copyOf(values, Math.max(values.length, 1)); size = values.length; }

    public void add(double v) {
        // Every constructor gives the array a length of at least 1, so doubling a full array
        // always makes room.
        if (size == data.length) data = Arrays.copyOf(data, size * 2);
        data[size++] = v;
    }

    public int size() { return size; }

    public void clear() { size = 0; }

    public double[] toArray() { return Arrays.copyOf(data, size); }
}
