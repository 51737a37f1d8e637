/*
 * Implements the document node of the HTML/XML DOM. It owns at most one root element, creates
 * elements, text nodes and attributes from numeric name ids looked up in a Names table, and keeps
 * lazily built collections that clear() drops. Events made here go through dispatchEvent:
 * persistent listeners first, then capture listeners from the outermost ancestor inward, then each
 * node's listeners and script handler attribute while bubbling, and last a default handler. Inline
 * and linked style sheets are parsed with CSSBuilder. An XSL link is applied by applyTransform,
 * which writes the transform output into this document and rescans it. Script access maps a name
 * through getPropertyId to a positive property id or a negative method id.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.dombase.LexBase;
import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.alg.HashArray;
import ice.util.encoding.CharIO;
import ice.util.net.CookieSet;
import ice.util.net.URLResolver;
import ice.util.security.BoxedCode;
import ice.util.security.ProxyException;
import ice.util.security.SecurityKit;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.BreakIterator;
import java.util.Locale;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.stylesheets.DocumentStyle;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

public class DDocument extends DNode implements Document, HTMLDocument, DocumentStyle, DocumentEvent, DocumentView {
	public static boolean STRICT = false;

	/**
	 * Set by linkStyleSheet when a link has type text/xsl; if several such links appear, the last
	 * one wins. applyTransform reads it and sets it back to null before loading, so the same
	 * stylesheet is not applied again when processDocumentTree re-enters applyTransform.
	 */
	private String xslUrl;

	/**
	 * The document's own base; getBaseUrl checks it first, then the master document chain, then
	 * the viewport. clear() resets it to null.
	 */
	private String baseUrl;
	private String baseTarget = "_self";

	/**
	 * Namespace id used to resolve tag and attribute names in createElement(String),
	 * createAttribute(String) and createStyleSheet calls. setHtmlMode switches it between HTML and
	 * the global namespace, and both transform paths force it to HTML before output is written.
	 */
	int defaultNamespace = Names.NS_HTML;

	/**
	 * May be null, for example when the document was built through the one-argument constructor;
	 * several methods below check for that before using it.
	 */
	ThePilot pilot;

	boolean isFrameset = false;

	/**
	 * The single child of the document. appendDChild refuses a second root, and first and last
	 * always point at this node or are both null.
	 */
	private DElement rootElement;
	/**
	 * Counter bumped by mutate() on root insertion and removal, style sheet changes and the color
	 * setters here; clear() resets it to 0, so it only grows between clears.
	 */
	private int mutationCount = 0;
	/**
	 * The collections below are built on first request and set to null by clear(), so each one is
	 * rebuilt against the new tree. getApplets, getAnchors and getElementsByTagName are not cached
	 * and return a new list on every call.
	 */
	private DAllList allList;
	private DNodeList imagesList;
	private DNodeList formsList;
	private DNodeList linksList;
	private DNodeList mapsList;
	private DNodeList iframesList;
	/**
	 * Created on first getSelection() call; clear() empties it but keeps the same instance.
	 */
	private DRange selection;

	/**
	 * Set together with wordIterator by setDefaultCharset; getInputEncoding also returns it.
	 */
	private String defaultCharset;
	private BreakIterator wordIterator;
	private DStyleSheetList styleSheets;
	private String linkColor;
	private String vlinkColor;
	private String alinkColor;
	/**
	 * Holds values keyed by names such as "_http_referer" and "_http_last-modified"; created on
	 * the first setHttpProperty call and dropped by clear().
	 */
	private HashArray httpProperties;
	protected Names names;

	public final int getMutation() {
		return mutationCount;
	}

	public final void mutate() {
		mutationCount ++;
	}

	/**
	 * Backing value for the script property "async"; it is only stored and read here.
	 */
	private boolean async = false;

	private String language;
	/**
	 * Per-document DOM created in the pilot constructor; getDom prefers it over the
	 * DOMImplementation.
	 */
	private DOM slaveDom;
	private DOMImplementation domImplementation;
	/**
	 * getBaseUrl walks this chain of master documents when the document has no base of its own.
	 */
	private DDocument masterDocument;
	/**
	 * getCookie and setCookie do nothing (getCookie returns "") while this is null.
	 */
	CookieSet cookieSet;
	/**
	 * Read once from the user.language system property and copied into language by each
	 * constructor; setDefaultCharset falls back on it when the charset gives no locale.
	 */
	private static final String systemLanguage = Defs.sysProperty("user.language");
	/**
	 * The event currently being dispatched. processEvent saves the previous value and restores it
	 * in a finally block, so a nested dispatch hands back the outer event even if a listener
	 * throws.
	 */
	DOMEvent currentEvent;
	/**
	 * One shared instance returned by createDOMEvent for the four subtree and node mutation types.
	 * A caller that keeps it across another createDOMEvent call will see its typeId and fields
	 * overwritten.
	 */
	private final DMutationEvent mutationEvent = new DMutationEvent(this, DOMEvent.DOMSubtreeModified);

	/**
	 * Stays 0 until setUnresolvedCharset receives a non-null charset name.
	 */
	int charsetId = 0;

	/**
	 * doc is set to this so inherited DNode code that follows the owner document also works on the
	 * document itself. names is left unset here, so the name-based factory methods need the pilot
	 * constructor or a subclass to fill it.
	 */
	protected DDocument(DOMImplementation implementation) {
		super(null, 0);
		domImplementation = implementation;
		doc = this;
		styleSheets = new DStyleSheetList();
		language = systemLanguage;
	}

	/**
	 * The DOM serves as the DOMImplementation, which is why getDom can cast it back. The slave DOM
	 * is created after pilot is set, and names comes from the slave's shared data.
	 */
	protected DDocument(ThePilot pilot, DOM dom) {
		this(dom);

		this.pilot = pilot;
		slaveDom = dom.createDocumentSlave(this);
		masterDocument = dom.getMasterDocument();
		names = slaveDom.sdata.names;
	}

	/**
	 * Runs the script, style and link handling over the whole tree and then gives applyTransform a
	 * chance. Both transform paths call it on their output.
	 */
	private void processDocumentTree() {
		if(first != null) {
			processNode(first);
		}
		applyTransform();
	}

	/**
	 * Pre-order walk: the node's own script, style or link handling runs before its children are
	 * visited, so a script sees style sheets from earlier nodes. Only a text node that is the
	 * first child is read; other children do not add to the script or style text.
	 */
	private void processNode(DNode node) {
		int nodeId = node.getNameId();
		// script element
		if(nodeId == 70) {
			String text = null;
			if(node.first instanceof DTextNode) {
				text = ((DTextNode)node.first).getData();
			}
			// A script runs only when there is text and a pilot. It is evaluated at once with the
			// document base URL, so later nodes are not yet processed when it runs.
			if(text != null && pilot != null) {
				String script = DOMBuilder.stripHtmlComment(text);
				String language = DOMBuilder.extractScriptLanguage((DElement)node);
				pilot.doScriptEval(language, script, getBaseUrl(), 0);
			}
		} else
		// style element
		if(nodeId == 76) {
			String text = null;
			if(node.first instanceof DTextNode) {
				text = ((DTextNode)node.first).getData();
			}
			DElement element = (DElement)node;
			// A style element with no text still yields a sheet built from an empty reader. If
			// CSSBuilder throws IOException, the error is only logged and the sheet is not added.
			try {
				DStyleSheet sheetobj = getDom().createDStyleSheet(defaultNamespace, element, null, null);
				new CSSBuilder(this).build(sheetobj, new StringReader(text != null ? text : ""), getBaseUrl());
				addStyleSheet(sheetobj);
			} catch(IOException ioe) {
				if(Debug.ex) {
					Debug.ex(ioe);
				}
			}
		} else
		// link element
		if(nodeId == 54) {
			handleLinkTag((DElement)node);
		}
		// Children of script, style and link nodes are visited too, so nested elements of these
		// kinds are also processed.
		for(DNode child = node.first; child != null; child = child.next) {
			processNode(child);
		}
	}

	/**
	 * Chooses one of two paths. It either renders an XML document without styling as an HTML tree,
	 * or applies a pending XSL link through the transformer factory. With neither case, nothing
	 * happens.
	 */
	void applyTransform() {
		TransformerFactory trf = getDom().getTransformFactory();
		// By Java precedence the condition is ((no sheets and no xslUrl) or no factory), and a
		// namespace other than the two HTML ones, and the system property set. For example, a
		// document with no sheets and no XSL link in the global namespace, with the property true,
		// takes this path. With trf null, it takes this path even when sheets exist.
		if(( styleSheets.getLength() == 0 && xslUrl == null || trf == null) &&
				defaultNamespace != Names.NS_HTML && defaultNamespace != Names.NS_MSIE_PLANET &&
				Defs.sysPropertyBoolean("ice.pilots.html4.viewXmlAsTree") ) {
			// no style information: show the XML as a tree
			String html = TransformXml.toHtml(this);
			// The old root is removed and the namespace switched to HTML before parsing, so the
			// parser appends the generated HTML as the new root. appendDChild would refuse it
			// otherwise.
			removeChild(rootElement);
			defaultNamespace = Names.NS_HTML;
			try {
				DOMBuilder h = new DOMBuilder(this, pilot);
				h.noJS = false;
				LexBase lex = new Lex2(h);
				lex.setReader(new StringReader(html));
				lex.parse(true, false);
			} catch(Exception ex) {
				if(Debug.ex) {
					Debug.ex(ex);
				}
			}
			// Returning here skips the XSL branch, so the tree view and an XSL transform never run
			// in the same call.
			return;
		}
		if(xslUrl != null && trf != null) {
			try {
				String url = resolveUrl(xslUrl);
				// Cleared before loading: if processDocumentTree re-enters this method after the
				// transform, or loading fails, the same stylesheet is not tried again.
				xslUrl = null;
				if(Debug.trace) {
					Debug.trace("External XSL: url=" + url);
				}
				Reader r = openUrlReader(url);
				// The stylesheet is parsed into a separate document created through the DOM, with
				// a builder that has no pilot.
				DDocument xsl = getDom().createDDocument(pilot, false);
				DOMBuilder h = new DOMBuilder(xsl, null);
				LexBase lex = new Lex2(h);
				lex.setReader(r);
				lex.parse(true, false);
				r.close();
				Transformer transformer = trf.createTransformer();
				// The current root is detached and moved into a fragment, which leaves this
				// document empty. The transformer can then append its output root here, and
				// appendDChild accepts only one root.
				DElement root = (DElement)getDocumentElement();
				removeChild(root);
				DNode frag = (DNode)createDocumentFragment();
				frag.appendChild(root);
				// Output elements are resolved as HTML names from here on, which also keeps the
				// tree-view branch from running when processDocumentTree calls applyTransform
				// again.
				defaultNamespace = Names.NS_HTML;
				transformer.transform(frag, xsl, this);
				// Rescans the output so its scripts run and its styles and links load, then asks
				// the pilot to refresh the display.
				processDocumentTree();
				if(pilot != null) {
					pilot.refresh();
				}
			} catch(Exception ex) {
				if(Debug.ex) {
					Debug.ex(ex);
				}
			}
		}
	}

	/**
	 * A null type is treated as CSS. text/xsl only records the URL for applyTransform, and any
	 * other type is ignored. The sheet is added only if the whole stylesheet was read and built.
	 */
	void linkStyleSheet(String href, String type, String css_media, String title, DNode owner) {
		if(type != null) {
			if(type.equalsIgnoreCase("text/xsl")) {
				xslUrl = href;
				return;
			}
			if(!type.equalsIgnoreCase("text/css")) {
				return;
			}
		}

		// When the storm data asks for single loading only, external style sheets are skipped
		// entirely.
		if(pilot != null && StormData.get(pilot.getStorm()).getLoadSingleOnly()) {
			return;
		}

		// Resolved against getBaseUrl; a null result from the resolver ends the call quietly.
		String lref = resolveUrl(href);
		if(lref == null) {
			return;
		}

		DStyleSheet sheetobj = getDom().createDStyleSheet(defaultNamespace, owner, null, null);
		sheetobj.setHref(lref);
		// The title is applied only when an owner node exists; media text is applied whenever
		// given.
		if(owner != null) {
			sheetobj.setTitle(title);
		}
		if(css_media != null) {
			sheetobj.getMedia().setMediaText(css_media);
		}

		CSSBuilder css = new CSSBuilder(this);
		boolean ok = false;
		if(Debug.trace) {
			Debug.trace("External style: url=" + lref + " type=" + type);
		}
		try {
			// The reader is closed in finally even when building fails. An IOException from
			// opening or building is logged, and ok stays false so the half-built sheet is
			// dropped.
			Reader r = openUrlReader(lref);
			try {
				css.build(sheetobj, r, lref);
				ok = true;
			} finally {
				r.close();
			}
		} catch(IOException ex) {
			if(Debug.ex) {
				Debug.ex(ex);
			}
		}
		if(ok) {
			addStyleSheet(sheetobj);
		}
	}

	/**
	 * Acts only when both of the first two attributes are present and the first equals
	 * "stylesheet" ignoring case; the media and title attributes are read only in that case.
	 */
	void handleLinkTag(DElement e) {
		String rel = e.getAttribute(90);
		String href = e.getAttribute(46);
		String type = e.getAttribute(111);
		if(rel == null || href == null) {
			return;
		}
		if(rel.equalsIgnoreCase("stylesheet"))
		{
			String media = e.getAttribute(60);
			String title = e.getAttribute(110);
			linkStyleSheet(href, type, media, title, e);
		}
	}

	Names getNames() {
		return names;
	}

	/**
	 * True only when there is a body, the pilot's CSS layout has a box for it, and that box
	 * carries the RTL_SET direction flag; any missing step gives false.
	 */
	public boolean isRTL() {
		DElement body = getDBody();
		if(body != null) {
			CSSLayout cssl = pilot.getCSSLayout();
			if(cssl != null) {
				CSSBox box = cssl.findCSSBox(body);
				if(box != null) {
					if(box.css.directionFlag == CSSAttribs.DIR_RTL_SET) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * true selects the HTML namespace for later name lookups, false selects the global namespace.
	 */
	public void setHtmlMode(boolean yes) {
		if(yes) {
			defaultNamespace = Names.NS_HTML;
		} else {
			defaultNamespace = Names.NS_GLOBAL;
		}
	}

	/**
	 * Resets the document for reuse. Slots and attributes are unlinked first. The root is removed
	 * through removeDChild, so DOMNodeRemoved listeners run while the root is still intact, and
	 * only then is it disposed. The cached lists are dropped so they rebuild against the next
	 * tree.
	 */
	protected void clear() {
		unlinkAllSlots();
		removeAllDAttrs();
		baseUrl = null;
		baseTarget = "_self";
		httpProperties = null;
		DNode root = rootElement;
		if(root != null) {
			removeDChild(root);
			root.dispose();
		}
		isFrameset = false;
		styleSheets.clear();
		if(selection != null) {
			selection.empty();
		}
		linkColor = null;
		mutationCount = 0;
		allList = null;
		imagesList = null;
		formsList = null;
		iframesList = null;
		linksList = null;
		mapsList = null;
	}

	public final ThePilot getPilot() {
		return pilot;
	}

	public final Viewport getDocumentVieport() {
		return getDocumentViewport();
	}

	/**
	 * Null when the document has no pilot.
	 */
	public final Viewport getDocumentViewport() {
		Pilot pilot = getPilot();
		if(pilot != null) {
			return pilot.getPilotViewport();
		}
		return null;
	}

	DRange createRange() {
		return new DRange();
	}

	/**
	 * Maps the type name to an internal id. An unknown name, which maps to an id of 0 or less,
	 * raises NOT_SUPPORTED_ERR with the type name as the message.
	 */
	public Event createEvent(String type) {
		int et = DOMEvent.mapEventTypeToId(type);
		if(et <= 0) {
			throw new DOMException(DOMException.NOT_SUPPORTED_ERR, type);
		}
		return createDOMEvent(et);
	}

	/**
	 * CSSModified gets a fresh DMutationEvent each time; every other id not matched here becomes a
	 * new DOMUIEvent.
	 */
	public DOMEvent createDOMEvent(int eventType) {
		// mutation events 25..28 share one reusable instance
		switch(eventType) {
			case DOMEvent.DOMSubtreeModified:
				mutationEvent.typeId = DOMEvent.DOMSubtreeModified;
				return mutationEvent;
			case DOMEvent.DOMNodeInserted:
				mutationEvent.typeId = DOMEvent.DOMNodeInserted;
				return mutationEvent;
			case DOMEvent.DOMNodeRemoved:
				mutationEvent.typeId = DOMEvent.DOMNodeRemoved;
				return mutationEvent;
			case DOMEvent.DOMAttrModified:
				mutationEvent.typeId = DOMEvent.DOMAttrModified;
				return mutationEvent;
			case DOMEvent.CSSModified:
				return new DMutationEvent(this, eventType);
		}
		return new DOMUIEvent(this, eventType);
	}

	/**
	 * The target is set after the event is fetched, so a shared mutation event always carries the
	 * target of its latest use.
	 */
	public final DOMEvent createDOMEvent(int eventType, DNode target) {
		DOMEvent evt = createDOMEvent(eventType);
		evt.setTarget(target);
		return evt;
	}

	public void processEvent(int eventType, DNode target) {
		processEvent(createDOMEvent(eventType, target));
	}

	/**
	 * Wraps the event in a DomEventItem and posts it to the event thread with the given time,
	 * instead of dispatching it on the caller's thread.
	 */
	void processEventLater(DOMEvent evt, long time) {
		DomEventItem item = new DomEventItem(doc, evt);
		item.postToEventThread(time);
	}

	final void processEvent(DOMEvent evt) {

		DOMEvent prevEvent = currentEvent;
		currentEvent = evt;
		try {
			dispatchEvent(evt);
		} finally {
			currentEvent = prevEvent;
		}
	}

	/**
	 * Phases run in this order: persistent listeners in capture mode, capture listeners from the
	 * outermost ancestor down to the target's parent, then the target and (if the event bubbles)
	 * each ancestor with listeners and handler attribute, then persistent bubbling listeners, then
	 * the pilot's default handler.
	 */
	private void dispatchEvent(DOMEvent evt) {
		ThePilot pilot = getPilot();
		Object[] persistent = null;
		if(pilot != null) {
			persistent = pilot.persistentDomListeners;
		}

		evt.setEventPhase(Event.CAPTURING_PHASE);
		DNodeListeners.handleEvent(persistent, evt, true);

		// an event aimed at element 43 is retargeted to its first child with id 13
		DNode target = evt.target;
		if(target != null && target.getNameId() == 43) {
			for(DNode child = target.first; child != null; child = child.next) {
				if(child.getNameId() == 13) {
					target = child;
					evt.target = child;
					break;
				}
			}
		}

		// Capture starts at the parent, so the target's own listeners run only in the bubbling
		// loop below.
		if(target != null) {
			dispatchCapture(target.parent, evt);
		}

		evt.setEventPhase(Event.BUBBLING_PHASE);
		boolean bbl = evt.getBubbles();
		// Looked up once per dispatch; -1 for event types without a handler attribute, which skips
		// the attribute check on every node.
		int attrId = getHandlerAttrId(evt);
		// cancelBubble is tested before each node, so a listener that stops propagation during
		// capture also keeps the target from being handled.
		for(; target != null && !evt.cancelBubble; target = getEventChainParent(target, evt)) {
			evt.currentNode = target;

			Object[] listeners = target.eventListeners;
			if(listeners != null) {
				DNodeListeners.handleEvent(listeners, evt, false);
			}

			// The attribute's script runs only when the document has a pilot and the attribute
			// holds a non-null handler object; it runs after the node's own listeners.
			if(attrId > 0) {
				DAttr a = target.getDAttr(attrId);
				if(a != null) {
					if(pilot != null) {
						Object handler = a.getObjectValue();
						if(handler != null) {
							evalScriptHandlerListeners(target, evt, handler);
						}
					}
				}
			}
			// A non-bubbling event is handled on the target alone.
			if(!bbl) {
				break;
			}
		}
		// Persistent bubbling listeners are skipped only for a cancelable event that was stopped.
		// For example, a stopped CLICK that is cancelable skips them, while a stopped event that
		// is not cancelable still reaches them.
		if(!evt.getCancelable() || !evt.cancelBubble) {
			DNodeListeners.handleEvent(persistent, evt, false);
		}

		// The default handler runs whenever the default action was not cancelled, even if
		// propagation was stopped.
		if(!evt.isDefaultCancelled() && pilot != null) {
			EventListener handler = pilot.getDefaultEventHandler();
			if(handler != null) {
				handler.handleEvent(evt);
			}
		}
	}

	/**
	 * Forwards to the pilot without a null check; dispatchEvent calls it only when a pilot exists.
	 */
	protected void evalScriptHandlerListeners(DNode target, DOMEvent evt, Object handlerObject) {
		pilot.evalScriptHandlerListeners(target, evt, handlerObject);
	}

	/**
	 * Walks up from the given node past ancestors without listeners, then recurses on the next
	 * parent before running its own listeners. Outer listeners therefore run first: with listeners
	 * on a body and on a div inside it, the body's capture listeners run before the div's. A
	 * cancelable event stopped by an outer listener returns before inner ones run.
	 */
	private void dispatchCapture(DNode target, DOMEvent evt) {
		if(target != null) {
			Object[] listeners = target.eventListeners;
			for(; listeners == null; listeners = target.eventListeners) {
				target = getEventChainParent(target, evt);
				if(target == null) {
					return;
				}
			}
			dispatchCapture(getEventChainParent(target, evt), evt);
			if(evt.getCancelable() && evt.cancelBubble) {
				return;
			}
			evt.currentNode = target;
			DNodeListeners.handleEvent(listeners, evt, true);
		}
	}

	/**
	 * When a node with tag id 55 is reached and the event carries nodeAfterMap, that node replaces
	 * the real parent. Both capture and bubbling then continue from it.
	 */
	static DNode getEventChainParent(DNode node, DOMEvent evt) {
		if(node.tagId == 55 && evt.nodeAfterMap != null) {
			return evt.nodeAfterMap;
		}
		return node.parent;
	}

	// maps an event type to the attribute holding its script handler
	private static int getHandlerAttrId(DOMEvent evt) {

		int attrId;
		// Event types not listed return -1, which dispatchEvent treats as having no handler
		// attribute.
		switch(evt.getTypeId()) {
			case DOMEvent.CLICK: attrId = 71; break;
			case DOMEvent.DBLCLICK: attrId = 72; break;
			case DOMEvent.MOUSEDOWN: attrId = 78; break;
			case DOMEvent.MOUSEUP: attrId = 82; break;
			case DOMEvent.MOUSEOVER: attrId = 81; break;
			case DOMEvent.MOUSEMOVE: attrId = 79; break;
			case DOMEvent.MOUSEOUT: attrId = 80; break;
			case DOMEvent.KEYPRESS: attrId = 75; break;
			case DOMEvent.KEYDOWN: attrId = 74; break;
			case DOMEvent.KEYUP: attrId = 76; break;
			case DOMEvent.RESIZE: attrId = 123; break;
			case DOMEvent.LOAD: attrId = 77; break;
			case DOMEvent.UNLOAD: attrId = 86; break;
			case DOMEvent.SELECT: attrId = 84; break;
			case DOMEvent.CHANGE: attrId = 70; break;
			case DOMEvent.SUBMIT: attrId = 85; break;
			case DOMEvent.RESET: attrId = 83; break;
			case DOMEvent.FOCUS: attrId = 73; break;
			case DOMEvent.BLUR: attrId = 69; break;
			case DOMEvent.HELP: attrId = 121; break;
			case DOMEvent.CONTEXTMENU: attrId = 122; break;
			default:
				return -1;
		}
		// The twenty-one ids this switch can yield are exactly the ids isEventHandlerAttr accepts,
		// so Debug.bug is reached only if the two tables drift apart; keep them in step when
		// adding an event type.
		if(!isEventHandlerAttr(attrId)) {
			Debug.bug();
		}
		return attrId;
	}

	/**
	 * Accepts 69 through 86 and 121 through 123, which matches every value getHandlerAttrId
	 * returns.
	 */
	static boolean isEventHandlerAttr(int id) {
		switch(id) {
			case 69:
			case 70:
			case 71:
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 78:
			case 79:
			case 80:
			case 81:
			case 82:
			case 83:
			case 84:
			case 85:
			case 86:
			case 121:
			case 122:
			case 123:
				return true;
		}
		return false;
	}

	/**
	 * Selects an element subclass from the name id. Ids 15 and 47 both give DInputElement, and any
	 * id not listed gives a plain DElement.
	 */
	protected DElement createElement(int nameId) {
		switch(nameId) {
			case 94:
				return new DXmlElement(this, nameId);
			case 32:
				return new DFormElement(this, nameId);
			case 82:
				return new DTextAreaElement(this, nameId);
			case 49:
				return new DIsIndexElement(this, nameId);
			case 5:
				return new DAppletElement(this, nameId);
			case 45:
				return new DIFrameElement(this, nameId);
			case 15:
			case 47:
				return new DInputElement(this, nameId);
			case 63:
				return new DOptionElement(this, nameId);
			case 71:
				return new DSelectElement(this, nameId);
			case 46:
				return new DImageElement(this, nameId);
			case 1:
				return new DAnchorElement(this, nameId);
			case 6:
				return new DAreaElement(this, nameId);
			case 55:
				return new DMapElement(this, nameId);
		}
		return new DElement(this, nameId);
	}

	protected DTextNode createDTextNode(char[] buf, int off, int len, boolean cdata) {
		return new DTextNode(this, buf, off, len, cdata);
	}

	protected DTextNode createDTextNode(String text, boolean cdata) {
		return new DTextNode(this, text, cdata);
	}

	protected final DTextNode createDTextNode(String text) {
		return createDTextNode(text, false);
	}

	/**
	 * Creates the attribute from its id alone; the document is not passed to it.
	 */
	protected DAttr createAttribute(int attrId) {
		return new DAttr(attrId);
	}

	/**
	 * Accepts only a DElement and only while there is no root; otherwise it returns null without
	 * throwing. The parent and the mutation counter are set before DOMNodeInserted is dispatched,
	 * so listeners already see the node in place.
	 */
	protected DNode appendDChild(DNode child) {
		if(rootElement != null) {
			if(Debug.trace) {
				Debug.trace("WARNING: Document already has root element " + rootElement);
			}
			return null;
		}
		if(!(child instanceof DElement)) {
			if(Debug.trace) {
				Debug.trace("WARNING: Document cannot have root that is not an Element");
			}
			return null;
		}
		rootElement = (DElement)child;
		last = child;
		first = child;
		child.setParent(this);
		mutate();

		DMutationEvent event = (DMutationEvent)createDOMEvent(DOMEvent.DOMNodeInserted);
		event.target = child;
		event.relatedNode = this;
		processEvent(event);

		return child;
	}

	/**
	 * Acts only on the current root; any other node returns null. DOMNodeRemoved is dispatched
	 * while the root is still attached, and only then are the links cut and the counter bumped.
	 */
	protected DNode removeDChild(DNode child) {
		if(child != null && rootElement == child) {

			DMutationEvent event = (DMutationEvent)createDOMEvent(DOMEvent.DOMNodeRemoved);
			event.target = child;
			event.relatedNode = this;
			processEvent(event);

			rootElement.setParent(null);
			rootElement = null;
			last = null;
			first = null;
			mutate();
			return child;
		}
		return null;
	}

	public String getNodeName() {
		return "#document";
	}

	public short getNodeType() {
		return DOCUMENT_NODE;
	}

	public DocumentType getDoctype() {
		return null;
	}

	public final DOMImplementation getImplementation() {
		return domImplementation;
	}

	/**
	 * Without a slave DOM the implementation is cast to DOM, which holds for documents built by
	 * the one-argument constructor from a DOM.
	 */
	public DOM getDom() {
		if(slaveDom != null) {
			return slaveDom;
		}
		return (DOM) domImplementation;
	}

	public final Element getDocumentElement() {
		return getDocumentDElement();
	}

	public DElement getDocumentDElement() {
		return rootElement;
	}

	/**
	 * Returns null instead of throwing when the name is unknown in the current default namespace.
	 */
	public Element createElement(String tagName) {
		int nameId = names.getTagId(defaultNamespace, tagName);
		if(nameId < 0) {
			return null;
		}
		return createElement(nameId);
	}

	public DocumentFragment createDocumentFragment() {
		return new DFragment(this);
	}

	public final Text createTextNode(String data) {
		return createDTextNode(data);
	}

	public Comment createComment(String data) {
		return null;
	}

	public CDATASection createCDATASection(String data) {
		return null;
	}

	public ProcessingInstruction createProcessingInstruction(String target, String data) {
		return null;
	}

	/**
	 * Like createElement(String), an unknown name gives null rather than an exception.
	 */
	public Attr createAttribute(String name) {
		int attrId = names.getAttrId(defaultNamespace, name);
		if(attrId < 0) {
			return null;
		}
		return createAttribute(attrId);
	}

	public EntityReference createEntityReference(String name) {
		return null;
	}

	public NodeList getElementsByTagName(String tagname) {
		return new DNodeList(this, tagname);
	}

	/**
	 * Checks only direct children of the head for name id 86, and returns the first match.
	 */
	private DNode getTitleElement() {
		DNode head = getHead();
		if(head == null) {
			return null;
		}
		for(DNode child = head.getFirstDChild(); child != null; child = child.next) {
			if(child.getNameId() == 86) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Joins the values of all the title element's children in order, for example "My " and "Page"
	 * give "My Page". A document with no head or title gives "".
	 */
	public String getTitle() {
		String title = "";
		DNode elm = getTitleElement();
		if(elm != null) {
			for(DNode chld = elm.getFirstDChild(); chld != null; chld = chld.next) {
				if(title.length() == 0) {
					title = chld.getNodeValue();
				} else {
					title += chld.getNodeValue();
				}
			}
		}
		return title;
	}

	/**
	 * Does nothing without a title element. Otherwise it replaces the title content through
	 * setInnerHTML and reports the re-read title as a "title" property change.
	 */
	public void setTitle(String newTitle) {
		DElement elm = (DElement)getTitleElement();
		if(elm == null) {
			return;
		}
		elm.setInnerHTML(newTitle);
		pilot.firePropertyChange("title", null, getTitle());
	}

	/**
	 * "" when no referer header was recorded.
	 */
	public String getReferrer() {
		String s = getHttpProperty("_http_referer");
		if(s == null) {
			s = "";
		}
		return s;
	}

	/**
	 * Reads the viewport's base, not getBaseUrl's chain; a malformed or missing base gives null.
	 */
	public URL getBaseURL() {
		String sURL = pilot.getPilotViewport().getBaseUrl();
		if(sURL != null) {
			try {
				return new URL(sURL);
			} catch(MalformedURLException e) {
			}
		}
		return null;
	}

	/**
	 * Host part of getBaseUrl, or null when there is no base.
	 */
	public String getDomain() {
		String sURL = getBaseUrl();
		if(sURL != null) {
			return URLResolver.getHost(sURL);
		}
		return null;
	}

	public final String getURL() {
		Pilot pilot = getPilot();
		if(pilot != null) {
			return pilot.getPilotViewport().getLocation();
		}
		return null;
	}

	public final HTMLElement getBody() {
		return getDBody();
	}

	/**
	 * Scans only direct children of the root and returns the first with name id 13 or 34, or null
	 * when there is none.
	 */
	public DElement getDBody() {
		DNode node = rootElement;
		if(node != null) {
			for(node = node.getFirstDChild(); node != null
					&& node.getNameId() != 13 && node.getNameId() != 34;
						node = node.next)
				;
		}
		return (DElement)node;
	}

	/**
	 * Does nothing; setPropertyValue still returns 1 for a script assignment to body.
	 */
	public void setBody(HTMLElement body) {
	}

	public HTMLCollection getImages() {
		if(imagesList == null) {
			imagesList = new DNodeList(this, "img");
		}
		return imagesList;
	}

	public HTMLCollection getApplets() {
		return new DNodeList(this, "applet");
	}

	public HTMLCollection getLinks() {
		if(linksList == null) {
			// Passes the "_links_" name and "href" to DNodeList; how those select nodes is defined
			// there.
			linksList = new DNodeList(this, "_links_", "href");
		}
		return linksList;
	}

	public HTMLCollection getForms() {
		if(formsList == null) {
			formsList = new DNodeList(this, "form");
		}
		return formsList;
	}

	HTMLCollection getIFrames() {
		if(iframesList == null) {
			iframesList = new DNodeList(this, "iframe");
		}
		return iframesList;
	}

	public HTMLCollection getAnchors() {
		return new DNodeList(this, "a", "name");
	}

	public HTMLCollection getMaps() {
		if(mapsList == null) {
			mapsList = new DNodeList(this, "map");
		}
		return mapsList;
	}

	/**
	 * "" when there is no cookie set or when it holds nothing for the current base URL.
	 */
	public String getCookie() {
		String cookie = "";
		if(cookieSet != null) {
			cookie = cookieSet.getCookieStr(getBaseUrl());
			if(cookie == null) {
				cookie = "";
			}
		}
		return cookie;
	}

	/**
	 * Stores the cookie string against the current base URL; nothing happens without a cookie set.
	 */
	public void setCookie(String value) {
		if(cookieSet != null) {
			cookieSet.addCookie(getBaseUrl(), value);
		}
	}

	/**
	 * "0" when no last-modified header was recorded.
	 */
	public String getLastModified() {
		String s = getHttpProperty("_http_last-modified");
		if(s == null) {
			s = "0";
		}
		return s;
	}

	// DOM Level 3

	private String documentURI;
	/**
	 * The DOM Level 3 fields below are only stored and returned; nothing else in this class reads
	 * them.
	 */
	private boolean xmlStandalone;
	private String xmlVersion = "1.0";
	private boolean strictErrorChecking = true;

	/**
	 * Only a node of this document can be adopted, and only out of its parent; null otherwise.
	 */
	public Node adoptNode(Node source) {
		if(!(source instanceof DNode) || ((DNode)source).doc != this || source == this) {
			return null;
		}
		DNode node = (DNode)source;
		if(node.parent != null) {
			node.parent.removeDChild(node);
		}
		return node;
	}

	/**
	 * Element and attribute names are fixed ids here, so renaming is not supported.
	 */
	public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
		throw new DOMException(DOMException.NOT_SUPPORTED_ERR, null);
	}

	public org.w3c.dom.DOMConfiguration getDomConfig() {
		return null;
	}

	public void normalizeDocument() {
		normalize();
	}

	/**
	 * The URI set with setDocumentURI, else the location the document was loaded from.
	 */
	public String getDocumentURI() {
		return documentURI != null ? documentURI : getURL();
	}

	public void setDocumentURI(String documentURI) {
		this.documentURI = documentURI;
	}

	/**
	 * Reports the default charset, which is null until setDefaultCharset runs.
	 */
	public String getInputEncoding() {
		return getDefaultCharset();
	}

	public String getXmlEncoding() {
		return null;
	}

	public boolean getXmlStandalone() {
		return xmlStandalone;
	}

	public void setXmlStandalone(boolean xmlStandalone) {
		this.xmlStandalone = xmlStandalone;
	}

	public String getXmlVersion() {
		return xmlVersion;
	}

	public void setXmlVersion(String xmlVersion) {
		this.xmlVersion = xmlVersion;
	}

	public boolean getStrictErrorChecking() {
		return strictErrorChecking;
	}

	public void setStrictErrorChecking(boolean strictErrorChecking) {
		this.strictErrorChecking = strictErrorChecking;
	}

	public String getDefaultCharset() {
		return defaultCharset;
	}

	/**
	 * A null name leaves the previous charsetId unchanged.
	 */
	void setUnresolvedCharset(String charset) {
		if(charset != null) {
			charsetId = CharIO.getCharsetId(charset);
		}
	}

	/**
	 * Picks a locale for word breaking in three steps: the charset's locale, else a locale built
	 * from the language, else the JVM default. The word iterator is rebuilt on each call, even
	 * when the charset is null.
	 */
	void setDefaultCharset(String charset) {
		defaultCharset = charset;
		Locale loc = null;
		if(defaultCharset != null) {
			loc = CharIO.getEncodingLocale(defaultCharset);
		}
		if(loc == null && language != null) {
			// Builds language and country from the same code, for example "de" gives Locale("de",
			// "DE").
			loc = new Locale(language.toLowerCase(), language.toUpperCase());
		}
		if(loc == null) {
			loc = Locale.getDefault();
		}
		wordIterator = CharIO.getBreakIterator(loc);
	}

	BreakIterator getWordIterator() {
		return wordIterator;
	}

	public void open() {
	}

	/**
	 * Forwards to the pilot, which must be present.
	 */
	public void close() {
		pilot.do_document_close();
	}

	/**
	 * The pilot's write runs inside SecurityKit.doPrivileged; its result is discarded.
	 */
	public void write(final String str) {
		SecurityKit.doPrivileged(new BoxedCode() {
			public Object run() {
				pilot.do_document_write(str);
				return null;
			}
		});
	}

	/**
	 * Appends a single newline character to the text before writing.
	 */
	public void writeln(String str) {
		write(str + '\n');
	}

	/**
	 * A null id or an empty document gives null without building the all-list.
	 */
	public Element getElementById(String elementId) {
		if(elementId != null && rootElement != null) {
			DAllList all = getAll();
			return all.getElementById(elementId);
		}
		return null;
	}

	public NodeList getElementsByName(String name) {
		DAllList all = getAll();
		return all.getElementsByName(name);
	}

	public StyleSheetList getStyleSheets() {
		return styleSheets;
	}

	public final AbstractView getDefaultView() {
		return getDomView();
	}

	public TheView getDomView() {
		return pilot.getView();
	}

	/**
	 * Resolves the namespace string to an id first, then the tag within that namespace; an unknown
	 * tag there gives null.
	 */
	public Element createElementWithNameSpace(String tagName, String namespace) {
		int ns = names.getNamespace(namespace);
		int nameId = names.getTagId(ns, tagName);
		if(nameId < 0) {
			return null;
		}
		return createElement(nameId);
	}

	/**
	 * The larger of the view width and the pane width, for example a view of 800 and a pane of
	 * 1024 give 1024; 0 without a view. getHeight below works the same way.
	 */
	public int getWidth() {
		TheView view = getDomView();
		if(view == null) {
			return 0;
		}
		int w = view.getWidth();
		int clw = view.getDocPane().getPaneWidth();
		if(w < clw) {
			w = clw;
		}
		return w;
	}

	public int getHeight() {
		TheView view = getDomView();
		if(view == null) {
			return 0;
		}
		int h = view.getHeight();
		int clh = view.getDocPane().getPaneHeight();
		if(h < clh) {
			h = clh;
		}
		return h;
	}

	public DAllList getAll() {
		if(allList == null) {
			allList = new DAllList(this, true);
		}
		return allList;
	}

	public DRange getSelection() {
		if(selection == null) {
			selection = createRange();
		}
		return selection;
	}

	public boolean getAsync() {
		return async;
	}

	public void setAsync(boolean v) {
		async = v;
	}

	/**
	 * Replaces the document with the content at href. The URL must pass isSameOrigin. It is opened
	 * inside doPrivileged, with any IOException wrapped in ProxyException, which execDynamicMethod
	 * unwraps. The old root is removed before parsing, and the reader is closed even when parsing
	 * fails. A null href does nothing.
	 */
	protected void script_load(DynEnv env, String href) throws IOException {
		if(href != null) {
			final String url = resolveUrl(href);
			if(!isSameOrigin(url)) {
				throw new IOException("Cross-origin load not permitted: " + url);
			}
			Reader r = (Reader)SecurityKit.doPrivileged(new BoxedCode() {
				public Object run() {
					try {
						return openUrlReader(url);
					} catch(IOException e) {
						throw new ProxyException(e);
					}
				}
			});
			try {
				removeChild((DElement)doc.getDocumentElement());
				DOMBuilder h = new DOMBuilder(this, null);
				LexBase lex = new Lex2(h);
				lex.setReader(r);
				lex.parse();
			} finally {
				r.close();
			}
		}
	}

	private boolean isSameOrigin(String url) {
		String base = getBaseUrl();
		if(url == null || base == null) {
			return false;
		}
		URL u = URLResolver.newURL(url);
		URL b = URLResolver.newURL(base);
		if(u == null || b == null) {
			return false;
		}
		int up = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
		int bp = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
		return u.getProtocol().equalsIgnoreCase(b.getProtocol())
				&& u.getHost().equalsIgnoreCase(b.getHost())
				&& up == bp;
	}

	/**
	 * Parses the string into this document in place of the current root, with no origin check and
	 * a builder without a pilot.
	 */
	protected void script_loadXML(String xmlString) throws IOException {
		StringReader r = new StringReader(xmlString);
		removeChild((DElement)doc.getDocumentElement());
		DOMBuilder h = new DOMBuilder(this, null);
		LexBase lex = new Lex2(h);
		lex.setReader(r);
		lex.parse();
	}

	/**
	 * Moves this document's root into a fragment before transforming, so the source document is
	 * left without a root. Without a transformer factory it returns null and leaves the tree
	 * alone.
	 */
	protected String transformNode(Document xsl) throws IOException {
		TransformerFactory trf = getDom().getTransformFactory();
		String result = null;
		if(trf != null) {
			Transformer transformer = trf.createTransformer();
			DElement root = (DElement)doc.getDocumentElement();
			DNode frag = (DNode)doc.createDocumentFragment();
			frag.appendChild(root);
			StringWriter r = new StringWriter();
			transformer.transform(frag, xsl, r);
			result = r.getBuffer().toString();
		}
		return result;
	}

	/**
	 * output must be a DDocument. Its old root is removed and its namespace set to HTML before the
	 * transform writes into it. It is then rescanned for scripts, styles and links and refreshed,
	 * as applyTransform does for this document.
	 */
	protected void transformNodeToObject(Document xsl, Document output) throws IOException {
		TransformerFactory trf = getDom().getTransformFactory();
		if(trf != null) {
			Transformer transformer = trf.createTransformer();
			output.removeChild(output.getDocumentElement());
			DElement root = (DElement)doc.getDocumentElement();
			DNode frag = (DNode)doc.createDocumentFragment();
			frag.appendChild(root);
			DDocument outDoc = (DDocument)output;
			outDoc.defaultNamespace = Names.NS_HTML;
			transformer.transform(frag, xsl, output);
			outDoc.processDocumentTree();
			if(outDoc.pilot != null) {
				outDoc.pilot.refresh();
			}
		}
	}

	String getCurrentLocation() {
		if(pilot != null) {
			return pilot.getPilotViewport().getLocation();
		}
		return null;
	}

	/**
	 * The map is created on first use; a second put with the same name replaces the value.
	 */
	void setHttpProperty(String name, String value) {
		if(httpProperties == null) {
			httpProperties = new HashArray();
		}
		httpProperties.put(name, value);
	}

	String getHttpProperty(String name) {
		return httpProperties != null ? (String)httpProperties.get(name) : null;
	}

	/**
	 * Names not found on the node itself are looked up in the all-list, so script can reach named
	 * elements as document properties; this happens only when a root exists.
	 */
	public Object getSlot(String name, DynEnv env) {
		Object ret = super.getSlot(name, env);
		if(ret == DynamicObject.NOT_FOUND) {
			if(rootElement != null) {
				DAllList all = getAll();
				ret = all.getSlot(name, env);
			}
		}
		return ret;
	}

	/**
	 * Both add and remove bump the counter and dispatch DOMSubtreeModified with the document as
	 * target, using the shared mutation event.
	 */
	public void addStyleSheet(DStyleSheet sheet) {
		styleSheets.addStyleSheet(sheet);
		mutate();
		processEvent(DOMEvent.DOMSubtreeModified, this);
	}

	public void removeStyleSheet(DStyleSheet sheet) {
		styleSheets.removeStyleSheet(sheet);
		mutate();
		processEvent(DOMEvent.DOMSubtreeModified, this);
	}

	/**
	 * Resolves against getBaseUrl; a result that java.net.URL rejects gives null.
	 */
	public URL resolveURL(String url) {
		String lpath = resolveUrl(url);
		try {
			return new URL(lpath);
		} catch(MalformedURLException e) {
		}
		return null;
	}

	/**
	 * Builds a loader through the pilot's content loader factory, or directly from the URL when
	 * there is no pilot. The base URL is sent as referer. The loader's content charset is
	 * preferred over the document default. When no stream is available, the loader's own exception
	 * is rethrown, or a plain IOException when it has none.
	 */
	Reader openUrlReader(String url) throws IOException {

		ContentLoader loader = null;
		if(pilot != null) {
			loader = pilot.getStorm().getContentLoaderFactory().createContentLoader(url, null);
		} else {
			if(Debug.trace) {
				Debug.trace("Does not have pilot associated with it, default ContentLoader is used");
			}
			URL u = URLResolver.newURL(url);
			if(u != null) {
				loader = new ContentLoader(u, null);
			} else {
				loader = new ContentLoader(url, null);
			}
		}

		Viewport view = null;
		if(pilot != null) {
			view = pilot.getPilotViewport();
			while(view.getParent() != null) {
				view = view.getParent();
			}
		}

		loader.setReferer(getBaseUrl());
        String charset = loader.getContentCharset();
        if(charset == null) {
            charset = getDefaultCharset();
        }

        InputStream istream = loader.getInputStream();
        if(istream == null) {
        	IOException ioe = loader.getException();
        	if(ioe != null) {
        		throw ioe;
        	} else {
        		throw new IOException();
        	}
        }
		return CharIO.createInputStreamReader(istream, charset, true);
	}

	/**
	 * Resolves a relative reference against getBaseUrl through URLResolver.
	 */
	public String resolveUrl(String url) {
		return resolveUrl(getBaseUrl(), url);
	}

	String resolveUrl(String aBase, String url) {
		return URLResolver.resolve(aBase, url);
	}

	/**
	 * The first non-null base found on this document or up the master chain wins. Otherwise the
	 * viewport's base is used when a pilot exists. The final return gives null, since the loop
	 * already saw this document's own null.
	 */
	String getBaseUrl() {
		DDocument d = this;
		do {
			if(d.baseUrl != null) {
				return d.baseUrl;
			}
			d = d.masterDocument;
		} while(d != null);

		Pilot pilot = getPilot();
		if(this.pilot != null) {
			Viewport vport = pilot.getPilotViewport();
			return vport.getBaseUrl();
		}
		return baseUrl;
	}

	/**
	 * A null argument is reported through Debug.bug but is still stored. The value is also passed
	 * on to the pilot.
	 */
	public void setBaseUrl(String aBase) {
		if(aBase == null) {
			Debug.bug();
		}
		baseUrl = aBase;

		if(pilot != null) {
			pilot.putBaseUrl(aBase);
		}
	}

	void setBaseTarget(String target) {
		baseTarget = target;
	}

	public String getBaseTarget() {
		return baseTarget;
	}

	/**
	 * First direct child of the root with name id 41, or null when there is none or no root.
	 */
	public DElement getHead() {
		if(rootElement == null) {
			return null;
		}
		DNode node = rootElement.getFirstDChild();
		while(node != null && node.getNameId() != 41) {
			node = node.next;
		}
		return (DElement)node;
	}

	/**
	 * Copies body attributes into the document colors. The three link colors are set even when
	 * their attribute is absent, which clears them. Background and foreground are written only
	 * when present, and setBgColor and setFgColor write the converted value back onto the body.
	 */
	void validateBodyAttrs() {
		DElement body = getDBody();
		if(body == null) {
			return;
		}
		setLinkColor(body.getAttribute(55));
		setVlinkColor(body.getAttribute(117));
		setAlinkColor(body.getAttribute(7));
		String s;
		if((s = body.getAttribute(12)) != null) {
			setBgColor(s);
		}
		if((s = body.getAttribute(109)) != null) {
			setFgColor(s);
		}
	}

	/**
	 * Reports "contentRendering" with value "begin" to the pilot's property listeners when a pilot
	 * exists.
	 */
	void notifyLayoutBegin() {
		if(pilot != null) {
			pilot.firePropertyChange("contentRendering", null, "begin");
		}
	}

	void notifyLayoutBuilt() {
	}

	/**
	 * Lets the pilot react once layout has finished; nothing happens without a pilot.
	 */
	void notifyLayoutEnd() {
		if(pilot != null) {
			pilot.onLayoutEnd();
		}
	}

	/**
	 * Parses the HTML into the given parent with the document's pilot, so scripts are not switched
	 * off. Any exception is only logged and leaves whatever was already appended.
	 */
	void parseHtmlSubtree(DNode parent, String html) {
		try {
			DOMBuilder h = new DOMBuilder(this, parent, pilot);
			h.noJS = false;
			LexBase lex = new Lex2(h);
			lex.setReader(new StringReader(html));
			lex.parse();
		} catch(Exception ex) {
			if(Debug.ex) {
				Debug.ex(ex);
			}
		}
	}

	public String getFgColor() {
		DElement body = (DElement)getBody();
		if(body != null) {
			return body.getAttribute(109);
		}
		return null;
	}

	/**
	 * Color names are converted to RGB through CSSUtil before storing. The counter is bumped even
	 * when there is no body to receive the value; setBgColor below works the same way.
	 */
	public void setFgColor(String fgColor) {
		if(fgColor != null) {
			fgColor = CSSUtil.convertColorNameToRGB(fgColor);
		}
		DElement body = (DElement)getBody();
		if(body != null) {
			body.setAttribute(109, fgColor);
		}
		mutate();
	}

	public String getBgColor() {
		DElement body = (DElement)getBody();
		if(body != null) {
			return body.getAttribute(12);
		}
		return null;
	}

	public void setBgColor(String bgColor) {
		if(bgColor != null) {
			bgColor = CSSUtil.convertColorNameToRGB(bgColor);
		}
		DElement body = (DElement)getBody();
		if(body != null) {
			body.setAttribute(12, bgColor);
		}
		mutate();
	}

	public String getLinkColor() {
		return linkColor;
	}

	/**
	 * Kept in a field, not on the body; validateBodyAttrs fills it from the body, and the alink
	 * and vlink setters below follow the same pattern.
	 */
	public void setLinkColor(String linkColor) {
		if(linkColor != null) {
			linkColor = CSSUtil.convertColorNameToRGB(linkColor);
		}
		this.linkColor = linkColor;
		mutate();
	}

	public String getAlinkColor() {
		return alinkColor;
	}

	public void setAlinkColor(String alinkColor) {
		if(alinkColor != null) {
			alinkColor = CSSUtil.convertColorNameToRGB(alinkColor);
		}
		this.alinkColor = alinkColor;
		mutate();
	}

	public String getVlinkColor() {
		return vlinkColor;
	}

	public void setVlinkColor(String vlinkColor) {
		if(vlinkColor != null) {
			vlinkColor = CSSUtil.convertColorNameToRGB(vlinkColor);
		}
		this.vlinkColor = vlinkColor;
		mutate();
	}

	public Node importNode(Node importedNode, boolean deep) {
		return null;
	}

	/**
	 * A null namespace falls back to the URI of the current default namespace. A qualified name
	 * containing a colon is kept as the element's qname; the lookup itself uses the full qualified
	 * name.
	 */
	public Element createElementNS(String namespaceURI, String qualifiedName) {
		if(namespaceURI == null) {
			namespaceURI = names.getNamespace(defaultNamespace);
		}
		Element element = createElementWithNameSpace(qualifiedName, namespaceURI);
		if(element != null ) {
			if(qualifiedName.indexOf(":") >= 0) {
				((DElement)element).qname = qualifiedName;
			}
		}
		return element;
	}

	/**
	 * Only a null or empty namespace is handled, by falling back to createAttribute(String); any
	 * other namespace gives null. getElementsByTagNameNS below follows the same rule.
	 */
	public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
		if(!DNode.isNullOrEmpty(namespaceURI)) {
			if(Debug.trace) {
				Debug.trace("namespaces are not supported: "+namespaceURI);
			}
			return null;
		}
		if(Debug.trace) {
			Debug.trace("namespaces are not supported but namespace is null");
		}
		return createAttribute(qualifiedName);
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		if(!DNode.isNullOrEmpty(namespaceURI)) {
			if(Debug.trace) {
				Debug.trace("namespaces are not supported: "+namespaceURI);
			}
			return null;
		}
		if(Debug.trace) {
			Debug.trace("namespaces are not supported but namespace is null");
		}
		return getElementsByTagName(localName);
	}

	/**
	 * Window object of the pilot's viewport, or null when the viewport has none.
	 */
	private DynamicObject getWindowObject() {
		Viewport view = pilot.getPilotViewport();
		return view != null ? view.getWindowObj() : null;
	}

	/**
	 * With no arguments this calls open(); with arguments it forwards them to the window's
	 * openDocument method and returns that result. Without a window it returns void.
	 */
	private Object openFromScript(Object[] params, DynEnv env) {
		if(params.length == 0) {
			open();
		} else {
			DynamicObject w = getWindowObject();
			if(w != null) {
				return w.execDynamicMethod("openDocument", params, env);
			}
		}
		return env.wrapVoid();
	}

	public Object getDynamicScopeParent() {
		return getDocumentViewport();
	}

	/**
	 * getPropertyId decides the path. Negative ids, for example "write" giving -28, return a
	 * method wrapper. Positive ids are read from getPropertyValue, and 0 falls back to the
	 * superclass.
	 */
	public Object getDynamicValue(String property, DynEnv env) {
		int id = getPropertyId(property);
		if(id < 0) {
			return env.wrapMethod(this, property);
		} else
		if(id > 0) {
			return getPropertyValue(property, id, env);
		}
		return super.getDynamicValue(property, env);
	}


	/**
	 * Assigning to a method name returns 2, the same code setPropertyValue returns for properties
	 * it does not set; unknown names go to the superclass.
	 */
	public int setDynamicValue(String property, Object value, DynEnv env) {
		int id = getPropertyId(property);
		if(id < 0) {
			return 2;
		} else
		if(id > 0) {
			return setPropertyValue(property, id, value, env);
		}
		return super.setDynamicValue(property, value, env);
	}

	/**
	 * Only method ids are handled here. A ProxyException, as raised by script_load's privileged
	 * open, is unwrapped to its cause before being turned into a script exception. Property names
	 * called as methods go to the superclass.
	 */
	public Object execDynamicMethod(String method, Object[] params, DynEnv env) {
		int id = getPropertyId(method);
		if(id < 0) {
			try {
				return invokeMethod(id, params, env);
			} catch(ProxyException ex) {
				throw env.wrapException(ex.getTarget());
			} catch(IOException ex) {
				throw env.wrapException(ex);
			}
		}
		return super.execDynamicMethod(method, params, env);
	}

	/**
	 * frames and location are not stored here: they are read from the window object, for example
	 * "location" gives id 26 and the window's own location value. Ids with no case, or no window,
	 * give null.
	 */
	private Object getPropertyValue(String property, int id, DynEnv env) {
		boolean frameable = false;
		switch (id) {
			case P_$async:
				return env.wrapBoolean(getAsync());
			case P_alinkColor:
				return getAlinkColor();
			case P_all:
				return getAll();
			case P_anchors:
				return getAnchors();
			case P_applets:
				return getApplets();
			case P_bgColor:
				return getBgColor();
			case P_body:
				return getBody();
			case P_cookie:
				return getCookie();
			case P_defaultCharset:
				return getDefaultCharset();
			case P_defaultView:
				return getDefaultView();
			case P_dir:
				// Always "ltr"; isRTL is not consulted.
				return "ltr";
			case P_doctype:
				return getDoctype();
			case P_documentElement:
				return getDocumentElement();
			case P_domain:
				return getDomain();
			case P_errorCode:
				return env.wrapInt(0);
			case P_fgColor:
				return getFgColor();
			case P_forms:
				return getForms();
			case P_frames:
				frameable = true;
			break;
			case P_head:
				return getHead();
			case P_height:
				return env.wrapInt(getHeight());
			case P_images:
				return getImages();
			case P_implementation:
				return getImplementation();
			case P_lastModified:
				return getLastModified();
			case P_linkColor:
				return getLinkColor();
			case P_links:
				return getLinks();
			case P_location:
				frameable = true;
			break;
			case P_maps:
				return getMaps();
			case P_nodeName:
				return getNodeName();
			case P_nodeType:
				return env.wrapInt(getNodeType());
			case P_parseError:
				// parseError returns the document itself, and errorCode is always 0.
				return this;
			case P_parseErrorReason:
				return "Parseerror reason not supported";
			case P_referrer:
				return getReferrer();
			case P_selection:
				return getSelection();
			case P_SRC:
				return "Document src listing not implemented";
			case P_styleSheets:
				return getStyleSheets();
			case P_title:
				return getTitle();
			case P_URL:
				return getURL();
			case P_vlinkColor:
				return getVlinkColor();
			case P_width:
				return env.wrapInt(getWidth());
		}

		if(frameable) {
			DynamicObject w = getWindowObject();
			if(w != null) {
				return w.getDynamicValue(property, env);
			}
		}
		return null;
	}

	/**
	 * Returns 1 after applying a value and 2 for properties it does not set. errorCode returns 1
	 * without storing anything. frames and location are forwarded to the window, and give 2
	 * without one.
	 */
	private int setPropertyValue(String property, int id, Object value, DynEnv env) {
		boolean frameable = false;
		switch (id) {
			case P_$async:
				setAsync(env.toBoolean(value));
				return 1;
			case P_alinkColor:
				setAlinkColor(env.toStr(value));
				return 1;
			case P_all:
				return 2;
			case P_bgColor:
				setBgColor(env.toStr(value));
				return 1;
			case P_body:
				setBody((HTMLElement)env.toNative(value));
				return 1;
			case P_cookie:
				setCookie(env.toStr(value));
				return 1;
			case P_defaultCharset:
				return 2;
			case P_defaultView:
				return 2;
			case P_doctype:
				return 2;
			case P_documentElement:
				return 2;
			case P_domain:
				return 2;
			case P_errorCode:
				return 1;
			case P_fgColor:
				setFgColor(env.toStr(value));
				return 1;
			case P_forms:
				return 2;
			case P_frames:
				frameable = true;
			break;
			case P_head:
				return 2;
			case P_height:
				return 2;
			case P_images:
				return 2;
			case P_implementation:
				return 2;
			case P_lastModified:
				return 2;
			case P_linkColor:
				setLinkColor(env.toStr(value));
				return 1;
			case P_links:
				return 2;
			case P_location:
				frameable = true;
			break;
			case P_maps:
				return 2;
			case P_nodeName:
				return 2;
			case P_nodeType:
				return 2;
			case P_parseError:
				return 2;
			case P_parseErrorReason:
				return 2;
			case P_referrer:
				return 2;
			case P_selection:
				return 2;
			case P_SRC:
				return 2;
			case P_styleSheets:
				return 2;
			case P_title:
				setTitle(env.toStr(value));
				return 1;
			case P_URL:
				return 2;
			case P_vlinkColor:
				setVlinkColor(env.toStr(value));
				return 1;
			case P_width:
				return 2;
		}

		if(frameable) {
			DynamicObject w = getWindowObject();
			if(w != null) {
				return w.setDynamicValue(property, value, env);
			}
		}
		return 2;
	}

	/**
	 * Only clears the field. Unlike removeDChild, it leaves first, last and the child's parent as
	 * they were, fires no event and does not bump the counter.
	 */
	protected void clearRootElement() {
		rootElement = null;
	}

	/**
	 * Methods with no result fall through to wrapVoid, as does any id not listed. The script name
	 * "clear" maps to open(), not to clear().
	 */
	private Object invokeMethod(int id, Object[] params, DynEnv env) throws IOException {
		switch (id) {
			case M_addStyleSheet:
				addStyleSheet((DStyleSheet)env.toNative(params, 0));
			break;
			case M_clear:
				open();
			break;
			case M_close:
				close();
			break;
			case M_createAttribute:
				return createAttribute(env.toStr(params, 0));
			case M_createAttributeNS:
				return createAttributeNS(env.toStr(params, 0), env.toStr(params, 1));
			case M_createCDATASection:
				return createCDATASection(env.toStr(params, 0));
			case M_createComment:
				return createComment(env.toStr(params, 0));
			case M_createDocumentFragment:
				return createDocumentFragment();
			case M_createElement:
				return createElement(env.toStr(params, 0));
			case M_createElementNS:
				return createElementNS(env.toStr(params, 0), env.toStr(params, 1));
			case M_createElementWithNameSpace:
				return createElementWithNameSpace(env.toStr(params, 0), env.toStr(params, 1));
			case M_createEntityReference:
				return createEntityReference(env.toStr(params, 0));
			case M_createEvent:
				return createEvent(env.toStr(params, 0));
			case M_createProcessingInstruction:
				return createProcessingInstruction(env.toStr(params, 0), env.toStr(params, 1));
			case M_createTextNode:
				return createTextNode(env.toStr(params, 0));
			case M_getElementById:
				return getElementById(env.toStr(params, 0));
			case M_getElementsByName:
				return getElementsByName(env.toStr(params, 0));
			case M_getElementsByTagName:
				return getElementsByTagName(env.toStr(params, 0));
			case M_getElementsByTagNameNS:
				return getElementsByTagNameNS(env.toStr(params, 0), env.toStr(params, 1));
			case M_importNode: {
				// The deep flag is read from the second argument before the node is converted.
				boolean deep = env.toBoolean(params, 1);
				return importNode((Node)env.toNative(params, 0), deep);
			}
			case M_load:
				script_load(env, env.toStr(params, 0));
			break;
			case M_loadXML:
				script_loadXML(env.toStr(params, 0));
			break;
			case M_open:
				return openFromScript(params, env);

			case M_removeStyleSheet:
				removeStyleSheet((DStyleSheet)env.toNative(params, 0));
			break;
			case M_resolveURL:
				return resolveUrl(env.toStr(params, 0));
			case M_transformNode:
				return transformNode((Document)env.toNative(params, 0));
			case M_transformNodeToObject:
				transformNodeToObject((Document)env.toNative(params, 0), (Document)env.toNative(params, 1));
			break;
			case M_write:
				// All arguments are joined into one string by the script environment before
				// writing.
				write(env.fuseArgsToString(params));
			break;
			case M_writeln:
				writeln(env.fuseArgsToString(params));
			break;
			case M_getBGColor:
				return getBgColor();
			case M_setBGColor:
				setBgColor(env.toStr(params, 0));
			break;
		}
		return env.wrapVoid();
	}

	/**
	 * Property ids are positive and method ids negative. The dispatch methods branch on the sign,
	 * and 0 means not found, so a new id must be unique, nonzero and of the right sign.
	 */
	private final static int P_$async = 1;
	private final static int P_alinkColor = 2;
	private final static int P_all = 3;
	private final static int P_anchors = 4;
	private final static int P_applets = 5;
	private final static int P_bgColor = 6;
	private final static int P_body = 7;
	private final static int P_cookie = 8;
	private final static int P_defaultCharset = 9;
	private final static int P_defaultView = 10;
	private final static int P_dir = 11;
	private final static int P_doctype = 12;
	private final static int P_documentElement = 13;
	private final static int P_domain = 14;
	private final static int P_errorCode = 15;
	private final static int P_fgColor = 16;
	private final static int P_forms = 17;
	private final static int P_frames = 18;
	private final static int P_head = 19;
	private final static int P_height = 20;
	private final static int P_images = 21;
	private final static int P_implementation = 22;
	private final static int P_lastModified = 23;
	private final static int P_linkColor = 24;
	private final static int P_links = 25;
	private final static int P_location = 26;
	private final static int P_maps = 27;
	private final static int P_nodeName = 28;
	private final static int P_nodeType = 29;
	private final static int P_parseError = 30;
	private final static int P_parseErrorReason = 31;
	private final static int P_referrer = 32;
	private final static int P_selection = 33;
	private final static int P_SRC = 34;
	private final static int P_styleSheets = 35;
	private final static int P_title = 36;
	private final static int P_URL = 37;
	private final static int P_vlinkColor = 38;
	private final static int P_width = 39;

	private final static int M_addStyleSheet = -1;
	private final static int M_clear = -2;
	private final static int M_close = -3;
	private final static int M_createAttribute = -4;
	private final static int M_createAttributeNS = -5;
	private final static int M_createCDATASection = -6;
	private final static int M_createComment = -7;
	private final static int M_createDocumentFragment = -8;
	private final static int M_createElement = -9;
	private final static int M_createElementNS = -10;
	private final static int M_createElementWithNameSpace = -11;
	private final static int M_createEntityReference = -12;
	private final static int M_createEvent = -13;
	private final static int M_createProcessingInstruction = -14;
	private final static int M_createTextNode = -15;
	private final static int M_getElementById = -16;
	private final static int M_getElementsByName = -17;
	private final static int M_getElementsByTagName = -18;
	private final static int M_getElementsByTagNameNS = -19;
	private final static int M_importNode = -20;
	private final static int M_load = -21;
	private final static int M_loadXML = -22;
	private final static int M_open = -23;
	private final static int M_removeStyleSheet = -24;
	private final static int M_resolveURL = -25;
	private final static int M_transformNode = -26;
	private final static int M_transformNodeToObject = -27;
	private final static int M_write = -28;
	private final static int M_writeln = -29;
	private final static int M_getBGColor = -30;
	private final static int M_setBGColor = -31;


	/**
	 * Narrows the candidate by length and then by one character chosen so that it differs within
	 * that length group. For example, among five-letter names charAt(2) separates async, width,
	 * clear, write, links, close, forms and title. The candidate is then confirmed by an exact,
	 * case-sensitive comparison. "title" gives 36, while "tidal" picks "width", fails the check
	 * and gives 0. The empty string matches no length and gives 0.
	 */
	private static int getPropertyId(String name) {
		int id = 0;
		String nameBase = null;
		switch(name.length()) {
			case 3:
				switch(name.charAt(0)) {
					case 'a':
						nameBase = "all";
						id = P_all;
					break;
					case 'd':
						nameBase = "dir";
						id = P_dir;
					break;
					case 'S':
						nameBase = "SRC";
						id = P_SRC;
					break;
					case 'U':
						nameBase = "URL";
						id = P_URL;
					break;
				}
			break;
			case 4:
				switch(name.charAt(0)) {
					case 'b':
						nameBase = "body";
						id = P_body;
					break;
					case 'h':
						nameBase = "head";
						id = P_head;
					break;
					case 'l':
						nameBase = "load";
						id = M_load;
					break;
					case 'm':
						nameBase = "maps";
						id = P_maps;
					break;
					case 'o':
						nameBase = "open";
						id = M_open;
					break;
				}
			break;
			case 5:
				switch(name.charAt(2)) {
					case 'y':
						nameBase = "async";
						id = P_$async;
					break;
					case 'd':
						nameBase = "width";
						id = P_width;
					break;
					case 'e':
						nameBase = "clear";
						id = M_clear;
					break;
					case 'i':
						nameBase = "write";
						id = M_write;
					break;
					case 'n':
						nameBase = "links";
						id = P_links;
					break;
					case 'o':
						nameBase = "close";
						id = M_close;
					break;
					case 'r':
						nameBase = "forms";
						id = P_forms;
					break;
					case 't':
						nameBase = "title";
						id = P_title;
					break;
				}
			break;
			case 6:
				switch(name.charAt(0)) {
					case 'c':
						nameBase = "cookie";
						id = P_cookie;
					break;
					case 'd':
						nameBase = "domain";
						id = P_domain;
					break;
					case 'f':
						nameBase = "frames";
						id = P_frames;
					break;
					case 'h':
						nameBase = "height";
						id = P_height;
					break;
					case 'i':
						nameBase = "images";
						id = P_images;
					break;
					case 'r':
						// The script name "reason" maps to the parseErrorReason property.
						nameBase = "reason";
						id = P_parseErrorReason;
					break;
				}
			break;
			case 7:
				switch(name.charAt(0)) {
					case 'a':
						switch(name.charAt(1)) {
							case 'n':
								nameBase = "anchors";
								id = P_anchors;
							break;
							case 'p':
								nameBase = "applets";
								id = P_applets;
							break;
						}
					break;
					case 'b':
						nameBase = "bgColor";
						id = P_bgColor;
					break;
					case 'd':
						nameBase = "doctype";
						id = P_doctype;
					break;
					case 'f':
						nameBase = "fgColor";
						id = P_fgColor;
					break;
					case 'l':
						nameBase = "loadXML";
						id = M_loadXML;
					break;
					case 'w':
						nameBase = "writeln";
						id = M_writeln;
					break;
				}
			break;
			case 8:
				switch(name.charAt(4)) {
					case 'N':
						nameBase = "nodeName";
						id = P_nodeName;
					break;
					case 'r':
						nameBase = "referrer";
						id = P_referrer;
					break;
					case 't':
						nameBase = "location";
						id = P_location;
					break;
					case 'T':
						nameBase = "nodeType";
						id = P_nodeType;
					break;
				}
			break;
			case 9:
				switch(name.charAt(0)) {
					case 'e':
						nameBase = "errorCode";
						id = P_errorCode;
					break;
					case 'l':
						nameBase = "linkColor";
						id = P_linkColor;
					break;
					case 's':
						nameBase = "selection";
						id = P_selection;
					break;
				}
			break;
			case 10:
				switch(name.charAt(0)) {
					case 'a':
						nameBase = "alinkColor";
						id = P_alinkColor;
					break;
					case 'g':
						nameBase = "getBGColor";
						id = M_getBGColor;
					break;
					case 'i':
						nameBase = "importNode";
						id = M_importNode;
					break;
					case 'p':
						nameBase = "parseError";
						id = P_parseError;
					break;
					case 'r':
						nameBase = "resolveURL";
						id = M_resolveURL;
					break;
					case 's':
						nameBase = "setBGColor";
						id = M_setBGColor;
					break;
					case 'v':
						nameBase = "vlinkColor";
						id = P_vlinkColor;
					break;
				}
			break;
			case 11:
				switch(name.charAt(0)) {
					case 'c':
						nameBase = "createEvent";
						id = M_createEvent;
					break;
					case 'd':
						nameBase = "defaultView";
						id = P_defaultView;
					break;
					case 's':
						nameBase = "styleSheets";
						id = P_styleSheets;
					break;
				}
			break;
			case 12:
				nameBase = "lastModified";
				id = P_lastModified;
			break;
			case 13:
				switch(name.charAt(6)) {
					case 'C':
						nameBase = "createComment";
						id = M_createComment;
					break;
					case 'E':
						nameBase = "createElement";
						id = M_createElement;
					break;
					case 'l':
						nameBase = "addStyleSheet";
						id = M_addStyleSheet;
					break;
					case 'o':
						nameBase = "transformNode";
						id = M_transformNode;
					break;
				}
			break;
			case 14:
				switch(name.charAt(0)) {
					case 'c':
						nameBase = "createTextNode";
						id = M_createTextNode;
					break;
					case 'd':
						nameBase = "defaultCharset";
						id = P_defaultCharset;
					break;
					case 'g':
						nameBase = "getElementById";
						id = M_getElementById;
					break;
					case 'i':
						nameBase = "implementation";
						id = P_implementation;
					break;
				}
			break;
			case 15:
				switch(name.charAt(6)) {
					case 'A':
						nameBase = "createAttribute";
						id = M_createAttribute;
					break;
					case 'E':
						nameBase = "createElementNS";
						id = M_createElementNS;
					break;
					case 'n':
						nameBase = "documentElement";
						id = P_documentElement;
					break;
				}
			break;
			case 16:
				nameBase = "removeStyleSheet";
				id = M_removeStyleSheet;
			break;
			case 17:
				switch(name.charAt(0)) {
					case 'c':
						nameBase = "createAttributeNS";
						id = M_createAttributeNS;
					break;
					case 'g':
						nameBase = "getElementsByName";
						id = M_getElementsByName;
					break;
				}
			break;
			case 18:
				nameBase = "createCDATASection";
				id = M_createCDATASection;
			break;
			case 20:
				nameBase = "getElementsByTagName";
				id = M_getElementsByTagName;
			break;
			case 21:
				switch(name.charAt(0)) {
					case 'c':
						nameBase = "createEntityReference";
						id = M_createEntityReference;
					break;
					case 't':
						nameBase = "transformNodeToObject";
						id = M_transformNodeToObject;
					break;
				}
			break;
			case 22:
				switch(name.charAt(0)) {
					case 'c':
						nameBase = "createDocumentFragment";
						id = M_createDocumentFragment;
					break;
					case 'g':
						nameBase = "getElementsByTagNameNS";
						id = M_getElementsByTagNameNS;
					break;
				}
			break;
			case 26:
				nameBase = "createElementWithNameSpace";
				id = M_createElementWithNameSpace;
			break;
			case 27:
				nameBase = "createProcessingInstruction";
				id = M_createProcessingInstruction;
			break;
		}

		// The identity test matches literal strings quickly; equals covers names built at run
		// time. A wrong guess from the character switch ends here as 0.
		if(nameBase != null && (nameBase == name || nameBase.equals(name) )) {
			return id;
		}
		return 0;
	}
}
