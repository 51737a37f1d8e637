/*
 * Hosts an applet in a BorderLayout panel through an AppletViewer. createComponent must run first,
 * because parse, dispose and onLowMemory all call into the viewer it creates. The static helpers
 * map an applet back to its pilot through its AppletContext. The audio clip callback is one static
 * slot shared by every instance.
 */
package ice.pilots.applet;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;

public class ThePilot extends Pilot {

	private Panel panel;
	AppletViewer viewer;

    private static AudioClipCallback audioClipCallback;

    public static void setAudioClipCallback(AudioClipCallback acc) {
        audioClipCallback = acc;
    }

    public static AudioClipCallback getAudioClipCallback() {
        return audioClipCallback;
    }

	public Component createComponent() {
		panel = new Panel();
		panel.setLayout(new BorderLayout());
		viewer = AppletViewer.create();
		viewer.init(this, panel);
		return panel;
	}

	public void clear(String contentType) {
	}

	public void parse(ContentLoader cl) {
		viewer.loadApplet(cl);
		// Waits 200 ms between loading and starting the applet; an interrupt during the pause is
		// swallowed and start still runs.
		try {Thread.sleep(200);} catch(Exception e) {}
		viewer.doStart();
	}

	public void dispose() {
		viewer.doStop();
		super.dispose();
	}

	public void onLowMemory() {
		// On low memory the applet is only stopped; the pilot and its panel stay in place.
		viewer.doStop();
	}

	public Applet getApplet() {
		return viewer.getAppletComponent();
	}

	AppletStub getAppletStub() {
		if (viewer != null) return viewer;
		return null;
	}

	public static ThePilot getAppletPilot(Applet applet) {
		AppletContext ac = applet.getAppletContext();
		// Yields null for an applet whose context is not an AppletViewer.
		if (ac instanceof AppletViewer) return ((AppletViewer)ac).pilot;
		else return null;
	}

	public static Viewport getAppletView(Applet applet) {
		Pilot p = getAppletPilot(applet);
		if (p != null) return p.getPilotViewport();
		else return null;
	}
}
