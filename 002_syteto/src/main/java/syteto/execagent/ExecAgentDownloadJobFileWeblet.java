package syteto.execagent;

import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.webadmininterface.WebAdmin;

/**
 * Sends a file of an exec agent job (ExecAgentNetCmd.acquireJobFile): a text file is shown inline,
 * any other file is offered as a download.
 */
public class ExecAgentDownloadJobFileWeblet implements HttpdWebletInterface {

	public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception {
		long execAgentId = request.getParameterAsLong("execAgentId");
		int jobId = request.getParameterAsInt("jobId");
		String fileName = request.getParameterString("fileName");

		ExecAgentConnectDataItem connectDataItem = WebAdmin.getExecAgentConnectDataList().getDataItem(execAgentId);
		if (connectDataItem == null) {
			response.setError(404, "unknown exec agent " + execAgentId);
			return;
		}
		// A null return from acquireJobFile becomes a 404 in sendJobFile.
		sendJobFile(response, fileName, new ExecAgentNetCmd(connectDataItem).acquireJobFile(jobId, fileName));
	}

	/**
	 * Sends a job file: text (no control characters but tab, line and page breaks) as text/plain,
	 * anything else as a download; null data gives 404.
	 */
	public static void sendJobFile(HttpResponse response, String fileName, byte[] data) {
		if (data == null) {
			response.setError(404, "job file " + fileName + " not found");
			return;
		}
		if (isText(data)) {
			response.setContentType("text/plain");
		} else {
			response.setContentType("application/force-download; name=\"" + fileName + "\"");
			response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
			response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
		}
		response.setContent(data);
	}

	/**
	 * Only control bytes below 0x20 count against text. DEL and bytes from 0x80 up pass, so UTF-8
	 * or Latin-1 files show inline. Empty data counts as text.
	 */
	private static boolean isText(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xff;
			if (c < 0x20 && c != '\t' && c != '\n' && c != '\r' && c != '\f') return false;
		}
		return true;
	}
}
