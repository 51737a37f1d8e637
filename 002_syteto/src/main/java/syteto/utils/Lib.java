package syteto.utils;

import com.jcraft.jzlib.ZInputStream;

import syteto.proxysniffer.ObjectTransfer;
import syteto.proxysniffer.ProxySnifferSettings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Some common utility methods.
 */
public class Lib {
	
	/**
	 * Only static helpers; the private constructor keeps the class from being instantiated.
	 */
	private Lib() {
	}
	
	/**
	 * Set the default number grouping character for all numerical methods of the Lib class
	 */
	public static void setDefaultNumberGroupingSeparator(char newSeparator) {
		// This is a process-wide setting that every format method reads anew, so a change affects
		// all later calls from any thread.
		ProxySnifferSettings.defaultNumberGroupingSeparator = newSeparator;
	}
	
	/**
	 * Get integer from string representation.<br>Check java.lang.Integer.parseInt(String s).
	 * In case the string is not parseable into a integer, <b>-1</b> will be returned.
	 */
	public static int getInt(String s) {
		// An input of "-1" and an unparseable input both give -1, so the result cannot tell them
		// apart.
		return (getInt(s, -1));
	}

	/**
	 * Get integer from string representation.<br>Check java.lang.Integer.parseInt(String s).
	 * In case the string is not parseable into a integer, <b>defaultResult</b> will be returned.
	 */
	private static int getInt(String s, int defaultResult) {
		Integer resultInt = getInteger(s);
		if (resultInt == null) {
			return (defaultResult);
		}
		return (resultInt.intValue());
	}
	
	/**
	 * Get Integer from string representation.<br>Check java.lang.Integer.valueOf(String s)
	 */
	private static Integer getInteger(String s) {
		if (s == null) {
			return (null);
		}
		try {
			// An optional sign is accepted but no surrounding blanks. Empty text and values
			// outside the int range throw, and end up as null.
			return (Integer.valueOf(s));
		} catch (NumberFormatException e) {}
		return (null);
	}
	
	/**
	 * Return float representation as String (en),<br>
	 * for example for 12345.6789 the output will be "12,345.68".<br>
	 * Usable as (debugging) output.
	 */
	public static String formatFloat(float f) {
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setGroupingSeparator(ProxySnifferSettings.defaultNumberGroupingSeparator);
		// Two fixed fraction digits, rounded half-even by DecimalFormat. A float holds only about
		// seven significant digits, so 123456789f prints as "123,456,792.00".
		String formatString = "#,###,###,##0.00";
		DecimalFormat df = new DecimalFormat(formatString, decimalFormatSymbols);
		return (df.format(f));
	}
	
	/**
	 * Return float representation as String (en)
	 * with the specified count of digits after the dot.<br>
	 * Usable as (debugging) output.
	 * 
	 * @param numDigitsAfterDot the count of digits to show after the dot
	 */
	public static String formatFloat(float f, int numDigitsAfterDot) {
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setGroupingSeparator(ProxySnifferSettings.defaultNumberGroupingSeparator);
		// With numDigitsAfterDot of 0 the pattern ends in the dot, and DecimalFormat then always
		// prints it: 12345.6f gives "12,346.". Negative counts behave like 0.
		String formatString = "#,###,###,##0.";
		for (int i = 0; i < numDigitsAfterDot; i++) {
			formatString = formatString + "0";
		}
		DecimalFormat df = new DecimalFormat(formatString, decimalFormatSymbols);
		return (df.format(f));
	}
	
	/**
	 * Return long representation as String (en),<br>
	 * for example for 12345678 the output will be "12,345,678".<br>
	 * Usable as (debugging) output.
	 */
	public static String formatLong(long l) {
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setGroupingSeparator(ProxySnifferSettings.defaultNumberGroupingSeparator);
		String formatString = "#,###,###,##0";
		DecimalFormat df = new DecimalFormat(formatString, decimalFormatSymbols);
		return (df.format(l));
	}

