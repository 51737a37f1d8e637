package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.DocPane;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.util.Defs;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.events.EventListener;

/**
 * The pilot of HTML, XHTML and XML documents. It parses the content with Lex2 and DOMBuilder into
 * a DDocument, styles and lays it out with CSSMatcher and CSSLayout, and shows it in the document
 * pane that the ComponentFactory of the toolkit ("awt" or "swing") makes. It also builds frame
 * sets into child viewports, runs page refreshes and is the bridge of the document's scripts to
 * the scripter of the storm.
 */
public class ThePilot extends Pilot {

  /** With ice.pilots.html4.viewNoframes the NOFRAMES content shows instead of the frames. */
  static boolean viewNoframes = Defs.sysPropertyBoolean("ice.pilots.html4.viewNoframes", false);

  /** Script event handlers of the window that move to BODY once it exists. */
  private static final String[] BODY_HANDLERS = {
    "onload", "onunload", "onresize", "onscroll", "onfocus", "onblur"
  };

  StormData sdata;
  ObjectPool objectPool;
  FramesetData framesetData;
  boolean isFromHistory;
  /** While above 0, CSSLayout ignores the document's events. */
  int noLayoutUpdate;
  Object[] persistentDomListeners;

  private ComponentFactory factory;
  private DocPaneXml docPane;
  private DDocument document;
  private CSSLayout cssLayout;
  private DefaultActionHandler actionHandler;
  /**
   * Kept here so that each CSSLayout that newDocument makes starts with the current zoom.
   */
  private int zoom = 256;
  private String encoding;
  private Hashtable pageInfo = new Hashtable();
  /**
   * Set only while a parse runs; do_document_write uses it to tell whether text goes into the
   * running parser.
   */
  private Lex2 currentLex;
  /**
   * Collects document.write text written outside a parse until do_document_close shows it.
   */
  private StringBuffer writeBuffer;
  private boolean disposed;
  private boolean stopRequested;
  private OnresizeListener resizeListener;

  public ThePilot() {
  }

  //
  // Set-up
  //

  /**
   * Loads the component factory of the toolkit, ice.pilots.html4.&lt;toolkit&gt;.TheFactory. A
   * toolkit without one falls back to AWT.
   */
  public void init(String toolkit) {
    super.init(toolkit);
    sdata = StormData.get(getStorm());
    factory = loadFactory(toolkit);
    // An unknown toolkit falls back to AWT; if AWT also has no factory, factory stays null and
    // createComponent returns null.
    if (factory == null && !"awt".equals(toolkit)) {
      factory = loadFactory("awt");
    }
  }

  private static ComponentFactory loadFactory(String toolkit) {
    // Throwable is caught so that a missing class or a failing factory constructor only means "no
    // factory" for this toolkit.
    try {
      return (ComponentFactory) Class.forName("ice.pilots.html4." + toolkit + ".TheFactory")
          .newInstance();
    } catch (Throwable e) {
      if (Debug.trace) {
        Debug.trace("No html4 component factory for " + toolkit + ": " + e);
      }
      return null;
    }
  }

  /**
   * Creates the document pane once; a viewport that asks again (after its frames were cleared)
   * gets the same component. A viewport with scrolling "no" gets a pane without scroll bars.
   */
  public Component createComponent() {
    if (factory == null) {
      return null;
    }
    if (docPane == null) {
      docPane = factory.createDocPane();
      Object scrolling = getViewportProperty("scrolling");
      docPane.init("no".equalsIgnoreCase(String.valueOf(scrolling)) ? 2 : 0);
      // A document that clear or parse started before the pane existed is kept; only otherwise an
      // HTML one is started.
      if (cssLayout == null) {
        newDocument(true);
      }
      docPane.bind(this, cssLayout);
    }
    return docPane.getPaneComponent();
  }

