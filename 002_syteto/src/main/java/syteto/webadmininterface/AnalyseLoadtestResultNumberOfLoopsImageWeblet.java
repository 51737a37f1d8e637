/*
 * Renders a GIF time chart of completed loops per minute over one load test, using only the first
 * cached data set. For a single-node run it turns successive snapshot loop counters into rates
 * between snapshots. For a cluster run it builds one rate curve per member and merges them through
 * AggregateMap into one summed curve. Both paths fill parallel vectors of millisecond offsets and
 * rates that start at (0,0), and the y scale, the max and av marks, and the star polyline are all
 * derived from those vectors. Caching is disabled, and download=1 sends an attachment named after
 * the uploaded file.
 */
package syteto.webadmininterface;

import syteto.appserver.AggregateCourveList;
import syteto.appserver.AggregateItem;
import syteto.appserver.AggregateMap;
import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataSnapshot;

import java.util.Vector;

public class AnalyseLoadtestResultNumberOfLoopsImageWeblet extends GenericTimeDiagram implements HttpdWebletInterface {

   public AnalyseLoadtestResultNumberOfLoopsImageWeblet() {
   }

   public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {
      PerformanceData[] performanceData = getPerformanceDataFromCache(httpRequest);

      // Only element 0 is ever used; an empty array throws here.
      boolean isClusterDataCollection = performanceData[0].isClusterDataCollection();

      // Must run before the ServerImage is created, because getWidth and getHeight supply its
      // size.
      resize(httpRequest);

      ServerImage serverImage = new ServerImage("completedloops", getWidth(), getHeight(), ServerImageColor.prxLightgrey());
      serverImage.drawImageBorder(ServerImageColor.black());

      drawTitle(serverImage, "Completed Loops");
      drawInfo(serverImage, performanceData[0].getTestParameterInfoText());

      // x-Achse: Sekunden:
      drawXTimeScale(serverImage, Math.round(performanceData[0].getTestDurationMillis() / 1000.0f) + 1);

      // Parallel lists: the Long offset at index i in xVector belongs to the Float rate at index i
      // in yVector.
      Vector xVector = new Vector();
      Vector yVector = new Vector();

      // Start bei 0:
      xVector.addElement(new Long(0));
      yVector.addElement(new Float(0.0f));

      // und dann die einzelnen Punkte:
      if (isClusterDataCollection == false) {
         PerformanceDataSnapshot[] performanceDataSnapshot = performanceData[0].getSnapshots();
         // first and startLoops hold the offset and counter of the last accepted snapshot, and
         // each rate covers the span since then. For example, with 50 loops accepted at 10000 ms
         // and 110 at 40000 ms, the rate is (60/30000)*60000 = 120 per minute.
         long first = 0;
         long startLoops = 0;
         long refLoops;
         for (int j = 0; j < performanceDataSnapshot.length; j++) {
            // x-Achse: Abstand vom Start in Millisekunden:
            long offset = performanceDataSnapshot[j].getSnapshotDate().getTime() - performanceData[0].getStartDate();

            refLoops = performanceDataSnapshot[j].getPassedLoops();

            // 2 Punkte mit gleichem Offset machen keinen Sinn:
            if (offset == first) {
               continue;
            }
            // A negative counter is skipped without touching first and startLoops, so the next
            // rate spans the gap.
            if (refLoops < 0) {
               continue;
            }

            float elapsedMillis = (offset - first);
            float loops = ((refLoops - startLoops) / elapsedMillis) * 1000 * 60;

            // Also rejects snapshots before the last accepted one and any falling counter, which
            // gives a negative rate. Neither case advances the reference point.
            if (elapsedMillis > 0 && loops >= 0) {
               xVector.addElement(new Long(offset));
               yVector.addElement(new Float(loops));
               first = offset;
               startLoops = refLoops;
            }
         }
      } else {
         // Each member's offsets are measured from that member's own start date, not from the
         // overall start.
         PerformanceData[] member = performanceData[0].getClusterMemberPerformanceData();
         AggregateCourveList[] courveListArray = new AggregateCourveList[member.length];

         for (int i = 0; i < member.length; i++) {
            courveListArray[i] = new AggregateCourveList();

            PerformanceDataSnapshot[] performanceDataSnapshot = member[i].getSnapshots();
            long first = 0;
            long startLoops = 0;
            long refLoops;
            for (int j = 0; j < performanceDataSnapshot.length; j++) {
               // x-Achse: Abstand vom Start in Millisekunden:
               long offset = performanceDataSnapshot[j].getSnapshotDate().getTime() - member[i].getStartDate();

               refLoops = performanceDataSnapshot[j].getPassedLoops();

               // 2 Punkte mit gleichem Offset machen keinen Sinn:
               if (offset == first) {
                  continue;
               }
               if (refLoops < 0) {
                  continue;
               }

               float elapsedMillis = (offset - first);
               float loops = ((refLoops - startLoops) / elapsedMillis) * 1000 * 60;

               if (elapsedMillis > 0 && loops >= 0) {
                  courveListArray[i].addItem(new AggregateItem(offset, loops));
                  first = offset;
                  startLoops = refLoops;
               }
            }
         }

         // The merged time and value pairs are appended after the (0,0) start point.
         AggregateMap aggregate = new AggregateMap(courveListArray);
         AggregateItem[] sumCourve = aggregate.mergeCourves();

         for (int j = 0; j < sumCourve.length; j++) {
            xVector.addElement(new Long(sumCourve[j].getTime()));
            yVector.addElement(new Float(sumCourve[j].getValue()));
         }
      }

      // y-Achse:
      float max = 0.0f;
      // max stays 0 when every rate is 0, and then no max mark is drawn.
      for (int i = 0; i < yVector.size(); i++) {
         float value = ((Float)yVector.elementAt(i)).floatValue();
         if (value > max) {
            max = value;
         }
      }

      drawYValueScale(serverImage, "successful completed loops per minute", max);

      drawRealTimeComments(serverImage, performanceData[0].getRealTimeComments());

      // max. eintragen:
      if (max > 0) {
         drawYinfoValue(serverImage, max, 1, "max");
      }

      // av eintragen:
      float average = ((float)performanceData[0].getPassedLoops() / (float)performanceData[0].getTestDurationMillis()) * 1000 * 60;
      // av is marked only when positive and below 90% of max. With max 200, 150 is drawn and 190
      // is not. A zero duration gives an infinite or NaN average, which fails both tests.
      if (average > 0 && average < (max * 0.9f)) {
         drawYinfoValue(serverImage, average, 1, "av");
      }

      // -1 means there is no previous point yet, so the first point draws no line.
      int prevTransformedX = -1;
      int prevTransformedY = -1;

      for (int i = 0; i < yVector.size(); i++) {
         long offsetMillis = ((Long)xVector.elementAt(i)).longValue();
         float value = ((Float)yVector.elementAt(i)).floatValue();

         int transformedX = transformX(offsetMillis / 1000.0f);
         int transformedY = transformY(value);

         if (prevTransformedX >= 0 && prevTransformedY >= 0) {
            serverImage.setDefaultColor(ServerImageColor.blue());
            serverImage.drawLine(prevTransformedX, prevTransformedY, transformedX, transformedY);
         }
         // Star size depends on the point count: 30 or fewer get 9x9 stars, up to 80 get 5x5, and
         // more get none. The previous star is redrawn so it stays on top of the line just drawn
         // into it.
         if (yVector.size() <= 30) {
            serverImage.setDefaultColor(ServerImageColor.red());
            serverImage.draw9x9Star(transformedX, transformedY);

            if (prevTransformedX >= 0 && prevTransformedY >= 0) {
               serverImage.draw9x9Star(prevTransformedX, prevTransformedY);
            }
         } else if (yVector.size() <= 80) {
            serverImage.setDefaultColor(ServerImageColor.red());
            serverImage.draw5x5Star(transformedX, transformedY);

            if (prevTransformedX >= 0 && prevTransformedY >= 0) {
               serverImage.draw5x5Star(prevTransformedX, prevTransformedY);
            }
         }

         prevTransformedX = transformedX;
         prevTransformedY = transformedY;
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

         // The extension is cut at the last dot, so "run.xml" becomes "run_CompletedLoops.gif". A
         // name without a dot makes substring throw.
         String uploadFilename = AnalyseLoadtestResultCache.getItem(getPerformanceDataKeysFromCache(httpRequest)[0]).getShortUploadFilename();
         int i = uploadFilename.lastIndexOf(".");
         String downloadFilename = uploadFilename.substring(0, i) + "_CompletedLoops.gif";
         httpResponse.setContentType("application/force-download; name=\"" + downloadFilename + "\"");
         httpResponse.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
         httpResponse.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + downloadFilename + "\"");
      }
   }
}
