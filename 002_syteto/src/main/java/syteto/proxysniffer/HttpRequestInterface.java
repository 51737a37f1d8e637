package syteto.proxysniffer;

import java.util.Date;

/**
 * Read access to one HTTP request that the proxy received, including its timings and sizes.
 */
public interface HttpRequestInterface
{
	public String getHttpMethod();

	public String getUrl();

	public String getProtocol();

	public String getHost();

	public int getPort();

	public String getUri();

	public String getHttpProtocolVersion();

	public String[] getRequestHeader();

	public String getHeaderField(String fieldName);

	public String getContentType();

	/**
	* Returns -1 if the request has no body.
	*/
	public int getContentLength();

	public byte[] getContent();

	public String getContentString();

	public boolean isAsciiContent();

	public Date getRequestStartDate();

	public long getSocketOpenTime();

	public long getRequestTransmitTime();

	public long getRequestTransmitSize();
}
