/*
 * Represents one load test job on the exec agent machine: the program's source path, class name,
 * arguments and class bytes, or a zipped program. transmitJobRequest and receiveJobRequest pass
 * the job over a data stream in matching field order. writeJobRequestToDisk creates a "job_<id>"
 * directory under the agent's working directory, writes a "job_<id>.in" file of key=value lines
 * into it, and stores the program files beside it. writeJobClasspath and writeJobExecStartTime
 * later append lines to that file, so it must be written first. The static queries rebuild the job
 * with readJobDataFromDisk and, when it records a remote port, open a loopback socket to the
 * running job and send an integer request code.
 */
package syteto.execagent;

import syteto.proxysniffer.ObjectTransfer;
import syteto.utils.PerformanceDataRecord;
import syteto.webadmininterface.PopupDirectoryNavigatorMimeZippedLoadTestProgram;
import syteto.webadmininterface.WebAdminJavaSetup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Class Name:   ExecAgentJob
 *
 * Description:  Wraps up information about a load test job to be executed on this machine
 *
 */

public class ExecAgentJob
{
//------------------------------------------------------------------------

   public static final int JOB_STATUS_UNKNOWN    = -1;
   /**
    * jobStatusToString maps DEFINED to "configured", RUNNING to "running" and COMPLETED to
    * "completed"; UNKNOWN and any other value give "???".
    */
   public static final int JOB_STATUS_DEFINED    = -2;
   public static final int JOB_STATUS_RUNNING    = 0;
   public static final int JOB_STATUS_COMPLETED  = 1;

   // ************************************************************************************
   // Members
   // ************************************************************************************

   private String     loadedFromIP                     = null;
   /**
    * Directory the program was loaded from; written to and read back from the job file as-is.
    */
   private String     loadedFromLocalPath              = null;
   /**
    * Class name used to name the stored ".class" file; in the zipped constructor it is the zip's
    * class name with its last six characters removed.
    */
   private String     loadTestFilename                 = null;
   private String     loadTestArgs                     = null;
   /**
    * Raw class bytes; written to disk only when there is no zipped program.
    */
   private byte[]     loadTestClass                    = null;
   /**
    * Names the job directory and job file, so it must be set, by setJobId or the private
    * constructor, before any disk method uses it.
    */
   private int        jobId                            = -1;
   /**
    * Written to the job file and sent by transmitJobRequest, unlike jobId.
    */
   private int        ticketId                         = -1;
   /**
    * Stays -1 for a job that is only defined; every socket query checks it and returns null or
    * false without connecting.
    */
   private int        remotePort                       = -1;
   /**
    * Set here only by readJobDataFromDisk or readObject; -1 means no "execStartTime" line was
    * found, which isConfiguredJob treats as not yet started.
    */
   private long       execStartTime                    = -1;


   /**
    * When non-null, writeJobRequestToDisk unpacks its zip data instead of writing loadTestClass,
    * and transmitJobRequest sends it after a true flag.
    */
   private PopupDirectoryNavigatorMimeZippedLoadTestProgram zippedProgram = null;

   // This member is only valid if the "zippedProgram" is not null
   private String     extraClasspath                   = "";

// ************************************************************************************
// Constructors
// ************************************************************************************

   public ExecAgentJob()
   {
   }


   /**
    * Used by readJobDataFromDisk, which gets the id from its argument and fills the other fields
    * from the job file.
    */
   private ExecAgentJob(int jobId)
   {
      this.jobId = jobId;
   }

   /**
    * Each String argument is copied with new String, so a null directory, file name or argument
    * string throws NullPointerException.
    */
   public ExecAgentJob(String currentDirectory,
                       String loadTestFilename,
                       String loadTestArgs,
                       byte[] loadTestClass)
   {
 	 loadedFromLocalPath           = new String(currentDirectory);
     this.loadTestFilename         = new String(loadTestFilename);
     this.loadTestArgs             = new String(loadTestArgs);
     this.loadTestClass            = loadTestClass;
   }

