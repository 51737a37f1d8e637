/*
 * Renders a GIF line chart of one record's response times over a load test, using only the first
 * cached result. execute picks the record by index, sorts its ticks by time, and draws border,
 * titles, info text and scales through drawing helpers before plotting. The points go into two
 * parallel vectors, are scaled by their maximum, and are joined by blue lines with optional red
 * markers. The bytes are returned with no-cache headers, either inline or as a named attachment.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;
import syteto.utils.PerformanceDataTick;

import java.util.Vector;

public class AnalyseLoadtestResultDataTickImageWeblet extends GenericTimeDiagram implements HttpdWebletInterface {

  public AnalyseLoadtestResultDataTickImageWeblet() {
  }


  /**
   * Reads the parameters imgUrlTragetIndex and download. Of all cached results only
   * performanceData[0] is used, so an empty result array makes the first access throw
   * ArrayIndexOutOfBoundsException.
   */
  public void execute(HttpRequest request, HttpResponse response, HttpdProperties properties) throws Exception {
    PerformanceData[] performanceData = getPerformanceDataFromCache(request);

    int urlTargetIndex = request.getParameterAsInt("imgUrlTragetIndex");
    PerformanceDataTick[] perfDataRecords = performanceData[0].getPerformanceDataRecord(urlTargetIndex).getPassedPerformanceDataTicks();
    // Sorting is needed because the plot joins consecutive points with lines. Unsorted ticks would
    // draw segments that jump back and forth in time.
    PerformanceDataTick.sortByDateAndTime(perfDataRecords);

    // resize is given the request before getWidth and getHeight are read for the image size.
    resize(request);
    ServerImage image = new ServerImage("DataTicks", getWidth(), getHeight(), ServerImageColor.prxLightgrey());

    // draw image border
    image.drawImageBorder(ServerImageColor.black());

    // data type 0 marks a page record, all others are URL records
    String prefix = "URL";
    int sampleRate = performanceData[0].getPercentileUrlSamplingRate();
    // Page records switch both the title prefix and the sampling rate. The prefix is reused later
    // in the download file name.
    if (performanceData[0].getPerformanceDataRecord(urlTargetIndex).getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK) {
      prefix = "Page";
      sampleRate = performanceData[0].getPercentilePageSamplingRate();
    }

    // draw title
    drawTitle(image, prefix + " Response Time - " + sampleRate + "% Sampling Rate");

    // draw subtitle
    drawSubTitle(image, "[" + (urlTargetIndex) + "] " + performanceData[0].getPerformanceDataRecord(urlTargetIndex).getInfoText());

    // draw info text of load test data
    drawInfo(image, performanceData[0].getTestParameterInfoText());

    // draw X seconds scale
    drawXTimeScale(image, Math.round(performanceData[0].getTestDurationMillis() / 1000f) + 1);

    // prepare date and and y value vectors
    Vector dateAndTime = new Vector();
    Vector yValue = new Vector();
    int i = 0;
    // Ticks with a negative response time are skipped. Each kept tick stores its time as
    // milliseconds since the test start date, so the two vectors stay index-aligned.
    for (i = 0; i < perfDataRecords.length; i++) {
      if (perfDataRecords[i].getResponseTime() >= 0) {
        dateAndTime.addElement(new Long(perfDataRecords[i].getDateAndTime() - performanceData[0].getStartDate()));
        yValue.addElement(new Float(perfDataRecords[i].getResponseTime()));
      }
    }

    // calculate y value max
    float maxY = 0;
    // maxY starts at 0, so when no tick was kept the y scale is drawn for a maximum of 0.
    for (i = 0; i < yValue.size(); i++) {
      float currentY = ((Float) yValue.elementAt(i)).floatValue();
      if (currentY > maxY) {
        maxY = currentY;
      }
    }

    // draw y value scale
    drawYValueScale(image, "milliseconds", maxY);

    // draw real time comments
    drawRealTimeComments(image, performanceData[0].getRealTimeComments());

    // draw diagram
    int prevX = -1, prevY = -1;
    for (i = 0; i < dateAndTime.size(); i++) {
      long currentDateAndTime = ((Long) dateAndTime.elementAt(i)).longValue();
      float currentYValue = ((Float) yValue.elementAt(i)).floatValue();

      // The x axis is in seconds, e.g. an offset of 2500 ms maps to 2.5.
      int x = transformX((float) currentDateAndTime / 1000f);
      int y = transformY((float) currentYValue);

      // prevX and prevY start at -1, so no line is drawn to the first point.
      if ((prevX >= 0) && (prevY >= 0)) {
        image.setDefaultColor(ServerImageColor.blue());
        image.drawLine(prevX, prevY, x, y);
      }

      // draw data point symbol
      if (dateAndTime.size() <= 30) {
        image.setDefaultColor(ServerImageColor.red());
        image.draw9x9Star(x, y);
        if ((prevX >= 0) && (prevY >= 0)) {
          image.draw9x9Star(prevX, prevY);
        }
      }
      else if (dateAndTime.size() <= 80) {
        image.setDefaultColor(ServerImageColor.red());
        image.draw5x5Star(x, y);
        if ((prevX >= 0) && (prevY >= 0)) {
          image.draw5x5Star(prevX, prevY);
        }
      }

      prevX = x;
      prevY = y;
    }

    // The no-cache headers make the browser fetch the image again instead of reusing a stored
    // copy.
    response.setContent(image.getImageBytes());
    response.setAdditionalHeaderField("Expires", "0");
    response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
    response.setAdditionalHeaderField("Pragma", "no-cache");

    // download=1 sends the same bytes as an attachment with a generated file name. Any other value
    // serves an inline GIF.
    boolean triggerDownload = (request.getParameterAsInt("download") == 1);
    if (!triggerDownload) {
      // output image/gif
      response.setContentType("IMAGE/GIF");
    } else {
      response.setContent(image.getImageBytes());

      AnalyseLoadtestResultCacheItem item = AnalyseLoadtestResultCache.getItem(getPerformanceDataKeysFromCache(request)[0]);
      String uploadFilename = item.getShortUploadFilename();
      // The file name keeps the upload name up to its last dot, e.g. results.dat with URL record 7
      // becomes results_URL_7_ResponseTime.gif.
      int idx = uploadFilename.lastIndexOf(".");

      // Page records are numbered by page through getPageNumber instead of by record index.
      int num = urlTargetIndex;
      if (performanceData[0].getPerformanceDataRecord(urlTargetIndex).getDataType() == PerformanceDataRecord.TYPE_PAGE_BREAK) {
        num = performanceData[0].getPageNumber(urlTargetIndex);
      }

      String filename = uploadFilename.substring(0, idx) + "_" + prefix + "_" + num + "_" + "ResponseTime.gif";
      response.setContentType("application/force-download; name=\"" + filename +"\"");
      response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
      response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + filename + "\"");
    }
  }

}
