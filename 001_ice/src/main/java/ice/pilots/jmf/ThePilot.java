package ice.pilots.jmf;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Panel;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.media.CachingControl;
import javax.media.CachingControlEvent;
import javax.media.Clock;
import javax.media.Controller;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.SizeChangeEvent;
import javax.media.StartEvent;

public class ThePilot extends Pilot implements ControllerListener {
	private static final Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	private static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	static {
		// Throwing here fails class initialization, so this pilot cannot load without JMF.
		checkJmf();
	}

	/*
	 * Checks that the JMF classes are on the classpath.
	 */
	private final static void checkJmf() throws RuntimeException
	{
		String reason = "javax.media.Manager";
		try {
			Class.forName(reason);
		} catch (ClassNotFoundException e) {
			reason = "Required class '" + reason + "' not found. " + "Required JMF library jars may not be on the classpath"
					+ " - JMF Pilot disabled.";
			Debug.trace(reason);
			throw new RuntimeException(reason);
		}
	}

	/**
	 * Delegate dynamics to the pilot.
	 */
	public Object getDynamicValueOnWindow(DynamicObject dyn, String attr, DynEnv env) {
		// "pilot" returns this object itself to dynamic lookups; every other attribute goes to the
		// superclass.
		if (attr.equals("pilot")) {
			return this;
		}
		return super.getDynamicValueOnWindow(dyn, attr, env);
	}

	/**
	 * Track our panel between setup and dispose
	 */
	protected Panel panel;

	/**    
	 * Provide a panel in which to host the player component 
	 *
	 */
	public Component createComponent() {
		panel = new Panel();
		panel.setLayout(new BorderLayout());
		return panel;
	}

	/** 
	 * The javax.media.Player currently in use, if 
	 * the location is a media type.
	 */
	protected Player player = null;
	/** 
	 * The visual component from the javax.media.Player
	 */
	protected Component visualComponent = null;
	/** 
	 * The controlPanel from the javax.media.Player
	 */
	protected Component controlComponent = null;
	/** 
	 * The progressBar from the javax.media.Player
	 */
	protected Component progressBar = null;
	/** 
	 * The area to allocate for the control panel
	 */
	protected int controlPanelHeight = 0;
	/** 
	 * The width of the video
	 */
	protected int videoWidth = 0;
	/** 
	 * The height of the video
	 */
	protected int videoHeight = 0;
	/** 
	 * Track the actual protocol-less media file
	 */
	protected String mediaFile;

	/**  Used by dispose to be sure we can cleanup the player. */
	protected boolean deallocateSync = false;

	/**
	 * Creates and starts a player for the loader's location,
	 * with any "//localhost" removed from it.
	 */
	public void parse(ContentLoader loader) {
		try {
			setPanelCursor(waitCursor);
			// Any previous player is torn down before a new one is created.
			if (player != null) {
				dispose();
				player = null;
			}

			MediaLocator mediaLocator = null;
			mediaFile = loader.getLocation();

			// strip "//localhost" from the location
			int loc = mediaFile.indexOf("//localhost");
			if (loc > 0) {
				mediaFile = mediaFile.substring(0, loc) + mediaFile.substring("//localhost".length() + loc);
			}

			firePropertyChange("location", null, mediaFile);
			firePropertyChange("title", null, "Buffering " + mediaFile);

			// fail throws an Error, so each failure below leaves parse by throwing; the finally
			// still restores the cursor.
			try {
				Manager.setHint(Manager.PLUGIN_PLAYER, new Boolean(true));

				if ((mediaLocator = new MediaLocator(mediaFile)) == null) {
					fail("Can't build URL for " + mediaFile);
				}
				// create a javax.media.Player from the locator
				try {
					player = Manager.createPlayer(mediaLocator);
				} catch (NoPlayerException ne) {
					fail("Could not create player for " + mediaLocator);
				}
				player.addControllerListener(this);
			} catch (MalformedURLException e) {
				fail("Invalid media file URL!");
			} catch (IOException e) {
				fail("IO exception creating player for " + mediaLocator);
			}
			if (player != null) {
				player.start();
			}
		} finally {
			setPanelCursor(defaultCursor);
		}
	}

	public void dispose() {
		super.dispose();
		// Read once: a controller error on the JMF thread sets player to null at any time.
		Player player = this.player;
		if (player != null) {
			// deallocateSync is true only while stop and deallocate run.
			deallocateSync = true;
			player.stop();
			player.deallocate();
			deallocateSync = false;
			player.close();
			controlComponent = null;
			visualComponent = null;
			progressBar = null;
		}
	}

