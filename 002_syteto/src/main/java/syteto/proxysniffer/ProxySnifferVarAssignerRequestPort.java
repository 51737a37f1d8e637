package syteto.proxysniffer;

/**
 * Type 16 assigner: the var gives the TCP/IP port of the request instead of the recorded one.
 */
public class ProxySnifferVarAssignerRequestPort extends ProxySnifferVarAssignerDataInstance
{	
	public ProxySnifferVarAssignerRequestPort() {
	}
	
	public ProxySnifferVarAssignerRequestPort(String varName, long dataRecordId, String reorderedValue) {
		super(varName, dataRecordId, reorderedValue);
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_PORT;
	}
	
	public String getUniqueKey() {
		// There are no further fields, so there is one such assigner per var and data record.
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType();
	}
}
