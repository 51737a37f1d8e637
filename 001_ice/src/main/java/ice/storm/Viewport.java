/*
 * Keeps one node of a tree of viewports, each with a generated id, a name, an optional Pilot that
 * renders it, an AWT container, a zoom factor and properties. The tree is a doubly linked sibling
 * list under each parent, and zoom and container are pushed down it. Loading goes through
 * queueRenderContent, which starts a LoadThread that calls runAsynchronousLoad and so
 * base.do_render_content. Each LoadSession collects onload blockers, and the parent's session
 * counts this viewport's load as one of them. When the last blocker of a session is removed, the
 * pilot's onLoadingDone runs on the event thread and the parent is unblocked in turn. loadLock
 * guards session and loadThread; documentIdLock guards documentId, the listener holder and window
 * object creation.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.HashArray;
import ice.util.alg.Listeners;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class Viewport {
private static final String BASE_NAME = new String("view");
private static final Object LOCK = new Object();

/**
 * Shared by every Viewport and only read or incremented while holding LOCK.
 */
private static long idCounter = 0;
/**
 * Resolved once during class initialisation; when it is null, getWindowObj never creates a window
 * object.
 */
private static final Method createMethod = findCreateMethod();
private StormBase base;
private final Object documentIdLock = new Object();
private String id;
private String name;
protected Viewport parent = null;
private Viewport firstChild;
private Viewport lastChild;
private Viewport nextSibling;
private Viewport prevSibling;
private final Object loadLock = new Object();
private LoadSession session;
private LoadThread loadThread;
/**
 * Set to "busy" and then "ready" by the load thread, and volatile so other threads see the change.
 */
volatile String stateString =  "empty";
protected Container container = null;
protected Pilot pilot = null;
private Component pilotComponent = null;
private final HashArray properties = new HashArray();
private ViewportGuiParams guiParams;
private Object propertyListeners;
private int zoom = 0x100; // zooming factor
private DynamicObject windowObj;
private String historyId = null;
private String location;
private String baseUrl;
/**
 * Bumped when a pilot is removed or content is cleared, so a queued onLoadingDone can tell that
 * its document was replaced.
 */
private volatile int documentId = 1;
private boolean frameArrayMember;

/**
 * For name "view" and a counter of 7 this returns "_view_7"; taking and incrementing the counter
 * under LOCK keeps ids unique across threads.
 */
private static String makeId(String name) {
    long val;
    synchronized( LOCK ) {
              val = idCounter;
              ++idCounter;
    }
    return '_' + name + '_' + val;
}

/**
 * Looks up a static create(StormBase, Viewport) method on ice.scripters.WindowObj, caching the
 * Class objects in the static fields declared at the end of the class.
 */
private static Method findCreateMethod() {
    Method meth = Defs.getMethod("ice.scripters.WindowObj", 
                                 "create",
                                 new Class[] {
        stormBaseClass == null ? (stormBaseClass = loadClass("ice.storm.StormBase")) : stormBaseClass,
        viewportClass == null ? (viewportClass = loadClass("ice.storm.Viewport")) : viewportClass
    });
    if (meth == null && Debug.trace) {
        Debug.trace("No scripting support");
    }
    return meth;
}

public  Viewport(StormBase base) {
    this(base, null);
}

/**
 * Without a name the id object itself becomes the name, which is what the identity check in
 * isSyntheticName relies on.
 */
public Viewport(StormBase base, String name) {
    if (base == null) {
        throw new IllegalArgumentException("StormBase can not be null");
    }
    this.base = base;
    if (name != null ) {
        this.name = name;
        this.id = makeId(name);
    }
    else {
        this.id = makeId(Viewport.BASE_NAME);
        this.name = id;
    }
}

final StormBase getStormBase() {
    return base;
}

public String toString() {
    return "{Viewport id=" + id + " name=" + name + "}";
}

public final String getId() {
    return id;
}

public final String getName() {
    return name;
}

/**
 * Uses identity, not equals, so a name that equals the id but was set through setName counts as
 * real.
 */
public final boolean isSyntheticName() {
    if (name == id) {
        return true;
    }
    if (name == base.initialViewportName) {
        return true;
    }
    return false;
}

