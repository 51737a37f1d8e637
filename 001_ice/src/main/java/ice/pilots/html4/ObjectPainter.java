package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Paints the content of an ObjectBox: an image, a marquee, a form control, a scroller or an
 * embedded object.
 */
public interface ObjectPainter {

    /**
     * Box and painter refer to each other, and getBox returns the box last given here.
     */
    void setBox(ObjectBox box);

    ObjectBox getBox();

    void dispose();

    void draw(Graphics g);

    int getPrefWidth();

    int getPrefHeight();

    /**
     * The client size read back by getClientWidth and getClientHeight is its own pair of values.
     */
    void setPainterSize(int width, int height);

    int getClientWidth();

    int getClientHeight();

    void setForeground(Color fg);

    void setBackground(Color bg);

    void setBorderVisible(boolean visible);

    void setFontHints(CSSAttribs face);

    void onElementAttrChange(DElement elem, DAttr attr);
}
