package syteto.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Reads a URL list to import as a recorded session. The list is plain text, one item a line
 * (see htdocs/helpSessionCutterImport.html):
 * <pre>
 * # a comment; blank lines are skipped too
 * PAGE [think=&lt;seconds&gt;] [random=&lt;percent&gt;] [&lt;name of the page&gt;]
 * [&lt;method&gt;] &lt;absolute http or https URL&gt; [&lt;option&gt; ...]
 * </pre>
 * URL options: status=&lt;code&gt;, type=&lt;MIME type&gt;, size=&lt;bytes&gt;,
 * deviation=&lt;percent&gt;, test=&lt;text&gt;, content=&lt;request body&gt; and
 * header=&lt;Name: value&gt; (more than once). A value with blanks stands in double quotes, and a
 * quote inside it is written twice. A list that starts with a URL gets a page break
 * "Start Page" in front, as a recording does.
 */
public class URLImportReader
{
	private BufferedReader reader = null;
	private Vector resultItems = new Vector();

	public URLImportReader(InputStreamReader in)
	{
		reader = new BufferedReader(in);
	}

	/**
	 * Reads the whole list.
	 *
	 * @throws IOException if it can't be read, or on the first line that is not valid; the message
	 *         names the line.
	 */
	public void readImport() throws IOException
	{
		resultItems = new Vector();
		// URLs get time stamps 100 ms apart from now, e.g. t, t+100, t+200, which keeps their
		// order. Page breaks take none.
		long timeStamp = System.currentTimeMillis();
		int lineNumber = 0;
		String line;
		while ((line = reader.readLine()) != null)
		{
			lineNumber++;
			String trimmed = line.trim();
			// Blank and # lines are skipped first. Any other trimmed line yields at least one
			// token, so elementAt(0) is safe.
			if ((trimmed.length() == 0) || trimmed.startsWith("#"))
				continue;
			Vector tokens = tokenize(trimmed, lineNumber);
			String first = (String) tokens.elementAt(0);
			if (first.equalsIgnoreCase("PAGE"))
			{
				resultItems.addElement(readPageBreak(tokens, lineNumber));
				continue;
			}
			// A URL before any page break gets a "Start Page" break with no think time.
			if (resultItems.size() == 0)
				resultItems.addElement(new URLImportReaderItem("Start Page", 0, 0));
			resultItems.addElement(readUrl(tokens, lineNumber, timeStamp));
			timeStamp += 100;
		}
	}

	public URLImportReaderItem[] getResultItems()
	{
		URLImportReaderItem[] items = new URLImportReaderItem[resultItems.size()];
		resultItems.copyInto(items);
		return items;
	}

	public void close() throws IOException
	{
		reader.close();
	}

	private URLImportReaderItem readPageBreak(Vector tokens, int lineNumber) throws IOException
	{
		long delayMillis = 0;
		int randomization = 0;
		int i = 1;
		for (; i < tokens.size(); i++)
		{
			String token = (String) tokens.elementAt(i);
			String lower = token.toLowerCase();
			if (lower.startsWith("think="))
				delayMillis = (long) (parseNumber(token.substring(6), lineNumber) * 1000);
			else if (lower.startsWith("random="))
				randomization = (int) parseNumber(token.substring(7), lineNumber);
			else
				break;
		}
		StringBuffer name = new StringBuffer();
		for (; i < tokens.size(); i++)
		{
			if (name.length() > 0)
				name.append(' ');
			name.append((String) tokens.elementAt(i));
		}
		return new URLImportReaderItem(name.toString(), delayMillis, randomization);
	}

