/*
 * Loads every line of an input file into memory once, then hands the lines out through readLine in
 * a shuffled order. reopen gives each line a fresh random key, sorts by it and rewinds, so each
 * pass has a new order and the file is not read again.
 */
package syteto.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Reads the lines of an input file in a random order; each pass over the file (after a reopen at
 * its end) has a new order.
 */
public class VarRandomInputFileReader extends AbstractInputFileReader
{
 private VarRandomInputFileReaderItem[] items;
 private int next = 0;

 public VarRandomInputFileReader(String fileName, String commentTag, String varDelimiter, int eofAction) throws IOException
 {
  this(fileName, commentTag, varDelimiter, eofAction, 1);
 }

 public VarRandomInputFileReader(String fileName, String commentTag, String varDelimiter, int eofAction, int charEncoding) throws IOException
 {
  super(fileName, commentTag, varDelimiter, eofAction, charEncoding);
  Vector lines = new Vector();
  FileInputStream in = new FileInputStream(fileName);
  BufferedReader reader = new BufferedReader(this.charEncoding == null ? new InputStreamReader(in) : new InputStreamReader(in, this.charEncoding));
  // Each item keeps its 1-based line number: size() is read before the add, so the first line gets
  // 0 + 1 = 1.
  for (String line = reader.readLine(); line != null; line = reader.readLine())
   lines.addElement(new VarRandomInputFileReaderItem(lines.size() + 1, line));
  reader.close();
  items = new VarRandomInputFileReaderItem[lines.size()];
  lines.copyInto(items);
  // The first order is drawn here, so reading can start right after construction.
  reopen();
 }

 protected String readLine()
 {
  // null ends a pass; with an empty file this is returned at once.
  if (next >= items.length)
   return null;
  return items[next++].getLine();
 }

 protected void reopen()
 {
  // Each key is a float in [0, 1); sorting the array by it shuffles the lines, and next = 0 starts
  // the new pass at the first of them.
  for (int i = 0; i < items.length; i++)
   items[i].setRandomIndex((float) Math.random());
  VarRandomInputFileReaderItem.sortByRandomIndex(items);
  next = 0;
 }
}
