package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;

import java.util.concurrent.BlockingQueue;

/**
 * Worker that queues each result's place as soon as it takes the input, so results
 * come out in input order; the reader waits for a place until its result is ready.
 */
public class InputOrderedWorkUnitProcessor extends UnorderedWorkUnitProcessor {

	public InputOrderedWorkUnitProcessor(
		InputProducer inputProducer, WorkUnit workUnit, BlockingQueue<WorkUnitData> outputQueue)
	{
		super(inputProducer, workUnit, outputQueue);
	}

	@Override
	protected void taken(WorkUnitData data) throws InterruptedException {
		// Queued under the producer lock, so queue order is input order. On a full queue the
		// worker blocks with the lock held, and no worker takes input.
		outputQueue.put(data);
	}

	@Override
	protected void finished(WorkUnitData data) { }

}//end InputOrderedWorkUnitProcessor
