/*
 * Records the locations of each viewport and replays them for back, forward and reload.
 * goingSomewhere appends a location to the viewport's History, found by its history id. move
 * shifts the current index and renders that entry again, and propertyChange rewrites the current
 * entry's location. The histories table is locked for lookups, and each History is locked for its
 * own list and index.
 */
package ice.storm;

import java.beans.PropertyChangeEvent;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps a list of locations per viewport, keyed by the viewport's history id, with the index of
 * the current one. Going back or forward loads an entry again through a ContentLoader marked as
 * coming from history, and such loads are not recorded again. Content without a location is not
 * recorded.
 */
public class PseudoHistoryManager extends HistoryManager {

    private final StormBase base;
    private final Hashtable histories = new Hashtable();

    public PseudoHistoryManager(StormBase base) {
        this.base = base;
    }

    /**
     * A current of -1 means nothing is recorded yet; otherwise it indexes entries.
     */
    private static final class History {
        final Vector entries = new Vector();
        int current = -1;

        HistoryEntry currentEntry() {
            return current >= 0 ? (HistoryEntry)entries.elementAt(current) : null;
        }
    }

    /**
     * Returns null for a null viewport, or when no history exists and create is false.
     */
    private History historyOf(Viewport viewport, boolean create) {
        if (viewport == null) {
            return null;
        }
        final String key = viewport.getHistoryId();
        synchronized (histories) {
            History h = (History)histories.get(key);
            if (h == null && create) {
                h = new History();
                histories.put(key, h);
            }
            return h;
        }
    }

    public void goingSomewhere(ContentLoader loader, String viewportId) {
        // Loads made by move are marked as coming from history, so replaying an entry does not
        // record it again.
        if (loader.isFromHistory()) {
            return;
        }
        final String location = loader.getLocation();
        if (location == null) {
            return;
        }
        final History h = historyOf(base.findViewportByName(viewportId), true);
        if (h == null) {
            return;
        }
        synchronized (h) {
            final HistoryEntry cur = h.currentEntry();
            // Loading the current location again, as a plain reload does, adds no entry.
            if (cur != null && location.equals(cur.getURL())) {
                return;
            }
            // A new location drops the entries ahead of the current one.
            h.entries.setSize(h.current + 1);
            // With entries [A, B, C] and current 1, a new D gives [A, B, D] with current 2.
            h.entries.addElement(new HistoryEntry(location));
            h.current = h.entries.size() - 1;
        }
    }

    public void reload(String viewName) {
        // Zero steps renders the current entry again.
        move(viewName, 0);
    }

    public void goBack(String viewName, int steps) {
        move(viewName, -steps);
    }

    public void goForward(String viewName, int steps) {
        move(viewName, steps);
    }

    private void move(String viewName, int steps) {
        final Viewport viewport = base.findViewportByName(viewName);
        final History h = historyOf(viewport, false);
        if (h == null) {
            return;
        }
        final String location;
        synchronized (h) {
            final int to = h.current + steps;
            // Out-of-range moves do nothing. With three entries and current 2, goBack(name, 3)
            // gives -1 and is ignored.
            if (h.current < 0 || to < 0 || to >= h.entries.size()) {
                return;
            }
            h.current = to;
            location = h.currentEntry().getURL();
        }
        // Rendering starts only after the lock on h is released, so the load is not begun while
        // other history calls are held.
        base.renderViewportContent(new ContentLoader(location, true), viewport);
    }

    public boolean canGoBack(String viewName) {
        final History h = historyOf(base.findViewportByName(viewName), false);
        // Going back is possible only when some entry lies before the current one.
        return h != null && h.current > 0;
    }

    public boolean canGoForward(String viewName) {
        final History h = historyOf(base.findViewportByName(viewName), false);
        return h != null && h.current < h.entries.size() - 1;
    }

    public void clearHistoryForViewport(Viewport viewport) {
        synchronized (histories) {
            // The next goingSomewhere for this viewport starts a new history.
            histories.remove(viewport.getHistoryId());
        }
    }

    public HistoryEntry[] getBackEntries(String viewName) {
        final History h = historyOf(base.findViewportByName(viewName), false);
        if (h == null) {
            return null;
        }
        synchronized (h) {
            // An empty history yields an empty array rather than null. With current 2, entries 0
            // and 1 are returned.
            final HistoryEntry[] back = new HistoryEntry[Math.max(h.current, 0)];
            for (int i = 0; i < back.length; i++) {
                back[i] = (HistoryEntry)h.entries.elementAt(i);
            }
            return back;
        }
    }

    /**
     * A "location" message from a pilot names where the current document really is, for example
     * after a redirect; the current entry takes it over.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Only String "location" messages sent from a Viewport are applied.
        if (!"location".equals(e.getPropertyName()) || !(e.getNewValue() instanceof String)
            || !(e.getSource() instanceof Viewport)) {
            return;
        }
        final History h = historyOf((Viewport)e.getSource(), false);
        if (h == null) {
            return;
        }
        synchronized (h) {
            final HistoryEntry cur = h.currentEntry();
            if (cur != null) {
                cur.setURL((String)e.getNewValue());
            }
        }
    }
}