	/**
	 * Throws instead of returning, so callers never continue past a failure.
	 */
	protected void fail(String message) {
		throw new Error(message);
	}

	/**
	 * Lays out the player components and reports the player's
	 * progress as property changes.
	 */
	public synchronized void controllerUpdate(ControllerEvent event) {
		// Events arriving when there is no player, including after an error, are dropped.
		if (player == null) {
			return;
		}

		if (event instanceof RealizeCompleteEvent) {
			if (progressBar != null) {
				panel.remove(progressBar);
				progressBar = null;
			}

			// width used when there is no visual component
			int controlsWidth = 320;
			int controlsHeight = 0;
			// Add the component which has the controls
			if (controlComponent == null && (controlComponent = player.getControlPanelComponent()) != null) {
				controlPanelHeight = controlComponent.getPreferredSize().height;
				panel.add(controlComponent, BorderLayout.SOUTH);
				controlsHeight += controlPanelHeight;
			}

			// Add the component which has the video visual component
			if (visualComponent == null && (visualComponent = player.getVisualComponent()) != null) {
				panel.add(visualComponent, BorderLayout.CENTER);
				Dimension prefSz = visualComponent.getPreferredSize();
				videoWidth = prefSz.width;
				videoHeight = prefSz.height;
				controlsWidth = videoWidth;
				controlsHeight += videoHeight;
				visualComponent.setSize(videoWidth, videoHeight);
			}

			// With a 30 px control strip under a 320x240 video the panel becomes 320x270 and the
			// controls sit at y 240.
			panel.setSize(controlsWidth, controlsHeight);

			if (controlComponent != null) {
				controlComponent.setBounds(0, videoHeight, controlsWidth, controlPanelHeight);
				controlComponent.invalidate();
			}

			if (panel.getParent() != null) {
				panel.getParent().validate(); // deep layout validate
			}
			firePropertyChange("jmfEvent", mediaFile, "playerRealized");
		} else if (event instanceof PrefetchCompleteEvent) {
			// nothing to do

		} else if (event instanceof StartEvent) {
			firePropertyChange("title", null, "Playing " + mediaFile);
		} else if (event instanceof CachingControlEvent) {

			CachingControlEvent e = (CachingControlEvent) event;
			CachingControl cc = e.getCachingControl();

			long progress = cc.getContentProgress();
			long content = cc.getContentLength();
			String str;
			// content length of 0 means unknown
			if (content == Long.MAX_VALUE || content == 0) {
				str = "loading (" + progress + " bytes)";
			} else if (content == progress) {
				str = "loading done";
			} else {
				// Computed in long: 250 of 1000 bytes shows "loading (25%)".
				str = "loading (" + progress * 100 / content + "%)";
			}

			firePropertyChange("statusLine", null, str);

		} else if (event instanceof EndOfMediaEvent) {

			firePropertyChange("jmfEvent", mediaFile, "endOfMedia");

		} else if (event instanceof ControllerErrorEvent) {

			// Cleared first so events arriving after the Error is thrown are ignored.
			player = null;
			fail(((ControllerErrorEvent) event).getMessage());

		} else if (event instanceof ControllerClosedEvent) {
			panel.removeAll();
		} else {
			try {
				// If this class cannot be loaded, the remaining event types are ignored.
				Class.forName("com.sun.media.SizeChangeEvent");
				if (event instanceof SizeChangeEvent) {
					SizeChangeEvent scEvent = (SizeChangeEvent) event;
					int width = scEvent.getWidth();
					int height = scEvent.getHeight();
					if (width != videoWidth || height != videoHeight) {
						videoWidth = width;
						videoHeight = height;
					}
					// Panel height is the video height plus the control strip.
					panel.setSize(videoWidth, videoHeight + controlPanelHeight);
					visualComponent.setBounds(0, 0, scEvent.getWidth(), scEvent.getHeight());
					if (controlComponent != null) {
						controlComponent.setBounds(0, videoHeight, videoWidth, controlPanelHeight);
						controlComponent.invalidate();
					}
					panel.validate();
				}
			} catch (java.lang.ClassNotFoundException e) {
				return;
			}
		}
	}

	/**
	 * Start the player, 
	 * call requires NPE check
	 * Used by widgets host app.
	 */
	public void playerStart() {
		player.start();
	}

	/**
	 * Stop the player,
	 * call requires NPE check
	 * Used by widgets host app.
	 */
	public void playerStop() {
		player.stop();
	}

	private void setPanelCursor(Cursor cursor) {
		if (panel != null) {
			panel.setCursor(cursor);
		}
	}

}
