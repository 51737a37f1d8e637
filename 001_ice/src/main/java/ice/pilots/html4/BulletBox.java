/*
 * Draws a list bullet. calcBreaks computes the font metrics and the marker size, reports no
 * breaks, and sets the width, so it must run before painting. paintChunk then draws the shape
 * chosen by the type code.
 */
package ice.pilots.html4;

import java.awt.FontMetrics;
import java.awt.Graphics;

class BulletBox extends CSSBox {

	private int descent, ascent, size, lineHeight;
	private int type;

	BulletBox(DElement elt, CSSAttribs attribs, int type, CSSLayout layout) {
		super(elt, attribs, layout);
		this.type = type;
	}

	void dispose() {
		super.dispose();
		element = null;
	}

	DNode getDomNode() {
		return element;
	}

	int calcBreaks() {
		FontMetrics fm = css.getFontMetrics();
		long dascb = TextBox.calculateCompressedFontSize(fm.getAscent(), fm.getDescent(), css);
		ascent = CSSBox.unwrapAscent(dascb);
		descent = CSSBox.unwrapDescent(dascb);
		// The marker is a third of the adjusted font height; an ascent of 12 plus a descent of 3
		// gives 5.
		size = (ascent+descent)/3;
		lineHeight = TextBox.calculateLineHeight(css);
		totalWidth = size;
		return 0;
	}

	int getBreaks(int[] dbr, int ind) {
		return 0;
	}

	long getChunkDescentAscent(int fromBreak, int numBreaks, LineBox lbox) {
		return CSSBox.wrapDescentAscent(descent, ascent, lineHeight);
	}

	void paintChunk(Graphics g, int bx, int by, LineBox lbox, int ibreak) {
		if ((css.misc & CSSAttribs.MISC_VISIBILITY) == 0) return;
		g.setColor(css.color);
		// The top is measured from y=0, not from by, at two fifths of the font height; a height of
		// 15 gives 6.
		int top = (ascent+descent)*2/5;
		// 'b' draws an outlined circle, 'c' an outlined square and 'a' a filled circle; any other
		// type draws nothing.
		if (type == 'b') g.drawOval(bx, top, size, size); else if (type == 'c') g.drawRect(bx, top, size, size); else if (type == 'a') g.fillOval(bx, top, size, size);
	}
}
