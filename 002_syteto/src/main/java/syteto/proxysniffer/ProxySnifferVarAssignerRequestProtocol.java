package syteto.proxysniffer;

/**
 * Type 17 assigner: the var gives the protocol (http or https) of the request instead of the recorded one.
 */
public class ProxySnifferVarAssignerRequestProtocol extends ProxySnifferVarAssignerDataInstance
{	
	public ProxySnifferVarAssignerRequestProtocol() {
	}
	
	public ProxySnifferVarAssignerRequestProtocol(String varName, long dataRecordId, String reorderedValue) {
		super(varName, dataRecordId, reorderedValue);
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_PROTOCOL;
	}
	
	public String getUniqueKey() {
		// There are no further fields, so there is one such assigner per var and data record.
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType();
	}
}
