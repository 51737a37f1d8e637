package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 50 extractor: a session id that the server puts into its URLs (URL rewriting, such as
 * ";jsessionid="), taken from the redirection URL (extract source 1) or from the page source
 * (extract source 2).
 */
public class ProxySnifferVarExtractorJsessionId extends ProxySnifferVarExtractorDataInstance
{
	public static final int EXTRACT_SOURCE_REDIRECTION = 1;
	public static final int EXTRACT_SOURCE_PAGE = 2;

	private int extractSource = EXTRACT_SOURCE_REDIRECTION;
	private String rewriteParamName = null;

	public ProxySnifferVarExtractorJsessionId() {
	}

	public ProxySnifferVarExtractorJsessionId(String varName, String varSourceKey, String recordedValue, int extractSource, String rewriteParamName) {
		super(varName, varSourceKey, recordedValue);
		this.extractSource = extractSource;
		// rewriteParamName must not be null.
		this.rewriteParamName = new String(rewriteParamName);
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_JSESSIONID;
	}

	public String getUniqueKey() {
		// Source and parameter name are both in the key, so one variable may take the session id
		// from both the redirection and the page.
		return super.getUniqueKey() + ":" + extractSource + ":" + rewriteParamName;
	}

	public int getExtractSource() {
		return extractSource;
	}

	public String getRewriteParamName() {
		return rewriteParamName;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		// extractSource is written as a raw int, so the values 1 and 2 must stay as they are.
		stream.writeInt(extractSource);
		ObjectTransfer.writeObjectString(stream, rewriteParamName);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		extractSource = stream.readInt();
		rewriteParamName = ObjectTransfer.readObjectString(stream);
	}
}
