/*
 * Treats several input producers as one. Each getNext takes one item from every wrapped producer
 * and returns them as an Object array in producer order.
 */
package beldetia.util.concurrent.marvin;

import beldetia.util.concurrent.InputProducer;

import com.beldetia.common.annotations.PublicAPI;

import java.util.concurrent.ExecutionException;

@PublicAPI
public class CompositeInputProducer implements InputProducer {
		
	/**
	 * Must be set, by constructor or setter, before hasNext or getNext, since both read its
	 * length.
	 */
	protected InputProducer[] inputProducers = null;
	
	public CompositeInputProducer() { }
	
	public CompositeInputProducer(InputProducer[] inputProducers) {
		setInputProducers(inputProducers);
	}

	public void setInputProducers(InputProducer[] inputProducers)
	{ 
		this.inputProducers = inputProducers;
	}
		
	@Override
	public boolean hasNext() throws InterruptedException, ExecutionException {
		// Stops at the first exhausted producer, so any one running dry ends the whole set; an
		// empty array yields true.
		for(int i = 0; i < inputProducers.length; i++) {
			if(!inputProducers[i].hasNext())
				return false;
		}//end for
		return true;
	}

	@Override
	public Object getNext() throws InterruptedException, ExecutionException {
		// Slot i holds producer i's item, e.g. two producers give a two-element array.
		Object[] inputs = new Object[inputProducers.length];
		for(int i = 0; i < inputProducers.length; i++) {
			inputs[i] = inputProducers[i].getNext();
		}//end for
		return inputs;
	}
	
}//end CompositeInputProducer
