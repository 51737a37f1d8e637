/*
 * Builds DOM nodes from lexer callbacks. For each tag, attributes arrive through elementAttribute
 * and are buffered, then startElement turns them into an element, or endElement closes one. Text
 * from textCharacters and cdataBody collects in a char buffer and becomes text nodes whenever a
 * tag arrives. New nodes go through an HtmlDOMFixer, which picks the real parent and so moves
 * currentNode, and namespace declarations sit on two stacks tied to their owning element. Script,
 * style and embedded XML bodies are taken from the flushed text; scripts run when their closing
 * tag is seen, and event-bound scripts wait for endDocument. startDocument must come first because
 * it creates the fixer and sets the insertion point.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.dombase.LexBase;
import ice.storm.StormBase;
import ice.util.Defs;
import ice.util.alg.CharKit;
import ice.util.encoding.CharIO;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Stack;
import java.util.Vector;

/**
 * All parse state lives in instance fields (text buffer, attribute arrays, namespace stacks,
 * current node), so an instance follows one callback stream from startDocument to endDocument.
 */
public final class DOMBuilder implements LexCallback {
    private DDocument document;
    /**
     * Node that parsed content is added under; when it is not the document itself, progress events
     * are suppressed.
     */
    private DNode container;
    /**
     * Insertion point for the next node; it is replaced by whatever fixer.addChildNode returns and
     * moved to the parent by closeElement.
     */
    private DNode currentNode = null;

    private ThePilot pilot;
    private HtmlDOMFixer fixer;

    /**
     * Once a charset has been taken from documentCharset or a charset declaration in tag 57, later
     * charset declarations in the page are ignored.
     */
    private boolean charsetSet = false;

    /**
     * Cached on the first progress call so the page info is queried only once; "-1" means the
     * length is unknown.
     */
    private String contentLength = null;

    /**
     * True when the text emitted so far ends in a collapsed space, so appendCollapsed does not add
     * another; tag 14 sets it and tag 46 clears it.
     */
    private boolean whitespaceCollapsed = false;

    /**
     * Set while inside tag 66, so text goes through appendPreformatted and text nodes keep their
     * whitespace.
     */
    private boolean preserveWhitespace = false;
    /**
     * Consumed by the first character appended after tag 66 opens, so that one leading newline is
     * dropped.
     */
    private boolean skipLeadingNewline = false;
    private boolean inTextarea = false;

    /**
     * Body text of the open tag 94 element, captured in flushText and parsed when the tag closes
     * unless an external source was loaded.
     */
    private String embeddedXml;
    /**
     * Text of the open script element, captured in flushText and consumed and cleared in
     * endElement.
     */
    private String scriptSource = null;
    /**
     * Language of the last script start tag, used when that script or its external source is
     * evaluated.
     */
    private String scriptLanguage = null;

    /**
     * Attribute ids resolved in startElement, parallel to attrNames and attrValues; only the first
     * attrCount slots are meaningful.
     */
    private int attrIds[] = new int[50];

    /**
     * Parallel arrays filled by elementAttribute for the tag being read; they start at 50 slots
     * and double when full.
     */
    private String attrNames[] = new String[50];
    private String attrValues[] = new String[50];
    private int attrCount = 0;

    /**
     * Set when an attribute has a prefix or starts with "xml", meaning startElement must scan for
     * xmlns declarations and resolve prefixed attribute names.
     */
    private boolean pendingNamespaces = false;
    /**
     * Prefixed declarations (xmlns:p) used by lookupNamespace; elementNamespaces holds unprefixed
     * ones, whose top gives the current default namespace.
     */
    private Stack textNamespaces = new Stack();
    private Stack elementNamespaces = new Stack();

    /**
     * Namespace id used for unprefixed tags and attributes; popNamespaces recomputes it from the
     * top of elementNamespaces or the document default.
     */
    private int namespace = 0;

    /**
     * Form element currently open; while set, a nested tag 32 is dropped and tags 15, 47, 71 and
     * 82 are attached to it.
     */
    private DFormElement currentForm;

    /**
     * Flat list holding groups of three entries (target id, event attribute name, script text),
     * filled by queueScript and emptied in endDocument.
     */
    private Vector pendingScripts = new Vector();
    
    /**
     * Makes sure the "title" property change fires once per document, at the first closing tag 86.
     */
    private boolean titleFired;

    /**
     * Number of open, non-self-closing tag 45 elements that were not closed at once; while
     * nonzero, shouldIgnoreScripts returns true.
     */
    private int skipDepth;

    /**
     * When true, shouldIgnoreScripts always returns true, so no script text is captured or
     * evaluated.
     */
    boolean noJS = false;

    /**
     * Lexer line number at the script start tag, passed to doScriptEval for inline scripts.
     */
    private int scriptLine;

    /**
     * When true, external scripts and external XML are not fetched, though their elements still
     * count as having an external source.
     */
    boolean loadSingleOnly = false;
    
    /**
     * Stores the flag in the StormData of the given storm; builders created afterwards with a
     * pilot on that storm copy it in their constructor.
     */
    static public void setLoadSingleOnly(StormBase storm) {
        StormData data = StormData.get(storm);
        data.setLoadSingleOnly(true);
    }

    public DOMBuilder(DDocument document, ThePilot pilot) {
        this(document, document, pilot);
    }

    /**
     * Without a pilot, no scripts run, no progress or title events fire, and loadSingleOnly stays
     * false.
     */
    public DOMBuilder(DDocument document, DNode container, ThePilot pilot) {
        this.document = document;
        this.container = container;
        this.pilot = pilot;
        if(pilot != null) {
            StormData data = StormData.get(pilot.getStorm());
            loadSingleOnly = data.getLoadSingleOnly();
        }
    }

