/*
 * Describes one file or directory of a job directory by its name, size, last-modified time and
 * directory flag, all taken from a File. writeObject and readObject move these four values over a
 * data stream in the same order. The job id is neither taken from the File nor serialized, so it
 * is set separately with setJobId, and sortReverseByJobId orders items by it.
 */
package syteto.execagent;

import syteto.proxysniffer.ObjectTransfer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Class Name:   ExecAgentJobFileItem
 *
 * Description:  Describes a file of a load test job directory
 *
 */

public class ExecAgentJobFileItem
{
   // ************************************************************************************
   // Members
   // ************************************************************************************

   private int                      jobId                         = -1;
   /**
    * Holds only the last name element of the file, not its path.
    */
   private String                   fileName                      = null;
   private long                     fileSize                      = -1;
   private long                     lastModified                  = -1;
   private boolean                  isDirectory                   = false;

   // ************************************************************************************
   // Constructors
   // ************************************************************************************

   public ExecAgentJobFileItem()
   {
   }

   public ExecAgentJobFileItem(File f)
   {
      fileName                = new String(f.getName());
      // java.io.File reports 0 for both length and last-modified time when the file does not
      // exist, so a missing file yields size 0 and time 0.
      fileSize                = f.length();
      lastModified            = f.lastModified();
      isDirectory             = f.isDirectory();
   }

   // ************************************************************************************
   // Public Methods
   // ************************************************************************************

   public void setJobId(int jobId)
   {
      this.jobId = jobId;
   }

   public int getJobId()
   {
      return jobId;
   }

   public String getFileName()
   {
      return fileName;
   }

   public long getFileSize()
   {
      return fileSize;
   }

   public long getLastModified()
   {
      return lastModified;
   }

   public boolean isDirectory()
   {
      return isDirectory;
   }

   // ************************************************************************************
   // Serialization Methods
   // ************************************************************************************

   public void writeObject(DataOutputStream dos) throws IOException
   {
      // jobId is not written, so a reader sees -1 until it calls setJobId.
      ObjectTransfer.writeObjectString(dos, fileName);
      dos.writeLong(fileSize);
      dos.writeLong(lastModified);
      dos.writeBoolean(isDirectory);
   }

   public void readObject(DataInputStream dis) throws IOException
   {
      fileName     = ObjectTransfer.readObjectString(dis);
      fileSize     = dis.readLong();
      lastModified = dis.readLong();
      isDirectory  = dis.readBoolean();
   }

   // ************************************************************************************
   // Class Methods
   // ************************************************************************************

   public static void sortReverseByJobId(ExecAgentJobFileItem[] a)
   {
      // Orders larger job ids first; ids 3, 10, 7 sort to 10, 7, 3.
      Comparator c = new Comparator()
                     {
                        public int compare(Object o1, Object o2)
                        {
                           ExecAgentJobFileItem jfi1 = (ExecAgentJobFileItem) o1;
                           ExecAgentJobFileItem jfi2 = (ExecAgentJobFileItem) o2;

                           int i1 = jfi1.getJobId();
                           int i2 = jfi2.getJobId();

                           if (i1 == i2)
                              return 0;

                           if (i1 > i2)
                              return -1;
                           else
                              return 1;
                        }
                     };


      // Arrays.sort on objects is stable, so items with equal job ids keep their relative order.
      Arrays.sort(a, c);
   }
}
