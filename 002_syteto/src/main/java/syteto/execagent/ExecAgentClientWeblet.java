/*
 * Runs the same request protocol over HTTP: the bytes of the "execAgentData" upload become the
 * input stream of the inherited execute, whose output is buffered in memory and returned as an
 * application/octet-stream response.
 */
package syteto.execagent;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// handles exec agent requests received as HTTP upload

public class ExecAgentClientWeblet extends ExecAgentClientThread implements HttpdWebletInterface {
	
	/**
	 * The streams are flushed before toByteArray so every written byte is in the buffer; a request
	 * rejected by the ticket checks yields an empty body.
	 */
	public void execute(HttpRequest req, HttpResponse resp, HttpdProperties props) throws Exception {
		byte[] requestData = req.getUploadFile("execAgentData").getData();
		ByteArrayInputStream inStream = new ByteArrayInputStream(requestData);
		DataInputStream input4execute = new DataInputStream(inStream);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(512);
		DataOutputStream output4execute = new DataOutputStream(outStream);
		execute(input4execute, output4execute, req.getRemoteAddress());
		try { input4execute.close(); } catch (Exception e2) {}
		try { inStream.close(); } catch (Exception e2) {}
		output4execute.flush();
		outStream.flush();
		try { output4execute.close(); } catch (Exception e2) {}
		try { outStream.close(); } catch (Exception e2) {}
		resp.setContent(outStream.toByteArray());
		resp.setContentType("application/octet-stream");
	}
}