  /**
   * Starts a new document: HTML mode for text/html, XML mode for any other type.
   */
  public void clear(String contentType) {
    // A null type counts as HTML; the prefix test also takes "text/html; charset=..." as HTML.
    boolean html = contentType == null || contentType.toLowerCase().startsWith("text/html");
    newDocument(html);
    // Without a pane yet, createComponent does the binding later.
    if (docPane != null) {
      docPane.bind(this, cssLayout);
      cssLayout.clear();
    }
  }

  private void newDocument(boolean html) {
    // The old frame set and object pool go before the fields are replaced, so no child viewport or
    // loading object of the previous page stays alive.
    disposeDocument();
    // A stop of the previous page does not carry into the new one.
    stopRequested = false;
    encoding = null;
    pageInfo = new Hashtable();
    DOM dom = DOM.getInstance(sdata);
    document = dom.createDDocument(this, html);
    document.cookieSet = sdata.getCookieSet();
    // Without a factory the matcher uses the "screen" medium.
    CSSMatcher matcher = new CSSMatcher(factory != null ? factory.getMedia() : "screen", sdata,
        document);
    cssLayout = new CSSLayout(sdata, document, matcher);
    cssLayout.setLayoutZoom(zoom);
    objectPool = new ObjectPool(this);
    actionHandler = new DefaultActionHandler(this);
  }

  private void disposeDocument() {
    if (framesetData != null) {
      framesetData.dispose();
      framesetData = null;
    }
    if (objectPool != null) {
      objectPool.dispose();
      objectPool = null;
    }
    persistentDomListeners = null;
  }

  //
  // Parsing
  //

  /**
   * Feeds the content through Lex2 into DOMBuilder, then builds frame sets, schedules a page
   * refresh and lays the document out.
   */
  public void parse(ContentLoader loader) throws IOException {
    // A parse without a clear first starts a document of the loader's content type.
    if (document == null) {
      clear(loader.getContentType());
    }
    isFromHistory = loader.isFromHistory();
    readPageInfo(loader);
    // The loader's cookie set replaces the storm's one that newDocument set.
    if (loader.getCookieSet() != null) {
      document.cookieSet = loader.getCookieSet();
    }
    String referer = loader.getReferer();
    if (referer != null) {
      document.setHttpProperty("_http_referer", referer);
    }
    String modified = getPageInfo("last-modified");
    if (modified != null) {
      document.setHttpProperty("_http_last-modified", modified);
    }

    // Charset order: the loader's content charset, then a String "encoding" property of the
    // viewport (addFrame sets it from the parent frame set), else none.
    encoding = loader.getContentCharset();
    if (encoding == null) {
      Object enc = getViewportProperty("encoding");
      if (enc instanceof String) {
        encoding = (String) enc;
      }
    }
    if (encoding != null) {
      document.setDefaultCharset(encoding);
    }

    InputStream in = loader.getInputStream();
    // Without a stream the loader's own exception is thrown when it has one, so the caller sees
    // the real cause.
    if (in == null) {
      IOException e = loader.getException();
      throw e != null ? e : new IOException("No content: " + loader.getLocation());
    }
    firePropertyChange("location", null, loader.getLocation());

    DOMBuilder builder = new DOMBuilder(document, this);
    Lex2 lex = new Lex2(builder);
    lex.setInputStream(in, encoding);
    // currentLex stays set for the whole parse so that document.write from scripts running now
    // feeds this parser; finally clears it and closes the stream even when parsing throws.
    currentLex = lex;
    try {
      lex.parse();
    } finally {
      currentLex = null;
      try {
        in.close();
      } catch (IOException e) {
      }
    }
    // The charset the parser ended with wins over the one it started with.
    if (lex.curEncoding != null) {
      encoding = lex.curEncoding;
    }
    afterParse(loader.getLocation());
  }