/**
 * Null or empty names are ignored; the message goes out first so receivers still see the old name
 * in the field.
 */
public void setName(String newName) {
    if (newName == null || newName.length() == 0) return;

    // Send viewport message before actually renaming
    base.sendViewportMessage(this, "nameChange", name, newName);
    name = newName;
}

public int getDocumentId() {
    return documentId;
}

/**
 * ++ on a volatile is not atomic, so increments are serialised on documentIdLock.
 */
final void increseDocumentId() {
    synchronized( documentIdLock ) {
	++documentId;
    }
}

/**
 * The pilot is told only when the value changes, but every child always gets the call and compares
 * against its own zoom.
 */
public void setZoom( int ratio ) {
    if( ratio <= 0 ) {
	throw new IllegalArgumentException( "Zoom factor must be positive" );
    }
    if( zoom != ratio ) {
	zoom = ratio;
	Pilot p = getPilot();
	if( p != null ) {
	    p.setZoom( ratio );
	}
    }
    // propagate the zoom down to all children
    for (Viewport c = firstChild; c != null; c = c.getNextSibling()) {
        c.setZoom( zoom );
    }
}

public int getZoom() {
    return zoom;
}

/**
 * Listeners.add returns a new holder, so the reassignment is done under the same lock that remove
 * uses.
 */
public void addPropertyChangeListener(PropertyChangeListener listener) {
    synchronized( documentIdLock ) {
        propertyListeners = Listeners.add(propertyListeners, listener);
    }
}

public void removePropertyChangeListener(PropertyChangeListener listener) {
    synchronized( documentIdLock ) {
        propertyListeners = Listeners.remove(propertyListeners, listener);
    }
}

final Object getPropertyListeners() {
    return propertyListeners;
}

public Container getContainer() {
    return container;
}


/** An easy way to get the top level container for a viewport
    that has been inserted into a UI */
public Container getTopLevelContainer() {
    // Climbs AWT parents to the root, returning null if this viewport has no container yet.
    Container c = container;
    if (c != null) {
        for (; ;) {
            Container parent = c.getParent();
            if (parent == null) break;
            c = parent;
        }
    }
    return c;
}

/**
 * Children share their parent's container, so replacing it here replaces it for the whole subtree.
 */
public void setContainer( Container c ) {
    if (Debug.trace && container != null) {
        Debug.trace("Replacing AWT container in " + this);
    }
    container = c;
    for (Viewport child = firstChild; child != null; child = child.getNextSibling()) {
        child.setContainer(c);
    }
}

public void setProperty( Object aKey, Object aValue ) {
    properties.put( aKey, aValue );
}

public void removeProperty( Object aKey ) {
    properties.remove( aKey );
}

public Object getProperty( Object aKey ) {
    return properties.get( aKey );
}

public ViewportGuiParams getGuiParams() {
    return guiParams;
}

public void setGuiParams(ViewportGuiParams newParams) {
    this.guiParams = newParams;
}

//
//------------- Thread Waits ------------------
//

public boolean isStopRequested() {
    // Only a LoadThread carries a stop flag; any other calling thread gets false.
    Thread thread = Thread.currentThread();
    if (thread instanceof LoadThread) {
        return ((LoadThread) thread).isStopRequested();
    }
    return false;
}

/**
 * The load is cancelled under loadLock, but the pilot is stopped outside it.
 */
void stopLoading() {
    synchronized (loadLock) {
        cancelLoad();
    }
    Pilot p = this.pilot;
    if (p != null) {
        p.stopLoading();
    }
}

// must be in a loadLock synchronized block
private void cancelLoad() {
    // Clearing loadThread makes the old thread's finally block leave any newer thread's reference
    // alone.
    if (loadThread != null) {
        loadThread.shouldStop();
        loadThread.interrupt();
        loadThread = null;
    }
    // Dropping the session makes this viewport's own pending blocker removal a no-op, because its
    // tag no longer matches.
    if (session != null) {
        if (session.onloadParent != null) {
            session.onloadParent.removeOnloadBlocker( session.parentSessionTag, loadLock );
        }
        session = null;
    }
}