	/**
	 * Return int representation as String (en),<br>
	 * for example for 12345678 the output will be "12,345,678".<br>
	 * Usable as (debugging) output.
	 */
	public static String formatInt(int i) {
		DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
		decimalFormatSymbols.setGroupingSeparator(ProxySnifferSettings.defaultNumberGroupingSeparator);
		String formatString = "#,###,###,##0";
		DecimalFormat df = new DecimalFormat(formatString, decimalFormatSymbols);
		return (df.format(i));
	}

	/**
	 * Format a elapsed time.<br>
	 * If minutes are shown and the remaining seconds are less than 10, a leading 0 (zero) will be added.
	 * If the elapsed seconds value is smaller than zero, the string "---" will be returned.
	 * 
	 * @param elpasedSeconds the seconds to be formated
	 * @return the formatted string
	 */
	public static String formatElapsedSeconds(int elpasedSeconds) {
		if (elpasedSeconds < 0) {
			return ("---");
		}
		// Example: 90061 seconds is 1 day, 1 hour, 1 minute and 1 second, giving "1d 1h 1:01 min".
		// 65 gives "1:05 min" and 45 gives "45 sec".
		int days = elpasedSeconds / 86400;
		int reducedSeconds = elpasedSeconds % 86400;
		int hours = reducedSeconds / 3600;
		reducedSeconds = reducedSeconds % 3600;
		int minutes = reducedSeconds / 60;
		int seconds = reducedSeconds % 60;
		
		StringBuffer result = new StringBuffer(16);
		if (days > 0) {
			result.append(days);
			result.append("d ");
		}
		// Once a larger unit is shown, each smaller unit is printed even when zero: 86405 gives
		// "1d 0h 0:05 min".
		if (hours > 0 || days > 0) {
			result.append(hours);
			result.append("h ");
		}
		if (hours > 0 || days > 0 || minutes > 0) {
			result.append(minutes);
			result.append(":");
		}
		// Seconds get a leading zero only when they follow a minutes value.
		if (seconds < 10 && (hours > 0 || days > 0 || minutes > 0)) {
			result.append('0');
		}
		result.append(seconds);
		if (hours > 0 || days > 0 || minutes > 0) {
			result.append(" min");
		} else {
			result.append(" sec");
		}
		return (result.toString());
	}
	
	/**
	 * Format a elapsed millis in the format minutes:seconds.xxx.<br>
	 * Lesser than 1 second -> "0:00.xxx" <br>
	 * Example: 1635 millis -> 0:01.635
	 */
	public static String formatElapsedMillisToMinutes(long elapsedMillis) {
		if (elapsedMillis < 0) {
			return ("---");
		}
		// Minutes are not carried into hours: 3723004 ms gives "62:03.004".
		int elapsedSeconds = (int) (elapsedMillis / 1000);
		long elapsedMillisRest = elapsedMillis % 1000;
		int minutes = elapsedSeconds / 60;
		int seconds = elapsedSeconds % 60;

		StringBuffer result = new StringBuffer(12);
		result.append(minutes);
		result.append(":");
		if (seconds < 10) {
			result.append("0");
		}
		result.append(seconds);
		result.append(".");
		// These two checks pad the millisecond part to three digits: 5 becomes "005" and 42
		// becomes "042".
		if (elapsedMillisRest < 10) {
			result.append("0");
		}
		if (elapsedMillisRest < 100) {
			result.append("0");
		}
		result.append(elapsedMillisRest);
		return (result.toString());
	}
	
	/**
	 * Return the position of the first occurrence of the specified <code>subarray</code> within
	 * <code>array</code>, starting the search at the specified <code>fromIndex</code>.
	 * 
	 * @param array the array to search in
	 * @param fromIndex the index to start the search
	 * @param subarray the subarray to search for
	 * 
	 * @return the position of the first occurrence of the <code>subarray</code>
	 *         in <code>array</code>, starting the search at position <code>fromIndex</code>,
	 *         or <code>-1</code> if the <code>subarray</code> was not found
	 */
	public static int binaryIndex(byte[] array, int fromIndex, byte[] subarray){
		// This also covers a subarray longer than the array. fromIndex must not be negative, or
		// the comparison indexes before the array start.
		if (fromIndex > (array.length - subarray.length)) {
			return (-1);
		}

		// Naive scan comparing up to subarray.length bytes at each start. An empty subarray never
		// matches because the inner loop does not run, so -1 is returned.
		for (int i = fromIndex; i <= (array.length - subarray.length); i++) {
			for (int j = 0; j < subarray.length; j++) {
				if (array[i + j] != subarray[j]) {
					break;
				}
				if (j == (subarray.length - 1)){
					return (i);
				}
			}
		}
		return (-1);
	}
	
