package syteto.proxysniffer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Builds the record of a request/response pair as the recording proxy does: the request is read
 * from the browser's bytes and transmitted (which takes its request line out of the header), the
 * response is read from the server's bytes.
 */
public class RecordedExchange {

	public static ProxyDataRecord record(String rawRequest, String rawResponse) throws Exception {
		// ISO-8859-1 maps each char to one byte, so the raw header bytes stay exactly as written.
		HttpRequest request = new HttpRequest(new ByteArrayInputStream(rawRequest.getBytes("ISO-8859-1")), null, new Vector());
		// Transmitting takes the request line out of the header as the proxy does. The bytes sent
		// are thrown away.
		request.transmitRequest(new BufferedOutputStream(new ByteArrayOutputStream()), false, true);
		// The response is read with the request it answers.
		HttpResponse response = new HttpResponse(new BufferedInputStream(new ByteArrayInputStream(rawResponse.getBytes("ISO-8859-1"))), request, new Vector());
		ProxyDataRecord record = new ProxyDataRecord(request);
		record.setHttpResponse(response);
		return record;
	}
}
