package ice.pilots.html4.swing;

import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;

import javax.swing.JPanel;

/**
 * The panel an embedded viewport (OBJECT, EMBED, IFRAME) shows its pilot's component in. It moves
 * with the box of the embedded object.
 */
class EmbeddedObjectContainer extends JPanel implements Movable {

  private final EmbeddedObject embeddedObject;

  EmbeddedObjectContainer(EmbeddedObject embeddedObject) {
    this.embeddedObject = embeddedObject;
  }

  public ObjectBox getBox() {
    return embeddedObject.getBox();
  }

  public void syncDom(int x, int y, boolean visible) {
    // Only the position and visibility follow the box; the size is not changed here.
    setLocation(x, y);
    setVisible(visible);
  }
}
