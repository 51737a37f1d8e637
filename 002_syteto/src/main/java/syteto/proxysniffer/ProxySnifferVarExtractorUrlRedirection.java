/*
 * Names the CGI parameter of the redirection URL whose value feeds a variable, and writes and
 * reads that name after the base fields.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 1 extractor: a CGI parameter of the redirection URL (Location header) of the response.
 */
public class ProxySnifferVarExtractorUrlRedirection extends ProxySnifferVarExtractorDataInstance
{
	private String cgiParamName = null;

	public ProxySnifferVarExtractorUrlRedirection() {
	}

	public ProxySnifferVarExtractorUrlRedirection(String varName, String varSourceKey, String recordedValue, String cgiParamName) {
		super(varName, varSourceKey, recordedValue);
		this.cgiParamName = new String(cgiParamName);
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_URL_REDIRECTION;
	}

	public String getUniqueKey() {
		// The parameter name is appended as it is, so extractors from the same source for
		// different parameters get different keys, while a repeat of the same one is dropped by
		// ProxySnifferVarExtractorHandler.addVarExtractor.
		return super.getUniqueKey() + ":" + cgiParamName;
	}

	public String getCgiParamName() {
		return cgiParamName;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		ObjectTransfer.writeObjectString(stream, cgiParamName);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		cgiParamName = ObjectTransfer.readObjectString(stream);
	}
}
