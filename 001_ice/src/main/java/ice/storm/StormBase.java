/*
 * Keeps a list of top-level viewports, each of which can hold child viewports, and loads content
 * into them. A URL or string is either handed to a scripter, when its prefix names a scripting
 * language, or wrapped in a ContentLoader that is queued or rendered at once. Rendering reuses or
 * replaces each viewport's pilot according to content type. Viewports, the active viewport,
 * storm-level listeners and the scripter cache are guarded by one private lock. Progress is
 * reported through sendViewportMessage, which calls the viewport callback first and then the
 * property listeners, from the viewport up through its ancestors to this object. setContainer and
 * setViewportCallback exclude each other, so the first one called decides how top-level containers
 * are obtained.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.Emulation;
import ice.util.alg.IThread;
import ice.util.alg.Listeners;
import ice.util.alg.Session;
import ice.util.awt.TimedAWTExecutor;
import ice.util.memory.MemoryManager;
import ice.util.net.URLResolver;
import ice.util.security.SecurityKit;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Storm object is an Internet Content Experience (ICE) viewer.
 */
public class StormBase {

    /**
     * Printed or traced as part of the title line in the static initializer.
     */
    public static final String VERSION = "v6_1_2";
    public static final String EXPIRES_STRING = "EXPIRY_DATE_TEXT";
    public static final String EXPIRES_LONG = "988668001910L";

    /**
     * Read once when the class loads. When true, do_clear_content always discards the current
     * pilot and starts a new one instead of reusing a pilot that supports the new type.
     */
    private static final boolean disablePilotReuse;

    /**
     * Private monitor guarding the viewports vector, activeViewport, propertyListeners and the
     * scripter cache. Loading and clearing also take it, so listener and callback code called from
     * those paths can run while it is held.
     */
    private final Object lock = new Object();

    /**
     * Set to a PseudoHistoryManager by the constructor and also registered there as a storm-level
     * property listener.
     */
    private HistoryManager historyManager;
    /**
     * Starts as the DefaultFactory built in the constructor. It also serves as the ScripterFactory
     * returned by getScripterFactory.
     */
    private PilotFactory pilotFactory;
    private URLClassLoaderFactory urlClassLoaderFactory;
    /**
     * Passed to each new pilot's init. The value "none" (any case) lets configureViewport accept a
     * null container from the callback.
     */
    private String componentToolkitName = "awt";

    /**
     * Non-null only after setContainer. In that mode configureViewport accepts just one top-level
     * viewport, and it shares this container.
     */
    private Container container;
    /**
     * Receives every viewport message before any listener does. It also creates and disposes the
     * containers of top-level viewports.
     */
    private ViewportCallback viewportCallback;
    private ScripterCallback scripterCallback;
    /**
     * Maps each ScripterInfo to its Scripter. Entries are created lazily by getScripter and
     * emptied by dispose and unloadAllScripters.
     */
    private Hashtable scripters = new Hashtable();

    /**
     * A list of all the top-level windows that this Storm
     * object is responsible for.
     *
     * Access via synchronized(lock) only.
     */
    private Vector viewports = new Vector();
    /**
     * Recorded by findOrCreateViewport when a named viewport is requested while no viewport exists
     * yet. dispose sets it back to null.
     */
    String initialViewportName;

    private Viewport activeViewport;
    /**
     * Holder built with Listeners.add and Listeners.remove. sendViewportMessage treats it as the
     * listener set of the root above every top-level viewport.
     */
    private Object propertyListeners;

    /**
     * A type is disabled exactly when it is a key here; each key maps to itself. startPilot gives
     * a disabled type the "application/disabled" pilot.
     */
    private Hashtable disabledMimeTypes = new Hashtable();

    /**
     * Created on first use by eventExecutor and shut down by dispose.
     */
    private TimedAWTExecutor awtExecutor;

    /**
     * Obtained from the session on the first call to getUrlMaster.
     */
    private UrlMaster urlMaster;

    // Time of the last looping load seen by isLoopingLoad.
    private final long[] lastLoadTime = new long[1];


    static {
        // The title is traced in trace mode, and otherwise printed unless ice.browser.verbose is
        // set to false.
        String title = "ICEbrowser "+VERSION;
        if(Debug.trace) {
            Debug.traceAsIs(title);
        } else if(Defs.booleanProperty("ice.browser.verbose", true)) {
            System.out.println(title);
            System.out.println("(c) Sample Vendor Ltd.");
        }

        // default 'User-Agent:' unless already set
        if(Defs.property("http.agent") == null) {
            // The emulated user agent is used only as a default. A value the host application
            // already set is kept.
            Defs.setSystemProperty("http.agent", Emulation.getEmulatedUserAgent());
        }
        // Because it is read in the static initializer, a later change to the property has no
        // effect on loaded code.
        disablePilotReuse = Defs.booleanProperty("ice.storm.disable_pilot_reuse");
    }

    /**
     * Computed once per instance. sendViewportMessage still checks Debug.trace on each call.
     */
    private final boolean traceViewportMessages =
        Debug.trace && Defs.booleanProperty("ice.storm.trace_viewport_messages");

    /**
     * Source of the UrlMaster. Its resources are released at the end of dispose.
     */
    private Session session;

    private ContentLoaderFactory contentLoaderFactory;

    /**
     * Constructs a new Storm.
     */
    public StormBase() {
        // Each StormBase built this way gets its own Session.
        this(new Session());
    }

    /**
     * The memory check is set up first. One DefaultFactory then acts as both the pilot factory and
     * the class-loader factory. The history manager has to be stored before it is registered,
     * because the registration reads it back through getHistoryManager. Registering with a null
     * view name makes it receive the messages of every viewport.
     */
    public StormBase(final Session session) {
        this.session = session;
        configureMemoryCheck();
        final DefaultFactory f = new DefaultFactory();
        f.loadDefaultResources();
        pilotFactory = f;
        urlClassLoaderFactory = f;
        contentLoaderFactory = new DefaultContentLoaderFactory();
        setHistoryManager(new PseudoHistoryManager(this));
        addPropertyChangeListener(getHistoryManager(), null);
    }

    public final Session getSession() {
        return session;
    }

    private MemoryCheck memoryCheck;

    /**
     * The value is a sleep period in milliseconds. For example, "60000" starts a thread that
     * checks memory every minute. Text that Long.parseLong rejects leaves the duration at 0, and 0
     * or a negative value starts no thread.
     */
    private void configureMemoryCheck() {
        final String sDuration = Defs.sysProperty("ice.browser.memoryCheck.period");
        if(sDuration != null) {
            long duration = 0L;
            try {
                duration = Long.parseLong(sDuration);
            } catch(final RuntimeException re) {
                if(Debug.ex)Debug.ex(re);
                // ignore
            }
            if(duration > 0)
                memoryCheck = new MemoryCheck(duration);
        }
    }

