/*
 * Shows SVG documents in a Batik JSVGCanvas, and the static block makes class loading fail when
 * Batik is absent. init must run before createComponent, because it builds the canvas. It also
 * attaches listeners that turn Batik's loading and rendering events into "statusLine", "title" and
 * "contentLoading" property changes, and switch between the wait cursor and the default cursor.
 * parse only records the location and hands the URL to the canvas, and loading and rendering then
 * report back through those listeners.
 */
package ice.pilots.svg.batik;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.awt.Component;
import java.awt.Cursor;
import java.io.IOException;

import javax.swing.SwingUtilities;

import org.apache.batik.swing.JSVGCanvas;
import org.apache.batik.swing.gvt.GVTTreeRendererAdapter;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.apache.batik.swing.gvt.JGVTComponent;
import org.apache.batik.swing.svg.JSVGComponent;
import org.apache.batik.swing.svg.SVGDocumentLoaderAdapter;
import org.apache.batik.swing.svg.SVGDocumentLoaderEvent;

public class ThePilot extends Pilot {

	/**
	 * Statically initialize the Batik library in this class loader.
	 */
	static {
		checkLibrary();
	}

	/**
	 * Throwing from the static initializer makes loading this class fail, so the pilot cannot be
	 * created without Batik.
	 */
	private static final void checkLibrary() throws RuntimeException {
		String className = "org.apache.batik.swing.JSVGCanvas";
		try {
			Class.forName(className);
			return;
		}
		catch (ClassNotFoundException ex) {
			String errmsg = "Required class '" + className + "' not found. Required Batik SVG library jars may not be on the classpath - SVG Pilot disabled.";
			Debug.trace(errmsg);
			throw new RuntimeException(errmsg);
		}
	}

    /**
     * Shared by all instances; applyCursor switches between these two.
     */
    private static final Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    private static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

    /**
     * Created in init and cleared in dispose, so createComponent returns null before init and
     * after dispose.
     */
    protected JSVGCanvas svgCanvas;

    /**
     * parse sets this before setURI, so the listener messages name the document being loaded.
     */
    protected String currLocation;

    public void init(String configString) {

        super.init(configString);

        svgCanvas = new JSVGCanvas();
        svgCanvas.addSVGDocumentLoaderListener(new SVGDocumentLoaderAdapter() {
           
            // Called when loading of the SVG document starts.
            public void documentLoadingStarted(SVGDocumentLoaderEvent e) {
                firePropertyChange("statusLine", null, "Opening diagram " + currLocation + "...");
                applyCursor(waitCursor);
            }

            // The wait cursor is left in place here; the rendering listener below restores the
            // default cursor when rendering completes, is cancelled or fails.
            public void documentLoadingCompleted(SVGDocumentLoaderEvent e) {
                firePropertyChange("contentLoading", null, "end");
                // A title event fires only for a non-empty document title; otherwise the
                // "Displaying ..." title from parse remains.
                String title = e.getSVGDocument().getTitle();
                if (title != null && !title.equals(""))
                    firePropertyChange("title", null, e.getSVGDocument().getTitle());
            }

            public void documentLoadingCancelled(SVGDocumentLoaderEvent e) {
                applyCursor(defaultCursor);
            }

            public void documentLoadingFailed(SVGDocumentLoaderEvent e) {
                applyCursor(defaultCursor);
                String errmsg = "Batik SVG Pilot failed to load " + currLocation;
                // The message travels as the old value and "error" as the new value, in the same
                // form parse uses to report its own failure.
                firePropertyChange("contentLoading", errmsg, "error");
            }
        });

        svgCanvas.addGVTTreeRendererListener(new GVTTreeRendererAdapter() {
            
            // Called when rendering is about to start.
            public void gvtRenderingPrepare(GVTTreeRendererEvent e) {
                applyCursor(waitCursor);
                firePropertyChange("statusLine", null, "Rendering...");
            }

            // Called when the GVT has been rendered.
            public void gvtRenderingCompleted(GVTTreeRendererEvent e) {
                applyCursor(defaultCursor);
                firePropertyChange("statusLine", null, "Done");
            }

            public void gvtRenderingCancelled(GVTTreeRendererEvent e) {
                applyCursor(defaultCursor);
                firePropertyChange("statusLine", null, "Cancelled");
            }

            public void gvtRenderingFailed(GVTTreeRendererEvent e) {
                applyCursor(defaultCursor);
                firePropertyChange("statusLine", null, "Error");
            }
        });
    }

    public Component createComponent() {
        return svgCanvas;
    }

    /** Nothing to do before new input arrives. */
    public void clear(String contentType) {
    }

    /** Parse and render the contents. */
    public void parse(ContentLoader contentLoader) throws IOException {

        // Any exception raised while reporting the location, building the URL or calling setURI is
        // reported as a contentLoading error and rethrown as an IOException with the same message.
        try {
            firePropertyChange("location", null, contentLoader.getLocation());
            firePropertyChange("title", null, "Displaying " + contentLoader.getLocation());
            currLocation = contentLoader.getURL().toString();
            svgCanvas.setURI(currLocation);
        }
        catch (Exception ex) {
            String errmsg = "Batik SVG Pilot: Failed to load " + contentLoader.getLocation();
            firePropertyChange("contentLoading", errmsg, "error");
            if (Debug.ex)
                Debug.ex(ex);
            throw new IOException(errmsg);
        }
    }

    public void dispose() {
        svgCanvas = null;
        super.dispose();
    }

    /**
     * Apply the specified cursor to the SVG Component.
     * Off the EDT the change is handed to the EDT.
     */
    private void applyCursor(Cursor c) {
        final Cursor cursor = c; // captured by the Runnable below
        // Swing components are meant to be changed only on the event dispatch thread, so the
        // cursor is set directly only when already on it.
        if (SwingUtilities.isEventDispatchThread()) {
            svgCanvas.setCursor(cursor);
        } else {
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        svgCanvas.setCursor(cursor);
                    }
                }
                    );
        }
    }

}