/**
 * Replaces any running load: the new session blocks itself with loadLock as token and, when the
 * parent is loading, adds the same token as a blocker of the parent's session.
 */
void queueRenderContent(ContentLoader contentLoader) {
    synchronized( loadLock ) {
        cancelLoad();
        session = new LoadSession(contentLoader);
        session.onloadParent = parent;
        session.selfSessionTag = addOnloadBlocker( loadLock );
        // addOnloadBlocker returns the current session, which must be the one just created.
        if (session.selfSessionTag != session) {
            throw new IllegalArgumentException("BAD SESSION CODE");
        }
        if( session.onloadParent != null ) {
            // If the parent has no active session the tag is null, and the later removal on the
            // parent returns early.
            session.parentSessionTag = session.onloadParent.addOnloadBlocker( loadLock );
        }
        loadThread = LoadThread.create(this);
	loadThread.loadSession = session;
        loadThread.start();
    }
}

// runs asynchronously on the LoadThread 
void runAsynchronousLoad(LoadSession session) {
    try {
        stateString = "busy";
        base.do_render_content(session.getContentLoader(), this);
    } finally {
        stateString = "ready";
        Thread thisThread = Thread.currentThread();
        synchronized( loadLock ) {
            // A newer queueRenderContent may already have installed another thread, which must not
            // be cleared.
            if( thisThread == loadThread ) {
                loadThread = null;
            }
        }
        removeOnloadBlocker( session.selfSessionTag, loadLock ); 
    }
}


//
//----------------- TREE Structure -------------------
//

public Viewport getNextSibling() {
    return nextSibling;
}

public Viewport getFirstChild() {
    return firstChild;
}

/**
 * Appends at the tail of the sibling list and gives the child this viewport's zoom; setParent
 * leaves an existing parent unchanged.
 */
public void addChild(Viewport child) {
    child.setParent(this);
    child.prevSibling = lastChild;
    child.nextSibling = null;
    if (lastChild != null) {
        lastChild.nextSibling = child;
    }
    else {
        firstChild = child;
    }
    lastChild = child;
    child.setZoom(zoom);
}

/**
 * Returns null rather than an empty enumeration when there are no children.
 */
public Enumeration getChildren() {
    return (firstChild == null) ? null : new ChildrenEnumerator(firstChild);
}

public int getChildrenCount() {
    int count = 0;
    for (Viewport child = firstChild; child != null; child = child.getNextSibling()) {
        ++count;
    }
    return count;
}

/**
 * An index past the end yields null; a negative index yields the first child.
 */
public Viewport getChildByIndex(int idx) {
    Viewport curr = firstChild;
    while (idx > 0 && curr != null) {
        --idx;
        curr = curr.getNextSibling();
    }
    return curr;
}

/**
 * Top-level viewports use their id; others build the value once and cache it. Example: the third
 * child of a top-level parent at location L gets "_2_L". Later moves or location changes do not
 * update the cache.
 */
String getHistoryId() {
    if (historyId != null) return historyId;
    Viewport p = getParent();
    if (p == null) {
        return id;
    }
    historyId = "";
    Viewport ancestor = p;
    while (ancestor != null) {
        historyId += '_' + Integer.toString(ancestor.indexOf(this));
        ancestor = ancestor.getParent();
    }
    historyId += '_' + p.getLocation();
    return historyId;
}

/**
 * Returns -1 when the argument is not a direct child.
 */
private int indexOf(Viewport what) {
    int idx = 0;
    Viewport c = firstChild;
    while (c != null && c != what) {
        c = c.getNextSibling();
        ++idx;
    }
    return (c == null ? -1 : idx);
}

public Viewport getParent() {
    return parent;
}

public Viewport getTopParent() {
    Viewport top = this;
    for (;;) {
        Viewport p = top.getParent();
        if (p == null) {
            break;
        }
        top = p;
    }
    return top;
}

/**
 * The parent can only be set once; dispose resets it to null so a new parent can be assigned.
 */
void setParent(Viewport parent) {
    if (this.parent != null) return;
    this.parent = parent;
}