	/**
	 * Merge the given byte arrays into a new one.
	 */
	public static byte[] mergeByteArrays(byte[][] inputArrays) { 
		// No element may be null. The first pass sizes the result so it is allocated once.
		int size = 0;
		for (int i = 0; i < inputArrays.length; i++) { 
			size += inputArrays[i].length;
		}
		byte[] mergedArray = new byte[size];
		// size is reused as the write offset for the next input array.
		size = 0;
		for (int i = 0; i < inputArrays.length; i++) { 
			System.arraycopy(inputArrays[i], 0, mergedArray, size, inputArrays[i].length);
			size += inputArrays[i].length;
		}
		return (mergedArray);
	}
	
	/**
	 * Merge the given two byte arrays into a single new one.
	 * 
	 * @param inputArray1 the first byte array to copy to the result array
	 * @param inputArray2 the second byte array to copy to the result array
	 * 
	 * @return the new byte array with the data from inputArray1 and inputArray2
	 */
	public static byte[] mergeByteArrays(byte[] inputArray1, byte[] inputArray2) { 
		byte[] mergedArray = new byte[inputArray1.length + inputArray2.length];
		System.arraycopy(inputArray1, 0, mergedArray, 0, inputArray1.length);
		System.arraycopy(inputArray2, 0, mergedArray, inputArray1.length, inputArray2.length);
		return (mergedArray);
	}
	
	/**
	 * Compress the specified byte array using deflate and return the result.<br>
	 * If input is null, also null will be returned.
	 */
	public static byte[] compressByteArray(byte[] input) throws IOException {
		if (input == null) {
			return (null);
		}
		// create byte output stream
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		// wrap it into a compresser
		DeflaterOutputStream compresser = new DeflaterOutputStream(byteOutput);
		// compress data
		compresser.write(input, 0, input.length);
		// flush and close all output stuff
		compresser.flush();
		byteOutput.flush();
		// close() finishes the deflate stream and writes the remaining data and trailer, which
		// flush() alone does not. toByteArray() must therefore come after close(). The output is
		// zlib format, as read by decompressByteArray.
		compresser.close();
		byteOutput.close();
		// return result from byte output stream
		return (byteOutput.toByteArray());
	}

	/**
	 * Decompress specified byte array using inflate and return the result.<br>
	 * If input is null, also null will be returned.
	 */
	public static byte[] decompressByteArray(byte[] input) throws IOException {
		if (input == null) {
			return (null);
		}
		// create byte output stream
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		// wrap it into a decompresser
		InflaterInputStream decompresser = new InflaterInputStream(new ByteArrayInputStream(input));
		// create 8 KB buffer
		byte[] buffer = new byte[8192];
		// decompress data
		int bytesRead = decompresser.read(buffer, 0, buffer.length);
		// read() returns -1 only at the end of the data. Corrupt input throws a ZipException,
		// which goes to the caller.
		while (bytesRead != -1) {
			// copy read data into byte output stream 
			byteOutput.write(buffer, 0 , bytesRead);
			// read next part of data
			bytesRead = decompresser.read(buffer, 0, buffer.length);
		}
		// close decompressor and byte output stream
		decompresser.close();
		byteOutput.close();
		// return result from byte output stream
		return (byteOutput.toByteArray());
	}
	