    /**
     * Called from the MemoryCheck thread. It walks the top-level viewports from the last to the
     * first, with i running from size-1 down to 0.
     */
    void onLowMemory() {
        final Vector v = viewports;
        for(int i = v.size(); 0 != i--; ) {
            releaseViewportMemory((Viewport)v.elementAt(i));
        }
    }

    /**
     * Depth-first: every child subtree is released before this viewport's own pilot gets
     * onLowMemory. Viewports without a pilot are skipped.
     */
    private void releaseViewportMemory(final Viewport viewport) {
        for(Viewport child = viewport.getFirstChild(); child != null; child =
            child.getNextSibling())
            releaseViewportMemory(child);
        final Pilot p = viewport.getPilot();
        if(p != null)
            p.onLowMemory();
    }


    /**
     * Sets the HistoryManager to be used by this Storm object.
     *
     * @param  historyManager  - HistoryManager object
     */
    public final void setHistoryManager(final HistoryManager historyManager) {
        this.historyManager = historyManager;
    }

    /**
     * Returns the HistoryManager in use by this Storm object.
     *
     * @return  the HistoryManager
     */
    public final HistoryManager getHistoryManager() {
        return historyManager;
    }

    /**
     * The scripter factory is the pilot factory itself, so setPilotFactory also changes where
     * scripters come from.
     */
    public final ScripterFactory getScripterFactory() {
        return getPilotFactory();
    }

    /**
     * Sets the PilotFactory to be used by this Storm object.
     *
     * @param  factory  the new PilotFactory
     */
    public final void setPilotFactory(final PilotFactory factory) {
        pilotFactory = factory;
    }

    /**
     * Returns the PilotFactory in use by this Storm object.
     *
     * @return  pilotFactory
     */
    public final PilotFactory getPilotFactory() {
        return pilotFactory;
    }

    /**
     * Sets the URLClassLoaderFactory to be used by this Storm object.
     *
     * @param  urlClFactory  the new URLClassLoaderFactory
     */
    public final void setURLClassLoaderFactory(final URLClassLoaderFactory urlClFactory) {
        urlClassLoaderFactory = urlClFactory;
    }

    public final URLClassLoaderFactory getURLClassLoaderFactory() {
        return urlClassLoaderFactory;
    }

    public final void setComponentToolkitName(final String toolkit) {
        componentToolkitName = toolkit;
    }

    public final String getComponentToolkitName() {
        return componentToolkitName;
    }

    /**
     * Sets the Container for the Storm object.
     * The object must only be called once; later calls are ignored.
     *
     * @param  container  existing Container object to put this Storm in
     */
    public final void setContainer(final Container container, final String initialViewportName) {
        // Returns without effect once a viewport callback or a container exists, so only the first
        // call takes effect.
        if(viewportCallback != null || this.container != null) {
            return;
        }
        this.container = container;
        // The initial viewport is created at once. configureViewport takes its container branch
        // here because viewportCallback is still null.
        configureViewport(new Viewport(this, initialViewportName));
    }

    /**
     * Gets the Container for the Storm object.
     * The container is 'null' by default.
     * The argument is not used.
     *
     * @return  container  existing Container object to put this Storm in
     */
    public final Container getContainer(final Container container) {
        return this.container;
    }

    public final void setCallback(final StormCallback callback) {
        // Wraps the older callback in an adapter and hands it to this object through registerWith.
        new CallbackAdapter.OldCallbackWrap(callback).registerWith(this);
    }

    public final StormCallback getCallback() {
        // Returns a callback only when the current viewport callback is an adapter. Otherwise, and
        // when there is no callback, the result is null.
        if(viewportCallback instanceof CallbackAdapter) {
            return ((CallbackAdapter.OldCallbackWrap)viewportCallback).oldCallback;
        }
        return null;
    }

    public final ViewportCallback getViewportCallback() {
        return viewportCallback;
    }

    public final void setViewportCallback(final ViewportCallback callback) {
        // Ignored once setContainer has supplied a container. The callback's init runs at once, so
        // a null argument raises a NullPointerException there.
        if(container != null) {
            return;
        }
        viewportCallback = callback;
        viewportCallback.init(this);
    }

    public final ScripterCallback getScripterCallback() {
        return scripterCallback;
    }

    public final void setScripterCallback(final ScripterCallback callback) {
        scripterCallback = callback;
    }

    /**
     * Marks Viewport as active viewport.
     * Other viewport is marked as not active.
     * The concept is that only one viewport can be active window at a time.
    *      viewport in browser sense, i.e. top window.
     */
    public void setActiveViewport(final Viewport newActiveViewport) {
    	// Reselecting the current viewport returns before any message is sent or any repaint is
    	// requested.
    	if(newActiveViewport == activeViewport) {
    		return;
    	}
    	// Both messages are sent while the lock is held: "deactivated" to the old viewport first,
    	// then "activated" to the new one.
    	synchronized(lock) {
			final Viewport oldActiveViewport = activeViewport;
			activeViewport = newActiveViewport;

		    Pilot pilot;
		    DocPane docPane;

		    final String oldActiveViewportName;
		    if(oldActiveViewport != null) {
		      pilot   = oldActiveViewport.getPilot();
		      // A viewport without a pilot, or a pilot without a DocPane, gets no repaint request
		      // but still gets its message.
		      docPane = pilot != null ? pilot.getDocPane() : null;

		        if(docPane != null) {
		            docPane.reqRepaint();
		        }
		        sendViewportMessage(oldActiveViewport, "viewport", null, "deactivated");
		    }

		    if(activeViewport == null) {
		    	oldActiveViewportName = "none";
		    } else {
		    	oldActiveViewportName = activeViewport.getId();
		    }
		    if(newActiveViewport != null) {
		      pilot   = newActiveViewport.getPilot();
		      docPane = pilot != null ? pilot.getDocPane() : null;

		      if(docPane != null){
		        docPane.reqRepaint();
		      }
		      sendViewportMessage(newActiveViewport, "viewport", oldActiveViewportName, "activated");
		    }

    	}

        // The shared container, if any, is repainted once after the lock is released.
        if(container != null){
        	container.repaint();
        }
    }

    /**
     * Returns active viewport.
     */
    public Viewport getActiveViewport() {
        return activeViewport;
    }




