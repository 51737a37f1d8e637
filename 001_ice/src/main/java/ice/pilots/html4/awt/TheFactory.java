/*
 * Provides the "screen" media type and creates the AWT DocView as the document pane, keeping it so
 * dispose can release it.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DocPaneXml;

/**
 * Component factory that creates the AWT document view.
 */

public
class TheFactory extends ComponentFactory {

  private DocView docView;

  protected DocPaneXml createDocPane() {
    docView = new DocView(this);
    return  docView;
  }

  protected String getMedia() { return  "screen"; }

  protected void dispose() { docView.dispose(); }
}