	/**
	 * Decompress the specified input data with <b>gunzip</b>. <br>
	 * In case of any error, the original data will be returned.
	 */
	public static byte[] gunzip(byte[] input) {
		// Only IOException is caught, so a null input fails with a NullPointerException from
		// ByteArrayInputStream instead of being returned.
		try {
			ByteArrayInputStream byteInput = new ByteArrayInputStream(input);
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			// The constructor already reads the gzip header, so input that is not gzip fails here
			// and falls back to the original data.
			GZIPInputStream uncompresser = new GZIPInputStream(byteInput);
			byte[] buffer = new byte[4096];
			int readBytes = uncompresser.read(buffer, 0, buffer.length);
			while (readBytes != -1) {
				byteOutput.write(buffer, 0, readBytes);
				readBytes = uncompresser.read(buffer, 0, buffer.length);
			}
			byteOutput.flush();
			byte[] output = byteOutput.toByteArray();
			byteInput.close();
			uncompresser.close();
			byteOutput.close();
			return (output);
		} catch (IOException ioex) {
			// return original data
			ioex.printStackTrace();
			// The fallback returns the input array itself. Success always returns a new array.
			return (input);
		}
	}

	/**
	 * Decompress the specified input data with <b>inflate</b>. <br>
	 * In case of any error, the original data will be returned.
	 */
	public static byte[] inflate(byte[] input) {
		try {
			ByteArrayInputStream byteInput = new ByteArrayInputStream(input);
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			// nowrap = true expects raw deflate data without zlib header and checksum. This
			// differs from the zlib data that decompressByteArray reads.
			ZInputStream uncompresser = new ZInputStream(byteInput, true);
			byte[] buffer = new byte[4096];
			int readBytes = uncompresser.read(buffer, 0, buffer.length);
			while (readBytes != -1) {
				byteOutput.write(buffer, 0, readBytes);
				readBytes = uncompresser.read(buffer, 0, buffer.length);
			}
			byteOutput.flush();
			byte[] output = byteOutput.toByteArray();
			byteInput.close();
			uncompresser.close();
			byteOutput.close();
			return (output);
		} catch (IOException ioex) {
			// return original data
			ioex.printStackTrace();
			return (input);
		}
	}

	/**
	 * Compress and serialize a Vector with String objects.
	 */
	public static byte[] compressStringVector(Vector data) throws IOException {
		// create byte output stream
		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		// wrap it into a data output stream
		DataOutputStream dataOutputStream = new DataOutputStream(new DeflaterOutputStream(byteOutput));
		// write string vector
		ObjectTransfer.writeObjectStringVector(dataOutputStream, data);
		// flush and close all output streams
		dataOutputStream.flush();
		byteOutput.flush();
		// Closing the DataOutputStream also finishes the deflater, which writes the remaining
		// compressed data. toByteArray() must come after this.
		dataOutputStream.close();
		byteOutput.close();
		return (byteOutput.toByteArray());
	}
	
	/**
	 * Decompress and deserialize a compressed Vector object with String objects.
	 */
	public static Vector decompressStringVector(byte[] data) throws IOException {
		// create data input stream
		DataInputStream dataInputStream = new DataInputStream(new InflaterInputStream(
																		new ByteArrayInputStream(data)));
		// The data must be the deflated output of ObjectTransfer.writeObjectStringVector, as
		// produced by compressStringVector.
		Vector result = ObjectTransfer.readObjectStringVector(dataInputStream);
		dataInputStream.close();
		return (result);
	}
	
	/**
	 * Replace all <b>not specified</b> character values in the input string with escaped codes and return.
	 */
	public static String toAsciiString(String input, boolean keepNewline) {
		if (input == null) {
			return (null);
		}
		// create buffer for output string
		StringBuffer output = new StringBuffer();
		// iterate over input
		for (int i = 0; i < input.length(); i++) {
			char readChar = input.charAt(i);
			// Only printable ASCII 32 to 126 passes unchanged. Any other char, including those
			// above 126, becomes its decimal code in brackets: 'é' gives "[233]".
			if (readChar >= 32 && readChar <= 126) {
				output.append(readChar);
			} else {
				switch (readChar) {
				case '\n':
					output.append("\\n");
					// With keepNewline the visible "\n" is followed by the real newline, so the
					// output still breaks lines where the input did.
					if (keepNewline) {
						output.append(readChar);
					}
					break;
				case '\r':
					output.append("\\r");
					break;
				case '\t':
					output.append("\\t");
					break;
				default:
					output.append("[" + ((int) readChar) + "]");
				}
			}
		}
		return (output.toString());
	}
	
