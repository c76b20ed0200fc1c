package beldetia.common.util;

/** A progress monitor handed to long calculations (the first commit calls no member on it). */
public interface MProgressMonitor {
}