    public DOMBuilder(DDocument document) {
        this(document, document, null);
    }

    /**
     * Without a pilot there is nothing that could request a stop, so parsing always continues.
     */
    public boolean isStopRequested() {
        if(pilot == null) {
            return false;
        }
        return pilot.isStopRequested();
    }

    /**
     * Reports progress as one string: location, position and content length separated by spaces,
     * for example a location followed by " 4096 -1" when no content-length is known.
     */
    public void progress(int pos, ProgressDetail detail) {
        if(container != document) {
            return;
        }
        if(pilot == null) {
            return;
        }

        String location = pilot.getPilotViewport().getLocation();
        if(location == null) {
            return;
        }

        if(contentLength == null) {
            contentLength = pilot.getPageInfo("content-length");
            if(contentLength == null) {
                contentLength = "-1";
            }
        }

        pilot.firePropertyChange("contentLoadingProgress", detail,
                location + " " + pos + " " + contentLength);
    }

    /**
     * Resets per-parse state. applyCharset also calls it after clearing the document, so parsing
     * restarts from the container with a new fixer.
     */
    public void startDocument() {
        fixer = new HtmlDOMFixer(document);
        attrCount = 0;
        titleFired = false;
        currentNode = container;
        namespace = document.defaultNamespace;
    }

    /**
     * Flushes the remaining text, releases the fixer and namespace stacks, attaches deferred event
     * scripts, and applies the document transform last, once the tree is complete.
     */
    public void endDocument() {
        if(textLength > 0) {
            flushText();
        }
        currentNode = null;
        currentForm = null;

        // Must run before the fixer is dropped on the next line, since it is the last use of the
        // fixer.
        fixer.moveIsIndexElements();
        fixer = null;

        textNamespaces.removeAllElements();
        elementNamespaces.removeAllElements();

        /* entries are (element id, event attribute name, script) triples */
        for(int i = 0; i < pendingScripts.size(); i += 3) {
            String id = (String) pendingScripts.elementAt(i);
            String attr = (String) pendingScripts.elementAt(i + 1);
            String val = (String) pendingScripts.elementAt(i + 2);

            DNode node;

            // Ids "document" and "window" map to the body element; any other id must match an
            // element by id, and entries whose target is missing are silently skipped.
            if(id.equals("document") || id.equals("window")) {
                node = document.getDBody();
            } else {
                node = (DNode) document.getElementById(id);
            }
            if(node != null) {
                node.setDAttr(document.names.getAttrId(Names.NS_HTML, attr), val, false);
            }
        }
        pendingScripts.removeAllElements();

        // Lets the pilot move event handlers it holds on a temporary body onto the real body now
        // that the tree is complete.
        if(pilot != null) {
            pilot.moveToBodyTmpBodyEventHandlers();
        }

        document.applyTransform();
    }

    public void documentCharset(String charset) {
        document.setDefaultCharset(charset);
        charsetSet = true;
    }

    /**
     * CDATA bodies such as script and style are copied unchanged, with no newline or whitespace
     * handling.
     */
    public void cdataBody(char[] chars, int start, int count) {
        appendText(chars, start, count);
    }

    /**
     * Text outside CDATA sections, such as ordinary content between tags.
     */
    public void textCharacters(char[] chars, int start, int count) {
        /* whitespace is either preserved or collapsed */
        if(preserveWhitespace) {
            appendPreformatted(chars, start, count);
        } else {
            appendCollapsed(chars, start, count);
        }
    }

