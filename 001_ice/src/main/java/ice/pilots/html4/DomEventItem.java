/*
 * Deferred document action that hands its stored DOM event to the document's event processing when
 * run.
 */
package ice.pilots.html4;

final class DomEventItem extends DocAction {
  private DOMEvent event;

  DomEventItem(DDocument doc, DOMEvent event) {
    super(doc);
    this.event = event;
  }

  protected void doit(DDocument doc) {
    doc.processEvent(event);
  }

}
