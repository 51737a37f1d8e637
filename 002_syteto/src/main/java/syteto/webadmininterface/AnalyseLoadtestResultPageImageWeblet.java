package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.splines.Spline;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;

/**
 * Create a diagram showing page response time per number of calling parallel users.
 * One or more page response time curves are drawn, in case of multiple pages.
 *
 */
public class AnalyseLoadtestResultPageImageWeblet extends GenericDiagram implements HttpdWebletInterface
{
  // colors for the page response time curves, reused cyclically
  public static final ServerImageColor[] COLOR_LIST = new ServerImageColor[]
  {
    ServerImageColor.blue(),
    ServerImageColor.red(),
    ServerImageColor.seagreen(),
    ServerImageColor.violett(),
    ServerImageColor.brown(),
    ServerImageColor.darkyellow(),
    ServerImageColor.magenta(),
    new ServerImageColor(0, 204, 153),
    ServerImageColor.forestgreen(),
    ServerImageColor.orange(),
    ServerImageColor.skyblue(),
    ServerImageColor.darkblue(),
    new ServerImageColor(204, 0, 204),
    new ServerImageColor(0, 204, 0),
    new ServerImageColor(238, 238, 32),
    ServerImageColor.cyan(),
    ServerImageColor.green(),
    ServerImageColor.yellow()
  };

  // minimum value for scale measured in milliseconds
  private static final int MIN_SCALE_PAGE_TIME = 5;
  /**
   * Set in execute before the splines are drawn, because drawPageTimeSpline reads this field
   * rather than a parameter.
   */
  private int maxPageTime = MIN_SCALE_PAGE_TIME;

