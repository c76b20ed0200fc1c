/*
 * Supplies inputs without end from a bounded queue that callers refill through reuse; a subclass
 * may override createInput to make fresh inputs when the queue is empty.
 */
package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import com.beldetia.common.annotations.PublicAPI;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;

@PublicAPI
public class ReusableInputProducer implements InputProducer {
	
	private ArrayBlockingQueue inputQueue = null;
	
	public ReusableInputProducer(Object[] inputs) {
		// Capacity is ten times the initial count, e.g. 3 inputs give 30 slots; offer drops items
		// past that, and an empty array gives capacity zero, which ArrayBlockingQueue rejects.
		inputQueue = new ArrayBlockingQueue(10 * inputs.length);
		for(int i = 0; i < inputs.length; i++) {
			inputQueue.offer(inputs[i]);
		}//end for
	}
	
	public void reuse(Object input) {
		inputQueue.offer(input);
	}
	
	@Override
	public boolean hasNext() throws InterruptedException, ExecutionException {
		return true;
	}

	@Override
	public Object getNext() throws InterruptedException, ExecutionException {
		if(inputQueue.size() == 0) {
			Object input = createInput();
			if(input != null)
				return input;
		}//end if
		// With the default createInput returning null, this blocks until reuse supplies an item.
		return inputQueue.take();
	}
	
	protected Object createInput() {
		return null;
	}
	
}//end ReusableInputProducer
