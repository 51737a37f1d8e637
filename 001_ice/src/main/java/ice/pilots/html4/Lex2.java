package ice.pilots.html4;

import ice.debug.Debug;
import ice.dombase.LexBase;
import ice.util.ICEException;
import ice.util.encoding.CharIO;
import ice.util.io.LazyCachedInputStream;
import ice.util.io.MarkerInputStream;
import ice.util.memory.MemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

final class Lex2 extends LexBase {
  // Normalized encoding name that should be applied after
  // finishing current buffer stack (in restoreBuffer).
  private String pendingEncoding;
  // Encoding name currently in use
  String curEncoding;
  private boolean encodingLocked = false;
  private MarkerInputStream markerStream;
  private LazyCachedInputStream cachedStream;
  private final ProgressDetail progressDetail = new ProgressDetail();


  /**
   * Register a callback.
   */
  Lex2(LexCallback cb) {
    super(cb);
    char_buf = new char[4096];
  }

  /**
   * Append a StringBuffer object to current buffer.
   */
  void appendGeneratedContent(StringBuffer in) {
    int len = in.length();
    if(len != 0) {
        ensureCapacity(len);
        in.getChars(0, len, char_buf, bufEnd);
        bufEnd += len;
    }
  }

  public void appendGeneratedContent(String string) {
      int len = string.length();
      if(len != 0) {
        ensureCapacity(len);
        string.getChars(0, len, char_buf, bufEnd);
        bufEnd += len;
      }
  }

  /**
   * Ensure that char_buf is large enough to add 'len' chars.
   */
  private void ensureCapacity(int len) {
    // Only chars from mark to bufEnd are kept. Example: length 4096, mark 1000, bufEnd 4000, len
    // 500 gives 3000 kept chars plus 500 needed, which fits, so the data is moved to the start.
    // Otherwise the buffer grows to the larger of the need and double the length.
    int bufLen = char_buf.length;
    if(bufEnd + len > bufLen) {
      int copySize = bufEnd - mark;
      int adjLen = copySize + len;
      if(adjLen <= bufLen) {
        // Let it be - just move currently used part to the beginning
        // of the buffer.
        System.arraycopy(char_buf, mark, char_buf, 0, copySize);
      }
      else {
        // Expand the array
        char[] newBuf = new char[adjLen > bufLen * 2 ? adjLen : bufLen * 2];
        System.arraycopy(char_buf, mark, newBuf, 0, copySize);
        char_buf = newBuf;
      }
      mark = 0;
      bufEnd = copySize;
    }
  }

   private void closeStreams() throws IOException {
    if (markerStream != null) {
        markerStream = null;
    }
    if (cachedStream != null) {
        cachedStream = null;
    }

  }

  public void close() throws IOException {
      closeStreams();
      super.close();
  }

  public int available() throws IOException {
    return markerStream.available();
  }

  public int read() throws IOException {
    return markerStream.read();
  }

  public int read(byte[] b) throws IOException {
    return markerStream.read(b);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return markerStream.read(b, off, len);
  }

  public long skip(long len) throws IOException {
    return markerStream.skip(len);
  }

  void setInputStream(InputStream inputStream, String enc) {
    sourceInputStream = inputStream;
      if(inputStream instanceof MarkerInputStream) {
        markerStream = (MarkerInputStream)inputStream;
      }
      else {
          // Non-marker streams are wrapped so the start can be marked and reset to when re-reading
          // with another encoding.
          cachedStream = new LazyCachedInputStream(inputStream, 512);
	      markerStream = new MarkerInputStream(cachedStream);
      }
    markerStream.mark();
    if(enc == null) {
      enc = CharIO.getDefaultEncoding();
    }
    applyEncoding(enc);
  }

  /**
   * Return current actual character encoding in use.
   */
  String getEncoding() {
    return curEncoding;
  }

