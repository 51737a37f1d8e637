package syteto.generator;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Splits a CGI parameter string (an URL query string or an x-www-form-urlencoded content) into
 * its parameters. Names and values are kept as they are, still URL encoded, so that
 * name + equal + value gives back the recorded parameter. The three vectors have the same size.
 */
public class HttpCgiParamHandler
{
	private Vector paramNameVector = new Vector();
	private Vector paramEqualVector = new Vector();
	private Vector paramValueVector = new Vector();

	/**
	 * @param params  parameter string without the leading '?', e.g. "a=1&b=&c"
	 */
	public HttpCgiParamHandler(String params)
	{
		// A null string leaves all three vectors empty.
		if (params == null)
			return;

		// Empty parts ("a=1&&b=2") hold no parameter and are skipped.
		StringTokenizer tk = new StringTokenizer(params, "&");
		// No URL decoding is done, so "a%3Db=1" keeps the name "a%3Db".
		while (tk.hasMoreTokens())
		{
			String param = tk.nextToken();
			int pos = param.indexOf('=');
			if (pos == -1)
			{
				// a parameter without '=' has no value: "c" gives name "c", equal "" and value ""
				paramNameVector.addElement(param);
				paramEqualVector.addElement("");
				paramValueVector.addElement("");
			}
			else
			{
				// only the first '=' separates, later ones belong to the value
				paramNameVector.addElement(param.substring(0, pos));
				paramEqualVector.addElement("=");
				paramValueVector.addElement(param.substring(pos + 1));
			}
		}
	}

	/**
	 * @return the parameter names (Strings)
	 */
	public Vector getParamNameVector()
	{
		// The getters return the internal vectors themselves, not copies.
		return paramNameVector;
	}

	/**
	 * @return per parameter "=" or "" if the parameter has no '='
	 */
	public Vector getParamEqualVector()
	{
		return paramEqualVector;
	}

	/**
	 * @return the parameter values (Strings)
	 */
	public Vector getParamValueVector()
	{
		return paramValueVector;
	}
}