    /**
     * Turns one start tag plus the attributes buffered by elementAttribute into an element, or
     * handles a declaration or processing instruction. Every exit resets attrCount, and any
     * Throwable is logged and swallowed so parsing continues.
     */
    public void startElement(LexBase lex, char[] symbolValue, int symbolLen,
            int tagLen, int prefixLen, boolean selfClosingTag) {
        try {
            // Pending text must become a node before the new element so that document order is
            // kept.
            if(textLength > 0) {
                flushText();
            }
            // The character at symbolLen is the first character of the tag name; '!' marks a
            // declaration, which is discarded along with its attributes.
            if(symbolValue[symbolLen] == '!') {
                attrCount = 0;
                return;
            }
            // The target name starts after the '?', so it is tagLen-1 characters long.
            if(symbolValue[symbolLen] == '?') { // processing instruction
                String piTarget = new String(symbolValue, symbolLen+1,
                        tagLen-1);
                if(piTarget.equalsIgnoreCase("xml-stylesheet")) {
                    String url = null;
                    String type = null;
                    String media = null;

                    // Only href, type and media are read; the stylesheet is linked only when href
                    // is present.
                    for(int i = 0; i < attrCount; ++i) {
                        if(attrNames[i].equals("href")) {
                            url = attrValues[i];
                        } else if(attrNames[i].equals("type")) {
                            type = attrValues[i];
                        } else if(attrNames[i].equals("media")) {
                            media = attrValues[i];
                        }
                    }
                    if(url != null) {
                        document.linkStyleSheet(url, type, media, null,
                                document);
                    }
                }
                attrCount = 0;
                return;
            }

            // Creates namespace entries with no owner yet for each xmlns attribute. They are bound
            // to the element further down, or removed by dropPendingNamespaces if the tag is
            // dropped.
            if(pendingNamespaces) {
                for(int i = 0; i < attrCount; ++i) {
                    String aname = attrNames[i];
                    if(!CharKit.startsWithIgnoreAsciiCase(aname, "xmlns")) {
                        continue;
                    }
                    String nsName = attrValues[i];
                    int nsId;

                    // An empty or "null" declaration maps to namespace 3 when that is the document
                    // default, and to 5 otherwise.
                    if("".equals(nsName) || "null".equals(nsName)) {
                        if(document.defaultNamespace
                                == 3) {
                            nsId = 3;
                        } else {
                            nsId = 5;
                        }
                    } else {
                        nsId = document.names.getNamespace(nsName);
                    }

                    // Plain "xmlns" changes the default namespace at once and goes on
                    // elementNamespaces. "xmlns:p" goes on textNamespaces under prefix p, so
                    // lookupNamespace can resolve "p".
                    int colon = aname.indexOf(':');
                    if(colon < 0) {
                        namespace = nsId;
                        NSEntry entry = new NSEntry(null, nsId, null);
                        elementNamespaces.push(entry);
                    } else {
                        String prefix = aname.substring(colon+1);
                        NSEntry entry = new NSEntry(null, nsId, prefix);
                        textNamespaces.push(entry);
                    }
                }

            }

            // prefixLen counts the colon, so the prefix text is prefixLen-1 characters and the
            // local name starts at symbolLen+prefixLen; a tag with an unknown prefix is dropped
            // entirely.
            int ns = namespace;
            if(prefixLen > 0) {
                String prefix = new String(symbolValue, symbolLen, prefixLen-1);
                int nsResolved = lookupNamespace(prefix);
                if(nsResolved < 0) {
                    dropPendingNamespaces();
                    attrCount = 0;
                    return;
                }
                ns = nsResolved;
            }

            // Names of at least 8 characters starting with "itemtb" are upper-cased in place in
            // the lexer's buffer and looked up in namespace 5, whatever namespace is in scope.
            if(tagLen >= 8 &&
                    CharKit.startsWith(symbolValue, symbolLen,
                            symbolLen + tagLen, "itemtb")) {
                CharKit.asciiToUpperCase(symbolValue, symbolLen,
                        symbolLen + tagLen);
                ns = 5;
            }

            int tagId = document.names.getTagId(ns, symbolValue, symbolLen
                    + prefixLen, tagLen - prefixLen);

            if(tagId < 0) {
                /* skip unknown tags */
                dropPendingNamespaces();
                attrCount = 0;
                return;
            }

            // Opening tag 14 marks whitespace as already collapsed, so the first run of leading
            // whitespace after it adds no space.
            if(tagId == 14) {
                whitespaceCollapsed = true;
            }
            if(tagId == 32
                    && currentForm != null) {
                /* nested forms are ignored */
                dropPendingNamespaces();
                attrCount = 0;
                return;
            }

            DElement element = document.createElement(tagId);
            // The qualified name, including the prefix and colon, is kept only for prefixed tags.
            if(prefixLen > 0) {
                element.qname = new String(symbolValue, symbolLen, tagLen);
            }

            // attrIds is not grown by elementAttribute, so it is resized here to the current
            // length of attrNames when more attributes arrived than it holds.
            if(attrCount > attrIds.length) {
                attrIds = new int[attrNames.length];
            }

            // Binds unowned namespace entries to this element, walking down from the top of each
            // stack and stopping at the first entry that already has an owner, so entries declared
            // by enclosing elements are left alone.
            if(pendingNamespaces) {
                pendingNamespaces = false;

                for(int i = elementNamespaces.size() - 1; i >= 0; --i) {
                    NSEntry entry =
                            (NSEntry) elementNamespaces.elementAt(i);

                    if(entry.node != null) {
                        break;
                    }
                    entry.node = element;
                }
                for(int i = textNamespaces.size() - 1; i >= 0; --i) {
                    NSEntry entry =
                            (NSEntry) textNamespaces.elementAt(i);

                    if(entry.node != null) {
                        break;
                    }
                    entry.node = element;
                }

                // Unprefixed attribute names resolve in the tag's namespace; for prefixed ones the
                // prefix picks the namespace, and an unknown prefix falls back to namespace 0
                // instead of dropping the attribute.
                Names n = document.names;
                for(int i = 0; i < attrCount; ++i) {
                    String name = attrNames[i];

                    int colon = name.indexOf(':');
                    if(colon < 0) {
                        attrIds[i] = n.getAttrId(ns, name);

                    } else {
                        String prefix = name.substring(0, colon);
                        int nsResolved = lookupNamespace(prefix);

                        int nsAttr;
                        if(nsResolved < 0) {
                            nsAttr = 0;
                        } else {
                            nsAttr = nsResolved;
                        }
                        attrIds[i] = n.getAttrId(nsAttr, name);
                    }
                }
            } else {
                for(int i = 0; i < attrCount; ++i) {
                    attrIds[i] = document.names.getAttrId(ns, attrNames[i]);
                }
            }

            // The arrays are handed to the element with attrCount; resetting the count lets the
            // next tag refill them from slot 0.
            element.setAttributes(attrIds, attrValues, attrCount);
            attrCount = 0;

            // The fixer may place the element under a different parent or return a different node,
            // so currentNode is taken from its result, not assumed to be the element.
            currentNode = fixer.addChildNode(currentNode, element);
            // A self-closing tag that became the current node is closed at once by stepping back
            // to its parent.
            if(selfClosingTag && currentNode != null &&
                    currentNode.getNameId() == tagId) {
                currentNode = currentNode.getParentDNode();
            }
            // If the element is not the insertion point, for example because it was self-closed,
            // its namespace declarations must go out of scope now, as no closing tag will remove
            // them.
            if(currentNode != element) {
                popNamespaces(element, currentNode);
            }

            switch(tagId) {
            // Attribute 46 is resolved against the current base and becomes the new base URL, and
            // attribute 108 sets the default target.
            case 8: {
                String href = element.getAttribute(46);
                String target = element.getAttribute(108);
                if(href != null) {
                    document.setBaseUrl(document.resolveUrl(href));
                }
                if(target != null) {
                    document.setBaseTarget(target);
                }
                break;
            }
            case 13:
                document.validateBodyAttrs();
                break;
            // If the open form has not been placed in the tree yet, it is inserted just before
            // this element so both share a parent; the same is done for tags 71 and 82.
            case 15:
            case 47:
                if(currentForm != null) {
                    currentForm.addHackElement(element);
                    if(currentForm.getParentNode() == null
                            && element.getParentNode() != null) {
                        element.getParentNode().insertBefore(currentForm, element);
                    }
                }
                break;
            // Remembered until closing tag 32 so that later controls attach to it and nested form
            // tags are dropped.
            case 32:
                currentForm = (DFormElement) element;
                break;
            case 34:
                document.isFrameset = true;
                break;
            // A name starting with 'e' or 'E' is treated as empty and closed immediately;
            // otherwise an open element raises skipDepth, which closeElement lowers again on the
            // matching close.
            case 45:
                if(symbolValue[symbolLen] == 'e' || symbolValue[symbolLen] == 'E') {
                    if(currentNode == element) {
                        currentNode = element.getParentDNode();
                    }
                } else if(!selfClosingTag) {
                    skipDepth++;
                }
                break;
            case 71:
                if(currentForm != null) {
                    currentForm.addHackElement(element);
                    if(currentForm.getParentNode() == null
                            && element.getParentNode() != null) {
                        element.getParentNode().insertBefore(currentForm, element);
                    }
                }
                break;
            case 46:
                whitespaceCollapsed = false;
                break;
            case 54:
                document.handleLinkTag(element);
                break;
            case 57:
                String attr;
                String httpEquiv;

                // A charset attribute is applied once per document. If the lexer accepts the new
                // encoding, the document has been cleared and restarted, so this element is
                // abandoned by returning.
                if((attr = element.getAttribute("charset")) != null &&
                        !charsetSet) {
                    charsetSet = true;
                    if(applyCharset(attr, (Lex2) lex)) {
                        return;
                    }
                }
                if((httpEquiv = element.getAttribute(49)) != null &&
                        (attr = element.getAttribute(31)) != null) {
                    if(httpEquiv.equalsIgnoreCase("content-type")) {
                        // The charset must appear after the start of the content value; the text
                        // after the following '=' is trimmed, so "text/html; charset=UTF-8" yields
                        // "UTF-8".
                        int pos = attr.toLowerCase().indexOf("charset");
                        if(pos > 0 && !charsetSet) {
                            charsetSet = true;
                            if((pos = attr.indexOf('=', pos)) > 0 &&
                                (applyCharset(attr.substring(pos + 1).trim(),
                                    (Lex2) lex))) {
                                return;
                            }
                        }
                    } else if(httpEquiv.equalsIgnoreCase("set-cookie")) {
                        document.setCookie(attr);
                    }
                }
                break;
            // Whitespace preservation lasts until the matching closing tag; the first newline
            // right after the start tag is dropped.
            case 66:
                preserveWhitespace = true;
                skipLeadingNewline = true;
                break;
            // Language, no-script handling and self-closing external loads are skipped while
            // scripts are ignored, but the lexer is still switched to script CDATA so the body is
            // not parsed as markup.
            case 70:
                if(!shouldIgnoreScripts()) {
                    scriptLanguage = extractScriptLanguage(element);
                    boolean allowNoScript = (scriptLanguage != null &&
                            scriptLanguage.equalsIgnoreCase("vbscript"));
                    fixer.setAllowNoScript(allowNoScript);
                    if(selfClosingTag) { // <script/>
                        loadExternalScript(element);
                    }
                }
                if(!selfClosingTag) {
                    scriptLine = lex.lineNumber;
                    lex.reqScriptCdata();
                }
                break;
            // Switches the lexer to raw CDATA mode so the body reaches cdataBody untouched, and
            // flushText then builds a stylesheet from it.
            case 76:
                lex.reqCdata();
                break;
            case 82:
                lex.reqTextareaCdata();
                inTextarea = true;
                if(currentForm != null) {
                    currentForm.addHackElement(element);
                    if(currentForm.getParentNode() == null
                            && element.getParentNode() != null) {
                        element.getParentNode().insertBefore(currentForm, element);
                    }
                }
                break;
            // A self-closing XML element can only load from an external source; otherwise the
            // lexer collects the embedded XML body.
            case 94:
                if(selfClosingTag) { // <xml/>
                    loadExternalXml((DXmlElement) element);
                } else {
                    lex.reqEmbeddedXml();
                }
                break;
            }
        } catch(Throwable t) {
            Debug.ex(t);
        }
    }

