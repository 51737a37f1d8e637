/*
 * Supplies the lines of an input file in file order through readLine, and starts over at the first
 * line through reopen, which closes the previous reader first.
 */
package syteto.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the lines of an input file in their order.
 */
public class VarInputFileReader extends AbstractInputFileReader
{
 private BufferedReader reader;

 public VarInputFileReader(String fileName, String commentTag, String varDelimiter, int eofAction) throws IOException
 {
  this(fileName, commentTag, varDelimiter, eofAction, 1);
 }

 public VarInputFileReader(String fileName, String commentTag, String varDelimiter, int eofAction, int charEncoding) throws IOException
 {
  super(fileName, commentTag, varDelimiter, eofAction, charEncoding);
  // reopen runs after the super call because it uses the fileName and charEncoding fields of
  // AbstractInputFileReader; the first time, reader is still null, so nothing is closed.
  reopen();
 }

 protected String readLine() throws IOException
 {
  // Returns null at the end of the file.
  return reader.readLine();
 }

 protected void reopen() throws IOException
 {
  if (reader != null)
   reader.close();
  FileInputStream in = new FileInputStream(fileName);
  // With a null charEncoding the platform default charset is used.
  reader = new BufferedReader(this.charEncoding == null ? new InputStreamReader(in) : new InputStreamReader(in, this.charEncoding));
 }
}