	/**
	 * Decide if the byte array seems to contain ASCII content.
	 */
	public static boolean isAsciiContent(byte[] input) {
		if (input == null) {
			return (false);
		}
		if (input.length == 0) {
			return (false);
		}
		int total = input.length;
		int match = 0;
		for (int i = 0; i < total; i++) {
			// Java bytes are signed, so values 128 to 255 are negative and never pass the 32 to
			// 126 test.
			if ((input[i] >= 32 && input[i] <= 126) || input[i] == '\n' 
											|| input[i] == '\r' || input[i] == '\t') {
				match++;
			}
		}
		// decide if most data bytes match
		if (((float) match / (float) total) > 0.95f) {
			return (true);
		}
		return (false);
	}
	
	/**
	 * Decide if the byte array seems to contain ASCII content. <br>
	 * A defined maximum of bytes will be used only to decide.
	 */
	public static boolean isAsciiContent(byte[] input, int maxLength) {
		if (input == null) {
			return (false);
		}
		if (input.length == 0) {
			return (false);
		}
		// ensure the maximum length is respected
		int total = input.length;
		// maxLength should be positive. With 0 the ratio below is 0/0, which is NaN, and the
		// result is false.
		if (total > maxLength) {
			total = maxLength;
		}
		int match = 0;
		for (int i = 0; i < total; i++) {
			if ((input[i] >= 32 && input[i] <= 126) || input[i] == '\n' 
											|| input[i] == '\r' || input[i] == '\t') {
				match++;
			}
		}
		// decide if most data bytes match
		if (((float) match / (float) total) > 0.95f) {
			return (true);
		}
		return (false);
	}

	/**
	 * Replace all special character values in the input string with escaped codes and return.
	 */
	public static String toHtmlText(String input) {
		return (toHtmlText(input, false));
	}
	
	/**
	 * Replace all special character values in the input string with escaped codes and return.
	 */
	public static String toHtmlText(String input, boolean preserveRepeatingWhitespace) {
		if (input == null) {
			// Null yields an empty string, unlike toAsciiString, which returns null.
			return ("");
		}
		// create buffer for output string
		StringBuffer output = new StringBuffer();
		// iterate over input
		for (int i = 0; i < input.length(); i++) {
			char readChar = input.charAt(i);
			// Each char is handled exactly once, so the '&' of an emitted entity is never escaped
			// again. Unlisted chars, including non-ASCII ones, pass unchanged.
			switch(readChar) {
				case '\t':
					// escape tabulator character
					output.append("&nbsp;&nbsp;&nbsp;&nbsp;");
					break;
				case ' ':
					// HTML collapses runs of blanks, so repeated blanks stay visible only with
					// this flag.
					if (preserveRepeatingWhitespace) {
						// escape blank character
						output.append("&nbsp;");
					} else {
						output.append(readChar);
					}
					break;
				case '"':
					// escape double quote 
					output.append("&quot;");
					break;
				case '&':
					// escape ampersand (et symbol)
					output.append("&amp;");
					break;
				case '\'':
					// escape apostrophe
					output.append("&#039;");
					break;
				case '/':
					// escape forward slash
					output.append("&#047;");
					break;
				case ':':
					// escape colon
					output.append("&#058;");
					break;
				case ';':
					// escape semicolon
					output.append("&#059;");
					break;
				case '<':
					// escape less than (open tag)
					output.append("&#060;");
					break;
				case '>':
					// escape greater than (close tag)
					output.append("&#062;");
					break;
				case '@':
					// escape at symbol
					output.append("&#064;");
					break;
				case '\\':
					// escape back slash
					output.append("&#092;");
					break;
				case '^':
					// escape caret
					output.append("&#094;");
					break;
				case '`':
					// escape backtick
					output.append("&#096;");
					break;
				default:
					output.append(readChar);
					break;
			}
		}
		return (output.toString());
	}
	