  /**
   * Parses HTML text (document.write after the page loaded) as the new document.
   */
  private void parseText(String html) {
    DOMBuilder builder = new DOMBuilder(document, this);
    Lex2 lex = new Lex2(builder);
    // No charset is involved: the text is characters already.
    lex.setReader(new java.io.StringReader(html));
    currentLex = lex;
    try {
      lex.parse();
    } catch (IOException e) {
      if (Debug.ex) {
        Debug.ex(e);
      }
    } finally {
      currentLex = null;
    }
    afterParse(getPilotViewport().getLocation());
  }

  private void afterParse(String location) {
    // With viewNoframes a frame set document shows its own content instead of frames.
    if (document.isFrameset && !viewNoframes) {
      buildFrameset();
    }
    scheduleRefresh();
    // Redone after every parse because BODY belongs to the new document.
    listenToResize();
    cssLayout.refresh();
  }

  /**
   * A resize of the pane sends the resize event to the BODY of the current document.
   */
  private void listenToResize() {
    Component c = docPane != null ? docPane.getPaneComponent() : null;
    if (c == null) {
      return;
    }
    // The old listener goes first, so resize never reaches the BODY of an earlier document and
    // listeners never pile up.
    if (resizeListener != null) {
      c.removeComponentListener(resizeListener);
      resizeListener = null;
    }
    DElement body = document.getDBody();
    if (body != null) {
      resizeListener = new OnresizeListener(body, document);
      c.addComponentListener(resizeListener);
    }
  }

  private void readPageInfo(ContentLoader loader) {
    // Without a URL there are no header fields to read.
    if (loader.getURL() == null) {
      return;
    }
    // Runs until a field value is null; a field with a null key is skipped, and keys are
    // lowercased so getPageInfo finds them in any case. A repeated key keeps the last value.
    for (int i = 0; ; i++) {
      String value = loader.getHeaderField(i);
      if (value == null) {
        break;
      }
      String key = loader.getHeaderFieldKey(i);
      if (key != null) {
        pageInfo.put(key.toLowerCase(), value);
      }
    }
  }

  /**
   * Returns a header field of the page (the name in any case), or null.
   */
  String getPageInfo(String name) {
    return (String) pageInfo.get(name.toLowerCase());
  }

  public void parsingDone() {
    // A frame set document gets no load event here; its onload goes through framesetData in
    // onLoadingDone.
    if (framesetData == null) {
      DElement body = document.getDBody();
      if (body != null) {
        document.processEvent(DOMEvent.LOAD, body);
      }
    }
  }

  public void onLoadingDone() {
    if (framesetData != null) {
      framesetData.sendFramesetOnload();
    }
  }

  public void beforeUnload() {
    DElement body = document != null ? document.getDBody() : null;
    if (body != null) {
      document.processEvent(DOMEvent.UNLOAD, body);
    }
  }

  /**
   * A refresh from the "Refresh" header or a META http-equiv="refresh": "5; url=next.html" loads
   * next.html after five seconds, "5" the page itself.
   */
  private void scheduleRefresh() {
    String content = getPageInfo("refresh");
    // A Refresh header wins: the loop only runs while content is null, and the first refresh META
    // ends it.
    for (DNode n = firstElement(document, 57); content == null && n != null;
         n = nextElement(n, 57)) {
      DElement meta = (DElement) n;
      // attribute 49 is http-equiv and 31 content, as DOMBuilder reads them
      if ("refresh".equalsIgnoreCase(meta.getAttribute(49))) {
        content = meta.getAttribute(31);
      }
    }
    if (content == null) {
      return;
    }
    String url = null;
    // "5; url=next.html" gives secs "5" and url "next.html"; "5;url'a.html'" without "=" drops the
    // three letters; a leading quote and the last character are stripped.
    int semi = content.indexOf(';');
    String secs = semi >= 0 ? content.substring(0, semi) : content;
    if (semi >= 0) {
      url = content.substring(semi + 1).trim();
      if (url.regionMatches(true, 0, "url", 0, 3)) {
        int eq = url.indexOf('=');
        url = eq >= 0 ? url.substring(eq + 1).trim() : url.substring(3).trim();
      }
      if (url.length() > 1 && (url.charAt(0) == '"' || url.charAt(0) == '\'')) {
        url = url.substring(1, url.length() - 1);
      }
    }
    int delay;
    try {
      // A delay that is not a number cancels the refresh; fractions count, so "2.5" gives 2500 ms.
      delay = (int) (Double.parseDouble(secs.trim()) * 1000);
    } catch (NumberFormatException e) {
      return;
    }
    // An empty URL reloads the current location; any other is resolved against the document.
    if (url == null || url.length() == 0) {
      url = getPilotViewport().getLocation();
    } else {
      url = document.resolveUrl(url);
    }
    if (url != null) {
      new RefreshItem(document, url, delay).postToEventThread(delay);
    }
  }

