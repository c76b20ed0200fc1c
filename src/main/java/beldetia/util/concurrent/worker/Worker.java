package beldetia.util.concurrent.worker;

/** A job run by one worker thread of a processor. */
public interface Worker extends Runnable {}
