package beldetia.util.concurrent.processors.pooledwu.inputadapt;

import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import beldetia.util.concurrent.WorkUnitFactory;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;

/**
 * Turns each input into a Callable that borrows a work unit from a pool (making a new one
 * only when all are busy), runs it on the input and gives it back.
 */
public class PooledWorkUnitInputAdapter implements InputProducer<Callable<Object>> {

	private final InputProducer inputProducer;
	private final WorkUnitFactory workUnitFactory;
	private final Queue<WorkUnit> pool = new ConcurrentLinkedQueue<>();

	public PooledWorkUnitInputAdapter(InputProducer inputProducer, WorkUnitFactory workUnitFactory) {
		this.inputProducer = inputProducer;
		this.workUnitFactory = workUnitFactory;
	}

	@Override
	public boolean hasNext() throws InterruptedException, ExecutionException {
		return inputProducer.hasNext();
	}

	@Override
	public Callable<Object> getNext() throws InterruptedException, ExecutionException {
		// The input is taken now, in the caller's thread. The work unit is borrowed only when the
		// Callable runs.
		Object input = inputProducer.getNext();
		return () -> {
			WorkUnit workUnit = pool.poll();
			if(workUnit == null)
				workUnit = workUnitFactory.createWorkUnit();
			try {
				workUnit.setInput(input);
				return workUnit.call();
			} finally {
				// Given back even when the call throws. The pool never shrinks.
				pool.offer(workUnit);
			}
		};
	}

}//end PooledWorkUnitInputAdapter
