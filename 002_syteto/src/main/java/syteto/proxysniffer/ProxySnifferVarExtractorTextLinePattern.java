/*
 * Describes how to find a variable in a response content line: a search pattern, a line offset
 * from the line that holds the pattern, delimiter characters and a token number. The five fields
 * are written after the base fields and read back in the same order. All of them enter the unique
 * key, so the handler keeps separate extractors whenever any one of them differs.
 */
package syteto.proxysniffer;

import syteto.utils.Base64Encoder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 21 extractor: the nth token of a response content line, found by a text pattern and a
 * line offset from the line that holds it (see syteto.utils.TextLineTokenExtractorItem).
 */
public class ProxySnifferVarExtractorTextLinePattern extends ProxySnifferVarExtractorDataInstance
{
	private int searchPatternPosition = 0;
	private String searchPattern = null;
	private int varExtractLineOffset = 0;
	private String delimiterChars = null;
	private int tokenNumber = 0;

	public ProxySnifferVarExtractorTextLinePattern() {
	}

	public ProxySnifferVarExtractorTextLinePattern(String varName, String varSourceKey, String recordedValue,
			int searchPatternPosition, String searchPattern, int varExtractLineOffset, String delimiterChars, int tokenNumber) {
		super(varName, varSourceKey, recordedValue);
		this.searchPatternPosition = searchPatternPosition;
		this.searchPattern = new String(searchPattern);
		this.varExtractLineOffset = varExtractLineOffset;
		this.delimiterChars = new String(delimiterChars);
		this.tokenNumber = tokenNumber;
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_TEXT_LINE_PATTERN;
	}

	public String getUniqueKey() {
		// Pattern and delimiters are Base64 encoded, so any ':' inside them cannot blur the ':'
		// separators between key parts.
		return super.getUniqueKey() + ":" + searchPatternPosition + ":" + Base64Encoder.encode(searchPattern) + ":" + varExtractLineOffset + ":" + Base64Encoder.encode(delimiterChars) + ":" + tokenNumber;
	}

	public int getSearchPatternPosition() {
		return searchPatternPosition;
	}

	public String getSearchPattern() {
		return searchPattern;
	}

	public int getVarExtractLineOffset() {
		return varExtractLineOffset;
	}

	public String getDelimiterChars() {
		return delimiterChars;
	}

	public int getTokenNumber() {
		return tokenNumber;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		stream.writeInt(searchPatternPosition);
		// The search pattern goes through the binary string writer while the delimiters use the
		// plain one; readObject must use the matching reader for each, or the stream falls out of
		// step.
		ObjectTransfer.writeObjectStringBinary(stream, searchPattern);
		stream.writeInt(varExtractLineOffset);
		ObjectTransfer.writeObjectString(stream, delimiterChars);
		stream.writeInt(tokenNumber);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		searchPatternPosition = stream.readInt();
		searchPattern = ObjectTransfer.readObjectStringBinary(stream);
		varExtractLineOffset = stream.readInt();
		delimiterChars = ObjectTransfer.readObjectString(stream);
		tokenNumber = stream.readInt();
	}
}