  private static DNode firstElement(DNode root, int tagId) {
    // The walk starts below root and ends with its subtree; root itself is never returned.
    return nextElement(root, tagId, root);
  }

  private static DNode nextElement(DNode from, int tagId) {
    // Uses the whole document as the end, so the walk goes on past from's own subtree.
    return nextElement(from, tagId, from.doc);
  }

  /** Walks the tree in document order after from, up to the end of root's subtree. */
  private static DNode nextElement(DNode from, int tagId, DNode root) {
    DNode n = from;
    while (true) {
      if (n.first != null) {
        n = n.first;
      } else {
        // Climbs until an ancestor has a next sibling, stopping at root so the walk never leaves
        // its subtree; a null parent ends it too.
        while (n != root && n.next == null) {
          n = n.parent;
        }
        if (n == root || n == null) {
          return null;
        }
        n = n.next;
      }
      if (n.getNameId() == tagId && n instanceof DElement) {
        return n;
      }
    }
  }

  //
  // Frames
  //

  /**
   * Builds the FRAMESET of the document into child viewports of this one and loads their pages.
   * The pane of the frame set document leaves the container, which the frames share.
   */
  private void buildFrameset() {
    DElement root = (DElement) document.getDocumentElement();
    DNode fs = root != null ? firstElement(root, 34) : null;
    if (fs == null) {
      return;
    }
    framesetData = new FramesetData(this);
    Viewport vp = getPilotViewport();
    // The frame set page's own pane leaves the container so the child viewports, which share that
    // container, fill it.
    vp.removePilotComponent();
    buildFrameset((DElement) fs, vp.getName());
    Component c = docPane != null ? docPane.getPaneComponent() : null;
    java.awt.Container cont = vp.getContainer();
    if (cont != null) {
      cont.invalidate();
      // A first layout over the whole container places the frames.
      vp.viewportLayout(0, 0, cont.getWidth(), cont.getHeight());
    }
  }

  private void buildFrameset(DElement fs, String parentName) {
    // Missing or blank cols or rows count as a single "100%" track.
    CoordsList cols = coords(fs.getAttribute("cols"));
    CoordsList rows = coords(fs.getAttribute("rows"));
    framesetData.beginFrameset(fs, cols.getListOfValues(), cols.getListOfTypes(),
        rows.getListOfValues(), rows.getListOfTypes(), createDivider(fs), parentName);
    // Nested framesets recurse between begin and end of this one; other children are ignored.
    for (DNode n = fs.getFirstDChild(); n != null; n = n.next) {
      if (n.getNameId() == 34) {
        buildFrameset((DElement) n, parentName);
      } else if (n.getNameId() == 33) {
        addFrame((DElement) n);
      }
    }
    framesetData.endFrameset();
  }

  private static CoordsList coords(String attr) {
    return new CoordsList(attr == null || attr.trim().length() == 0 ? "100%" : attr);
  }

  private FramesDivider createDivider(DElement element) {
    Component c = docPane.createFramesDividerComponent();
    FramesDivider divider = new FramesDivider(c);
    c.addMouseListener(divider);
    c.addMouseMotionListener(divider);
    // frameborder is inherited: the nearest element up the ancestors that sets it wins. border is
    // read from this element only.
    for (DNode n = element; n instanceof DElement; n = n.parent) {
      DElement e = (DElement) n;
      String fb = e.getAttribute("frameborder");
      if (fb != null) {
        divider.setProperty("frameborder", fb);
        break;
      }
    }
    String border = element.getAttribute("border");
    if (border != null) {
      divider.setProperty("border", border);
    }
    return divider;
  }

