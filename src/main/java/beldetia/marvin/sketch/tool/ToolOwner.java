package beldetia.marvin.sketch.tool;

/**
 * The component that hands a tool its mouse events (the sketch panel).
 */
public interface ToolOwner {
}
