package ice.pilots.html4;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Basic tracker for onresize events in document.
 * When the component is resized, the resize event is passed to the
 * document for the element.
 */
final class OnresizeListener extends ComponentAdapter {

    private DElement element;
    private DDocument doc;

    OnresizeListener(DElement element, DDocument doc) {
        this.element = element;
        this.doc = doc;
    }

    /**
     * Forwards event 11 for the element on every resize notification of the component.
     */
    public void componentResized(ComponentEvent e) {
        doc.processEvent(DOMEvent.RESIZE, element);
    }
}
