package syteto.webadmininterface;

import syteto.execagent.ExecAgentClusterList;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
* THis weblet provides services for WebAdmin Weblets.
* <ul>
* <li>Request <i>?cmd=0</i> tests only whether there is already a WebAdminService running.
* <li>Request <i>?cmd=1</i> returns all ExecAgent connect data.
* <li>Request <i>?cmd=2</i> returns all exec agent cluster data.
* </ul>
* Weblet path: /syteto/webadmininterface/WebAdminServiceWeblet
*/
public class WebAdminServiceWeblet implements HttpdWebletInterface
{
	/** Constant for testing whether there is already a WebAdminService running. */
	public static final int CMD_TEST_KEEP_ALIVE=0;

	/** Constant for requesting all ExecAgent connect data. */
	public static final int CMD_GET_EXEC_AGENT_CONNECT_DATA_LIST=1;

	/** Constant for requesting all exec agent cluster data. */
	public static final int CMD_GET_EXEC_AGENT_CLUSTER_LIST=2;

	/**
	* Standard HTTPD weblet method.
	*/
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties httpdProperties) throws Exception
	{
		// Commands other than 0, 1 and 2 match no case and leave the response untouched.
		int cmd = request.getParameterAsInt("cmd");
		
		switch (cmd)
		{
			case CMD_TEST_KEEP_ALIVE:
				// The client parses this body as an integer and treats only 1 as a running
				// service.
				response.print("1");
				break;
			
			case CMD_GET_EXEC_AGENT_CONNECT_DATA_LIST:
				{
					ExecAgentConnectDataList eacdList = WebAdmin.getExecAgentConnectDataList();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					// This binary layout must match ExecAgentConnectDataList.readObject in
					// WebAdminServiceClient.
					eacdList.writeObject(dos);
					dos.flush();
					baos.flush();
					dos.close();
					baos.close();
					response.setContentType("application/octet-stream");
					// toByteArray still works after close, since closing a ByteArrayOutputStream
					// has no effect.
					response.setContent(baos.toByteArray());
					break;
				}
				
			case CMD_GET_EXEC_AGENT_CLUSTER_LIST:
				{
					ExecAgentClusterList oeacList = new ExecAgentClusterList();
					// The cluster list is read from disk on every request, while the connect data
					// come from WebAdmin.
					ExecAgentClusterList.readFromDisk(oeacList);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					oeacList.writeObject(dos);
					dos.flush();
					baos.flush();
					dos.close();
					baos.close();
					response.setContentType("application/octet-stream");
					response.setContent(baos.toByteArray());
					break;
				}
		}
	}
}
