package syteto.proxysniffer;

import syteto.webadmininterface.WebAdminHashtable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The view filter of a recorded session, saved with it: hide binary content, cached
 * (not modified) responses, errors, responses without HTML text, or show only one host (blank:
 * all hosts). The recorder view reads the filter from the web admin's hashtable.
 */
public class ProxyDataDumpSessionFilter
{
	private boolean filterBinary = false;
	/**
	 * By default only cached responses are hidden.
	 */
	private boolean filterCache = true;
	private boolean filterError = false;
	private boolean filterNoHtmlText = false;
	/**
	 * Blank, never null, means all hosts; the constructor and readObject both turn null into
	 * blank.
	 */
	private String filterHost = "";

	public ProxyDataDumpSessionFilter()
	{
	}

	public ProxyDataDumpSessionFilter(boolean filterBinary, boolean filterCache, boolean filterError,
			boolean filterNoHtmlText, String filterHost)
	{
		this.filterBinary = filterBinary;
		this.filterCache = filterCache;
		this.filterError = filterError;
		this.filterNoHtmlText = filterNoHtmlText;
		this.filterHost = (filterHost == null) ? "" : filterHost;
	}

	/**
	 * Makes this filter the one the recorder view applies (attributes filterBinary, filterCache,
	 * filterError, filterNoHtmlText and filterHost).
	 */
	public void writeToWebAdminHashtable()
	{
		// These attribute names are the ones the recorder view reads. filterHost is stored as a
		// String, the other filters as Boolean.
		WebAdminHashtable.setAttribute("filterBinary", new Boolean(filterBinary));
		WebAdminHashtable.setAttribute("filterCache", new Boolean(filterCache));
		WebAdminHashtable.setAttribute("filterError", new Boolean(filterError));
		WebAdminHashtable.setAttribute("filterNoHtmlText", new Boolean(filterNoHtmlText));
		WebAdminHashtable.setAttribute("filterHost", filterHost);
	}

	//--------------------------------------------------------------------------------------------
	// Serialize / Deserialize: the field order of writeObject and readObject must match.
	//--------------------------------------------------------------------------------------------

	public void writeObject(DataOutputStream dos) throws IOException
	{
		// There is no leading version string. readObject expects exactly these five fields in this
		// order.
		dos.writeBoolean(filterBinary);
		dos.writeBoolean(filterCache);
		dos.writeBoolean(filterError);
		dos.writeBoolean(filterNoHtmlText);
		ObjectTransfer.writeObjectString(dos, filterHost);
	}

	public void readObject(DataInputStream dis) throws IOException
	{
		filterBinary = dis.readBoolean();
		filterCache = dis.readBoolean();
		filterError = dis.readBoolean();
		filterNoHtmlText = dis.readBoolean();
		filterHost = ObjectTransfer.readObjectString(dis);
		// A null host read from the stream becomes blank, so callers need no null check.
		if (filterHost == null)
			filterHost = "";
	}
}
