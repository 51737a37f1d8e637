package buhl.mtools.client;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Stand-in for buhl.mtools.client.VMSTATClient (client of the vmstat agent, not obtainable).
 * update() parses the text the agent returns: vmstat output, that is a line with the column names
 * (r, free, s0..s3, us, sy, id, as printed by vmstat) followed by lines of numbers, of which the
 * last one is used, plus a line "timestamp=MILLIS" telling when the agent took the sample.
 */
public class VMSTATClient
{
 private long timestamp = 0;
 private int inRunQueueProcs = -1;
 private int freeMemory = -1;
 private int[] disks = new int[4];
 private int idleCPU = -1;
 private int userCPU = -1;
 private int systemCPU = -1;

 public VMSTATClient()
 {
 }

 public void update(String text)
 {
  String[] names = null;
  String[] values = null;
  StringTokenizer lines = new StringTokenizer(text, "\r\n");
  while (lines.hasMoreTokens())
  {
   String line = lines.nextToken().trim();
   if (line.toLowerCase().startsWith("timestamp"))
   {
    try
    {
     timestamp = Long.parseLong(line.substring(line.indexOf(line.indexOf('=') >= 0 ? '=' : ':') + 1).trim());
    }
    catch (RuntimeException e)
    {
     timestamp = 0;
    }
    continue;
   }
   String[] tokens = split(line);
   if (tokens.length == 0)
    continue;
   if (isNumber(tokens[0]))
    values = tokens;
   else if (contains(tokens, "r") && contains(tokens, "id"))
    names = tokens;
  }
  if (names == null || values == null)
   return;
  inRunQueueProcs = value(names, values, "r");
  freeMemory = value(names, values, "free");
  for (int i = 0; i < 4; i++)
   disks[i] = Math.max(0, value(names, values, "s" + i));
  userCPU = value(names, values, "us");
  systemCPU = value(names, values, "sy");
  idleCPU = value(names, values, "id");
 }

 private static String[] split(String line)
 {
  Vector tokens = new Vector();
  StringTokenizer st = new StringTokenizer(line, " \t");
  while (st.hasMoreTokens())
   tokens.addElement(st.nextToken());
  String[] array = new String[tokens.size()];
  tokens.copyInto(array);
  return array;
 }

 private static boolean isNumber(String token)
 {
  try
  {
   Long.parseLong(token);
   return true;
  }
  catch (NumberFormatException e)
  {
   return false;
  }
 }

 private static boolean contains(String[] tokens, String name)
 {
  for (int i = 0; i < tokens.length; i++)
   if (tokens[i].equals(name))
    return true;
  return false;
 }

 /** the value of the last column with this name, -1 if none */
 private static int value(String[] names, String[] values, String name)
 {
  for (int i = names.length - 1; i >= 0; i--)
  {
   if (names[i].equals(name) && i < values.length)
   {
    try
    {
     return Integer.parseInt(values[i]);
    }
    catch (NumberFormatException e)
    {
     return -1;
    }
   }
  }
  return -1;
 }

 public long getTimestampAsLong()
 {
  return timestamp;
 }

 public int getInRunQueueProcs()
 {
  return inRunQueueProcs;
 }

 public int getFreeMemory()
 {
  return freeMemory;
 }

 public int getDisk0()
 {
  return disks[0];
 }

 public int getDisk1()
 {
  return disks[1];
 }

 public int getDisk2()
 {
  return disks[2];
 }

 public int getDisk3()
 {
  return disks[3];
 }

 public int getIdleCPU()
 {
  return idleCPU;
 }

 public int getUserCPU()
 {
  return userCPU;
 }

 public int getSystemCPU()
 {
  return systemCPU;
 }
}
