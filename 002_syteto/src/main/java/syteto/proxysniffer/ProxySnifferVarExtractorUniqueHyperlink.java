package syteto.proxysniffer;

import syteto.utils.ParseUrlCgi;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 20 extractor: a CGI parameter of a hyperlink in the response. The hyperlink is found again
 * by its file path and parameter names, which stay the same when the parameter values change.
 */
public class ProxySnifferVarExtractorUniqueHyperlink extends ProxySnifferVarExtractorDataInstance
{
	private String uniqueHyperlinkUrl = null;
	private String cgiParamName = null;

	public ProxySnifferVarExtractorUniqueHyperlink() {
	}

	public ProxySnifferVarExtractorUniqueHyperlink(String varName, String varSourceKey, String recordedValue, String uniqueHyperlinkUrl, String cgiParamName) {
		super(varName, varSourceKey, recordedValue);
		// Neither the URL nor the parameter name may be null.
		this.uniqueHyperlinkUrl = new String(uniqueHyperlinkUrl);
		this.cgiParamName = new String(cgiParamName);
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_UNIQUE_HYPERLINK;
	}

	public String getUniqueKey() {
		// The full URL is not in the key, so links that differ only in parameter values count as
		// one extractor.
		return super.getUniqueKey() + ":" + getFileAndParameterNameKey() + ":" + cgiParamName;
	}

	public String getUniqueHyperlinkUrl() {
		return uniqueHyperlinkUrl;
	}

	/**
	 * The hyperlink without its parameter values: "/a/b.jsp?id=7&x=1" gives "/a/b.jsp?id&x". The
	 * load test finds the link again by this key (HtmlParserHyperlinkTable.getUniqueHttpCgiHyperlink).
	 */
	public String getFileAndParameterNameKey() {
		ParseUrlCgi url = new ParseUrlCgi(uniqueHyperlinkUrl);
		StringBuffer key = new StringBuffer(url.getFileOrBlank());
		String[] names = url.getParameterNames();
		for (int i = 0; i < names.length; i++)
			key.append(i == 0 ? '?' : '&').append(names[i]);
		return key.toString();
	}

	public String getCgiParamName() {
		return cgiParamName;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		// The URL uses the binary string method and the parameter name the plain one. readObject
		// must match them.
		ObjectTransfer.writeObjectStringBinary(stream, uniqueHyperlinkUrl);
		ObjectTransfer.writeObjectString(stream, cgiParamName);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		uniqueHyperlinkUrl = ObjectTransfer.readObjectStringBinary(stream);
		cgiParamName = ObjectTransfer.readObjectString(stream);
	}
}
