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
import syteto.utils.ZoneTime;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Vector;

/**
 * Display the page response times of multiple load test runs.
 */
public class AnalyseLoadtestResultDiffImageWeblet
  extends GenericBarChartDiagram
      implements HttpdWebletInterface
{
  /**
   * Upper limit of lines in the page list at the right of the chart; pages beyond it still get
   * bars but no list entry.
   */
  public static final int  MAX_DISPLAY_PAGES = 33;
  
  
  /**
   * Above this many pages the list switches from the 6x8 font with 10 pixel line spacing to the
   * 5x7 font with 8 pixel spacing, so 33 lines need 264 instead of 330 pixels.
   */
  private final static int MAX_BIG_FONT_PAGES = 27;
 
  
  
  /**
   * CTOR.
   */
  public AnalyseLoadtestResultDiffImageWeblet ()
  {
  }
  
  
  /**
   * Paint the response time of each page per test run as a bar chart,
   * one series per test run, followed by the list of all pages and
   * the info's of the test runs.
   * 
   * Each bar and each listed page links to the url details of the page.
   * The selected page is marked by a small corner in the page list.
   */
  public void execute (HttpRequest req, HttpResponse res,
      HttpdProperties httpdProps)
    throws Exception
  {
    String keyWebHashCol = null;
    
    // When given, the clickable image map is stored under this name so that the embedding html
    // page can fetch it later.
    keyWebHashCol = req.getParameter ("imageMapName");
    
    PerformanceData[] perfData       = null;
    String            perfDataKeys[] = null;
    
    perfData     = getPerformanceDataFromCache (req);
    perfDataKeys = getPerformanceDataKeysFromCache (req);
    
    resize (req);
    
    ServerImage simg = null;

    simg = new ServerImage ("PageResponseTimeComparison",getWidth(),getHeight(),
                            ServerImageColor.prxLightgrey ());
    
    simg.drawImageBorder (ServerImageColor.black());
    
    drawTitle (simg,"Response Time Comparison per Page");
    
    // The selected page and url detail.
    // Default on unselect (=-1).
    //
    int pageNumber = req.getParameterAsInt ("pageNumber");
    // pageNumber is 1-based: it is passed as pageNumber-1 to the x scale and compared with list
    // index + 1.
    if (pageNumber == -1) pageNumber = 1;
    
    // Bar chart 
    
    ServerImageBarChart sibc = initBarChart (simg);

    sibc.setMaxXunit (16);
    

    // Bar chart per performance data (=="test run" or "session run")
    
    for (int i=0; i<perfData.length; i++)
    {
      // Series are added in perfData order, so paintTestInfo can take the colour of test run i
      // from series i.
      int serno = sibc.addSeries (perfDataKeys[i]);
      int[]      x       =  perfData[i].getPageBreakIndexes();
      
      for (int pg=0; pg<x.length; pg++)
      {
        long time_ms = perfData[i].getPageTime (x[pg]);
        // A missing page time (-1) becomes a zero bar, so the bars of all test runs stay aligned
        // per page.
        if (time_ms == -1) time_ms = 0L;
      
        StringBuffer sb = new StringBuffer ();
      
        sb.append ("/syteto/webadmininterface/" + 
                   "AnalyseLoadtestResultDiffDiagramWeblet?action=display");
        
        // Every bar link carries all keys so the target diagram shows the same set of test runs;
        // keys are encoded so reserved characters cannot break the query string.
        for (int keyIdx=0; keyIdx<perfDataKeys.length; keyIdx++)
        {
          sb.append ("&key_" + keyIdx + "=" + encodeParam (perfDataKeys[keyIdx]));
        }
        
        sb.append ("&selectedPerformanceIndex=" + i);
        // Bars are counted from 0 but page numbers from 1: the first bar links to pageNumber=1.
        sb.append ("&pageNumber=" + (pg+1));
      
        String map = sb.toString();
      
        // Milliseconds to seconds for the "Seconds" scale, e.g. 1250 ms gives 1.25.
        sibc.addSeriesValue (serno,
                            (time_ms/1000f),
                            map,
                            null,
                            "Url Response Time Comparison");
      }    
    }
    
    drawYValueScale (simg,"Seconds");
    drawBottomBorder (simg,ServerImageColor.black());
    
    sibc.drawBarChart ();
    
    drawXValueScale (simg, 
                     sibc.getNumberOfValues(),
                     pageNumber-1,
                     sibc.getSeries().length,
                     "#",
                     null);
    
    paintPageInfoText (req,simg,perfData,pageNumber);
    
    paintTestInfo (simg,sibc,perfData,perfDataKeys);

    // Taken after all painting so the map holds the bars, the page list links and the test info
    // links.
    if (keyWebHashCol != null)
      WebAdminHashtable.putString (keyWebHashCol,simg.getMap (keyWebHashCol));
    
    res.setContent (simg.getImageBytes ());
    
    // No caching: the image depends on the cached test runs and on the request parameters.
    res.setAdditionalHeaderField ("Expires", "0");
    res.setAdditionalHeaderField ("Cache-Control","no-cache, must-revalidate");
    res.setAdditionalHeaderField ("Pragma","no-cache");
    
    boolean downloadWithUpdatedHeaderVals = false;
    
    // download=1 sends the same image as an attachment instead of inline.
    if (req.getParameterAsInt ("download") == 1)
      downloadWithUpdatedHeaderVals = true;
    
    if (downloadWithUpdatedHeaderVals == false)
    {
      res.setContentType ("IMAGE/GIF");
    }
    else
    {
      // in download case build the filename from the name of the first
      // test run without extension plus "_ErrorTypes.gif"

      res.setContent (simg.getImageBytes ());

      AnalyseLoadtestResultCache alrc = null;

      String filenameWithExt_ = null;

      alrc = AnalyseLoadtestResultCache.getItem (
               getPerformanceDataKeysFromCache (req)[0]);

      filenameWithExt_ = alrc.getShortUploadFilename();

      int idx1;
      // Precondition: the short upload filename contains a '.'; everything before the last one is
      // kept, e.g. "run.a.b" gives "run.a".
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
  
  
  /**
   * List the pages of all performance data records and mark the
   * selected page, given by selectedDiagramLabelLineNr (the current
   * selected page number).
   */
  private void paintPageInfoText (HttpRequest req,
                                  ServerImage simg,
                                  PerformanceData[] perfData,
                                  int selectedDiagramLabelLineNr)
  { 
    // Get a list of all included urls (used to display all page nrs 
    // and page urls)
    // allowing to include all infos of all pages per diagram series.
    // Note: all performance data should have the same page nr's/urls.
    
    // But check this
    //
    // - addElement each url
    // - addElement the start list index of the page 
    //   (needed for the popup details)
    
    Vector urlsV = new Vector ();
    // Parallel to urlsV: entry i holds the record index of page i+1, or -2 if the test runs
    // disagree on that page.
    Vector startIdxV = new Vector ();
    
    for (int perfDataI=0; perfDataI<perfData.length; perfDataI++)
    {
      int[] x = perfData[perfDataI].getPageBreakIndexes ();
      
      for (int pageI=0; pageI<x.length; pageI++)
      {
        // Get the info text of the page url
        // ---------------------------------
        String iUrl = perfData[perfDataI].getPageInfoTextOfUrl (x[pageI]);
  
        // A page position not seen in an earlier run is appended, so a run with more pages extends
        // the list.
        if (urlsV.size()-1 < pageI) 
        {
          // Note: the urls are added and checked in order T1,T2,T3, ...
          
          urlsV.addElement (iUrl);
          startIdxV.addElement (new Integer (x[pageI]));
        }
        else
        {
          // Wurde vorgeladen, gleich?
          String urlPreloaded = (String)urlsV.elementAt (pageI);

          // Same position but different url text: the entry shows "???" and -2 marks it as not
          // linkable.
          if (urlPreloaded.compareTo (iUrl) != 0)
          {
            // ups, missmatch;
            // this page URL is NOT consistent --> should not occur.
            
            urlsV.setElementAt ("???", pageI);
            startIdxV.setElementAt (new Integer(-2),pageI);
          }
        }
      }
    }
    
    // List all pages and their urls.
    
    StringBuffer url = new StringBuffer ();
    
    url.append ("/syteto/webadmininterface/" + 
                "AnalyseLoadtestResultDiffDiagramWeblet?action=display");
    
    String args[] = req.getParameterNames ();
    for (int i=0; i<args.length; i++)
    {
      // Only the key_ parameters are copied, so the list links select the same test runs as this
      // image while pageNumber is set per line below.
      if (args[i].startsWith ("key_") == false) continue;
      
      String value = req.getParameter (args[i]);
      
      url.append ("&" + encodeParam (args[i]) + "=" + encodeParam (value));
    }


    simg.setDefaultColor (ServerImageColor.black());
    
    for (int i=0; i<urlsV.size(); i++)
    {
      if (i >= MAX_DISPLAY_PAGES) break;   // viel zu viel
      
      String pageurl = (String)urlsV.elementAt (i);

      // Korrigiere die url anzeige: max 42 Zeichen
      pageurl = Lib.truncateString (pageurl, 42, "...");

      String map;
      
      int xPos = getLB() + getBW() + 22;
      int yPos = getTB() - 3 + i * 10;
      if (urlsV.size() > MAX_BIG_FONT_PAGES) yPos = getTB() - 3 + i * 8;
      
      // The selected line gets a small wedge, 5 pixels high and 3 wide, whose tip points right
      // towards the text.
      if (i == selectedDiagramLabelLineNr-1)
      {
        int x;
        
        x = xPos-4;;

        simg.drawPoint (x,yPos+3); 
        simg.drawLine (x-1,yPos+2,x-1,yPos+4);
        simg.drawLine (x-2,yPos+1,x-2,yPos+5);
      }

      // Only pages with a consistent url across all runs get a link; "???" lines are plain text.
      if (((Integer)startIdxV.elementAt (i)).intValue() >= 0)
      {
        StringBuffer sb = new StringBuffer (url.toString()); 
      
        // Links from the page list always select the first test run.
        sb.append ("&selectedPerformanceIndex=0");
      
        sb.append ("&pageNumber=" + (i+1) );
      
        map = sb.toString ();
    
        simg.setDefaultColor (ServerImageColor.black());
      
        if (urlsV.size() <= MAX_BIG_FONT_PAGES)
          simg.draw6x8TextMap (pageurl,
                               xPos,yPos,
                               map,
                               null,
                               "Url Response Time Comparison");
        else
          simg.draw5x7TextMap (pageurl,
                               xPos,yPos,
                               map,
                               null,
                               "Url Response Time Comparison");
      }
      else
      {
        if (urlsV.size() <= MAX_BIG_FONT_PAGES)
          simg.draw6x8Text (pageurl,
                            xPos,yPos);
        else
          simg.draw5x7Text (pageurl,
                            xPos,yPos);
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
    
    
    // First pass: find the widest value per column so the second pass can pad each row and the
    // columns line up in the fixed width font, e.g. users "5" and "120" give "  5" and "120".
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
        // Duration in whole seconds, e.g. 90400 ms gives 90.4 and is rounded to 90.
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
      // Same index as the bar series, so the box colour identifies the bars of this run.
      ServerImageColor col = sibc.getSeriesColor (inr);
      
      // 1st draw link box
      
      String map = "javascript:PopupWindowAnalyseLoadtestDetails('" + 
                   perfDataKeys[inr] + "')";
    
      simg.setDefaultColor (col); 
      // One 10 pixel row per test run, starting 30 pixels below the chart area.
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
      // The detail text starts right after the label, so the label width is needed first.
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
        for (int i=0; i<pad; i++) rinfo.append (" ");
        rinfo.append (tmp);
      }
      
      rinfo.append (" %"); 
      
      {
        // optional arg "annotation":
    
        String annotation = perfData[inr].getExecutorsAnnotation(); 

        if (annotation.length() > 0)
        {
          rinfo.append ("  \"");
          
          // Annotations are cut to 28 characters ending with "..", keeping the line within the
          // image width.
          annotation = Lib.truncateString (annotation, 28, "..");         
          
          rinfo.append (annotation);
          
          rinfo.append ("\"");
        }
      }
      simg.setDefaultColor (ServerImageColor.black());
      simg.draw6x8Text (rinfo.toString(),
                        20+lenTestName,
                        getTB() + getBH() + 30 + inr*10);
        
    } // for inr
  }


  private static String formatSessionFailureRate (float errorRate)
  {
    // A negative rate means no value and is shown as "---"; that text also counts for the column
    // width.
    if (errorRate < 0) return ("---");
    
    return (Lib.formatFloat (errorRate));
  }  
  
  
  private static String encodeParam (String s)
  {
    if (s == null) return ("");
    try
    {
      // URLEncoder form-encodes a space as "+"; replacing it gives "%20", e.g. "a b" becomes
      // "a%20b".
      return (URLEncoder.encode (s, "UTF-8").replace ("+", "%20"));
    }
    catch (UnsupportedEncodingException e)
    {
      // Java platforms must support UTF-8, so this branch is not reached in practice.
      return ("");
    }
  }  
  
  
  private static String getExecHost (PerformanceData pd)
  {
    String execHost = pd.getLoadSourceHostname(); 
    
    if (execHost == null) execHost = pd.getLoadSourceIpAddress();
    
    return (execHost);
  }  
}
