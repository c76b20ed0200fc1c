/*
 * Processes inputs one at a time in the caller's thread, so results come in input order. start()
 * makes the single work unit. Each getNext() then takes one input from the producer, feeds it to
 * that unit and returns its result. start() must run before getNext(), because the work unit is
 * null until then.
 */
package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.concurrent.ExecutionException;

/** Runs one work unit in the reader's thread, one input per getNext(). */
public class SingleThreadedProcessor implements ConcurrentProcessor {

	private final InputProducer inputProducer;
	private final WorkUnitFactory workUnitFactory;
	private WorkUnit workUnit = null;
	/**
	 * Volatile so that a cancel() from another thread is seen by hasNext(); after it, hasNext() is
	 * false even when input is left.
	 */
	private volatile boolean canceled = false;

	public SingleThreadedProcessor(InputProducer inputProducer, WorkUnitFactory workUnitFactory) {
		this.inputProducer = inputProducer;
		this.workUnitFactory = workUnitFactory;
	}

	/** Nothing is queued: each result is computed when asked for. */
	@Override
	public void setMaxOutputQueueSize(int size) { }

	/** Always the reader's thread only. */
	@Override
	public void setWorkerThreadCount(int count) { }

	@Override
	public void start() throws ExecutionException {
		try {
			workUnit = workUnitFactory.createWorkUnit();
		} catch(Exception e) {
			throw new ExecutionException(e);
		}
	}

	@Override
	public boolean hasNext() throws InterruptedException, ExecutionException {
		return !canceled && inputProducer.hasNext();
	}

	@Override
	public Object getNext() throws InterruptedException, ExecutionException {
		Object input = inputProducer.getNext();
		// Any exception from the work unit, checked or unchecked, is rethrown as the cause of an
		// ExecutionException.
		try {
			workUnit.setInput(input);
			return workUnit.call();
		} catch(Exception e) {
			throw new ExecutionException(e);
		}
	}

	@Override
	public void cancel() {
		canceled = true;
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	@Override
	public void cleanup(long timeout) { }

	@Override
	public void cleanup() { }

}//end SingleThreadedProcessor
