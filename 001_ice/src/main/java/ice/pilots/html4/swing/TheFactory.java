package ice.pilots.html4.swing;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DocPaneXml;

/**
 * Component factory that creates the Swing document view.
 */

public
class TheFactory extends ComponentFactory {

  private DocView docView;

  /**
   * Keeps the created view; the Swing view holds no listeners of its own, so dispose only drops
   * it.
   */
  protected DocPaneXml createDocPane() {
    docView = new DocView(this);
    return  docView;
  }

  /**
   * The view's style sheets are matched against the screen media type.
   */
  protected String getMedia() { return  "screen"; }

  protected void dispose() { docView = null; }
}
