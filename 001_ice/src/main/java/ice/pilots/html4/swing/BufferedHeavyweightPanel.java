package ice.pilots.html4.swing;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Panel;

import javax.swing.JPanel;

/**
 * A heavyweight panel that holds the Swing document panel when
 * <code>ice.pilots.html4.swing.heavy</code> is set, so that the page is drawn above other
 * heavyweight components. Updates paint without clearing first, and Swing's double buffer of the
 * content pane keeps the drawing free of flicker.
 */
class BufferedHeavyweightPanel extends Panel {

  private final JPanel contentPane;

  BufferedHeavyweightPanel() {
    super(new BorderLayout());
    contentPane = new JPanel();
    contentPane.setDoubleBuffered(true);
    add(contentPane, BorderLayout.CENTER);
  }

  Container getContentPane() {
    return contentPane;
  }

  public void update(Graphics g) {
    // Painting without clearing first keeps the background from flashing between frames; the
    // content pane fills the whole panel.
    paint(g);
  }

  public void invalidate() {
    super.invalidate();
    // contentPane is still null if this runs from the Panel constructor, before the field is set.
    if (contentPane != null) {
      contentPane.invalidate();
    }
  }

  public void repaint() {
    super.repaint();
    if (contentPane != null) {
      contentPane.repaint();
    }
  }
}