    /**
     * Returns true only when the lexer accepts the encoding change; the document is then emptied
     * and all builder state reset, so the caller must stop processing the current tag.
     */
    private boolean applyCharset(String charset, Lex2 lex) {
        if(lex.applyEncodingChange(charset)) {
            document.clear();
            document.setUnresolvedCharset(charset);
            document.setDefaultCharset(charset);
            startDocument();
            return true;
        }
        return false;
    }

    /**
     * Buffers one attribute for the next startElement. A value whose offset equals the name's
     * offset means no value was written: in HTML, an unprefixed valueless attribute takes its own
     * name as value, except "value", which is dropped; elsewhere it gets an empty value.
     */
    public void elementAttribute(char[] symbolValue, int symbolLen,
            int tagLen, int prefixLen, int valueSymbolLen, int valueLen) {
        if(prefixLen > 0) {
            pendingNamespaces = true;
        } else if(CharKit.startsWithIgnoreAsciiCase(symbolValue, symbolLen,
                symbolLen + tagLen, "xml")) {
            pendingNamespaces = true;
        }
        String aname = new String(symbolValue, symbolLen, tagLen);
        String aval;

        if(symbolLen != valueSymbolLen) {
            aval = new String(symbolValue, valueSymbolLen, valueLen);
        } else if(namespace == Names.NS_HTML && prefixLen == 0) {
            if(aname.equalsIgnoreCase("value")) {
                /* a valueless "value" attribute is dropped */
                return;
            }
            aval = aname;
        } else {
            aval = "";
        }

        /* URL-valued attributes are re-encoded for URL use */
        switch(document.names.getAttrId(Names.NS_HTML, aname)) {
        case 5:
        case 9:
        case 11:
        case 20:
        case 22:
        case 25:
        case 33:
        case 46:
        case 56:
        case 87:
        case 102:
        case 112:
            // The value is turned into bytes in the document charset (or the platform default when
            // none is set) and decoded again with the encoding from the
            // ice.pilots.html4.defaultUrlEncoding property, which defaults to CharIO's default
            // encoding.
            String urlEncoding = null;
            try {
                String defaultCharset = document.getDefaultCharset();
                aval = new String(defaultCharset != null ?
                        aval.getBytes(defaultCharset) : aval.getBytes(),
                        urlEncoding = Defs.property("ice.pilots.html4.defaultUrlEncoding", CharIO.getDefaultEncoding()));
            } catch(UnsupportedEncodingException e) {
                // urlEncoding is still null here if looking up the document charset is what
                // failed, since the assignment happens later in the argument list.
                Debug.trace("Unsupported encoding: " + urlEncoding
                       + "\r\n    " + "Revert to system's default encoding: "
                       + CharIO.getDefaultEncoding());
                try {
                    aval = new String(aval.getBytes(document.getDefaultCharset()),
                            CharIO.getDefaultEncoding());
                } catch(UnsupportedEncodingException ee) {
                    Debug.ex(ee);
                }
            }
            break;
        default:
            break;
        }

        int maxAttrCount = attrNames.length;

        // When all slots are used the name and value arrays double, for example from 50 to 100;
        // attrIds catches up in startElement.
        if(attrCount == maxAttrCount) {
            String[] an = new String [maxAttrCount * 2];
            System.arraycopy(attrNames, 0, an, 0, maxAttrCount);
            attrNames = an;

            String[] av = new String [maxAttrCount * 2];
            System.arraycopy(attrValues, 0, av, 0, maxAttrCount);
            attrValues = av;
        }

        attrNames[attrCount] = aname;
        attrValues[attrCount] = aval;
        attrCount++;
    }

