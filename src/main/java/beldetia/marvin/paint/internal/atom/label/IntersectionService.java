package beldetia.marvin.paint.internal.atom.label;

/**
 * The drawing's service for intersections of label areas; held by the global painter context.
 */
public class IntersectionService {
}