   /**
    * The class bytes come from the zipped program, and the program itself is kept for extraction
    * when the job is written to disk.
    */
   public ExecAgentJob(        String                                          currentDirectory,
                               PopupDirectoryNavigatorMimeZippedLoadTestProgram zippedProgram,
                               String                                          loadTestArgs)
   {
 	 loadedFromLocalPath           = new String(currentDirectory);
     this.loadTestFilename         = zippedProgram.getClassName();
     // Assuming the class name ends in ".class", "MyTest.class" becomes "MyTest"; a name shorter
     // than six characters throws StringIndexOutOfBoundsException.
     this.loadTestFilename         = loadTestFilename.substring(0, loadTestFilename.length() - 6);
     this.loadTestArgs             = new String(loadTestArgs);
     this.loadTestClass            = zippedProgram.getClassData();
     this.zippedProgram            = zippedProgram;
   }

// ************************************************************************************
// Public Methods
// ************************************************************************************

   public void setJobId(int jobId, int ticketId)
   {
      // transmitJobRequest does not carry jobId, so a received job needs its id set here before
      // writeJobRequestToDisk names its directory.
      this.jobId    = jobId;
      this.ticketId = ticketId;
   }

   public void setRemotePort(int port)
   {
      // Written to the job file as "remotePort", and the static queries connect to this port on
      // 127.0.0.1.
      this.remotePort = port;
   }

   public String getLoadedFromIP()
   {
      // Null until writeJobRequestToDisk, readJobDataFromDisk or readObject sets it;
      // receiveJobRequest leaves it unchanged.
      return loadedFromIP;
   }

   public String getLoadedFromLocalPath()
   {
      return loadedFromLocalPath;
   }

   public String getLoadTestFilename()
   {
      return loadTestFilename;
   }

   public String getLoadTestArgs()
   {
      return loadTestArgs;
   }

   public int getConcurrentUsers()
   {
      // Scans space- or tab-separated tokens for the first "-u" that is followed by another token
      // and parses that token. For "-u 50 -d 300" the result is 50. It returns -1 for null
      // arguments, a negative count, or a "-u" with nothing after it, and a non-numeric value
      // throws NumberFormatException.
      if (loadTestArgs == null)
         return -1;

      StringTokenizer st = new StringTokenizer(loadTestArgs, " \t");

      while (st.hasMoreTokens())
      {
         String token = st.nextToken();

         if (token.compareTo("-u") == 0)
         {
            if (st.hasMoreTokens())
            {
               int users = Integer.valueOf(st.nextToken());
               if (users< 0)
                  return -1;

               return users;
            }
         }
      }

      return -1;
   }

   public int getLoadTestDuration()
   {
      // Same scan as getConcurrentUsers but for "-d": "-u 50 -d 300" gives 300, and a missing or
      // negative value gives -1.
      if (loadTestArgs == null)
         return -1;

      StringTokenizer st = new StringTokenizer(loadTestArgs, " \t");

      while (st.hasMoreTokens())
      {
         String token = st.nextToken();

         if (token.compareTo("-d") == 0)
         {
            if (st.hasMoreTokens())
            {
               int duration = Integer.valueOf(st.nextToken());
               if (duration  < 0)
                  return -1;

               return duration;
            }
         }
      }

      return -1;
   }

   public int getTicketId()
   {
      return ticketId;
   }

   public int getRemotePort()
   {
      return remotePort;
   }

   public String getExtraClasspath()
   {
      // Empty unless extracting a zipped program found ".jar" entries; when not empty it starts
      // with a classpath delimiter, so it can be appended to an existing classpath.
      return extraClasspath;
   }

   public long getExecStartTime()
   {
      // -1 unless the job was read back from a job file that contains an "execStartTime" line.
      return execStartTime;
   }

   public void transmitJobRequest(DataOutputStream outputStream) throws IOException
   {
      // receiveJobRequest reads the fields in exactly this order. loadedFromIP, jobId, remotePort,
      // execStartTime and extraClasspath are not sent, so the receiver must supply them.
      ObjectTransfer.writeObjectString(outputStream, loadedFromLocalPath);
      ObjectTransfer.writeObjectString(outputStream, loadTestFilename);
      ObjectTransfer.writeObjectString(outputStream, loadTestArgs);
      ObjectTransfer.writeObjectByteArray(outputStream, loadTestClass);
      // Flag that tells the reader whether zipped program data follows.
      outputStream.writeBoolean(zippedProgram != null);
      if (zippedProgram != null)
         zippedProgram.writeObject(outputStream);
      outputStream.writeInt(ticketId);
   }