    /**
     * Adds property change listener with this Storm or with some its component.
     * Property change listener registered with Storm will be fired for any viewport.
     *
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener,
                                          final String viewName) {
        // With a null name the listener is attached to this object and hears the messages of every
        // viewport. With a name it is attached to that viewport. An unknown name is ignored.
        if(viewName == null) {
        		synchronized(lock){
                    propertyListeners = Listeners.add(propertyListeners, listener);
    		}
        } else {
            final Viewport viewport = findViewportByName(viewName);
            if(viewport != null) {
                viewport.addPropertyChangeListener(listener);
            }
        }
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener,
                                             final String viewName) {
        // Mirrors addPropertyChangeListener: a null name removes a storm-level listener, and an
        // unknown name does nothing.
        if(viewName == null) {
    		synchronized(lock){
    			propertyListeners = Listeners.remove(propertyListeners, listener);
    		}
        } else {
            final Viewport viewport = findViewportByName(viewName);
            if(viewport != null) {
                viewport.removePropertyChangeListener(listener);
            }
        }
    }

    /**
     * Returns false when the callback or any listener failed. do_render_content and goToAnchor use
     * this result to abort. If the callback throws a RuntimeException or runs out of memory, no
     * listener is notified. The loop then walks from the viewport through getParent, ending with
     * one pass where v is null, which stands for this object. For a child viewport in a frame, the
     * order is: callback, child listeners, parent listeners, storm listeners.
     */
    boolean sendViewportMessage(final Viewport viewport, final String name,
                                final Object oldValue, final Object newValue) {
        if(viewport == null) {
            Debug.bug();
        }
        if(traceViewportMessages && Debug.trace) {
        	Debug.trace(viewport + ", " + name + ", " + oldValue + ", " + newValue);
        }

        boolean ok = true;

        if(viewportCallback != null) {
            try {
                viewportCallback.processViewportMessage(viewport, name, oldValue, newValue);
            } catch(final OutOfMemoryError e) {
                if(Debug.ex)Debug.ex(e);
                return false;
            } catch(final RuntimeException e) {
                if(Debug.ex)Debug.ex(e);
                return false;
            }
        }

        PropertyChangeEvent e = null;
        for(Viewport v = viewport; true; v = v.getParent()) {
            Object listeners;

            if(v == null) {
                // The Storm object is considered the top-most ancestor
                listeners = propertyListeners;
            } else {
                listeners = v.getPropertyListeners();
            }
            if(listeners != null) {
                if(e == null) {
                    // One event is built, only when a listener set exists. It is shared by every
                    // level, and its source is always the viewport the message concerns.
                    e = new PropertyChangeEvent(viewport, name, oldValue, newValue);
                }
                ok &= notifyListeners(listeners, e);
            }
            if(v == null) break;
        }
        return ok;
    }

