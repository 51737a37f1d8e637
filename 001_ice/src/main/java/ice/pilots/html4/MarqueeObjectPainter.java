/*
 * Animates an element's inner text horizontally inside an object box, in scroll, alternate or
 * slide mode taken from the element's behavior attribute. setBox runs init, which reads the text,
 * colour, sizes and font metrics from the box's CSS. So setBox must come before setPainterSize and
 * setFontHints, which use the font metrics and the text. setPainterSize fixes the client area and
 * baseline and starts the timer with postToEventThread(100L). Each doit call moves offset by step,
 * applies the mode's bounce, stop or wrap rule, repaints and posts itself again until stopped.
 * draw just paints the text at offset.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

class MarqueeObjectPainter extends DocAction implements ObjectPainter {

    private ThePilot pilot;
    private ObjectBox box;
    private int clientWidth;
    private int clientHeight;

    private int prefWidth;
    private int prefHeight;
    private int behaviourMode = 0; // scroll
                                   // 1 == alternate
                                   // 2 == slide

    private Font font;
    private FontMetrics fontMetrics;
    private Color textColor;
    private String text;
    private boolean running = false;
    private boolean finished = false;
    /**
     * -1 until init measures the text.
     */
    private int textWidth = -1;
    private int offset;
    private int baseline;
    /**
     * Pixels moved per tick; a negative value moves left, and alternate mode flips the sign.
     */
    private int step = -4;

    MarqueeObjectPainter(DDocument doc) {
        super(doc);
    }

    private void init() {
        // Requires the parent box's DOM node to be a DElement.
        DElement element = (DElement)box.parentBox.getDomNode();
        this.pilot = element.getPilot();
        String attribute = element.getAttribute("behavior");
        // Both spellings are accepted; any other value, or none, keeps the default scroll mode.
        if ( attribute == null) {
            attribute = element.getAttribute("behaviour");
        }
        if (attribute != null) {
            if (attribute.equalsIgnoreCase("alternate"))  {
                behaviourMode = 1;
            }
            else if (attribute.equalsIgnoreCase("slide"))  {
                behaviourMode = 2;
            }
        }
        this.text  = element.getInnerText();

        this.fontMetrics = box.css.getFontMetrics();
        this.prefHeight = box.css.height;
        this.prefWidth  = box.css.width;

        this.textColor = box.css.color;
        // Measured with the CSS font metrics, while draw uses the font given by setFontHints.
        this.textWidth = fontMetrics.stringWidth(text);
    }

    public int getPrefWidth() {
        return prefWidth;
    }

    public int getPrefHeight() {
        return prefHeight;
    }

    public void setPainterSize(int width, int height) {
        clientWidth = width;
        clientHeight = height;
        // Draws the text one pixel below its maximum ascent plus leading, measured from the top of
        // the client area.
        baseline = fontMetrics.getMaxAscent() + fontMetrics.getLeading() + 1;
        // Slide starts with the text just off the right edge, but only before it has finished, so
        // a resize does not replay it.
        if (behaviourMode == 2) {
            // the slide mode
            if (clientWidth != 0) {
                if (!finished) {
                    offset = clientWidth;
                }
            }
        }
        // Starts the tick chain once; after setBox(null) has cleared running, a later resize
        // restarts it.
        if (!running && !finished) {
            running = true;
            postToEventThread(100L);
        }
    }

    public void dispose() {
        return;
    }

    public void setBox(ObjectBox box) {
        this.box = box;
        // Clearing running stops the next doit from rescheduling.
        if (box == null) {
            running = false;
        }
        else {
            init();
        }
    }

    public ObjectBox getBox() {
        return box;
    }

    public void setForeground(Color foreground) {
    }

    public void setBackground(Color background) {
    }

    public void setBorderVisible(boolean visible) {
    }

    /**
     * Uses text, so init must already have run.
     */
    public void setFontHints(CSSAttribs css) {
         // Needs to use current Font-metrics...
         // So as to have fall-through of unsupported glyphs
        font = css.getTestedFont(text);
    }

    public void draw(Graphics gr) {
        // Draws into a copy clipped to the client area and disposes it in finally, leaving the
        // caller's Graphics unchanged.
        Graphics sub = gr.create(0, 0, clientWidth, clientHeight);
        try {
            // A reference comparison, so an equal but distinct Font is still set again.
            if (sub.getFont() != font) {
                sub.setFont(font);
            }
            sub.setColor(textColor);
            sub.drawString(text, offset, baseline);
        }
        finally {
            sub.dispose();
        }
    }

    public void onElementAttrChange(DElement element, DAttr attr) {
    }

    /**
     * Advances the text by one step and schedules the next step
     * while the marquee is running.
     */
    protected void doit(DDocument doc) {
        // Moves first, then corrects; each bounce below steps back once so the text does not go
        // past the turning point.
        this.offset += step;
        if (behaviourMode == 1) { // alternate
            if  (step < 0 /* left */) {
                // Narrow text bounces between 0 and clientWidth - textWidth. Example: step -4
                // taking offset to -2 flips step to 4 and puts offset at 2.
                if (textWidth < clientWidth) {
                    if (offset < 0) {
                        step = -step;
                        offset += step;
                    }
                }
                else { // textWidth >= clientWidth
                    if (offset + textWidth < clientWidth) {
                        step = -step;
                        offset += step;
                    }
                }
            }
            else  { // right
                if (textWidth < clientWidth) {
                    if (offset + textWidth > clientWidth) {
                        step = -step;
                        offset += step;
                    }
                }
                else { // textWidth >= clientWidth
                    // Wide text turns back here once its left edge passes the client's left edge.
                    if (offset > 0) {
                        step = -step;
                        offset += step;
                    }
                }
            }
        }
        else if (behaviourMode == 2) { // slide
            // Stops at the edge and sets finished, which ends the rescheduling below for good.
            if (textWidth < clientWidth) {
                if (offset <= 0) {
                    offset = 0;
                    finished = true;
                }
            }
            else { // textWidth >= clientWidth
                if (offset + textWidth <= clientWidth) {
                    offset = clientWidth - textWidth;
                    finished = true;
                }
            }
        }
        else {
            // Example: clientWidth 100, textWidth 40; once offset reaches -44 the text is fully
            // off the left edge and restarts at 100.
            if (offset + textWidth < 0) {
                offset = clientWidth;
            }
        }
        // The chain ends when the box is removed or slide mode finishes; there is no repaint after
        // the final slide step.
        if (running && !finished) {
            if (box !=  null) {
                box.reqRepaint();
            }
            postToEventThread(100L);
        }
    }

    public int getClientWidth() {
        return clientWidth;
    }

    public int getClientHeight() {
        return clientHeight;
    }

}
