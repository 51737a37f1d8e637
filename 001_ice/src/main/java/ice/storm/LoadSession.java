package ice.storm;

import java.util.Hashtable;

/**
 * One load of a viewport. Its onload fires once every blocker (the load itself, and the loads of
 * child viewports) has been removed; see Viewport.addOnloadBlocker.
 */
class LoadSession {
    private final ContentLoader contentLoader;
    /** The parent viewport whose onload waits for this session, or null. */
    Viewport onloadParent;
    Object parentSessionTag;
    Object selfSessionTag;
    /**
     * Holds the blockers that are still pending. The session's onload fires once this table is
     * empty.
     */
    final Hashtable onloadBlockers = new Hashtable();

    LoadSession(ContentLoader contentLoader) {
        this.contentLoader = contentLoader;
    }

    ContentLoader getContentLoader() {
        return contentLoader;
    }
}
