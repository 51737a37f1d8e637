/*
 * Describes a variable assignment fed from a load test plugin, identified by the plugin's unique
 * key and an input parameter number. Its binary form is the base fields, a fixed tag string, the
 * plugin key and the parameter number, and readObject must follow that same order.
 */
package syteto.proxysniffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProxySnifferVarAssignerLoadtestPlugin extends ProxySnifferVarAssignerDataInstance
{
	private String varSourceLoadtestPluginUniqueKey = null;
	/**
	 * Holds -1 until the full constructor or readObject sets it.
	 */
	private int inputParamNr = -1;
	
	public ProxySnifferVarAssignerLoadtestPlugin() {
	}
	
	public ProxySnifferVarAssignerLoadtestPlugin(String varName, long dataRecordId, String varSourceLoadtestPluginUniqueKey, int inputParamNr) {
		// This kind has no recorded value, so the base class gets an empty string.
		super(varName, dataRecordId, "");
		this.varSourceLoadtestPluginUniqueKey = new String(varSourceLoadtestPluginUniqueKey);
		this.inputParamNr = inputParamNr;		
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_LOADTEST_PLUGIN;
	}
	
	public String getUniqueKey() {
		// Both the plugin key and the parameter number are part of the key, so one variable fed
		// into two inputs of the same plugin gives two entries.
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType() + ":" + varSourceLoadtestPluginUniqueKey + ":" + inputParamNr;
	}
	
	public String getVarSourceLoadtestPluginUniqueKey() {
		return varSourceLoadtestPluginUniqueKey;
	}
	
	public int getInputParamNr() {
		return inputParamNr;
	}
	
	public void writeObject(DataOutputStream stream) throws IOException
    {        
    	super.writeObject(stream);
    	// The tag sits between the base fields and this class's own fields, at the same place
    	// where readObject skips one string.
    	ObjectTransfer.writeObjectString(stream, "V4.1-C");
    	ObjectTransfer.writeObjectString(stream, varSourceLoadtestPluginUniqueKey);    	
    	stream.writeInt(inputParamNr);    	    
    }
	
	public void readObject(DataInputStream stream) throws IOException
    {
		super.readObject(stream);   
		
		// version tag, read but not evaluated
		ObjectTransfer.readObjectString(stream);
		
		varSourceLoadtestPluginUniqueKey = ObjectTransfer.readObjectString(stream);    	    	    	
    	inputParamNr = stream.readInt();
    }
}