  private void addFrame(DElement frame) {
    Viewport parent = getPilotViewport();
    String name = frame.getAttribute("name");
    // A frame without a name gets an unnamed viewport.
    Viewport child = name != null && name.length() > 0 ? new Viewport(getStorm(), name)
        : new Viewport(getStorm());
    parent.addChild(child);
    child.setContainer(parent.getContainer());
    String attr = frame.getAttribute("scrolling");
    if (attr != null) {
      child.setProperty("scrolling", attr);
    }
    // Frames get the frame set's charset as the fallback that parse reads for pages that name
    // none.
    if (encoding != null) {
      child.setProperty("encoding", encoding);
    }
    // When addFramesetChild refuses the child, nothing is loaded into it.
    if (!framesetData.addFramesetChild(child, createDivider(frame))) {
      return;
    }
    String src = frame.getAttribute("src");
    // A page from history loads no frame sources here.
    if (src != null && src.length() > 0 && !isFromHistory) {
      ContentLoader lo = getStorm().getContentLoaderFactory()
          .createContentLoader(document.resolveUrl(src), null);
      getStorm().renderViewportContent(lo, child);
    }
  }

  /**
   * Takes the new rows and cols of a FRAMESET element and lays the frames out again.
   */
  void updateFrameset(DElement frameset) {
    if (framesetData == null) {
      return;
    }
    CoordsList cols = coords(frameset.getAttribute("cols"));
    CoordsList rows = coords(frameset.getAttribute("rows"));
    framesetData.updateFramesetInfo(frameset, cols.getListOfValues(), cols.getListOfTypes(),
        rows.getListOfValues(), rows.getListOfTypes());
    java.awt.Container cont = getViewportContainer();
    // Without a known container the frames are not laid out again.
    if (cont != null) {
      framesetData.layout(0, 0, cont.getWidth(), cont.getHeight());
    }
  }

  //
  // Pilot interface
  //

  protected void setZoom(int zoom) {
    this.zoom = zoom;
    if (cssLayout != null) {
      cssLayout.setLayoutZoom(zoom);
    }
  }

  public void refresh() {
    if (cssLayout != null) {
      cssLayout.refresh();
    } else {
      super.refresh();
    }
  }

  public DocPane getDocPane() {
    return docPane;
  }

  public DynamicObject getDocumentObject() {
    return document;
  }

  public boolean refExists(String ref) {
    return cssLayout != null && cssLayout.refExists(ref);
  }

  public void gotoRef(String ref) {
    if (cssLayout == null || docPane == null) {
      return;
    }
    int y = cssLayout.getRefPos(ref);
    // "top" always reaches the start of the page, even with no such anchor.
    if (y < 0 && ref.equalsIgnoreCase("top")) {
      y = 0;
    }
    if (y >= 0) {
      docPane.setScrollPosition(docPane.getScrollX(), y);
    } else {
      // An anchor not laid out yet is remembered, so the layout can scroll there once it appears.
      cssLayout.setWaitForRef(ref);
    }
  }

  /**
   * A printer that lays the document out again for the "print" medium.
   */
  public StormPrinter createPrinter() {
    if (document == null) {
      return null;
    }
    // The printer gets its own matcher for the "print" medium, so print styles leave the screen
    // layout alone.
    return new ThePrinter(sdata, document, new CSSMatcher("print", sdata, document));
  }

  public void stopLoading() {
    stopRequested = true;
    if (objectPool != null) {
      objectPool.stopImageLoading();
    }
  }

  public void dispose() {
    disposed = true;
    disposeDocument();
    // The factory is disposed only if it made a pane.
    if (factory != null && docPane != null) {
      factory.dispose();
    }
  }

