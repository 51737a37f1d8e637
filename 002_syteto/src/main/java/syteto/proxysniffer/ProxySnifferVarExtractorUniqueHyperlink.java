package syteto.proxysniffer;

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
		this.uniqueHyperlinkUrl = new String(uniqueHyperlinkUrl);
		this.cgiParamName = new String(cgiParamName);
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_UNIQUE_HYPERLINK;
	}

	public String getUniqueKey() {
		return super.getUniqueKey() + ":" + getFileAndParameterNameKey() + ":" + cgiParamName;
	}

	public String getUniqueHyperlinkUrl() {
		return uniqueHyperlinkUrl;
	}

	/**
	 * The hyperlink without its parameter values: "/a/b.jsp?id=7&x=1" gives "/a/b.jsp?id&x".
	 */
	public String getFileAndParameterNameKey() {
		int idx = uniqueHyperlinkUrl.indexOf('?');
		if (idx < 0) return uniqueHyperlinkUrl;
		StringBuffer key = new StringBuffer(uniqueHyperlinkUrl.substring(0, idx + 1));
		String[] params = uniqueHyperlinkUrl.substring(idx + 1).split("&");
		for (int i = 0; i < params.length; i++) {
			if (i > 0) key.append('&');
			int eq = params[i].indexOf('=');
			key.append(eq < 0 ? params[i] : params[i].substring(0, eq));
		}
		return key.toString();
	}

	public String getCgiParamName() {
		return cgiParamName;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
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
