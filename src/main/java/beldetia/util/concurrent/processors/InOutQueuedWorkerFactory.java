package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;
import beldetia.util.concurrent.worker.Worker;

import java.util.concurrent.BlockingQueue;

/** Makes workers that share one input producer and put their results into one output queue. */
public abstract class InOutQueuedWorkerFactory {

	private InputProducer inputProducer = null;
	private WorkUnitFactory workUnitFactory = null;

	public void setInputProducer(InputProducer inputProducer) {
		this.inputProducer = inputProducer;
	}

	public void setWorkUnitFactory(WorkUnitFactory workUnitFactory) {
		this.workUnitFactory = workUnitFactory;
	}

	/**
	 * Subclasses choose the worker type. All workers of one factory share the input producer.
	 */
	public abstract Worker createWorker(
		InputProducer inputProducer, WorkUnit workUnit, BlockingQueue<WorkUnitData> outputQueue);

	/** A worker with a work unit of its own. */
	public Worker createWorker(BlockingQueue<WorkUnitData> outputQueue) throws Exception {
		// Both setters must have run first. A fresh work unit per call keeps work units unshared
		// between workers.
		return createWorker(inputProducer, workUnitFactory.createWorkUnit(), outputQueue);
	}

}//end InOutQueuedWorkerFactory
