/*
 * Renders a MathML equation from a content loader through the WebEq library. The static block
 * confirms WebEq can be loaded before any WebEq class is touched, then initializes WebEq's fonts.
 * parse reads the whole stream as UTF-8 text and parses it into the root of a fresh PEquation.
 * layoutEquation then sizes the equation to that root, so getWidth and getHeight report it before
 * the parent viewport refreshes. A failure in either step leaves equation null, and paint then
 * draws nothing.
 */
package ice.pilots.mathml;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.LPilot;

import java.awt.Component;
import java.awt.Graphics;
import java.io.IOException;
import java.io.InputStream;

import webeq.app.Equation;
import webeq.app.Handler;
import webeq.app.PEquation;
import webeq.fonts.FontBroker;
import webeq.parser.Parser;
import webeq.util.ErrorHandler;

public class ThePilot extends LPilot {

    /**
     * Null until a parse succeeds, and reset to null whenever parsing or layout throws.
     */
    private PEquation equation = null;
    private Handler handler = new Handler();
    private ErrorHandler errorHandler = new ErrorHandler();
    private String systemId = null;
    private String parserName = "mathml";

    private int pointSize = 10;
    
    /**
     * Stay zero until layoutEquation succeeds; the viewport reads them through getWidth and
     * getHeight.
     */
    private int width = 0, height = 0;

    /**
     * Statically initialize WebEq
     */
    static {

        // first make sure WebEq is present, before trying to load any WebEq classes
        checkLibrary();

        FontBroker.initialize(true);
    }

    /**
     * A missing class is rethrown unchecked, so the static block fails and this pilot class cannot
     * be loaded at all.
     */
    private static final void checkLibrary() throws RuntimeException {
        String className = "webeq.app.PEquation";
        try {
            Class.forName(className);
            return;
        }
        catch (ClassNotFoundException ex) {
            String errmsg = "Required class '" + className + "' not found. Required WebEq library jar may not be on the classpath - MathML Pilot disabled.";
            Debug.trace(errmsg);
            throw new RuntimeException(errmsg);
        }
    }

    public void parse(ContentLoader loader) throws IOException {

        handler.setParameters(getViewportContainer(), null);

        equation = new PEquation(handler);

        equation.initBG();

        // Set the component size to be as large as possible.
        equation.setSize(handler.size().width, handler.size().height);

        pointSize = 18;

        equation.setPointSize(pointSize + 1);

        equation.use_controls = false;

        try {

            Parser parser = null;
            // With parserName "mathml" this resolves the class webeq.parser.mathml.mathml.
            Class parserClass = Class.forName("webeq.parser." + parserName + "." + parserName);
            parser = (Parser) parserClass.newInstance();

            parser.init(handler);

            // The whole document is passed as one string, and systemId stays null here.
            parser.parse(readStream(loader.getInputStream()), systemId, equation.root, errorHandler);

            layoutEquation();

            // Give the Viewport a chance to pick up the new width and height.
            getPilotViewport().getParent().getPilot().refresh();
            
        } catch (Exception e) {
            if (Debug.ex)
                Debug.ex(e);
            // The failure is logged, not rethrown, so the caller sees parse return normally while
            // paint draws nothing.
            equation = null;
            return;
        }
    }

    private void layoutEquation() {
        try {
            equation.root.layout();

            // Get the new width and height; "+ 2" to add a little margin.
            width = equation.root.getWidth() + 2;
            height = equation.root.getHeight();

            equation.setSize(width, height);

            equation.directRedraw();

        } catch (Exception e) {
            if (Debug.ex)
                Debug.ex(e);
            equation = null;
        }
    }

    public int getWidth() {
        return width;
    }
    
    public int getHeight() {
        return height;
    }

    public void paint(Graphics g) {
        if (equation != null && equation.getImage() != null)
            equation.paint(g);
    }
	
    private final String readStream(InputStream input) throws IOException {
        int bytesRead = 0;
        byte[] buffer = new byte[2048];

        int nBytes = input.read(buffer, bytesRead, buffer.length - bytesRead);
        // The buffer doubles whenever it fills. If each read fills the space offered, a 5000-byte
        // stream fills 2048 bytes, grows to 4096, reads the remaining 2952, and the next read
        // returns -1, which ends the loop.
        while (nBytes > 0) {
            bytesRead += nBytes;
            if (bytesRead == buffer.length) {
                byte[] newBuffer = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
                buffer = newBuffer;
            }
            nBytes = input.read(buffer, bytesRead, buffer.length - bytesRead);
        }
        input.close();

        return new String(buffer, 0, bytesRead, "UTF-8");
    }
}
