package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Type 70 extractor: an output parameter of a load test plug-in. The var source key is the unique
 * key of the ProxySnifferVarSourceLoadtestPlugin. Its recorded value is always an empty string.
 */
public class ProxySnifferVarExtractorLoadtestPlugin extends ProxySnifferVarExtractorDataInstance
{
	private int outputParameterNr = -1;

	public ProxySnifferVarExtractorLoadtestPlugin() {
	}

	public ProxySnifferVarExtractorLoadtestPlugin(String varName, String varSourceLoadtestPluginUniqueKey, int outputParameterNr) {
		// The recorded value is always "" for this type.
		super(varName, varSourceLoadtestPluginUniqueKey, "");
		this.outputParameterNr = outputParameterNr;
	}

	public int getExtractorType() {
		return VAR_EXTRACTOR_FROM_LOADTEST_PLUGIN;
	}

	public String getUniqueKey() {
		// The parameter number tells apart extractors that take different outputs of the same
		// plug-in.
		return super.getUniqueKey() + ":" + outputParameterNr;
	}

	public int getOutputParameterNr() {
		return outputParameterNr;
	}

	public void writeObject(DataOutputStream stream) throws IOException
	{
		super.writeObject(stream);
		stream.writeInt(outputParameterNr);
	}

	public void readObject(DataInputStream stream) throws IOException
	{
		super.readObject(stream);
		outputParameterNr = stream.readInt();
	}
}
