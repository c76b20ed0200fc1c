package beldetia.marvin.modelling.util;

import java.util.BitSet;

/**
 * This class implements a simple set of integers.
 *
 */
public class IntSet {
	/**
	 * The bitset answers membership; items keeps storage order for get(i); weight counts the
	 * elements. Elements must be non-negative, because they are BitSet indices.
	 */
	int size = -1;
	BitSet bitset = null;
	int weight = 0;
	int[] items = null;
	void create(int size) {
		bitset = new BitSet(size);
		this.size = size;
		items = new int[size];
		weight = 0;
	}


	// public constructor: empty set
	public IntSet(int size) {
		create(size);
	}
	// public constructor from array
	public IntSet(int[] a) {
		this(a.length, a);
	}
	
	public IntSet(int size, int[] a) {
		create(size);
		for (int i = 0; i < a.length; i++)
			add(a[i]);
	}
	/**
	 * Equality ignores order: sets are equal when they have the same weight and each element is
	 * found in the other.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof IntSet))
			return false; // not an IntSet
		IntSet is = (IntSet)o;
		// check that all elements of "is" are contained 
		if (getWeight() != is.getWeight()) return false;
		for (int i = 0; i < getWeight(); i++)
			if (!is.contains(get(i)))
				return false;
		// all elements found
		return true;
	}
	/** removes all elements, set returns to the initial state */

	public void removeAll() {
		// The current capacity is kept.
		create(size);
	}
	void ensure(int n) {
		if (weight+n < size)
			return;
		int newsize = weight+1;
		int[] newitems = new int[newsize];
		System.arraycopy(items, 0, newitems, 0, weight);
		size = newsize;
		items = newitems;
	}
	/** adds an element to the set. Nothing happens if the element
	 * is previously added, returns the weight of the set after the addition
	 * */
	public int add(int item) {
		// A duplicate is caught by the bitset, so weight and items stay unchanged.
		if (!bitset.get(item)) {
			ensure(1);
			bitset.set(item);
			items[weight++] = item;
		}
		return weight;
	}
	/** adds several elements to the set, returns the weight of the set
	 * after all the additions */

	public int add(int[] items) {
		for (int i = 0; i < items.length; i++)
			add(items[i]);
		return weight;
	}

	/** true of the element is stored */

	public boolean contains(int item) {
		return bitset.get(item);
	}
	/** true if all elements found */

	public boolean contains(int[] items) {
		for (int i = 0; i < items.length; i++)
			if (!contains(items[i]))
				return false;
		return true;
	}
	/** true of one of the elements found */

	public boolean containsAny(int[] items) {
		for (int i = 0; i < items.length; i++)
			if (contains(items[i]))
				return true;
		return false;
	}
	/** returns the element stored on the given index. Throws 
	 * IndexOutOfBoundsException if the element is not found */
	public int get(int index) {
		if (index<weight && index>=0)
			return items[index];
		else throw new IndexOutOfBoundsException();
	}
	/** clears the element from the set. 
	 * Nothing happens if the element does not exist
	 */
	public int clear(int item) {
		// The last stored element moves into the freed slot, so get(i) order changes after a
		// clear.
		if (bitset.get(item)) { // it exists
			for (int i = 0; i < weight; i++) {
				if (items[i] == item)
					items[i] = items[weight-1];
			}
			weight--;
			bitset.clear(item);
		}
		return weight;
	}
	/**
	 * Expects a non-empty set; removes the element in the highest slot.
	 */
	public int removeLast() {
		weight--;
		bitset.clear(items[weight]);
		return items[weight];
	}

	/** returns the weight of the set */
	public int getWeight() {
		return weight;
	}
	/** gets the elements stored in the set */

	public int[] get() {
		// Returns a copy of the first weight entries in storage order.
		int[] ret = new int[weight];
		System.arraycopy(items, 0, ret, 0, weight);
		return ret;
	}
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("{");
		for (int i = 0; i< getWeight(); i++) {
			if (i > 0)
				b.append(", ");
			else b.append(' ');
			b.append(get(i));
		}
		b.append(" }");
		return b.toString();
	}

}
