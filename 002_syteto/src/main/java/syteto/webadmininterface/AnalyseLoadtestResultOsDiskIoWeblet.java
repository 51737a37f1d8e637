/*
 * Renders a GIF time chart of disk I/O operations per second for one host, chosen by osDataIndex
 * from the first cached data set. The y scale ends at the host's maximum disk I/O but never below
 * 10. The average and maximum are marked only when they are far enough apart to be readable.
 * Samples are plotted at most once per second, as a line with stars, and the response handling
 * matches the other chart weblets.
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

public class AnalyseLoadtestResultOsDiskIoWeblet extends GenericTimeDiagram implements HttpdWebletInterface {

   public AnalyseLoadtestResultOsDiskIoWeblet() {
   }

   public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {
      PerformanceData[] performanceData = getPerformanceDataFromCache(httpRequest);
      // Used directly as an array index into getOsDataCollections(); an out-of-range value throws.
      int osDataIndex = httpRequest.getParameterAsInt("osDataIndex");

      OsDataCollection osData = performanceData[0].getOsDataCollections()[osDataIndex];
      OsDataSnapshot[] osDataSnapshot = osData.getOsDataSnapshots();

      resize(httpRequest);

      ServerImage serverImage = new ServerImage("DiskIo", getWidth(), getHeight(), ServerImageColor.prxLightgrey());
      serverImage.drawImageBorder(ServerImageColor.black());

      drawTitle(serverImage, "Disk I/O on Host \"" + osData.getHostname() + "\"");
      drawInfo(serverImage, performanceData[0].getTestParameterInfoText());

      // x-Achse: Sekunden:
      drawXTimeScale(serverImage, Math.round(performanceData[0].getTestDurationMillis() / 1000.0f) + 1);

      // y-Achse:
      int max = osData.getMaxDiskIo();
      float av = osData.getAverageDiskIo();
      long scaleMax = max;

      // 0 und 1 sinnvoll anzeigen:
      if (scaleMax < 10) {
         scaleMax = 10;
      }

      // A maximum of 3 still gets a scale up to 10, so small values remain readable.
      drawYValueScale(serverImage, "Number of disk I/O per second", scaleMax);

      // av eintragen:
      if (av / (float)max >= 0.05f && av > 0.5f) {
         // av needs at least 5% of max and a value above 0.5. With max 200, an average of 8 (4%)
         // is not marked. With max 0 the ratio is NaN or infinite; NaN fails, but a positive
         // average over 0 passes.
         drawYinfoValue(serverImage, av, 1, "av");
      }

      // max. eintragen:
      if (av / (float)max <= 0.9f && max > 1) {
         // max is marked only when av is at most 90% of it and max exceeds 1. With max 40 and av
         // 38 (95%), only the average is shown.
         drawYinfoValue(serverImage, max, "max");
      }

      int prevTransformedX = -1;
      int prevTransformedY = -1;
      long prevSecond = -1;

      for (int i = 0; i < osDataSnapshot.length; i++) {
         // Seconds since the test start, clamped to 0 for snapshots taken before the start.
         long second = (osDataSnapshot[i].getSnapshotDate().getTime() - performanceData[0].getStartDate()) / 1000;

         if (second < 0) {
            second = 0;
         }

         // Only the first snapshot in each whole second is plotted, compared only against the
         // previously plotted second.
         if (second != prevSecond) {
            long disk = osDataSnapshot[i].getDiskIo();

            int transformedX = transformX(second);
            int transformedY = transformY(disk);

            if (prevTransformedX >= 0 && prevTransformedY >= 0) {
               serverImage.setDefaultColor(ServerImageColor.blue());
               serverImage.drawLine(prevTransformedX, prevTransformedY, transformedX, transformedY);
            }

            // The thresholds use the total snapshot count, including dropped same-second
            // snapshots.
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

         // The name is cut at the last dot in the upload filename and extended with the host, so
         // "run.xml" on "db1" gives "run_DiskIOonHost_db1.gif". A name without a dot makes
         // substring throw.
         String uploadFilename = AnalyseLoadtestResultCache.getItem(getPerformanceDataKeysFromCache(httpRequest)[0]).getShortUploadFilename();
         int i = uploadFilename.lastIndexOf(".");
         String downloadFilename =  uploadFilename.substring(0, i) + "_DiskIOonHost_" + osData.getHostname() + ".gif";
         httpResponse.setContentType("application/force-download; name=\"" + downloadFilename + "\"");
         httpResponse.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
         httpResponse.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + downloadFilename + "\"");
      }
   }
}