	/**
	 * For the input string, use only ASCII characters,
	 * replace every other character with the dot symbol '.' (dec = 46).<br>
	 * Escape special HTML characters as well.<br>
	 * This can be used to replace characters in a byte array after
	 * the binary data was wrapped to a String with: new String(myByteArray);
	 * 
	 * @return the escaped and html escaped string
	 */
	public static String toHtmlAsciiText(String input, boolean preserveRepeatingWhitespace) {
		if (input == null) {
			return ("");
		}
		int count = input.length();
		if (count == 0) {
			return ("");
		}
		StringBuffer output = new StringBuffer();
		for (int i = 0; i < count; i++) {
			char readChar = input.charAt(i);
			// Tabs, newlines and all chars above 126 become '.' here, so the tab rule in
			// toHtmlText never applies to this output.
			if (readChar >= 32 && readChar <= 126) {
				output.append(readChar);
			} else {
				// replace with '.' (dec = 46)
				output.append('.');
			}
		}
		// preserve whitespaces (repeating blanks and tabulators)
		// and return
		return (toHtmlText(output.toString(), preserveRepeatingWhitespace));
	}

	/**
	 * Truncate the specified String to a given length.<br>
	 * If the String is longer than the defined max length, 
	 * the truncated String will end with the specified <code>suffix</code>.
	 * 
	 * @param input the String to truncate
	 * @param maxLength the defined maximum length of the return value
	 * @param suffix the suffix to put to the end of the truncated String
	 * 
	 * @return the truncated String
	 */
	public static String truncateString(String input, int maxLength, String suffix) {
		// Requires a non-null input and suffix, and suffix.length() <= maxLength, or substring
		// throws. Example: "abcdefghij" with 8 and "..." gives "abcde...", exactly 8 chars.
		if (input.length() <= maxLength) {
			return (input);
		}
		// truncate to max length - suffix length
		String output = input.substring(0, maxLength - suffix.length());
		// append defined suffix to the truncated String
		return (output + suffix);
	}

	/**
	 * Replace a specified text pattern in a String.<br>
	 * 
	 * @param input the String to replace stuff in
	 * @param patternToReplace the pattern to replace
	 * @param replacementPattern the pattern to replace the other pattern
	 * @param maxCount which occurrence of the pattern to replace, <br>
	 *                 0 = replace all occurrences, with 1 the first occurrence is replaced,
	 *                 with 2 only the 2nd occurrence, etc.
	 * 
	 * @return the String with replaced stuff
	 */
	public static String replaceTextPattern(String input, String patternToReplace,
									String replacementPattern, int maxCount) {
		String output = new String(input);
		// search for string to replace
		int patternLocation = output.indexOf(patternToReplace);
		// Every occurrence is counted, replaced or not. So with maxCount 2, "x" to "y" in "x-x-x"
		// gives "x-y-x".
		int counter = 0;
		// After a replacement the search resumes behind the inserted text, so a replacement
		// containing the pattern is not replaced again. After a skipped match it resumes behind
		// the pattern, so overlapping occurrences are not counted: "aa" occurs once in "aaa".
		while (patternLocation >= 0) {
			counter = counter + 1;
			if (maxCount == 0 || maxCount == counter) {
				// preceeding source string + replacement string + pattern end
				output = output.substring(0, patternLocation) 
							+ replacementPattern
							+ output.substring(patternLocation + patternToReplace.length());
				// search for next match
				patternLocation = output.indexOf(patternToReplace, 
									patternLocation + replacementPattern.length());
			} else {
				// search for next match
				patternLocation = output.indexOf(patternToReplace, 
						patternLocation + patternToReplace.length());
			}
		}
		return (output);
	}
	