  boolean isDisposed() {
    return disposed;
  }

  boolean isStopRequested() {
    Viewport vp = getPilotViewport();
    return disposed || stopRequested || (vp != null && vp.isStopRequested());
  }

  boolean canLoadImages() {
    // Unlike isStopRequested, a stop of the viewport is not asked for here.
    return !disposed && !stopRequested;
  }

  //
  // Access for the document and its views
  //

  public DDocument getDDocument() {
    return document;
  }

  public Document getDocument() {
    return document;
  }

  public CSSLayout getCSSLayout() {
    return cssLayout;
  }

  public TheView getView() {
    return cssLayout != null ? cssLayout.theView : null;
  }

  public String getEncoding() {
    return encoding;
  }

  public String getViewportId() {
    Viewport vp = getPilotViewport();
    return vp != null ? vp.getId() : null;
  }

  public String getSelectedText() {
    return cssLayout != null ? cssLayout.getSelectedText() : null;
  }

  public EventListener getDefaultEventHandler() {
    return actionHandler;
  }

  void putBaseUrl(String url) {
    Viewport vp = getPilotViewport();
    if (vp != null) {
      vp.setBaseUrl(url);
    }
  }

  void onLayoutEnd() {
    firePropertyChange("contentRendering", null, "end");
  }

  /**
   * Listens to every event of the document and of the documents that follow it in this pilot.
   */
  public void addPersistentDOMEventListener(String type, EventListener listener,
                                            boolean useCapture) {
    persistentDomListeners = DNodeListeners.addEventListener(persistentDomListeners, type,
        useCapture, listener);
  }

