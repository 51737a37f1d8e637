package syteto.proxysniffer;

import syteto.utils.Base64Encoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 25 extractor: the value of a response header field, either whole (extract method 1) or as
 * the nth token (extract method 2), trimmed when the token trim value is 1.
 */
public class ProxySnifferVarExtractorResponseHeader extends ProxySnifferVarExtractorDataInstance
{
	public static final int EXTRACT_METHOD_FULL = 1;
	public static final int EXTRACT_METHOD_TOKEN = 2;

	private String fieldName = null;
	private int extractMethod = EXTRACT_METHOD_FULL;
	private int tokenNumber = 0;
	private String delimiterChars = "";
	private int tokenTrim = 0;

	public ProxySnifferVarExtractorResponseHeader() {
	}

	/**
	 * The token fields are kept for the token method only.
	 */
	public ProxySnifferVarExtractorResponseHeader(String varName, String varSourceKey, String recordedValue,
			String fieldName, int extractMethod, int tokenNumber, String delimiterChars, int tokenTrim) {
		super(varName, varSourceKey, recordedValue);
		// fieldName must not be null, since getUniqueKey calls toLowerCase on it.
		this.fieldName = new String(fieldName);
		this.extractMethod = extractMethod;
		// For the full method the token arguments are ignored and the fields keep 0, "" and 0. Two
		// full-value extractors of one header therefore share a key whatever else was passed.
		if (extractMethod == EXTRACT_METHOD_TOKEN) {
			this.tokenNumber = tokenNumber;
			this.delimiterChars = new String(delimiterChars);
			this.tokenTrim = tokenTrim;
		}
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_RESPONSE_HEADER;
	}

	/**
	 * Header names are not case-sensitive, so the key holds the name in lower case.
	 */
	public String getUniqueKey() {
		// The delimiters are Base64-encoded so that a ':' among them cannot clash with the
		// separator.
		return super.getUniqueKey() + ":" + fieldName.toLowerCase() + ":" + extractMethod + ":" + tokenNumber + ":" + Base64Encoder.encode(delimiterChars);
	}

	public String getFieldName() {
		return fieldName;
	}

	public int getExtractMethod() {
		return extractMethod;
	}

	public int getTokenNumber() {
		return tokenNumber;
	}

	public String getDelimiterChars() {
		return delimiterChars;
	}

	public int getTokenTrim() {
		return tokenTrim;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		ObjectTransfer.writeObjectString(stream, fieldName);
		stream.writeInt(extractMethod);
		stream.writeInt(tokenNumber);
		ObjectTransfer.writeObjectString(stream, delimiterChars);
		stream.writeInt(tokenTrim);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		fieldName = ObjectTransfer.readObjectString(stream);
		extractMethod = stream.readInt();
		tokenNumber = stream.readInt();
		delimiterChars = ObjectTransfer.readObjectString(stream);
		tokenTrim = stream.readInt();
	}
}
