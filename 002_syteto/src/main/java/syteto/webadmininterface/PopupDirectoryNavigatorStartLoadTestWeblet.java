/*
 * Renders a popup page that takes a selected load test program, either a single class file or a
 * ZIP archive, through to a submitted job, with the request's "action" parameter choosing the
 * stage. An empty action inspects the program and shows either a page listing the files to bundle
 * or the parameter form. "doZip" writes the archive and resubmits itself without an action.
 * "start" builds the command-line argument string, optionally saves an XML template, sends the job
 * to one exec agent or a cluster, stores the chosen settings in WebAdminHashtable and redirects.
 * Each option helper preselects the request value or else the stored setting, so a fresh form
 * repeats the last successful run.
 */
package syteto.webadmininterface;

import syteto.execagent.ExecAgentClusterData;
import syteto.execagent.ExecAgentClusterList;
import syteto.execagent.ExecAgentConnectDataItem;
import syteto.execagent.ExecAgentConnectDataList;
import syteto.execagent.ExecAgentJob;
import syteto.execagent.ExecAgentNetCmd;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.jobcontroller.ClusterJob;
import syteto.jobcontroller.JobControllerNetCmd;
import syteto.keymanager.common.Key;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Base64Decoder;
import syteto.utils.Base64Encoder;
import syteto.utils.Lib;
import syteto.utils.UserInputField;
import syteto.xml.LoadTestTemplateXmlData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A weblet to execute a load test.
 *
 */
public class PopupDirectoryNavigatorStartLoadTestWeblet implements HttpdWebletInterface
{
  public PopupDirectoryNavigatorStartLoadTestWeblet()
  {
  }

  /**
   * Reads every request parameter up front, whatever the action, so that a redisplayed form can
   * hand the submitted values back to the option helpers. The three action blocks are checked in
   * order: doZip, then empty, then start. The cluster check that comes first can clear the action,
   * which moves a start request into the form stage.
   */
  public void execute(HttpRequest req, HttpResponse res, HttpdProperties httpdProperties) throws Exception
  {
    // The key's isSslEnabled and isOnlyDemo flags limit which options and agents are offered, both
    // here and in the helpers below.
    Key key = ProxySnifferSettings.key;
    ExecAgentConnectDataList connectDataList = WebAdmin.getExecAgentConnectDataList();

    // selectDirB64 is only decoded for the template location and is echoed back unchanged in
    // hidden fields. filePathB64 decodes to the filesystem path of the selected class or ZIP file.
    String selectDirB64 = req.getParameterString("selectDirB64");
    String selectDir = Base64Decoder.decodeForCGI(selectDirB64);
    String filePathB64 = req.getParameter("filePathB64");
    String filePathStr = (new Base64Decoder(filePathB64, true)).processString();
    String action = req.getParameterString("action");

    // Stays -1 when no execAgentId is sent. The id may name a cluster or a single agent; the
    // cluster list lookup below decides which.
    long execAgentId = -1;
    String id = req.getParameter("execAgentId");
    if (id != null)
    {
      // Long.valueOf throws NumberFormatException for a non-numeric id, which ends execute with an
      // exception.
      execAgentId = Long.valueOf(id);
    }

    // The option helpers treat a value of zero or below as "not given" and use the stored
    // WebAdminHashtable value instead. The exceptions are bandwidth and error snapshots, where
    // only a negative value counts as absent because 0 means unlimited.
    int     concurrentUsers = req.getParameterAsInt("concurrentUsers");
    int     testDuration = req.getParameterAsInt("testDuration");
    int     loopsPerUser = req.getParameterAsInt("loopsPerUser");
    long    downlinkBandwidth = req.getParameterAsLong("downlinkBandwidth");
    long    uplinkBandwidth = req.getParameterAsLong("uplinkBandwidth");
    int     requestTimeout = req.getParameterAsInt("requestTimeout");
    int     startupDelayPerUser = req.getParameterAsInt("startupDelayPerUser");
    int     statisticSamplingInterval = req.getParameterAsInt("statisticSamplingInterval");
    int     percentilePageSamplingPercent = req.getParameterAsInt("percentilePageSamplingPercent");
    int     percentileUrlSamplingPercent = req.getParameterAsInt("percentileUrlSamplingPercent");
    int     percentileUrlSamplingPercentAddOption = req.getParameterAsInt("percentileUrlSamplingPercentAddOption");
    int     maxErrorSnapshots = req.getParameterAsInt("maxErrorSnapshots");
    String  debugOptions = req.getParameterString("debugOptions").trim();
    String  additionalOptions = req.getParameterString("additionalOptions").trim();
    String  sslOptions = req.getParameterString("sslOptions").trim();
    String  testRunAnnotation = req.getParameterString("testRunAnnotation").trim();

    // The header is written before any branch, so every path, including each early return,
    // produces a full page closed by htmlFooter.
    htmlHeader(req, res);

    //check cluster startup
    {
      // Only start requests pass through this guard. If the selected id names a cluster and the
      // duration is 0 (unlimited), the action is cleared, so execution falls into the form stage
      // below. That stage redisplays the form with the submitted values and an alert instead of
      // starting the job.
      if (action.equalsIgnoreCase("start"))
      {
        boolean cluster = false;
        ExecAgentClusterList clusters = new ExecAgentClusterList();
        ExecAgentClusterList.readFromDisk(clusters);
        // getCluster yields null when the id is not a cluster id; the target is then treated as a
        // single exec agent.
        ExecAgentClusterData clusterData = clusters.getCluster(execAgentId);
        if (clusterData != null) cluster = true;
        if (cluster)
        {
         //unlimited test duration is not supported for cluster jobs
         if (testDuration == 0)
         {
           action = "";
           res.println("<script type=\"text/javascript\">");  
           res.println("<!--");
           res.println("alert('Unlimited Load Test Duration not supported for Cluster Jobs.');");
           res.println("// -->");
           res.println("</script>");
         }
        }
      }
    }

    //zip files
    if (action.equalsIgnoreCase("doZip"))
    {
      // doZip stage, reached from the hidden form written by the empty-action stage when a class
      // needs input files or plug-ins bundled with it.
      res.println("<SPAN CLASS=\"subtit\">Start Load Test: ZIP Files</SPAN><BR>");
      res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0><BR>");
      
      // Splits the class file path into its directory, including the trailing separator, and its
      // file name. For example, "/p/Test.class" gives path "/p/", mainClass "Test.class" and
      // programName "Test". The archive and every file to zip are resolved against this path.
      int fileSep = filePathStr.lastIndexOf(File.separatorChar);
      String path = filePathStr.substring(0, fileSep + 1);
      String mainClass = filePathStr.substring(fileSep + 1);
      int periodIdx = mainClass.lastIndexOf(".");
      String programName = mainClass.substring(0, periodIdx);
      
      //get files to be zipped
      Vector<String> zipVector = new Vector<String>();
      // Collects the value of every parameter named zipVector0, zipVector1 and so on, as written
      // by the zip form. The order of the entries follows getParameterNames.
      String[] parameterNames = req.getParameterNames();
      for (int i=0; i<parameterNames.length; i++)
      {
        if (parameterNames[i].startsWith("zipVector"))
        {
          String zipFileName = req.getParameterString(parameterNames[i]);
          zipVector.addElement(zipFileName);
        }
      }
      
      //check if files exist
      boolean error = false;
      Vector<String> errorFiles = new Vector<String>();
      // A listed name counts as missing if the file does not exist or if its canonical path leaves
      // the directory. For example, "../other.txt" fails isInsideDirectory even when that file
      // exists.
      for (int i=0; i<zipVector.size(); i++)
      {
        File zipFile = new File(path + zipVector.elementAt(i));
        boolean exists = isInsideDirectory(new File(path), zipFile) && zipFile.exists();
        if (!exists)
        {
          errorFiles.addElement(zipVector.elementAt(i));
          error = true;
        }
      }
      // If even one file is missing, the error table lists every missing name and the page ends
      // before any archive is written, so no partial ZIP is left behind.
      if (error)
      {
        res.println("<TABLE BORDER=1 CELLPADDING=10 CELLSPACING=0><TR><TD>");
        res.println("<B><FONT COLOR=RED>Error: Unable to ZIP Files.</FONT></B><BR>");
        res.println("The following files have not been found in the <B>" + Lib.toHtmlText(path) + "</B> directory:");
        res.println("<UL>");
        for (int i=0; i<errorFiles.size(); i++)
        {
          res.println("<LI><B><FONT COLOR=RED>" + Lib.toHtmlText(errorFiles.elementAt(i)) + "</B></FONT></LI>");
        }
        res.println("</UL>");
        res.println("Please copy the files to this directory or create the files.");
        res.println("</TD></TR></TABLE>");
        htmlFooter(res);
        return;
      }
      
      //create zip archive
      ZipOutputStream outZip = new ZipOutputStream( new FileOutputStream(path + programName + ".zip"));
      // The archive is written to the same directory under the program name, for example
      // "/p/Test.zip"; FileOutputStream replaces any existing file of that name. Entry names are
      // the submitted names, so the main class, the input files and the plug-in classes all sit at
      // the archive root.
      for (int i=0; i<zipVector.size(); i++)
      {
        //get data from zipFile and add to outZip outputStream
        outZip.putNextEntry(new ZipEntry(zipVector.elementAt(i)));
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(path + zipVector.elementAt(i)));
        int count;
        // Each file is copied in 8 KiB chunks. Only the count returned by each read is written, so
        // the last short chunk is not padded.
        byte data[] = new byte[8*1024];
        while ((count = in.read(data)) != -1)
        {
          outZip.write(data, 0, count);
        }
        in.close();
        outZip.closeEntry();
      }
      outZip.close();
      
      //continue with the zip archive
      String encodedZipFilePath = Base64Encoder.encodeForCGI(path + programName + ".zip");
      // Posts back with filePathB64 now naming the new ZIP and with no action parameter, so the
      // next request runs the form stage for the archive. The script submits the form at once, and
      // the button is a fallback.
      res.println("<FORM NAME=\"zipContinueForm\" style=\"display: inline\" ACTION=\"" + req.getRequest() + "\" METHOD=\"GET\">");
      res.println("<INPUT TYPE=HIDDEN NAME=\"selectDirB64\" VALUE=\"" + Lib.toHtmlAttribute(selectDirB64) + "\">");
      res.println("<INPUT TYPE=HIDDEN NAME=\"filePathB64\" VALUE=\"" + Lib.toHtmlAttribute(encodedZipFilePath) + "\">");
      res.println("<INPUT TYPE=SUBMIT NAME=\"zipzipContinueFormSubmit\" style=\"font-weight:bold\" VALUE=\"&#062;&#062; Continue\">");
      res.println("</FORM>");
      res.println("<script type=\"text/javascript\">");
      res.println("<!--");
      res.println("document.zipContinueForm.zipzipContinueFormSubmit.focus();");
      res.println("document.zipContinueForm.submit();");
      res.println("// -->");
      res.println("</script>");
      htmlFooter(res);
      return;
    }

