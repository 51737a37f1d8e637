package ice.util.encoding;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.text.BreakIterator;
import java.util.Locale;

//######################################################################
//
// I/O Streams and Java/Internal Conversion
// 
// Java uses Unicode/UTF-16 for all strings.
//
// Charset names are not consistent (e.g. UTF-8/UTF8), so given
// names are normalized to Java-style names before use.
// 
//######################################################################

public class CharIO {
									
	public static final int DEFAULT_DECODING_BUFFER_SIZE = 4096;

    //
	// Constants for some of the most common names for faster comparing
	//
	public static final String ENC_UTF8="UTF8";
	public static final String ENC_ISO8859_1="ISO8859_1";

	// Default encoding for the host
	private static final String defaultEncoding;

	private static final Object lock = new Object();

	// 
	// The array to get from the given encoding to a Java encoding
	//
	private static HashArray aliases;

	static {
		defaultEncoding = detectDefaultEncoding();
	}

	//
	// Detects the platform default encoding and normalizes its name.
	//
	private static String detectDefaultEncoding() {
		ByteArrayInputStream is = new ByteArrayInputStream(Defs.EMPTY_BYTE_ARRAY);
		InputStreamReader reader = new InputStreamReader(is);
		String enc = reader.getEncoding();
		return normalizeEncoding(enc, true);
	}

	//########################################################################
	//
	// Input streams.
	//
	//########################################################################

	public static String getDefaultEncoding() {
		return defaultEncoding;
	}

	//
	//	Method normalizes a given encoding, mapping it to a java style encoding name
	//
	private static String normalizeEncoding(String encoding, boolean forDefault) {
		int len = encoding.length();
		String xStyleEnc = ENC_ISO8859_1;
		String javaStyle = null;

		//
		// Let's compare the first char and the length.
		//
		switch(len) 
		{
		case 4: {
							// UTF8
							javaStyle = ENC_UTF8;
							xStyleEnc = ENC_UTF8; 
							break; } 
		case 5: if (encoding.charAt(0)=='a' || encoding.charAt(0)=='A') {
									javaStyle = "ASCII";
									break;
								} else
									if (encoding.charAt(0)=='u' || encoding.charAt(0)=='U') {
										javaStyle = "UTF_8";
										xStyleEnc = ENC_UTF8; 
										break;
									}
						break;
		case 6: if (encoding.charAt(0)=='8') {
								// 8859_1
								javaStyle = "8859_1";
								break;
							} else
								if (encoding.charAt(0)=='l' || encoding.charAt(0)=='L') {
									// LATIN1
									javaStyle = "LATIN1";
									break;
								}
						break;
		case 7: if (encoding.charAt(0)=='l' || encoding.charAt(0)=='L') {
								// LATIN_1
								javaStyle = "LATIN_1";
								break;
							} else
								// Unicode
								if (encoding.charAt(0)=='u' || encoding.charAt(0)=='U') {
									javaStyle = "UNICODE";
									xStyleEnc = ENC_UTF8; 
									break;
								}
						break;
		case 8: {  
							// US-ASCII
							javaStyle = "US_ASCII";
							break;
						} 
		case 9: // "ISO8859-1"
						javaStyle = "ISO8859_1";
						break;
		case 10:
						// "ISO-8859-1"
						javaStyle = "ISO_8859_1";
			default: ;
		}


		//
		// Now compare if it is fixed Java-style charset we know
		//
		if (javaStyle != null) {
			if (namesMatch(encoding, javaStyle, len)) {
				return xStyleEnc;
			}
		}
		if (!forDefault) {
			//
			// Final check. Is it same as current default charset?
			//
			if (len == defaultEncoding.length() &&  namesMatch(encoding, defaultEncoding, len))
				return defaultEncoding;
			//
			// Finally, look the upper-case name up in the alias table
			//
			String key = toUpperName(encoding);
			String enc = (String)getAliases().get(key);
			if (enc != null) {
				return enc;
			}
		}
		return encoding;
	}

	private static void initAliases(HashArray aliases) {
		aliases.put("X-SJIS", "SJIS");
		aliases.put("SHIFT-JIS", "SJIS");
		aliases.put("SHIFT_JIS", "SJIS");
		aliases.put("ISO-2022-JP", "");

	// Force the encoding into ISO8859_8, not VISUAL
		aliases.put("VISUAL", "ISO8859_8");
		aliases.put("ISO-8859-8 VISUAL", "ISO8859_8");
		aliases.put("MACINTOSH", "MacRoman");
	}

	private static HashArray getAliases() {
		HashArray a = aliases;
		if (a == null) {
			synchronized(lock) {
				if ((a=aliases) == null) {
					a = new HashArray(lock);
					initAliases(a);
					aliases = a;
				}
			}
		}
		return a;
	}

	public static void addEncodingAlias(String encoding, String alias) {
		getAliases().put(toUpperName(encoding), alias);
	}

	//
	// Compares names s1 and s2 by chars, treating '-' as '_' and ignoring case
	//
	
