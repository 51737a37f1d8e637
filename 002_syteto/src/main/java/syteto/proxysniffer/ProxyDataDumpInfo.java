package syteto.proxysniffer;

import java.util.Date;

/**
 * The header of a saved session (.prxdat file): its file name, the date and time zone of the
 * dump, the project name, author and comment, and the version of the program that wrote it.
 * ProxyDataDump adds the records; the web admin keeps an info of the session it shows.
 */
public class ProxyDataDumpInfo
{
	protected String filename = null;
	protected Date dumpDate = null;
	protected String timeZone = null;
	protected String projectName = null;
	protected String author = null;
	protected String comment = null;
	/**
	 * Defaults to the running program's version; the copy constructor takes the copied header's
	 * version instead.
	 */
	protected String proxySnifferVersion = ProxySnifferSettings.PROXY_SNIFFER_VERSION;

	public ProxyDataDumpInfo()
	{
	}

	/**
	 * The header of a dump, with the dump's file name.
	 */
	public ProxyDataDumpInfo(ProxyDataDump proxyDataDump)
	{
		// The cast selects the copy constructor instead of this one, so only the header fields of
		// the dump are copied.
		this((ProxyDataDumpInfo) proxyDataDump);
	}

	/**
	 * The header of a dump, saved under another file name.
	 */
	public ProxyDataDumpInfo(ProxyDataDump proxyDataDump, String filename)
	{
		this((ProxyDataDumpInfo) proxyDataDump);
		this.filename = filename;
	}

	public ProxyDataDumpInfo(ProxyDataDumpInfo info)
	{
		filename = info.filename;
		// The Date is mutable, so it is copied; the strings are shared.
		if (info.dumpDate != null)
			dumpDate = new Date(info.dumpDate.getTime());
		timeZone = info.timeZone;
		projectName = info.projectName;
		author = info.author;
		comment = info.comment;
		proxySnifferVersion = info.proxySnifferVersion;
	}

	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public Date getDumpDate()
	{
		return dumpDate;
	}

	public String getTimeZone()
	{
		return timeZone;
	}

	public String getProjectName()
	{
		return projectName;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getComment()
	{
		return comment;
	}

	public String getPrxVersion()
	{
		return proxySnifferVersion;
	}
}