public boolean isTopLevel() {
    return parent == null;
}

//
//-------------- ITERATIONS ---------------------
//

public void iterate(ViewportVisitor visitor) {
    if(visitor == null) return;
    visitor.visit(this);
    for (Viewport c = firstChild; c != null; c = c.getNextSibling()) {
        c.iterate(visitor);
    }
}

public void getViewAndAllChildren(Vector accum) {
    accum.addElement( this );
    for( Viewport c = firstChild; c != null; c = c.getNextSibling() ) {
        c.getViewAndAllChildren( accum );
    }
}

/**
 * Matches either the generated id or the name, returning the first hit in pre-order.
 */
public Viewport findViewportByName(String name) {
    if (name.equals(id) || name.equals(this.name)) {
        return this;
    }
    for (Viewport child = firstChild; child != null; child = child.getNextSibling()) {
        Viewport result = child.findViewportByName(name);
        if (result != null) {
            return result;
        }
    }
    return null;
}

/**
 * Each visited node computes and caches its history id as a side effect.
 */
Viewport findViewportByHistoryId(String id) {
    if (id.equals(getHistoryId())) {
        return this;
    }
    for (Viewport child = firstChild; child != null; child = child.getNextSibling()) {
        Viewport c = child.findViewportByHistoryId(id);
        if (c != null) {
            return c;
        }
    }
    return null;
}


public Viewport findImmediateChild(String name) {
    for(Viewport child = firstChild; child != null; child = child.getNextSibling() ) {
        if((name.equals(child.id)) || (name.equals(child.name)) ) {
            return child;
        }
    }
    return null;
}

/**
 * The value is compared by identity, not equals.
 */
public Viewport getImmediateChildWithProperty(Object key, Object value) {
    for (Viewport child = firstChild; child != null; child = child.getNextSibling()) {
        if (child.getProperty(key) == value) {
            return child;
        }
    }
    return null;
}

/**
 * "_top", "_self" and "_parent" are resolved directly, with the length switch skipping the string
 * comparisons for other names; "_parent" on a top-level viewport gives this one. Otherwise the
 * search covers this subtree, then each ancestor's subtree, and finally the StormBase.
 */
public Viewport findViewportInTreeByName(String name) {
   switch (name.length()) {
    case 4:
        if ("_top".equals(name)) {
            return getTopParent();
        }
        break;
    case 5:
        if ("_self".equals(name)) {
            return this;
        }
        break;
    case 7:
        if ("_parent".equals(name)) {
            Viewport p = getParent();
            if (p == null) {
                p = this;
            }
            return p;
        }
        break;
    }
    
    Viewport startVP = this;
    for (;;) {
        Viewport vp = startVP.findViewportByName(name);
        if (vp != null) {
            return vp;
        }
        Viewport nextVP = startVP.getParent();
        if (nextVP != null) {
            startVP = nextVP;
        }
        else {
            return base.findViewportByName(name);
        }
    }
}

public Component getPilotComponent() {
    return pilotComponent;
}

public Pilot getPilot() {
    return pilot;
}

/** Walk up this Viewport's parent chain until you find one with a pilot. If none
    are found return null
*/
public Pilot getParentChainPilot() {
    Viewport parentView = this;
    while (parentView != null) {
        Pilot pilot = parentView.getPilot();
        if (pilot != null) {
            return pilot;
        }
        parentView = parentView.getParent();
    }
    return null;
}

/**
 * The new pilot must be non-null. A component is created only for a viewport without children; it
 * is added on the event thread, and the runnable checks pilotComponent again because it may have
 * been removed in the meantime.
 */
protected void setPilot(Pilot pilot) {
    removePilot();
    this.pilot = pilot;
    this.pilot.setZoom(zoom);
    if (firstChild == null) {
        pilotComponent = this.pilot.createComponent();
        if (pilotComponent != null && container != null) {
            pilotComponent.setSize(container.getSize());
            base.runOnEventThreadLater(new Runnable() {
                public void run() {
                    if (pilotComponent != null) {
                        container.add(pilotComponent);
                        container.validate();
                    }
                }
            }, 0);
        }
    }
}

