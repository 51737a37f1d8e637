/*
 * Thread carrying its own HashArray of values, which ThreadVar uses instead of its shared map.
 */
package ice.util.alg;

import ice.util.Defs;

public class IThread extends Thread {
	final HashArray locals = new HashArray(Defs.NO_SYNCHRONIZATION);
	public IThread() { }
	public IThread(Runnable target) { super(target); }
	public IThread(String name) { super(name); }
	public IThread(Runnable target, String name) { super(target, name); }
}
