package syteto.webadmininterface;

import syteto.execagent.ExecAgentClusterList;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.utils.HttpTestURL;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
* WebAdminService client class.
* @see WebAdminService
*/
public class WebAdminServiceClient
{
	/**
	* Tests whether there is already a WebAdminService running.
	* @return true if a WebAdminService was found.
	*/
	public boolean testKeepAlive()
	{
		try
		{
			//Create HTTP query for WebAdminServiceWeblet:
			byte[] responseBytes = transmitRequest("?cmd=" + WebAdminServiceWeblet.CMD_TEST_KEEP_ALIVE);
			// A non-200 reply or a body other than "1" means no service. Any exception, such as a
			// refused connection, is printed and also counts as no service.
			if (responseBytes == null) return false;
			int response = Integer.valueOf(new String(responseBytes)).intValue();
			if (response != 1) return false;
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}		
		return false;
	}
	
	/**
	* Returns all ExecAgent connect data.
	* @return a list of ExecAgent connect data.
	* @exception IOException if an I/O error occurs.
	*/
	public ExecAgentConnectDataList getExecAgentConnectDataList() throws IOException
	{
		byte[] responseBytes = transmitRequest("?cmd=" + WebAdminServiceWeblet.CMD_GET_EXEC_AGENT_CONNECT_DATA_LIST);
		// Expects a 200 reply. The null that transmitRequest returns otherwise makes
		// ByteArrayInputStream throw NullPointerException.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(responseBytes));
		ExecAgentConnectDataList oeacList = new ExecAgentConnectDataList();
		oeacList.readObject(dis);
		dis.close();

		return oeacList;
	}
	
	/**
	* Returns all exec agent cluster data.
	* @return a list of exec agent cluster data.
	* @exception IOException if an I/O error occurs.
	*/
	public ExecAgentClusterList getExecAgentClusterList() throws IOException
	{
		byte[] responseBytes = transmitRequest("?cmd=" + WebAdminServiceWeblet.CMD_GET_EXEC_AGENT_CLUSTER_LIST);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(responseBytes));
		ExecAgentClusterList oeacList = new ExecAgentClusterList();
		oeacList.readObject(dis);
		dis.close();

		return oeacList;
	}

	/**
	* Transmits a query to <p>syteto.webadmininterface.WebAdminServiceWeblet</p>
	* @return the response as byte array, or null if the status is not 200.
	* @exception IOException if an I/O error occurs.
	*/
	private static byte[] transmitRequest(String queryParam) throws IOException
	{
		//Create HTTP query for WebAdminServiceWeblet:
		String url = "/syteto/webadmininterface/WebAdminServiceWeblet" + queryParam;
		String host = "127.0.0.1";
		// Always queries loopback port 7990, independent of WebAdmin.httpdPort.
		int port = 7990;
		String user = null;
		String password = null;
		// HTTP/1.0 request with no header fields; the empty line ends the request.
		String requestServerPath = new String("GET " + url + " HTTP/1.0\r\n\r\n");
		HttpTestURL htu = new HttpTestURL("http", host, port, requestServerPath, null, 60, user, password, null);
		htu.execute();
		if (htu.getStatus() == 200)
		{
			return htu.getContent();
		}
		return null;
	}
}