protected void scheduleValidate(final Component c) {
    base.runOnEventThreadLater(new Runnable() {
	    public void run() {
		c.validate();
	    }
	}, 0);
}


/**
 * documentId is bumped even when there is no pilot, so a pending onLoadingDone for the old
 * document is skipped.
 */
protected void removePilot() {
    increseDocumentId();
    if (pilot == null) return;
    pilot.dispose();
    if (pilotComponent != null) {
        if (container != null) {
            container.remove(pilotComponent);
        }
        pilotComponent = null;
    }
    pilot = null;
}

/**
 * Disposes the whole subtree, clears its history and window object, and detaches it from its
 * container and parent.
 */
protected void dispose() {
    removePilot();
    for (Viewport child = firstChild; child != null; child = child.getNextSibling()) {
        child.dispose();
    }
    lastChild = null;
    firstChild = null;
    base.getHistoryManager().clearHistoryForViewport(this);
    clearWindowObj();
    container = null;
    parent = null;
}

/**
 * Keeps the pilot but disposes all children, then creates a component again only if the pilot has
 * none at this point.
 */
void clearContent() {
    increseDocumentId();
    for (Viewport child = firstChild; child != null; child = child.getNextSibling()) {
        child.dispose();
    }
    lastChild = null;
    firstChild = null;

    // We suspend removing the pilotComponent until the new
    // pilotComponent is created.
    if (pilot != null && pilotComponent == null) {
        pilotComponent = pilot.createComponent();
        if( (pilotComponent != null) && (container != null) ) {
            pilotComponent.setSize(container.getSize());
            base.runOnEventThreadLater(new Runnable() {
                public void run() {
                    if (pilotComponent != null) {
                        container.add(pilotComponent);
                        container.validate();
                    }
                }
            }, 0);
        }
    }
}

public void removePilotComponent() {
    if (pilotComponent != null) {
        if (container != null) {
            container.remove(pilotComponent);
        }
        pilotComponent = null;
    }
}

/**
 * The pilot's DocPane takes precedence; without one, the component's bounds are set and validation
 * is queued, and nothing happens without a pilot.
 */
public void viewportLayout(int x, int y, int w, int h) {
    Pilot extpilot = this.pilot;
    if( extpilot != null ) {
        DocPane docPane = extpilot.getDocPane();
        if( docPane != null ) {
            docPane.revalidate(x, y, w, h);
            return;
        }
        Component f = pilotComponent;
        if( f != null ) {
            f.setBounds(x, y, w, h);
            scheduleValidate(f);
            return;
        }
    }
}

//
// Document URL
//

public String getLocation() {
    return location;
}

/**
 * A new location discards any explicit base URL, so getBaseUrl falls back to the location.
 */
public void setLocationUrl(String location) {
    this.location = location;
    this.baseUrl = null;
}

/**
 * A malformed base URL string yields null.
 */
public URL getBaseURL() {
    String baseUrl = getBaseUrl();
    if (baseUrl != null) {
        try {
            return new URL(baseUrl);
        }
        catch (MalformedURLException ex) {
        }
    }
    return null;
}

/**
 * Precedence is the explicit base URL, then location, then the parent's base URL resolved
 * recursively, else null.
 */
public String getBaseUrl() {
    String ret = baseUrl;
    if (ret == null) {
        if (location != null) {
            ret = location;
        }
        else if (parent != null) {
            ret = parent.getBaseUrl();
        }
    }
    return ret;
}

/**
 * A null argument is reported via Debug.bug and still stored.
 */
public void setBaseUrl(String location) {
    if( location == null ) {
        Debug.bug();
    }
    baseUrl = location;
}

//
//------------- Dynamic Wrapper ------------------
//
public DynamicObject getDynamicWrapper(){
    return getWindowObj();
}

/**
 * Double-checked creation under documentIdLock; a reflection failure is logged, null is returned,
 * and the next call tries again.
 */
