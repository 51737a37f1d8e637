package ice.storm;

/**
 * Visits a viewport and all its children; see Viewport.iterate.
 */
public interface ViewportVisitor {

    /**
     * Called once for each viewport the iteration reaches.
     */
    public void visit(Viewport viewport);
}
