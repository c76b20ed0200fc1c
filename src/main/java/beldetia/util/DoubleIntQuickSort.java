/*
 * Sorts the double array in place by recursive quicksort and makes every swap in the int array
 * too, keeping pairs together; ia must be at least as long as fa.
 */
package beldetia.util;

/**
 *
 * Quicksort for double / integer pairs, either increasing or decreasing
 */

public class DoubleIntQuickSort{

	public static final int ASCENDING = 1;
	public static final int DESCENDING = 2;

	double[] fa;
	int[] ia;
	int order;

	public DoubleIntQuickSort(int order, double fa[], int ia[]){
		this.order = order;
		this.fa = fa;
		this.ia = ia;
	}

	/**
	 * An empty array gives right = -1 and returns at once.
	 */
	public void qsort(){
		qsort(0, fa.length - 1);
	}

	public void qsort(int left, int right){
		if (left >= right) return;
		swap(left, (left+right)/2 );
		int last = left;
		for (int i = left+1; i <= right; i++) {
			if (compare(left, i)) {
				if (last + 1 == i)	last++;
				else {
					last++;
					swap(last,i);
				}
			}
		}
		if (left != last) {
			swap(left, last);
		}
		qsort(left, last - 1);
		qsort(last + 1, right);
	}

	private boolean compare ( int i1, int i2 ) {
		// True when i2 belongs before the pivot at i1; any order other than ASCENDING sorts
		// descending.
		return order == ASCENDING ? fa[i1] > fa[i2] : fa[i1] < fa[i2];
	}

	private void swap ( int i1, int i2 ) {
		double ftmp = fa[i1];
		fa[i1] = fa[i2];
		fa[i2] = ftmp;
		int itmp = ia[i1];
		ia[i1] = ia[i2];
		ia[i2] = itmp;
	}
}