   public void receiveJobRequest(DataInputStream inputStream) throws IOException
   {
      // Mirrors transmitJobRequest field for field; any change to the order on one side corrupts
      // every field after it.
      loadedFromLocalPath = ObjectTransfer.readObjectString(inputStream);
      loadTestFilename    = ObjectTransfer.readObjectString(inputStream);
      loadTestArgs        = ObjectTransfer.readObjectString(inputStream);
      loadTestClass       = ObjectTransfer.readObjectByteArray(inputStream);
      boolean isZipped    = inputStream.readBoolean();
      if (isZipped)
      {
         // A fresh program object is built only when the flag is true; otherwise zippedProgram
         // keeps its previous value.
         zippedProgram = new PopupDirectoryNavigatorMimeZippedLoadTestProgram();
         zippedProgram.readObject(inputStream);
      }
      ticketId            = inputStream.readInt();
   }

   // ************************************************************************************
   // Class Methods
   // ************************************************************************************

   public static File getJobDirectory(int jobId)
   {
      // Same "job_<id>" path the other methods build by hand, for example id 12 gives the "job_12"
      // directory under the working directory; it does not create the directory.
      return new File(ExecAgent.getWorkingDirectory() + ExecAgent.FILE_SEPARATOR + "job_" + jobId);
   }

   public void writeJobRequestToDisk(String loadedFromIP, int totalProxies) throws IOException
   {
      BufferedWriter        bw     = null;

      // Reset so that a second call does not add the same ".jar" entries to the classpath twice.
      extraClasspath = "";

      // Copying with new String throws NullPointerException for a null IP, before anything is
      // created on disk.
      this.loadedFromIP = new String(loadedFromIP);

      // Create a sub-directory for this job
      String jobDirectoryName = ExecAgent.getWorkingDirectory() + ExecAgent.FILE_SEPARATOR + "job_" + jobId;

      File jobDirectory = new File(jobDirectoryName);
      // mkdir creates only the last level, so the working directory must already exist or the
      // FileWriter below fails.
      jobDirectory.mkdir();

      BufferedOutputStream bos = null;
      String fileName = null;

      // Write job.in
      fileName = jobDirectoryName + ExecAgent.FILE_SEPARATOR + "job_" + jobId + ".in";
      // Opened without append, so an existing job file is overwritten. writeJobClasspath and
      // writeJobExecStartTime append to it afterwards.
      bw = new BufferedWriter(new FileWriter(fileName));

      // Each line is key=value ending in CRLF; readJobDataFromDisk splits on the first '=' and
      // trims both sides.
      bw.write("loadedFromIP=" + loadedFromIP + "\r\n");
      bw.write("loadedFromLocalPath=" + loadedFromLocalPath + "\r\n");
      bw.write("loadTestFilename=" + loadTestFilename + "\r\n");
      bw.write("loadTestArgs=" + loadTestArgs + "\r\n");
      bw.write("remotePort=" + remotePort + "\r\n");
      bw.write("ticketId=" + ticketId + "\r\n");

      if (zippedProgram == null)
      {
         // The class is stored under its name in the job directory; ".class" is added only if the
         // name lacks it, so "MyTest" and "MyTest.class" both give "MyTest.class".
         fileName = jobDirectoryName + ExecAgent.FILE_SEPARATOR + this.loadTestFilename;
         if (!fileName.endsWith(".class"))
            fileName += ".class";
         // Rejects a name such as "../x" whose canonical path falls outside the job directory. The
         // job file is closed before the throw and already holds every line except
         // "extraClasspath".
         if (!isWithinDirectory(jobDirectory, new File(fileName)))
         {
            bw.close();
            throw new IOException("Invalid load test file name: " + this.loadTestFilename);
         }
         bos = new BufferedOutputStream(new FileOutputStream(fileName));

         bos.write(loadTestClass);
         bos.close();
      }

      else
      {
         // Unpacks each entry of the zipped program into the job directory, keeping the entry's
         // relative path.
         ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(zippedProgram.getFileData()));
         ZipEntry       ze             = zipInputStream.getNextEntry();

         while (ze != null)
         {
            fileName = jobDirectoryName + ExecAgent.FILE_SEPARATOR + ze.getName();

            // Each entry gets the same containment check as the single class file; a rejected
            // entry stops extraction, and entries already written stay on disk.
            if (!isWithinDirectory(jobDirectory, new File(fileName)))
            {
               zipInputStream.close();
               bw.close();
               throw new IOException("Invalid zip entry name: " + ze.getName());
            }

            // Each ".jar" entry adds delimiter plus entry name, so entries "lib/a.jar" then
            // "b.jar" give delimiter + "lib/a.jar" + delimiter + "b.jar".
            if (fileName.endsWith(".jar"))
               extraClasspath += WebAdminJavaSetup.getClasspathDelimiter() + ze.getName();

            // Entries whose names place them in subdirectories get those directories created
            // first. A directory entry itself is only created, not opened as a file output stream.
            if (ze.isDirectory())
            {
               new File(fileName).mkdirs();
               zipInputStream.closeEntry();
               ze = zipInputStream.getNextEntry();
               continue;
            }
            // The parent is never null because fileName always starts with the job directory path.
            new File(fileName).getParentFile().mkdirs();
            bos = new BufferedOutputStream(new FileOutputStream(fileName));

            // Copies the entry in 32 KB chunks until read returns -1 at the end of the current
            // entry.
            byte[]                  bufferIn          = new byte[32768];
            int                     zipEntryBytesRead = 0;

            zipEntryBytesRead = zipInputStream.read(bufferIn, 0, 32768);
            while (zipEntryBytesRead != -1)
            {
               bos.write(bufferIn, 0, zipEntryBytesRead);
               zipEntryBytesRead = zipInputStream.read(bufferIn, 0, 32768);
            }

            bos.close();

            // Close this ZipEntry
            zipInputStream.closeEntry();

            // Open the next ZipEntry
            ze = zipInputStream.getNextEntry();
         }

         zipInputStream.close();
      }

