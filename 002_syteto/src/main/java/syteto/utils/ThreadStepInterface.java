package syteto.utils;

/**
 * A thread of a load test that tells which step of a URL call it is executing.
 */
public interface ThreadStepInterface {

	/**
	 * The thread is not executing a URL call.
	 */
	public static final int THREAD_NO_STEP = -1;

	/**
	 * Get the current execution step, or THREAD_NO_STEP.
	 */
	public int getExecutionStep();
}
