/*
 * Reads a text file, drops blank lines and lines starting with a comment prefix, and divides the
 * remaining trimmed lines into consecutive blocks, one per entry of the user-count array, sized in
 * proportion to each count. Each block keeps the 1-based line numbers its lines had in the input
 * file, so later messages can point back to the source. Blocks can be written to separate files,
 * or sent over a data stream with writeObject and rebuilt on the other side by the no-argument
 * constructor followed by readObject.
 */
package syteto.jobcontroller;

import syteto.proxysniffer.ObjectTransfer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class SplitInputFile
{
 private int[] concurrentUsers = null;
 private Vector lineInputVector = new Vector();
 /**
  * 1-based position in the input file, counting blank and comment lines, kept parallel to
  * lineInputVector.
  */
 private Vector lineInputNumber = new Vector();
 private Vector[] lineOutputVector = null;
 private Vector[] lineOutputNumber = null;

 public SplitInputFile()
 {
 }

 public SplitInputFile(File inputFile, String commentPrefix, int[] concurrentUsers) throws IOException
 {
  this.concurrentUsers = new int[concurrentUsers.length];
  int totalConcurrentUsers = 0;
  this.lineOutputVector = new Vector[concurrentUsers.length];
  this.lineOutputNumber = new Vector[concurrentUsers.length];
  for (int i=0; i<concurrentUsers.length; i++)
  {
   this.concurrentUsers[i] = concurrentUsers[i];
   this.lineOutputVector[i] = new Vector();
   this.lineOutputNumber[i] = new Vector();
   totalConcurrentUsers = totalConcurrentUsers + concurrentUsers[i];
  }

  BufferedReader br = new BufferedReader(new FileReader(inputFile));
  String line = null;
  int lineCount = 0;
  String nonBlankLine = null;
  for (line=br.readLine(); line!=null; line=br.readLine())
  {
   lineCount++;
   // Lines are stored trimmed, so leading and trailing whitespace never reaches the output.
   nonBlankLine = line.trim();
   if (nonBlankLine.length() == 0)
   {
    nonBlankLine = null;
    continue;
   }
   // A null or empty prefix disables comment filtering.
   if (commentPrefix != null)
   {
    if (commentPrefix.length() > 0)
    {
     if (nonBlankLine.startsWith(commentPrefix))
     {
      nonBlankLine = null;
      continue;
     }
    }
   }
   this.lineInputVector.addElement(nonBlankLine);
   this.lineInputNumber.addElement(new Integer(lineCount));
  }
  br.close();

  int[] concurrentLineSplits = new int[concurrentUsers.length];
  int totalLineCount = this.lineInputVector.size();
  for (int i=0; i<concurrentUsers.length; i++)
  {
   // Rounded share of lines by user weight, e.g. counts {1,2} over 10 lines give 3.33 and 6.67,
   // rounded to 3 and 7.
   concurrentLineSplits[i] = Math.round(((float)concurrentUsers[i] * totalLineCount) / totalConcurrentUsers);
  }

  int totalConcurrentLineSplits = 0;
  for (int i=0; i<concurrentUsers.length; i++)
  {
   totalConcurrentLineSplits = totalConcurrentLineSplits + concurrentLineSplits[i];
  }

  // Rounding down can leave lines over; all of them go to the first largest block, e.g. {1,1,1}
  // over 10 lines gives 3,3,3 and then 4,3,3.
  if (totalConcurrentLineSplits < totalLineCount)
  {
   int maxConcurrentLineSplits = 0;
   int maxConcurrentLineSplitsIndex = 0;
   for (int i=0; i<concurrentUsers.length; i++)
   {
    if (concurrentLineSplits[i] > maxConcurrentLineSplits)
    {
     maxConcurrentLineSplits = concurrentLineSplits[i];
     maxConcurrentLineSplitsIndex = i;
    }
   }
   concurrentLineSplits[maxConcurrentLineSplitsIndex] = concurrentLineSplits[maxConcurrentLineSplitsIndex] + totalLineCount - totalConcurrentLineSplits;
  }

  // Rounding up can assign more lines than exist; the first largest block loses one line per pass
  // until the totals match, e.g. {1,1} over 3 lines gives 2,2 and then 1,2.
  while (totalConcurrentLineSplits > totalLineCount)
  {
   int maxConcurrentLineSplits = 0;
   int maxConcurrentLineSplitsIndex = 0;
   for (int i=0; i<concurrentUsers.length; i++)
   {
    if (concurrentLineSplits[i] > maxConcurrentLineSplits)
    {
     maxConcurrentLineSplits = concurrentLineSplits[i];
     maxConcurrentLineSplitsIndex = i;
    }
   }
   concurrentLineSplits[maxConcurrentLineSplitsIndex] = concurrentLineSplits[maxConcurrentLineSplitsIndex] - 1;
   totalConcurrentLineSplits = 0;
   for (int i=0; i<concurrentUsers.length; i++)
   {
    totalConcurrentLineSplits = totalConcurrentLineSplits + concurrentLineSplits[i];
   }
  }

  // Blocks take lines in file order, so block i is a contiguous run that follows block i-1.
  int lineIndex = 0;
  for (int i=0; i<concurrentUsers.length; i++)
  {
   for (int j=0; j<concurrentLineSplits[i]; j++)
   {
    this.lineOutputVector[i].addElement((String)this.lineInputVector.elementAt(lineIndex));
    this.lineOutputNumber[i].addElement((Integer)this.lineInputNumber.elementAt(lineIndex));
    lineIndex++;
   }
  }
  this.lineInputVector = null;
 }

 public int[] getSplitLineCounts()
 {
  int[] splitLineCounts = new int[this.concurrentUsers.length];
  for (int i=0; i<this.concurrentUsers.length; i++)
  {
   splitLineCounts[i] = this.lineOutputVector[i].size();
  }
  return splitLineCounts;
 }

 public boolean splitSucceeded()
 {
  boolean succeeded = true;
  for (int i=0; i<this.concurrentUsers.length; i++)
  {
   // Only splits with a positive user count must get at least one line; a split with a zero count
   // may stay empty.
   if (this.concurrentUsers[i] > 0)
   {
    if (this.lineOutputVector[i].size() == 0) {succeeded = false; break;}
   }
  }
  return succeeded;
 }

 public Vector getSplit(int splitIndex)
 {
  return this.lineOutputVector[splitIndex];
 }

 public Vector getSplitInputLineNumbers(int splitIndex)
 {
  return this.lineOutputNumber[splitIndex];
 }

 public void writeSplit(int splitIndex, File outputFile) throws IOException
 {
  BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile));
  for (int i=0; i<this.lineOutputVector[splitIndex].size(); i++)
  {
   bw.write((String)this.lineOutputVector[splitIndex].elementAt(i));
   // Each line ends with CR LF on every platform.
   bw.write("\r\n");
  }
  bw.close();
 }

  /**
   * Writes the user counts, then the lines and line numbers of each split in index order;
   * readObject must read them in exactly this order.
   */
  public void writeObject(DataOutputStream destination) throws IOException
  {
   ObjectTransfer.writeObjectIntArray(destination, this.concurrentUsers);
   for (int i=0; i<this.concurrentUsers.length; i++)
   {
    ObjectTransfer.writeObjectStringVector(destination, this.lineOutputVector[i]);
    ObjectTransfer.writeObjectIntegerVector(destination, this.lineOutputNumber[i]);
   }
  }

  /**
   * Replaces any existing state, sizing the split arrays from the user counts read first.
   */
  public void readObject(DataInputStream source) throws IOException
  {
   this.concurrentUsers = ObjectTransfer.readObjectIntArray(source);
   this.lineOutputVector = new Vector[this.concurrentUsers.length];
   this.lineOutputNumber = new Vector[this.concurrentUsers.length];
   for (int i=0; i<this.concurrentUsers.length; i++)
   {
    this.lineOutputVector[i] = ObjectTransfer.readObjectStringVector(source);
    this.lineOutputNumber[i] = ObjectTransfer.readObjectIntegerVector(source);
   }
  }

}