    /**
     * Closes the nearest open element matching the tag, after any tag-specific work; script
     * evaluation is left until after the close so the script element is complete and no longer the
     * insertion point.
     */
    public void endElement(LexBase lex, char[] symbolValue, int symbolLen,
            int tagLen, int prefixLen) {
        if(textLength > 0) {
            flushText();
        }

        int ns = namespace;

        if(prefixLen > 0) {
            String prefix = new String(symbolValue, symbolLen, prefixLen - 1);
            int nsResolved = lookupNamespace(prefix);

            // An end tag with an unknown prefix is ignored, and the open element stays open.
            if(nsResolved < 0) {
                /* skip tags with unknown prefixes */
                return;
            }
            ns = nsResolved;
        }

        int tagId = document.names.getTagId(ns, symbolValue,
                symbolLen + prefixLen, tagLen - prefixLen);

        // A closing tag 86 that pairs with a title the fixer placed in the wrong spot only clears
        // that marker and closes nothing.
        if(tagId == 86 && fixer.parentOfIllegalTitleNode != null) {
            fixer.parentOfIllegalTitleNode = null;
            return;
        }
        if(tagId < 0) {
            return;
        }

        String script = null;
        DElement scriptNode = null;

        switch(tagId) {
        case 5:
            // An element of this tag being the current node at its close is marked loaded, and the
            // document is told it changed.
            if(currentNode != null && currentNode instanceof DAppletElement) {
                ((DAppletElement) currentNode).setLoaded();
                document.mutate();
            }
            break;
        case 32:
            currentForm = null;
            break;
        case 43:
            // Closing tag 43 is ignored in HTML documents, so the element stays open.
            if(document.defaultNamespace == Names.NS_HTML) { // ignored in HTML
                return;
            }
            break;
        case 45:
            DElement objNode = (DElement) currentNode;
            break;
        case 66:
            preserveWhitespace = false;
            break;
        case 70:
            // The script text is kept only when the element closing is a script element and
            // scripts are not being ignored; scriptSource is cleared either way so it does not
            // leak into the next script.
            if(!shouldIgnoreScripts() && currentNode != null && currentNode.tagId == 70) {
                scriptNode = (DElement) currentNode;
                script = scriptSource;
            }
            scriptSource = null;
            break;
        case 79:
            // The table the fixer holds open is closed, and the insertion point moves to the node
            // it returns.
            if(fixer.hasHackTable()) {
                currentNode = fixer.closeHackTable(false);
            }
            break;
        case 86:
            if(pilot != null && !titleFired) {
                pilot.firePropertyChange("title", null, document.getTitle());
                titleFired = true;
            }
            break;
        case 87:
            // Only handled when the current node really is tag 87; otherwise closing tag 87 falls
            // through to the generic close.
            if(currentNode.getNameId() == 87) {
                fixer.onClosingTR(currentNode);
            }
            break;
        case 81:
            fixer.closeLastBreakNode();
            break;
        case 82:
            inTextarea = false;
            break;

        case 94:
            if(currentNode != null && currentNode.tagId == 94) {
                DXmlElement xmlElement = (DXmlElement) currentNode;
                // An external source takes precedence; the embedded body is parsed only when no
                // source attribute exists, and a failed parse leaves the element without a
                // generated document.
                if(!loadExternalXml(xmlElement)) {
                    if(embeddedXml != null) {
                        DDocument generatedDocument =
                                document.getDom().parseEmbeddedDocumentFromString(embeddedXml);
                        if(generatedDocument != null) {
                            xmlElement.setGeneratedDocument(generatedDocument);
                        }
                    }
                }
            }
            embeddedXml = null;
            break;
        }

        // A first pass skips synthetic elements the fixer created, so a real matching element is
        // preferred; only if none is found is a synthetic one allowed to match.
        if(closeElement(true, tagId) == null) {
            /* retry including synthetic elements */
            closeElement(false, tagId);
        }

        // An src attribute makes loadExternalScript return true, so the inline body is then
        // ignored; otherwise a trailing comment marker is stripped and the script is queued or
        // evaluated against the base URL with its start line.
        if(scriptNode != null)
        if(pilot != null && !loadExternalScript(scriptNode) && script != null) {
            script = stripHtmlComment(script);
            if(!queueScript(scriptNode, script)) {
                String baseUrl = document.getBaseUrl();
                pilot.doScriptEval(scriptLanguage, script, baseUrl, scriptLine);
            }
        }
    }

