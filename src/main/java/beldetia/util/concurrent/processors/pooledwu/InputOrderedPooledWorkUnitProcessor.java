/*
 * Shares pooled work units among the worker threads while keeping results in input order. The
 * adapter is the shared input producer and yields Callables that each borrow a pooled work unit.
 * Each worker wraps them in a CallableToWorkUnitAdapter, which only calls the Callable.
 * InputOrderedWorkUnitProcessor queues each result's place as soon as its input is taken.
 */
package beldetia.util.concurrent.processors.pooledwu;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.processors.InOutQueuedWorkerFactory;
import beldetia.util.concurrent.processors.InputOrderedWorkUnitProcessor;
import beldetia.util.concurrent.processors.WorkUnitData;
import beldetia.util.concurrent.processors.WorkUnitProcessorBase;
import beldetia.util.concurrent.processors.pooledwu.inputadapt.PooledWorkUnitInputAdapter;
import beldetia.util.concurrent.util.CallableToWorkUnitAdapter;
import beldetia.util.concurrent.worker.Worker;

import java.util.concurrent.BlockingQueue;

/** Runs the Callables of a pooled work unit adapter, the work units shared among the threads. */
public class InputOrderedPooledWorkUnitProcessor extends WorkUnitProcessorBase {

	public InputOrderedPooledWorkUnitProcessor(PooledWorkUnitInputAdapter input) {
		super(new InOutQueuedWorkerFactory() {
			@Override
			public Worker createWorker(
				InputProducer inputProducer, WorkUnit workUnit, BlockingQueue<WorkUnitData> outputQueue)
			{
				return new InputOrderedWorkUnitProcessor(inputProducer, workUnit, outputQueue);
			}
		});
		workerFactory.setInputProducer(input);
		// A constructor reference is used because the base factory creates a new work unit for
		// every worker it makes.
		workerFactory.setWorkUnitFactory(CallableToWorkUnitAdapter::new);
	}

}//end InputOrderedPooledWorkUnitProcessor
