/*
 * Performs one HTTP or HTTPS request on a fresh connection and records timing and size figures for
 * it. run opens the socket and times that step, then writes the prebuilt request header. It then
 * parses the response header and content on the same stream and copies their timings and sizes
 * into fields. The getters are only meaningful after run has returned. On full success run wraps
 * this thread in a SpeedTestClientStatisticElement; after any failure that element stays null.
 */
package syteto.speedtest;

import syteto.utils.HttpResponseContent;
import syteto.utils.HttpResponseHeader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

public class SpeedTestClientThread extends Thread {

	
	private String protocol = null;
	private String host = null;
	private int port = -1;
	private byte[] requestHeader = null;
	
	private HttpResponseHeader responseHeader = null;
	private HttpResponseContent responseContent = null;
	
	/**
	 * -1 marks a value that was not measured; after a failure, every later step's fields keep -1.
	 */
	private long socketOpenTime = -1;
	private long requestTransmitTime = -1;
	private long requestTransmitSize = -1;
	private long responseHeaderWaitTime = -1;
	private long responseHeaderReceiveTime = -1;
	private long responseHeaderSize = -1;
	private long responseContentReceiveTime = -1;
	private long responseContentReceiveSize = -1;
	private int httpStatusCode = -1;
	
	private SpeedTestClientStatisticElement statisticElement = null;
	

	/**
	 * No I/O happens here; everything is done in run.
	 */
	public SpeedTestClientThread(String protocol, String host, int port, byte[] requestHeader) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.requestHeader = requestHeader;
	}
	
	public HttpResponseHeader getHttpResponseHeader() {return(responseHeader);}
	public HttpResponseContent getHttpResponseContent() {return(responseContent);}

	public long getSocketOpenTime() {return(socketOpenTime);}
	public long getRequestTransmitTime() {return(requestTransmitTime);}
	public long getRequestTransmitSize() {return(requestTransmitSize);}
	public long getResponseHeaderWaitTime() {return(responseHeaderWaitTime);}
	public long getResponseHeaderReceiveTime() {return(responseHeaderReceiveTime);}
	public long getResponseHeaderSize() {return(responseHeaderSize);}
	public long getResponseContentReceiveTime() {return(responseContentReceiveTime);}
	public long getResponseContentReceiveSize() {return(responseContentReceiveSize);}
	
	public int getHttpStatusCode() {return(httpStatusCode);}

	
	/**
	 * Parsing happens inside the HttpResponseHeader constructor, which reads from in; it must run
	 * before the content is read so that the content starts right where the header ended.
	 */
	private static HttpResponseHeader receiveHttpResponseHeader(BufferedInputStream in) throws IOException {
		HttpResponseHeader responseHeader = new HttpResponseHeader(null, in, 0, null, null);
		return(responseHeader);
	}
	
	/**
	 * Gets the already parsed header so the content reader continues on the same stream after it.
	 */
	private static HttpResponseContent receiveHttpResponseContent(HttpResponseHeader header, BufferedInputStream in) throws IOException {
		HttpResponseContent responseContent = new HttpResponseContent(null, header, in, 0, null);
		return(responseContent);
	}
	
	
	public SpeedTestClientStatisticElement getStatisticElement() {return(statisticElement);}
	
	
	public void run() {

		Socket socket = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;

		try {
			
			if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {
				// The socket open time includes host name resolution for both protocols. For https
				// the TLS handshake normally starts on the first write, so it falls into the
				// request transmit time instead.
				long start = System.currentTimeMillis();
				socket = protocol.equalsIgnoreCase("https") ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
				socketOpenTime = System.currentTimeMillis() - start;
				
				// A small output buffer suffices because only the request header is written; the
				// input buffer size comes from the client's -buffer option.
				out = new BufferedOutputStream(socket.getOutputStream(), 2048);
				in = new BufferedInputStream(socket.getInputStream(), SpeedTestClient.receiveBufferSize);
			}
			
			long start = System.currentTimeMillis();
			out.write(requestHeader, 0, requestHeader.length);
			// The flush must come before the clock stops, otherwise the time would cover only the
			// copy into the buffer.
			out.flush();
			requestTransmitTime = System.currentTimeMillis() - start;
			requestTransmitSize = requestHeader.length;
			
			responseHeader = receiveHttpResponseHeader(in);
			responseHeaderWaitTime = responseHeader.getHeaderWaitTime();
			responseHeaderReceiveTime = responseHeader.getHeaderReceiveTime();
			responseHeaderSize = responseHeader.getHeaderSize();
			
			responseContent = receiveHttpResponseContent(responseHeader, in);
			responseContentReceiveTime = responseContent.getReceiveTime();
			responseContentReceiveSize = responseContent.getContentLength();
			
			httpStatusCode = responseHeader.getHttpStatusCode();
			
			out.close();
			out = null;
			
			in.close();
			in = null;
			
			// For https the socket stays non-null here and is closed in the finally block instead,
			// so it ends closed in both cases.
			if (protocol.equalsIgnoreCase("http")) {
				socket.close();
				socket = null;
			}
			
			// Created only when every step succeeded, so callers see null after any failure.
			statisticElement = new SpeedTestClientStatisticElement(this);

		} catch (Exception e) {
			// The exception is not rethrown; a failure shows only as the null statistic element
			// and the -1 fields.
			e.printStackTrace();
		
		} finally {
			
			// The null checks skip the streams already closed and nulled on the success path.
			if (out != null) {
				try {out.close();} catch (Exception e2) {}
			}
			
			if (in != null) {
				try {in.close();} catch (Exception e2) {}
			}
			
			if (socket != null) {
				try {socket.close();} catch (Exception e) {}
			}
		}
		
	}

}
