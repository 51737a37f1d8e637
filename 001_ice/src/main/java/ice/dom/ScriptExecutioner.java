package ice.dom;

import ice.pilots.html4.DNode;
import ice.pilots.html4.DOMEvent;

/**
 * Runs the script handlers of an event for a {@link DocumentImpl} in place of
 * its pilot.
 */
public interface ScriptExecutioner {

    /**
     * @param target     the node whose handler attribute fired
     * @param event      the event being dispatched
     * @param evtScripts the handler, as the attribute holds it
     */
    void evalScriptHandlerListeners(DNode target, DOMEvent event, Object evtScripts);
}
