package syteto.utils;

/**
 * A target for log lines, such as LogVector.
 */
public interface LogVectorInterface {

	/**
	 * Add a single line to log.
	 */
	public void log(String line);
}
