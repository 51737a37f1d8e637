/*
 * Renders a GIF bar chart of the average response time of every URL in one page, compared across
 * the load test runs whose data and keys the base class reads from the request. Each run becomes
 * one series of bars, and each bar is an image-map link to a popup with the URL's details. Per-run
 * info lines are drawn below the chart, and the image map is stored under the requested name.
 * Steps run in a set order: resize before the image is built, add all values before drawing the
 * chart, and build the map only after every linked element is drawn.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageBarChart;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.ZoneTime;

import java.util.Date;

/**
 * Display the url response times of one page of multiple load test runs.
 * 
 * @see AnalyseLoadtestResultDiffImageWeblet
 * 
 */
public class AnalyseLoadtestResultDiffUrlImageWeblet
  extends GenericBarChartDiagram
      implements HttpdWebletInterface
{
  public AnalyseLoadtestResultDiffUrlImageWeblet ()
  {
  }
  
  
  /**
   * Paint the average response time of each url of the selected page
   * per test run as a bar chart, one series per test run, followed by
   * the info's of the test runs.
   * 
   * Each bar links to the details of the url.
   */
  public void execute (HttpRequest req, HttpResponse res,
      HttpdProperties httpdProps)
    throws Exception
  {
    
    String keyWebHashCol   = null;
    
    // Optional; when absent, no image map is stored for the page.
    keyWebHashCol = req.getParameter ("imageMapName");
    
    
    // Default on unselect (=-1)
    int selectedPerfIdx    = req.getParameterAsInt ("selectedPerformanceIndex");
    // Picks which run supplies the page title. It must index into perfData, or the title lookup
    // below throws.
    if (selectedPerfIdx == -1) selectedPerfIdx = 0;

    int pageNumber         = req.getParameterAsInt ("pageNumber");      
    // Page numbers are 1-based, so a missing parameter selects the first page.
    if (pageNumber == -1) pageNumber = 1;
    
    
    PerformanceData[] perfData       = null;
    String            perfDataKeys[] = null;

    perfData     = getPerformanceDataFromCache (req);
    perfDataKeys = getPerformanceDataKeysFromCache (req);
    
    // Must run before the image is created, because the constructor takes its size from getWidth
    // and getHeight.
    resize (req);
    
    ServerImage simg      = null;
    
    {
      simg = new ServerImage ("UrlResponseTimeComparison",getWidth(),getHeight(),
                              ServerImageColor.prxLightBlueImageBg());
      simg.drawImageBorder (ServerImageColor.black());
    
      // Title text is the selected run's page info text, looked up at the record index where page
      // pageNumber begins.
      drawTitle (simg,"Response Time Comparison per URL / " +
                 perfData[selectedPerfIdx].getPageInfoTextOfUrl 
                   ( perfData[selectedPerfIdx].getPageBreakIndex (pageNumber)) 
      );
    }
    
    /* Note: BAR CHART */

    ServerImageBarChart sibc = initBarChart (simg);

    sibc.setMaxXunit (16);
    
    /* Display */
    
    for (int i=0; i<perfData.length; i++)
    {
      // Series are added in perfData order, and paintTestInfo relies on that order when it looks
      // up each run's color by its index.
      int serno = sibc.addSeries (perfDataKeys[i]);
      
      // Puffere pr.perf. daten zum einmaligen access
      
      // complete lines
      PerformanceDataRecord[] prx = perfData[i].getPerformanceDataRecord();
      

      // Record index of the page's own record. The URL records come right after it.
      int startIdx = perfData[i].getPageBreakIndex (pageNumber);

      
      // If a run lacks this page, its series stays empty and the loop moves to the next run.
      if (startIdx == -1 || startIdx > prx.length - 1) continue;
      
      // Add the url records (data type 1) following the page record
      //
      for (int prxIdx=startIdx+1; prxIdx<prx.length; prxIdx++)
      {
        // URL records of a page are contiguous. For example, with the page record at index 5 and
        // performance records at 6 and 7 followed by a page record at 8, only 6 and 7 become bars.
        if (prx[prxIdx].getDataType() != PerformanceDataRecord.TYPE_PERFORMANCE_DATA) break;
        
        // Note: exit if old data entries in old prx format...!!
        
        if (prx[prxIdx].isValidPerformanceData () == false) break;
        
        // Passes the run key and record index so the popup can find this exact URL record.
        String map = "javascript:PopupWindowAnalyseLoadtestDetailsUrl('" + 
                     perfDataKeys[i] + "','" + prxIdx + "')";
        
        long time = prx[prxIdx].getAverageTime();
        // Negative averages are clamped to zero so they never draw a negative bar.
        if (time < 0L) time = 0L;
        
        // Milliseconds become float seconds for the Seconds scale; for example, 1250 ms gives a
        // bar of 1.25.
        sibc.addSeriesValue (serno,
                             (time/1000f),
                             map,
                             null,
                             "URL details");
      }
    }
    
    drawYValueScale (simg,"Seconds");
    drawBottomBorder (simg,ServerImageColor.black());
    
    // Drawn only after every series has all its values.
    sibc.drawBarChart ();
    
    // Axis caption names the page, for example "Url - Page 3".
    drawXValueScale (simg, 
                     sibc.getNumberOfValues(),
                     -1,
                     sibc.getSeries().length,
                     "",
                     "Url - Page " + pageNumber);
    
    
    paintTestInfo (simg,sibc,perfData,perfDataKeys);
    

    // create the image html map for this 
    if (keyWebHashCol != null)
      WebAdminHashtable.putString (keyWebHashCol,simg.getMap (keyWebHashCol));
    
    // The image bytes are set in both the display and download cases; only the headers differ
    // below.
    res.setContent (simg.getImageBytes ());
    
    res.setAdditionalHeaderField ("Expires", "0");
    res.setAdditionalHeaderField ("Cache-Control","no-cache, must-revalidate");
    res.setAdditionalHeaderField ("Pragma","no-cache");

    boolean downloadWithUpdatedHeaderVals = false;
    
    // download=1 sends the chart as a file attachment instead of an inline GIF.
    if (req.getParameterAsInt ("download") == 1)
      downloadWithUpdatedHeaderVals = true;
    
    if (downloadWithUpdatedHeaderVals == false)
    {
      res.setContentType ("IMAGE/GIF");
    }
    else
    {
      res.setContent (simg.getImageBytes ());        

      AnalyseLoadtestResultCache alrc = null;
      String filenameWithExt_ = null;
      
      {
        // build the filename from the name of the first test run
        // without extension plus "_ErrorTypes.gif"
  
        alrc = AnalyseLoadtestResultCache.getItem (
                 getPerformanceDataKeysFromCache (req)[0]);
        
        filenameWithExt_ = alrc.getShortUploadFilename();

        int idx1;
        // The upload filename must contain a dot, or idx1 is -1 and substring throws. For example,
        // "run1.xml" becomes "run1_ErrorTypes.gif".
        idx1 = filenameWithExt_.lastIndexOf (".");
  
        String filenameWithOutExt = filenameWithExt_.substring (0,idx1);
        
        String downloadFilename = filenameWithOutExt + "_ErrorTypes.gif"; 

        res.setContentType ("application/force-download; name=\"" + 
                            downloadFilename + "\"");
        
        res.setAdditionalHeaderField ("Content-Transfer-Encoding","binary");
        res.setAdditionalHeaderField ("Content-Disposition",
                                      "attachment; filename=\"" + 
                                      downloadFilename + "\"");
      }
    }
  }
  
  


  /**
   * Paints one info line per test run below the diagram, with a link
   * to the details of the test run.
   */
  private void paintTestInfo (
                             ServerImage simg, 
                             ServerImageBarChart sibc,
                             PerformanceData[] perfData,
                             String[] perfDataKeys)
  {
    // get longest field lenght...
    
    int maxInfoTextLen = 0;
    int maxUsersLen    = 0;
    int maxDurationLen = 0;
    int maxErrorPerMilLen = 0;
    
    
    // The first pass finds the widest value in each column so the second pass can pad every line
    // to equal width. For example, user counts "5" and "120" give a width of 3, so "5" gets two
    // leading spaces.
    for (int inr=0; inr<perfData.length; inr++)
    {
      if (perfData[inr].getInfoText().length() > maxInfoTextLen)
      {  
        maxInfoTextLen = perfData[inr].getInfoText().length();
      }
      
      {
        String ausers = Lib.formatInt(perfData[inr].getParallelUsers());
        if (ausers.length() > maxUsersLen) maxUsersLen = ausers.length();
      }
      
      {
        String tmp;
        // Duration is rounded to whole seconds before formatting; for example, 90400 ms gives 90.4
        // and then 90.
        float duration_s = (perfData[inr].getEndDate() - 
                            perfData[inr].getStartDate())/1000.0F;
        tmp = Lib.formatElapsedSeconds (Math.round (duration_s));
        if (tmp.length() > maxDurationLen) maxDurationLen = tmp.length();
      }
      
      {
        String tmp = formatSessionFailureRate (
                       perfData[inr].getSessionErrorRate());
        if (tmp.length() > maxErrorPerMilLen) 
          maxErrorPerMilLen = tmp.length();
      }
    }
    
    
    for (int inr=0; inr<perfData.length; inr++)
    {
      // The legend box takes its run's series color, so it matches that run's bars.
      ServerImageColor col = sibc.getSeriesColor (inr);
      
      // 1st draw link box
      
      String map = "javascript:PopupWindowAnalyseLoadtestDetails('" + 
                   perfDataKeys[inr] + "')";
    
      simg.setDefaultColor (col); 
      // A 6x6 link box at x=10. Rows sit 10 pixels apart, starting 30 pixels below the bottom of
      // the chart area.
      simg.fillRectMap (   
        10,
        getTB() + getBH() + 30 + inr*10,
        6,6,
        map,
        null,
        "Load Test Result Detail"
      );      
      
      // 1 draw link
      
      String testName = "Test[" + (inr+1) + "]";
      // The label width sets where the detail text starts, right after "Test[n]".
      int lenTestName = simg.get6x8TextWidth (testName);
  
      simg.setDefaultColor (ServerImageColor.darkBlue());
      simg.draw6x8TextMap (testName,
                           20,
                           getTB() + getBH() + 30 + inr*10,
                           map,
                           null,
                           "Load Test Result Detail");
      
      // 2 draw the detail info's
      
      StringBuffer rinfo = new StringBuffer (200);
      
      rinfo.append (": ");
      
      
      {
        // adjust infotext as is the longest
        
        String tmp = perfData[inr].getInfoText(); 
        while (tmp.length() < maxInfoTextLen) tmp += " ";
        
        // Info text is padded on the right, so it is left-aligned, while the numeric columns below
        // are padded on the left.
        rinfo.append (tmp);
      }
      
      
      rinfo.append ("  Users: ");
      
      {
        String ausers = Lib.formatInt(perfData[inr].getParallelUsers());
        int pad = maxUsersLen - ausers.length();
        for (int i=0; i<pad; i++) rinfo.append (" ");
        rinfo.append (ausers);
      }
      
      rinfo.append ("  Start: ");
      
      {
        Date date = new Date (perfData[inr].getStartDate());
        rinfo.append (ZoneTime.dateToShortString(date,false)); // without sec
      }
      
      rinfo.append ("  Duration: ");
      
      {
        String tmp;
        float duration_s = (perfData[inr].getEndDate() - 
                            perfData[inr].getStartDate())/1000.0F;
        tmp = Lib.formatElapsedSeconds (Math.round (duration_s));
        int pad = maxDurationLen - tmp.length();
        for (int i=0; i<pad; i++) rinfo.append (" ");
        rinfo.append (tmp);
      }
      
      rinfo.append ("  Failures: ");
      
      {
        String tmp = formatSessionFailureRate (
                       perfData[inr].getSessionErrorRate());
        int pad = maxErrorPerMilLen - tmp.length();
        // The failure rate is right-aligned; "---" counts toward the width like any number.
        for (int i=0; i<pad; i++) rinfo.append (" ");
        rinfo.append (tmp);
      }
      
      rinfo.append (" %"); 
      
      {
        // optional arg "annotation":
    
        String annotation = perfData[inr].getExecutorsAnnotation(); 

        // The annotation is appended only when non-empty, quoted and cut to 28 characters with
        // "..".
        if (annotation.length() > 0)
        {
          rinfo.append ("  \"");
          
          annotation = Lib.truncateString (annotation, 28, "..");         
          
          rinfo.append (annotation);
          
          rinfo.append ("\"");
        }
      }
      simg.setDefaultColor (ServerImageColor.black());
      // Starts right after the test label, on the same row as its link box.
      simg.draw6x8Text (rinfo.toString(),
                        20+lenTestName,
                        getTB() + getBH() + 30 + inr*10);
        
    } // for inr
  }


  private static String formatSessionFailureRate (float errorRate)
  {
    // A negative rate is shown as "---" instead of a number.
    if (errorRate < 0) return ("---");
    
    return (Lib.formatFloat (errorRate));
  }  
  
  
  private static String getExecHost (PerformanceData pd)
  {
    // Falls back to the IP address only when the hostname is null.
    String execHost = pd.getLoadSourceHostname(); 
    
    if (execHost == null) execHost = pd.getLoadSourceIpAddress();
    
    return (execHost);
  }  
}
