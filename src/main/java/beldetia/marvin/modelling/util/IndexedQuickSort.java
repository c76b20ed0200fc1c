package beldetia.marvin.modelling.util;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.util.DoubleIntQuickSort;

/**
 * The IndexedQuickSort class sorts int values together
 * with index values, which are permuted at the same time.
 *
 */

public class IndexedQuickSort implements JLinAlg.Sortable {

    int[] indeces = null;
    int[] intArray = null;
    double[] floatArray = null;
    DoubleIntQuickSort diqs = null;

    /**
     * The sorter works on a double copy of intArray and permutes the shared indeces array in
     * place.
     */
    public IndexedQuickSort(int order, int[] intArray, int[] indeces){
	floatArray = new double[intArray.length];
	for(int i=0; i<intArray.length; i++)floatArray[i] = (double)intArray[i];	
	this.indeces = indeces;
	this.intArray = intArray;
	diqs = new DoubleIntQuickSort(order,floatArray,this.indeces);

    }
    public void qsort(){
	diqs.qsort();
	//the original vector is rearanged according to the sorted indeces
	int[] iaTmp = new int[intArray.length];
	// Assumes indeces started as 0..n-1, so indeces[i] is the original position of the i-th sorted
	// value. Copying through iaTmp keeps values from being overwritten before they are read.
	for(int i=0; i<iaTmp.length;i++){
	    iaTmp[i] = intArray[indeces[i]];
	}
	for(int i=0; i<iaTmp.length;i++){
	    intArray[i] = iaTmp[i];
	}

    }
    public boolean isGreater(int i1, int i2){
	return false;
    }
    public void swap(int i1, int i2){
	;
    }
}
