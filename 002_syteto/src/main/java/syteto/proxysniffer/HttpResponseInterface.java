package syteto.proxysniffer;

import java.util.Date;

/**
 * Read access to one received HTTP response, including its timings and sizes.
 */
public interface HttpResponseInterface
{
	public String[] getResponseHeader();

	public String getHttpProtocolVersion();

	public int getStatus();

	public String getStatusText();

	public String getContentType();

	public String getContentTypeParameter();

	/**
	* Returns the content length as given in the header
	* or -1, if no content length exists in the header.
	*/
	public int getHeaderContentLength();

	public int getContentLength();

	public boolean hasContent();

	/**
	* The entity body, if it's defined with the response, or null otherwise.
	* This content is always compressed, if it was compressed before.
	*/
	public byte[] getContent();

	/**
	 * Counterpart to getContent, which keeps any compression; isCompressedContent tells whether
	 * the two can differ.
	 */
	public byte[] getDecompressedContent();

	public String getContentString();

	public boolean isCompressedContent();

	public boolean isAsciiContent();

	/**
	* Returns the title of a parsed html document or null.
	*/
	public String getHtmlTitle();

	/**
	* Returns the time in milliseconds, which is needed
	* to receive the header from first to last byte.
	*/
	public long getHeaderReceiveTime();

	/**
	* Returns the number of transmitted bytes which is
	* needed to receive the whole header
	* from the server, including line terminators.
	*/
	public long getHeaderReceiveSize();

	public long getContentWaitTime();

	public long getContentReceiveTime();

	public Date getResponseEndDate();
}
