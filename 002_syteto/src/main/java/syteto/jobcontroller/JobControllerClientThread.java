/*
 * Serves one request per accepted connection for a job controller that splits load-test jobs
 * across a cluster of ExecAgents. It reads an int command code, dispatches to a handler that reads
 * that command's arguments from the stream, and writes a binary reply. All job state lives in
 * files under the working directory: job_<id> holds the input, status and ziplist files, a cluster
 * subdirectory with cluster.dat and execAgent.dat, and one ExecAgent_<id> subdirectory per member.
 * After command 1 creates a job, commands 13, 14, 15 and 16 build and start the per-agent work,
 * and the status file moves from created to prepared to started to done. The remaining commands
 * report status, list jobs, check agents, abort, delete, clean up, aggregate or read job files.
 */
package syteto.jobcontroller;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentClusterDataMember;
import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.execagent.ExecAgentNetCmd;
import syteto.proxysniffer.ObjectTransfer;
import syteto.proxysniffer.Stdout;
import syteto.webadmininterface.PopupClusterStartSplitDefinition;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.Socket;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Each instance handles exactly one command, because run closes the socket after a single execute
 * call, so a client opens a new connection for every command.
 */
public class JobControllerClientThread extends Thread {
  /**
   * The accepted connection, owned by this thread and closed in the finally block of run.
   */
  Socket clientSocket=null;

  public JobControllerClientThread(Socket clientSocket) {
    this.clientSocket=clientSocket;
  }

  /**
   * Wraps the socket streams in buffered data streams, runs one command and flushes the reply. Any
   * exception is only printed, not reported to the client, which then sees the connection close
   * after a partial reply or none.
   */
  public void run() {
    DataInputStream in=null;
    DataOutputStream out=null;

    try {
      in=new DataInputStream(new BufferedInputStream(
        clientSocket.getInputStream()));
      out=new DataOutputStream(new BufferedOutputStream(
        clientSocket.getOutputStream()));

      // execute command
      execute(in,out,clientSocket.getInetAddress().getHostAddress());
      // Flushing here lets a write failure reach the catch block and be printed, whereas the
      // closes in the finally block swallow their exceptions.
      out.flush();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      // Each close has its own try, so a failure closing one stream does not keep the other stream
      // or the socket open.
      if (out!=null) try { out.close(); } catch (Exception ex) {}
      if (in!=null) try { in.close(); } catch (Exception ex) {}
      if (clientSocket!=null) try { clientSocket.close(); } catch (Exception ex) {}
    }
  }

  /**
   * The command code comes first, then each handler reads its own arguments in a fixed order the
   * client has to match. An unknown code reads nothing more and writes nothing, so the client
   * receives an empty reply when run closes the connection.
   */
  public void execute(DataInputStream in,DataOutputStream out,String clientHost)
    throws java.io.IOException {
    // readInt takes four big-endian bytes; if the stream ends first it throws EOFException, which
    // run prints.
    int cmd=in.readInt();
    
    switch (cmd) {
      case 1:
        doCreateJob(in,out,clientHost);
        break;
      case 2:
        doGetJobInputFile(in,out);
        break;
      case 3:
        doGetJobFileZiplist(in,out);
        break;
      case 4:
        doGetSplitInputFileVirtual(in,out);
        break;
      case 10:
        doGetClusterData(in,out);
        break;
      case 11:
        doSetClusterData(in,out);
        break;
      case 12:
        doGetExecAgentList(in,out);
        break;
      case 13:
        doCreateExecAgentSubdirectories(in,out);
        break;
      case 14:
        doCreateExecAgentJobInput(in,out);
        break;
      case 15:
        doCreateExecAgentJobFile(in,out);
        break;
      case 16:
        doStartExecAgentJobs(in,out);
        break;
      case 17:
        doGetExecAgentJobsStartStatus(in,out);
        break;
      case 18:
        doGetExecAgentJobId(in,out);
        break;
      case 19:
        doGetClusterJobStatus(in,out);
        break;
      case 20:
        doGetClusterJobsList(in,out);
        break;
      case 21:
        doCheckExecAgentKeepAlive(in,out);
        break;
      case 22:
        doCheckClusterExecAgentsKeepAlive(in,out);
        break;
      case 25:
        doAbortClusterJob(in,out);
        break;
      case 26:
        doAbortClusterJobImmediately(in,out);
        break;
      case 27:
        doDeleteClusterJob(in,out);
        break;
      case 28:
        doCleanupOldCompletedJobs(in,out);
        break;
      case 30:
        doJobPerformanceDataAggregate(in,out);
        break;
      case 40:
        doGetJobDirectoryLookup(in,out);
        break;
      case 41:
        doGetJobClusterSubdirectoryLookup(in,out);
        break;
      case 42:
        doGetJobExecAgentSubdirectoryLookup(in,out);
        break;
      case 43:
        doGetJobDirectoryName(in,out);
        break;
      case 44:
        doAcquireJobFile(in,out);
        break;
    }
  }

  /**
   * Command 1 reads the job, the cluster definition and the agent connect list in that order,
   * stores them and replies with the new job id, or -1 when no id could be obtained.
   */
  private void doCreateJob(DataInputStream in,DataOutputStream out,
    String clientHost) throws java.io.IOException {
    ClusterJob clusterJob=new ClusterJob();
    clusterJob.readObject(in);
    
    ExecAgentClusterData clusterData=new ExecAgentClusterData();
    clusterData.readObject(in);

    ExecAgentConnectDataList execAgents=new ExecAgentConnectDataList();
    execAgents.readObject(in);

    // store job request
    int jobId=storeJobRequest(clusterJob,clusterData,execAgents,clientHost);

    out.writeInt(jobId);
    Stdout.log("jobId "+jobId);
  }