  /**
   * Makes sure the image loads, telling the observer about it. Returns true when it is there in
   * full already.
   */
  public static boolean prepareImage(Image img, ImageObserver observer) {
    // Width and height -1 ask for the image at its own size.
    return Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, observer);
  }

  //
  // Script bridge
  //

  private Scripter getScripter(String language) {
    StormBase storm = getStorm();
    if (storm == null) {
      return null;
    }
    // Without a language the ECMAScript scripter is used.
    return storm.getScripter(language != null ? language : "ECMAScript");
  }

  /**
   * Runs a script of the document in this pilot's viewport.
   */
  Object doScriptEval(String language, String source, String url, int line) {
    Scripter scripter = getScripter(language);
    if (scripter == null || source == null) {
      return null;
    }
    try {
      return scripter.eval(getPilotViewport(), source, url, line);
    } catch (RuntimeException e) {
      if (Debug.ex) {
        Debug.ex(e);
      }
      return null;
    }
  }

  /**
   * Runs a script event handler (an attribute's source or a function) for the event, with the
   * node as "this". A handler that returns false cancels the default action.
   */
  void evalScriptHandlerListeners(DNode target, DOMEvent evt, Object handler) {
    Scripter scripter = getScripter(null);
    if (scripter == null) {
      return;
    }
    // A handler that throws counts as returning true: the default action still runs.
    boolean go = true;
    try {
      go = scripter.evalEventHandler(getPilotViewport(), target, handler, evt);
    } catch (RuntimeException e) {
      if (Debug.ex) {
        Debug.ex(e);
      }
    }
    if (!go) {
      evt.preventDefault();
    }
  }

  /**
   * document.write: while the page parses, the text goes into the parser just after the running
   * script; afterwards it collects into a new document that document.close shows.
   */
  void do_document_write(String text) {
    Lex2 lex = currentLex;
    if (lex != null) {
      lex.appendGeneratedContent(text);
      return;
    }
    if (writeBuffer == null) {
      writeBuffer = new StringBuffer();
    }
    writeBuffer.append(text);
  }

  void do_document_close() {
    StringBuffer sb = writeBuffer;
    writeBuffer = null;
    // Nothing written, or a parse still running: nothing happens, and the buffer is dropped either
    // way.
    if (sb == null || currentLex != null) {
      return;
    }
    // The new document stays in XML mode when the current one is not in the HTML namespace; it
    // replaces the old document entirely.
    clear(document != null && document.defaultNamespace != Names.NS_HTML ? "text/xml" : "text/html");
    parseText(sb.toString());
    // Sends the load event as a normal load would.
    parsingDone();
  }

  /**
   * Moves the window event handlers that scripts set before BODY existed (window.onload = f) to
   * the BODY element.
   */
  void moveToBodyTmpBodyEventHandlers() {
    Viewport vp = getPilotViewport();
    DElement body = document.getDBody();
    if (vp == null || body == null) {
      return;
    }
    DynamicObject win = vp.getWindowObj();
    if (win == null) {
      return;
    }
    for (int i = 0; i < BODY_HANDLERS.length; i++) {
      Object handler = win.getSlot(BODY_HANDLERS[i], null);
      // NOT_FOUND and null both mean no handler is set.
      if (handler != DynamicObject.NOT_FOUND && handler != null) {
        int attrId = document.names.getAttrId(Names.NS_HTML, BODY_HANDLERS[i]);
        // A handler BODY already has wins; the window slot is deleted anyway, so each handler
        // moves once. Names without an attribute id are skipped.
        if (attrId > 0 && body.getDAttr(attrId) == null) {
          body.setDAttr(attrId, handler, false);
        }
        win.deleteSlot(BODY_HANDLERS[i]);
      }
    }
  }

  /**
   * The download behaviour of MSIE: loads the text at uri and hands it to the callback, a
   * function or the name of one, on the event thread.
   */
  void startDownload(String uri, final Object callback, final Scripter scripter) {
    // Resolved now against the current document, before the thread runs.
    final String url = document.resolveUrl(uri);
    final Viewport vp = getPilotViewport();
    // Reading runs off the event thread; the callback runs back on it.
    Thread t = new Thread("html4 download") {
      public void run() {
        final String text = readText(url);
        // A failed read or a missing scripter calls nothing.
        if (text == null || scripter == null) {
          return;
        }
        getStorm().runOnEventThreadLater(new Runnable() {
          public void run() {
            if (callback instanceof String) {
              // A name gets the text as a string literal: callback "show" and text say "hi" run
              // show("say \"hi\"").
              scripter.eval(vp, callback + "(" + quote(text) + ")", url, 0);
            } else {
              // the function gets the text as an object whose string value it is
              scripter.evalEventHandler(vp, null, callback, new DynamicObject() {
                public String toString() {
                  return text;
                }
              });
            }
          }
        }, 0);
      }
    };
    // A daemon thread, so a pending download does not keep the JVM running.
    t.setDaemon(true);
    t.start();
  }

  private String readText(String url) {
    try {
      ContentLoader lo = getStorm().getContentLoaderFactory().createContentLoader(url, null);
      InputStream in = lo.getInputStream();
      if (in == null) {
        return null;
      }
      String cs = lo.getContentCharset();
      // Without a charset the platform default decodes the text.
      Reader r = cs != null ? new InputStreamReader(in, cs) : new InputStreamReader(in);
      StringBuffer sb = new StringBuffer();
      char[] buf = new char[4096];
      // read gives -1 at the end and never 0 for a non-empty buffer, so the loop ends only at the
      // end of the text.
      for (int n; (n = r.read(buf)) > 0; ) {
        sb.append(buf, 0, n);
      }
      r.close();
      return sb.toString();
    } catch (IOException e) {
      if (Debug.ex) {
        Debug.ex(e);
      }
      return null;
    }
  }

  /**
   * Makes a double-quoted script string: quotes, backslashes, CR and LF are escaped, so a line
   * break becomes \n; other characters go in as they are.
   */
  private static String quote(String s) {
    StringBuffer sb = new StringBuffer("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"': sb.append("\\\""); break;
        case '\\': sb.append("\\\\"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        default: sb.append(c);
      }
    }
    return sb.append('"').toString();
  }
}
