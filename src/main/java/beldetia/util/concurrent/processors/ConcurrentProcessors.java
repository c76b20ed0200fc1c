/*
 * Builds ConcurrentProcessor instances from an input producer and a work unit factory, choosing
 * the implementation by an int constant. The work-unit path wraps the pair in a worker factory
 * whose createWorker picks unordered or input-ordered workers, hosted by WorkUnitProcessorBase, or
 * uses a single-threaded processor. The pooled path feeds both into a PooledWorkUnitInputAdapter
 * that backs an unordered or input-ordered pooled processor.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.processors.pooledwu.InputOrderedPooledWorkUnitProcessor;
import beldetia.util.concurrent.processors.pooledwu.UnorderedPooledWorkUnitProcessor;
import beldetia.util.concurrent.processors.pooledwu.inputadapt.PooledWorkUnitInputAdapter;
import beldetia.util.concurrent.util.CallableToWorkUnitAdapter;
import beldetia.util.concurrent.worker.Worker;

import com.beldetia.common.annotations.PublicAPI;

import java.util.concurrent.BlockingQueue;

@PublicAPI
public final class ConcurrentProcessors {

	/**
	 * Mode values shared by both create overloads; createPooledWu accepts only the first two.
	 */
	public static final int UNORDERED        = 0;
	public static final int IN_INPUT_ORDER   = 1;
	public static final int SINGLE_THREADED  = 2;

	private ConcurrentProcessors() { }

	/**
	 * Because the mode passes straight through as processorType, SINGLE_THREADED (2) is accepted
	 * here as well as the two orderings.
	 */
	public static final ConcurrentProcessor create(int resultOrder,  InputProducer callableProducer)
	{
		// Each request yields a new CallableToWorkUnitAdapter, so workers never share one.
		WorkUnitFactory workUnitFactory = new WorkUnitFactory() {
			@Override
			public WorkUnit createWorkUnit() throws Exception {
				return new CallableToWorkUnitAdapter();
			}
		};
		return create(resultOrder, callableProducer, workUnitFactory);
	}//end create


	public static final ConcurrentProcessor create(
		int processorType, InputProducer workUnitInputProducer,
		WorkUnitFactory workUnitFactory)
	{
		ConcurrentProcessor wup = null;
		switch(processorType){
			case UNORDERED: {
				// Both ordering cases build the same kind of worker factory and differ only in the
				// Worker class that createWorker returns.
				InOutQueuedWorkerFactory workerFactory = new InOutQueuedWorkerFactory() {
					@Override
					public Worker createWorker(
						InputProducer inputProducer,
						WorkUnit workUnit, BlockingQueue<WorkUnitData> outputQueue)
					{
					    return new UnorderedWorkUnitProcessor(inputProducer, workUnit, outputQueue);
				    }
			    };
			    // The producer and unit factory are stored on the worker factory, not on the
			    // processor, so WorkUnitProcessorBase reaches them only through it.
			    workerFactory.setInputProducer(workUnitInputProducer);
			    workerFactory.setWorkUnitFactory(workUnitFactory);
		    	wup = new WorkUnitProcessorBase(workerFactory);
				break;
			}//end case UNORDERED
			case IN_INPUT_ORDER: {
				InOutQueuedWorkerFactory workerFactory = new InOutQueuedWorkerFactory() {
					@Override
					public Worker createWorker(
						InputProducer inputProducer,
						WorkUnit workUnit, BlockingQueue<WorkUnitData> outputQueue)
					{
				    	return new InputOrderedWorkUnitProcessor(inputProducer, workUnit, outputQueue);
				    }
			    };
			    workerFactory.setInputProducer(workUnitInputProducer);
			    workerFactory.setWorkUnitFactory(workUnitFactory);
		    	wup = new WorkUnitProcessorBase(workerFactory);
				break;
			}//end case IN_INPUT_ORDER
			// Takes the producer and unit factory directly, with no worker factory.
			case SINGLE_THREADED: {
				wup = new SingleThreadedProcessor(
					workUnitInputProducer, workUnitFactory);
				break;
			}//end case SINGLE_THREADED
			// Any other value fails here, e.g. 3 gives "Unknown processor type: 3".
			default: throw new IllegalArgumentException("Unknown processor type: " + processorType);
		}//end switch
		return wup;
	}//end create


	public static final ConcurrentProcessor createPooledWu(
		int resultOrder, InputProducer workUnitInputProducer,
		WorkUnitFactory workUnitFactory) throws Exception
	{
		ConcurrentProcessor wup = null;

		// Built before the mode is checked, so an invalid mode still constructs the adapter, and a
		// failure in that construction surfaces before the mode check.
		PooledWorkUnitInputAdapter input = new PooledWorkUnitInputAdapter(workUnitInputProducer, workUnitFactory);

		switch(resultOrder)
		{
			case UNORDERED: {
 				wup = new UnorderedPooledWorkUnitProcessor(input);
				break;
			} //case UNORDERED
			case IN_INPUT_ORDER: {
				wup = new InputOrderedPooledWorkUnitProcessor(input);
				break;
			} //case IN_INPUT_ORDER
			// SINGLE_THREADED has no pooled form, so 2 fails here with "Unknown result order:2".
			default: throw new IllegalArgumentException("Unknown result order:" + resultOrder);
		}//switch

		return wup;

	}//end createPooledWu


}//end ConcurrentProcessors
