package syteto.utils;

/**
 * A URL of an imported URL list: the request to send and what the response is expected to be.
 * Values that the list does not give are -1 or null.
 */
public class URLImportReaderURLItem extends URLImportReaderItem
{
	/**
	 * The only constructor sets every field, so these initial values are never what a getter
	 * returns.
	 */
	private String httpMethod = "GET";
	private String protocol = null;
	private String host = null;
	private int port = -1;
	private String path = "/";
	private String[] requestHeaderFields = new String[0];
	private byte[] requestContent = null;
	private long timeStamp = 0;

	private int httpStatusCode = -1;
	private String responseContentType = null;
	private int responseContentSize = -1;
	private int responseContentSizeDeviation = 5;
	private String responseContentTestString = null;

	/**
	 * Package-private, so items come from URLImportReader. The arrays are stored as given, not
	 * copied.
	 */
	URLImportReaderURLItem(String httpMethod, String protocol, String host, int port, String path,
			String[] requestHeaderFields, byte[] requestContent, long timeStamp,
			int httpStatusCode, String responseContentType, int responseContentSize,
			int responseContentSizeDeviation, String responseContentTestString)
	{
		this.httpMethod = httpMethod;
		this.protocol = protocol;
		this.host = host;
		// Always an actual port. The reader puts in 80 or 443 when the URL gives none.
		this.port = port;
		this.path = path;
		// The request line comes first, then the header fields. Host is always present, and
		// Content-Length is added when there is content.
		this.requestHeaderFields = requestHeaderFields;
		this.requestContent = requestContent;
		this.timeStamp = timeStamp;
		this.httpStatusCode = httpStatusCode;
		this.responseContentType = responseContentType;
		this.responseContentSize = responseContentSize;
		this.responseContentSizeDeviation = responseContentSizeDeviation;
		this.responseContentTestString = responseContentTestString;
	}

	public String getHttpMethod()
	{
		return httpMethod;
	}

	/**
	 * "http" or "https".
	 */
	public String getProtocol()
	{
		return protocol;
	}

	public String getHost()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	/**
	 * The path with the query, e.g. "/a/b.jsp?x=1".
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * The request header: the request line first, then the header fields.
	 */
	public String[] getRequestHeaderFields()
	{
		return requestHeaderFields;
	}

	/**
	 * The request body, or null.
	 */
	public byte[] getRequestContent()
	{
		return requestContent;
	}

	/**
	 * The time the request counts as sent (milliseconds since 1970).
	 */
	public long getTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * The expected HTTP status code, or -1.
	 */
	public int getHttpStatusCode()
	{
		return httpStatusCode;
	}

	/**
	 * The expected MIME type of the response, or null.
	 */
	public String getResponseContentType()
	{
		return responseContentType;
	}

	/**
	 * The expected size of the response content in bytes, or -1.
	 */
	public int getResponseContentSize()
	{
		return responseContentSize;
	}

	/**
	 * The allowed deviation of the content size in percent.
	 */
	public int getResponseContentSizeDeviation()
	{
		return responseContentSizeDeviation;
	}

	/**
	 * A text the response content must contain, or null.
	 */
	public String getResponseContentTestString()
	{
		return responseContentTestString;
	}
}
