package syteto.utils;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads the lines of an input file of a load test one by one and splits each into variable
 * values (columns). Lines starting with the comment tag and empty lines are skipped. At the end of
 * the file, reading stops or starts again from the beginning.
 */
public abstract class AbstractInputFileReader
{
 public static final int EOF_REOPEN_FILE = 1;
 public static final int EOF_STOP_READ = 2;

 protected String fileName;
 protected String charEncoding;
 private String commentTag;
 private String varDelimiter;
 private int eofAction;
 private boolean trimValues = false;
 private String[] lineVars = null;
 private boolean validLineRead = false;

 /**
  * @param charEncoding the character set of the file as in HttpLoadTest: 1 = platform default,
  *                     2 = ISO-8859-1, 3 = UTF-8
  */
 protected AbstractInputFileReader(String fileName, String commentTag, String varDelimiter, int eofAction, int charEncoding)
 {
  this.fileName = fileName;
  this.commentTag = commentTag;
  // A null or empty delimiter means a comma.
  this.varDelimiter = (varDelimiter == null || varDelimiter.length() == 0) ? "," : varDelimiter;
  this.eofAction = eofAction;
  // Any other code leaves null, which stands for the platform default.
  this.charEncoding = (charEncoding == HttpLoadTest.CHAR_ENCODING_ISO_8859_1) ? "ISO-8859-1" : (charEncoding == HttpLoadTest.CHAR_ENCODING_UTF_8) ? "UTF-8" : null;
 }

 /** the next raw line of the file, or null at its end */
 protected abstract String readLine() throws IOException;

 /** starts reading from the beginning again */
 protected abstract void reopen() throws IOException;

 public void setTrimValues(boolean trimValues)
 {
  this.trimValues = trimValues;
 }

 /**
  * Reads the next valid line. Returns false at the end of the file (if it is not reopened).
  */
 public synchronized boolean getNextLine() throws IOException
 {
  boolean reopened = false;
  while (true)
  {
   String line = readLine();
   if (line == null)
   {
    // The file is reopened at most once per call, and only after some valid line has been read. A
    // file without valid lines therefore returns false instead of looping.
    if (eofAction != EOF_REOPEN_FILE || reopened || !validLineRead)
    {
     // Cleared so that getLineVar returns null after the end.
     lineVars = null;
     return false;
    }
    reopen();
    reopened = true;
    continue;
   }
   if (line.trim().length() == 0)
    continue;
   // The tag is tested on the untrimmed line, so an indented comment tag is read as data.
   if (commentTag != null && commentTag.length() > 0 && line.startsWith(commentTag))
    continue;
   lineVars = split(line);
   validLineRead = true;
   return true;
  }
 }

 private String[] split(String line)
 {
  Vector values = new Vector();
  int start = 0;
  while (true)
  {
   // Empty values are kept: "a,,b" gives three values and "a," gives "a" and "". A line never
   // gives zero values.
   int end = line.indexOf(varDelimiter, start);
   String value = (end < 0) ? line.substring(start) : line.substring(start, end);
   values.addElement(trimValues ? value.trim() : value);
   if (end < 0)
    break;
   start = end + varDelimiter.length();
  }
  String[] array = new String[values.size()];
  values.copyInto(array);
  return array;
 }

 /**
  * The value in a column (from 1) of the current line, or null if the line has no such column.
  */
 public synchronized String getLineVar(int column)
 {
  if (lineVars == null || column < 1 || column > lineVars.length)
   return null;
  return lineVars[column - 1];
 }
}