      // Written last because extraClasspath is complete only after every zip entry has been
      // scanned.
      bw.write("extraClasspath=" + extraClasspath + "\r\n");

      try
      {
         bw.close();
      }
      catch (IOException ioe)
      {
         throw ioe;
      }
   }

   private static boolean isWithinDirectory(File directory, File file) throws IOException
   {
      // Canonical paths resolve ".." and symbolic links before the comparison.
      String directoryPath = directory.getCanonicalPath();
      String filePath      = file.getCanonicalPath();
      // The trailing separator stops a sibling prefix from matching: for directory "/w/job_1", the
      // file "/w/job_10/x" does not start with "/w/job_1/" and is rejected.
      if (!directoryPath.endsWith(File.separator))
         directoryPath += File.separator;
      return filePath.startsWith(directoryPath);
   }

   public static void writeJobClasspath(int jobId, String classpath) throws IOException
   {
      String        jobDirectoryName = ExecAgent.getWorkingDirectory() + ExecAgent.FILE_SEPARATOR + "job_" + jobId;
      String        fileName         = jobDirectoryName + ExecAgent.FILE_SEPARATOR + "job_" + jobId + ".in";
      // Appends to the existing job file. FileWriter in append mode creates the file if it is
      // missing but fails if the job directory does not exist.
      BufferedWriter bw               = new BufferedWriter(new FileWriter(fileName, true));


      // readJobDataFromDisk has no branch for the CLASSPATH key, so this line is not loaded back
      // into a job object.
      bw.write("CLASSPATH=" + classpath + "\r\n");

      try
      {
         bw.close();
      }
      catch (IOException ioe)
      {
         throw ioe;
      }
   }

   public static void writeJobExecStartTime(int jobId, long execStartTime) throws IOException
   {
      String        jobDirectoryName = ExecAgent.getWorkingDirectory() + ExecAgent.FILE_SEPARATOR + "job_" + jobId;
      String        fileName         = jobDirectoryName + ExecAgent.FILE_SEPARATOR + "job_" + jobId + ".in";
      // Append mode keeps the lines already in the file. Once this line is present,
      // readJobDataFromDisk sets execStartTime and isConfiguredJob returns false for the job.
      BufferedWriter bw              = new BufferedWriter(new FileWriter(fileName, true));

      // If this is written more than once, the last line wins, because readJobDataFromDisk
      // overwrites the field on each matching line.
      bw.write("execStartTime=" + execStartTime + "\r\n");

      try
      {
         bw.close();
      }
      catch (IOException ioe)
      {
         throw ioe;
      }
   }

   public static ExecAgentJob readJobDataFromDisk(int jobId) throws IOException
   {
      // The id comes from the argument, not the file; keys missing from the file keep their
      // defaults (-1, null, or "" for extraClasspath).
      ExecAgentJob   job               = new ExecAgentJob(jobId);
      String         jobDirectoryName = ExecAgent.getWorkingDirectory() + ExecAgent.FILE_SEPARATOR + "job_" + jobId;
      String         fileName         = jobDirectoryName + ExecAgent.FILE_SEPARATOR + "job_" + jobId + ".in";
      BufferedReader br               = null;

      try
      {
         br = new BufferedReader(new FileReader(fileName));

         String line = br.readLine();
         while (line != null)
         {
            // Trimmed first so that CRLF remnants and surrounding blanks do not become part of
            // keys or values.
            line = line.trim();

            // Find the first '=' character
            int firstEqualSign = line.indexOf("=");
            // Only the first '=' splits the line, so "loadTestArgs=-u 5 -x=1" keeps the value "-u
            // 5 -x=1". Lines without '=' or starting with '=' are skipped.
            if (firstEqualSign > 0)
            {
               String identifier = line.substring(0, firstEqualSign).trim();
               String value      = line.substring(firstEqualSign + 1).trim();

               // Keys match case-insensitively, unknown keys are ignored, and a repeated key takes
               // the value of its last line.
               if (identifier.equalsIgnoreCase("loadedFromIP"))
                  job.loadedFromIP = new String(value);

               if (identifier.equalsIgnoreCase("loadedFromLocalPath"))
                  job.loadedFromLocalPath = new String(value);

               if (identifier.equalsIgnoreCase("loadTestFilename"))
                  job.loadTestFilename = new String(value);

               if (identifier.equalsIgnoreCase("loadTestArgs"))
                  job.loadTestArgs = new String(value);

               if (identifier.equalsIgnoreCase("remotePort"))
                  job.remotePort = Integer.valueOf(value);
               if (identifier.equalsIgnoreCase("ticketId"))
                  job.ticketId = Integer.valueOf(value);

               if (identifier.equalsIgnoreCase("execStartTime"))
                  job.execStartTime = Long.valueOf(value);

               if (identifier.equalsIgnoreCase("extraClasspath"))
                  job.extraClasspath = new String(value);
            }

            line = br.readLine();
         }

         br.close();
      }

      catch (IOException ioe)
      {
         // A missing job file fails inside the FileReader constructor with br still null, so only
         // an open reader is closed before the exception is printed and rethrown.
         if (br != null)
         {
            try
            {
               br.close();
            }
            catch (Exception x)
            {
            }
         }

         ioe.printStackTrace();
         throw ioe;
      }

      return job;
   }


   public static ExecAgentPerformanceData getJobPerformanceSnapshot(int jobId) throws IOException
   {
      // An IOException from reading the job file reaches the caller; every failure after that
      // point ends in a null result.
      ExecAgentJob job = readJobDataFromDisk(jobId);
      if (job.remotePort == -1)
      // This is a job that is defined only
         return null;

      Socket              socket = null;
      DataInputStream     dis    = null;
      DataOutputStream    dos    = null;

      try
      {
         // Connects only on the loopback interface, so the running job must be listening on this
         // machine.
         socket = new Socket("127.0.0.1", job.remotePort);

         dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

         // Both streams are buffered, so the request code must be flushed before reading or the
         // job never sees the request and the read blocks.
         dos.writeInt(1); // request: performance snapshot
         dos.flush();

         ExecAgentPerformanceData perfData = new ExecAgentPerformanceData();

         // The reply is one performance data object, read in the format ExecAgentPerformanceData
         // defines.
         perfData.readObject(dis);

         // Close I/O streams
         dis.close();
         dos.close();

         // Close socket
         socket.close();

         return perfData;
      }
      catch (Exception x)
      {
      }

      // Close I/O streams
      if ((dis != null) && ( dis != null))
      {
         try
         {
            dis.close();
         }
         catch (Exception x)
         {
         }
      }

      // Close I/O streams
      if (dos != null)
      {
         try
         {
            dos.close();
         }
         catch (Exception x)
         {
         }
      }

      // Close socket
      if (socket != null)
      {
         try
         {
            socket.close();
         }
         catch (Exception x)
         {
         }
      }

      return null;
   }

   public static PerformanceDataRecord[] getJobPerformanceDataRecords(int jobId) throws IOException
   {
      ExecAgentJob job = readJobDataFromDisk(jobId);
      // Like the snapshot query, a job file without a port means the job was only defined.
      if (job.remotePort == -1)
      // This is a job that is defined only
         return null;

      Socket              socket = null;
      DataInputStream     dis    = null;
      DataOutputStream    dos    = null;

      try
      {
         socket = new Socket("127.0.0.1", job.remotePort);

         dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

         dos.writeInt(4); // request: performance data records
         dos.flush();

         // The reply starts with a record count followed by that many records; a negative count
         // makes the array allocation throw, which ends in null.
         int                         loadTestStepsAtExit = dis.readInt();
         PerformanceDataRecord       pdrs []             = new PerformanceDataRecord[loadTestStepsAtExit];
         for (int i = 0; i < loadTestStepsAtExit; i++)
         {
            pdrs[i] = new PerformanceDataRecord();
            // Read with the false flag and the same format string that getSelectedDataRecords uses
            // with true.
            pdrs[i].readObject(dis, false, "V4.1-C");
         }

         // Close I/O streams
         dis.close();
         dos.close();

         // Close socket
         socket.close();

         return pdrs;
      }
      catch (Exception x)
      {
         if (dis != null)
         {
            try
            {
               dis.close();
            }
            catch (Exception x1)
            {
            }
         }

         if (dos != null)
         {
            try
            {
               dos.close();
            }
            catch (Exception x1)
            {
            }
         }

         if (socket != null)
         {
            try
            {
               socket.close();
            }
            catch (Exception x1)
            {
            }
         }

         return null;
      }
   }

   // Returns int []
   // [0]            = total # steps
   // [1]            = #users, step 1
   // [2]            = #users, step 2
   // :                 :
   // [#steps]       = #users, step #steps
   // [#steps + 1]   = trailing value reported by the job
   public static int [] getUserThreadStepSnapshot(int jobId) throws IOException
   {
      // If the job reports 3 steps with 10, 20 and 30 users and then a trailing value of 5, the
      // result is {3, 10, 20, 30, 5}.
      ExecAgentJob job = readJobDataFromDisk(jobId);
      if (job.remotePort == -1)
      // This is a job that is defined only
         return null;

      Socket              socket = null;
      DataInputStream     dis    = null;
      DataOutputStream    dos    = null;

      try
      {
         socket = new Socket("127.0.0.1", job.remotePort);

         dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

         dos.writeInt(5); // request: user thread step snapshot
         dos.flush();

         int                         loadTestSteps         = dis.readInt();
         // Two slots beyond the step count: index 0 holds the count and the last index holds the
         // trailing value.
         int                         userThreadSteps[]     = new int[loadTestSteps + 2];

         userThreadSteps[0] = loadTestSteps;
         for (int i = 1; i <= loadTestSteps; i++)
            userThreadSteps[i] = dis.readInt();

         userThreadSteps[ userThreadSteps.length - 1] = dis.readInt();


         // Close I/O streams
         dis.close();
         dos.close();

         // Close socket
         socket.close();

         return userThreadSteps;
      }
      catch (Exception x)
      {
         if (dis != null)
         {
            try
            {
               dis.close();
            }
            catch (Exception x1)
            {
            }
         }

         if (dos != null)
         {
            try
            {
               dos.close();
            }
            catch (Exception x1)
            {
            }
         }

         if (socket != null)
         {
            try
            {
               socket.close();
            }
            catch (Exception x1)
            {
            }
         }

         return null;
      }
   }

   /**
    * Sends request 6 with an inclusive record range and reads exactly end - start + 1 records. A
    * range that gives a negative size, or any socket or read failure, returns null.
    */
   public static PerformanceDataRecord[] getSelectedDataRecords(int jobId, int startRecord, int endRecord) throws IOException
   {
      ExecAgentJob job = readJobDataFromDisk(jobId);
      if (job.remotePort == -1)
      // This is a job that is defined only
         return null;

      Socket              socket = null;
      DataInputStream     dis    = null;
      DataOutputStream    dos    = null;

      try
      {
         socket = new Socket("127.0.0.1", job.remotePort);

         dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

         dos.writeInt(6); // request: selected data records
         dos.writeInt(startRecord);
         dos.writeInt(endRecord);
         dos.flush();

         // For records 5 to 9 the array has 5 slots, and record i goes to index i - start, so
         // records 5 to 9 land at indices 0 to 4.
         PerformanceDataRecord   rv [] = new PerformanceDataRecord[endRecord - startRecord + 1];

         for (int i = startRecord; i <= endRecord; i++)
         {
            rv[i - startRecord] = new PerformanceDataRecord();
            // Read with the true flag, unlike getJobPerformanceDataRecords.
            rv[i - startRecord].readObject(dis, true, "V4.1-C");
         }

         // Close I/O streams
         dis.close();
         dos.close();

         // Close socket
         socket.close();

         return rv;
      }
      catch (Exception x)
      {
      }

      // Close I/O streams
      if ((dis != null) && ( dis != null))
      {
         try
         {
            dis.close();
         }
         catch (Exception x)
         {
         }
      }

      // Close I/O streams
      if (dos != null)
      {
         try
         {
            dos.close();
         }
         catch (Exception x)
         {
         }
      }

      // Close socket
      if (socket != null)
      {
         try
         {
            socket.close();
         }
         catch (Exception x)
         {
         }
      }

      return null;
   }

   public static boolean abortRunningJob(int jobId) throws IOException
   {
      // Returns false for a defined-only job or any failure after the job file is read, and true
      // once the abort request is flushed and the connection closed.
      ExecAgentJob job = readJobDataFromDisk(jobId);
      if (job.remotePort == -1)
      // This is a job that is defined only
         return false;

      Socket              socket = null;
      DataInputStream     dis    = null;
      DataOutputStream    dos    = null;

      try
      {
         socket = new Socket("127.0.0.1", job.remotePort);

         dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

         // No reply is read for an abort, so true means only that the request was sent, not that
         // the job stopped.
         dos.writeInt(2); // request: abort job
         dos.flush();

         // Close I/O streams
         dis.close();
         dos.close();

         // Close socket
         socket.close();
      }
      catch (Exception x)
      {
         // Close I/O streams
         if ((dis != null) && ( dis != null))
         {
            try
            {
               dis.close();
            }
            catch (Exception x2)
            {
            }
         }

         // Close I/O streams
         if (dos != null)
         {
            try
            {
               dos.close();
            }
            catch (Exception x2)
            {
            }
         }

         // Close socket
         if (socket != null)
         {
            try
            {
               socket.close();
            }
            catch (Exception x2)
            {
            }
         }

         return false;
      }

      return true;
   }

   /**
    * Sends request 7 with the time offset and description, then returns the job's boolean reply; a
    * defined-only job or any failure gives false.
    */
   public static boolean addRealTimeComment(int jobId, long timeOffset, String description) throws IOException
   {
      ExecAgentJob job = readJobDataFromDisk(jobId);
      if (job.remotePort == -1)
      // This is a job that is defined only
         return false;

      Socket              socket = null;
      DataInputStream     dis    = null;
      DataOutputStream    dos    = null;

      try
      {
         socket = new Socket("127.0.0.1", job.remotePort);

         dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

         dos.writeInt(7); // request: add comment
         dos.writeLong(timeOffset);
         // The description uses the same string encoding as the job request fields.
         ObjectTransfer.writeObjectString(dos, description);
         dos.flush();

         // Read returned object - success of adding the comment
         boolean success = dis.readBoolean();

         // Close I/O streams
         dis.close();
         dos.close();

         // Close socket
         socket.close();

         return success;
      }
      catch (Exception x)
      {
         
      }

      // Close I/O streams
      if ((dis != null) && ( dis != null))
      {
         try
         {
            dis.close();
         }
         catch (Exception x2)
         {
         }
      }

      // Close I/O streams
      if (dos != null)
      {
         try
         {
            dos.close();
         }
         catch (Exception x2)
         {
         }
      }

      // Close socket
      if (socket != null)
      {
         try
         {
            socket.close();
         }
         catch (Exception x2)
         {
         }
      }

      return false;
   }

   public static boolean isConfiguredJob(int jobId)
   {
      // Unlike the socket queries, this catches every exception, so a missing or unreadable job
      // file reports false instead of throwing.
      try
      {
         ExecAgentJob job = readJobDataFromDisk(jobId);

         /**
          * A job is configured only if it has been written to disk but not yet started.
          * Conditions:  job.getLoadTestFilename() must exist
          *              job.getExecStartTime() must be -1
          */

         return ((job.getLoadTestFilename() != null) && (job.getExecStartTime() == -1));
      }

      catch (Exception x)
      {
         return false;
      }
   }


   /**
    * Sends request 3 and returns the job's boolean reply; a defined-only job, a refused connection
    * or a read failure gives false.
    */
   public static boolean isRunningJob(int jobId) throws IOException
   {
      ExecAgentJob job = readJobDataFromDisk(jobId);
      if (job.remotePort == -1)
      // This is a job that is defined only
         return false;

      Socket              socket = null;
      DataInputStream     dis    = null;
      DataOutputStream    dos    = null;

      boolean             rv     = false;

      try
      {
         socket = new Socket("127.0.0.1", job.remotePort);

         dis = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
         dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

         dos.writeInt(3); // request: is job running
         dos.flush();

         // Read returned object - running state of the job
         rv = dis.readBoolean();

         // Close I/O streams
         dis.close();
         dos.close();

         // Close socket
         socket.close();
      }
      catch (Exception x)
      {
         // Close I/O streams
         if ((dis != null) && ( dis != null))
         {
            try
            {
               dis.close();
            }
            catch (Exception x2)
            {
            }
         }

         // Close I/O streams
         if (dos != null)
         {
            try
            {
               dos.close();
            }
            catch (Exception x2)
            {
            }
         }

         // Close socket
         if (socket != null)
         {
            try
            {
               socket.close();
            }
            catch (Exception x2)
            {
            }
         }

         // rv keeps the value already read, so a failure while closing after a successful read
         // still returns the job's answer.
         return rv;
      }

      return rv;
   }

   public static boolean deleteJob(int jobId)
   {
      // Deletes only the direct children of the job directory; a non-empty subdirectory, such as
      // one extracted from a zip, is not removed.
      String jobDirectoryName = ExecAgent.getWorkingDirectory()+ ExecAgent.FILE_SEPARATOR + "job_" + jobId;

      File jobDirectory = new File(jobDirectoryName);
      if (!jobDirectory.exists())
         return false;

      File[] filesToDelete = jobDirectory.listFiles();
      if (filesToDelete != null)
      {
         for (int i = 0; i < filesToDelete.length; i++)
         {
            filesToDelete[i].delete();
         }

      }

      // Fails, and returns false, while any child is left in the directory; false is also returned
      // when the directory does not exist.
      boolean success = jobDirectory.delete();

      return success;
   }

   public static String jobStatusToString(int jobStatus)
   {
      switch (jobStatus)
      {
         case JOB_STATUS_RUNNING:
            return "running";

         case JOB_STATUS_COMPLETED:
            return "completed";

         case JOB_STATUS_DEFINED:
            return "configured";
      }

      return "???";
   }