	private URLImportReaderURLItem readUrl(Vector tokens, int lineNumber, long timeStamp) throws IOException
	{
		int i = 0;
		String method = "GET";
		String first = (String) tokens.elementAt(0);
		// A first token without "://" is the method only if a URL follows it. A lone token is
		// always taken as the URL.
		if ((first.indexOf("://") < 0) && (tokens.size() > 1))
		{
			method = first.toUpperCase();
			i = 1;
		}
		String urlString = (String) tokens.elementAt(i++);
		URL url;
		try
		{
			url = new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			// The parser's message is replaced by one that names the line.
			throw new IOException("line " + lineNumber + ": invalid URL " + urlString);
		}
		String protocol = url.getProtocol().toLowerCase();
		if (!protocol.equals("http") && !protocol.equals("https"))
			throw new IOException("line " + lineNumber + ": not an http or https URL: " + urlString);
		if (url.getHost().length() == 0)
			throw new IOException("line " + lineNumber + ": no host in URL " + urlString);
		int port = url.getPort();
		if (port == -1)
			port = protocol.equals("https") ? 443 : 80;
		// getFile() includes the query, e.g. "/a.jsp?x=1". An empty path becomes "/".
		String path = url.getFile();
		if (path.length() == 0)
			path = "/";

		int status = -1;
		String type = null;
		int size = -1;
		// A 5 percent default, the same as in URLImportReaderURLItem.
		int deviation = 5;
		String test = null;
		byte[] content = null;
		Vector headers = new Vector();
		for (; i < tokens.size(); i++)
		{
			String token = (String) tokens.elementAt(i);
			int pos = token.indexOf('=');
			// A missing "=" or an empty key is rejected, but an empty value such as "type=" is
			// accepted.
			if (pos <= 0)
				throw new IOException("line " + lineNumber + ": option without value: " + token);
			String key = token.substring(0, pos).toLowerCase();
			String value = token.substring(pos + 1);
			// Keys are case-insensitive. A repeated option overwrites the earlier one, except
			// header, which adds a field each time.
			if (key.equals("status"))
				status = (int) parseNumber(value, lineNumber);
			else if (key.equals("type"))
				type = value;
			else if (key.equals("size"))
				size = (int) parseNumber(value, lineNumber);
			else if (key.equals("deviation"))
				deviation = (int) parseNumber(value, lineNumber);
			else if (key.equals("test"))
				test = value;
			else if (key.equals("content"))
				content = value.getBytes("ISO-8859-1");
			else if (key.equals("header"))
			{
				// The field needs a name before its colon, e.g. "X-A: 1".
				if (value.indexOf(':') <= 0)
					throw new IOException("line " + lineNumber + ": invalid header field: " + value);
				headers.addElement(value.trim());
			}
			else
				throw new IOException("line " + lineNumber + ": unknown option: " + key);
		}

		Vector header = new Vector();
		// The request line comes first, as getRequestHeaderFields() promises.
		header.addElement(method + " " + path + " HTTP/1.1");
		boolean defaultPort = (protocol.equals("http") && (port == 80)) || (protocol.equals("https") && (port == 443));
		header.addElement("Host: " + url.getHost() + (defaultPort ? "" : ":" + port));
		boolean hasContentType = false;
		for (int k = 0; k < headers.size(); k++)
		{
			String field = (String) headers.elementAt(k);
			if (field.toLowerCase().startsWith("content-type:"))
				hasContentType = true;
			header.addElement(field);
		}
		// Content-Length counts bytes, and a form Content-Type is added only if no header option
		// gave one.
		if (content != null)
		{
			if (!hasContentType)
				header.addElement("Content-Type: application/x-www-form-urlencoded");
			header.addElement("Content-Length: " + content.length);
		}
		String[] headerFields = new String[header.size()];
		header.copyInto(headerFields);

		return new URLImportReaderURLItem(method, protocol, url.getHost(), port, path, headerFields, content,
				timeStamp, status, type, size, deviation, test);
	}

	private static double parseNumber(String value, int lineNumber) throws IOException
	{
		try
		{
			// Decimal and exponent forms parse. Callers cast the result, so status=200.9 becomes
			// 200.
			return Double.parseDouble(value);
		}
		catch (NumberFormatException e)
		{
			throw new IOException("line " + lineNumber + ": not a number: " + value);
		}
	}

	/**
	 * Splits a line at blanks; a part in double quotes keeps its blanks, and "" in it stands for
	 * one quote. Quotes may start anywhere in a part, e.g. test="Welcome home".
	 */
	private static Vector tokenize(String line, int lineNumber) throws IOException
	{
		Vector tokens = new Vector();
		StringBuffer token = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (quoted)
			{
				if (c == '"')
				{
					// Inside quotes, "" stands for one quote, e.g. "say ""hi""" gives say "hi".
					if ((i + 1 < line.length()) && (line.charAt(i + 1) == '"'))
					{
						token.append('"');
						i++;
					}
					else
						quoted = false;
				}
				else
					token.append(c);
			}
			else if ((c == ' ') || (c == '\t'))
			{
				// Runs of blanks or tabs never produce empty tokens.
				if (token != null)
					tokens.addElement(token.toString());
				token = null;
			}
			else
			{
				if (token == null)
					token = new StringBuffer();
				// A quote may open in mid-token and is not kept, e.g. test="Welcome home" gives
				// test=Welcome home.
				if (c == '"')
					quoted = true;
				else
					token.append(c);
			}
		}
		// An unclosed quote rejects the whole line.
		if (quoted)
			throw new IOException("line " + lineNumber + ": missing closing quote");
		if (token != null)
			tokens.addElement(token.toString());
		return tokens;
	}
}
