/*
 * Renders a GIF time chart of total CPU load for one host, chosen by osDataIndex from the first
 * cached data set. Loads are plotted as a blue line with red stars against seconds since test
 * start, on a fixed 0 to 100 scale. At most one point is plotted per second. Response handling
 * matches the other chart weblets, and the download name adds the hostname.
 */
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

public class AnalyseLoadtestResultOsCpuLoadWeblet extends GenericTimeDiagram implements HttpdWebletInterface {

   public AnalyseLoadtestResultOsCpuLoadWeblet() {
   }

   public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {
      PerformanceData[] performanceData = getPerformanceDataFromCache(httpRequest);
      // Used directly as an array index, so a missing or out-of-range value throws.
      int osDataIndex = httpRequest.getParameterAsInt("osDataIndex");

      OsDataCollection osData = performanceData[0].getOsDataCollections()[osDataIndex];
      OsDataSnapshot[] osDataSnapshot = osData.getOsDataSnapshots();

      resize(httpRequest);

      ServerImage serverImage = new ServerImage("CpuLoad", getWidth(), getHeight(), ServerImageColor.prxLightgrey());
      serverImage.drawImageBorder(ServerImageColor.black());

      drawTitle(serverImage, "CPU Load on Host \"" + osData.getHostname() + "\"");
      drawInfo(serverImage, performanceData[0].getTestParameterInfoText());

      // x-Achse: Sekunden:
      drawXTimeScale(serverImage, Math.round(performanceData[0].getTestDurationMillis() / 1000.0f) + 1);

      // y-Achse:
      drawYValueScale(serverImage, "% cpu load (across all processors)", 100.0);

      float av = osData.getAverageTotalCpuLoad();

      // av eintragen:
      if (av >= 5) {
         drawYinfoValue(serverImage, av, 1, "av");
      }

      int prevTransformedX = -1;
      int prevTransformedY = -1;
      int prevTransformedSystemY = -1;
      long prevSecond = -1;

      for (int i = 0; i < osDataSnapshot.length; i++) {
         // Whole seconds since the test start; snapshots taken before the start are clamped to
         // second 0.
         long second = (osDataSnapshot[i].getSnapshotDate().getTime() - performanceData[0].getStartDate()) / 1000;

         if (second < 0) {
            second = 0;
         }

         // Only the first snapshot in each whole second is plotted: 12.2 s and 12.9 s both give
         // 12, and the later one is dropped. The check only compares with the previous plotted
         // second.
         if (second != prevSecond) {
            long cpuLoad = osDataSnapshot[i].getTotalCpuLoad();
            long systemCpuLoad = osDataSnapshot[i].getSystemCpuLoad();

            int transformedX = transformX(second);
            int transformedY = transformY(cpuLoad);
            int transformedSystemY = transformY(systemCpuLoad);

            if (prevTransformedX >= 0 && prevTransformedY >= 0) {
               serverImage.setDefaultColor(ServerImageColor.blue());
               serverImage.drawLine(prevTransformedX, prevTransformedY, transformedX, transformedY);
            }

            // The thresholds count every snapshot, including those dropped as same-second repeats.
            if (osDataSnapshot.length <= 30) {
               serverImage.setDefaultColor(ServerImageColor.red());
               serverImage.draw9x9Star(transformedX, transformedY);

               if (prevTransformedX >= 0 && prevTransformedY >= 0) {
                  serverImage.draw9x9Star(prevTransformedX, prevTransformedY);
               }
            } else if (osDataSnapshot.length <= 80) {
               serverImage.setDefaultColor(ServerImageColor.red());
               serverImage.draw5x5Star(transformedX, transformedY);

               if (prevTransformedX >= 0 && prevTransformedY >= 0) {
                  serverImage.draw5x5Star(prevTransformedX, prevTransformedY);
               }
            }

            prevTransformedX = transformedX;
            prevTransformedY = transformedY;
            prevTransformedSystemY = transformedSystemY;
            prevSecond = second;
         }
      }

      httpResponse.setContent(serverImage.getImageBytes());

      httpResponse.setAdditionalHeaderField("Expires", "0");
      httpResponse.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
      httpResponse.setAdditionalHeaderField("Pragma", "no-cache");

      boolean download = httpRequest.getParameterAsInt("download") == 1;
      if (download == false) {
         httpResponse.setContentType("IMAGE/GIF");
      } else {
         httpResponse.setContent(serverImage.getImageBytes());

         // The host is appended to the name cut at the last dot, so "run.xml" on host "db1"
         // becomes "run_CPUonHost_db1.gif".
         String uploadFilename = AnalyseLoadtestResultCache.getItem(getPerformanceDataKeysFromCache(httpRequest)[0]).getShortUploadFilename();
         int i = uploadFilename.lastIndexOf(".");
         String downloadFilename =  uploadFilename.substring(0, i) + "_CPUonHost_" + osData.getHostname() + ".gif";
         httpResponse.setContentType("application/force-download; name=\"" + downloadFilename + "\"");
         httpResponse.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
         httpResponse.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + downloadFilename + "\"");
      }
   }
}
