package ice.storm;

import java.beans.PropertyChangeListener;

/**
 * Keeps the back and forward history of the viewports of a StormBase. StormBase reports each
 * load through goingSomewhere and registers the manager for the messages of every viewport.
 */
public abstract class HistoryManager implements PropertyChangeListener {

    /**
     * Records that the viewport with the given id starts to show the loader's content.
     */
    public abstract void goingSomewhere(ContentLoader loader, String viewportId);

    public abstract void reload(String viewName);

    public void goBack(String viewName) {
        // One step back. Subclasses need implement only the version with a step count.
        goBack(viewName, 1);
    }

    public abstract void goBack(String viewName, int steps);

    public void goForward(String viewName) {
        // One step forward, through the version with a step count.
        goForward(viewName, 1);
    }

    public abstract void goForward(String viewName, int steps);

    public abstract boolean canGoBack(String viewName);

    public abstract boolean canGoForward(String viewName);

    public abstract void clearHistoryForViewport(Viewport viewport);

    /**
     * Returns the entries before the current one, oldest first, or null.
     */
    public abstract HistoryEntry[] getBackEntries(String viewName);
}
