/*
 * Describes how to take a variable from the redirection URL by token position and delimiter
 * characters, and streams these two fields after the base fields. Both fields enter the unique
 * key, so ProxySnifferVarExtractorHandler keeps extractors apart that differ only in token number
 * or delimiters.
 */
package syteto.proxysniffer;

import syteto.utils.Base64Encoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 22 extractor: the nth token of the redirection URL (Location header), split by delimiter
 * characters (see Lib.extractTextToken).
 */
public class ProxySnifferVarExtractorRedirectionPattern extends ProxySnifferVarExtractorDataInstance
{
	private int tokenNumber = 0;
	private String delimiterChars = null;

	public ProxySnifferVarExtractorRedirectionPattern() {
	}

	public ProxySnifferVarExtractorRedirectionPattern(String varName, String varSourceKey, String recordedValue, int tokenNumber, String delimiterChars) {
		super(varName, varSourceKey, recordedValue);
		this.tokenNumber = tokenNumber;
		this.delimiterChars = new String(delimiterChars);
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_REDIRECTION_PATTERN;
	}

	public String getUniqueKey() {
		// The delimiters are Base64 encoded in the key because Base64 output holds no ':', so a
		// delimiter such as ':' cannot blur the separators between key parts.
		return super.getUniqueKey() + ":" + tokenNumber + ":" + Base64Encoder.encode(delimiterChars);
	}

	public int getTokenNumber() {
		return tokenNumber;
	}

	public String getDelimiterChars() {
		return delimiterChars;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		stream.writeInt(tokenNumber);
		ObjectTransfer.writeObjectString(stream, delimiterChars);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		tokenNumber = stream.readInt();
		delimiterChars = ObjectTransfer.readObjectString(stream);
	}
}
