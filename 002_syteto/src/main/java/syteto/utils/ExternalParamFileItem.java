package syteto.utils;

/**
 * One parameter of an ExternalParamFile, written as a line "name=value".
 */
public class ExternalParamFileItem {

	private String internalParamName = null;
	private String paramValue = null;

	/**
	 * @param line a line "name=value" of the parameter file (the value may contain '=').
	 */
	public ExternalParamFileItem(String line) {
		// Split at the first '=': "a=b=c" gives the name "a" and the value "b=c".
		int pos = line.indexOf('=');
		if (pos == -1) {
			throw new RuntimeException("invalid line in external parameter file: '" + line + "'");
		}
		this.internalParamName = line.substring(0, pos).trim();
		// Only the name is trimmed, so spaces in the value are kept.
		this.paramValue = line.substring(pos + 1);
	}

	public ExternalParamFileItem(String internalParamName, String paramValue) {
		this.internalParamName = internalParamName;
		this.paramValue = paramValue;
	}

	public String getInternalParamName() {
		return internalParamName;
	}

	public String getParamValue() {
		return paramValue;
	}

	/**
	 * @return the line for the parameter file.
	 */
	public String toString() {
		// The trimmed name is written back, so the line " a =b" returns as "a=b".
		return internalParamName + "=" + paramValue;
	}
}
