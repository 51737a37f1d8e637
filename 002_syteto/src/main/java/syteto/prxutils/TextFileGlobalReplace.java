package syteto.prxutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replaces every occurrence of a text in a text file: the file is read once (bytes kept as
 * ISO-8859-1 characters), replace() works on the text in memory, writeOutput() writes it.
 */
public class TextFileGlobalReplace {

	private String content = null;

	public TextFileGlobalReplace(File file) throws IOException {
		byte[] data = new byte[(int) file.length()];
		InputStream in = new FileInputStream(file);
		try {
			int offset = 0;
			int n;
			while (offset < data.length && (n = in.read(data, offset, data.length - offset)) != -1)
				offset += n;
		} finally {
			in.close();
		}
		// ISO-8859-1 maps each byte to one char and back, so any text that is not replaced is
		// written back as the same bytes, whatever the file's encoding.
		content = new String(data, "ISO-8859-1");
	}

	/**
	 * replaces every occurrence of searchText by replaceText
	 * @return the number of replacements
	 */
	public int replace(String searchText, String replaceText) {
		// An empty search text would match at every position, so nothing is replaced.
		if (searchText.length() == 0)
			return 0;
		StringBuffer sb = new StringBuffer(content.length());
		int count = 0;
		int start = 0;
		int i;
		// Matches do not overlap, and replaced text is not searched again. Replacing "aa" by "a"
		// in "aaaa" gives "aa" with a count of 2.
		while ((i = content.indexOf(searchText, start)) != -1) {
			sb.append(content.substring(start, i));
			sb.append(replaceText);
			start = i + searchText.length();
			count++;
		}
		sb.append(content.substring(start));
		content = sb.toString();
		return count;
	}

	/** the number of occurrences of searchText in the (possibly replaced) text */
	public int getSearchCount(String searchText) {
		if (searchText.length() == 0)
			return 0;
		int count = 0;
		int i = 0;
		while ((i = content.indexOf(searchText, i)) != -1) {
			count++;
			// Matches are counted without overlap: "aa" occurs once in "aaa".
			i += searchText.length();
		}
		return count;
	}

	/** writes the (possibly replaced) text to a file */
	public void writeOutput(File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// Characters of replaceText outside ISO-8859-1 are written as '?'.
			out.write(content.getBytes("ISO-8859-1"));
		} finally {
			out.close();
		}
	}
}