  /**
   * Request a new encoding.
   *
   * @return true if reader will be restarted with new encoding in
   *         restoreBuffer(); false otherwise.
   */
  boolean applyEncodingChange(String enc) {
    // This only records the request, and the restart happens in restoreBuffer. It returns false
    // when locked, when the name equals curEncoding exactly, or when no stream is attached. enc
    // must not be null.
    boolean willRestart = false;

    // Don't allow to change encoding if it is locked.
    if(!encodingLocked) {
      // Avoid restart if same encoding is being applied.
      if(!enc.equals(curEncoding)
         // There should be stream attached.
         && sourceInputStream != null) {
        pendingEncoding = enc;
        willRestart = true;
      }
    }
    return willRestart;
  }

  /**
   * Set a flag for avoiding encoding changes.
   */
  void setLockedEncoding(boolean locked) {
    encodingLocked = locked;
  }

  private void restartWithEncoding(String enc) {
    if(sourceInputStream != null) {
      applyEncoding(enc);
      try {
        // A failed reset is only logged, and the counters are reset anyway.
        markerStream.reset();
      } catch (IOException ex) {
          if(Debug.ex) Debug.ex(ex);
      }
      // Reset trivial fields to make it work.
      mark = 0;
      bufEnd = 0;
      lexerState = TEXT_STATE;
      done = false;
      inputReadProgress = 0;
      memoryCheckCounter = 0;
      lineNumber = 0;
    }
  }

  private void applyEncoding(String enc) {
    enc = normalizeEncodingName(enc);

    // The reader pulls bytes through this object's read methods, that is, from markerStream. If no
    // reader is made, ISO8859_1 is used. curEncoding takes the name the reader reports.
    Reader reader = CharIO.createInputStreamReader(this, enc);
    if(reader == null) {
      enc = "ISO8859_1";
      reader = CharIO.createInputStreamReader(this, enc);
    }

    if(reader instanceof InputStreamReader) {
      enc = ((InputStreamReader)reader).getEncoding();
    }

    curEncoding = enc;
    setReader(reader);
  }

  /* Strips surrounding quotes; returns null for an empty name. */
    private static String normalizeEncodingName(String encoding)
    {
        if (encoding != null) {
            int     length;

            if ((length =encoding.length()) == 0) {
                encoding = null;    // Set to null
            } else {
                int     fidx, lidx;
                char    fc, lc;
                boolean q1, q2;

                fc = encoding.charAt(0);
                lc = encoding.charAt(length - 1);
                q1 = (fc == '"' || fc == '\'');     // Quote at start?
                q2 = (lc == '"' || lc == '\'');     // Quote at end?

                // Leading and trailing quotes are stripped independently. A lone quote or an empty
                // pair yields null.
                fidx = q1 ? 1 : 0;
                lidx = q2 ? length-1 : length;
                if (fidx >= lidx) {
                    encoding = null;        // Set to null
                } else {
                    encoding = encoding.substring(fidx, lidx);
                }
            }
        }
        return encoding;
    }



  protected void restoreBuffer(char[] b, int mark, int endOfFileOffset) {
    super.restoreBuffer(b, mark, endOfFileOffset);

    // A pending change waits until the outermost buffer is restored.
    if(lexerNestingLevel == 1) {
      // Check pending encoding change.
      if(pendingEncoding != null) {
        restartWithEncoding(pendingEncoding);
        pendingEncoding = null;
      }
    }
  }

  protected void readAtLeast(int charsRequired) throws IOException {
    int progressBefore = inputReadProgress;
    super.readAtLeast(charsRequired);
    // progressDetail is one shared instance, overwritten on every read. It describes only the
    // chars just appended, ending at bufEnd.
    progressDetail.length = this.inputReadProgress - progressBefore;
    progressDetail.startpos = bufEnd - progressDetail.length;
    progressDetail.buf = char_buf;
    progressDetail.enc = curEncoding;
    ((LexCallback)callback).progress(this.inputReadProgress, progressDetail);
  }

  protected void checkMemory() throws IOException {
    if(memoryCheckCounter > 0) {
      memoryCheckCounter--;
    }
    else {
      if(MemoryManager.getInstance().isLowMemory()) {
        throw new ICEException(1, 3, 2);
      }
      // Memory is then tested again only after 200 further calls.
      memoryCheckCounter = 200; // Don't check every token.
    }
  }

}
