/*
 * Describes how to take a variable from an XML response: an element path, an occurrence count, an
 * optional attribute, and either the whole value or one token of it. The constructor fills the
 * token fields only for method 2, so for method 1 they keep 0, an empty string and false. All
 * fields are streamed after the base fields in one fixed order, which readObject mirrors.
 */
package syteto.proxysniffer;

import syteto.utils.Base64Encoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 23 extractor: the text of an XML element of the response, or the value of one of its
 * attributes, either whole (extract method 1) or as the nth token (extract method 2).
 */
public class ProxySnifferVarExtractorXml extends ProxySnifferVarExtractorDataInstance
{
	public static final int EXTRACT_METHOD_FULL = 1;
	public static final int EXTRACT_METHOD_TOKEN = 2;

	private String xmlPath = null;
	/**
	 * Stays -1 on the no-argument constructor until readObject sets it.
	 */
	private int occurrenceCount = -1;
	private String attributeName = null;
	private int extractMethod = EXTRACT_METHOD_FULL;
	private int tokenNumber = 0;
	private String delimiterChars = "";
	private boolean tokenTrim = false;

	public ProxySnifferVarExtractorXml() {
	}

	/**
	 * A null attributeName means the element text is extracted. The token fields are kept for the
	 * token method only.
	 */
	public ProxySnifferVarExtractorXml(String varName, String varSourceKey, String recordedValue,
			String xmlPath, int occurrenceCount, String attributeName, int extractMethod, int tokenNumber, String delimiterChars, boolean tokenTrim) {
		super(varName, varSourceKey, recordedValue);
		this.xmlPath = new String(xmlPath);
		this.occurrenceCount = occurrenceCount;
		// Only a non-null name is copied; a null one stays null and marks element-text extraction.
		if (attributeName != null) this.attributeName = new String(attributeName);
		this.extractMethod = extractMethod;
		if (extractMethod == EXTRACT_METHOD_TOKEN) {
			this.tokenNumber = tokenNumber;
			this.delimiterChars = new String(delimiterChars);
			this.tokenTrim = tokenTrim;
		}
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_XML;
	}

	public String getUniqueKey() {
		// tokenTrim is not part of the key, so two extractors that differ only in trimming share
		// one key and the handler keeps just the first.
		String key = super.getUniqueKey() + ":" + xmlPath + ":" + occurrenceCount;
		if (attributeName != null) key += ":" + attributeName;
		return key + ":" + extractMethod + ":" + tokenNumber + ":" + Base64Encoder.encode(delimiterChars);
	}

	public String getXmlPath() {
		return xmlPath;
	}

	public int getOccurrenceCount() {
		return occurrenceCount;
	}

	public String getAttributeName() {
		return attributeName;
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

	public boolean isTokenTrim() {
		return tokenTrim;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		ObjectTransfer.writeObjectString(stream, xmlPath);
		stream.writeInt(occurrenceCount);
		// attributeName is written even when null, at the same place in the order, since
		// readObject reads a string at this position every time.
		ObjectTransfer.writeObjectString(stream, attributeName);
		stream.writeInt(extractMethod);
		stream.writeInt(tokenNumber);
		ObjectTransfer.writeObjectString(stream, delimiterChars);
		stream.writeBoolean(tokenTrim);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		xmlPath = ObjectTransfer.readObjectString(stream);
		occurrenceCount = stream.readInt();
		attributeName = ObjectTransfer.readObjectString(stream);
		extractMethod = stream.readInt();
		tokenNumber = stream.readInt();
		delimiterChars = ObjectTransfer.readObjectString(stream);
		tokenTrim = stream.readBoolean();
	}
}
