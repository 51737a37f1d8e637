package syteto.jobcontroller;

import syteto.execagent.ExecAgentDownloadJobFileWeblet;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;

/**
 * Sends a file of a cluster job (JobControllerNetCmd.acquireJobFile) from the job's main directory,
 * its cluster directory or an exec agent's directory (directoryType 1, 2, 3): a text file is shown
 * inline, any other file is offered as a download.
 */
public class JobControllerDownloadJobFileWeblet implements HttpdWebletInterface {

	/**
	 * The request parameters go to the job controller as given. The returned content, or null, is
	 * passed to sendJobFile together with the requested name.
	 */
	public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception {
		int jobId = request.getParameterAsInt("jobId");
		int directoryType = request.getParameterAsInt("directoryType");
		long execAgentId = request.getParameterAsLong("execAgentId");
		String fileName = request.getParameterString("fileName");

		ExecAgentDownloadJobFileWeblet.sendJobFile(response, fileName, new JobControllerNetCmd().acquireJobFile(jobId, directoryType, execAgentId, fileName));
	}
}