    /**
     * Iterates with Listeners.get until it returns null. A RuntimeException from one listener is
     * logged and the rest are still called. An OutOfMemoryError stops the loop. Either case makes
     * the result false.
     */
    private static boolean notifyListeners(final Object listeners,
                                           final PropertyChangeEvent e) {
        if(listeners == null) {
            Defs.badArg();
        }
        boolean ok = true;
        PropertyChangeListener r;
        for(int i = 0; null != (r = (PropertyChangeListener)Listeners.get(listeners, i)); i++) {
            try {
                r.propertyChange(e);
            } catch(final OutOfMemoryError e1) {
                if(Debug.ex)Debug.ex(e1);
                ok = false;
                break;
            } catch(final RuntimeException e1) {
                if(Debug.ex)Debug.ex(e1);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * An explicit disable wins. Otherwise a type is enabled only if some PilotInfo from the pilot
     * factory supports it, so a missing factory, or a factory with no infos, gives false.
     */
    public boolean isMimeTypeEnabled(final String mimeType) {
        if(disabledMimeTypes.containsKey(mimeType)) {
            return false;
        } else {
            final PilotFactory factory = getPilotFactory();
            if(factory != null) {
                final Enumeration allPilotInfos = factory.getAllPilotInfos();
                if(allPilotInfos != null) {
                    while(allPilotInfos.hasMoreElements()) {
                        final PilotInfo pilotInfo = (PilotInfo)allPilotInfos.nextElement();
                        if(pilotInfo.isSupportedContentType(mimeType)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Only disabled types are stored, so enabling a type that was never disabled, or disabling one
     * already disabled, changes nothing.
     */
    public void setMimeTypeEnabled(final String mimeType, final boolean enabled) {
        final Object o = disabledMimeTypes.get(mimeType);
        if(o != null && enabled) {
            disabledMimeTypes.remove(mimeType);
        } else if(o == null && !enabled) {
            disabledMimeTypes.put(mimeType, mimeType);
        }
    }

    public UrlMaster getUrlMaster() {
        if(urlMaster == null) {
            urlMaster = UrlMaster.get(session);
        }
        return urlMaster;
    }


    /**
     * Tries to render content.
     */
    public void renderContent(final String urlString, final String contentType,
                              final String viewName) {
        // render in the current view if no view specified
        final Viewport viewport = findOrCreateViewport(viewName, urlString);
        renderContent(urlString, contentType, viewport);
    }

    /**
     * Tries to render content.
     */
    public void renderContent(final String urlString, final String contentType,
                              final Viewport viewport) {
        if(viewport == null) {
            Debug.bug();                        // must not be null
        }
        // A relative URL is resolved against the viewport's base URL before anything else uses it.
        final String loc =
            URLResolver.resolve(viewport.getBaseUrl(), urlString);

        Debug.trace(loc + " in "+viewport);
        // If the prefix before the first colon names a language the factory knows, the location is
        // evaluated as code in the viewport. No loader is created and no "ready" message is sent.
        final Scripter scripter = getScripterForCodeLocation(loc);
        if(scripter != null) {
            scripter.evalCodeLocation(viewport, loc);
            return;
        }
        synchronized(lock) {
            final ContentLoader contentLoader = contentLoaderFactory.createContentLoader(loc,
                contentType);
            contentLoader.setReferer(viewport.getBaseUrl());
            // A link to another fragment of the page already shown only scrolls. A POST always
            // reloads, because its data would otherwise be lost.
            if(isSameDocument(contentLoader, viewport) && contentLoader.getPostData() == null) {
                goToAnchor(contentLoader, viewport);
                return;
            }
            try {
                // Stops by name, through findViewportByName. A RuntimeException here is logged so
                // that queueing still goes ahead.
                stopLoading(viewport.getName());
            } catch(final RuntimeException re) {
                Debug.ex(re);
                // ignore
            }
            // Only queued here. renderViewportContentFully instead renders on the calling thread.
            viewport.queueRenderContent(contentLoader);
        }
        // Sent after the lock is released, so listeners can call back into this object.
        sendViewportMessage(viewport, "viewport", null, "ready");
    }

    /**
     * Renders string content specifying a content type.
     * No 'history' mechanism applied.
     */
    public void renderStringContent(final String htmlText,
                                    final String contentType,
                                    final String viewName) {
        // The text is encoded with String.getBytes, which uses the platform default charset. The
        // loader has no URL, so isSameDocument is false and the content is always rendered anew.
        final ByteArrayInputStream input = new ByteArrayInputStream(htmlText.getBytes());
        renderContent(contentLoaderFactory.createContentLoader(null, input, contentType), viewName);
    }

    /**
     * Renders string content specifying a content type.
     * No 'history' mechanism applied.
     */
    public void renderStringContentFully(final String htmlText,
                                    final String contentType,
                                    final String viewName) {
        final ByteArrayInputStream input = new ByteArrayInputStream(htmlText.getBytes());
        renderContentFully(contentLoaderFactory.createContentLoader(null, input, contentType), viewName);
    }

    /**
     * Renders string content specifying a content type.
     * No 'history' mechanism applied.
     */
    public void renderStringContent(final String htmlText,
                                    final String contentType,
                                    final Viewport viewport) {
        final ByteArrayInputStream input = new ByteArrayInputStream(htmlText.getBytes());
        renderViewportContent(contentLoaderFactory.createContentLoader(null, input, contentType), viewport);
    }

    /**
     * Renders string content specifying a content type.
     * No 'history' mechanism applied.
     */
    public void renderStringContentFully(final String htmlText,
                                         final String contentType,
                                         final Viewport viewport) {
        final ByteArrayInputStream input = new ByteArrayInputStream(htmlText.getBytes());
        renderViewportContentFully(contentLoaderFactory.createContentLoader(null, input, contentType), viewport);
    }

    private boolean isSameDocument(final ContentLoader contentLoader, final Viewport viewport) {
        final URL newUrl = contentLoader.getURL();
        if(newUrl == null || newUrl.getRef() == null) {
            // The URL am viewing/loading has no reference
        	// to a so called 'same document' with
            // a reference listed at the end of its url.
        	return false;
        }
        String cur = viewport.getLocation();
        if(null == cur) {
          //should only occur if the ui has been messed with
          //and the location field is empty and then enter is
          //pressed
          return false;
        }
        int hash = cur.lastIndexOf('#');
        if(hash >= 0) {
            cur = cur.substring(0, hash);
        }
        String newUrlString = newUrl.toExternalForm();
        hash = newUrlString.lastIndexOf('#');
        if(hash >= 0) {
        	newUrlString = newUrlString.substring(0, hash);
        }
        return cur.equals(newUrlString) && viewport.getPilot() != null;
    }

    /**
     * Does nothing unless the pilot reports the fragment exists. If the "begin" message fails,
     * history is not updated and the view does not scroll.
     */
    private void goToAnchor(final ContentLoader loader, final Viewport viewport) {
        if(loader == null)
            return;
        final URL url = loader.getURL();
        if(url == null)
            return;
        final String ref = url.getRef();
        if(ref == null)
            return;

        final Pilot p = viewport.getPilot();
        if(p != null && p.refExists(ref) &&
           sendViewportMessage(viewport, "goToAnchor", loader, "begin")) {
            try {
                // History is recorded before scrolling, so back navigation returns to the position
                // held before the jump.
                historyManager.goingSomewhere(loader, viewport.getId());
                p.gotoRef(ref);
            } catch(final RuntimeException re) {
                Debug.ex(re);
            }

            // Sent even when gotoRef threw, so listeners always see "end" after "begin".
            sendViewportMessage(viewport, "goToAnchor", loader, "end");
        }
    }

    /**
     * Renders provided content loader.
     * Viewport is specified via its name.
     *
     * @param  loader          ContentLoader object to be rendered
     * @param  viewportId  identifier of the Viewport object to render loader in.
     */
    public void renderContent(final ContentLoader loader,
                              final String viewportId) {
        // findOrCreateViewport may create a viewport. It returns null when configureViewport
        // rejects the new one.
        final Viewport viewport = findOrCreateViewport(viewportId, loader.getLocation());
        if(viewport == null) {
            if(Debug.trace)Debug.trace("Failed: no view for " + viewportId);
            return;
        }
        renderViewportContent(loader, viewport);
    }

    /**
     * Renders provided content loader.
     * Viewport is specified via its reference.
     *
     * @param  loader          ContentLoader object to be rendered
     * @param  viewport  Viewport object to render loader in.
     */
    public void renderViewportContent(final ContentLoader loader, final Viewport viewport) {
        Debug.trace("loader=" + loader + " view=" + viewport);
        synchronized(lock) {
            if(isSameDocument(loader, viewport) && loader.getPostData() == null) {
                goToAnchor(loader, viewport);
                return;
            }

            // Any load already running in the viewport and its children is stopped before the new
            // loader is queued.
            stopViewportLoading(viewport);
            viewport.queueRenderContent(loader);
        }
        sendViewportMessage(viewport, "viewport", null, "ready");
    }

    /**
     * Forces to load content immediately.
     * Used to emulate popping up a new window populated with provided content
     * from the scripter
     *
     * @param  loader          ContentLoader object to be rendered
     * @param  viewportId  identifier of the Viewport object to render loader in.
     */
    public void renderContentFully(final ContentLoader loader, final String viewportId) {
        // Same lookup as renderContent, but the content is rendered immediately instead of queued.
        final Viewport viewport = findOrCreateViewport(viewportId, loader.getLocation());
        if(viewport == null) {
            Debug.trace("Failed: no viewport for "+viewportId + " to render "+loader);
            return;
        }
        renderViewportContentFully(loader, viewport);
    }

    /**
     * Renders VieportContentLoader content
     *
     * @deprecated  replaced by renderViewportContentFully
     */
    public void renderVieportContentFully(final ContentLoader loader,
                                          final Viewport viewport) {
        // Alias kept for callers of the misspelled name.
        renderViewportContentFully(loader, viewport);
    }

    /**
     * Forces to load content immediately.
     * Used to emulate popping up a new window populated with provided content
     * from the scripter
     *
     * @param  loader          ContentLoader object to be rendered
     * @param  viewport  Viewport object to render loader in.
     */
    public void renderViewportContentFully(final ContentLoader loader, final Viewport viewport) {
        Debug.trace("contentLoader="+loader + ", viewport="+viewport);

        // The lock is held for the whole load, connection and parse included, so other calls that
        // need the lock wait until rendering finishes.
        synchronized(lock) {
            if(isSameDocument(loader, viewport) && loader.getPostData() == null) {
                goToAnchor(loader, viewport);
                return;
            }

            stopViewportLoading(viewport);
            do_render_content(loader, viewport);
        }

        sendViewportMessage(viewport, "viewport", null, "ready");
  }

    /**
     * Clears viewport content.
     * Note: it will NOT make pilot to render empty page
     * If CALLED ON UNINITIALIZED Pilot of type specifiedinewPiloty
     * the CALLER needs to take care of empty loading if Pilot will fail on
     *  null
     */
    public void clearContent(final String newContentType,  final String viewportName) {
        // May create a new top-level viewport when the name is unknown. With no loader, the new
        // pilot is chosen only by newContentType.
        final Viewport viewport = findOrCreateViewport(viewportName, null);
        if(viewport == null) {
            return;
        }
        if(Debug.trace){
        	Debug.trace("contentType=" + newContentType + " viewport=" + viewport);
        }
        stopViewportLoading(viewport);
        do_clear_content(null, newContentType, viewport);
        sendViewportMessage(viewport, "viewport", null, "ready");
  }

    /**
     * Clears viewport content.
     * Note: it will NOT make pilot to render empty page
     * If CALLED ON UNINITIALIZED Pilot of type specifiedinewPiloty
     * the CALLER needs to take care of empty loading if Pilot will fail on
     *  null
     *
     * @deprecated  REPLACED BY clearViewportContent
     */
    public void clearVieportContent(final String newContentType,  final Viewport viewport) {
        // Alias kept for callers of the misspelled name.
        clearViewportContent(newContentType, viewport);
    }

    /**
     * Clears viewport content.
     * Note: it will NOT make pilot to render empty page
     * If CALLED ON UNINITIALIZED Pilot of type specifiedinewPiloty
     * the CALLER needs to take care of empty loading if Pilot will fail on
     *  null
     */
    public void clearViewportContent(final String newContentType, final Viewport viewport) {
        // Unlike clearContent, this does no lookup, so the viewport must be non-null.
        Debug.trace("contentType="+newContentType+", viewport="+viewport);
        stopViewportLoading(viewport);
        do_clear_content(null, newContentType, viewport);
        sendViewportMessage(viewport, "viewport", null, "ready");
    }

    public Viewport newTopLevelViewport(final String name) {
        return newTopLevelViewport(name, null);
    }

    public Viewport newTopLevelViewport(final String name, final String location) {
        final Viewport viewport = new Viewport(this, name);
        // The location is set before configuration, so the viewport already carries it while the
        // callback builds its container.
        viewport.setLocationUrl(location);

        // Fails, for example, for a second viewport in container mode, or when the callback gives
        // a null container and the toolkit is not "none".
        if(!configureViewport(viewport)){
            return null;
        }
        return viewport;
    }


    /*
     * @returns Viewport  Viewport object.
     */
    private Viewport findOrCreateViewport(String id, final String initialLocationString) {
        // "_blank" becomes an unnamed request, which always creates a new top-level viewport.
        if("_blank".equals(id)) {
            id = null;
        }
        Viewport viewport = null;
        synchronized(lock) {
            if(id != null) {
                // is initial viewport?
                if(viewports.size() == 0) {
                    initialViewportName = new String(id);
                } else {
                  viewport = findViewportByName(id);
                }
            } else if(container != null && viewports.size() == 1) {
    			viewport = (Viewport)viewports.elementAt(0);
    		}
        }
        // Creation happens after the lock is released. configureViewport takes the lock itself.
        if(viewport == null) {
            viewport = newTopLevelViewport(id, initialLocationString);
        }
        return viewport;
    }

    void do_clear_content(final ContentLoader loader,
                          String newContentType, final Viewport viewport) {
        // A pending stop request leaves the current content and pilot untouched.
        if(viewport.isStopRequested()) {
            return;
        }
        synchronized(lock) {
            // Every pilot in the subtree gets beforeUnload before any content is cleared.
            viewport.iterate(new ViewportUnloader());
        }

        // Without reuse, the old pilot is always removed and a new one is started for the new
        // type.
        if(disablePilotReuse) {
            synchronized(lock) {
                viewport.clearContent();
            }
            if(viewport.getPilot() != null)
                viewport.removePilot();
            synchronized(lock) {
                viewport.removeWindowVariables();
            }
            startPilot(loader, newContentType, viewport);
        } else {
            // Current behaviour to reuse the pilot if same type
            synchronized(lock) {
        		viewport.clearContent();
    		}
    		Pilot pilot = viewport.getPilot();
    		if(pilot != null) {
                // The pilot is kept only if the factory says it supports the new type. The check
                // is given the loader, so the loader's type can take part in it.
                if(!getPilotFactory().isContentTypeSupported(pilot, loader, newContentType)) {
                    // wrong type - get rid of the pilot
                    if(viewport.isStopRequested()) {
                        // The user arleady requested that loading
                        // in this view should be interrupted
                        return;
                    }
                    viewport.removePilot();
                    pilot = null;
                } else {
                    if (loader != null) {
                      // When a loader exists, its content type overrides the type passed in for
                      // clearing the kept pilot.
                      newContentType = loader.getContentType();
                    }
                    viewport.setLocationUrl(null);
                    pilot.clear(newContentType);
                }
            }
    		synchronized(lock) {
    			viewport.removeWindowVariables();
    		}
    		// Also covers a viewport that never had a pilot.
    		if(pilot == null) {
                startPilot(loader, newContentType, viewport);
            }
        }
    }

    /**
     * Reports progress as "pilotLoading" with "begin", then "error" or "end". A disabled type gets
     * the placeholder pilot but is still cleared with its own type. Otherwise the loader, when
     * present, chooses the pilot.
     */
    private void startPilot(final ContentLoader loader,
                            final String newContentType, final Viewport viewport) {
        sendViewportMessage(viewport, "pilotLoading", null, "begin");

        Pilot pilot;
        String contentType;

        if(disabledMimeTypes.containsKey(newContentType)) {
            pilot = getPilotFactory().createPilot("application/disabled");
            contentType = newContentType;
        } else if(loader != null) {
            pilot = getPilotFactory().createPilot(loader);
            contentType = loader.getContentType();
        } else {
            pilot = getPilotFactory().createPilot(newContentType);
            contentType = newContentType;
        }
        if(pilot == null) {
            sendViewportMessage(viewport, "pilotLoading", null, "error");
            return;
        }
        // A stop requested while the pilot was being created drops the pilot without installing
        // it, and no "end" message is sent.
        if(viewport.isStopRequested()) {
            // The user arleady requested that loading
            // in this view should be interrupted
            return;
        }

        // base and viewport are assigned before init, and the pilot is attached to the viewport
        // only after init.
        pilot.base = this;
        pilot.viewport = viewport;
        pilot.init(componentToolkitName);
        viewport.setPilot(pilot);
        viewport.setLocationUrl(null);
        pilot.clear(contentType);

		sendViewportMessage(viewport, "pilotLoading", null, "end");
    }

    /**
     * Messages follow the order "request", "connect", "begin", then "end" or "error". A failed
     * "request" message cancels the load before any connection is made. The loader connects only
     * if it has no reply and no content type yet, so a pre-connected or string-backed loader is
     * used as it is. Each stop check returns without an "error" message.
     */
    void do_render_content(final ContentLoader loader, final Viewport viewport) {
        if(!sendViewportMessage(viewport, "contentLoading", loader, "request"))
            return;

        sendViewportMessage(viewport, "contentLoading", loader, "connect");

        // connect only if the loader has not been connected yet
        if(!loader.hasReply() && loader.getContentType() == null) {
            loader.make();
        }
        IOException exc = loader.getException();

        if(exc == null) {
            // "application/external" content ends the load with no pilot change and no further
            // messages.
            if(loader.getContentType().equals("application/external")) {
                return;
            }

            if(viewport.isStopRequested()) {
                return;                         // The user rfequested that loading
                // in this view should be interrupted
            }

            // Prepares the pilot for the loader's type, reusing it or replacing it, before the
            // location is updated.
            do_clear_content(loader, loader.getContentType(), viewport);

            viewport.setLocationUrl(loader.getLocation());

			// The user rfequested that loading
            // in this view should be interrupted
            if(viewport.isStopRequested()) {
                return;
            }
            final Pilot pilot = viewport.getPilot();
            if(pilot == null) {
                // startPilot can leave no pilot, for example when the factory returns null.
                sendViewportMessage(viewport, "contentLoading", loader, "error");
                return;
            }

            // History is recorded after the pilot is ready and before parsing starts.
            historyManager.goingSomewhere(loader, viewport.getId());

            if(viewport.isStopRequested()) {
                return;
            }
            sendViewportMessage(viewport, "contentLoading", loader, "begin");

            // Skip parsing if this load is looping.
            if(!isLoopingLoad(viewport, loader)) {
                try {
                    pilot.parse(loader);
                } catch(final IOException e) {
                    if(Debug.ex)Debug.ex(e);
                    exc = e;
                    // The parse failure is stored on the loader and reported below as "error".
                    loader.setException(exc);
                }
            }

            if(viewport.isStopRequested()) {
                return;
            }

            if(exc == null) {
                sendViewportMessage(viewport, "contentLoading", loader, "end");
                pilot.parsingDone();
            }
        }

        // Covers both connection failures and parse failures. It stays silent when a stop was
        // requested.
        if(exc != null && !viewport.isStopRequested()) {
            if(Debug.trace)Debug.trace("Failed to load: " + loader);
            sendViewportMessage(viewport, "contentLoading", loader, "error");
        }
    }

    /**
     * Tries to detect a looping load by seeing if this load request ends up to be
     * to one of this viewport parents. If so, then the recently requested loading is
     * denied if the last looping load occured no more than two seconds ago.
    */
    private final boolean isLoopingLoad(final Viewport viewport, final ContentLoader loader) {
    	// Counts the ancestors whose location equals the requested URL. Only a second match
    	// consults the timer. For example, a request for "a.html" in a frame whose parent and
    	// grandparent both show "a.html" reaches a count of 2. The very first such case (time 0)
    	// is allowed and starts the timer. A repeat within 2000 ms is denied and restarts the
    	// timer, so a steady loop stays denied. A repeat after more than 2000 ms is allowed.
    	final String requestURL = loader.getLocation();
        if(requestURL == null) return false;

        String parentURL;
        Viewport parent;
        int duplicationCount = 0;

        for(parent = viewport.getParent();
            parent != null;
            parent = parent.getParent()) {

            parentURL = parent.getLocation();

            if(parentURL != null && requestURL.equals( parentURL ) ){
                duplicationCount++;
                if(duplicationCount > 1) {
                         // The one-element array serves as both the value holder and the monitor.
                         // Its timer is shared by all viewports of this object.
                         synchronized(lastLoadTime) {
                            if(lastLoadTime[0] == 0) {
                                lastLoadTime[0] = System.currentTimeMillis();
                                return false;
                            }else if(System.currentTimeMillis() - lastLoadTime[0] > 2000) {
                                // Reset timer
                                lastLoadTime[0] = System.currentTimeMillis();
                                return false;
                            }
                            // Reset timer
                            lastLoadTime[0] = System.currentTimeMillis();
                            return true;
                        }
                }
            }
        }

        return false;
    }

    /**
     * Navigation calls go through the current history manager by view name, so replacing it with
     * setHistoryManager redirects all of them.
     */
    public void reload(final String viewName) {
        getHistoryManager().reload(viewName);
    }

    public void goBack(final String viewName) {
        getHistoryManager().goBack(viewName);
    }

    public boolean canGoBack(final String viewName) {
        return getHistoryManager().canGoBack(viewName);
    }

    public void goForward(final String viewName) {
        getHistoryManager().goForward(viewName);
    }

    public boolean canGoForward(final String viewName) {
        return getHistoryManager().canGoForward(viewName);
    }

    /**
     * Sets the argument Viewport object initializing them properly.
     */
    public boolean configureViewport(final Viewport viewport, final String targetName) {
        // The target name is ignored.
        return configureViewport(viewport);
    }

    /**
     * Sets the argument Viewport object initializing them properly.
    */
    public boolean configureViewport(final Viewport viewport) {
        // Adding a viewport clears the active viewport.
        synchronized(lock) {
            activeViewport = null;
        }
        if(viewportCallback != null) {
            synchronized(lock) {
                // The viewport is listed before the callback builds its container, and it is taken
                // off the list again if that fails.
                viewports.addElement(viewport);
            }
            final Container container =
                (Container)SecurityKit.
                doPrivileged(CallbackAdapter.box_createTopLevelContainer(viewportCallback, viewport));
            // A null container is accepted only when the toolkit name is "none". The viewport then
            // stays listed without any layout.
            if(container == null && !"none".equalsIgnoreCase(componentToolkitName)) {
                if(Debug.trace)Debug.trace("Failed to create AWT container for "+viewport);
                synchronized(lock) {
                    viewports.removeElement(viewport);
                }
                return false;
            }

            // Trace mode only: reports when the callback has handed out a container that another
            // top-level viewport already uses.
            if(Debug.trace) {
                Viewport topView = null;
                synchronized(lock) {
                    for(int i = viewports.size(); 0 != i--; ) {
                        final Viewport otherView = (Viewport)viewports.elementAt(i);
                        if(viewport != otherView && otherView.getContainer() == container) {
                            topView = otherView;
                            break;
                        }
                    }
                }
                if(topView != null) {
                    Debug.trace("ERROR: got same AWT container for "+
                                topView+" and "+viewport);
                }
            }

            viewport.setContainer(container);
            if(container != null) {
                // Each container gets a layout manager bound to its viewport.
                container.setLayout(new ViewportLayoutManager(viewport));
            }
        } else if(this.container != null) {
            // Container mode allows a single top-level viewport. Later ones are rejected.
            if(viewports.size() > 0) {
                return false;
            }
            viewport.setContainer(this.container);
            if(this.container != null) {
                this.container.setLayout(new ViewportLayoutManager(viewport));
            }
            synchronized(lock) {
                viewports.addElement(viewport);
            }
        }
        return true;
    }


    /*
     * @returns null if not found.
     */
    public Viewport findViewportByName(final String name) {
        // Searches the trees in list order and returns the first match. It returns null when no
        // viewport has the name.
        synchronized(lock) {
    		Viewport view = null;
    		for(int i = 0; i < viewports.size() && view == null; i++) {
                view = ((Viewport)viewports.elementAt(i)).findViewportByName(name);
            }
    		return view;
        }
    }

    /**
    * Adds to the given list all pilot instances that are of the given type.
     */
    void getAllPilotInstances(final Class type, final Vector pilotInstances) {
        // Pre-order walk of every tree. isInstance also matches subclasses, and a viewport without
        // a pilot never matches because isInstance(null) is false.
        synchronized(lock) {
            for(int i = 0;i!=viewports.size();i++){
                collectPilots((Viewport)viewports.elementAt(i), type, pilotInstances);
            }
        }
    }

    private void collectPilots(final Viewport viewport, final Class type,
                               final Vector pilotInstances) {

		final Pilot pilot = viewport.getPilot();
        if(type.isInstance(pilot)) {
            pilotInstances.addElement(pilot);
        }
        for(Viewport child = viewport.getFirstChild(); child != null; child = child.getNextSibling()) {
            collectPilots(child, type, pilotInstances);
        }
    }

    /**
     * Compares by identity, not equals.
     */
    private boolean containsViewport(final Viewport viewport) {
        synchronized(lock) {
            for(int i=0, s=viewports.size(); i!=s; i++) {
                if(viewport == viewports.elementAt(i)) return true;
            }
            return false;
        }
    }

    boolean isKnownViewport(final Viewport viewport) {
        // True only when the viewport's top-most ancestor is still listed, so viewports under a
        // closed top-level viewport are no longer known.
        return containsViewport(viewport.getTopParent());
    }

    /*
     * @returns Viewport  Viewport object.
    */
    Viewport findViewportByHistoryId(final String historyId) {
        synchronized(lock) {
            Viewport view = null;
            for(int i = 0; i < viewports.size() && view == null; i++) {
                view = ((Viewport)viewports.elementAt(i)).findViewportByHistoryId(historyId);
            }
            return view;
        }
    }

    /**
    * Puts all viewports including their children to the given vector.
    */
    public void getAllViewports(final Vector viewports) {
        // The parameter hides the field. Results are appended to the caller's vector, and the
        // field is what is read.
        synchronized(lock) {
            for(int i = 0, s = this.viewports.size(); i != s; i++) {
                ((Viewport)this.viewports.elementAt(i)).getViewAndAllChildren(viewports);
            }
        }
    }

    public void closeViewport(final String viewportNameOrId) {
        Viewport vp = null;
        synchronized(lock) {
            // The active viewport is cleared even when no match is found.
            activeViewport = null;
            int i = 0;
            for(; i < viewports.size(); i++) {
                final Viewport view = (Viewport)viewports.elementAt(i);
                // Only top-level viewports are matched, by id or by name.
                if(view.getId().equals(viewportNameOrId) || view.getName().equals(viewportNameOrId)) {
                    vp = view;
                    break;
                }
            }
            if(vp == null) {
                if(Debug.trace)Debug.trace("No top view: "+viewportNameOrId);
                return;
            }
            viewports.removeElementAt(i);
        }

        if(Debug.trace)Debug.trace("view="+vp);

        // Stopping, disposal and container disposal all run after the lock is released.
        vp.stopLoading();

        vp.dispose();

        if(viewportCallback != null) {
            viewportCallback.disposeTopLevelContainer(vp);
        }

    }

    /**
     * Returns the state of the Viewport around.
     * @param  viewportName  name of the viewport to return a state of.
     */
    public String getViewportState(final String viewportName) {
        final Viewport viewport = findViewportByName(viewportName);
        if(viewport == null) {
            return null;
        }
        // Returns null for an unknown name.
        return viewport.stateString;
    }

    public void stopLoading(final String viewportName) {
        final Viewport viewport = findViewportByName(viewportName);
        if(viewport != null) {
            stopViewportLoading(viewport);
        }
    }

    public void stopViewportLoading(final Viewport viewport) {
        // "stop" is sent before the lock is taken. The stop then walks the whole subtree, the
        // parent before its children.
        sendViewportMessage(viewport, "contentLoading", null, "stop");
        synchronized(lock) {
            process_stop_loading(viewport);
        }
    }

    void process_stop_loading(final Viewport viewport) {
        viewport.stopLoading();
        for(Viewport child = viewport.getFirstChild(); child != null; child = child.getNextSibling()) {
            process_stop_loading(child);
        }
    }

    /**
     * 1) disposes all scripters
     * 2) disposes and removes all top-level views.
     */
    public void dispose() {
        // Scripters are disposed before viewports, and session resources are released last, after
        // the executor is shut down.
        Enumeration en = scripters.elements();
        while(en.hasMoreElements()) {
            final Scripter scripter = (Scripter)en.nextElement();
            scripter.dispose();
        }
        scripters.clear();

        synchronized(lock) {
            activeViewport = null;
            en = viewports.elements();
            while(en.hasMoreElements()) {
                final Viewport viewport = (Viewport)en.nextElement();
                viewport.dispose();
            }
            viewports.removeAllElements();
            // Cleared so that the next named request made with no viewports records a new initial
            // name.
            initialViewportName = null;
        }
        if(awtExecutor != null) {
            awtExecutor.shutdown();
        }
        session.disposeResources();
    }

    /**
     * Deprecated as not instance-specific.
     * Left accessible just for compatibility.
     */
    /*
     * @see Session#disposeResources
    */
    public static void unload() {
    }



    /**
     * Suspends every Scripter and the Pilot of every top-level Viewport.
     */
    public void suspend() {
        final Enumeration en = scripters.elements();
        while(en.hasMoreElements()) {
            final Scripter scripter = (Scripter)en.nextElement();
            scripter.suspend();
        }
        // Only the pilots of top-level viewports are suspended. Child viewports are not visited.
        final Enumeration views=viewports.elements();
        while(views.hasMoreElements()) {
            final Viewport v=(Viewport)views.nextElement();
            final Pilot pilot=v.getPilot();
            if(pilot!=null){
				pilot.suspend();
            }
        }
    }

    public void resume() {
        final Enumeration en = scripters.elements();
        while(en.hasMoreElements()) {
            final Scripter scripter = (Scripter)en.nextElement();
            scripter.resume();
        }
        // Mirrors suspend: only scripters and top-level pilots are resumed.
        final Enumeration views=viewports.elements();
        while(views.hasMoreElements()) {
            final Viewport v=(Viewport)views.nextElement();
            final Pilot pilot=v.getPilot();
            if(pilot!=null){
                pilot.resume();
            }
        }
    }

    public Scripter getScripterForCodeLocation(final String codeBase) {
        // Requires a non-empty prefix. "javascript:x" gives the language "javascript", while ":x"
        // (colon at index 0) and text without a colon give null. The prefix keeps its case.
        final int idx = codeBase.indexOf(':');
        if(idx > 0) {
            final String lang = codeBase.substring(0, idx);
            return getScripter(lang);
        }
        return null;
    }

    /**
     * Returns null when the factory has no info for the language or cannot create the scripter.
     * The cache is keyed by ScripterInfo, not by the language string.
     */
    public Scripter getScripter(final String language) {
        synchronized(lock) {
            final ScripterInfo info = getPilotFactory().getScripterInfo(language);
            if(info == null) {
                return null;
            }
            Scripter scripter = (Scripter)scripters.get(info);
		    if (scripter!=null){
          		return scripter;
        	}
            scripter = getPilotFactory().createScripter(language);
            if(scripter == null) {
                return null;
            }
            // The scripter is stored before init, under the lock, so no second instance is created
            // for the same info.
            scripters.put(info, scripter);
            scripter.init(this);
            return scripter;
        }
    }

    /**
     * Every ScripterInfo is disabled first. Cached scripters are then disposed, and the window
     * objects of every viewport tree are cleared.
     */
    public void unloadAllScripters() {
        synchronized(lock) {
            for(final Enumeration e = getPilotFactory().getAllScripterInfos(); e.hasMoreElements();) {
                ((ScripterInfo)e.nextElement()).setEnabled(false);
            }
            for(final Enumeration en = scripters.elements(); en.hasMoreElements();) {
                final Scripter scripter = (Scripter)en.nextElement();
                scripter.dispose();
            }
            scripters.clear();
            for(int i = viewports.size(); 0 != i--;) {
                clearWindowObjects((Viewport)viewports.elementAt(i));
            }
        }
    }

    private void clearWindowObjects(final Viewport viewport) {
        viewport.clearWindowObj();
        for(Viewport child = viewport.getFirstChild(); child != null;
            child = child.getNextSibling()) {
            clearWindowObjects(child);
        }
    }

    /**
     * Double-checked creation on this object's monitor, not on lock, so calls made while lock is
     * held do not contend with it.
     */
    private TimedAWTExecutor eventExecutor() {
        TimedAWTExecutor executor = awtExecutor;
        if(executor == null ) {
            synchronized(this) {
                executor = awtExecutor;
                if(executor == null) executor = awtExecutor = new TimedAWTExecutor();
            }
		}
        return executor;
    }

    /**
     * Interruption and any exception thrown by r are logged and swallowed, so the caller cannot
     * tell whether r ran or failed.
     */
    public void runOnEventThreadAndWait(final Runnable r, final long timeout) {
        try {
            eventExecutor().invokeAndWait(r, timeout);
        } catch(final InterruptedException e) {
            Debug.ex(e);
        } catch(final InvocationTargetException e) {
            Debug.ex(e);
        }
    }

    public void runOnEventThreadLater(final Runnable r, final long timeoutMsec) {
        eventExecutor().invokeLater(r, timeoutMsec);
    }

    /**
     * Creates the executor if it does not exist yet.
     */
    public boolean isEventThread() {
        return eventExecutor().isEventThread();
    }

    public ContentLoaderFactory getContentLoaderFactory() {
        return contentLoaderFactory;
    }



    public void setContentLoaderFactory(ContentLoaderFactory contentLoaderFactory) {
        this.contentLoaderFactory = contentLoaderFactory;
    }



    /**
     * Visitor applied by do_clear_content to the whole subtree, giving each existing pilot its
     * beforeUnload call.
     */
    final class ViewportUnloader implements ViewportVisitor {
        public final void visit(final Viewport viewport) {
            final Pilot pilot = viewport.getPilot();
            if(pilot != null) pilot.beforeUnload();
        }
    }

    /**
     * Background poller created by configureMemoryCheck. It calls onLowMemory on its owner when
     * the memory manager reports low memory.
     */
    class MemoryCheck implements Runnable {

        boolean shouldStop;
        long check_interval;
        MemoryManager memory_manager = MemoryManager.getInstance();
        private final StormBase owner;

        MemoryCheck(final long check_interval) {
            // Assigned before the thread starts, so run sees both fields.
            this.owner = StormBase.this;
            this.check_interval = check_interval;
            // The thread is a daemon, so it never keeps the JVM alive. Its priority is lowered by
            // one below the current priority unless it is already at the minimum.
            final Thread mem_check = new IThread (this, "Memory Check");
            mem_check.setDaemon(true);
            final int pri = mem_check.getPriority();
            if (pri > Thread.MIN_PRIORITY) {
                try {
                    mem_check.setPriority(pri - 1);
                } catch(final RuntimeException e) {
                    if(Debug.ex)Debug.ex(e);
                    // ignore
                }
            }
            // Started in the constructor, so run can begin before the constructor returns.
            mem_check.start();
        }


        public void run() {
            // Loops until shouldStop is true, sleeping for the period before each check.
            while(!shouldStop) {
                try { Thread.sleep(check_interval); }
                catch(final InterruptedException ie) {
                    // An interrupted sleep is logged, and the memory check still runs for that
                    // round.
                    if(Debug.ex)Debug.ex(ie);// interrupted ?
                }
                checkMemory();
            }
        }

        private void checkMemory() {
            if(memory_manager.isLowMemory()) {
                owner.onLowMemory();
            }
        }

    }

}