  /**
   * Here starts processing of individual requests from HTTP client.
   *
   * @param httpRequest  Provides request data like HTTP parameters that have to be known by Weblet.
   * @param httpResponse HTTP response to the client.
   * @param serverProperties Server data as e.g. number of created and pooled threads.
   */
  public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties serverProperties) throws Exception
  {

// retrieve data from cache
    PerformanceData[] perfDataCache = super.getPerformanceDataFromCache(httpRequest);
// list of page identifiers to be shown in one common diagram
    String[] paIndexes = httpRequest.getParameterValues("paIndex");
    // Used in step with paIndexes. Both loops index one array with the other's counter, so the two
    // lists must have the same length.
    String[] perfIndexes = httpRequest.getParameterValues("perfIndex");
    String imageMapName = httpRequest.getParameter("imageMapName");
    // Overrides the computed y-axis maximum only when above 5 ms. See getScalePageTime.
    long predefinedMaxPageTime = httpRequest.getParameterAsLong("predefinedMaxPageTime");

    // Pages "2" and "3" give "Page_2_3", which is also the download file name stem.
    String imageName = "Page";
    for (int i = 0; i < paIndexes.length; i++)
    {
      imageName += "_" + paIndexes[i];
    }
    // image instance
    ServerImage serverImage = new ServerImage(imageName, 498, 258, ServerImageColor.prxLightgrey());
    // title text
    String title = "Page ";
    // Pages "2" and "3" give the title "Page 2,3 Response Time".
    for (int i = 0; i < paIndexes.length; i++)
    {
      if (i == 0) title += paIndexes[i];
      else title += "," + paIndexes[i];
    }
    drawTitle(serverImage, title + " Response Time");
    // image border
    serverImage.drawImageBorder(ServerImageColor.black());
    // info text
    drawPageInfo(httpRequest, serverImage, paIndexes, perfIndexes, super.getPerformanceKeys(), perfDataCache);
    // x axis
    max_scale_users = getScaleUsers(perfDataCache);
    // max_scale_users must be set before any transformX call below.
    drawUserScaleX(serverImage, max_scale_users);
    // y axis
    maxPageTime = getScalePageTime(perfDataCache, perfIndexes, predefinedMaxPageTime);
    // Must be assigned before the splines, because drawPageTimeSpline scales with this field.
    drawSessionScaleY(serverImage, maxPageTime);
    // first, draw Splines
    // One spline for each page
    for (int p = 0; p < perfIndexes.length; p++)
    {
      // The color is chosen by position, as in the legend of drawPageInfo, so each curve matches
      // its legend entry.
      ServerImageColor splineColor = this.getSplineColor(p);
      drawPageTimeSpline(serverImage, splineColor, perfDataCache, Integer.valueOf(perfIndexes[p]));
    }

    // second, draw stars and label text
    for (int p = 0; p < perfIndexes.length; p++)
    {
      // Stars come after all splines so that no curve is drawn over them.
      for (int i = 0; i < perfDataCache.length; i++)
      {
        // retrieve concurrently running sessions
        int sessionUsers = perfDataCache[i].getParallelUsers();
        // Get average page response time
        float avRespPageTime = perfDataCache[i].getPageTime(Integer.valueOf(perfIndexes[p]));
        // in case of error value set to 0
        if (avRespPageTime < 0) avRespPageTime = 0f;
        // transformation depending on image width and data values
        int starX = transformX(sessionUsers, max_scale_users);
        int starY = transformY(avRespPageTime, maxPageTime);

        // draw the plotting point and label text
        ServerImageColor color = ServerImageColor.red();
        // javascript function call appropriate to request
        String httpFileAndParameters = "javascript:PopupWindowAnalyseLoadtestDetails('" +
          super.getPerformanceKeys()[i] + "','" + perfIndexes[p] + "')";
        String dataText = null;
        // Singular for exactly one user, e.g. "Page 2 Detail / 1 User" and "Page 2 Detail / 10
        // Users".
        String mouseOverText = "Page " + paIndexes[p] + " Detail / " + sessionUsers + (sessionUsers == 1 ? " User" : " Users");
        drawStarMap(serverImage, color, starX, starY, httpFileAndParameters, dataText, mouseOverText);
      }
    }

// if available and necessary, store image map items for later use
    if (imageMapName != null)
    {
      // retrieve image map instance
      String imageMap = serverImage.getMap(imageMapName);
      // store image map in the shared hashtable
      WebAdminHashtable.putString(imageMapName, imageMap);
    }

    // set http response
    httpResponse.setContent(serverImage.getImageBytes());

    // do not cache generated image
    httpResponse.setAdditionalHeaderField("Expires", "0");
    httpResponse.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
    httpResponse.setAdditionalHeaderField("Pragma", "no-cache");

    boolean download = (httpRequest.getParameterAsInt("download") == 1);
    if (!download)
    {
      // default, just set content type
      httpResponse.setContentType("IMAGE/GIF");
    } else
    {
      // create file name to save
      String fileName = serverImage.getImageName() + ".gif";
      httpResponse.setContentType("application/force-download; name=\"" + fileName + "\"");
      httpResponse.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
      httpResponse.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
    }
  }

  /**
   * Calculate the maximum value of the y axis.
   *
   * @param perfDataCache all test results needed for this diagram
   * @param perfIndexes page record indexes
   * @param predefinedMaxPageTime predefined maximum, used if greater than the minimum scale
   * @return rounded up maximum page time in milliseconds
   */
  private int getScalePageTime(PerformanceData[] perfDataCache, String[] perfIndexes, long predefinedMaxPageTime)
  {
    // Starts at the 5 ms floor. Error values below 0 can never raise it.
    int maxPageTime = MIN_SCALE_PAGE_TIME;
    // A predefined maximum of 5 or less is ignored and the data maximum is used instead.
    if(predefinedMaxPageTime > MIN_SCALE_PAGE_TIME)
    {
      maxPageTime = (int)predefinedMaxPageTime;
    }
    else
    {
      // Takes the largest page time over every selected page and every test result.
      for (int p = 0; p < perfIndexes.length; p++)
      {
        // maxSessionUsers for scale
        for (int i = 0; i < perfDataCache.length; i++)
        {
          // get higher values for max scales
          if (perfDataCache[i].getPageTime(Integer.valueOf(perfIndexes[p])) > maxPageTime)
            maxPageTime = (int) perfDataCache[i].getPageTime(Integer.valueOf(perfIndexes[p]));
        }
      }
    }
    // Nothing above 5 ms is returned unchanged, without rounding.
    if (maxPageTime == MIN_SCALE_PAGE_TIME) return MIN_SCALE_PAGE_TIME;
    // round up scale
    // in milliseconds, grow slower at first
    if (maxPageTime % MIN_SCALE_PAGE_TIME != 0) maxPageTime += (MIN_SCALE_PAGE_TIME - (maxPageTime % MIN_SCALE_PAGE_TIME));
    // The band checks run in sequence, each on the already raised value. For example 23 becomes
    // 25, then 30. 120 becomes 200, and 1500 becomes 2000. A value already on a step still gains
    // one, e.g. 20 becomes 30.
    if (maxPageTime > 10 && maxPageTime <= 50) maxPageTime += (10 - (maxPageTime % 10));
    if (maxPageTime > 50 && maxPageTime <= 100) maxPageTime += (50 - (maxPageTime % 50));
    if (maxPageTime > 100 && maxPageTime <= 1000) maxPageTime += (100 - (maxPageTime % 100));
    if (maxPageTime > 1000 && maxPageTime <= 10000) maxPageTime += (1000 - (maxPageTime % 1000));
    if (maxPageTime > 10000 && maxPageTime <= 100000) maxPageTime += (10000 - (maxPageTime % 10000));
    if (maxPageTime > 100000) maxPageTime += (100000 - (maxPageTime % 100000));
    return maxPageTime;
  }

  /**
   * Draw y axis
   *
   * @param serverImage image
   * @param maxPageTime max value of y axis
   */
  private void drawSessionScaleY(ServerImage serverImage, int maxPageTime)
  {
    // default color for vertical axis
    serverImage.setDefaultColor(ServerImageColor.black());
    // 5 intervals
    int intervals = 5;
    // Six labels at 0, 32, ... 160 px above the baseline, each showing max/5*i. For max 200 the
    // labels read 0, 40, 80, 120, 160, 200.
    for (int i = 0; i <= intervals; i++)
    {
      // height from bottom line
      int height = Math.round(32f * (float)i);
      // scale value for current height
      int scaleVal = Math.round(maxPageTime / (float) intervals * i);
      // draw up to bottom line for arrow
      if (i == 0)
      {
        // The baseline y=218 is the zero line for both axes, running from x=40 to the arrow at
        // x=425.
        serverImage.drawLine(40, 218, 424, 218);
        // draw X axis arrow
        drawXarrow(serverImage, ServerImageColor.black(), 425, 215);
      } else // draw dotted interval line
      {
        // Every third pixel over 380 px gives the dotted grid line.
        for (int l = 0; l < 380; l++)
        {
          // short line
          if (l % 3 == 0)
            serverImage.drawPoint(40 + l, 218 - height);
        }
      }
      // print scale text
      String scaleText = "" + scaleVal;
      // Labels are right-aligned to end at x=38 and raised 4 px to center them on their line.
      int leight = serverImage.get5x7TextWidth(scaleText);
      serverImage.draw5x7Text("" + scaleText, 38 - leight, 218 - height - 4);
    }
    // draw y axis label
    serverImage.draw5x7Text("milliseconds", 20, 36);
  }

  /**
   * Draw spline envelope.
   *
   * @param serverImage current image instance
   * @param spColor spline color;
   * @param perfDataCache all test results needed for this diagram, they are assumed to be ordered!
   * @param perfIndex index of the page record
   */
  private void drawPageTimeSpline(ServerImage serverImage, ServerImageColor spColor,
                              PerformanceData[] perfDataCache, int perfIndex)
  {
    // in case of 1 or less items, too less datapoints
    if (perfDataCache.length < 2) return;
    // array of size numbers of uploaded performance files
    float[] x = new float[perfDataCache.length];
    // Points are stored in pixel coordinates, so the spline is fitted on screen positions, not raw
    // values.
    float[] y = new float[perfDataCache.length];
    // loop over all test results, mapping page time to parallel users
    for (int i = 0; i < perfDataCache.length; i++)
    {
      // retrieve concurrently running sessions
      int sessions = perfDataCache[i].getParallelUsers();
      // Get page time
      long respPageTime = perfDataCache[i].getPageTime(perfIndex);
      // Error values are plotted as 0, the same as the stars in execute.
      if (respPageTime < 0) respPageTime = 0;
      // transformation depending on image width and data values
      int pixelX = transformX(sessions, max_scale_users);
      // Uses the fields max_scale_users and maxPageTime, so execute must set both first.
      int pixelY = transformY(respPageTime, maxPageTime);
      x[i] = pixelX;
      y[i] = pixelY;
    }

    // Results are assumed ordered by parallel users, so x rises from x[0] to the last point.
    Spline my_spline = new Spline(x, y, x.length);
    serverImage.setDefaultColor(spColor);
    // One point per pixel column between the first and last result. If x[0] is beyond the last x,
    // nothing is drawn.
    for (int i = Math.round(x[0]); i <= x[x.length - 1]; i++)
    {
      // y coordinates calculation adoption
      float tmpf = my_spline.CalcValue(i);
      // do not exceed lower line
      if (tmpf>218f) tmpf=218f;
      // do not exceed upper border
      if (tmpf<5f) tmpf=5f;
      drawMiniStar(serverImage, spColor, i, Math.round(tmpf));
    }
  }

  /**
   * Print general info text into diagram.
   *
   * @param httpRequest current request
   * @param serverImage current image instance
   * @param paIndexes page numbers shown in the diagram
   * @param perfIndexes page record indexes
   * @param perfKeys the created test instance identifiers
   * @param perfDataCache all test results needed for this diagram
   */
  private void drawPageInfo(HttpRequest httpRequest, ServerImage serverImage, String[] paIndexes, String[] perfIndexes,
                            String[] perfKeys, PerformanceData[] perfDataCache)
  {
    // info text
    int endIndex = -1;
    // 1000000 marks "no page read". The up arrow is only drawn when it has been replaced.
    int startIndex = 1000000;
    // Legend rows start at y=58, 12 px apart. The page number follows "Page" with a 3 px gap.
    for (int i = 0; i < paIndexes.length; i++)
    {
      serverImage.setDefaultColor(getSplineColor(i));
      String pageText = "Page";
      int leight = serverImage.get8x8TextWidth(pageText);
      // javascript function call appropriate to request
      String httpFileAndParameters = "javascript:PopupWindowAnalyseLoadtestDetails('" +
        perfKeys[perfKeys.length - 1] + "','" + perfIndexes[i] + "')";
      String dataText = null;
      String mouseOverText = "Page " + paIndexes[i] + " Detail";
      // The legend popup links to the last test key, while the stars link to their own result.
      serverImage.draw8x8TextMap(pageText, 433, 58 + (i * 12), httpFileAndParameters, dataText, mouseOverText);
      serverImage.draw8x8TextMap(paIndexes[i], 433 + (leight + 3), 58 + (i * 12), httpFileAndParameters, dataText, mouseOverText);

      // calculate boundaries
      if (Integer.valueOf(paIndexes[i]) > endIndex) endIndex = Integer.valueOf(paIndexes[i]);
      // startIndex and endIndex bound the shown pages and decide whether the arrows appear.
      if (startIndex > Integer.valueOf(paIndexes[i])) startIndex = Integer.valueOf(paIndexes[i]);
    }
    // calculate overall
    PerformanceDataRecord[] allRecords = perfDataCache[0].getPerformanceDataRecord();

    // Cgi query parameter append
    int diaNr = httpRequest.getParameterAsInt("curDiaNr");

    // Add up arrow for previous pages
    if (startIndex != 1000000 && startIndex > 1)
    {
      // Links up to 8 preceding pages, nearest first, e.g. startIndex 12 shows pages 11 down to 4.
      AnalyseLoadtestResultImageParentContext alricParent = new AnalyseLoadtestResultImageParentContext(httpRequest);
      // Strip all previous otherwise page number differ from view
      alricParent.stripDiaParams(diaNr);
      int cnt = 0;
      for (int i = startIndex - 1; i >= 1; i--)
      {
        alricParent.addDiaParam(diaNr, "page" + i);
        cnt++;
        if (cnt >= 8) break;
      }
      serverImage.drawFatUpArrowMap(433, 28, "/syteto/webadmininterface/AnalyseLoadtestResultDiagramWeblet" +
        alricParent.getCgiParentContext(), "AnalyseLoadtestResultDiagramWeblet", "Previous Pages");
    }

    // Draw down arrow for next pages, if necessary
    int allPages = 0;
    // Page numbers are 1-based and count only records marked as valid page breaks.
    for (int i = 0; i < allRecords.length; i++)
    {
      if(allRecords[i].isValidPageBreak())
      {
        allPages += 1;
      }
    }
    // Links up to 8 following pages, e.g. endIndex 3 with 20 pages shows pages 4 to 11.
    if (endIndex < allPages)
    {
      AnalyseLoadtestResultImageParentContext alricParent = new AnalyseLoadtestResultImageParentContext(httpRequest);
      // Strip all previous otherwise page number differ from view
      alricParent.stripDiaParams(diaNr);
      int cnt = 0;
      for (int i = endIndex + 1; i <= allPages; i++)
      {
        alricParent.addDiaParam(diaNr, "page" + i);
        cnt++;
        if (cnt >= 8) break;
      }
      serverImage.drawFatDownArrowMap(433, 40, "/syteto/webadmininterface/AnalyseLoadtestResultDiagramWeblet" +
        alricParent.getCgiParentContext(), "AnalyseLoadtestResultDiagramWeblet", "Next Pages");
    }
  }

  /**
   * Get the color defined for current spline index.
   *
   * @param index spline index defining the color to be returned.
   * @return general figure color
   */
  private ServerImageColor getSplineColor(int index)
  {
    // Colors repeat after the 18 entries, e.g. index 18 gets blue again.
    return COLOR_LIST[index%COLOR_LIST.length];
  }
}
