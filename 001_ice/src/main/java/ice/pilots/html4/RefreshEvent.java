package ice.pilots.html4;

final class RefreshEvent extends DocAction {
    private CSSLayout layout;
    private boolean revalidated;
    Object _loadSessionTag;

    RefreshEvent (CSSLayout layout) {
	super (layout.doc);
	this.layout = layout;
    }

    // do the actual work - on the event thread
    protected void doit (DDocument ddoc) {
	if (!revalidated) {
	    try {
		layout.eventThreadRevalidate ();
	    } finally {
		if (_loadSessionTag != null) {
		    revalidated = true;
		    //run it on separate event
		    postToEventThread (0L);
		}
	    }
	} else {
	    if (_loadSessionTag != null) {
		ddoc.pilot.getPilotViewport().
		    removeOnloadBlocker(_loadSessionTag, layout);
	    }
	}
    }
}