  /**
   * Lays out a new job on disk and returns its id. File.mkdir creates only the last path element
   * and returns false instead of throwing, so the cluster directory appears only if job_<id>
   * already exists once the job request has been written.
   */
  private int storeJobRequest(ClusterJob clusterJob,
    ExecAgentClusterData clusterData,ExecAgentConnectDataList execAgents,
    String clientHost) throws java.io.IOException {
    // get next job id
    int jobId=JobController.getNextJobId();
    // No id was handed out, so nothing is written and the client receives -1.
    if (jobId==-1) return(-1);

    // set job id, write job request to disk
    clusterJob.setJobId(jobId);
    clusterJob.writeJobRequestToDisk(clientHost);

    // the job subdirectory
    String jobDirectory=JobController.getWorkingDirectory()+
      JobController.FILE_SEPARATOR+"job_"+jobId;

    // create the cluster definition subdirectory of the job
    String clusterDirectory=jobDirectory+
      JobController.FILE_SEPARATOR+"cluster";
    File dir=new File(clusterDirectory);
    // The mkdir result is ignored; if the directory is missing, the FileWriter for cluster.dat
    // below throws and the exception ends the command in run.
    dir.mkdir();

    // split number of users among cluster members
    int[] splitConcurrentThreads=clusterData.splitUsers(
      clusterJob.parseConcurrentUsers());
    // Member i receives entry i of the split, so the split array follows the member order of
    // getMembers.
    ExecAgentClusterDataMember[] members=clusterData.getMembers();
    for (int i=0;i<members.length;i++) {
      members[i].setConcurrentUsers(splitConcurrentThreads[i]);
    }

    // write cluster definition to disk
    String clusterFileName=clusterDirectory+
      JobController.FILE_SEPARATOR+"cluster.dat";
    // cluster.dat keeps the per-member user counts just set; every later step reads them from this
    // file, and members with zero users are skipped by the per-agent steps.
    BufferedWriter out=new BufferedWriter(new FileWriter(clusterFileName));
    clusterData.writeToTextFile(out);
    out.close();

    // write ExecAgent connect data to disk
    String execAgentFileName=clusterDirectory+
      JobController.FILE_SEPARATOR+"execAgent.dat";
    execAgents.writeToTextFile(new File(execAgentFileName));

    // update job status: job created
    ClusterJobStatus cjs=new ClusterJobStatus(ClusterJobStatus.STATUS_CREATED);
    // The status file starts at STATUS_CREATED; later steps read it back, change only the status
    // and rewrite it.
    cjs.writeToTextFile(getJobStatusFileName(jobId));

    return(jobId);
  }

  /**
   * Returns null on any failure, such as a missing input file; doGetJobInputFile then replies
   * false.
   */
  public static ClusterJobInputFile getJobInputFile(int jobId) {
    try {
      return(new ClusterJobInputFile(jobId));
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return(null);
    }
  }

  /**
   * Reads the ziplist file, one file name per line, trimming each line and skipping blank ones.
   * Example: lines "Test.class", "", " users.txt " give {"Test.class","users.txt"}. Returns null
   * if the file cannot be read.
   */
  private String[] getJobFileZiplist(int jobId) {
    String filename=getJobFileZiplistFileName(jobId);
    BufferedReader in=null;

    try {
      in=new BufferedReader(new FileReader(filename));
      Vector v=new Vector();
      String line=in.readLine();
      while (line!=null) {
        line=line.trim();
        if (line.length()==0) {
          line=in.readLine();
          continue;
        }
        v.addElement(line);
        line=in.readLine();
      }

      // Vector is untyped, so each element is cast back to String while copying into the array.
      String[] ziplist=new String[v.size()];
      for (int i=0;i<v.size();i++) {
        ziplist[i]=(String)v.elementAt(i);
      }
      in.close();
      return(ziplist);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      try { in.close(); } catch (Exception e) {}
      return(null);
    }
  }

  /**
   * Builds a SplitInputFile over a file in the job directory, using each member's concurrent-user
   * count from cluster.dat as the split sizes, without writing any split files. Returns null when
   * the name resolves outside the job directory or on any error.
   */
  private SplitInputFile splitInputFileVirtual(int jobId,String inputFileName,
    String splitCommentTag) {
    try {
      ExecAgentClusterDataMember[] members=getClusterData(jobId).getMembers();
      int[] splitUsers=new int[members.length];
      for (int i=0;i<members.length;i++) {
        splitUsers[i]=members[i].getConcurrentUsers();
      }

      File splitFile=new File(getJobDirectory(jobId)+
        JobController.FILE_SEPARATOR+inputFileName);
      // A name such as "../job_8/x" resolves outside the job directory and is refused, so the
      // client receives false.
      if (!isInsideDirectory(new File(getJobDirectory(jobId)),splitFile)) {
        return(null);
      }

      return(new SplitInputFile(splitFile,splitCommentTag,splitUsers));
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return(null);
    }
  }

  /**
   * Reads cluster.dat of the job, returning null if it is missing or unreadable. Several callers
   * call getMembers on the result directly inside their own try blocks.
   */
  public static ExecAgentClusterData getClusterData(int jobId) {
    BufferedReader in=null;

    try {
      ExecAgentClusterData clusterData=new ExecAgentClusterData();
      in=new BufferedReader(
        new FileReader(getClusterDefDirectory(jobId)+
        JobController.FILE_SEPARATOR+"cluster.dat"));
      clusterData=ExecAgentClusterData.readFromTextFile(in);
      in.close();
      return(clusterData);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      try { in.close(); } catch (Exception ex2) {}
      return(null);
    }
  }

  /**
   * Overwrites cluster.dat as a whole; an IOException propagates to the handler, so the client
   * gets no acknowledgement in that case.
   */
  private void setClusterData(int jobId,ExecAgentClusterData clusterData)
    throws java.io.IOException {
    String filename=getClusterDefDirectory(jobId)+
      JobController.FILE_SEPARATOR+"cluster.dat";
    BufferedWriter out=new BufferedWriter(new FileWriter(filename));
    clusterData.writeToTextFile(out);
    out.close();
  }

  /**
   * Reads execAgent.dat from the cluster directory; returns null on any failure.
   */
  public static ExecAgentConnectDataList getExecAgentList(int jobId) {
    try {
      ExecAgentConnectDataList execAgents=new ExecAgentConnectDataList();
      execAgents.readFromTextFile(new File(getClusterDefDirectory(jobId)+
        JobController.FILE_SEPARATOR+"execAgent.dat"));
      return(execAgents);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return(null);
    }
  }