    //get input fields and check if file is executeable
    if (action.length() == 0)
    {
      // Empty-action stage: works out the program's user input fields and whether it can run
      // alone, then writes either the bundling page or the parameter form.
      File mainClassFile = new File(filePathStr);
      String mainClass = mainClassFile.getName();
      
      UserInputField[] inputFields = null;
      //load and inspect class
      if (PopupDirectoryNavigatorMime.isZipFile(mainClass))
      {
        // For a ZIP, the wrapper supplies both the main class name and the input fields. Catching
        // Error as well as Exception means class-loading errors are also printed on the page
        // instead of ending the request.
        PopupDirectoryNavigatorMimeZippedLoadTestProgram zippedTest = null;
        try
        {
          zippedTest = new PopupDirectoryNavigatorMimeZippedLoadTestProgram(mainClassFile);
        }
        catch(Exception e)
        {
          res.println("<PRE>" + e + "</PRE>");
          htmlFooter(res);
          return;
        }
        catch(Error e)
        {
          res.println("<PRE>" + e + "</PRE>");
          htmlFooter(res);
          return;
        }
        // mainClass becomes the class name found inside the archive, so the programName derived
        // below comes from that class and not from the ZIP's file name.
        mainClass = zippedTest.getClassName();
        inputFields = zippedTest.getUserInputFields();
      }
      else //not a ZIP File
      {
        // For a bare class, the bytes are defined in a fresh PopupDirectoryNavigatorClassLoader,
        // and the same loader is then asked for the input fields, input file readers and plug-in
        // classes. A class-format failure from defineClass is an Error, which is why both catch
        // blocks exist.
        byte[] data = PopupDirectoryNavigatorClassLoader.readFileBytes(mainClassFile);
        PopupDirectoryNavigatorClassLoader cl = new PopupDirectoryNavigatorClassLoader();
        try
        {
          cl.defineClass(null, data);
          inputFields = cl.extractUserInputFields();
        }
        catch(Exception e)
        {
          res.println("<PRE>" + e + "</PRE>");
          htmlFooter(res);
          return;
        }
        catch(Error e)
        {
          res.println("<PRE>" + e + "</PRE>");
          htmlFooter(res);
          return;
        }
        // A class that declares input file readers or plug-ins is not run as a single class. The
        // page lists what must be bundled and offers a form that posts action doZip, then returns
        // before the parameter form is written.
        Field[] httpdLoadTestVarInputFileReader = cl.getVarInputFileReaders();
        String[] httpdLoadTestPlugins = cl.getPluginClasses();
        if ((httpdLoadTestVarInputFileReader.length > 0) || (httpdLoadTestPlugins.length > 0))
        {
          Vector<String> zipVector = new Vector<String>();
          // Removes the last six characters, which assumes a ".class" suffix: "Test.class" becomes
          // "Test".
          String programName = mainClass.substring(0, mainClass.length()-6);
          res.println("<SPAN CLASS=\"subtit\">Start Load Test: " + programName + "</SPAN><BR>");
          res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0><BR>");
          res.print("<B><FONT COLOR=RED>Error: Unable to Start Load Test.</FONT><BR>");
          res.print("Please ZIP the class file of the load test program together with ");
            // The three conditional prints build one sentence: with both kinds present it reads
            // "the input files and the plug-ins to one executable ZIP archive."
            if (httpdLoadTestVarInputFileReader.length > 0) res.print("the input files");
            if ((httpdLoadTestVarInputFileReader.length > 0) && (httpdLoadTestPlugins.length > 0)) res.print(" and ");
            if (httpdLoadTestPlugins.length > 0) res.print("the plug-ins");
            res.println(" to one executable ZIP archive.</B><P>");
          res.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=2>");
          // Fixes the archive order: the main class first, then the input files, then the plug-in
          // classes. Each index later becomes the hidden field name zipVector<index>.
          zipVector.addElement(mainClass);
          res.println("<TR BGCOLOR=\"#CCCCCC\">");
            res.println("<TD VALIGN=TOP>&nbsp;<B>Load Test Program:</B>&nbsp;</TD>");
            res.println("<TD VALIGN=TOP>&nbsp;" + mainClass + "&nbsp;</TD>");
            res.println("</TR>");
          if (httpdLoadTestVarInputFileReader.length > 0)
          {
            res.println("<TR BGCOLOR=\"#CCCCCC\">");
            // ROWSPAN equals the number of input files, so the label cell spans them all. Every
            // file after the first opens its own row.
            res.println("<TD VALIGN=TOP ROWSPAN=" + httpdLoadTestVarInputFileReader.length + ">&nbsp;<B>Input Files:</B>&nbsp;</TD>");
            for (int i=0; i<httpdLoadTestVarInputFileReader.length; i++)
            {
              // The file name comes from the reader field's name through inputFileFieldToFileName,
              // so the names shown and the names zipped always match.
              zipVector.addElement(inputFileFieldToFileName(httpdLoadTestVarInputFileReader[i]));
              if (i > 0) res.println("<TR BGCOLOR=\"#CCCCCC\">");
              res.println("<TD VALIGN=TOP>&nbsp;" + inputFileFieldToFileName(httpdLoadTestVarInputFileReader[i]) + "&nbsp;</TD></TR>");
            }
          }
          if (httpdLoadTestPlugins.length > 0)
          {
            res.println("<TR BGCOLOR=\"#CCCCCC\">");
            res.println("<TD VALIGN=TOP ROWSPAN=" + httpdLoadTestPlugins.length + ">&nbsp;<B>Plug-ins:</B>&nbsp;</TD>");
            for (int i=0; i<httpdLoadTestPlugins.length; i++)
            {
              // Plug-in entries are class names with ".class" appended; the doZip stage looks for
              // these files beside the main class.
              zipVector.addElement(httpdLoadTestPlugins[i] + ".class");
              if (i > 0) res.println("<TR BGCOLOR=\"#CCCCCC\">");
              res.println("<TD VALIGN=TOP>&nbsp;" + httpdLoadTestPlugins[i] + ".class" + "&nbsp;</TD></TR>");
            }
          }
          res.println("</TABLE>");
          res.println("&nbsp;<BR>");
        
          //zip files
          res.println("<FORM NAME=\"zipForm\" style=\"display: inline\" ACTION=\"" + req.getRequest() + "\" METHOD=\"POST\">");
          // The original class path is passed, not a ZIP path, because the doZip stage derives
          // both the directory and the archive name from the class file's path.
          res.println("<INPUT TYPE=HIDDEN NAME=\"selectDirB64\" VALUE=\"" + Lib.toHtmlAttribute(selectDirB64) + "\">");
          res.println("<INPUT TYPE=HIDDEN NAME=\"filePathB64\" VALUE=\"" + Lib.toHtmlAttribute(filePathB64) + "\">");
          res.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"doZip\">");
          for (int i=0; i<zipVector.size(); i++)
          {
            res.println("<INPUT TYPE=HIDDEN NAME=\"zipVector" + i + "\" VALUE=\"" + zipVector.elementAt(i) + "\">");
          }
          res.println("<INPUT TYPE=SUBMIT NAME=\"zipFormSubmit\" style=\"font-weight:bold\" VALUE=\"&#062;&#062; ZIP and execute...\">");
          res.println("</FORM>");
          res.println("<BR>&nbsp;<BR><HR SIZE=1>");
          res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
          res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/helpZipInputFile1.gif\" WIDTH=600 HEIGHT=221 BORDER=0></TD>");
          res.println("<TD>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</TD>");
          res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/helpZipInputFile3.gif\" WIDTH=140 HEIGHT=60 BORDER=0></TD>");
          res.println("</TR></TABLE>");
          //set focus to zipForm.zipFormSubmit
          res.println("<script type=\"text/javascript\">");
          res.println("<!--");
          res.println("document.zipForm.zipFormSubmit.focus();");
          res.println("// -->");
          res.println("</script>");
          htmlFooter(res);
          return;
        }
      }
      //nothing to zip ->  execute  
      String programName = mainClass.substring(0, mainClass.length()-6);  
      // Reached for every ZIP program and for any class that has neither input file readers nor
      // plug-ins.
      res.println("<SPAN CLASS=\"subtit\">Execute Load Test Job: <FONT COLOR=RED>" + programName + "</FONT></SPAN><BR>");
      res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0><BR>");

      // Submitting this form sends action "start" together with every select and input field
      // below, which the start stage reads back.
      res.println("<FORM NAME=\"loadTestInput\" style=\"display: inline\" ACTION=\"" + req.getRequest() + "\" METHOD=\"POST\">");
      res.println("<INPUT TYPE=HIDDEN NAME=\"selectDirB64\" VALUE=\"" + Lib.toHtmlAttribute(selectDirB64) + "\">");
      res.println("<INPUT TYPE=HIDDEN NAME=\"filePathB64\" VALUE=\"" + Lib.toHtmlAttribute(filePathB64) + "\">");
      res.println("<INPUT TYPE=HIDDEN NAME=\"action\" VALUE=\"start\">");

      res.println("<TABLE BORDER=1 CELLPADDING=1 CELLSPACING=0><TR><TD>");
      res.println("<TABLE BORDER=0 CELLPADDING=2 CELLSPACING=1>");
      
      // With no user input fields the table has two columns. Otherwise it has five: label and
      // control, a spacer column, and the label and input written by displayUserInputField.
      int inputFields_columns = 2;
      if (inputFields.length >= 1) inputFields_columns = 5;
      res.println("<TR BGCOLOR=\"#7CC7F0\" style=\"background-image:url(/syteto/webadmininterface/htdocs/blueHeaderBackground.gif)\">");
        res.println("<TD NOWRAP COLSPAN=" + inputFields_columns + " HEIGHT=22>");
        res.print("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
        res.print("<TD NOWRAP>&nbsp;<B>Load Test Input Parameter</B>&nbsp;&nbsp;</TD>");
        // The default template name is the program name with ".xml", for example "Test.xml". The
        // start stage saves it inside the browsed directory.
        String saveAsDefaultSettingsFileName = programName + ".xml";
        res.print("<TD NOWRAP WIDTH=100%>&nbsp;</TD>");
        res.print("<TD NOWRAP><INPUT TYPE=CHECKBOX NAME=\"saveTemplate\" VALUE=\"1\" CHECKED>");
        res.print("<TD NOWRAP>&nbsp;save as template&nbsp;&nbsp;</TD>");
        res.print("<TD NOWRAP class=\"smallFormText\">" +
                         "<INPUT TYPE=TEXT class=\"smallFormTextInputPlain\" NAME=\"templateFileName\" VALUE=\"" + saveAsDefaultSettingsFileName + "\" SIZE=\"30\" MAXLENGTH=\"50\">" +
                         "</TD>");
        res.println("</TR></TABLE>");
        res.println("</TD>");
      res.println("</TR>");
            
      res.println("<TR BGCOLOR=\"#666666\">");
        res.println("<TD NOWRAP COLSPAN=" + inputFields_columns + "><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=1 BORDER=0></TD>");
        res.println("</TR>");

      // The cluster list is read from disk again so that the selector offers clusters before
      // single agents.
      ExecAgentClusterList override_clusters = new ExecAgentClusterList();
      ExecAgentClusterList.readFromDisk(override_clusters);

      res.println("<TR>");
        res.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;Execute Test from&nbsp;&nbsp;</TD>");
        res.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;<SELECT NAME=\"execAgentId\" SIZE=\"1\">");
          displayExecAgentOptions(res, override_clusters, connectDataList, key); 
          res.println("</SELECT>&nbsp;</TD>");
          // The spacer cell spans 13 rows because exactly 13 parameter rows follow, and each one
          // calls displayUserInputField with indices 0 to 12. Input fields after index 12 are
          // therefore not shown.
          if (inputFields.length >= 1) res.println("<TD ROWSPAN=13>&nbsp;</TD>");

          // Each parameter row ends with user input field number j, or with blank cells once the
          // fields run out, so the columns stay aligned.
          displayUserInputField(res, inputFields, 0);
        res.println("</TR>");
        res.println("<TR>");
        res.print("<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<B>Number of Concurrent Users</B>");
          res.println("&nbsp;&nbsp;</TD>");
        res.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<SELECT NAME=\"concurrentUsers\" SIZE=\"1\">");
          displayConcurrentUsersOptions(res, concurrentUsers, key);
          res.print("</SELECT>");
          //limit free edition
          if (!key.isSslEnabled())
          {
            res.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<FONT COLOR=\"RED\">limited free edition</FONT>");
          }
          res.println("&nbsp;</TD>");
        
        displayUserInputField(res, inputFields, 1);
        res.println("</TR>");
        res.println("<TR BGCOLOR=\"#CCCCCC\">");
          res.print("<TD NOWRAP>&nbsp;<B>Load Test Duration</B>");
          res.println("&nbsp;&nbsp;</TD>");
        // Changing the duration or the loop count runs checkStatisticSamplingInterval, defined in
        // the header script, which may rewrite the sampling select.
        res.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"testDuration\" SIZE=\"1\" onChange=\"checkStatisticSamplingInterval()\">");
          displayTestDurationOptions(res, testDuration, key);
          res.print("</SELECT>");
          //limit free edition
          if (!key.isSslEnabled())
          {
            res.print("&nbsp;&nbsp;&nbsp;<FONT COLOR=\"RED\">limited free edition</FONT>");
          }
          res.println("&nbsp;</TD>");
        
        displayUserInputField(res, inputFields, 2);
        res.println("</TR>");

        res.println("<TR BGCOLOR=\"#CCCCCC\">");
          res.println("<TD NOWRAP>&nbsp;<B>Max. Loops per User</B>&nbsp;&nbsp;</TD>");
          res.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"loopsPerUser\" SIZE=\"1\" onChange=\"checkStatisticSamplingInterval()\">");
          displayLoopsPerUserOptions(res, loopsPerUser, key);
          res.println("</SELECT>&nbsp;</TD>");

          displayUserInputField(res, inputFields, 3);
        res.println("</TR>");

        res.println("<TR BGCOLOR=\"#CCCCCC\">");
          res.println("<TD NOWRAP>&nbsp;<B>Startup Delay per User</B>&nbsp;&nbsp;</TD>");
          res.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"startupDelayPerUser\" SIZE=\"1\">");
          // Startup delay values are in milliseconds, while the timeout and sampling selects below
          // are in seconds.
          displayStartupDelayPerUserOptions(res, startupDelayPerUser);
          res.println("</SELECT>&nbsp;&nbsp;Milliseconds&nbsp;</TD>");

          displayUserInputField(res, inputFields, 4);
        res.println("</TR>");

        res.println("<TR BGCOLOR=\"#EEEEEE\">");
          res.println("<TD NOWRAP>&nbsp;Max. Network Bandwidth per User&nbsp;&nbsp;</TD>");
          res.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
          res.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"downlinkBandwidth\" SIZE=\"1\">");
          // Bandwidth option values are in Kbps; the start stage sends them only when they are
          // above 0.
          displayDownlinkBandwidthOptions(res, downlinkBandwidth);
          res.println("</SELECT>&nbsp;</TD>");
          res.println("<TD NOWRAP>Downlink&nbsp;&nbsp;</TD>");
          res.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"uplinkBandwidth\" SIZE=\"1\">");
          displayUplinkBandwidthOptions(res, uplinkBandwidth);
          res.println("</SELECT>&nbsp;</TD>");
          res.println("<TD NOWRAP>Uplink&nbsp;</TD>");
          res.println("</TR></TABLE></TD>");

          displayUserInputField(res, inputFields, 5);
        res.println("</TR>");

        res.println("<TR BGCOLOR=\"#EEEEEE\">");
          res.println("<TD NOWRAP>&nbsp;Request Timeout per URL&nbsp;&nbsp;</TD>");
          res.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"requestTimeout\" SIZE=\"1\">");
          displayRequestTimeoutOptions(res, requestTimeout);
          res.println("</SELECT>&nbsp;&nbsp;Seconds&nbsp;</TD>");

          displayUserInputField(res, inputFields, 6);
        res.println("</TR>");

        res.println("<TR BGCOLOR=\"#EEEEEE\">");
          res.println("<TD NOWRAP>&nbsp;Max. Error-Snapshots per URL&nbsp;&nbsp;</TD>");
          res.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"maxErrorSnapshots\" SIZE=\"1\">");
          displayMaxErrorSnapshots(res, maxErrorSnapshots);
          res.println("</SELECT>&nbsp;</TD>");

          displayUserInputField(res, inputFields, 7);
        res.println("</TR>");

        res.println("<TR BGCOLOR=\"#EEEEEE\">");
          res.println("<TD NOWRAP>&nbsp;Statistic Sampling Interval&nbsp;&nbsp;</TD>");
          res.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"statisticSamplingInterval\" SIZE=\"1\">");
          displayRequestStatisticSamplingIntervalOptions(res, statisticSamplingInterval, key);
          res.println("</SELECT>&nbsp;&nbsp;Seconds&nbsp;</TD>");

          displayUserInputField(res, inputFields, 8);
        res.println("</TR>");

        res.println("<TR BGCOLOR=\"#EEEEEE\">");
          res.println("<TD NOWRAP>&nbsp;Additional Sampling Rate per Page Call&nbsp;&nbsp;</TD>");
          res.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"percentilePageSamplingPercent\" SIZE=\"1\">");
          displayPercentilePageOptions(res, percentilePageSamplingPercent);
          res.println("</SELECT>&nbsp;</TD>");

          displayUserInputField(res, inputFields, 9);
        res.println("</TR>");

        res.println("<TR BGCOLOR=\"#EEEEEE\">");
          res.println("<TD NOWRAP>&nbsp;Additional Sampling Rate per URL Call&nbsp;&nbsp;</TD>");
          res.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>"); 
          res.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"percentileUrlSamplingPercent\" SIZE=\"1\">");
          displayPercentileUrlOptions(res, percentileUrlSamplingPercent);
          res.println("</SELECT>&nbsp;</TD>");
          res.println("<TD NOWRAP>&nbsp;Add:&nbsp;</TD>");
          res.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"percentileUrlSamplingPercentAddOption\" SIZE=\"1\">");
          displayPercentileUrlAddOptions(res, percentileUrlSamplingPercentAddOption);
          res.println("</SELECT>&nbsp;</TD>");
          res.println("</TR></TABLE></TD>");

          displayUserInputField(res, inputFields, 10);
        res.println("</TR>");

        res.println("<TR BGCOLOR=\"#EEEEEE\">");
          res.println("<TD NOWRAP>&nbsp;Debug Options&nbsp;&nbsp;</TD>");
          res.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"debugOptions\" SIZE=\"1\">");
          displayDebugOptions(res, debugOptions, key);
          res.println("</SELECT>&nbsp;</TD>");

          displayUserInputField(res, inputFields, 11);
        res.println("</TR>");

        // An empty field falls back to the options stored by the last successful start.
        if (additionalOptions.length() == 0) additionalOptions = WebAdminHashtable.getString("LoadTestAdditionalOptions", "");
        res.println("<TR BGCOLOR=\"#EEEEEE\">");
          res.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
          res.println("<TD NOWRAP>&nbsp;Additional Options&nbsp;&nbsp;</TD>");
          res.println("<TD NOWRAP><A HREF=\"javascript:PopupHelpAdditionalOptions()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/helpSmall.gif\" WIDTH=23 HEIGHT=14 BORDER=0 TITLE=\"Help\"></A></TD>");
          res.println("</TR></TABLE></TD>");
          //limit free edition
          if (!key.isSslEnabled())
          {
            // Without an SSL-enabled key, no sslOptions select is written, so the form sends only
            // additionalOptions for this row.
            res.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=30 MAXLENGTH=256 NAME=\"additionalOptions\" VALUE=\"" + Lib.toHtmlAttribute(additionalOptions) + "\">&nbsp;</TD>");
          }
          else
          {
            res.println("<TD NOWRAP><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
            res.println("<TD NOWRAP>&nbsp;<INPUT TYPE=TEXT SIZE=21 MAXLENGTH=256 NAME=\"additionalOptions\" VALUE=\"" + Lib.toHtmlAttribute(additionalOptions) + "\">&nbsp;</TD>");
            res.println("<TD NOWRAP>&nbsp;&nbsp;&nbsp;&nbsp;SSL&nbsp;</TD>");
            res.println("<TD NOWRAP>&nbsp;<SELECT NAME=\"sslOptions\" SIZE=\"1\">");
            // An empty string is passed, so the SSL select always preselects the stored setting
            // and never a submitted value.
            displaySslOptions(res, "");
            res.println("</SELECT>&nbsp;</TD>");
            res.println("</TR></TABLE></TD>");
          }

          displayUserInputField(res, inputFields, 12);
        res.println("</TR>");

      res.println("</TABLE>");

      res.println("</TD></TR></TABLE>");

      // As with the additional options, an empty annotation falls back to the stored one.
      if (testRunAnnotation.length() == 0) testRunAnnotation = WebAdminHashtable.getString("LoadTestTestRunAnnotation", "");
      res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=14><BR>");
      res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      res.println("<TD NOWRAP>&nbsp;<B>Annotation</B>&nbsp;<FONT COLOR=\"RED\"><B>&sup1;</B></FONT>&nbsp;&nbsp;</TD>");
      res.println("<TD NOWRAP><INPUT TYPE=TEXT SIZE=76 MAXLENGTH=78 NAME=\"testRunAnnotation\" VALUE=\"" + Lib.toHtmlAttribute(testRunAnnotation) + "\"></TD>");
      res.println("</TR></TABLE>");

      res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10><BR>");
      res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
      res.println("<TD><INPUT TYPE=SUBMIT style=\"font-weight:bold\" VALUE=\"&#062;&#062;&nbsp;&nbsp;Continue\"></TD>");
      res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=90 HEIGHT=1></TD>");
      res.println("<TD NOWRAP><FONT COLOR=RED><SMALL>&sup1; recommended:&nbsp;&nbsp;will be displayed as hint in Project Navigator</SMALL></FONT></TD>");
      res.println("</TR></TABLE>");
      res.println("</FORM>");
    }

    // Start stage: repeats the cluster lookup, because the chosen id decides the template content,
    // the job type, the transmit path and the redirect target.
    if (action.equalsIgnoreCase("start"))
    { 
      boolean cluster = false;
      ExecAgentClusterList clusters = new ExecAgentClusterList();
      ExecAgentClusterList.readFromDisk(clusters);
      ExecAgentClusterData clusterData = clusters.getCluster(execAgentId);
      if (clusterData != null) cluster = true;

      File mainClassFile = new File(filePathStr);
      String mainClass = mainClassFile.getName();
      //zipped test program
      PopupDirectoryNavigatorMimeZippedLoadTestProgram zippedTest = null;
      // Unlike the form stage, a failure to open the ZIP is not caught here and ends execute with
      // an exception.
      if (PopupDirectoryNavigatorMime.isZipFile(mainClass))
      {
        zippedTest = new PopupDirectoryNavigatorMimeZippedLoadTestProgram(mainClassFile);
        mainClass = zippedTest.getClassName();
      }
      // Same six-character strip as in the form stage; for a ZIP it applies to the class name
      // inside the archive.
      String programName = mainClass.substring(0, mainClass.length()-6);
      
      // The checkbox sends 1 when ticked; when it is unticked the parameter is absent and no
      // template is written.
      int saveTemplate = req.getParameterAsInt("saveTemplate");
      if (saveTemplate == 1)
      {
        String templateFileName = req.getParameterString("templateFileName").trim();
        if (templateFileName.length() > 0)
        {
          String agentDescription = "";
          String agentClusterName = "";
          // The template records the cluster name for cluster targets, or else the description of
          // the agent with this id.
          if (cluster) agentClusterName = clusterData.getClusterName();
          else
          {
            ExecAgentConnectDataItem dataItem = connectDataList.getDataItem(execAgentId);
            agentDescription = dataItem.getDescription();
          }
          LoadTestTemplateXmlData data = new LoadTestTemplateXmlData(req, agentDescription, agentClusterName);
          String templateFilePath = selectDir + File.separatorChar + templateFileName;
          // The template is written only when its canonical path stays inside the browsed
          // directory. A name such as "../x.xml" is skipped without any message.
          if (isInsideDirectory(new File(selectDir + File.separatorChar), new File(templateFilePath)))
          {
            data.saveToXml(templateFilePath);
          }
        }
      }
      
      // Cluster jobs get no heading because the page redirects straight to the cluster user
      // configuration.
      if (!cluster)
      {
        res.println("<SPAN CLASS=\"subtit\">Load Test Job: <FONT COLOR=\"RED\">" + programName + "</FONT></SPAN><BR>");
        res.println("<IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=10 BORDER=0><BR>");
      }
  
      // Each USER_INPUT_FIELD_<name> parameter becomes a switch with a quoted value; for example
      // USER_INPUT_FIELD_host=abc adds ` -host "abc"`. These switches come before the fixed ones.
      String userInputArguments = "";
      String[] parameterNames = req.getParameterNames();
      for (int i=0; i<parameterNames.length; i++)
      {
        if (parameterNames[i].startsWith("USER_INPUT_FIELD_"))
        {
          String argName = parameterNames[i].substring("USER_INPUT_FIELD_".length());
          argName = "-" + argName;
          String argValue = req.getParameterString(parameterNames[i]);
          userInputArguments = userInputArguments + " " + argName + " " + "\"" + argValue + "\"";
        }
      }
      
      String args = userInputArguments;
        // For example, 10 users, 60 s, timeout 60, delay 200, unlimited loops and sampling 15 give
        // " -u 10 -d 60 -t 60 -sdelay 200 -maxloops 0 -sampling 15". Bandwidth switches are
        // skipped at 0, which means unlimited.
        args = args + " -u " + concurrentUsers;
        args = args + " -d " + testDuration;
        args = args + " -t " + requestTimeout;
        args = args + " -sdelay " + startupDelayPerUser;
        args = args + " -maxloops " + loopsPerUser;
        if (downlinkBandwidth > 0) args = args + " -downlink " + downlinkBandwidth;
        if (uplinkBandwidth > 0) args = args + " -uplink " + uplinkBandwidth;
        args = args + " -sampling " + statisticSamplingInterval;
        
        args = args + " -percpage " + percentilePageSamplingPercent;
        args = args + " -percurl " + percentileUrlSamplingPercent;
        // Add-option 0 is the recommended default and adds no switch; values 1 to 8 are passed as
        // they are.
        if (percentileUrlSamplingPercentAddOption > 0) args = args + " -percurlopt " + percentileUrlSamplingPercentAddOption;
            
        args = args + " -maxerrsnap " + maxErrorSnapshots;
            
        // -nolog is always appended, followed by the free-text debug and additional options
        // exactly as entered.
        args = args + " -nolog";
        if (debugOptions.length() > 0) args = args + " " + debugOptions;
        if (additionalOptions.length() > 0) args = args + " " + additionalOptions;
        // Any SSL choice other than "all", compared without regard to case, adds a -ssl switch
        // with that value.
        if (!sslOptions.equalsIgnoreCase("all")) args = args + " -ssl " + sslOptions;
        // The annotation is wrapped in double quotes so it travels as one argument even when it
        // contains spaces.
        if (testRunAnnotation.length() > 0) args = args + " -annotation " + "\"" + testRunAnnotation + "\"";
        
      Base64Encoder.encodeForCGI(args);
      
      ExecAgentJob job = null;
      ClusterJob clusterJob = null;
      byte[] testProgram = null;
      // A single class is sent as raw bytes. The array is sized from the file length, which must
      // fit in an int. The loop is needed because read may return fewer bytes than asked; it stops
      // when the array is full or at end of file.
      if (zippedTest == null)
      {
        int fileLength = (int)mainClassFile.length();
        testProgram = new byte[fileLength];
        BufferedInputStream inFile = new BufferedInputStream(new FileInputStream(mainClassFile));
        int read;
        int offset = 0;
        int remaining = fileLength-offset;
        read = inFile.read(testProgram, offset, remaining);
        while (read != -1)
        {
          offset += read;
          if (offset == fileLength) break;
          remaining = fileLength - offset;
          read = inFile.read(testProgram, offset, remaining);
        }
        inFile.close();
        
        // The job type follows the target: ClusterJob for a cluster, ExecAgentJob for a single
        // agent, each given the path, program name, arguments and class bytes.
        if (cluster) clusterJob = new ClusterJob(filePathStr, programName, args, testProgram);
        else job = new ExecAgentJob(filePathStr, programName, args, testProgram); //single class
      }
      else //ZIP File
      {
        // For a ZIP, the wrapper object is passed in place of a byte array, and the job
        // constructors take their content from it.
        if (cluster) clusterJob = new ClusterJob(filePathStr, zippedTest, args);
        else job = new ExecAgentJob(filePathStr, zippedTest, args);
      }

      ExecAgentConnectDataItem dataItem = null;
      ExecAgentNetCmd netCmd = null;
      JobControllerNetCmd jobControllerNetCmd = null;
      int jobId = -1;
      
      try
      {
        // A cluster job goes through JobControllerNetCmd with the cluster data and the full agent
        // list. A single job goes straight to the agent whose id was selected. Both return the job
        // id used in the redirect.
        if (cluster)
        {
          jobControllerNetCmd = new JobControllerNetCmd();
          jobId = jobControllerNetCmd.transmitJobRequest(clusterJob, clusterData, connectDataList);
        }
        else
        {
          dataItem = connectDataList.getDataItem(execAgentId);
          netCmd = new ExecAgentNetCmd(dataItem);
          jobId = netCmd.transmitJobRequest(job);
        }
      }
      catch (Exception e)
      {
        // On failure the page names the cluster or host and prints the exception, then returns
        // before the settings are stored. The stored defaults therefore keep the values of the
        // last successful start.
        if (cluster) res.println("<B>Error: unable to define job on cluster " + Lib.toHtmlText(clusterData.getClusterName()) + "</B><BR>");
        else res.println("<B>Error: unable to execute job on host " + connectDataList.getDataItem(execAgentId).getAgentHost() + " (" + Lib.toHtmlText(connectDataList.getDataItem(execAgentId).getDescription()) + ")</B><BR>");
        res.println(e + "");
        htmlFooter(res);
        return;
      }

      //backup user settings
      WebAdminHashtable.putLong("LoadTestExecAgentId", execAgentId);
      // These keys are the ones the option helpers read as fallbacks, so the next form preselects
      // this run's values. The template save above happens even when transmission fails; this
      // storing does not.
      WebAdminHashtable.putInt("LoadTestConcurrentUsers", concurrentUsers);
      WebAdminHashtable.putInt("LoadTestTestDuration", testDuration);
      WebAdminHashtable.putInt("LoadTestLoopsPerUser", loopsPerUser);
      WebAdminHashtable.putLong("LoadTestDownlinkBandwidth", downlinkBandwidth);
      WebAdminHashtable.putLong("LoadTestUplinkBandwidth", uplinkBandwidth);
      WebAdminHashtable.putInt("LoadTestRequestTimeout", requestTimeout);
      WebAdminHashtable.putInt("LoadTestStartupDelayPerUser", startupDelayPerUser);
      WebAdminHashtable.putInt("LoadTestStatisticSamplingInterval", statisticSamplingInterval);
      WebAdminHashtable.putInt("LoadTestPercentilePageSamplingPercent", percentilePageSamplingPercent);
      WebAdminHashtable.putInt("LoadTestPercentileUrlSamplingPercent", percentileUrlSamplingPercent);
      WebAdminHashtable.putInt("LoadTestPercentileUrlSamplingPercentAddOption", percentileUrlSamplingPercentAddOption);
      WebAdminHashtable.putInt("LoadTestMaxErrorSnapshots", maxErrorSnapshots);
      WebAdminHashtable.putString("LoadTestDebugOptions", debugOptions);
      WebAdminHashtable.putString("LoadTestAdditionalOptions", additionalOptions);
      WebAdminHashtable.putString("LoadTestSslOptions", sslOptions);
      WebAdminHashtable.putString("LoadTestTestRunAnnotation", testRunAnnotation);
      
      // User field values are stored under their full parameter names, which are the
      // getMarkedVarName names the form used. displayUserInputField reads them back under those
      // same names.
      parameterNames = req.getParameterNames();
      for(int i=0; i<parameterNames.length; i++)
      {
        if (parameterNames[i].startsWith("USER_INPUT_FIELD_"))
        {
          WebAdminHashtable.putString(parameterNames[i], req.getParameterString(parameterNames[i]));
        }
      }
      
      // The cluster page receives the job id and the user count. The agent page receives the agent
      // id and the job id.
      if (cluster)
      {
        res.println("<script type=\"text/javascript\">");
        res.println("<!--");
        res.println("window.location.href = \"/syteto/webadmininterface/PopupClusterStartConfigUsersWeblet?jobId=" + jobId + "&concurrentUsers=" + concurrentUsers + "\";");
        res.println("// -->");
        res.println("</script>");
      }
      else
      {
        res.println("<script type=\"text/javascript\">");  
        res.println("<!--");
        res.println("window.location.href = \"/syteto/webadmininterface/PopupExecAgentStartConfigWeblet?execAgentId=" + execAgentId + "&jobId=" + jobId + "\";");
        res.println("// -->");
        res.println("</script>");
      }
    }

    // Closes the page for the form and start stages, and also for an action that matches none of
    // the stages, which then shows only the header.
    htmlFooter(res);
  }
  
  /**
   * Writes the document head, the body tag from SssiGetHtmlBody, the page's JavaScript helpers and
   * the title bar with its Help, Jobs, Refresh and Close icons. htmlFooter closes the body and
   * html elements it opens.
   */
  private void htmlHeader(HttpRequest req, HttpResponse res) throws IOException
  {
    res.println("<HTML>");
    res.println("<HEAD>");
    res.println("<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html;charset=iso-8859-1\">");
    res.println("<META HTTP-EQUIV=\"EXPIRES\" CONTENT=\"0\">"); //force no caching
    res.println("<TITLE>PRX: Project Navigator - Execute Load Test</TITLE>");
    res.println("<LINK REL=\"stylesheet\" TYPE=\"text/css\" HREF=\"/syteto/webadmininterface/htdocs/format.css\">");
    res.println("</HEAD>");
    res.println(SssiGetHtmlBody.htmlBody("LINK=\"#0000FF\" VLINK=\"#0000FF\"", req)); 

    res.println("<script type=\"text/javascript\">");
    res.println("<!--");
    res.println("window.focus();");
    
    // Each popup opens a named window, so repeated clicks reuse it. Both help links use the name
    // "Help" and load into the same window.
    res.println("function PopupWindowAboutProxySniffer() {");
    res.println("F = window.open(\"/syteto/webadmininterface/PopupAboutProxySniffer\", \"About\", \"width=620,height=680,resizable=yes,scrollbars=yes\");");
    res.println("}");
    
    res.println("function PopupHelp() {");
    res.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpProjectNavigatorExecuteLoadTest.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    res.println("}");
    res.println("function PopupHelpAdditionalOptions() {");
    res.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpProjectNavigatorExecuteLoadTest.html#AdditionalOptions\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    res.println("}");
    res.println("function PopupHelpProjectNavigatorJobs() {");
    res.println("F = window.open(\"/syteto/webadmininterface/htdocs/helpProjectNavigatorJobs.html\", \"Help\", \"width=530,height=590,resizable=yes,scrollbars=yes\");");
    res.println("}");
    
    res.println("function PopupNotImplemented() {");
    res.println("F = window.open(\"/syteto/webadmininterface/htdocs/PopupNotImplemented.html\", \"NotImplemented\", \"width=400,height=200,resizable=yes\");");
    res.println("}");
    res.println("");
    res.println("function PopupDisplayJobs() {");
    res.println("F = window.open(\"/syteto/webadmininterface/PopupDirectoryNavigatorDisplayJobsWeblet\", \"DisplayNavJobs\", \"width=920,height=320,resizable=yes,scrollbars=yes\");");
    res.println("}");
    res.println("");

    res.println("function PopupWindowClose() {");
    // PopupWindowClose refocuses the opener only when it still exists, then closes this popup;
    // returning false stops the link from navigating.
    res.println("if (window.opener && !window.opener.closed) window.opener.focus();"); //force focus back to parent window
    res.println("window.close();"); //close popup window
    res.println("return false;");
    res.println("}");

    //join testDuration, loopsPerUser, and statisticSamplingInterval inputs

    res.println("function checkStatisticSamplingInterval() {");
      // Reads the three selects of the loadTestInput form, which is written only in the form
      // stage. The script runs from the onChange handlers of the duration and loop selects. The
      // values are strings, and JavaScript converts them to numbers in each comparison.
      res.println("testDuration = document.loadTestInput.testDuration.value;");
      res.println("maxLoops = document.loadTestInput.loopsPerUser.value;");
      res.println("samplingInterval = document.loadTestInput.statisticSamplingInterval.value;");
      // Raise rule: an unlimited duration or one of 901 to 7200 s, with unlimited loops or at
      // least 100, moves any interval below 60 up to 60. For example, duration 3600, loops 0 and
      // sampling 15 become 60. Failing that, a duration over 7200 s with unlimited loops or at
      // least 200 moves any interval below 300 up to 300.
      res.println("if (((testDuration == 0) || ((testDuration > 900) && (testDuration <= 7200)))  && ((maxLoops == 0) || (maxLoops >= 100)) && (samplingInterval < 60))");
      //!!! sync with displayRequestStatisticSamplingIntervalOptions !!!
      res.println("{");
        res.println("  document.loadTestInput.statisticSamplingInterval.value = 60;");
        res.println("  alert('Recommended value of \\'Statistic Sampling Interval\\' too short: increased to 60 Seconds');");
      res.println("}");
      res.println("else");
      res.println("{");
        res.println("  if (((testDuration > 7200) && ((maxLoops == 0) || (maxLoops >= 200))) && (samplingInterval < 300))");
        res.println("  {");
          res.println("    document.loadTestInput.statisticSamplingInterval.value = 300;");
          res.println("    alert('Recommended value of \\'Statistic Sampling Interval\\' too short: increased to 300 Seconds');");
        res.println("  }");
      res.println("}");
      // Lower rule, checked against the interval read at the start and not the raised one. A
      // duration of 1 to 300 s or 1 to 5 loops, with an interval of 60 or more, drops it to 15;
      // for example, duration 120 with 60 gives 15. Otherwise, 301 to 3600 s with unlimited loops
      // and an interval above 60 drops it to 60. Raise and lower never both fire, since one needs
      // below 60 and the other 60 or more.
      res.println("if ((((testDuration > 0) && (testDuration <= 300)) || ((maxLoops > 0) && (maxLoops <= 5))) && (samplingInterval >= 60))");
      res.println("{");
        res.println("  document.loadTestInput.statisticSamplingInterval.value = 15;");
        res.println("  alert('Recommended value of \\'Statistic Sampling Interval\\' too long: reduced to 15 Seconds');");
      res.println("}");
      res.println("else");
      res.println("{");
        res.println("  if (((testDuration > 300) && (testDuration <= 3600)) && (maxLoops == 0) && (samplingInterval > 60))");
        res.println("  {");
          res.println("    document.loadTestInput.statisticSamplingInterval.value = 60;");
          res.println("    alert('Recommended value of \\'Statistic Sampling Interval\\' too long: reduced to 60 Seconds');");
        res.println("  }");
      res.println("}");
    res.println("}");

    res.println("// -->");
    res.println("</script>");  
      
    res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0><TR>");
    // The logo link opens the About popup defined in the script above.
    res.println("<TD NOWRAP><A HREF=\"javascript:PopupWindowAboutProxySniffer()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/ProxySnifferWebAdminLogo.gif\" WIDTH=135 HEIGHT=35 BORDER=0 TITLE=\"About Manufacturer, Version and License ...\"></A></TD>");
    res.println("<TD NOWRAP><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=40 HEIGHT=1 BORDER=0></TD>");

    res.println("<TD NOWRAP VALIGN=BOTTOM><SPAN CLASS=\"tit\">Project Navigator - Execute Load Test</SPAN></TD>");
    res.println("<TD NOWRAP WIDTH=100% ALIGN=RIGHT>");
    res.println("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>");
    res.println("<TR>");
    res.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupHelp()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/help.gif\" WIDTH=31 HEIGHT=19 BORDER=0 TITLE=\"Help\"></A></TD>");
    res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
    res.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupDisplayJobs()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/Jobs.gif\" WIDTH=20 HEIGHT=20 BORDER=0 TITLE=\"Jobs\"></A></TD>");
    res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
    res.println("<TD ALIGN=CENTER><A HREF=\"javascript:location.reload()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/reload.gif\" TITLE=\"Refresh\" WIDTH=20 HEIGHT=15 BORDER=0></A></TD>"); 
    res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    res.println("<TD ALIGN=CENTER><A HREF=\"javascript:PopupWindowClose()\"><IMG SRC=\"/syteto/webadmininterface/htdocs/close.gif\" TITLE=\"Close\" WIDTH=18 HEIGHT=18 BORDER=0></A></TD>");
    res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    res.println("</TR>");
    res.println("<TR><TD COLSPAN=8><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=1 HEIGHT=2></TD></TR>");
    res.println("<TR>");
    res.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Help</SPAN></TD>");
    res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=26 HEIGHT=1></TD>");
    res.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Jobs</SPAN></TD>");
    res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=10 HEIGHT=1></TD>");
    res.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Refresh</SPAN></TD>");
    res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    res.println("<TD ALIGN=CENTER><SPAN CLASS=\"icontext\">Close</SPAN></TD>");
    res.println("<TD><IMG SRC=\"/syteto/webadmininterface/htdocs/XXXXXX.gif\" WIDTH=8 HEIGHT=1></TD>");
    res.println("</TR>");
    res.println("</TABLE>");
    res.println("</TD>");
    res.println("</TR></TABLE>");
    
		res.println("<HR SIZE=1>");
  }

  private void htmlFooter(HttpResponse res)
  {
    // Closes the body and html elements opened by htmlHeader; every exit path of execute calls it
    // once.
    res.println("</BODY>");
    res.println("</HTML>");
  }

  /**
   * Writes two cells for user input field j: a label, and a text input named by the field's marked
   * variable name. The input's value is the stored setting, or the field's default when nothing is
   * stored. An index past the last field gives two blank cells, and with no fields at all nothing
   * is written, which matches the two-column layout.
   */
  private void displayUserInputField(HttpResponse res, UserInputField[] inputFields, int j)
  {
    if (inputFields.length >= 1)
    {
      if (j <= (inputFields.length - 1))
      {
        res.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<B>" + Lib.toHtmlText(inputFields[j].getVarLabelText()) + "</B>&nbsp;&nbsp;</TD>");
        String value = WebAdminHashtable.getString(inputFields[j].getMarkedVarName(), inputFields[j].getDefaultValue());
        res.println("<TD NOWRAP BGCOLOR=\"#CCCCCC\">&nbsp;<INPUT TYPE=TEXT SIZE=20 MAXLENGTH=512 NAME=\"" + inputFields[j].getMarkedVarName() + "\" VALUE=\"" + Lib.toHtmlAttribute(value) + "\">&nbsp;</TD>");
      }
      else //empty row
      {
        res.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;</TD>");
        res.println("<TD NOWRAP BGCOLOR=\"#EEEEEE\">&nbsp;</TD>");
      }
    }
  }
  
  //----- selection options -----
  
  private void displayExecAgentOptions(HttpResponse res, ExecAgentClusterList override_clusters, ExecAgentConnectDataList connectDataList, Key key)
  {
    // Clusters come first, then hosts, all in one select. The option to preselect is chosen by the
    // stored LoadTestExecAgentId and not by the submitted id.
    ExecAgentClusterData[] data = override_clusters.getClusters();
    for (int i=0; i<data.length; i++)
    {
      res.println("<OPTION VALUE=\"" + data[i].getClusterId() + "\"" + selected(WebAdminHashtable.getLong("LoadTestExecAgentId", -1) == data[i].getClusterId()) + ">Cluster:&nbsp;&nbsp;" + Lib.toHtmlText(data[i].getClusterName()) + "</OPTION>");
    }
    
    ExecAgentConnectDataItem[] dataItemArray = connectDataList.getDataItemList();
    for (int i=0; i<dataItemArray.length; i++)
    {
      //only demo or SSL-enabled keys can select more than one agent
      if ((!key.isOnlyDemo()) && (!key.isSslEnabled()) && (i > 0)) break;
      
      // When the key is neither demo-only nor SSL-enabled, the loop stops after index 0, so only
      // the first listed agent can be chosen.
      res.println("<OPTION VALUE=\"" + dataItemArray[i].getId() + "\"" + selected(WebAdminHashtable.getLong("LoadTestExecAgentId", -1) == dataItemArray[i].getId()) + ">Host:&nbsp;&nbsp;" + Lib.toHtmlText(dataItemArray[i].getDescription()) + "</OPTION>");
    }
  }

  /**
   * Users 1 to 20 are always offered. Keys that are not demo-only also get 25 and 30, then 35 to
   * 60, 65 to 80 and 85 to 95 in fives, then steps of 10, 20, 100, 500 and 1000 up to 50,000. A
   * value not in the list preselects nothing, and the browser then shows the first option.
   */
  private void displayConcurrentUsersOptions(HttpResponse res, int concurrentUsers, Key key)
  {
    if (concurrentUsers <= 0) concurrentUsers = WebAdminHashtable.getInt("LoadTestConcurrentUsers", 1);
    for (int i=1; i<=20; i++)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(concurrentUsers == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    if (!key.isOnlyDemo())
    {
      for (int i=25; i<=30; i=i+5) res.println("<OPTION VALUE=\"" + i + "\"" + selected(concurrentUsers == i) + ">" + Lib.formatInt(i) + "</OPTION>");
      for (int i=35; i<=60; i=i+5) res.println("<OPTION VALUE=\"" + i + "\"" + selected(concurrentUsers == i) + ">" + Lib.formatInt(i) + "</OPTION>");
      for (int i=65; i<=80; i=i+5) res.println("<OPTION VALUE=\"" + i + "\"" + selected(concurrentUsers == i) + ">" + Lib.formatInt(i) + "</OPTION>");
      for (int i=85; i<=95; i=i+5) res.println("<OPTION VALUE=\"" + i + "\"" + selected(concurrentUsers == i) + ">" + Lib.formatInt(i) + "</OPTION>");
      for (int i=100; i<500; i=i+10) res.println("<OPTION VALUE=\"" + i + "\"" + selected(concurrentUsers == i) + ">" + Lib.formatInt(i) + "</OPTION>");
      for (int i=500; i<1000; i=i+20) res.println("<OPTION VALUE=\"" + i + "\"" + selected(concurrentUsers == i) + ">" + Lib.formatInt(i) + "</OPTION>");
      for (int i=1000; i<5000; i=i+100) res.println("<OPTION VALUE=\"" + i + "\"" + selected(concurrentUsers == i) + ">" + Lib.formatInt(i) + "</OPTION>");
      for (int i=5000; i<10000; i=i+500) res.println("<OPTION VALUE=\"" + i + "\"" + selected(concurrentUsers == i) + ">" + Lib.formatInt(i) + "</OPTION>");
      for (int i=10000; i<=50000; i=i+1000) res.println("<OPTION VALUE=\"" + i + "\"" + selected(concurrentUsers == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
  }

  /**
   * Durations are in seconds. 15, 30 and 45 s and 1 to 12 minutes are always offered; SSL-enabled
   * keys add longer runs up to three days, plus 0 for unlimited. Because a request value of 0
   * counts as absent, unlimited is preselected only when the stored value is 0.
   */
  private void displayTestDurationOptions(HttpResponse res, int testDuration, Key key)
  {
    if (testDuration <= 0) testDuration = WebAdminHashtable.getInt("LoadTestTestDuration", 60);
    for (int i=1; i<=3; i++)
    {
      // i*15 gives 15, 30 and 45 seconds; the loop below gives whole minutes as i*60, so i=12
      // gives 720.
      res.println("<OPTION VALUE=\"" + i*15 + "\"" + selected(testDuration == i*15) + ">" + Lib.formatInt(i*15) + " sec</OPTION>");
    }
    
    for (int i=1; i<=12; i++)
    {
      res.println("<OPTION VALUE=\"" + i*60 + "\"" + selected(testDuration == i*60) + ">" + Lib.formatInt(i) + " min</OPTION>");
    }
    if (key.isSslEnabled())
    {
      // Steps of five minutes from 15 to 30: 900, 1200, 1500 and 1800 seconds.
      for (int i=15; i<=30; i=i+5) res.println("<OPTION VALUE=\"" + i*60 + "\"" + selected(testDuration == i*60) + ">" + Lib.formatInt(i) + " min</OPTION>");
      res.println("<OPTION VALUE=\"" + 2700 + "\"" + selected(testDuration == 2700) + ">" + Lib.formatInt(45) + " min</OPTION>");
      res.println("<OPTION VALUE=\"" + 3600 + "\"" + selected(testDuration == 3600) + ">" + "1:00 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 4500 + "\"" + selected(testDuration == 4500) + ">" + "1:15 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 5400 + "\"" + selected(testDuration == 5400) + ">" + "1:30 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 6300 + "\"" + selected(testDuration == 6300) + ">" + "1:45 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 7200 + "\"" + selected(testDuration == 7200) + ">" + "2:00 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 9000 + "\"" + selected(testDuration == 9000) + ">" + "2:30 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 10800 + "\"" + selected(testDuration == 10800) + ">" + "3 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 14400 + "\"" + selected(testDuration == 14400) + ">" + "4 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 18000 + "\"" + selected(testDuration == 18000) + ">" + "5 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 21600 + "\"" + selected(testDuration == 21600) + ">" + "6 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 25200 + "\"" + selected(testDuration == 25200) + ">" + "7 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 28800 + "\"" + selected(testDuration == 28800) + ">" + "8 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 32400 + "\"" + selected(testDuration == 32400) + ">" + "9 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 36000 + "\"" + selected(testDuration == 36000) + ">" + "10 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 43200 + "\"" + selected(testDuration == 43200) + ">" + "12 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 50400 + "\"" + selected(testDuration == 50400) + ">" + "14 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 57600 + "\"" + selected(testDuration == 57600) + ">" + "16 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 64800 + "\"" + selected(testDuration == 64800) + ">" + "18 h" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 86400 + "\"" + selected(testDuration == 86400) + ">" + "1 day" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 172800 + "\"" + selected(testDuration == 172800) + ">" + "2 days" + "</OPTION>");
      res.println("<OPTION VALUE=\"" + 259200 + "\"" + selected(testDuration == 259200) + ">" + "3 days" + "</OPTION>");
    
      res.println("<OPTION VALUE=\"" + 0 + "\"" + selected(testDuration == 0) + ">" + "unlimited" + "</OPTION>");
    }
  }

  /**
   * Loop limits, with 0 meaning unlimited listed first: 1 to 19, then steps of 5, 10, 50, 100, 500
   * and 5000 up to 100,000. A submitted 0 also counts as absent here, so the stored value decides
   * whether unlimited is selected.
   */
  private void displayLoopsPerUserOptions(HttpResponse res, int maxLoopsPerUser, Key key)
  {
    if (maxLoopsPerUser <= 0) maxLoopsPerUser = WebAdminHashtable.getInt("LoadTestLoopsPerUser", 0);
    res.println("<OPTION VALUE=\"" + 0 + "\"" + selected(maxLoopsPerUser == 0) + ">" + "unlimited" + "</OPTION>");
    for (int i=1; i<20; i++)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(maxLoopsPerUser == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=20; i<100; i=i+5)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(maxLoopsPerUser == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=100; i<=500; i=i+10)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(maxLoopsPerUser == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=550; i<1000; i=i+50)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(maxLoopsPerUser == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=1000; i<2000; i=i+100)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(maxLoopsPerUser == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=2000; i<10000; i=i+500)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(maxLoopsPerUser == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=10000; i<=100000; i=i+5000)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(maxLoopsPerUser == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
  }

  /**
   * Startup delays are in milliseconds and default to 200. They run from 0 in steps of 10, 50,
   * 100, 500, 1000 and 30,000 up to 600,000. A submitted 0 is replaced by the stored value, so 0
   * is preselected only when the stored value is 0.
   */
  private void displayStartupDelayPerUserOptions(HttpResponse res, int startupDelayPerUser)
  {
    if (startupDelayPerUser <= 0) startupDelayPerUser = WebAdminHashtable.getInt("LoadTestStartupDelayPerUser", 200);
    for (int i=0; i<100; i=i+10)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(startupDelayPerUser == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=100; i<1000; i=i+50)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(startupDelayPerUser == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=1000; i<5000; i=i+100)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(startupDelayPerUser == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=5000; i<10000; i=i+500)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(startupDelayPerUser == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=10000; i<60000; i=i+1000)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(startupDelayPerUser == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=60000; i<=600000; i=i+30000)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(startupDelayPerUser == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
  }

  /**
   * Timeouts in seconds, defaulting to 60: 1 to 19, 20 to 55 in fives, 60 to 300 in tens, then 600
   * and 900. The last loop runs only twice because its step is 300.
   */
  private void displayRequestTimeoutOptions(HttpResponse res, int requestTimeout)
  {
    if (requestTimeout <= 0) requestTimeout = WebAdminHashtable.getInt("LoadTestRequestTimeout", 60);
    for (int i=1; i<20; i++)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(requestTimeout == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=20; i<60; i=i+5)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(requestTimeout == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=60; i<=300; i=i+10)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(requestTimeout == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=600; i<=900; i=i+300)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(requestTimeout == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
  }

  /**
   * The default is 15 seconds, or 10 for demo-only keys. Options are 1 to 9, 10 to 55 in fives, 60
   * to 240 in minutes, and 300 to 1800 in five-minute steps. Each value the header script may
   * assign (15, 60 or 300) appears in this list.
   */
  private void displayRequestStatisticSamplingIntervalOptions(HttpResponse res, int statisticSamplingInterval, Key key)
  {
    if (statisticSamplingInterval <= 0)
    {
      if (!key.isOnlyDemo())
      {
        statisticSamplingInterval = WebAdminHashtable.getInt("LoadTestStatisticSamplingInterval", 15);
      }
      else
      {
        statisticSamplingInterval = WebAdminHashtable.getInt("LoadTestStatisticSamplingInterval", 10);
      }
    }
    for (int i=1; i<10; i++)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(statisticSamplingInterval == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=10; i<60; i=i+5)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(statisticSamplingInterval == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=60; i<300; i=i+60)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(statisticSamplingInterval == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=300; i<=1800; i=i+300)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(statisticSamplingInterval == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
  }

  private void displayPercentilePageOptions(HttpResponse res, int percentilePageSamplingPercent)
  {
    // The default is 100%. Because 0 counts as absent, the "---" option is preselected only when
    // the stored value is 0.
    if (percentilePageSamplingPercent <= 0) percentilePageSamplingPercent = WebAdminHashtable.getInt("LoadTestPercentilePageSamplingPercent", 100);
    res.println("<OPTION VALUE=\"" + 0 + "\"" + selected(percentilePageSamplingPercent == 0) + ">" + "---" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 1 + "\"" + selected(percentilePageSamplingPercent == 1) + ">" + "1%" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 2 + "\"" + selected(percentilePageSamplingPercent == 2) + ">" + "2%" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 5 + "\"" + selected(percentilePageSamplingPercent == 5) + ">" + "5%" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 10 + "\"" + selected(percentilePageSamplingPercent == 10) + ">" + "10%" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 20 + "\"" + selected(percentilePageSamplingPercent == 20) + ">" + "20%" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 50 + "\"" + selected(percentilePageSamplingPercent == 50) + ">" + "50%" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 100 + "\"" + selected(percentilePageSamplingPercent == 100) + ">" + "100%" + "</OPTION>");
  }

  private void displayPercentileUrlOptions(HttpResponse res, int percentileUrlSamplingPercent)
  {
    // Same list as the page rate, but with a default of 20% when nothing is submitted or stored.
    if (percentileUrlSamplingPercent <= 0) percentileUrlSamplingPercent = WebAdminHashtable.getInt("LoadTestPercentileUrlSamplingPercent", 20);
    res.println("<OPTION VALUE=\"" + 0 + "\"" + selected(percentileUrlSamplingPercent == 0) + ">" + "---" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 1 + "\"" + selected(percentileUrlSamplingPercent == 1) + ">" + "1%" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 2 + "\"" + selected(percentileUrlSamplingPercent == 2) + ">" + "2%" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 5 + "\"" + selected(percentileUrlSamplingPercent == 5) + ">" + "5%" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 10 + "\"" + selected(percentileUrlSamplingPercent == 10) + ">" + "10%" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 20 + "\"" + selected(percentileUrlSamplingPercent == 20) + ">" + "20%" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 50 + "\"" + selected(percentileUrlSamplingPercent == 50) + ">" + "50%" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 100 + "\"" + selected(percentileUrlSamplingPercent == 100) + ">" + "100%" + "</OPTION>");
  }

  private void displayPercentileUrlAddOptions(HttpResponse res, int percentileUrlSamplingPercentAddOption)
  {
    // Options 0 to 8 select what extra detail is recorded per URL call. 0 is the default, and only
    // values above 0 become -percurlopt.
    if (percentileUrlSamplingPercentAddOption <= 0) percentileUrlSamplingPercentAddOption = WebAdminHashtable.getInt("LoadTestPercentileUrlSamplingPercentAddOption", 0);
    res.println("<OPTION VALUE=\"" + 0 + "\"" + selected(percentileUrlSamplingPercentAddOption == 0) + ">" + "--- recommended" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 1 + "\"" + selected(percentileUrlSamplingPercentAddOption == 1) + ">" + "Performance Details per Call" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 2 + "\"" + selected(percentileUrlSamplingPercentAddOption == 2) + ">" + "Request Headers" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 3 + "\"" + selected(percentileUrlSamplingPercentAddOption == 3) + ">" + "Request Content (Form Data)" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 4 + "\"" + selected(percentileUrlSamplingPercentAddOption == 4) + ">" + "Req. Headers &amp; Content" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 5 + "\"" + selected(percentileUrlSamplingPercentAddOption == 5) + ">" + "Response Headers" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 6 + "\"" + selected(percentileUrlSamplingPercentAddOption == 6) + ">" + "Resp. Headers &amp; Content" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 7 + "\"" + selected(percentileUrlSamplingPercentAddOption == 7) + ">" + "All - without Resp. Content" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 8 + "\"" + selected(percentileUrlSamplingPercentAddOption == 8) + ">" + "All - full URL Snapshots" + "</OPTION>");
  }

  private void displayDownlinkBandwidthOptions(HttpResponse res, long downlinkBandwidth)
  {
    // Only a negative value counts as absent, so a submitted 0 (unlimited) stays selected. Values
    // are in Kbps: the Mbps entries are stored as thousands, so 10 Mbps is 10000.
    if (downlinkBandwidth < 0) downlinkBandwidth = WebAdminHashtable.getLong("LoadTestDownlinkBandwidth", 0);
    int[] kbps = new int[] { 50, 64, 100, 128, 150, 200, 256, 300, 400, 500, 512, 600, 700, 800, 900, 1000, 1024, 1200, 1500, 2000, 3000, 4000, 5000, 6000, 8000 }; 
    for (int i=0; i<kbps.length; i++)
    {
      res.println("<OPTION VALUE=\"" + kbps[i] + "\"" + selected(downlinkBandwidth == kbps[i]) + ">" + kbps[i] + " Kbps" + "</OPTION>");
    }
    res.println("<OPTION VALUE=\"" + 10000 + "\"" + selected(downlinkBandwidth == 10000) + ">" + 10 + " Mbps" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 22000 + "\"" + selected(downlinkBandwidth == 22000) + ">" + 22 + " Mbps" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 54000 + "\"" + selected(downlinkBandwidth == 54000) + ">" + 54 + " Mbps" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 100000 + "\"" + selected(downlinkBandwidth == 100000) + ">" + 100 + " Mbps" + "</OPTION>");

    res.println("<OPTION VALUE=\"" + 0 + "\"" + selected(downlinkBandwidth == 0) + ">" + "unlimited" + "</OPTION>");
  }

  private void displayUplinkBandwidthOptions(HttpResponse res, long uplinkBandwidth)
  {
    // Uses the same Kbps list and negative-means-absent rule as the downlink select.
    if (uplinkBandwidth < 0) uplinkBandwidth = WebAdminHashtable.getLong("LoadTestUplinkBandwidth", 0);
    int[] kbps = new int[] { 50, 64, 100, 128, 150, 200, 256, 300, 400, 500, 512, 600, 700, 800, 900, 1000, 1024, 1200, 1500, 2000, 3000, 4000, 5000, 6000, 8000 }; 
    for (int i=0; i<kbps.length; i++)
    {
      res.println("<OPTION VALUE=\"" + kbps[i] + "\"" + selected(uplinkBandwidth == kbps[i]) + ">" + kbps[i] + " Kbps" + "</OPTION>");
    }
    res.println("<OPTION VALUE=\"" + 10000 + "\"" + selected(uplinkBandwidth == 10000) + ">" + 10 + " Mbps" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 22000 + "\"" + selected(uplinkBandwidth == 22000) + ">" + 22 + " Mbps" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 54000 + "\"" + selected(uplinkBandwidth == 54000) + ">" + 54 + " Mbps" + "</OPTION>");
    res.println("<OPTION VALUE=\"" + 100000 + "\"" + selected(uplinkBandwidth == 100000) + ">" + 100 + " Mbps" + "</OPTION>");

    res.println("<OPTION VALUE=\"" + 0 + "\"" + selected(uplinkBandwidth == 0) + ">" + "unlimited" + "</OPTION>");
  }

  private void displayMaxErrorSnapshots(HttpResponse res, int maxErrorSnapshots)
  {
    // Only a negative value counts as absent, so 0 (unlimited) can be kept from the request; the
    // default is 40. Options are 1 to 9, 10 to 100 in fives, and 120 to 200 in twenties.
    if (maxErrorSnapshots < 0) maxErrorSnapshots = WebAdminHashtable.getInt("LoadTestMaxErrorSnapshots", 40);
    res.println("<OPTION VALUE=\"" + 0 + "\"" + selected(maxErrorSnapshots == 0) + ">" + "unlimited" + "</OPTION>");
    for (int i=1; i<10; i++)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(maxErrorSnapshots == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=10; i<=100; i=i+5)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(maxErrorSnapshots == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
    for (int i=120; i<=200; i=i+20)
    {
      res.println("<OPTION VALUE=\"" + i + "\"" + selected(maxErrorSnapshots == i) + ">" + Lib.formatInt(i) + "</OPTION>");
    }
  }

  private void displayDebugOptions(HttpResponse res, String debugOptions, Key key)
  {
    // An empty string is the "none" choice, which adds no switch at start. Matching against the
    // submitted or stored value ignores case.
    if (debugOptions.trim().length() == 0) debugOptions = WebAdminHashtable.getString("LoadTestDebugOptions", "");
    String[][] values = { { "", "none - recommended" },
                          { "-dl", "debug loops (including var handler)" },
                          { "-dh", "debug headers &amp; loops" },
                          { "-dc", "debug content &amp; loops" },
                          { "-dC", "debug cookies &amp; loops" },
                          { "-dK", "debug keep-alive &amp; loops" },
                          { "-dssl", "debug SSL handshake &amp; loops" } };
    // The last entry, -dssl, is offered only for SSL-enabled keys; the other branch's loop stops
    // one entry short of it.
    if (key.isSslEnabled())
    {
      for (int i=0; i<values.length; i++)
      {
        res.println("<OPTION VALUE=\"" + values[i][0] + "\"" + selected(values[i][0].equalsIgnoreCase(debugOptions)) + ">" + values[i][1] + "</OPTION>");
      }
    }
    else
    {
      for (int i=0; i<values.length-1; i++)
      {
        res.println("<OPTION VALUE=\"" + values[i][0] + "\"" + selected(values[i][0].equalsIgnoreCase(debugOptions)) + ">" + values[i][1] + "</OPTION>");
      }
    }
  }

  private void displaySslOptions(HttpResponse res, String sslOptions)
  {
    // Defaults to "all", which the start stage treats as adding no -ssl switch.
    if (sslOptions.trim().length() == 0) sslOptions = WebAdminHashtable.getString("LoadTestSslOptions", "all");
    res.println("<OPTION VALUE=\"all\"" + selected(sslOptions.equalsIgnoreCase("all")) + ">" + "v2/v3/TLS" + "</OPTION>");
    res.println("<OPTION VALUE=\"tls\"" + selected(sslOptions.equalsIgnoreCase("tls")) + ">" + "TLS" + "</OPTION>");
    res.println("<OPTION VALUE=\"v3\"" + selected(sslOptions.equalsIgnoreCase("v3")) + ">" + "v3" + "</OPTION>");
    res.println("<OPTION VALUE=\"v2\"" + selected(sslOptions.equalsIgnoreCase("v2")) + ">" + "v2" + "</OPTION>");
  }

  private static String selected(boolean isSelected)
  {
    // Returns the attribute text appended inside an OPTION tag, or an empty string so that the tag
    // stays unchanged.
    if (isSelected == true) return(" SELECTED");
    return("");
  }

  /**
   * Compares canonical paths, so ".." segments and links are resolved before the prefix test. A
   * separator is appended to the directory so that "/p/dirX/f" does not count as inside "/p/dir".
   * The directory itself does not count, because its own path lacks the trailing separator.
   * getCanonicalPath can throw IOException.
   */
  private static boolean isInsideDirectory(File dir, File file) throws IOException
  {
    String dirPath = dir.getAbsoluteFile().getCanonicalPath();
    if (!dirPath.endsWith(File.separator)) dirPath = dirPath + File.separator;
    return file.getAbsoluteFile().getCanonicalPath().startsWith(dirPath);
  }

  /**
   * Turns a reader field name into a file name by replacing its last underscore with a dot:
   * "data_txt" becomes "data.txt" and "my_data_csv" becomes "my_data.csv". A name with no
   * underscore, or with one only at index 0, is returned unchanged.
   */
  private static String inputFileFieldToFileName(Field f)
  {
    String inputFileName = f.getName();
    int idx = inputFileName.lastIndexOf("_");
    if (idx > 0) inputFileName = inputFileName.substring(0,idx) + "." + inputFileName.substring(idx+1);
    return(inputFileName);
  }

}
