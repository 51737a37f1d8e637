/*
 * Per-thread variable with a push and restore protocol: push sets the current thread's value and
 * returns the old one, which restore puts back. IThread threads keep values in their own locals
 * map keyed by this ThreadVar, while other threads share a per-instance HashArray keyed by the
 * Thread. create delegates to an implementation loaded once at class initialization, or falls back
 * to this class when none loads.
 */
package ice.util.alg;

import ice.debug.Debug;
import ice.util.Defs;

public class ThreadVar {
	private static final ThreadVar impl = loadImpl();
	private HashArray map;
	protected ThreadVar() { }
	private static ThreadVar loadImpl() {
		String impl_class = null;
		ThreadVar impl = null;
		impl_class = Defs.sysProperty("ice.util.alg.ThreadVar");
		// A class named by the system property takes precedence; if it yields null the built-in
		// class name is tried, and if that also yields null impl stays null.
		if (impl_class != null) impl = (ThreadVar)Defs.newClassInstance(impl_class);
		if (impl == null) {
			impl_class = "ice.util.alg.jdk12.ThreadVar_jdk12";
			impl = (ThreadVar)Defs.newClassInstance(impl_class);
		}
		if (Debug.trace) Debug.trace(impl != null ? impl_class : "JDK 1.1 compatible");
		return impl;
	}
	public static ThreadVar create() {
		ThreadVar tvar;
		if (impl != null)
			tvar = impl.newInstance();
		else {
			tvar = new ThreadVar();
			tvar.map = new HashArray();
		}
		return tvar;
	}
	public Object get() {
		Object value;
		Thread this_thread = Thread.currentThread();
		if (this_thread instanceof IThread)
			value = ((IThread)this_thread).locals.get(this);
		else
			value = map.get(Thread.currentThread());
		return value;
	}
	public Object push(Object value) {
		Object old_value;
		Thread this_thread = Thread.currentThread();
		if (this_thread instanceof IThread)
			old_value = ((IThread)this_thread).locals.put(this, value);
		else {
			// A null value removes the thread's key, so no entry for this thread remains in the
			// shared map.
			if (value == null)
				old_value = map.remove(Thread.currentThread());
			else
				old_value = map.put(Thread.currentThread(), value);
		}
		return old_value;
	}
	public void restore(Object old_value) {
		Thread this_thread = Thread.currentThread();
		if (this_thread instanceof IThread)
			((IThread)this_thread).locals.put(this, old_value);
		else {
			if (old_value == null)
				map.remove(Thread.currentThread());
			else
				map.put(Thread.currentThread(), old_value);
		}
	}
	/**
	 * The base class yields null; create calls this only on the loaded implementation.
	 */
	protected ThreadVar newInstance() { return null; }
}
