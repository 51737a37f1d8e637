/*
 * Wraps work on a DDocument that may run later on the event thread. The constructor captures the
 * pilot viewport and a document id, taken from that viewport or passed in. run calls doit only
 * while the viewport still reports that id, so queued work is dropped once the id changes.
 */
package ice.pilots.html4;

import ice.storm.Viewport;

public abstract class DocAction implements Runnable {
    private DDocument document;
    private Viewport viewport;
    private int documentId;
    
    public DocAction(DDocument document) {
        this.document = document;
        viewport = document.getPilot().getPilotViewport();
        if(viewport != null) {
            documentId = viewport.getDocumentId();
        }
    }
    public DocAction(DDocument document, int documentId) {
        this.document = document;
        viewport = document.getPilot().getPilotViewport();
        this.documentId = documentId;
    }
    
    public boolean validId() {
        return documentId == viewport.getDocumentId();
    }
    
    public final void run() {
        if(validId()) {
            doit(document);
        }
    }
    
    protected abstract void doit(DDocument document);
    
    /**
     * Without a viewport nothing is scheduled.
     */
    public final void postToEventThread(long timeDelay) {
        if(viewport==null) {
            return;
        }
        document.getPilot().getStorm().runOnEventThreadLater(this, timeDelay);
    }
}