public final DynamicObject getWindowObj() {
    DynamicObject window = windowObj;
    final Method create = Viewport.createMethod;
    if (window == null && create != null) {
        Object[] args = new Object[] { base, this };
        synchronized (documentIdLock) {
            window = windowObj;
            if (window == null) {
                try {
                    windowObj = (DynamicObject) create.invoke(null, args);
                    window = windowObj;
                }
                catch(IllegalAccessException x){
                    if (Debug.ex) {
                        Debug.ex(x);
                    }
                }
                catch(InvocationTargetException x) {
                    if (Debug.ex) {
                        Debug.ex(x.getTargetException());
                    }
                }
            }
        }
    }
    return window;
}

/**
 * Unlinks the slots but keeps the object, unlike clearWindowObj, which also drops it so the next
 * getWindowObj builds a new one.
 */
final void removeWindowVariables() {
    DynamicObject obj = windowObj;
    if (obj != null) {
        obj.unlinkAllSlots();
    }
}

final void clearWindowObj() {
    DynamicObject obj = windowObj;
    if (obj != null) {
        obj.unlinkAllSlots();
    }
    windowObj = null;
}

public Viewport getContextViewport() {
    return Scripter.contextViewportImpl();
}

/**
 * When the pilot supplies no document object, a new DocumentProxy is returned on each call.
 */
public DynamicObject getDocumentObject() {
    DynamicObject doc = null;
    Pilot extpilot = getPilot();
    if( extpilot != null ) {
	doc = extpilot.getDocumentObject();
    }
    if( doc == null ) {
	doc = new DocumentProxy( this );
    }
    return doc;
}

public boolean isFrameArrayMember() {
    return frameArrayMember;
}

public void setFrameArrayMember() {
    this.frameArrayMember = true;
}

/**
 * The returned session serves as the tag for removeOnloadBlocker; while nothing is loading it is
 * null and the token is not recorded.
 */
public final Object addOnloadBlocker( Object token ) {
    LoadSession session;
    synchronized( loadLock ) {
        session = this.session;
        if( session != null ) {
            session.onloadBlockers.put( token, Boolean.TRUE );
        }
    }
    return session;
}

/**
 * Stale tags are ignored. Example: a parent's session holds its own token and a child's token;
 * when the parent's thread finishes one remains, and when the child finishes the set is empty and
 * the parent's onLoadingDone is queued.
 */
public final void removeOnloadBlocker( Object sessionTag, Object token ) {
    LoadSession taggedSession = (LoadSession) sessionTag;
    LoadSession completedSession = null;
    synchronized( loadLock ) {
        if( session == null ) {
            return;
        }
        if( taggedSession != session ) {
            return;
        }
        session.onloadBlockers.remove( token );
        if( session.onloadBlockers.size() != 0 ) {
            return;
        }
        completedSession = session;
        session = null;
    }
    try {
        final Pilot p = pilot;
        final int currentId = getDocumentId();
        if( p != null ) {
            base.runOnEventThreadLater(new Runnable() {
                public void run() {
                    // skip the notification if another document was loaded meanwhile
                    if (currentId == getDocumentId()) {
                        p.onLoadingDone();
                    }
                }
            }, 0);
        }
    }
    finally {
        // In finally so the parent is unblocked even if scheduling the notification throws.
        if( completedSession.onloadParent != null ) {
            completedSession.onloadParent.removeOnloadBlocker( completedSession.parentSessionTag, loadLock );
        }
    }
}

/**
 * Turns ClassNotFoundException into NoClassDefFoundError, since findCreateMethod runs during
 * static initialisation.
 */
static Class loadClass(String name) {
    try {
	return Class.forName(name);
    }
    catch (ClassNotFoundException ex) {
	throw new NoClassDefFoundError(ex.getMessage());
    }
}

/**
 * Follows the live sibling links, so children added during iteration are seen; calling nextElement
 * after the end throws NullPointerException.
 */
private static final class ChildrenEnumerator implements Enumeration {
private Viewport next;

ChildrenEnumerator(Viewport start) {
    this.next = start;
}

public boolean hasMoreElements() {
   return next != null;
}

public Object nextElement() {
    Viewport val = next;
    next = next.getNextSibling();
    return val;
}

}

static Class stormBaseClass;
static Class viewportClass;
}
