package dominate.canvas;

/**
 * Adds nothing to BaseCanvas2.
 */
public class BaseCanvas extends BaseCanvas2 {
}