// ************************************************************************************
// Serialization Methods
// ************************************************************************************

   public void writeObject(DataOutputStream dos) throws IOException
   {
      // A different format from transmitJobRequest: it carries loadedFromIP, jobId, remotePort and
      // execStartTime but no class bytes, zipped program, ticketId or extraClasspath. readObject
      // must read in this same order.
      ObjectTransfer.writeObjectString(dos, loadedFromIP);
      ObjectTransfer.writeObjectString(dos, loadedFromLocalPath);
      ObjectTransfer.writeObjectString(dos, loadTestFilename);
      ObjectTransfer.writeObjectString(dos, loadTestArgs);
      dos.writeInt(jobId);
      dos.writeInt(remotePort);
      dos.writeLong(execStartTime);
   }

   public void readObject(DataInputStream dis) throws IOException
   {
      // Reads the fields in writeObject's order; fields not in the stream keep their current
      // values.
      loadedFromIP           = ObjectTransfer.readObjectString(dis);
      loadedFromLocalPath    = ObjectTransfer.readObjectString(dis);
      loadTestFilename       = ObjectTransfer.readObjectString(dis);
      loadTestArgs           = ObjectTransfer.readObjectString(dis);
      jobId                  = dis.readInt();
      remotePort             = dis.readInt();
      execStartTime          = dis.readLong();
   }


}
