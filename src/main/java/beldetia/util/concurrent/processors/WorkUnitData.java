package beldetia.util.concurrent.processors;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/** One work unit call on one input, as it travels through a processor's output queue. */
public class WorkUnitData extends FutureTask<Object> {

	/** Put by a worker when it has no more input. */
	static final WorkUnitData END = new WorkUnitData(() -> null);

	/**
	 * run() stores the job's result or exception, and get() hands it over after waiting for run()
	 * to end.
	 */
	public WorkUnitData(Callable<Object> job) {
		super(job);
	}

}//end WorkUnitData
