package ice.storm;

import ice.util.net.URLResolver;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.util.Vector;

/**
 * A pilot shows one kind of content in a viewport. StormBase creates it through the PilotFactory,
 * writes base and viewport, then calls init, createComponent (through the viewport), clear, parse
 * and parsingDone; onLoadingDone follows once the viewport's load session ends. The hooks do
 * nothing by default.
 */
public abstract class Pilot {

    /** The StormBase that created this pilot; written by StormBase before init. */
    protected StormBase base;

    /** The viewport this pilot shows its content in; written by StormBase before init. */
    protected Viewport viewport;

    /**
     * Called once, before the component is created. The argument is the component toolkit name of
     * the StormBase: "awt", "swing" or "none".
     */
    public void init(String toolkit) {
    }

    /**
     * Returns the component that shows the content, or null when the pilot has none.
     */
    public abstract Component createComponent();

    /**
     * Reads the content of the loader.
     */
    public abstract void parse(ContentLoader loader) throws IOException;

    /**
     * Prepares for a new document of the given content type.
     */
    public void clear(String contentType) {
    }

    /**
     * Called after parse has returned.
     */
    public void parsingDone() {
    }

    /**
     * Called once the viewport's load session ends, which can be after the loads of child
     * viewports finish.
     */
    public void onLoadingDone() {
    }

    public void beforeUnload() {
    }

    public void dispose() {
    }

    public void onLowMemory() {
    }

    public void suspend() {
    }

    public void resume() {
    }

    public void stopLoading() {
    }

    /**
     * Sets the zoom factor in 1/256 units (256 is 100%).
     */
    protected void setZoom(int zoom) {
    }

    /**
     * Lays the content out again after its size changed.
     */
    public void refresh() {
        refreshViewport();
    }

    /**
     * Returns the document pane of a pilot that lays out its content in one, or null.
     */
    public DocPane getDocPane() {
        return null;
    }

    /**
     * Returns the script "document" object, or null when the pilot has no DOM.
     */
    public DynamicObject getDocumentObject() {
        return null;
    }

    public boolean refExists(String ref) {
        return false;
    }

    public void gotoRef(String ref) {
    }

    /**
     * Returns a printer for the current content, or null when the pilot can't print.
     */
    public StormPrinter createPrinter() {
        return null;
    }

    /**
     * Lets the pilot publish values on the script "window" object of its viewport.
     */
    public Object getDynamicValueOnWindow(DynamicObject window, String name, DynEnv env) {
        // Returns NOT_FOUND rather than null, so that the name is not taken as found with a null
        // value.
        return DynamicObject.NOT_FOUND;
    }

    /**
     * Called when the script "frames" list of the viewport must be brought up to date.
     */
    public void updateFrameList() {
    }

    //
    // Helpers for subclasses
    //

    public final StormBase getStorm() {
        return base;
    }

    public final Viewport getPilotViewport() {
        return viewport;
    }

    public final Container getViewportContainer() {
        // These helpers return null while StormBase has not yet written the viewport.
        return viewport != null ? viewport.getContainer() : null;
    }

    public final Object getViewportProperty(Object key) {
        return viewport != null ? viewport.getProperty(key) : null;
    }

    /**
     * Sends a viewport message, which the viewport callback and the property change listeners of
     * the viewport, its parents and the StormBase receive.
     */
    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        // Messages sent before the pilot has both a base and a viewport are dropped.
        if (base != null && viewport != null) {
            base.sendViewportMessage(viewport, name, oldValue, newValue);
        }
    }

    /**
     * Lays out the viewport's component again and repaints it.
     */
    public void refreshViewport() {
        // The field is read once, so all the checks below use the same viewport.
        final Viewport vp = viewport;
        if (vp == null) {
            return;
        }
        final Component c = vp.getPilotComponent();
        if (c != null) {
            // invalidate only marks the layout as stale. The container is validated later through
            // the viewport rather than at once.
            c.invalidate();
            c.repaint();
        }
        final Container container = vp.getContainer();
        if (container != null) {
            vp.scheduleValidate(container);
        }
    }

    /**
     * Marks the viewport of this pilot as the active one of the StormBase.
     */
    public void viewportBecameActive() {
        if (base != null) {
            base.setActiveViewport(viewport);
        }
    }

    /**
     * Adds every pilot of the StormBase that is of this pilot's class to the vector.
     */
    public void getAllPilotInstances(Vector pilots) {
        // This needs base, so calling it before StormBase writes base throws a
        // NullPointerException.
        base.getAllPilotInstances(getClass(), pilots);
    }

    /**
     * Finds the viewport a link target names, as seen from this pilot's viewport, or creates a
     * top-level one. A null or empty target is this viewport; "_blank" is always a new one.
     */
    public Viewport findOrCreateViewport(String target, String location) {
        if (target == null || target.length() == 0) {
            return viewport;
        }
        if ("_blank".equals(target)) {
            // No name is passed, so each "_blank" gets a new viewport.
            return base.newTopLevelViewport(null, location);
        }
        // The name is looked up from this viewport. A new top-level viewport is made only when
        // nothing matches.
        Viewport vp = viewport.findViewportInTreeByName(target);
        if (vp == null) {
            vp = base.newTopLevelViewport(target, location);
        }
        return vp;
    }

    /**
     * Loads a location, taken relative to this pilot's document, into the target viewport.
     */
    public void renderContent(String location, String contentType, String target) {
        // The location is resolved first, so both the viewport search and the load get the
        // absolute location whatever the target is.
        location = URLResolver.resolve(viewport.getBaseUrl(), location);
        final Viewport vp = findOrCreateViewport(target, location);
        // A null viewport loads nothing, as happens when this pilot has no viewport and the target
        // is empty.
        if (vp != null) {
            base.renderContent(location, contentType, vp);
        }
    }
}
