package ice.pilots.applet;

import ice.debug.Debug;
import ice.pilots.html4.DAppletElement;
import ice.pilots.html4.DElement;
import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.JavaVersion;
import ice.util.MajorMinorReleaseVersionComparator;
import ice.util.MajorMinorVersionComparator;
import ice.util.alg.IThread;
import ice.util.net.URLResolver;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class AppletViewer
	implements AppletStub, AppletContext, java.applet.AudioClip
{
	// handler thread
	private Thread handlerThread;
	private final Object eventLock = new Object();
	private AppletEvent firstEvent;
	private AppletEvent lastEvent;

	// applet life cycle
	private boolean loaded;
	private boolean initialized;
	private boolean running;
	private boolean destroyed;
	private boolean aborted;

	// All params are in lower case
	private Hashtable params = new Hashtable();

	ThePilot pilot;

	private Container container;
	private Component errorComponent;
	private Applet applet;		// The actual applet

	// applet attributes
	private String appletName;
	private String targetFrame = "_self";		// default target frame for embedded applets.
	private ClassLoader classLoader = null;

	// note: archiveUrls holds the array of URLs currently used by classLoader
	private URL[] archiveUrls;

	private static final Object LOADER_LOCK = new Object();

	// base URLs
	private java.net.URL documentBase;
	private java.net.URL codeBase;

	// streams
	private Hashtable streams = new Hashtable();

	// vm version
	private static JavaVersion vmVersion = JavaVersion.getVMVersion();
	private static MajorMinorReleaseVersionComparator releaseComparator
		= new MajorMinorReleaseVersionComparator();

	private static MajorMinorVersionComparator versionComparator
		= new MajorMinorVersionComparator();

	// applet size changing
	private boolean inResize = false;

	static AppletViewer create() {
		AppletViewer ret = null;

		if (JavaVersion.isV12orGreater())
			ret = (AppletViewer)Defs.newClassInstance("ice.pilots.applet.jdk12.AppletViewer_jdk12");

		if (ret == null)
			ret = (AppletViewer)Defs.newClassInstance("ice.pilots.applet.jdk11.AppletViewer_jdk11");

		return ret;
	}

	void init(ThePilot pilot, Container panel) {
		this.pilot = pilot;
		container = panel;
	}

	Applet getAppletComponent() {
		return applet;
	}

	void loadApplet(ContentLoader loader) {
		params = loader.getParams();

		// debug
		if (Debug.all) {
			Enumeration e = params.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				Object val = params.get(key);
				Debug.p("Applet param: " + key + ", val = " + val);
			}
		}
		appletName = getClassName(params);

		// check java version for embedded applets
		if (!checkJavaVersion(params))
			return;

		documentBase = resolveDocumentBase(params, loader);
		codeBase = resolveCodeBase(params, documentBase, false);

		loadAppletClass();

		startHandler();
	}

	/** Returns the applet class name taken from the 'java_code', 'code'
	  * or 'classid' field, without a '.class' suffix and without a path.
	  */

	private String getClassName(Hashtable params) {
		// Precedence is 'java_code', then 'code', then a 'classid' containing "java:". For
		// example, "java:pkg/Foo.class" becomes "Foo".
		String clazz = null;
		if ((clazz = (String)params.get("java_code")) == null)
			if ((clazz = (String)params.get("code")) == null)
				if ((clazz = (String)params.get("classid")) != null && clazz.indexOf("java:") > -1)
					clazz = clazz.substring("java:".length());

		// Assumes one of the three fields was present; otherwise clazz is null here.
		if (clazz.endsWith(".class") || clazz.endsWith(".CLASS"))
			clazz = clazz.substring(0, clazz.lastIndexOf('.'));

		// remove the path
		int pos = clazz.lastIndexOf('/');
		// Keeps only the part after the last slash; a leading slash alone, at position 0, is left
		// in place.
		if (pos > 0)
			clazz = clazz.substring(pos + 1);

		return clazz;
	}
	
	private URL resolveCodeBase(Hashtable params, URL docUrl, boolean usePilotParameter) {
		String code_base = null;
		URL base = null;
		if (params != null) {
			if (!usePilotParameter) {
				if ((code_base = (String)params.get("java_codebase")) == null)
					code_base = (String)params.get("codebase");
			} else
				code_base = (String)params.get("jpi_codebase");

			if (code_base != null) {
				// Adds a trailing slash so the codebase is resolved as a directory; without it,
				// "classes" would resolve to the parent of classes.
				if (!code_base.endsWith("/"))
					code_base += '/';
				try {
					base = new URL(docUrl, code_base);
				} catch (MalformedURLException e) {
					base = null;
				}
			}
		}

		if (base == null) {
			// try the directory of the doc base if available
			base = docUrl;
			String file = base.getFile();
			if (!file.endsWith("/")) {
				int i = file.lastIndexOf('/');
				if (i >= 0) {
					file = file.substring(0, i + 1);
					try {
						base = new URL(base, file);
					} catch (MalformedURLException e) {
						if (Debug.ex) Debug.ex(e);
					}
				}
			}
		}

		return base;
	}

	private URL resolveDocumentBase(Hashtable params, ContentLoader loader) {
		URL docBase = null;
		if (params != null) {
			String docbase = (String)params.get("docbase");
			if (docbase != null)
			try {
				docBase = new URL(docbase);
			} catch (Exception e) {}
		}

		if (docBase == null)
			docBase = loader.getURL();

		return docBase;
	}

	////////////////////////////////////////////////////////////////
	//  Applet life cycle
	////////////////////////////////////////////////////////////////

	/**
	 * Posts the init event; the handler then also starts the applet.
	 */
	void doStart() {
		postEvent (2);
	}

	/**
	 * This method stops, destroys and disposes the applet.
	 */
	void doStop() {
		// Events are handled in order on the handler thread: stop, then destroy, then dispose.
		// Dispose ends the handler loop, so any events posted after it are never handled.
		postEvent (4);
		postEvent (5);
		postEvent (0);
	}

	private void startHandler() {
		if (initialized) return;

		// The onload blocker holds back the page's onload until the applet is initialized or
		// disposed. When loading already aborted, no blocker is added and the tag is null.
		final Object tag =(aborted) ? null 
			: pilot.getPilotViewport().addOnloadBlocker(this);

		handlerThread = new IThread(new Runnable() {
			public void run() { 
				run_handler(tag);
			}

		},  this.appletName + "-handler");
		handlerThread.start();
	}
	
	private void postEvent(int id) {
		enqueue(new AppletEvent(id));
	}

	/**
	 * Appends to a singly linked FIFO guarded by eventLock. firstEvent and lastEvent are both null
	 * exactly when the queue is empty.
	 */
	private void enqueue(AppletEvent ev) {
		synchronized (eventLock) {
			if (lastEvent != null)
				lastEvent.next = ev;
			else
				firstEvent = ev;
			lastEvent = ev;
			eventLock.notify();
		}
	}

	private AppletEvent nextEvent() throws InterruptedException {
		synchronized (eventLock) {
			// Waits in 100 ms slices so that setting aborted, which does not notify, still wakes
			// the handler within about a tenth of a second.
			while ((lastEvent == null) && !aborted)
				eventLock.wait(100);

			// are we running in aborted mode?
			if (aborted) return null;

			AppletEvent ev = firstEvent;
			firstEvent = ev.next;
			// Keeps the invariant that an empty queue has lastEvent null, which nextEvent relies
			// on when it waits.
			if (firstEvent == null)
				lastEvent = null;
			return ev;
		}
	}

	void run_handler(Object tag) {
		for (;;) {
			AppletEvent event;
			try {
				event = nextEvent();
				if (event == null || aborted)
					return;
			} catch (InterruptedException e) {
				return;
			}
			try {
				switch (event.id) {
					// No break here: after init the event falls through to start, so one init
					// event both initializes and starts the applet. If init returned early (not
					// loaded), start still runs and reports "not initialized".
					case 2:		// init, then start
						initApplet(tag);

					case 3:		// start
						startApplet();
						break;
						
					case 4:		// stop
						stopApplet();
						break;
					
					case 5:		// destroy
						destroyApplet();
						break;

					case 0:		// dispose
						disposeApplet(tag);
						return;

					case 9:		// loading completed
                        showStatus("Applet <" + appletName +"> Loading Completed");
						break;
					
					case 10:
						// open the url in the target frame.
						renderDocument(event);
						break;
					
					case 6:		// quit handler
						return;
				}
			} catch (Exception e) {
				if (Debug.ex) Debug.ex(e);
			} catch (Throwable t) {
				if (Debug.ex) Debug.ex(t);
			}
		}
	}

	/*
	 * @return a well formed target
	 */
	private final String resolveTarget(String target) {
		// "_self" maps to the id of the parent viewport of this pilot, and "_parent" one level
		// higher when it exists. Other names pass through unchanged.
		if (target == null) target = "_self";

		Viewport vp, vc = pilot.getPilotViewport();
		if ((vc == null) || ((vp = vc.getParent()) == null))
			return target;

		if (target.equals("_self"))
			return vp.getId();
		else if (target.equals("_parent")) {
			if (vp.getParent() != null)
				vp = vp.getParent();
			return vp.getId();
		} else
			return target;
	}

	private void stopApplet() {
		if (!running) {
			showStatus("Stop: applet <"+ appletName + "> not running.");
			return;
		}

		// stop
		applet.setVisible(false);
		applet.stop();
		running = false;
		showStatus("Stop: applet <" + appletName + "> stopped.");
	}

	private void initApplet(Object tag) {
		if (initialized)
			return;

		if (!loaded) {
			showStatus("Init: <" + appletName + "> not loaded.");
			return;
		}
		// The container stays hidden between init and start, so the applet only appears after
		// start validates and shows it.
		container.setVisible(false);
		container.add (applet, "Center");
		container.validate();

		applet.init();
		// Releases the page's onload once the applet has initialized.
		pilot.getPilotViewport().removeOnloadBlocker(tag, this);
		initialized = true;

		showStatus("Init: applet <" + appletName + "> initialized");
	}

	private void startApplet() {
		if (!initialized) {
			showStatus("Start: applet <" + appletName + "> not initialized.");
			return;
		}

		if (running)
			return;

		applet.start();
		container.validate();
		container.setVisible(true);
		running = true;
		showStatus ("Start: Applet <" + appletName + "> started.");
	}

	private void destroyApplet() {
		// Destroy needs only initialization, so an applet that is initialized but already stopped
		// can still be destroyed.
		if (!initialized) {
			showStatus("Destroy: <" + appletName + "> not stopped.");
			return;
		}
		
		applet.setVisible(false);
		applet.destroy();
		running = false;
		destroyed = true;
		showStatus ("Destroy: Applet <" + appletName + "> destroyed.");
	}

	private void disposeApplet(Object tag) {
		if (!destroyed) {
			showStatus("Dispose: <" + appletName + "> not destroyed.");
			return;
		}
		
		loaded = false;
		running = false;

		// Setting aborted stops the handler's queue, and no further events are handled.
		aborted = true;
		pilot.getPilotViewport().removeOnloadBlocker(tag, this);

		showStatus ("Dispose: Applet <" + appletName + "> disposed.");
	}
	
	private void renderDocument (AppletEvent event) {
		String target = resolveTarget(event.targetFrame);
		pilot.renderContent(event.url.toString(), null, target);
	}

	/*
	 * Return true if the version matches.
	 * Only checked when the classid contains "clsid"; the required
	 * version is read from the 'java_type' or 'type' field,
	 * typically "application/java;version=1.1".
	 */
	private boolean checkJavaVersion(Hashtable params) {
		// The version check only applies to object tags whose classid contains "clsid"; all others
		// pass.
		String classid = (String)params.get("classid");
		if (classid == null || (classid.indexOf("clsid") == -1))
			return true;

		boolean retval = true;
		String type = (String)params.get("java_type");
		if (type == null)
			type = (String)params.get("type");

		if (type != null) {
			String VERSION = "version=";
			int idx;
			if ((idx = type.indexOf(VERSION)) > -1) {
 				String requiredVersion = type.substring(idx+VERSION.length());
 				JavaVersion requiredJavaVersion = null;
 				try {
					requiredJavaVersion = JavaVersion.getVersion(requiredVersion);
				} catch (NumberFormatException e) {
					showError("Init: <" + appletName + "> Error parsing Applet version string: " + requiredVersion);
					aborted = true;
					return false;
				}
				String msg = "";
				// A "jpi-version" type demands an exact match on major, minor and release. A plain
				// version only needs the VM to be at least that major and minor version.
				if (type.indexOf("jpi-version") > -1) {
					int cmp = releaseComparator.compare(vmVersion, requiredJavaVersion);
					retval = (cmp == 0);
					if (!retval)
						msg = "Init: <" + appletName + "> Static version requirement: "
							+ requiredJavaVersion + " not met by VM version: " + vmVersion;

				} else {
					int cmp = versionComparator.compare(vmVersion, requiredJavaVersion);
					retval = (cmp >= 0);
					if (!retval)
						msg = "Init: <" + appletName + "> Dynamic version requirement: "
							+ requiredJavaVersion + " not met by VM version: " + vmVersion;
				}

				if (!retval) {
					// The system property ice.pilots.applet.loadAllApplets set to true lets
					// applets load despite a failed version requirement.
					boolean overrideLoadAll = Defs.booleanProperty("ice.pilots.applet.loadAllApplets", false);
					if (!overrideLoadAll) {
						showError(msg);
						aborted = true;
					} else
						retval = true;
				}

			} else {
				String msg = "Init: <" + appletName + "> " 
					+ "'type' or 'Java_type' field unsupported value";
				showError(msg);
				retval = false;
			}

		}
		return retval;
	}

	private void loadAppletClass()
	{
		// Loading happens once; later calls do nothing after a successful load.
		if (loaded)
			return;

		int attempt = 0;
		aborted = false;
		destroyed = false;

		while (attempt < 3) {
			// read the initial list of jar files
			String java_archive = null;
			if (params != null) {
				java_archive = (String)params.get("java_archive");
				if (java_archive == null)
					java_archive = (String)params.get("archive");
			}

			// get the initial archive urls
			setupClassLoader(getCodeBase(), java_archive);			

			// there is no name on an applet
			if (appletName == null) {
				aborted = true;
			}

			// make sure we remove any suffix
			else if (appletName.endsWith(".class"))
				appletName = appletName.substring(0, appletName.length() - 6).replace('/', '.');
			else if (appletName.endsWith(".java"))
				appletName = appletName.substring(0, appletName.length() - 5).replace('/', '.');
			else
				appletName = appletName.substring(0, appletName.length()).replace('/', '.');

			try {
				Class c = classLoader.loadClass(appletName);
				applet = (Applet)c.newInstance();	
				
				// attach it to the data holder.
				attachToElement();

				// The loading can be interrupted
				if (Thread.interrupted()) {
					this.aborted = true;
					applet = null;
					showStatus("load: loading thread interrupted. Applet: <" + appletName + ">");
					return;
				} else
					break;	// exit loop.

			} catch (ClassNotFoundException e) {
				// The class could not be found... let's try odd things...
				if (++attempt < 3) {
					// retry strategy
					if (attempt == 1)
						codeBase = documentBase;
					else if (attempt == 2)
						codeBase = resolveCodeBase(params, documentBase, true);

					String file = codeBase.getFile();
					if (!file.endsWith("/")) {
						int i = file.lastIndexOf('/');
						if (i >= 0) {
							file = file.substring(0, i + 1);
							try {
								codeBase = new URL(codeBase, file);
							} catch (Exception ex) {
								if (Debug.ex) Debug.ex(ex);
							}
						}
					}
					// reset the classloader
					classLoader = null;

				} else {
					aborted = true;
					showError("load: class <" + appletName + "> not found: " + e.getMessage());
					return;
				}
			} catch (Exception e) {
				if (Debug.ex) Debug.ex(e);
				aborted = true;
				showStatus("load: error loading <" + appletName + ">" + e.getMessage());
				return;
			} catch (ThreadDeath t) {
				if (Debug.ex) Debug.ex(t);
				aborted = true;
				showStatus("load: Applet <" + appletName + "> Thread killed");
				return;
			} catch (Throwable t) {
				if (Debug.ex) Debug.ex(t);
				aborted = true;
				showStatus("load: Applet <" + appletName + "> " + t.getMessage());
				return;
			} finally {
				// Runs after every pass of the loop, including failed ones and retries, so a load
				// that takes three attempts posts the "loading completed" event three times.
				postEvent(9);
			}
		}
		// Reached only after a successful break from the loop, so applet is non-null here.
		this.applet.setStub(this);
		this.loaded = true;
	}

	private void attachToElement() {
		DElement holder = DElement.getEmbeddedViewHolder(pilot.getPilotViewport());
		if (holder instanceof DAppletElement) {
		
			((DAppletElement)holder).setApplet(applet);
			
		}
	}

	/**
	 * The archive list is split on whitespace and commas and each entry is resolved against base.
	 * Entries that fail to resolve are skipped. The base itself is always the last URL. For
	 * example, "a.jar, b.jar" gives [base/a.jar, base/b.jar, base].
	 */
	private void setupClassLoader(URL base, String archiveList) {
		URL[] urls = null;
		if (archiveList != null) {
			Vector v = new Vector();   
			StringTokenizer st = new StringTokenizer(archiveList, " \t\n\r,");
			while (st.hasMoreTokens()) {
				String item = st.nextToken();
				URL url = URLResolver.newURL(base, item);
				if (url != null)
					v.addElement(url);
			}
			urls = new URL[v.size() + 1];
			v.copyInto(urls);		
		}
		// append the base as the last element
		if (urls == null)
			urls = new URL[1];
		urls[urls.length - 1] = base;

		// check if we can reuse existing class loader
		Vector allPilots = new Vector();
		pilot.getAllPilotInstances(allPilots);
		ClassLoader that_loader = null;
		URL[] that_urls = null;
		Hashtable that_streams = null;
		Viewport that_vp = null;
		int n = allPilots.size() - 1;
		// Shares one class loader among applets whose URL lists are equal in the same order, so
		// their classes and static state, and also the streams table, are shared. Only other
		// pilots are compared.
		while (n >= 0) {
			ThePilot pl = (ThePilot)allPilots.elementAt(n--);
			if (pl != pilot) { // don't compare to ourself
				AppletViewer av = pl.viewer;
				if (av != null) {
					// archiveUrls, classLoader and streams of another viewer are read under
					// LOADER_LOCK so that the three values are seen together.
					synchronized (LOADER_LOCK) {
						URL[] current_urls = av.archiveUrls;
						if (current_urls != null) {
							if (sameUrls(urls, current_urls)) {
								that_loader = av.classLoader;
								that_urls = current_urls;
								that_streams = av.streams;
								that_vp = pl.getPilotViewport();
								break; // done
							}
						}
					}
				}
			}
		}

		if (that_loader != null) {
			// reuse existing class loader
			synchronized (LOADER_LOCK) {
				classLoader = that_loader;
				archiveUrls = that_urls;
				streams = that_streams;
			}
			if (Debug.trace && Debug.trace)
				Debug.trace("Reusing " + that_loader + " from " + that_vp);

		} else {
			// create new class loader
			ClassLoader loader = pilot.getStorm().getURLClassLoaderFactory()
				.createURLClassLoader(urls);		

			synchronized (LOADER_LOCK) {
				classLoader = loader;
				archiveUrls = urls;
			}
			if (Debug.trace) {
				StringBuffer str = new StringBuffer();
				str.append("New loader: ");
				str.append(loader);
				for (int i = 0; i != urls.length; ++i) {
					str.append('\n');
					str.append("\turls[");
					str.append(i);
					str.append("]=");
					str.append(urls[i]);
				}
				Debug.trace(str.toString());
			}
		}
	}

	/*
	 * True if both arrays hold equal URLs in the same order.
	 */
	private static boolean sameUrls(URL[] urls, URL[] other) {
		if (urls.length != other.length)
			return false;
		for (int i = urls.length - 1; i >= 0; i--) {
			if (!urls[i].equals(other[i]))
				return false;
		}
		return true;
	}

	/**
	 * The param name can not be null
	 */
	void addParam (String p, String v) {
		// Parameters are frozen once the applet is initialized. Keys are trimmed and lower-cased
		// to match getParameter.
		if (initialized) return;
		params.put (p.trim().toLowerCase(), v);
	}

	private void showError(String err) {
		showStatus(err);
		errorComponent = new ErrorComponent(err);
		container.add(errorComponent, "Center");
	}

	void setTargetFrame(String target) {
		this.targetFrame = target;
	}

	////////////////////////////////////////////////////////////////
	//  AppletStub Methods
	////////////////////////////////////////////////////////////////

	/**
	 * Returns true while the applet is running.
	 */
	public boolean isActive() {
		return running;
	}
	
	/**
	 * Get the document base URL
	 */
	public java.net.URL getDocumentBase() {
		return this.documentBase;
	}
	
	/**
	 * Get the code base URL
	 */
	public java.net.URL getCodeBase() {
		return this.codeBase;
	}
	
	/**
	 * Get a named parameter, returns null if not found.
	 */
	public String getParameter(String name) {
		// The lookup is case-insensitive because keys are stored in lower case. Values that are
		// not strings read as null.
		Object val = params.get(name.toLowerCase());
		return (val instanceof String) ? (String)val : null;
	}
	
	/**
	 * Indicate that the applet requests that it be resized
	 * to the given dimensions.
	 */
	public void appletResize(int width, int height) {
		if (inResize)
			return;
	}
	
	/**
	 * Return the applet's context.
	 */
	public AppletContext getAppletContext() {
		return this;
	}
	
	/**
	 * Internal call to create an audio clip
	 */
	public java.applet.AudioClip getAudioClip(URL URL) {
		AudioClipCallback cb = ThePilot.getAudioClipCallback();
		if (cb != null)
			return cb.getAudioClip(URL);
		AudioClip clip = null;

		// Attempt to create an instance of sun.applet.AppletAudioClip
		// which has a constructor that takes in a java.net.URL
		try {
			Class c = Class.forName("sun.applet.AppletAudioClip");
			Constructor ctor = c.getConstructor(
				new Class[] { Class.forName("java.net.URL") });

			Object o = ctor.newInstance(new Object[] { URL });
			if (o instanceof AudioClip)
				clip = (AudioClip)o;
		} catch (Exception e) {
			if (Debug.ex) Debug.ex(e);
		}
		// When no real clip can be made, this viewer serves as a silent AudioClip whose methods do
		// nothing.
		return (clip != null) ? clip : this;
	}
	
	/**
	 * Internal call to create an image
	 */
	public java.awt.Image getImage(URL URL) {
		Image image = null;
		// Images are only fetched once a class loader is set up; before that, this returns null.
		if (classLoader != null)
			image = Toolkit.getDefaultToolkit().getImage(URL);
		return image;
	}
	
	/**
	 * Get the applet given by the name
	 */
	public Applet getApplet(String name) {
		if (name == null)
			return getAppletComponent();

		// find a viewport with a ThePilot instance which has the
		// applet parameter name
		Viewport vp = pilot.getPilotViewport();

		// get the parent viewport, and enumerate
		for (Enumeration en = vp.getParent().getChildren(); en.hasMoreElements();) {
			Viewport v = (Viewport)en.nextElement();
			Pilot p = v.getPilot();
			if (p != null && p instanceof ThePilot) {
				ThePilot tp = (ThePilot)p;

				// see if the viewport has a name matching 'name'
				String vpname = (String)tp.getViewportProperty("name");
				if (vpname != null && vpname.equals(name))
					return tp.getApplet();
			}
		}
		return null;
	}
	
	/**
	 * Get an enumeration of the applets
	 */
	public Enumeration getApplets() {
		Vector v = new Vector();

		Viewport vp = pilot.getPilotViewport();
		for (Enumeration en = vp.getParent().getChildren(); en.hasMoreElements();){
			Viewport childView = (Viewport)en.nextElement();
			Pilot childPilot = childView.getPilot();
			if ((childPilot == null) || !(childPilot instanceof ThePilot))
				continue;

			ThePilot tp = (ThePilot)childPilot;
			Applet a = tp.getApplet();
			if (a != null)
				v.addElement(a);
		}
		return v.elements();
	}
	
	/**
	 * Show the document given by the url. Renders it in the
	 * 'targetFrame' target frame.
	 */
	public void showDocument(URL url)
	{
		showDocument(url, targetFrame);
	}
	
	/**
	 * Show the document given by the url
	 */
	public void showDocument(URL url, String target)
	{
		enqueue (new AppletEvent (10,
			url, target));
	}
	
	/**
	 * Show a status message in the browser
	 */
	public void showStatus(String status) {
		pilot.firePropertyChange ("statusLine", null, status);
		if (Debug.trace)
			Debug.trace(status);
	}
	
	/**
	 *  Get a named stream, returns null if not found.
	 */
	public InputStream getStream(String name) {
		return (InputStream)streams.get(name);
	}
	
	/**
	 * Set a named stream
	 */
	public void setStream(String name, java.io.InputStream stream)
		throws java.io.IOException
	{
		byte[] content = new byte[4097];
		int offs = 0;
		int read;

		// Reads into a buffer one byte longer than the allowed content, so a stream of exactly
		// 4096 bytes fits, but filling all 4097 slots means the stream is larger and is rejected
		// with an IOException. For example, a 5000 byte stream fails once offs reaches 4097.
		while ((read = stream.read(content, offs, content.length - offs)) != -1) {
			offs += read;
			if (offs == content.length)
				throw new IOException();
		}
		// The stored stream holds only the bytes actually read, so getStream returns a fresh
		// ByteArrayInputStream over exactly offs bytes, and an empty input stores an empty stream.
		byte[] copy = new byte[offs];
		System.arraycopy(content, 0, copy, 0, offs);
		streams.put(name, new ByteArrayInputStream(copy));
	}
	
	/**
	 * Internal access to streams
	 */
	protected final Hashtable getStreams() {
		return this.streams;
	}

	////////////////////////////////////////////////////////////////
	//  AudioClip Methods
	////////////////////////////////////////////////////////////////

	public void loop() {}
	public void play() {}
	public void stop() {}
}
