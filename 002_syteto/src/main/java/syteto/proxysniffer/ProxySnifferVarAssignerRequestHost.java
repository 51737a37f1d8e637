package syteto.proxysniffer;

/**
 * Type 15 assigner: the var gives the host name of the request instead of the recorded one.
 */
public class ProxySnifferVarAssignerRequestHost extends ProxySnifferVarAssignerDataInstance
{	
	public ProxySnifferVarAssignerRequestHost() {
	}
	
	public ProxySnifferVarAssignerRequestHost(String varName, long dataRecordId, String reorderedValue) {
		super(varName, dataRecordId, reorderedValue);
	}
	
	public int getAssignerType() {
		return VAR_ASSIGNER_TO_HTTP_REQUEST_HOST;
	}
	
	public String getUniqueKey() {
		// There are no further fields, so there is one such assigner per var and data record.
		return getVarName() + ":" + getDataRecordId() + ":" + getAssignerType();
	}
}
