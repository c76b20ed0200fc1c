package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.worker.Worker;

import java.util.concurrent.BlockingQueue;

/**
 * Worker that takes inputs from the shared producer, runs its work unit on each
 * and queues each result as soon as it is ready.
 */
public class UnorderedWorkUnitProcessor implements Worker {

	protected final InputProducer inputProducer;
	protected final WorkUnit workUnit;
	protected final BlockingQueue<WorkUnitData> outputQueue;

	public UnorderedWorkUnitProcessor(
		InputProducer inputProducer, WorkUnit workUnit, BlockingQueue<WorkUnitData> outputQueue)
	{
		this.inputProducer = inputProducer;
		this.workUnit = workUnit;
		this.outputQueue = outputQueue;
	}

	@Override
	public void run() {
		try {
			try {
				while(!Thread.currentThread().isInterrupted()) {
					WorkUnitData data;
					// Locks the shared producer so hasNext() and getNext() act as one step between
					// workers, and taken() sees inputs in order.
					synchronized(inputProducer) {
						if(!inputProducer.hasNext())
							break;
						Object input = inputProducer.getNext();
						data = new WorkUnitData(() -> {
							workUnit.setInput(input);
							return workUnit.call();
						});
						taken(data);
					}
					// Runs outside the lock so other workers can take input meanwhile. FutureTask
					// keeps a work unit exception inside data, so the loop goes on.
					data.run();
					finished(data);
				}//end while
			} catch(InterruptedException e) {
				// Skips the END marker, so an interrupted worker puts nothing more.
				throw e;
			} catch(Exception e) {
				// A producer failure becomes an already-run task whose get() throws it. Then the
				// worker ends.
				WorkUnitData failed = new WorkUnitData(() -> { throw e; });
				failed.run();
				outputQueue.put(failed);
			}
			outputQueue.put(WorkUnitData.END);
		} catch(InterruptedException e) {
			// canceled or cleaned up: stop
		}
	}

	/** Called while the input producer is locked, right after an input was taken. */
	protected void taken(WorkUnitData data) throws InterruptedException { }

	protected void finished(WorkUnitData data) throws InterruptedException {
		outputQueue.put(data);
	}

}//end UnorderedWorkUnitProcessor
