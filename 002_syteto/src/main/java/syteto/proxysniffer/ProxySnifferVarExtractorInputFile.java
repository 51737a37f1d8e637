/*
 * Holds which column of an input file line feeds a variable, and writes and reads that number
 * after the base fields. The column number is part of the unique key, so the handler keeps one
 * extractor per column of the same source.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 30 extractor: one column of the current line of an input file (a
 * ProxySnifferVarSourceTextfile). Columns count from 1.
 */
public class ProxySnifferVarExtractorInputFile extends ProxySnifferVarExtractorDataInstance
{
	/**
	 * Stays -1 on the no-argument constructor until readObject sets it.
	 */
	private int lineColumn = -1;

	public ProxySnifferVarExtractorInputFile() {
	}

	public ProxySnifferVarExtractorInputFile(String varName, String varSourceKey, int lineColumn) {
		super(varName, varSourceKey, "");
		this.lineColumn = lineColumn;
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_INPUT_FILE;
	}

	public String getUniqueKey() {
		return super.getUniqueKey() + ":" + lineColumn;
	}

	public int getLineColumn() {
		return lineColumn;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		stream.writeInt(lineColumn);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		lineColumn = stream.readInt();
	}
}