	private static boolean namesMatch(String s1, String s2, int len) {
		if (s1 == s2) return true;
		//
		// Compare starting from the last chars
		//
		while (len != 0) {
			len--;
			char	ch1=s1.charAt(len); 
			if (ch1=='-') ch1='_'; else 
				if ('a'<=ch1 && ch1<='z') ch1-='a'-'A';
			char	ch2=s2.charAt(len); 
			if (ch2=='-') ch2='_'; else 
				if ('a'<=ch2 && ch2<='z') ch2-='a'-'A';
			if (ch1!=ch2) return false;
		}
		return true;
	}

	private static String toUpperName(String encoding) {
		return encoding.toUpperCase();
	}

	public static Reader createInputStreamReader(InputStream inputStream, String encoding) {
		return createInputStreamReader(inputStream, encoding, false);
	}
	
	//
	// Creates a Reader for the given encoding; if no reader can be made
	// and needDefault is set, falls back to the default encoding
	//
	public static Reader createInputStreamReader(InputStream inputStream, String encoding, boolean needDefault) {
		Reader reader = null;
		String javaEncoding;
		if (encoding == null) {
			javaEncoding = defaultEncoding;
		} else {
			javaEncoding = normalizeEncoding(encoding, false);
		}
		reader = readerFor(inputStream, javaEncoding);
		if (reader == null) {
			try {
				InputStreamReader kbReader = new InputStreamReader(inputStream, javaEncoding);
				reader = kbReader;
				javaEncoding = kbReader.getEncoding();
			}  catch (UnsupportedEncodingException uee) {
				if (Debug.ex) Debug.ex(uee);
			} catch (RuntimeException rex) {
				if (Debug.ex) Debug.ex(rex);
			}
			if (reader == null) {
				if (!needDefault) {
					reader = null;
				} else {
					javaEncoding = defaultEncoding;
					reader = readerFor(inputStream, defaultEncoding);
				}
			}
		}
		if (Debug.trace && reader!=null) Debug.trace("Given encoding=("+encoding+") Java name=("+javaEncoding+")");
		return reader;

	}
	
	//
	// Uses the built-in readers for UTF8 and ISO8859_1
	// 
	private static Reader readerFor(InputStream inputStream, String encoding) {
		Reader reader;

		// Forces pointer comparison
		if (encoding == ENC_UTF8) {
			ReaderUTF8 rr = new ReaderUTF8(inputStream, DEFAULT_DECODING_BUFFER_SIZE);
			// Suppress errors
			//
			rr.setThrowOnBadUTF8(false);
			reader = rr;
		} else if (encoding == ENC_ISO8859_1) {
			ReaderLatin1 rr = new ReaderLatin1(inputStream, DEFAULT_DECODING_BUFFER_SIZE);
			rr.setWin1252Mode();
			reader = rr;
		} else if (encoding == defaultEncoding) {
			// Special case
			reader = new InputStreamReader(inputStream);
		} else {
			reader = null;
		}
		return reader;
	}

	public static Reader createURLReader(URLConnection connection) throws IOException {
		// The charset is the content type's parameter, e.g. "utf-8" from "text/html; charset=utf-8";
		// the content encoding names a compression, not a charset.
		String charset = connection.getContentType();
		int pos = charset == null ? -1 : charset.toLowerCase().indexOf("charset");
		pos = pos == -1 ? -1 : charset.indexOf('=', pos);
		charset = pos == -1 ? null : charset.substring(pos + 1).trim();
		InputStream inputStream = connection.getInputStream();
		if (inputStream!=null) {
			return createInputStreamReader(inputStream, charset, true);
		} else {
			if (Debug.trace) Debug.trace("ALERT: "+connection.getClass().getName()+".getInputStream() returns null for "+connection.getURL()+". Check it is OK.");
			throw new EOFException();
		}
	}
	
	//########################################################################
	// 
	// Break iteration
	//
	//########################################################################

	public static BreakIterator getBreakIterator(Locale locale) {
		String language = locale.getLanguage();
		boolean unknownLanguage = !(language.equals("") || language.equals("") || 
				language.equals("") || language.equals("") || 
				language.equals("") || language.equals(""));
		return unknownLanguage ? null : BreakIterator.getWordInstance(locale);
	}

	
	//########################################################################
	// 
	// Encoding Information
	//
	//########################################################################

	private static HashArray languages;

	private static void initLanguages(HashArray l) {
		l.put("", "");
		l.put("", "");
		l.put("", "");
		l.put("", "");
		l.put("", "");
		l.put("", "");
		l.put("", "");
		l.put("", "");
		l.put("ISO8859_8", "");
		l.put("", "");
		l.put("", "");
		l.put("Johab", "");
		l.put("", "");
		l.put("", "");
		l.put("", "");
		l.put("JISAutoDetect", "");
		l.put("SJIS", "");
		l.put("", "");
		l.put("", "");
		l.put("", "");
		l.put("ISO8859_9", "");
		l.put("MacTurkish", "");
	
	}
	
