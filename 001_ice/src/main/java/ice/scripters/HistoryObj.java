/*
 * Exposes one window's history to scripts. Length and indexed items come from the history
 * manager's back entries for the window's view id, and each item is an entry URL. back, forward
 * and go move through history by an offset. commandCode gives these three names negative codes,
 * which are wrapped on read, ignored on write and dispatched on call. Any other name gets 0 and
 * falls through to DynamicList.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.HistoryEntry;
import ice.storm.HistoryManager;

class HistoryObj extends DynamicList {

	private final WindowObj window;

	//
	// Construction
	//

	HistoryObj(WindowObj w) {
		window = w;
	}

	//
	// DynamicList overrides
	//

	public int getLength() {
		HistoryEntry[] e = window.storm.getHistoryManager().getBackEntries(window.theView.getId());
		if (e != null)
			return e.length;
		else
			return 0;
	}

	protected Object script_item(int i, DynEnv env) {
		// The entries are fetched afresh on every call, so indexes follow the current history.
		HistoryEntry[] e = window.storm.getHistoryManager().getBackEntries(window.theView.getId());
		String res = null;
		// A missing entry array or an index outside 0..length-1 yields null.
		if (e != null && (0 <= i && i < e.length))
			res = e[i].getURL();
		return res;
	}

	protected Object script_namedItem(String name, DynEnv env) {
		// Named lookup is not supported and always returns null.
		return null;
	}

	//
	// Dynamic methods
	//

	private void navigate(int inc) {
		HistoryManager hm = window.storm.getHistoryManager();
		String id = window.theView.getId();
		// A positive offset goes forward by that many steps and a negative one goes back by its
		// magnitude. For example, go(-2) calls goBack(id, 2), while 0 does nothing.
		if (inc > 0)
			hm.goForward(id, inc);
		else if (inc < 0)
			hm.goBack(id, -inc);
	}

	private void back(Object[] args, DynEnv env) {
		navigate(-1);
	}

	private void forward(Object[] args, DynEnv env) {
		navigate(+1);
	}

	private void go(Object[] args, DynEnv env) {
		// The offset is the first script argument, converted by env.toInt.
		int offset = env.toInt(args, 0);
		navigate(offset);
	}

	/**
	 * Default override.
	 */
	public Object getDynamicValue(String name, DynEnv env) {
		int code = commandCode(name);
		if (code < PROPERTY_MAX)
			return env.wrapMethod(this, name);
		else if (code > PROPERTY)
			return getHistoryProperty(code);
		else
			return super.getDynamicValue(name, env);
	}

	/**
	 * Default override.
	 */
	public int setDynamicValue(String name, Object value, DynEnv env) {
		int code = commandCode(name);
		if (code < PROPERTY_MAX)
			return SETD_IGNORE;
		else if (code > PROPERTY)
			return setHistoryProperty(code, value, env);
		else
			return super.setDynamicValue(name, value, env);
	}

	/**
	 * Default override.
	 */
	public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
		int code = commandCode(name);
		if (code < PROPERTY_MAX)
			return invokeMethod(code, args, env);
		else
			return super.execDynamicMethod(name, args, env);
	}

	private Object getHistoryProperty(int field) {
		return null;
	}

	private int setHistoryProperty(int field, Object value, DynEnv env) {
		return SETD_IGNORE;
	}

	private Object invokeMethod(int field, Object[] arguments, DynEnv env) {
		switch (field) {
		case METHOD_BACK:
			back(arguments, env);
			break;
		case METHOD_FORWARD:
			forward(arguments, env);
			break;
		case METHOD_GO:
			go(arguments, env);
			break;
		}
		// Every method returns the wrapped void value, whatever was called.
		return env.wrapVoid();
	}

	//
	// Reflection
	//

	private static final int PROPERTY_MAX = 0;

	private static final int PROPERTY = 0;

	private static final int METHOD_MAX = HistoryObj.PROPERTY_MAX;

	/**
	 * These codes are -1, -2 and -3, all below PROPERTY_MAX (0), so the dispatchers treat them as
	 * methods.
	 */
	private static final int METHOD_BACK   = METHOD_MAX - 1;
	private static final int METHOD_FORWARD = METHOD_MAX - 2;
	private static final int METHOD_GO     = METHOD_MAX - 3;

	private static int commandCode(String name) {
		int code = 0;
		String command = null;
		int len = name.length();
		// The length picks the one candidate name, and a full comparison then confirms it. For
		// example, "gx" has length 2 but fails equals and returns 0. The identity check skips
		// equals when the same string instance is passed.
		if (len == 2) {
			code = METHOD_GO;
			command = "go";
		} else if (len == 4) {
			code = METHOD_BACK;
			command = "back";
		} else if (len == 7) {
			code = METHOD_FORWARD;
			command = "forward";
		}
		if (command != null && (command == name || command.equals(name)))
			return code;
		else
			return 0;
	}

}