  /**
   * Command 13 worker. The first pass creates an ExecAgent_<id> directory for every member,
   * including those with no users; the second writes into each one the connect data of that agent
   * alone. Exceptions are printed and swallowed, so the handler still replies 1.
   */
  private void createExecAgentSubdirectories(int jobId) {
    try {
      ExecAgentClusterData clusterData=getClusterData(jobId);
      ExecAgentConnectDataList execAgents=getExecAgentList(jobId);

      // create subdirectories for the ExecAgent's
      ExecAgentClusterDataMember[] members=clusterData.getMembers();
      for (int i=0;i<members.length;i++) {
        String subdir=getExecAgentSubdir(jobId,members[i].getExecAgentId());
        File f=new File(subdir);
        f.mkdir();
      }

      // write out the execAgent.dat file
      for (int i=0;i<members.length;i++) {
        String subdir=getExecAgentSubdir(jobId,members[i].getExecAgentId());
        String filename=subdir+JobController.FILE_SEPARATOR+"execAgent.dat";
        BufferedWriter out=new BufferedWriter(new FileWriter(filename));
        // getDataItem looks the agent up by id, so each member id is expected to appear in the
        // cluster's execAgent.dat.
        execAgents.getDataItem(members[i].getExecAgentId()).
          writeToTextFile(out);
        out.close();
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Command 14 worker. For each member with at least one user it writes execAgent.in, copying
   * every name=value pair of the job input file with CRLF line ends, except that the -u value in
   * loadTestArgs is replaced by that member's user count.
   */
  private void createExecAgentJobInput(int jobId) {
    try {
      ClusterJobInputFile inputFile=getJobInputFile(jobId);
      String[] paramNames=inputFile.getParamNames();
      String[] paramValues=inputFile.getParamValues();

      ExecAgentClusterDataMember[] members=getClusterData(jobId).getMembers();
      for (int i=0;i<members.length;i++) {
        if (members[i].getConcurrentUsers()>0) {
          String filename=getExecAgentInputFileName(jobId,
            members[i].getExecAgentId());
          BufferedWriter out=new BufferedWriter(new FileWriter(filename));

          for (int j=0;j<paramNames.length;j++) {
            if (paramNames[j].equalsIgnoreCase("loadTestArgs")) {
              // With returnDelims set, the spaces come back as their own tokens, so everything
              // except the -u value is copied with its original spacing. Example for a member with
              // 40 users: "-d 60 -u 100 -t 5" becomes "-d 60 -u 40 -t 5".
              StringTokenizer st=new StringTokenizer(
                paramValues[j]," ",true);
              StringBuffer sb=new StringBuffer(paramValues[j].length());
              while (st.hasMoreTokens()) {
                String tk=st.nextToken();
                // The comparison ignores case, so "-U" is replaced as well.
                if (!tk.equalsIgnoreCase("-u")) {
                  sb.append(tk);
                  continue;
                }
                // If -u is the last token, or only a space follows it, the loop stops and -u is
                // left out of the result; "x -u" becomes "x ".
                if (!st.hasMoreTokens()) break;
                // The token right after -u is taken as the separator and the next one as the old
                // count; both are dropped and replaced by the append below.
                tk=st.nextToken(); // space
                if (!st.hasMoreTokens()) break;
                tk=st.nextToken();
                sb.append("-u "+members[i].getConcurrentUsers());
              }

              out.write("loadTestArgs="+sb.toString()+"\r\n");
            }
            else {
              out.write(paramNames[j]+"="+paramValues[j]+"\r\n");
            }
          }
          out.close();
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Command 15 worker. An unzipped job copies <loadTestFilename>.class into each active member's
   * directory. A zipped job gives each active member a ZIP named after the load test containing
   * every ziplist file, with split files replaced by that member's share. Only when no exception
   * occurs does the status become STATUS_PREPARED.
   */
  private void createExecAgentJobFile(int jobId,
    PopupClusterStartSplitDefinition def) {
    try {
      ClusterJobInputFile inputFile=getJobInputFile(jobId);
      String loadTestFilename=inputFile.getLoadTestFilename();
      ExecAgentClusterDataMember[] members=getClusterData(jobId).getMembers();

      if (!inputFile.isZipped()) {
        for (int i=0;i<members.length;i++) {
          // Members with zero or fewer users receive no files; startExecAgentJobs later deletes
          // their directories.
          if (members[i].getConcurrentUsers()<=0) continue;

          String src=getJobDirectory(jobId)+
            JobController.FILE_SEPARATOR+loadTestFilename+".class";
          String dest=getExecAgentSubdir(jobId,members[i].getExecAgentId())+
            JobController.FILE_SEPARATOR+loadTestFilename+".class";
          copyFile(src,dest);
        }
      }
      else {
        String[] ziplist=getJobFileZiplist(jobId);
        // No files are marked for splitting, so the original job files
        // are zipped into each ExecAgent subdirectory.
        if (def.getSplitFileNames().length==0) {
          for (int i=0;i<members.length;i++) {
            if (members[i].getConcurrentUsers()<=0) continue;

            String zipname=getExecAgentSubdir(jobId,
              members[i].getExecAgentId())+JobController.FILE_SEPARATOR+
              loadTestFilename+".zip";
            File f=new File(zipname);
            // A ZIP left by an earlier run is removed first, so the new archive starts empty.
            if (f.exists()) {
              f.delete();
              f=new File(zipname);
            }
            ZipOutputStream out=new ZipOutputStream(
              new FileOutputStream(f));

            for (int j=0;j<ziplist.length;j++) {
              // Entry names are the ziplist names as written, so relative paths in the list keep
              // their structure inside the archive.
              out.putNextEntry(new ZipEntry(ziplist[j]));

              String filename=getJobDirectory(jobId)+
                JobController.FILE_SEPARATOR+ziplist[j];
              BufferedInputStream in=new BufferedInputStream(
                new FileInputStream(filename));

              // Copies in 8 KB chunks until read returns -1 at end of file.
              byte[] buf=new byte[8192];
              int bytesRead=0;
              while ((bytesRead=in.read(buf))!=-1) {
                out.write(buf,0,bytesRead);
              }

              in.close();
              out.closeEntry();
            }

            out.close();
          }
        }
        // Files marked for splitting on the PopupClusterStartSplitDefinition
        // screen are replaced by each member's split in that member's ZIP file.
        else {
          // first create the splits in the ExecAgent specific subdirectories
          for (int i=0;i<ziplist.length;i++) {
            // Each ziplist file is staged in every active member's directory, either copied
            // unchanged or as that member's split, so the ZIP step below can read all files from
            // one place.
            String filename=ziplist[i];
            String[] splitFileNames=def.getSplitFileNames();

            boolean splitFile=false;
            String splitFileCommentTag="-- invalid --";
            for (int j=0;j<splitFileNames.length;j++) {
              // The match ignores case; if a name appears more than once, the last match supplies
              // the comment tag. The "-- invalid --" tag stays only when nothing matches, and then
              // it is not used.
              if (splitFileNames[j].equalsIgnoreCase(filename)) {
                splitFile=true;
                splitFileCommentTag=def.getSplitFileCommentTags()[j];
              }
            }
            if (!splitFile) {
              String src=getJobDirectory(jobId)+
                JobController.FILE_SEPARATOR+filename;
              for (int j=0;j<members.length;j++) {
                if (members[j].getConcurrentUsers()<=0) continue;

                String dest=getExecAgentSubdir(jobId,
                  members[j].getExecAgentId())+JobController.FILE_SEPARATOR+
                  filename;
                copyFile(src,dest);
              }
              continue;
            }

            String src=getJobDirectory(jobId)+
              JobController.FILE_SEPARATOR+filename;

            // Counts for all members, zeros included, are passed so that split index j lines up
            // with member j in writeSplit below.
            int[] splitUsers=new int[members.length];
            for (int j=0;j<members.length;j++) {
              splitUsers[j]=members[j].getConcurrentUsers();
            }

            SplitInputFile split=new SplitInputFile(new File(src),
              splitFileCommentTag,splitUsers);
            for (int j=0;j<members.length;j++) {
              if (members[j].getConcurrentUsers()<=0) continue;

              String dest=getExecAgentSubdir(jobId,
                members[j].getExecAgentId())+JobController.FILE_SEPARATOR+
                filename;
              // Only active members get a split file, though the split itself was computed over
              // every member's count.
              split.writeSplit(j,new File(dest));
            }
          }

          // Now copy the rest of the files in the ziplist into the
          // ZIP files, including those files that need to be split
          for (int i=0;i<members.length;i++) {
            // Every ziplist file now exists in this member's directory, so the archive is built
            // from there rather than from the job directory.
            if (members[i].getConcurrentUsers()<=0) continue;

            String zipname=getExecAgentSubdir(jobId,
              members[i].getExecAgentId())+JobController.FILE_SEPARATOR+
              loadTestFilename+".zip";
            File f=new File(zipname);
            if (f.exists()) {
              f.delete();
              f=new File(zipname);
            }
            ZipOutputStream out=new ZipOutputStream(
              new FileOutputStream(f));

            for (int j=0;j<ziplist.length;j++) {
              out.putNextEntry(new ZipEntry(ziplist[j]));
              String filename=getExecAgentSubdir(jobId,
                members[i].getExecAgentId())+
                JobController.FILE_SEPARATOR+ziplist[j];
              BufferedInputStream in=new BufferedInputStream(
                new FileInputStream(filename));

              byte[] buf=new byte[8192];
              int bytesRead=0;
              while ((bytesRead=in.read(buf))!=-1) {
                out.write(buf,0,bytesRead);
              }

              in.close();
              out.closeEntry();
            }
            out.close();
          }

          // erase the files that went into the ZIP file
          for (int i=0;i<members.length;i++) {
            // The staged copies are deleted once they are zipped, leaving the ZIP next to
            // execAgent.dat and execAgent.in.
            if (members[i].getConcurrentUsers()<=0) continue;

            for (int j=0;j<ziplist.length;j++) {
              File f=new File(getExecAgentSubdir(jobId,
                members[i].getExecAgentId())+JobController.FILE_SEPARATOR+
                ziplist[j]);
              f.delete();
            }
          }
        }
      }

      // update job status: ExecAgent job files created
      ClusterJobStatus cjs=new ClusterJobStatus();
      // Read, modify and write, so only the status changes and the other fields in the file are
      // kept.
      cjs.readFromTextFile(getJobStatusFileName(jobId));
      cjs.setStatus(ClusterJobStatus.STATUS_PREPARED);
      cjs.writeToTextFile(getJobStatusFileName(jobId));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Command 16 worker. The first pass deletes the directories of members without users and asks
   * every other agent for its clock offset. The second starts one start thread per active member,
   * then the status is written as STATUS_STARTED, and finally a status thread is started for each
   * start thread.
   */
  private void startExecAgentJobs(int jobId) {
    try {
      ExecAgentConnectDataList execAgents=getExecAgentList(jobId);
      ExecAgentClusterDataMember[] members=getClusterData(jobId).getMembers();

      // get the time offsets from each ExecAgent member of cluster
      long[] timeOffset=new long[members.length];
      for (int i=0;i<members.length;i++) {
        // ExecAgent's with no work to do have
        // their subdirectories deleted
        if (members[i].getConcurrentUsers()<=0) {
          String execAgentSubdir=getExecAgentSubdir(jobId,
            members[i].getExecAgentId());
          deleteDirectory(new File(execAgentSubdir));
          continue;
        }

        ExecAgentConnectDataItem cdi=execAgents.getDataItem(
          members[i].getExecAgentId());
        // All offsets are gathered before any thread starts, so if this call throws for one agent
        // the catch below is reached and no job is launched.
        timeOffset[i]=new ExecAgentNetCmd(cdi).getRemoteTimeOffset();
      }

      // for each of the exec agents in the cluster with work to do,
      // start a thread that starts its job
      JobControllerStartExecAgentJobThread[] startThreads=
        new JobControllerStartExecAgentJobThread[members.length];
      for (int i=0;i<members.length;i++) {
        if (members[i].getConcurrentUsers()<=0) continue;
        startThreads[i]=new JobControllerStartExecAgentJobThread(
          jobId,members[i].getExecAgentId(),timeOffset[i],
          members[i].getConcurrentUsers());
        startThreads[i].start();
      }

      // update job status: work started on ExecAgents
      ClusterJobStatus cjs=new ClusterJobStatus();
      // STATUS_STARTED is written once the threads have been launched, which may be before the
      // agents have actually started their jobs.
      cjs.readFromTextFile(getJobStatusFileName(jobId));
      cjs.setStatus(ClusterJobStatus.STATUS_STARTED);
      cjs.writeToTextFile(getJobStatusFileName(jobId));

      // now that all of the work has been started, start a status
      // thread for each of the start threads
      for (int i=0;i<members.length;i++) {
        // Each status thread receives its member's start thread, so these are created only after
        // every start thread exists.
        if (members[i].getConcurrentUsers()<=0) continue;
        new JobControllerStartExecAgentJobStatusThread(
          startThreads[i]).start();
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Command 17 worker, also used by the job list and abort. It starts one status thread per active
   * member, joins them in order and returns their results in member order. When every result has
   * final status START_FAILED or FINISHED, the job status is rewritten as STATUS_DONE.
   */
  private ExecAgentJobStartStatus[] getExecAgentJobsStartStatus(int jobId) {
    ExecAgentClusterData clusterData=getClusterData(jobId);
    // Missing cluster data gives an empty array without touching the status file; with cluster
    // data but no active members the array is also empty, and the check below then writes
    // STATUS_DONE.
    if (clusterData==null) return(new ExecAgentJobStartStatus[0]);
    ExecAgentClusterDataMember[] members=clusterData.getMembers();

    Vector v=new Vector();
    for (int i=0;i<members.length;i++) {
      if (members[i].getConcurrentUsers()<=0) continue;
      JobControllerGetExecAgentStatusThread pt=
        new JobControllerGetExecAgentStatusThread(jobId,
        members[i].getExecAgentId());
      pt.start();
      v.addElement(pt);
    }

    ExecAgentJobStartStatus[] status=new ExecAgentJobStartStatus[v.size()];
    for (int i=0;i<v.size();i++) {
      try {
        JobControllerGetExecAgentStatusThread pt=
          (JobControllerGetExecAgentStatusThread)v.elementAt(i);
        // An interrupt is ignored and the thread's result is read anyway.
        pt.join();
      }
      catch (InterruptedException iex) {}
      status[i]=((JobControllerGetExecAgentStatusThread)v.
        elementAt(i)).getJobStatus();
    }

    // determine if all of the exec agents have finished their jobs
    // (final status 2 or 4)
    boolean makeDatabaseUpdates=true;
    // Any other final status, such as a job still running, keeps the status unchanged. Example:
    // FINISHED and START_FAILED give STATUS_DONE; FINISHED plus one running agent leaves it
    // unchanged.
    for (int i=0;i<status.length;i++) {
      if (status[i].getFinalStatus()==ExecAgentJobStartStatus.FINAL_STATUS_START_FAILED) {
        continue;
      }
      if (status[i].getFinalStatus()==ExecAgentJobStartStatus.FINAL_STATUS_FINISHED) {
        continue;
      }
      makeDatabaseUpdates=false;
      break;
    }
    if (makeDatabaseUpdates) {
      try {
        // update job status: all ExecAgents finished their jobs
        ClusterJobStatus cjs=new ClusterJobStatus();
        cjs.readFromTextFile(getJobStatusFileName(jobId));
        cjs.setStatus(ClusterJobStatus.STATUS_DONE);
        cjs.writeToTextFile(getJobStatusFileName(jobId));
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    return(status);
  }

  /**
   * Reads execAgentStart.out from the agent's directory; an IOException propagates to the caller.
   */
  public static ExecAgentJobStartStatus getExecAgentJobStartStatus(int jobId,
    long execAgentId) throws java.io.IOException {
    String fileName=getExecAgentJobStartStatusFileName(jobId,execAgentId);
    ExecAgentJobStartStatus ejss=new ExecAgentJobStartStatus();
    ejss.readFromTextFile(fileName);
    return(ejss);
  }

  /**
   * Command 18 returns the id the agent gave its job, as recorded in the start status file; a read
   * failure ends the command with no reply.
   */
  private int getExecAgentJobId(int jobId,long execAgentId)
    throws java.io.IOException {
    return(getExecAgentJobStartStatus(jobId,execAgentId).getExecAgentJobId());
  }

  /**
   * Always returns an object; when the file cannot be read its fields keep whatever the
   * no-argument constructor set.
   */
  public static ClusterJobStatus getClusterJobStatus(int jobId) {
    ClusterJobStatus cjs=new ClusterJobStatus();
    try {
      cjs.readFromTextFile(getJobStatusFileName(jobId));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return(cjs);
  }

  /**
   * Failures to write the status file are only printed.
   */
  public static void setClusterJobStatus(int jobId,ClusterJobStatus cjs) {
    try {
      cjs.writeToTextFile(getJobStatusFileName(jobId));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Command 20 worker. Scans the working directory for job_<n> directories. A filter of -1 lists
   * every job, including ones without readable cluster data, as cluster -1 with an empty name; any
   * other filter lists only jobs of that cluster. A job in STATUS_STARTED is first refreshed
   * through getExecAgentJobsStartStatus, which contacts its agents.
   */
  private ClusterJobListItem[] getClusterJobsList(long filterClusterId) {
    Vector v=new Vector();
    File[] jobDirs=new File(JobController.getWorkingDirectory()).listFiles();
    for (int i=0;i<jobDirs.length;i++) {
      String fname=jobDirs[i].getName();
      if (!jobDirs[i].isDirectory()) continue;
      if (!fname.startsWith("job_")) continue;

      // The id is the text after the first underscore, so "job_12" gives 12; a suffix that is not
      // a number makes valueOf throw out of the whole listing.
      int jobId=Integer.valueOf(fname.substring(fname.indexOf("_")+1)).intValue();
      ExecAgentClusterData cd=getClusterData(jobId);

      if (cd==null) {
        if (filterClusterId==-1L) {
          v.addElement(new ClusterJobListItem(-1L,"",jobId));
        }
        continue;
      }
      if (filterClusterId==-1L) {
        ClusterJobListItem cjli=new ClusterJobListItem(cd.getClusterId(),
          cd.getClusterName(),jobId);
        ClusterJobStatus status=getClusterJobStatus(jobId);
        if (status.getStatus()==ClusterJobStatus.STATUS_STARTED) {
          // the job is running: refresh the ExecAgent status, which may
          // mark the cluster job as finished, before it is listed
          getExecAgentJobsStartStatus(jobId);
          status=getClusterJobStatus(jobId);
        }
        cjli.setClusterJobStatus(status);
        cjli.setClusterJobInputFile(getJobInputFile(jobId));
        v.addElement(cjli);
      }
      else if (cd.getClusterId()==filterClusterId) {
        ClusterJobListItem cjli=new ClusterJobListItem(cd.getClusterId(),
          cd.getClusterName(),jobId);
        ClusterJobStatus status=getClusterJobStatus(jobId);
        if (status.getStatus()==ClusterJobStatus.STATUS_STARTED) {
          // the job is running: refresh the ExecAgent status, which may
          // mark the cluster job as finished, before it is listed
          getExecAgentJobsStartStatus(jobId);
          status=getClusterJobStatus(jobId);
        }
        cjli.setClusterJobStatus(status);
        cjli.setClusterJobInputFile(getJobInputFile(jobId));
        v.addElement(cjli);
      }
    }

    ClusterJobListItem[] clusterJobListItem=new ClusterJobListItem[v.size()];
    for (int i=0;i<v.size();i++) {
      clusterJobListItem[i]=(ClusterJobListItem)v.elementAt(i);
    }

    return(clusterJobListItem);
  }

  /**
   * Command 21 worker: true only if the agent is in the job's list and answers a system-time
   * request without an exception.
   */
  private boolean checkExecAgentKeepAlive(int jobId,long execAgentId) {
    ExecAgentConnectDataList execAgents=getExecAgentList(jobId);
    ExecAgentConnectDataItem cdi=execAgents.getDataItem(execAgentId);
    if (cdi==null) return(false);

    try {
      new ExecAgentNetCmd(cdi).getSystemTime();
      return(true);
    }
    catch (Exception ex) {}

    return(false);
  }

  /**
   * Command 22 worker. Checks every active member in its own thread, waits for all of them, and
   * returns one item per active member in cluster order.
   */
  private ExecAgentKeepAliveItem[] checkClusterExecAgentsKeepAlive(int jobId) {
    // do threading and wait for all of the checks to complete
    ExecAgentConnectDataList execAgents=getExecAgentList(jobId);
    ExecAgentClusterDataMember[] members=getClusterData(jobId).getMembers();
    Vector v=new Vector();
    for (int i=0;i<members.length;i++) {
      if (members[i].getConcurrentUsers()<=0) continue;
      ExecAgentConnectDataItem cdi=execAgents.getDataItem(
        members[i].getExecAgentId());
      ExecAgentCheckKeepAliveThread pt=new ExecAgentCheckKeepAliveThread(cdi);
      pt.start();
      v.addElement(pt);
    }
    for (int i=0;i<v.size();i++) {
      try {
        ExecAgentCheckKeepAliveThread pt=
          (ExecAgentCheckKeepAliveThread)v.elementAt(i);
        pt.join();
      }
      catch (InterruptedException ex) {}
    }

    // check the status of each of the keep alive checks
    ExecAgentKeepAliveItem[] items=new ExecAgentKeepAliveItem[v.size()];
    for (int i=0;i<v.size();i++) {
      items[i]=((ExecAgentCheckKeepAliveThread)v.elementAt(i)).
        getExecAgentKeepAliveItem();
    }
    return(items);
  }

  /**
   * Command 25 worker. Fetches the current agent statuses, which contacts the agents and may mark
   * the job done, then starts an abort thread for each agent with a positive agent id, a positive
   * agent job id and known connect data. It does not wait for the threads, so the reply says
   * nothing about the outcome.
   */
  private void abortClusterJob(int jobId) {
    ExecAgentConnectDataList execAgents=getExecAgentList(jobId);
    if (execAgents==null) return;

    ExecAgentJobStartStatus[] status=getExecAgentJobsStartStatus(jobId);
    for (int i=0;i<status.length;i++) {
      if (status[i].getExecAgentId()<=0) continue;
      if (status[i].getExecAgentJobId()<=0) continue;

      ExecAgentConnectDataItem cdi=execAgents.getDataItem(
        status[i].getExecAgentId());
      if (cdi==null) continue;

      // start thread to abort ExecAgent
      new JobControllerAbortExecAgentJobThread(status[i],cdi).start();
    }
  }

  /**
   * Command 26 worker: writes STATUS_DONE before the abort threads are started.
   */
  private void abortClusterJobImmediately(int jobId) {
    // update job status: all ExecAgents finished their jobs
    ClusterJobStatus cjs=getClusterJobStatus(jobId);
    cjs.setStatus(ClusterJobStatus.STATUS_DONE);
    setClusterJobStatus(jobId,cjs);

    abortClusterJob(jobId);
  }

  /**
   * Command 27 worker. For each active member with a positive agent job id in its start status
   * file, it reads that member's own execAgent.dat, written by command 13, and starts a delete
   * thread. A failure for one member is printed and the others continue. The job directory is then
   * removed without waiting for those threads, which already hold the data they need.
   */
  private void deleteClusterJob(int jobId) {
    try {
      ExecAgentClusterDataMember[] members=getClusterData(jobId).getMembers();
      for (int i=0;i<members.length;i++) {
        if (members[i].getConcurrentUsers()<=0) continue;

        ExecAgentJobStartStatus ejss=new ExecAgentJobStartStatus();
        BufferedReader in=null;
        try {
          ejss.readFromTextFile(getExecAgentSubdir(jobId,
            members[i].getExecAgentId())+JobController.FILE_SEPARATOR+
            "execAgentStart.out");
          if (ejss.getExecAgentJobId()>0) {
            in=new BufferedReader(new FileReader(
              getExecAgentSubdir(jobId,members[i].getExecAgentId())+
              JobController.FILE_SEPARATOR+"execAgent.dat"));
            ExecAgentConnectDataItem cdi=ExecAgentConnectDataItem.
              readFromTextFile(in);
            in.close();

            new JobControllerDeleteExecAgentJobThread(ejss,cdi).start();
          }
        }
        catch (Exception ex) {
          if (in!=null) try { in.close(); } catch (Exception ex2) {}
          ex.printStackTrace();
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // delete files related to job
    String jobDirectory=getJobDirectory(jobId);
    deleteDirectory(new File(jobDirectory));
  }

  /**
   * Command 30 worker: an aggregate status of 1 means aggregation has already run, so it is not
   * repeated.
   */
  private void doJobPerformanceDataAggregate(int jobId)
    throws java.io.IOException {
    // check to see whether we've done this performance data aggregation
    // or not
    ClusterJobStatus status=getClusterJobStatus(jobId);
    if (status.getAggregatePerformanceDataStatus()==1) {
      // Job performance data has already been aggregated...
      return;
    }

    AggregatePerformanceData apd=new AggregatePerformanceData(jobId);
    apd.executeAggregate();
  }

  /**
   * Command 28 worker. Collects every job in STATUS_DONE; with fewer than two nothing happens.
   * After sorting with ClusterJobStatusId.sortReverseByClusterJobId, every entry but the first is
   * deleted, so three completed jobs lead to two deletions.
   */
  private void cleanupOldCompletedJobs() {
    // create a list of all of the completed jobs and their job id's...
    Vector v=new Vector();
    File[] jobDirs=new File(JobController.getWorkingDirectory()).listFiles();
    for (int i=0;i<jobDirs.length;i++) {
      String fname=jobDirs[i].getName();
      if (!jobDirs[i].isDirectory()) continue;
      if (!fname.startsWith("job_")) continue;

      int jobId=Integer.valueOf(fname.substring(fname.indexOf("_")+1)).intValue();
      ClusterJobStatus status=getClusterJobStatus(jobId);
      if (status.getStatus()==ClusterJobStatus.STATUS_DONE) {
        v.addElement(new ClusterJobStatusId(jobId,status.getStatus()));
      }
    }

    // keep at least one completed job
    if (v.size()<2) return;

    ClusterJobStatusId[] arr=new ClusterJobStatusId[v.size()];
    for (int i=0;i<v.size();i++) arr[i]=(ClusterJobStatusId)v.elementAt(i);
    ClusterJobStatusId.sortReverseByClusterJobId(arr);
    for (int i=1;i<arr.length;i++) {
      // the completed job with the highest job id (i=0) is kept
      deleteClusterJob(arr[i].getJobId());
    }
  }

  /**
   * Lists the job directory's entries; listFiles returns null when the directory does not exist,
   * which gives an empty array.
   */
  public static ClusterJobFileItem[] getJobDirectoryLookup(int jobId) {
    String dir=getJobDirectory(jobId);
    File[] f=new File(dir).listFiles();
    if (f==null) return(new ClusterJobFileItem[0]);
    ClusterJobFileItem[] arr=new ClusterJobFileItem[f.length];
    for (int i=0;i<f.length;i++) arr[i]=new ClusterJobFileItem(f[i]);
    return(arr);
  }

  private static ClusterJobFileItem[] getJobClusterSubdirectoryLookup(int jobId) {
    String dir=getClusterDefDirectory(jobId);
    File[] f=new File(dir).listFiles();
    if (f==null) return(new ClusterJobFileItem[0]);
    ClusterJobFileItem[] arr=new ClusterJobFileItem[f.length];
    for (int i=0;i<f.length;i++) arr[i]=new ClusterJobFileItem(f[i]);
    return(arr);
  }

  private static ClusterJobFileItem[] getJobExecAgentSubdirectoryLookup(
    int jobId,long execAgentId) {
    String dir=getExecAgentSubdir(jobId,execAgentId);
    File[] f=new File(dir).listFiles();
    if (f==null) return(new ClusterJobFileItem[0]);
    ClusterJobFileItem[] arr=new ClusterJobFileItem[f.length];
    for (int i=0;i<f.length;i++) arr[i]=new ClusterJobFileItem(f[i]);
    return(arr);
  }

  /**
   * Maps type 1 to the job directory, 2 to the cluster directory and 3 to the agent's directory;
   * any other type gives null.
   */
  private String getJobDirectoryName(int jobId,int directoryType,
    long execAgentId) {
    switch (directoryType) {
      case 1: // job directory
        return(getJobDirectory(jobId));
      case 2: // cluster definition directory
        return(getClusterDefDirectory(jobId));
      case 3: // ExecAgent subdirectory
        return(getExecAgentSubdir(jobId,execAgentId));
    }

    return(null);
  }

  /**
   * Command 44 worker. Resolves the file inside the chosen directory, refuses names that resolve
   * outside it, and reads the whole file into an array sized by its length. Returns null when the
   * file is refused or any read fails.
   */
  private byte[] acquireJobFile(int jobId,int directoryType,long execAgentId,
    String filename) {
    String dirName=getJobDirectoryName(jobId,directoryType,execAgentId);
    String dir=dirName+
      JobController.FILE_SEPARATOR+filename;
    File f=new File(dir);
    try {
      if (!isInsideDirectory(new File(String.valueOf(dirName)),f)) {
        return(null);
      }
    }
    catch (java.io.IOException ex) {
      ex.printStackTrace();
      return(null);
    }
    // For a missing file length() is 0, and the FileInputStream below throws, so null is returned.
    byte[] b=new byte[(int)f.length()];

    BufferedInputStream in=null;
    try {
      in=new BufferedInputStream(new FileInputStream(f));
      int cur=0;
      // read may return fewer bytes than asked, so the loop continues until the array is full or
      // the stream ends. An empty file breaks at once because cur already equals the length of 0.
      int read=in.read(b,cur,b.length-cur);
      while (read!=-1) {
        cur+=read;
        if (cur==b.length) break;
        read=in.read(b,cur,b.length-cur);
      }
      in.close();
      return(b);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      if (in!=null) try { in.close(); } catch (Exception ex2) {}
      return(null);
    }
  }

  /**
   * Command 2. As in several handlers, a boolean comes first and the object follows only when it
   * is true.
   */
  private void doGetJobInputFile(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();

    ClusterJobInputFile inputFile=getJobInputFile(jobId);
    out.writeBoolean(inputFile!=null);
    if (inputFile!=null) inputFile.writeObject(out);
  }

  private void doGetJobFileZiplist(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();

    // get a list of all files associated with this job and output
    // them to the client
    String[] jobFileNames=getJobFileZiplist(jobId);
    // false means the ziplist could not be read and no array follows.
    out.writeBoolean(jobFileNames!=null);
    if (jobFileNames!=null) ObjectTransfer.writeObjectStringArray(out,jobFileNames);
  }

  private void doGetSplitInputFileVirtual(DataInputStream in,
    DataOutputStream out) throws java.io.IOException {
    int jobId=in.readInt();
    // The file name and comment tag follow the job id in that order.
    String inputFileName=ObjectTransfer.readObjectString(in);
    String splitCommentTag=ObjectTransfer.readObjectString(in);

    // split the input file virtually
    SplitInputFile splitInputFile=splitInputFileVirtual(jobId,inputFileName,
      splitCommentTag);

    // return the SplitInputFile object
    out.writeBoolean(splitInputFile!=null);
    if (splitInputFile!=null) splitInputFile.writeObject(out);
  }

  private void doGetClusterData(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();

    // get the cluster data
    ExecAgentClusterData clusterData=getClusterData(jobId);

    // return the cluster data object
    out.writeBoolean(clusterData!=null);
    if (clusterData!=null) clusterData.writeObject(out);
  }

  private void doSetClusterData(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();
    ExecAgentClusterData clusterData=new ExecAgentClusterData();
    // The new cluster definition follows the job id on the stream.
    clusterData.readObject(in);

    // set the cluster data
    setClusterData(jobId,clusterData);
    
    // acknowledge the successful write of the cluster data
    out.writeInt(1);
  }

  private void doGetExecAgentList(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();

    // get the exec agent connect data list
    ExecAgentConnectDataList execAgentList=getExecAgentList(jobId);

    // return the exec agent list object
    out.writeBoolean(execAgentList!=null);
    if (execAgentList!=null) execAgentList.writeObject(out);
  }

  private void doCreateExecAgentSubdirectories(DataInputStream in,
    DataOutputStream out) throws java.io.IOException {
    // create the subdirectories for the individual ExecAgent's
    int jobId=in.readInt();
    createExecAgentSubdirectories(jobId);

    // The worker swallows its exceptions, so 1 is sent even when some directories or files were
    // not created.
    out.writeInt(1);
  }

  private void doCreateExecAgentJobInput(DataInputStream in,
    DataOutputStream out) throws java.io.IOException {
    // create each ExecAgent job's input file
    int jobId=in.readInt();
    createExecAgentJobInput(jobId);

    out.writeInt(1);
  }

  private void doCreateExecAgentJobFile(DataInputStream in,
    DataOutputStream out) throws java.io.IOException {
    // create the individual job files for the exec agent
    int jobId=in.readInt();
    PopupClusterStartSplitDefinition def=new PopupClusterStartSplitDefinition();
    // The split definition follows the job id and decides which ziplist files are split per
    // member.
    def.readObject(in);
    createExecAgentJobFile(jobId,def);

    out.writeInt(1);
  }

  private void doStartExecAgentJobs(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();
    startExecAgentJobs(jobId);

    out.writeInt(1);
  }

  private void doGetExecAgentJobsStartStatus(DataInputStream in,
    DataOutputStream out) throws java.io.IOException {
    int jobId=in.readInt();
    ExecAgentJobStartStatus[] execAgentJobStartStatus=
      getExecAgentJobsStartStatus(jobId);

    // A count comes first, then each status object, so the client knows how many to read.
    out.writeInt(execAgentJobStartStatus.length);
    for (int i=0;i<execAgentJobStartStatus.length;i++) {
      execAgentJobStartStatus[i].writeObject(out);
    }
  }

  private void doGetExecAgentJobId(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();
    // The agent id is a long, eight bytes, read after the int job id.
    long execAgentId=in.readLong();

    out.writeInt(getExecAgentJobId(jobId,execAgentId));
  }

  private void doGetClusterJobStatus(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();

    ClusterJobStatus cjs=getClusterJobStatus(jobId);
    cjs.writeObject(out);
  }

  private void doGetClusterJobsList(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    // -1 lists jobs of all clusters.
    long filterClusterId=in.readLong();

    // get the list of cluster jobs
    ClusterJobListItem[] clusterJobListItem=getClusterJobsList(filterClusterId);

    out.writeInt(clusterJobListItem.length);
    for (int i=0;i<clusterJobListItem.length;i++) {
      clusterJobListItem[i].writeObject(out);
    }
  }

  private void doCheckExecAgentKeepAlive(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();
    long execAgentId=in.readLong();

    out.writeBoolean(checkExecAgentKeepAlive(jobId,execAgentId));
  }

  private void doCheckClusterExecAgentsKeepAlive(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();

    // Items follow the count in the order of the cluster's active members.
    ExecAgentKeepAliveItem[] items=checkClusterExecAgentsKeepAlive(jobId);

    out.writeInt(items.length);
    for (int i=0;i<items.length;i++) {
      items[i].writeObject(out);
    }
  }

  private void doAbortClusterJob(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();

    abortClusterJob(jobId);

    out.writeInt(1);
  }

  private void doAbortClusterJobImmediately(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();

    abortClusterJobImmediately(jobId);

    out.writeInt(1);
  }

  private void doDeleteClusterJob(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();

    deleteClusterJob(jobId);

    out.writeInt(1);
  }

  private void doJobPerformanceDataAggregate(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();

    doJobPerformanceDataAggregate(jobId);

    out.writeInt(1);
  }

  private void doCleanupOldCompletedJobs(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    // Takes no arguments; only the command code was read.
    cleanupOldCompletedJobs();

    out.writeInt(1);
  }

  private void doGetJobDirectoryLookup(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();

    ClusterJobFileItem[] lookup=getJobDirectoryLookup(jobId);
    out.writeInt(lookup.length);
    for (int i=0;i<lookup.length;i++) {
      lookup[i].writeObject(out);
    }
  }

  private void doGetJobClusterSubdirectoryLookup(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();

    ClusterJobFileItem[] lookup=getJobClusterSubdirectoryLookup(jobId);
    out.writeInt(lookup.length);
    for (int i=0;i<lookup.length;i++) {
      lookup[i].writeObject(out);
    }
  }

  private void doGetJobExecAgentSubdirectoryLookup(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();
    long execAgentId=in.readLong();

    ClusterJobFileItem[] lookup=getJobExecAgentSubdirectoryLookup(jobId,
      execAgentId);
    out.writeInt(lookup.length);
    for (int i=0;i<lookup.length;i++) {
      lookup[i].writeObject(out);
    }
  }

  private void doGetJobDirectoryName(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();
    int directoryType=in.readInt();
    // The agent id is read even for directory types that do not use it, so the client must always
    // send it.
    long execAgentId=in.readLong();

    ObjectTransfer.writeObjectString(out,getJobDirectoryName(jobId,directoryType,execAgentId));
  }

  private void doAcquireJobFile(DataInputStream in,DataOutputStream out)
    throws java.io.IOException {
    int jobId=in.readInt();
    int directoryType=in.readInt();
    long execAgentId=in.readLong();
    String filename=ObjectTransfer.readObjectString(in);

    // b is null when the file was refused or unreadable; how null is encoded is up to
    // ObjectTransfer.
    byte[] b=acquireJobFile(jobId,directoryType,execAgentId,filename);
    ObjectTransfer.writeObjectByteArray(out,b);
  }

  /**
   * Path helpers. With working directory /w and separator "/": job 7 is /w/job_7, its cluster
   * directory /w/job_7/cluster, its input /w/job_7/job_7.in, and agent 3 has /w/job_7/ExecAgent_3.
   */
  public static String getJobDirectory(int jobId) {
    return(JobController.getWorkingDirectory()+
      JobController.FILE_SEPARATOR+"job_"+jobId);
  }

  public static String getClusterDefDirectory(int jobId) {
    return(getJobDirectory(jobId)+
      JobController.FILE_SEPARATOR+"cluster");
  }

  public static String getJobInputFileName(int jobId) {
    String jobDirectory=getJobDirectory(jobId);
    return(jobDirectory+JobController.FILE_SEPARATOR+"job_"+jobId+".in");
  }

  public static String getJobStatusFileName(int jobId) {
    return(getJobDirectory(jobId)+JobController.FILE_SEPARATOR+
      "job_"+jobId+".status");
  }

  public static String getJobFileZiplistFileName(int jobId) {
    return(getJobDirectory(jobId)+JobController.FILE_SEPARATOR+
      "job_"+jobId+".ziplist");
  }

  public static String getExecAgentSubdir(int jobId,long execAgentId) {
    return(getJobDirectory(jobId)+JobController.FILE_SEPARATOR+
      "ExecAgent_"+execAgentId);
  }

  public static String getExecAgentInputFileName(int jobId,long execAgentId) {
    return(getExecAgentSubdir(jobId,execAgentId)+
      JobController.FILE_SEPARATOR+"execAgent.in");
  }

  public static String getExecAgentJobStartStatusFileName(int jobId,long execAgentId) {
    return(getExecAgentSubdir(jobId,execAgentId)+
      JobController.FILE_SEPARATOR+"execAgentStart.out");
  }

  /**
   * Copies in 32 KB blocks until read returns -1; an existing destination file is overwritten.
   */
  public static void copyFile(String src,String dest) throws java.io.IOException {
    BufferedInputStream in=new BufferedInputStream(new FileInputStream(src));
    BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(dest));

    final int BLOCK_SIZE=32768;
    byte[] block=new byte[BLOCK_SIZE];
    int bytesRead=in.read(block,0,block.length);
    while (bytesRead!=-1) {
      out.write(block,0,bytesRead);
      bytesRead=in.read(block,0,block.length);
    }

    in.close();
    out.close();
  }

  /**
   * Canonical paths resolve ".", ".." and symbolic links before comparing. The trailing separator
   * keeps /w/job_1 from matching /w/job_10/x. Example: base /w/job_7/ and "a/../../job_8/x"
   * resolve to /w/job_8/x, which is refused; the directory itself also fails the test.
   */
  private static boolean isInsideDirectory(File dir,File f)
    throws java.io.IOException {
    String base=dir.getCanonicalPath();
    if (!base.endsWith(File.separator)) base=base+File.separator;
    return(f.getCanonicalPath().startsWith(base));
  }

  /**
   * Deletes depth-first, because File.delete fails on a directory that still has entries. It stops
   * at the first failure and returns false, leaving the rest; a plain file is simply deleted.
   */
  public static boolean deleteDirectory(File dir) {
    if (dir.isDirectory()) {
      String[] children=dir.list();
      for (int i=0;i<children.length;i++) {
        boolean success=deleteDirectory(new File(dir,children[i]));
        if (!success) return(false);
      }
    }

    return(dir.delete());
  }
}