	private static HashArray getLanguages() {
		HashArray l = languages;
		if (l == null) {
			synchronized(lock) { 
				if ((l=languages) == null) {
					l = new HashArray(lock);
					initLanguages(l);
					languages = l;
				}
			}
		}
		return l;
	}

	public static String getEncodingLanguage(String encoding) {
		String ansiLanguage = null;
		String javaStyle = normalizeEncoding(encoding, false);
		if (javaStyle != ENC_ISO8859_1 && javaStyle!=ENC_UTF8) {
			ansiLanguage = (String)getLanguages().get(javaStyle);
		}
		return ansiLanguage;
	}

	//
	// getEncodingLocale
	//
	//	Returns the locale of the encoding's language, or null if unknown.
	//
	public static Locale getEncodingLocale(String encoding) {
		String ansiLanguage = getEncodingLanguage(encoding);
		return (ansiLanguage == null) ? null : new Locale(ansiLanguage, "", "");
	}

	public static final int CHARSET_DEFAULT	= 0;

	public static final int CHARSET_WINDOWS_1255 = 1;

	public static final int CHARSET_VISUAL = 2;

	public static final int CHARSET_ISO8859_8 = 3;




	public static int getCharsetId(String charset) {
		if (charset.equalsIgnoreCase("windows-1255")) {
			return CHARSET_WINDOWS_1255;
		} else if (charset.equalsIgnoreCase("visual")) {
			return CHARSET_VISUAL;
		} else if (charset.equalsIgnoreCase("iso-8859-8") || charset.equalsIgnoreCase("ISO8859_8")) {
			return CHARSET_ISO8859_8;
		} else {
			return CHARSET_DEFAULT;
		}
	}

	//########################################################################
	// I18N Public Static Methods
	//########################################################################

	public static String 
	utf8ToStr(byte[] utf8Bytes, int byteStart, int len) 
	throws IOException
	{
		char[] strBuffer = new char[len];
		int max = byteStart + len;
		boolean isCorrect = true;
		int charPos = 0;
		int idx = byteStart;
		loop: while (idx != max) {
			int c = utf8Bytes[idx++];
			if (c < 0) {
				// A lead byte must look like 11xxxxxx
				if ((c & 0xC0) != 0xC0) {
					isCorrect = false;
					break loop;
				}
				int numberInQueue;
				int minSymbol;
				if ((c & 0x20) == 0) {
					numberInQueue = 1;
					c &=0x1F;
					minSymbol = 0x80;
				} else if ((c & 0x10) == 0) {
					numberInQueue = 2;
					c &=0x0F;
					minSymbol = 0x800;
				} else if ((c & 0x08) == 0) {
					numberInQueue = 3;
					c &=0x07;
					minSymbol = 0x010000;
				} else if ((c & 0x04) == 0) {
					numberInQueue = 4;
					c &=0x03;
					minSymbol = 0x200000;
				}  else if ((c & 0x02) == 0) {
					numberInQueue = 5;
					c &=0x01;
					minSymbol = 0x4000000;
				} else {
					// incorrect
					isCorrect = false;
					break loop;
				}

				if ((idx + numberInQueue) > max) {
					isCorrect = false;
					break loop;
				}

				do {
					byte nextByte  = utf8Bytes[idx++];
					// Continuation bytes must look like 10xxxxxx
					if ((nextByte & 0xC0) != 0x80) {
						isCorrect = false;
						break loop;
					}
					c = (c << 6) | (nextByte  & 0x03F);
				} while (--numberInQueue != 0);

				if (c < minSymbol) {
					isCorrect = false;
					break loop;
				}
				if (c > 0xFFFF) {
					isCorrect = false;
					break loop;
				}
			}
			strBuffer[charPos++] = (char)c;
		}
		if (!isCorrect) {
			throw new IOException("Bad UTF-8 bytes");
		}
		return new String(strBuffer, 0, charPos);
	}

	public static byte[] strToUTF8(String utf16Str) {
		int len = utf16Str.length();
		char[] ca = new char[len];
		utf16Str.getChars(0, len, ca, 0);
		int nByte = len;
		for (int i = 0; i != len; ++i) {
			int c = ca[i];
			if ((c & ~0x7F) != 0) {
				++nByte;
				// Check for 3-byte case
				if ((c & ~0x7FF) != 0) { ++nByte; }
			}
		}
		byte[] ba = new byte[nByte];
		int offset = 0;
		for (int i = 0; i != len; ++i) {
			int c = ca[i];
			if ((c & ~0x7F) != 0) {
				if ((c & ~0x7FF) == 0) {
					// 2-byte case
					ba[offset++] = (byte)(0xC0 | (c >>> 6));
				} else {
					// 3-byte case
					ba[offset++] = (byte)(0xE0 | (c >>> 12));
					ba[offset++] = (byte)(0x80 | ((c >>> 6) & 0x3F));
				}
				c = 0x80 | (c & 0x3F);
			}
			ba[offset++] = (byte)c;
		}
		if (offset != ba.length) Debug.bug();
		return ba;
	}

	public static int mapWin1252_128_159_toUnicode(int c) {
		return "".charAt(c - 128);
	}
}
