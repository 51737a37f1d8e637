/*
 * Creates the document's elements from numeric tag ids and routes script event handlers to an
 * optional executor. createElement hands certain ids to specialized element classes and all others
 * to the inherited factory, so an id missing from the switch still yields a generic element. Event
 * handler evaluation goes through theExecutioner when it is set and through the inherited path
 * while it is null.
 */
package ice.dom;

import ice.dom.html.ButtonElement;
import ice.dom.html.HeadingElement;
import ice.dom.html.ObjectElement;
import ice.dom.html.ScriptElement;
import ice.dom.html.TableCaptionElement;
import ice.dom.html.TableCellElement;
import ice.dom.html.TableColElement;
import ice.dom.html.TableElement;
import ice.dom.html.TableRowElement;
import ice.dom.html.TableSectionElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOM;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.Names;
import ice.pilots.html4.ThePilot;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

public class DocumentImpl extends DDocument implements Document
{

  /**
   * Null by default; setting it redirects every later evalScriptHandlerListeners call to it.
   */
  public ScriptExecutioner theExecutioner = null;
  /**
   * The package-private constructor leaves this at 3; the public one always replaces it.
   */
  public int defaultNamespace = 3;
  
  public DocumentImpl(Names names, String namespace, DOMImplementation implementation)
  {
    super(implementation);
    this.names = names;
    if(namespace != null)
        {
        // The namespace URI is turned into an id through the same Names table stored above, and a
        // null URI gives id 0.
        this.defaultNamespace = names.getNamespace(namespace);
        }
    else
        {
        this.defaultNamespace = 0;
        }
  } 
    
  DocumentImpl(ThePilot pilot, DOM dom)
  {
    super(pilot, dom);
  }

  /**
   * Several ids can share one class; for example, ids 35 through 40 all yield HeadingElement. An
   * id such as 50 that no case matches leaves elt null and goes to super.createElement.
   */
  protected DElement createElement(int tagId)
  {
    DElement elt = null;
    switch(tagId)
    	{
    	case 35:
    	case 36:
    	case 37:
    	case 38:
    	case 39:
    	case 40:
      	  elt = new HeadingElement(this, tagId);
      	  break;
    	case 15:
      	  elt = new ButtonElement(this, tagId);
      	  break;
    	case 70:
      	  elt = new ScriptElement(this, tagId);
      	  break;
    	case 79:
      	  elt = new TableElement(this, tagId);
      	  break;
    	case 16:
      	  elt = new TableCaptionElement(this, tagId);
      	  break;
    	case 20:
    	case 21:
      	  elt = new TableColElement(this, tagId);
      	  break;
    	case 80:
    	case 83:
    	case 85:
      	  elt = new TableSectionElement(this, tagId);
      	  break;
    	case 81:
    	case 84:
      	  elt = new TableCellElement(this, tagId);
      	  break;
    	case 87:
      	  elt = new TableRowElement(this, tagId);
      	  break;
   	case 60:
      	  elt = new ObjectElement(this, tagId);
      	  break;
    	}
    if( elt == null )
      	elt = super.createElement(tagId);
    return elt;
  }
  
  protected void evalScriptHandlerListeners(DNode target, DOMEvent event, Object evtScripts)
  {
    if( theExecutioner != null )
      	theExecutioner.evalScriptHandlerListeners(target, event, evtScripts);
    else
      	super.evalScriptHandlerListeners(target, event, evtScripts);
  }

}
