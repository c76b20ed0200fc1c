/*
 * Feeds integer inputs through three kinds of ConcurrentProcessor: plain work units, pooled work
 * units and wrapped callables. Results are read back with hasNext and getNext. Input 13 throws
 * inside its worker, and the reader gets an ExecutionException carrying that cause in 13's place.
 * Calls go in this order: set the thread count and output queue size, start, drain or cancel, then
 * cleanup with a timeout.
 */
package beldetia.util.concurrent.processors;

import static beldetia.util.concurrent.processors.ConcurrentProcessors.*;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.util.concurrent.ConcurrentProcessor;
import beldetia.util.concurrent.InputProducer;
import beldetia.util.concurrent.WorkUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.IntFunction;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class ConcurrentProcessorsTest {

	/** Numbers 0..count-1 (endless if count < 0), each mapped by f. */
	static InputProducer numbers(int count, IntFunction<Object> f) {
		return new InputProducer() {
			int i = 0;
			// A negative count never runs out; the cancel checks use this for an endless input.
			public boolean hasNext() { return count < 0 || i < count; }
			public Object getNext() { return f.apply(i++); }
		};
	}

	static Object square(int n) {
		if(n == 13) throw new IllegalStateException("unlucky");
		return n * n;
	}

	static WorkUnit squaring() {
		return new WorkUnit() {
			int n;
			public void setInput(Object obj) { n = (Integer) obj; }
			// call squares the value stored by the last setInput.
			public Object call() { return square(n); }
		};
	}

	static ConcurrentProcessor start(String kind, int order, int count) throws Exception {
		// Each kind wraps the same square function: plain and pooled take integer inputs plus a
		// work-unit factory, and callables take inputs that are Callables.
		ConcurrentProcessor p = kind.equals("pooled")
			? createPooledWu(order, numbers(count, i -> i), ConcurrentProcessorsTest::squaring)
			: kind.equals("callables")
			? create(order, numbers(count, i -> (Callable) () -> square(i)))
			: create(order, numbers(count, i -> i), ConcurrentProcessorsTest::squaring);
		p.setWorkerThreadCount(4);
		p.setMaxOutputQueueSize(8);
		p.start();
		return p;
	}

	/** Every kind squares 0..99; number 13's work unit exception reaches the reader in its place. */
	@ParameterizedTest
	@CsvSource({"plain,0", "plain,1", "plain,2", "pooled,0", "pooled,1", "callables,0", "callables,1"})
	void squaresHundredNumbers(String kind, int order) throws Exception {
		List<Object> expected = new ArrayList<>(), out = new ArrayList<>();
		for(int i = 0; i < 100; i++) expected.add(i == 13 ? "unlucky" : i * i);
		ConcurrentProcessor p = start(kind, order, 100);
		while(p.hasNext()) {
			// A failed unit does not end the loop; its cause's message takes its slot, so all 100
			// slots are filled.
			try { out.add(p.getNext()); }
			catch(ExecutionException e) { out.add(e.getCause().getMessage()); }
		}
		p.cleanup(5000);
		assertEquals(100, out.size());
		// UNORDERED runs are compared as sets; the other modes must match 0 to 99 in order.
		if(order == UNORDERED) assertEquals(new HashSet<>(expected), new HashSet<>(out));
		else assertEquals(expected, out);
	}

	@ParameterizedTest
	@ValueSource(ints = {UNORDERED, IN_INPUT_ORDER, SINGLE_THREADED})
	void cancelStopsEndlessRun(int order) throws Exception {
		ConcurrentProcessor p = start("plain", order, -1);
		// Takes five results from the endless input; after cancel, hasNext must turn false.
		for(int i = 0; i < 5; i++) p.getNext();
		p.cancel();
		assertTrue(p.isCanceled());
		assertFalse(p.hasNext());
		p.cleanup(5000);
	}
}
