/*
 * A Swing text view: a read-only JTextArea inside a scroll pane. Every VisualComponent accessor
 * forwards to the inner text area, so font, text and cursor apply to the text rather than to the
 * scroll pane.
 */
package ice.pilots.text.swing;

import ice.pilots.text.VisualComponent;

import java.awt.Cursor;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextArea extends JScrollPane implements VisualComponent {
    private JTextArea textArea = null;

    public TextArea() {
        super();
        textArea = new JTextArea();
        textArea.setEditable(false);
        this.setViewportView(textArea);
    }

    public Font getTheFont() {
        return textArea.getFont();
    }

    public void setTheFont(Font f) {
        textArea.setFont(f);
    }

    public void setTheText(String txt) {
        textArea.setText(txt);
    }

    public void setTheCursor(Cursor c) {
        textArea.setCursor(c);
    }
}
