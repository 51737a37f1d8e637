package ice.scripters;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.Viewport;
import ice.storm.ViewportGuiParams;
import ice.util.net.URLResolver;

import java.util.StringTokenizer;

/**
 * The script "window" object of a viewport. Viewport creates it by reflection through
 * {@link #create}. The pilot of the viewport is asked first for every value (see
 * Pilot.getDynamicValueOnWindow); the location, navigator, history, screen and frames objects are
 * made once per window.
 */
public class WindowObj extends DynamicObject {

	final StormBase storm;

	final Viewport theView;

	private LocationObj location;

	private NavigatorObj navigator;

	private HistoryObj history;

	private ScreenObj screen;

	private FramesList frames;

	//
	// Construction
	//

	WindowObj(StormBase storm, Viewport view) {
		this.storm = storm;
		this.theView = view;
	}

	/**
	 * Called by Viewport, by reflection, once per viewport.
	 */
	public static DynamicObject create(StormBase storm, Viewport view) {
		return new WindowObj(storm, view);
	}

	/**
	 * Returns the window object of the viewport, or null for no viewport.
	 */
	public static WindowObj getWindow(Viewport view) {
		return view == null ? null : (WindowObj) view.getWindowObj();
	}

	public Viewport getViewport() {
		return theView;
	}

	/**
	 * The list is made on first use. synchronized keeps two threads from making two lists.
	 */
	public synchronized FramesList getFrames() {
		if (frames == null)
			frames = new FramesList(this);
		return frames;
	}

	/**
	 * Returns the window of the parent viewport, or null for a top-level window.
	 */
	public WindowObj getParent() {
		return getWindow(theView.getParent());
	}

	/**
	 * Loads the url, resolved against the window's base URL, into the window's viewport.
	 */
	public void setLocation(String url) {
		storm.renderContent(url, null, theView);
	}

	/**
	 * Writes the arguments to the debug output (navigator.__ice_debug).
	 */
	static void script_debug(Object[] args, DynEnv env) {
		Debug.p(env.fuseArgsToString(args));
	}

	//
	// Script objects, made once per window
	//

	private synchronized LocationObj location() {
		// Each script object is made once and kept, so every read of window.location gives the
		// same object.
		if (location == null)
			location = new LocationObj(this);
		return location;
	}

	/**
	 * The navigator is built from storm and not from this window.
	 */
	private synchronized NavigatorObj navigator() {
		if (navigator == null)
			navigator = new NavigatorObj(storm);
		return navigator;
	}

	private synchronized HistoryObj history() {
		if (history == null)
			history = new HistoryObj(this);
		return history;
	}

	private synchronized ScreenObj screen() {
		if (screen == null)
			screen = new ScreenObj();
		return screen;
	}

	//
	// Dynamic methods
	//

	/**
	 * window.open(url, name, features): a named viewport that exists gets the url; otherwise a new
	 * top-level viewport is made with the features as its gui params. Returns the window of the
	 * viewport, or null when the host refuses it.
	 */
	private Object open(Object[] args, DynEnv env) {
		String url = env.toStr(args, 0);
		String name = env.toStr(args, 1);
		String features = env.toStr(args, 2);
		// An empty name counts as no name, so open(url, "") makes an unnamed window.
		if (name != null && name.length() == 0)
			name = null;
		Viewport view = null;
		// "_blank" always gets a new viewport. Any other name is looked up in the viewport tree
		// first.
		if (name != null && !"_blank".equals(name))
			view = theView.findViewportInTreeByName(name);
		if (view == null) {
			view = new Viewport(storm, name);
			// Features are used only for a new viewport; an existing viewport keeps its gui
			// params.
			if (features != null)
				view.setGuiParams(parseFeatures(features));
			// When the host refuses the viewport, open returns null and loads nothing.
			if (!storm.configureViewport(view))
				return null;
		}
		// A missing or empty url opens the window without loading. The url is resolved against
		// this window's base URL, not the base URL of the target.
		if (url != null && url.length() != 0)
			storm.renderContent(URLResolver.resolve(theView.getBaseUrl(), url), null, view);
		return view.getWindowObj();
	}

	/**
	 * "width=300,height=200" gives each key and value to ViewportGuiParams.setValue. A key without
	 * a value gets "".
	 */
	private static ViewportGuiParams parseFeatures(String features) {
		ViewportGuiParams params = new ViewportGuiParams();
		// Commas and semicolons both separate features, and empty tokens are skipped. Example:
		// "width=300;height:200" gives width "300" and height "200".
		StringTokenizer st = new StringTokenizer(features, ",;");
		while (st.hasMoreTokens()) {
			String feature = st.nextToken();
			// '=' is looked for before ':', so "a:b=c" gives key "a:b" and value "c".
			int eq = feature.indexOf('=');
			if (eq < 0)
				eq = feature.indexOf(':');
			if (eq < 0)
				params.setValue(feature.trim(), "");
			else
				params.setValue(feature.substring(0, eq).trim(), feature.substring(eq + 1).trim());
		}
		return params;
	}

	private void close() {
		storm.closeViewport(theView.getId());
	}

	//
	// DynamicObject overrides
	//

	public Object getDynamicValue(String name, DynEnv env) {
		// The pilot can override any window name, built-in ones included, by returning anything
		// other than NOT_FOUND.
		Pilot pilot = theView.getPilot();
		if (pilot != null) {
			Object value = pilot.getDynamicValueOnWindow(this, name, env);
			if (value != NOT_FOUND)
				return value;
		}
		int code = commandCode(name);
		// A method name read as a value gives a wrapped function, so window.open can be stored and
		// called later.
		if (code < 0)
			return env.wrapMethod(this, name);
		else if (code > 0)
			return getWindowProperty(code, env);
		else
			return super.getDynamicValue(name, env);
	}

