/*
 * Splits a multipart body into parts at its boundary lines. The constructor finds each boundary
 * with indexOf, skips the line end after it, and trims the line end before the next boundary. It
 * hands each slice to parsePart, which splits the header lines from the data at the first empty
 * line. The results are kept in dispositions.
 */
package syteto.femtowebserver.httpd;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Splits the content of a multipart/form-data HTTP POST into its parts.
 */
public class HttpMultipartUpload {

	private HttpDisposition[] dispositions;

	/**
	 * @param content the content of the request
	 * @param delimiter the boundary named in the Content-Type header field
	 */
	public HttpMultipartUpload(byte[] content, String delimiter) {
		// A single quote character (length 1) is not stripped, since both ends would be the same
		// character.
		if (delimiter.length() >= 2 && delimiter.startsWith("\"") && delimiter.endsWith("\"")) {
			delimiter = delimiter.substring(1, delimiter.length() - 1);
		}
		byte[] boundary = ("--" + delimiter).getBytes(StandardCharsets.ISO_8859_1);
		Vector parts = new Vector();
		// Null content, or content with no boundary, gives zero parts.
		int pos = (content == null) ? -1 : indexOf(content, boundary, 0);
		while (pos != -1) {
			int start = pos + boundary.length;
			// "--" after the boundary ends the content
			if (start + 1 < content.length && content[start] == '-' && content[start + 1] == '-') {
				break;
			}
			// Accepts CRLF, a bare LF, or no line end.
			start = skipLineEnd(content, start);
			int next = indexOf(content, boundary, start);
			if (next == -1) {
				break;
			}
			// the line end before the next boundary belongs to it
			int end = next;
			// For example, "abc\r\n--b" ends the part two bytes early, so its data is "abc".
			if (end > start && content[end - 1] == '\n') {
				end--;
			}
			if (end > start && content[end - 1] == '\r') {
				end--;
			}
			parts.addElement(parsePart(content, start, end));
			// The next boundary also starts the following part.
			pos = next;
		}
		dispositions = new HttpDisposition[parts.size()];
		parts.copyInto(dispositions);
	}

	public HttpDisposition[] getHttpDispositions() {
		return (dispositions);
	}

	private static HttpDisposition parsePart(byte[] content, int start, int end) {
		Vector header = new Vector();
		int lineStart = start;
		// With no empty line, the part has no data, and a last header line without a line end is
		// dropped.
		int dataStart = end;
		for (int i = start; i < end; i++) {
			if (content[i] == '\n') {
				int lineEnd = ((i > lineStart) && (content[i - 1] == '\r')) ? i - 1 : i;
				if (lineEnd == lineStart) {
					dataStart = i + 1;
					break;
				}
				header.addElement(new String(content, lineStart, lineEnd - lineStart, StandardCharsets.ISO_8859_1));
				lineStart = i + 1;
			}
		}
		byte[] data = new byte[end - dataStart];
		System.arraycopy(content, dataStart, data, 0, data.length);
		String[] headerLines = new String[header.size()];
		header.copyInto(headerLines);
		return (new HttpDisposition(headerLines, data));
	}

	private static int skipLineEnd(byte[] content, int pos) {
		if (pos < content.length && content[pos] == '\r') {
			pos++;
		}
		if (pos < content.length && content[pos] == '\n') {
			pos++;
		}
		return (pos);
	}

	private static int indexOf(byte[] content, byte[] pattern, int from) {
		// Returns -1 without looping when the pattern is longer than the content.
		for (int i = from; i <= content.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && content[i + j] == pattern[j]) {
				j++;
			}
			if (j == pattern.length) {
				return (i);
			}
		}
		return (-1);
	}
}