	/**
	 * Extract a single token from a String.<br>
	 * If <code>tokenNr</code> is 4, the 4th token will be returned,
	 * null if not found (also for a zero or negative <code>tokenNr</code>).
	 */
	public static String extractTextToken(String input, int tokenNr, String delim) {
		if (input == null) {
			return (null);
		}
		// check for delimiterPattern
		if (delim == null) {
			return (null);
		}
		// delim is a set of single chars. StringTokenizer merges adjacent delimiters and skips
		// leading ones, so empty fields are not counted: token 2 of "a,,b" with "," is "b".
		StringTokenizer stTok = new StringTokenizer(input, delim);
		int counter = 0;
		while (stTok.hasMoreTokens()) {
			counter++;
			String token = stTok.nextToken();
			if (counter == tokenNr) {
				return (token);
			}
		}
		return (null);
	}

	/**
	 * Trim whitespaces and other characters from start and end of a String.<br>
	 * The trim method of the <code>java.lang.String</code> class is used.
	 */
	public static String trimString(String input) {
		if (input == null) {
			return (null);
		}
		return (input.trim());
	}

	/**
	 * Split a String into fragments. The preferred fragment length can be specified.
	 */
	public static String[] splitString(String input, int preferredFragmentSize) {
		if (input == null) {
			return (null);
		}
		// check if a correct fragment size was specified
		if (preferredFragmentSize < 1) {
			// A zero-length buffer would read 0 chars forever, so sizes below 1 are refused.
			throw (new RuntimeException("invalid fragment size"));
		}
		Vector fragments = new Vector();
		try {
			// create reader
			BufferedReader bufferedReader = new BufferedReader(new StringReader(input));
			// create buffer to read char data from input string
			char[] buffer = new char[preferredFragmentSize];
			// read first fragment
			int readLength = bufferedReader.read(buffer, 0, preferredFragmentSize);
			// With a StringReader underneath, each read fills the buffer until the input runs out.
			// So all fragments are full size except the last: "abcdefg" with 3 gives "abc", "def",
			// "g". Empty input gives an empty array. A surrogate pair may be split across
			// fragments.
			while (readLength != -1) {
				// add fragment to Vector
				fragments.addElement(new String(buffer, 0, readLength));
				// read next fragment
				readLength = bufferedReader.read(buffer, 0, preferredFragmentSize);
			}
			bufferedReader.close();
			// create String array to hold fragments
			String[] result = new String[fragments.size()];
			// fill data
			for (int i = 0; i < fragments.size(); i++) {
				result[i] = (String) fragments.elementAt(i);
			}
			return (result);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return (null);
	}
	
	/**
	 * Get the hostname for an IP address (like 203.0.113.10 -> host.example)<br>
	 * In case the lookup fails an empty String will be returned!
	 * 
	 * @param ipAddress for which to find the according hostname
	 * 
	 * @return the hostname for a specified IP address (like 203.0.113.10 -> host.example)
	 */
	public static String getHostName(String ipAddress) {
		try {
			// For a literal IP, getByName does no lookup. getHostName then does a reverse lookup
			// and returns the address text itself if that fails. The empty string comes only from
			// an exception, such as an unknown host name.
			return (InetAddress.getByName(ipAddress).getHostName());
		} catch (Exception ex) {
			return ("");
		}
	}

	/**
	 * Get this systems network name.
	 * 
	 * @return the name of this system in the network
	 */
	public static String getLocalHostName() {
		try {
			// An empty string means the local lookup failed.
			return (InetAddress.getLocalHost().getHostName());
		} catch (Exception ex) {
			return ("");
		}
	}

	/**
	 * Get this systems primary IP address (like 203.0.113.35)
	 * 
	 * @return the primary IP address of this system (like 203.0.113.35)
	 */
	public static String getLocalHostIpAddress() {
		try {
			return (InetAddress.getLocalHost().getHostAddress());
		} catch (Exception ex) {
			return ("");
		}
	}
	
	/**
	 * Decides if the given byte array seems to contain a HTML document.
	 * 
	 * @param input the byte array to decide
	 * 
	 * @return true if the given byte array seems to contain a HTML document, <br>
	 *         otherwise false
	 */
	public static boolean isHeuristicHtmlContent(byte[] input) {
		if (input == null) {
			return (false);
		}
		if (input.length < 10) {
			return (false);
		}
		
		// byte array max length for decision: 
		//                                     using 1000 because maybe comment or whitespace
		//                                     at the beginning
		int maxLength = 1000;
		if (!isAsciiContent(input, maxLength)) {
			return (false);
		}
		
		String inputStr = null;
		if (input.length < maxLength) {
			// Uses the platform default charset; the bytes passed the mostly-ASCII test above.
			inputStr = new String(input);
		} else {
			// truncate to max 1000 byte, decide only on the first content
			inputStr = new String(input, 0, maxLength);
		}
		// count only the first sub strings whether they are "<html>" or "<!doctype html "
		int noCount = 0;
		// Lines are split on CR and LF, and blank lines are skipped. Only the first three
		// non-empty lines are examined. A line matches only if, trimmed and upper-cased, it starts
		// with "<!DOCTYPE HTML " including the blank, or with "<HTML>".
		StringTokenizer stTok = new StringTokenizer(inputStr, "\r\n");
		while (stTok.hasMoreTokens()) {
			// trim and convert to upper case
			String token = stTok.nextToken().trim().toUpperCase();
			if (token.length() == 0) {
				continue; // ignore empty line
			}
			noCount++;
			if (noCount > 3) {
				break;
			}
			if (token.startsWith("<!DOCTYPE HTML ")) {
				return (true);
			} else if (token.startsWith("<HTML>")) {
				return (true);
			}
		}
		return (false);
	}
	
	/**
	 * Escape XML string. In the given <code>text</code> the following substitutions will be made: <br>
	 * -> &quot;&amp;&quot;: &amp;amp; <br>
	 * -> &quot;&lt;&quot;: &amp;lt; <br>
	 * -> &quot;&gt;&quot;: &amp;gt; <br>
	 * -> &quot;&quot;&quot;: &amp;quot; <br>
	 * 
	 * @param text the text to escape
	 * 
	 * @return the escaped <code>text</code>
	 */
	public static String escapeXmlString(String text) {
		if (text == null) {
			return (null);
		}
		StringBuffer escapedText = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char readChar = text.charAt(i);
			// Apostrophes are not escaped. The single pass keeps the '&' of emitted entities from
			// being escaped again.
			switch (readChar) {
				case '&':
					escapedText.append("&amp;");
					break;
				case '"':
					escapedText.append("&quot;");
					break;
				case '<':
					escapedText.append("&lt;");
					break;
				case '>':
					escapedText.append("&gt;");
					break;
				default:
					escapedText.append(readChar);
					break;
			}
		}
		return (escapedText.toString());
	}
	