    /**
     * Returns true whenever attribute 102 or, failing that, 90 is present, even if the URL cannot
     * be resolved, fetching is disabled or loading fails; false means there is no external source.
     */
    private boolean loadExternalXml(DXmlElement xmlElement) {
        DDocument generatedDocument = null;
        String relPath = xmlElement.getAttribute(102);
        if(relPath == null) {
            relPath = xmlElement.getAttribute(90);
        }
        if(relPath != null) {
            String url = document.resolveUrl(relPath);
            if(url != null) {
                // In single-load mode the source counts as handled but nothing is fetched.
                if(loadSingleOnly) {
                    return true;
                }
                if(Debug.trace) {
                    Debug.trace("External XML: url=" + url);
                }
                try {
                    // The reader is closed in the finally block even when parsing throws; I/O
                    // errors are logged and leave the element without a document.
                    Reader r = document.openUrlReader(url);
                    try {
                        generatedDocument = document.getDom().parseEmbeddedDocumentFromReader(r);
                    } finally {
                        r.close();
                    }
                } catch(IOException e) {
                    if(Debug.ex) {
                        Debug.ex(e);
                    }
                }
                if(generatedDocument != null) {
                    xmlElement.setGeneratedDocument(generatedDocument);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever attribute 102 is present; the script is fetched and queued or
     * evaluated only when fetching is allowed, the URL resolves and the text can be read.
     */
    private boolean loadExternalScript(DElement scriptNode) {
        String relPath = scriptNode.getAttribute(102);
        if(relPath != null) {
            if(loadSingleOnly) {
                return true;
            }
            String url = document.resolveUrl(relPath);
            if(url != null) {
                if(Debug.trace) {
                    Debug.trace("External script: url=" + url);
                }
                String script = readUrlText(url);
                if(script != null) {
                    if(pilot != null && !queueScript(scriptNode, script)) {
                        pilot.doScriptEval(scriptLanguage, script, url.toString(), 0);
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A missing or empty attribute 54, or the values "language" or "liveScript", become
     * "ECMAScript"; any other value is returned unchanged.
     */
    static String extractScriptLanguage(DElement scriptNode) {
        String scriptLanguage;
        scriptLanguage = scriptNode.getAttribute(54);
        if(scriptLanguage == null || scriptLanguage.length() == 0
                 || scriptLanguage.equals("language")
                 || scriptLanguage.equals("liveScript")) {
            scriptLanguage = "ECMAScript";
        }
        return scriptLanguage;
    }

    /**
     * Only a trailing "-->" is removed, and the result is the trimmed text: "  f() -->  " becomes
     * "f() ". Without the marker the original, untrimmed string is returned.
     */
    static String stripHtmlComment(String script) {
        String trimed = script.trim();
        if(trimed.endsWith("-->")) {
            /* strip off ending mark of comment line */
            script = trimed.substring(0, trimed.length() - 3);
        }
        return script;
    }

    /* scripts bound to an element event are deferred until the document ends */
    private boolean queueScript(DElement scriptNode, String script) {
        String event = scriptNode.getAttribute(120);
        String forId = scriptNode.getAttribute(41);
        // Both attribute 41 (target id) and attribute 120 (event name) are required; with either
        // one missing, the caller evaluates the script immediately.
        if(forId != null && event != null) {
            pendingScripts.addElement(forId);
            pendingScripts.addElement(event);
            pendingScripts.addElement(script);
            return true;
        }
        return false;
    }

    /**
     * Walks up from currentNode, skipping non-element nodes. An element that does not match but
     * that the fixer says the tag may close past is skipped; any other mismatch stops the walk and
     * returns null. On a match the insertion point moves to its parent.
     */
    DNode closeElement(boolean searchOnly, int tagId) {
        DNode node;
        for(node = currentNode; node != null; node = node.getParentDNode()) {
            if(node instanceof DElement) {
                DElement elm = (DElement) node;
                if(searchOnly && elm.getSynthetic()) {
                    continue;
                }
                if(elm.tagId != tagId && !fixer.tagsAreSynonymous(elm, tagId)) {
                    if(fixer.canCloseNodeWith(node, tagId)) {
                        continue;
                    }
                    return null;
                }
                // Namespace entries owned by every node from the old insertion point up to the
                // closed element are popped, since their scope ends here.
                DNode prevNode = currentNode;
                currentNode = elm.getParentDNode();
                popNamespaces(prevNode, currentNode);
                if(tagId == 45 && skipDepth != 0) {
                    skipDepth--;
                }
                return elm;
            }
        }
        // Reached only when the walk ran off the top of the tree, so node is null and nothing was
        // closed.
        return node;
    }

    /* returns and clears the buffered text */
    String removeBufferedChars() {
        String text = new String(textBuffer, 0, textLength);
        textLength = 0;
        return text;
    }

    /**
     * Turns the buffered text into a text node under the insertion point, then, if that point is a
     * style, script or tag 94 element, takes the text for CSS parsing, later evaluation or XML
     * parsing.
     */
    private final void flushText() {
        DTextNode node = null;
        // Splitting is skipped for the listed tags, so those elements receive one node holding
        // their whole text, which the style, script and XML handling below rely on.
        if(textLength > 8192
            && currentNode.tagId != 70
            && currentNode.tagId != 76
            && currentNode.tagId != 86
            && currentNode.tagId != 57
            && currentNode.tagId != 63
            && currentNode.tagId != 47
            && currentNode.tagId != 15
            && currentNode.tagId != 82
            && currentNode.tagId != 94
            ) {
            /* large text is split into text nodes of at most 8192 chars */
            int count = textLength / 8192;
            // The chunk count rounds up: 20000 characters give 2 full chunks plus 1, sized 8192,
            // 8192 and 3616.
            if(textLength % 8192 > 0) ++count;
            for(int chars = 0, i = textLength, j = 0; j < count; ++j) {
                int size;
                if(i < 8192) {
                    size = i;
                } else {
                    size = 8192;
                }
                node = document.createDTextNode(textBuffer, chars, size,
                        preserveWhitespace || inTextarea);
                currentNode = fixer.addChildNode(currentNode, node);
                chars += size;
                i -= size;
            }
        } else {
            // Text inside tag 66 or a textarea keeps its whitespace in the created node.
            node = document.createDTextNode(textBuffer, 0, textLength,
                preserveWhitespace || inTextarea);
            currentNode = fixer.addChildNode(currentNode, node);
            if(currentNode instanceof DTextAreaElement) {
                DTextAreaElement ta = (DTextAreaElement) currentNode;
                ta.getValue();
            }
        }
        textLength = 0;
        // If the fixer left a non-element as the insertion point, no content handling applies.
        if(!(currentNode instanceof DElement)) {
            return;
        }
        DElement dElement = (DElement) currentNode;
        // The stylesheet is built from the text just flushed and added to the document; read
        // errors are logged and the sheet is dropped.
        if(dElement.tagId == 76) {
            try {
                DStyleSheet dSheet = document.getDom()
                        .createDStyleSheet(document.defaultNamespace, dElement, null, null);
                new CSSBuilder(document).build(dSheet,
                        new CharArrayReader(node.text),
                        document.getBaseUrl());
                document.addStyleSheet(dSheet);
            } catch(IOException e) {
                if(Debug.ex) {
                    Debug.ex(e);
                }
            }
        } else if(dElement.tagId == 70) {
            // Script text is kept only while scripts are allowed, so ignored scripts leave
            // scriptSource null.
            if(!shouldIgnoreScripts()) {
                scriptSource = node.getNodeValue();
            }
        } else if(dElement.tagId == 94) {
            embeddedXml = node.getNodeValue();
        }
    }

    /**
     * Holds text collected since the last tag; it starts at 2048 characters and grows through
     * ensureCapacity.
     */
    private char[] textBuffer = new char[2048];
    private int textLength = 0;

    /**
     * Grows the buffer to twice its size, or to the exact need if that is larger: with 2048 slots,
     * 2000 used and 5000 requested, the new size is 7000 instead of 4096.
     */
    private void ensureCapacity(int minimum) {
        int required = textLength + minimum;
        int available = textBuffer.length;

        if(required > available) { // overflow
            int size = available * 2;
            if(required > size) {
                size = required;
            }
            char tmp[] = new char [size];
            if(textLength != 0) {
                System.arraycopy(textBuffer, 0, tmp, 0, textLength);
            }
            textBuffer = tmp;
        }
    }

    /**
     * Copies the characters unchanged; used for CDATA bodies.
     */
    private void appendText(char[] symbolValue, int symbolLen, int count) {
        ensureCapacity(count);
        System.arraycopy(symbolValue, symbolLen, textBuffer, textLength, count);
        textLength += count;
    }

    /**
     * Normalizes line breaks: "\r\n" and "\n\r" each become one '\n', form feed becomes '\n' and
     * tab a space. Output never exceeds input, so reserving count characters is enough.
     */
    private void appendPreformatted(char[] symbolValue, int symbolLen,
            int count) {
        ensureCapacity(count);
        char[] buf = textBuffer;
        int pos = symbolLen;
        int dstPos = textLength;

        while(pos < symbolLen + count) {
            char c = symbolValue[pos];
            if(c == '\f') {
                c = '\n';
            } else if(c == '\n') {
                if(pos < symbolLen + count - 1 &&
                        symbolValue[pos + 1] == '\r') {
                    pos++;
                }
            } else if(c == '\r') {
                if(pos < symbolLen + count - 1 &&
                        symbolValue[pos + 1] == '\n') {
                    pos++;
                }
                c = '\n';
            } else if(c == '\t') {
                /* a tab becomes a single space */
                c = ' ';
            }
            pos++;

            /* a newline right at the start is dropped once */
            if(!skipLeadingNewline || dstPos != textLength || c != '\n') {
                buf[dstPos++] = c;
            }
            // Only the first character written by this call can be dropped, because the flag is
            // cleared after it whatever it was.
            skipLeadingNewline = false;
        }
        textLength = dstPos;
    }

    /**
     * Collapses each whitespace run to one space. With whitespaceCollapsed false and the fixer
     * allowing it, " a  b " becomes " a b ", and the flag ends true because the text ends in a
     * space.
     */
    private void appendCollapsed(char[] symbolValue, int symbolLen, int count) {
        ensureCapacity(count);
        char[] buf = textBuffer;
        char c = 0;
        int pos = symbolLen;
        int dstPos = textLength;
        int end = symbolLen + count;

        /* squash leading spaces into one */
        while(pos != end && isWhitespace(c = symbolValue[pos])) {
            pos++;
        }

        // A leading run produces at most one space, and none if the previous text already ended in
        // one or the fixer rejects leading whitespace at the insertion point.
        if(pos != symbolLen && !whitespaceCollapsed) {
            if(fixer.isFirstWhitespaceAllowed(currentNode)) {
                buf[dstPos++] = ' ';
            }
            whitespaceCollapsed = true;
        }

        // c still holds the first non-whitespace character found by the loop above.
        if(pos != end) {
            buf[dstPos++] = c;  // must be a non-space
            pos++;

            // nextIsSpace means a space may still be emitted; after writing one, further
            // whitespace is skipped until a non-space character appears.
            boolean nextIsSpace = true;
            while(pos != end) {
                c = symbolValue[pos];
                if(nextIsSpace) {
                    if(isWhitespace(c)) {
                        nextIsSpace = false;
                        c = ' ';
                    }
                    buf[dstPos++] = c;
                } else {
                    if(!isWhitespace(c)) {
                        nextIsSpace = true;
                        buf[dstPos++] = c;  // don't put two adjacent spaces
                    }
                }
                pos++;
            }
            whitespaceCollapsed = !nextIsSpace;  // whether or not trailing with space
        }

        textLength = dstPos;
    }

    /**
     * NUL counts as whitespace as well as the usual ASCII space, tab, newline, carriage return and
     * form feed.
     */
    private static boolean isWhitespace(int c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' ||
                c == '\f' || c == 0;
    }


    /**
     * Reads the whole resource into a String, or returns null after logging if opening or reading
     * throws anything.
     */
    private String readUrlText(String url) {
        try {
            Reader in = document.openUrlReader(url);
            try {
                int pos = 0, amount;
                char[] buf = new char[2048];
                // The buffer doubles whenever it fills, so reading continues until the reader
                // reports end of stream with -1.
                while((amount = in.read(buf, pos, buf.length - pos)) >= 0) {
                    pos += amount;
                    if(pos == buf.length) {
                        char[] source = new char [pos * 2];
                        System.arraycopy(buf, 0, source, 0, pos);
                        buf = source;
                    }
                }
                return new String(buf, 0, pos);
            } finally {
                in.close();
            }
        } catch(Throwable t) {
            if(Debug.ex) {
                Debug.ex(t);
            }
            return null;
        }
    }

    /**
     * Pops the namespace entries owned by each node from node up to, but not including, stop, then
     * recomputes the current default namespace from what remains.
     */
    private final void popNamespaces(DNode node, DNode stop) {
        while(node != null && node != stop) {
            popEntriesOf(node);
            node = node.getParentDNode();
        }
        // With no unprefixed declarations left in scope, tags fall back to the document's default
        // namespace.
        if(elementNamespaces.empty()) {
            namespace = document.defaultNamespace;
        } else {
            namespace = ((NSEntry) elementNamespaces.peek()).nsId;
        }
    }

    /**
     * The reserved prefix "xmlns" resolves to namespace 2; otherwise the stack is searched from
     * the top, so the innermost declaration wins, and -1 means the prefix is unknown.
     */
    private final int lookupNamespace(String prefix) {
        if("xmlns".equals(prefix)) {
            return 2;
        }
        int i = textNamespaces.size() - 1;
        NSEntry e;

        while(i >= 0) {
            e = (NSEntry) textNamespaces.elementAt(i);
            if(e.prefix.equals(prefix)) {
                return e.nsId;
            }
            --i;
        }
        return -1;
    }

    /* pops the namespace entries on top of both stacks that node owns; null owns pending ones */
    private void popEntriesOf(DNode node) {
        // Only entries at the top of a stack are removed; an entry owned by node that lies under
        // an entry of another node stays.
        while(!textNamespaces.empty() &&
                ((NSEntry) textNamespaces.peek()).node == node) {
            textNamespaces.pop();
        }
        while(!elementNamespaces.empty() &&
                ((NSEntry) elementNamespaces.peek()).node == node) {
            elementNamespaces.pop();
        }
    }

    /* removes declarations not yet owned by any element and restores the default namespace */
    private void dropPendingNamespaces() {
        // Entries not yet bound to an element have a null owner, so popping null's entries removes
        // the declarations of the tag being dropped; popNamespaces(null, null) then only
        // recomputes the default namespace.
        if(pendingNamespaces) {
            popEntriesOf(null);
            popNamespaces(null, null);
        }
        pendingNamespaces = false;
    }

    /**
     * One namespace declaration: the owning element (null until bound in startElement), the
     * namespace id, and the prefix, which is null for default-namespace declarations.
     */
    static class NSEntry {
        DNode node;
        int nsId;
        String prefix;

        NSEntry(DNode node, int nsId, String prefix) {
            this.node = node;
            this.nsId = nsId;
            this.prefix = prefix;
        }
    }

    /**
     * Scripts are ignored when noJS is set, while the insertion point is tag 58 or 59, or while
     * any skipDepth element is open.
     */
    boolean shouldIgnoreScripts() {
        if(noJS) {
            return true;
        }
        boolean shouldIgnoreScripts = false;
        if(currentNode != null) {
            int currentTagId = currentNode.tagId;
            if(currentTagId == 58 ||
                    currentTagId == 59 ||
                    skipDepth != 0) {
                shouldIgnoreScripts = true;
            }
        }
        return shouldIgnoreScripts;
    }

}
