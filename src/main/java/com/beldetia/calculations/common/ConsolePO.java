package com.beldetia.calculations.common;

/**
 * Progress of a task, reported on standard error.
 */
public class ConsolePO {

    private final String task;
    private long done;

    public ConsolePO(String task) {
        this.task = task;
    }

    /** Counts the work units done and reports the count. */
    public void worked(long units) {
        done += units;
        // Prints the running total, e.g. worked(3) then worked(2) print "task: 3 done" and then
        // "task: 5 done".
        System.err.println(task + ": " + done + " done");
    }
}
