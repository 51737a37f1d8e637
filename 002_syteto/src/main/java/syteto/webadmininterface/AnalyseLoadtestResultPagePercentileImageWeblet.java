package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Percentile;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;

/**
 * Create a diagram showing the percentile rank distribution for pages.
 *
 */
public class AnalyseLoadtestResultPagePercentileImageWeblet extends GenericPercentileDiagram implements HttpdWebletInterface
{
  /**
   * Here starts processing of individual requests from HTTP client.
   *
   * @param httpRequest  Provides request data like HTTP parameters that have to be known by Weblet.
   * @param httpResponse HTTP response to the client.
   * @param serverProperties Server data as e.g. number of created and pooled threads.
   */
  public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties serverProperties) throws Exception
  {
// retrieve preconditions
    // Unique key of this test instance
    String perfKey = httpRequest.getParameter("key");
    // Draws a single test result, chosen by "key" rather than the cached result list.
    AnalyseLoadtestResultCache alrc = AnalyseLoadtestResultCache.getItem(perfKey);
    PerformanceData perfData = alrc.getPerformanceData();
    PerformanceDataRecord pdr[] = perfData.getPerformanceDataRecord();
    // Index of uri target record
    int tarInd = httpRequest.getParameterAsInt("urlTargetIndex");

    // set image dimensions dependent to browser screen size
    resize(httpRequest);

    // image instance
    ServerImage serverImage = new ServerImage("AvNetworkConnectTime", getWidth(), getHeight(), ServerImageColor.prxLightgrey());
    // image border
    serverImage.drawImageBorder(ServerImageColor.black());
    // title text
    drawTitle(serverImage, "Page Response Time Percentile - " + perfData.getPercentilePageSamplingRate() + "% Sampling Rate");
    // sub title text
    drawSubTitle(serverImage, "[" + tarInd + "] " +  pdr[tarInd].getInfoText());
    // info text
    drawInfo(serverImage, perfData.getTestParameterInfoText());
    // x axis, percentiles along x axis of square
    drawXPercentScale(serverImage);

    // urlTargetIndex must be a valid record index. It has already been used for the subtitle.
    Percentile perc = pdr[tarInd].getPercentile();
    // y axis
    drawYValueScale(serverImage, "milliseconds", perc.getMaxValue());
    // Marks the average on the y axis with the label "av".
    drawYinfoValue(serverImage, perc.getAverage(), "av");
    //-----------------------------------------------------------------------------------------------

    serverImage.setDefaultColor(ServerImageColor.blue());

    // -1 means there is no previous point yet.
    int transX_old = -1, transY_old = -1;
    // loop over all percentiles, mapping each to its value
    for (int i = 0; i <= 100; i++)
    {
      // An ArrayIndexOutOfBoundsException from getPercent is treated as "no more values".
      try
      {
        // value below which i percent of all samples lie
        float percVal = perc.getPercent(i);

        // transformation depending on image width and data values
        int transX = transformX(i);
        int transY = transformY(percVal);
        // draw the line
        if (transX_old != -1)
        {
          serverImage.drawLine(transX_old, transY_old, transX, transY);
        }
        transX_old = transX;
        transY_old = transY;
      }
      catch (ArrayIndexOutOfBoundsException ae)
      {
        // top line, no more values
        int transX = transformX(i);
        // draw the line
        serverImage.drawLine(transX_old, transY_old, transX, transY_old);
        // Only x advances, so the curve continues flat at the last value up to 100%.
        transX_old = transX;
      }
    }

    // draw also some plotting point with value
    for (int i = 0; i <= 100; i = i + 5)
    {
      // Samples every 5%, but only 80, 90 and 95 get a red star and a label. Percentiles without
      // values are skipped silently.
      try
      {
        // transformation depending on image width and data values
        int transX = transformX(i);
        float percVal = perc.getPercent(i);
        int transY = transformY(percVal);
        // draw the plotting point and label text
        if (i == 80 || i == 90 || i == 95)
        {
          serverImage.setDefaultColor(ServerImageColor.red());
          // draw point
          serverImage.draw9x9Star(transX, transY);
          // draw text
          serverImage.draw5x7Text("" + perc.getPercent(i), transX + 5, transY + 6);
          serverImage.setDefaultColor(ServerImageColor.blue());
        }
      }
      catch (ArrayIndexOutOfBoundsException ae){}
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
    }
    else
    {
      // page number used for download file name
      String pageNum = "-";
      // get the record number dedicated to generate the download file name
      int[] pageInds = perfData.getPageBreakIndexes();
      // The page number is the 1-based position of tarInd among the page break indexes, e.g. {0,
      // 7, 15} with tarInd 7 gives "2". It stays "-" if tarInd is not a page break.
      for (int i = 0; i < pageInds.length; ++i)
      {
        if (pageInds[i] == tarInd)
        {
          pageNum = "" + (i + 1);
          break;
        }
      }

      // set http response
      httpResponse.setContent(serverImage.getImageBytes());

      // create file name to save
      String uploadFilename = alrc.getShortUploadFilename();
      // The upload name must contain a dot, or substring throws. "run1.prf" for page 2 gives
      // "run1_Page_2_Percentile.gif".
      int dotPosition = uploadFilename.lastIndexOf(".");
      String fileName = uploadFilename.substring(0, dotPosition) + "_Page_" + pageNum + "_Percentile.gif";

      httpResponse.setContentType ("application/force-download; name=\"" + fileName + "\"");
      httpResponse.setAdditionalHeaderField ("Content-Transfer-Encoding", "binary");
      httpResponse.setAdditionalHeaderField ("Content-Disposition", "attachment; filename=\"" + fileName + "\"") ;
    }
  }
}
