package syteto.collector;

import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentNetCmd;
import syteto.webadmininterface.WebAdmin;

import java.io.IOException;

/**
 * One XML command sent to a data collector (measuring agent): straight to the collector when the
 * item's reachableFrom is -1, else relayed by the exec agent of that id (exec agent command 20).
 */
public class CollectorCall {

	private CollectorConnectDataItem connectDataItem = null;
	private String xml = null;
	private int timeoutSeconds = 30;

	public CollectorCall(CollectorConnectDataItem connectDataItem, String xml, int timeoutSeconds) {
		this.connectDataItem = connectDataItem;
		this.xml = xml;
		this.timeoutSeconds = timeoutSeconds;
	}

	/**
	 * @return the XML reply of the collector
	 */
	public String execute() throws IOException {
		// A direct collector gets the XML by HTTP, with the timeout in seconds.
		if (connectDataItem.getReachableFrom() == CollectorConnectDataItem.REACHABLE_DIRECT) {
			CollectorHttpCall httpCall = new CollectorHttpCall(connectDataItem, xml);
			httpCall.setRequestTimeout(timeoutSeconds);
			httpCall.execute();
			return httpCall.getContent();
		}
		// The relaying exec agent is looked up by the reachableFrom id. An unknown id ends in an
		// IOException that names the collector.
		ExecAgentConnectDataItem execAgent = WebAdmin.getExecAgentConnectDataList().getDataItem(connectDataItem.getReachableFrom());
		if (execAgent == null) {
			throw new IOException("exec agent " + connectDataItem.getReachableFrom() + " of the data collector " +
			                      connectDataItem.getHost() + ":" + connectDataItem.getPort() + " not found");
		}
		// The timeout goes on to the exec agent, which makes the call itself.
		return new ExecAgentNetCmd(execAgent).execDataCollectorCall(connectDataItem, xml, timeoutSeconds);
	}
}
