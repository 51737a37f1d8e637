package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.OsDataCollection;
import syteto.utils.OsDataSnapshot;
import syteto.utils.PerformanceData;

/**
 * Plots free physical memory of one host against seconds since test start, taking the run and test
 * duration from the first cached result only.
 */
public class AnalyseLoadtestResultOsFreeMemoryWeblet extends GenericTimeDiagram implements HttpdWebletInterface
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
// retrieve data from cache
    PerformanceData[] perfDataCache = super.getPerformanceDataFromCache(httpRequest);
    // Only the first cached result is read, and "osDataIndex" must be a valid index into its OS
    // data collections, or the array access throws.
    OsDataCollection osDataCollection = perfDataCache[0].getOsDataCollections()[httpRequest.getParameterAsInt("osDataIndex")];
    OsDataSnapshot[] osDataSnapshotList = osDataCollection.getOsDataSnapshots();

// set image dimensions dependent to browser screen size
    resize(httpRequest);
    // image instance
    ServerImage serverImage = new ServerImage("freeMemory", getWidth(), getHeight(), ServerImageColor.prxLightgrey());
    // image border
    serverImage.drawImageBorder(ServerImageColor.black());
    // title text
    drawTitle(serverImage, "Free Memory on \"" + osDataCollection.getHostname() + "\"");
    // info text
    drawInfo(serverImage, perfDataCache[0].getTestParameterInfoText());
    // the timeline, x axis
    drawXTimeScale(serverImage, Math.round(perfDataCache[0].getTestDurationMillis() / 1000f) + 1);
    // y axis
    float maxFreeMemMB = (float) osDataCollection.getMaxFreeMemory() / 1024f;
    float minFreeMemMB = (float) osDataCollection.getMinFreeMemory() / 1024f;
    // The minimum is marked only when it is at least 5% of the maximum, e.g. min 80 MB against max
    // 2000 MB gives 0.04 and no marker.
    drawYValueScale(serverImage, "Free Physical Memory in MegaBytes", maxFreeMemMB);
    // scale marker line and text
    if (minFreeMemMB / maxFreeMemMB >= 0.05f)
      drawYinfoValue(serverImage, minFreeMemMB, 2);
    //-----------------------------------------------------------------------------------------------

    int transFreeX = -1;
    // -1 means there is no previous point yet, so the first snapshot draws no line.
    int transFreeY = -1;
    // Starts at -1, which a clamped second (always >= 0) can never equal, so the first snapshot is
    // always kept.
    long lastFreeSec = -1;
    // loop over all snapshots, mapping free memory to seconds since test start
    for (int i = 0; i < osDataSnapshotList.length; i++)
    {
      // Integer division truncates, e.g. 2500 ms after start gives second 2.
      long freeSec = (osDataSnapshotList[i].getSnapshotDate().getTime() - perfDataCache[0].getStartDate()) / 1000;
      if (freeSec < 0) freeSec = 0; // clamp snapshots taken before the test start
      // Only the first snapshot of each second is plotted. All snapshots taken before the start
      // fall into second 0, so only the first of them is kept.
      if (freeSec == lastFreeSec) continue; lastFreeSec = freeSec;// only one value per second
      float freeMemory = (float) osDataSnapshotList[i].getFreeMem() / 1024f; // MegaBytes
      // transformation depending on image width and data values
      int newFreeX = transformX(freeSec);
      int newFreeY = transformY(freeMemory);
      // draw the line
      if(transFreeX >= 0 && transFreeY >= 0)
      {
        serverImage.setDefaultColor(ServerImageColor.blue());
        serverImage.drawLine(transFreeX, transFreeY, newFreeX, newFreeY);
      }
      // Marker size depends on the snapshot count: up to 30 gets 9x9 stars, 31 to 80 gets 5x5, and
      // above 80 only the line is drawn. The previous star is drawn again because the blue line
      // has just been drawn over it.
      if (osDataSnapshotList.length <= 30) // draw plotting point only for few samples
      {
        serverImage.setDefaultColor(ServerImageColor.red());
        serverImage.draw9x9Star(newFreeX, newFreeY);
        if(transFreeX >= 0 && transFreeY >= 0)
          serverImage.draw9x9Star(transFreeX,transFreeY);
      }
      else if (osDataSnapshotList.length <= 80) // draw plotting point only for few samples
      {
        serverImage.setDefaultColor(ServerImageColor.red());
        serverImage.draw5x5Star(newFreeX, newFreeY);
        if(transFreeX >= 0 && transFreeY >= 0)
          serverImage.draw5x5Star(transFreeX,transFreeY);
      }
      // Kept for the next line segment even when the next snapshot is skipped as a duplicate
      // second.
      transFreeX = newFreeX;
      transFreeY = newFreeY;
    }

    // set http response
    httpResponse.setContent(serverImage.getImageBytes());

    // Only the value 1 triggers a download.
    boolean download = (httpRequest.getParameterAsInt("download") == 1);
    // do not cache generated image
    httpResponse.setAdditionalHeaderField("Expires", "0");
    httpResponse.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
    httpResponse.setAdditionalHeaderField("Pragma", "no-cache");

    if (!download)
    {
      // default, just set content type
      httpResponse.setContentType("IMAGE/GIF");
    }
    else
    {
      // set http response
      httpResponse.setContent(serverImage.getImageBytes());

      // create file name to save
      String[] key = super.getPerformanceDataKeysFromCache(httpRequest); // key of PerformanceData[0]
      // key[0] belongs to perfDataCache[0], the result the diagram was drawn from.
      AnalyseLoadtestResultCache alrc = AnalyseLoadtestResultCache.getItem(key[0]);
      String uploadFilename = alrc.getShortUploadFilename();
      // The upload name must contain a dot. Without one, lastIndexOf returns -1 and substring
      // throws.
      int dotPosition = uploadFilename.lastIndexOf(".");
      // "run1.prf" on host "web01" gives "run1_FreeMemoryOnHost_web01.gif". Only the last dot is
      // cut, so "a.b.prf" keeps "a.b".
      String fileName = uploadFilename.substring(0, dotPosition) + "_FreeMemoryOnHost_" + osDataCollection.getHostname() + ".gif";

      httpResponse.setContentType ("application/force-download; name=\"" + fileName + "\"");
      httpResponse.setAdditionalHeaderField ("Content-Transfer-Encoding", "binary");
      httpResponse.setAdditionalHeaderField ("Content-Disposition", "attachment; filename=\"" + fileName + "\"") ;
    }
  }
}
