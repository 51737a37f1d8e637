package ice.storm;

/**
 * The script "document" object of a viewport whose pilot has no DOM. It offers the location of
 * the viewport as URL and location.
 */
public class DocumentProxy extends DynamicObject {
    private final Viewport viewport;

    public DocumentProxy(Viewport viewport) {
        this.viewport = viewport;
    }

    public Object getDynamicValue(String name, DynEnv ie) {
        // Both names give the viewport's location as a script string. Any other name is handled by
        // DynamicObject.
        if ("URL".equals(name) || "location".equals(name)) {
            return ie.wrapStr(viewport.getLocation());
        }
        return super.getDynamicValue(name, ie);
    }

    public Object getDynamicScopeParent() {
        return viewport;
    }
}
