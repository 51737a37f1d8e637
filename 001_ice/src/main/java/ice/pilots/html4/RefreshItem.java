/*
 * Runs a refresh for a location on the event thread. If a scripter handles the location, its code
 * is evaluated in the pilot's viewport and nothing is loaded; otherwise a content loader for the
 * location is rendered into that viewport.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormBase;

final class RefreshItem extends DocAction {
    private String location;
    private int delay;

    RefreshItem (DDocument doc, String location, int delay) {
	super (doc);
	this.location = location;
	this.delay = delay;
    }

    // do the actual work - on the event thread
    protected void doit (DDocument ddoc) {
	Pilot pilot = ddoc.getPilot();
	StormBase storm = pilot.getStorm();
	Scripter scripter = storm.getScripterForCodeLocation (location);
	if (scripter != null) {
	    scripter.evalCodeLocation (pilot.getPilotViewport(), location);
	    return;
	}
	ContentLoader loader = storm.getContentLoaderFactory()
	    .createContentLoader (null,location,null);
	// A delay under 1000 flags the load as a redirect; 1000 or more loads it as ordinary content.
	if (delay < 1000) {
	    loader.setRedirected (true);
	}
	storm.renderViewportContent (loader, pilot.getPilotViewport());
    }
}
