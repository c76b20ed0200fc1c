package beldetia.util.concurrent.processors;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.worker.Worker;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs the workers of a worker factory on a thread pool and hands out what they queue.
 * Usage: set up, {@link #start()}, then read with hasNext()/getNext(), finally cleanup().
 */
public class WorkUnitProcessorBase implements ConcurrentProcessor {

	protected final InOutQueuedWorkerFactory workerFactory;
	private int workerThreadCount = Runtime.getRuntime().availableProcessors();
	/**
	 * Both settings are read only by start(). A value below 1 makes start() throw
	 * IllegalArgumentException.
	 */
	private int maxOutputQueueSize = 100;
	private BlockingQueue<WorkUnitData> outputQueue = null;
	private ExecutorService executor = null;
	private int runningWorkers = 0;
	private WorkUnitData next = null;
	private volatile boolean canceled = false;

	public WorkUnitProcessorBase(InOutQueuedWorkerFactory workerFactory) {
		this.workerFactory = workerFactory;
	}

	@Override
	public void setWorkerThreadCount(int count) {
		workerThreadCount = count;
	}

	@Override
	public void setMaxOutputQueueSize(int size) {
		maxOutputQueueSize = size;
	}

	@Override
	public void start() throws ExecutionException {
		// Bounded, so workers block on put() when the reader falls behind.
		outputQueue = new ArrayBlockingQueue<>(maxOutputQueueSize);
		List<Worker> workers = new ArrayList<>();
		// All workers are made before any thread starts, so a factory failure leaves no threads
		// behind.
		try {
			for(int i = 0; i < workerThreadCount; i++)
				workers.add(workerFactory.createWorker(outputQueue));
		} catch(Exception e) {
			throw new ExecutionException(e);
		}
		// Daemon threads do not keep the JVM alive when the reader stops early.
		executor = Executors.newFixedThreadPool(workerThreadCount, r -> {
			Thread t = new Thread(r, "work-unit-worker");
			t.setDaemon(true);
			return t;
		});
		// Each worker that stops normally puts one END, and reading ends once all have.
		runningWorkers = workers.size();
		workers.forEach(executor::execute);
	}

	@Override
	public boolean hasNext() throws InterruptedException {
		// next and runningWorkers are unsynchronized, so one thread reads. Repeated calls keep the
		// cached next.
		while(!canceled && next == null && runningWorkers > 0) {
			WorkUnitData data = outputQueue.take();
			if(data == WorkUnitData.END)
				runningWorkers--;
			else
				next = data;
		}//end while
		return !canceled && next != null;
	}

	/** The next result; a work unit's exception comes as the cause of an ExecutionException. */
	@Override
	public Object getNext() throws InterruptedException, ExecutionException {
		if(!hasNext())
			throw new NoSuchElementException();
		WorkUnitData data = next;
		next = null;
		return data.get();
	}

	@Override
	public void cancel() {
		canceled = true;
		if(executor != null) {
			// Interrupts the workers. offer, unlike put, cannot block cancel() on a full queue.
			executor.shutdownNow();
			outputQueue.offer(WorkUnitData.END); // wakes a reader waiting in hasNext()
		}
	}

	@Override
	public boolean isCanceled() {
		return canceled;
	}

	/** Stops the workers and waits at most timeout milliseconds for them to end. */
	@Override
	public void cleanup(long timeout) throws InterruptedException, TimeoutException {
		executor.shutdownNow();
		if(!executor.awaitTermination(timeout, TimeUnit.MILLISECONDS))
			throw new TimeoutException("Workers still running after " + timeout + " ms");
	}

	@Override
	public void cleanup() throws InterruptedException, TimeoutException {
		// Long.MAX_VALUE ms means waiting without a practical limit.
		cleanup(Long.MAX_VALUE);
	}

}//end WorkUnitProcessorBase