	public int setDynamicValue(String name, Object value, DynEnv env) {
		int code = commandCode(name);
		// Assignments to method names are dropped and never reach the superclass, so open and
		// close cannot be replaced.
		if (code < 0)
			return SETD_IGNORE;
		else if (code > 0)
			return setWindowProperty(code, value, env);
		else
			return super.setDynamicValue(name, value, env);
	}

	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		int code = commandCode(name);
		// Method calls do not ask the pilot first; only values do.
		if (code < 0)
			return invokeMethod(code, args, env);
		else
			return super.execDynamicMethod(name, args, env);
	}

	private Object getWindowProperty(int code, DynEnv env) {
		switch (code) {
		case PROPERTY_WINDOW:
		case PROPERTY_SELF:
			return this;
		case PROPERTY_PARENT:
			WindowObj parent = getParent();
			// A top-level window is its own parent.
			return parent != null ? parent : this;
		case PROPERTY_TOP:
			return getWindow(theView.getTopParent());
		case PROPERTY_DOCUMENT:
			return theView.getDocumentObject();
		case PROPERTY_LOCATION:
			return location();
		case PROPERTY_NAVIGATOR:
			return navigator();
		case PROPERTY_HISTORY:
			return history();
		case PROPERTY_SCREEN:
			return screen();
		case PROPERTY_FRAMES:
			return getFrames();
		case PROPERTY_LENGTH:
			// length is the number of frames in the same list that window.frames returns.
			return env.wrapInt(getFrames().getLength());
		case PROPERTY_NAME:
			return env.wrapStr(theView.getName());
		}
		return null;
	}

	private int setWindowProperty(int code, Object value, DynEnv env) {
		switch (code) {
		case PROPERTY_LOCATION:
			// Setting location loads the url, while reading it gives the location object.
			setLocation(env.toStr(value));
			return SETD_OK;
		case PROPERTY_NAME:
			theView.setName(env.toStr(value));
			return SETD_OK;
		}
		// Assignments to the other properties, such as self or top, are accepted and dropped.
		return SETD_IGNORE;
	}

	private Object invokeMethod(int code, Object[] args, DynEnv env) {
		switch (code) {
		case METHOD_OPEN:
		// openDocument does the same as open.
		case METHOD_OPEN_DOCUMENT:
			return open(args, env);
		case METHOD_CLOSE:
			close();
			break;
		}
		// close and any other method code return undefined to the script.
		return env.wrapVoid();
	}

	//
	// Reflection
	//

	private static final int PROPERTY_WINDOW = 1;
	/**
	 * Only the sign of a code matters to the callers, which send positive codes to properties and
	 * negative codes to methods. The values just have to be distinct.
	 */
	private static final int PROPERTY_SELF = 2;
	private static final int PROPERTY_PARENT = 3;
	private static final int PROPERTY_TOP = 4;
	private static final int PROPERTY_DOCUMENT = 5;
	private static final int PROPERTY_LOCATION = 6;
	private static final int PROPERTY_NAVIGATOR = 7;
	private static final int PROPERTY_HISTORY = 8;
	private static final int PROPERTY_SCREEN = 9;
	private static final int PROPERTY_FRAMES = 10;
	private static final int PROPERTY_LENGTH = 11;
	private static final int PROPERTY_NAME = 12;

	private static final int METHOD_OPEN = -1;
	private static final int METHOD_CLOSE = -2;
	private static final int METHOD_OPEN_DOCUMENT = -3;

	/**
	 * Properties have codes above zero, methods below; 0 means the name is not handled here.
	 */
	private static int commandCode(String name) {
		// The switch picks a single candidate from the length and first letter, so each name needs
		// at most one string compare.
		int code = 0;
		String command = null;
		switch (name.length()) {
		case 3:
			command = "top";
			code = PROPERTY_TOP;
			break;
		case 4:
			char c = name.charAt(0);
			if (c == 's') {
				command = "self";
				code = PROPERTY_SELF;
			} else if (c == 'o') {
				command = "open";
				code = METHOD_OPEN;
			} else if (c == 'n') {
				command = "name";
				code = PROPERTY_NAME;
			}
			break;
		case 5:
			command = "close";
			code = METHOD_CLOSE;
			break;
		case 6:
			c = name.charAt(0);
			if (c == 'w') {
				command = "window";
				code = PROPERTY_WINDOW;
			} else if (c == 'p') {
				command = "parent";
				code = PROPERTY_PARENT;
			} else if (c == 's') {
				command = "screen";
				code = PROPERTY_SCREEN;
			} else if (c == 'f') {
				command = "frames";
				code = PROPERTY_FRAMES;
			} else if (c == 'l') {
				command = "length";
				code = PROPERTY_LENGTH;
			}
			break;
		case 7:
			command = "history";
			code = PROPERTY_HISTORY;
			break;
		case 8:
			c = name.charAt(0);
			if (c == 'd') {
				command = "document";
				code = PROPERTY_DOCUMENT;
			} else if (c == 'l') {
				command = "location";
				code = PROPERTY_LOCATION;
			}
			break;
		case 9:
			command = "navigator";
			code = PROPERTY_NAVIGATOR;
			break;
		case 12:
			command = "openDocument";
			code = METHOD_OPEN_DOCUMENT;
			break;
		}
		// The == test is a shortcut for an interned name; equals decides the other cases. Example:
		// "tip" has length 3, fails against "top" and gives 0.
		if (command != null && (command == name || command.equals(name)))
			return code;
		else
			return 0;
	}

}