	/**
	 * Escape a text for an HTML attribute value: &amp;, &lt;, &gt;, the double quote and the
	 * apostrophe are replaced by entities, everything else passes unchanged.
	 * 
	 * @param text the text to escape
	 * 
	 * @return the escaped <code>text</code>, or null for null
	 */
	public static String toHtmlAttribute(String text) {
		if (text == null) {
			return (null);
		}
		return (text.replace("&", "&amp;").replace("\"", "&quot;").replace("'", "&#39;").replace("<", "&lt;").replace(">", "&gt;"));
	}
	
	/**
	 * Unescape XML string. In the given <code>text</code> the following substitutions will be made: <br>
	 * -> &quot;&amp;amp;&quot;: &amp; <br>
	 * -> &quot;&amp;lt;&quot;: &lt; <br>
	 * -> &quot;&amp;gt;&quot;: &gt; <br>
	 * -> &quot;&amp;quot;&quot;: &quot; <br>
	 * 
	 * @param text the text to unescape
	 * 
	 * @return the unescaped <code>text</code>
	 */
	public static String unescapeXmlString(String text) {
		if (text == null) {
			return (null);
		}
		// "&amp;" must be replaced last, so "&amp;lt;" becomes "&lt;" and not "<". This mirrors
		// escapeXmlString.
		String unescapedText = replaceTextPattern(text, "&lt;", "<", 0);
		unescapedText = replaceTextPattern(unescapedText, "&gt;", ">", 0);
		unescapedText = replaceTextPattern(unescapedText, "&quot;", "\"", 0);
		unescapedText = replaceTextPattern(unescapedText, "&amp;", "&", 0);
		return (unescapedText);
	}
}
