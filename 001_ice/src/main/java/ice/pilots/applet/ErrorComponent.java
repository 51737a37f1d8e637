/*
 * Draws a non-null error message as word-wrapped lines in a fixed 12-point plain font. Wrapping
 * runs once, on the first paint, against the component's size at that moment, and the result is
 * cached in lines. Later paints reuse those lines even if the component has since been resized.
 */
package ice.pilots.applet;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.StringTokenizer;
import java.util.Vector;

public
class ErrorComponent extends Component {

	private static Font font = new Font("Arial", Font.PLAIN, 12);
	private static FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);

	private String message;
	private Vector lines;

	ErrorComponent(String message) {
		super();
		if (message == null) throw new IllegalArgumentException("Error message cannot be null");
		this.message = message;
	}

	public void paint(Graphics g) {
		if (lines == null) {
			lines = new Vector(5, 5);
			Dimension size = getSize();
			StringBuffer sb = new StringBuffer();
			String word;
			boolean first = true;
			StringTokenizer st = new StringTokenizer(message, " ");
			while(st.hasMoreElements()) {
				word = new StringBuffer().append(st.nextToken()).append(" ").toString();
				// The first word is taken without a width check, so a single word wider than the
				// component still gets a line of its own.
				if (first) {
					sb.append(word);
					first = false;
				} else if (fontMetrics.stringWidth(new StringBuffer().append(sb.toString()).append(word).toString()) < size.width - 10) {
					sb.append(word);
				} else {
					lines.addElement(sb.toString().trim());
					sb.setLength(0);
					sb.append(word);
					first = true;
				}
			}
			// An empty or all-space message yields no tokens, so lines stays empty and nothing is
			// drawn.
			if (sb.length() > 0) lines.addElement(sb.toString());
		}
		g.setFont(font);
		// Line i has its baseline at 20 + i times the font height; with a height of 15 the
		// baselines fall at 20, 35 and 50.
		for(int i = 0; i < lines.size(); i++) g.drawString((String)lines.elementAt(i), 5, 20+i*fontMetrics.getHeight());
	}
}
