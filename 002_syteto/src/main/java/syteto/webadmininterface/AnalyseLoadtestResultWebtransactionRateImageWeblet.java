package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataSnapshot;

import java.util.Vector;

/**
 * The {@link AnalyseLoadtestResultWebtransactionRateImageWeblet} weblet draws a diagram of web transactions/seconds over time as a gif
 * file. All gif-requests are responsed from this route.
 */
public class AnalyseLoadtestResultWebtransactionRateImageWeblet extends GenericTimeDiagram implements HttpdWebletInterface {
  // methods


  public void execute(HttpRequest myRequest, HttpResponse myResponse, HttpdProperties myServerProps) throws Exception {
    // get current stats object

    PerformanceData[] myPDarray = getPerformanceDataFromCache(myRequest);

    // taken datapoints from first element

    PerformanceDataSnapshot[] mySnapshotArray = myPDarray[0].getSnapshots();

    // Cluster data takes the rate from each snapshot. Otherwise the rate is computed from the
    // difference in total passed between snapshots.
    boolean bClusterData = myPDarray[0].isClusterDataCollection();

    // determine image width/height (use parameter to be more flexibel for statistics table)

    resize(myRequest);

    // create new image

    ServerImage myImg = new ServerImage("averageSessionTime", getWidth(), getHeight(), ServerImageColor.prxLightgrey());

    // draw border

    myImg.drawImageBorder(ServerImageColor.black());

    // draw title

    drawTitle(myImg, "Web Transaction Rate");

    // draw general test info text

    drawInfo(myImg, myPDarray[0].getTestParameterInfoText());

    // draw X axe time scale

    int xMaxSeconds = Math.round(myPDarray[0].getTestDurationMillis() / 1000.0F) + 1;
    // The extra second keeps the last sample inside the axis. For example, 59 600 ms becomes 60 +
    // 1 = 61 s.
    drawXTimeScale(myImg, xMaxSeconds);

    // create x,y datapoint vectors

    Vector vX = new Vector();
    Vector vY = new Vector();

    // add null point because we start with zero

    vX.addElement(new Long(0));
    // The origin point makes the curve start at (0, 0) and keeps the maximum at 0 or above.
    vY.addElement(new Float(0));

    // for non-cluster data: calculate rate from total passed

    if (!bClusterData) {
      // add performance snapshots

      long oldSnapshotMillis = 0;
      // Starting at 0 means the first rate covers everything passed since the test start.
      long oldTotalPassed = 0;

      for (int i = 0; i < mySnapshotArray.length; i++) {
        long totalPassedMillisSinceStart = mySnapshotArray[i].getSnapshotDate().getTime() - myPDarray[0].getStartDate();

        long totalPassed = mySnapshotArray[i].getTotalPassed();

        // Webtransaction rate have meaning only if time changed and total passed is valid

        boolean bWebRateValid = (totalPassedMillisSinceStart != oldSnapshotMillis) && (totalPassed >= 0);

        // Snapshots with an unchanged time (which would divide by zero) or a negative total are
        // skipped. The old values are kept, so the next valid snapshot spans the gap. A snapshot
        // taken exactly at the start also matches 0 and is skipped.
        if (bWebRateValid) {
          // diff since last value

          long diffPassed = totalPassed - oldTotalPassed;

          // diff in milliseconds since last entry

          long diffMillis = totalPassedMillisSinceStart - oldSnapshotMillis;

          float diffTime = diffMillis / (float) 1000;

          // Example: 900 passed at 20 000 ms, then 1500 at 30 000 ms, gives 600 / 10 s = 60 per
          // second.
          float webtransRate = (float) diffPassed / diffTime;

          // add datapoints and remember old values

          vX.addElement(new Long(totalPassedMillisSinceStart));
          vY.addElement(new Float(webtransRate));

          oldTotalPassed = totalPassed;
          oldSnapshotMillis = totalPassedMillisSinceStart;
        }
      }
    }

    // for cluster data: take rate from snapshots

    else {
      // add performance snapshots

      long oldSnapshotMillis = 0;

      for (int i = 0; i < mySnapshotArray.length; i++) {
        long totalPassedMillisSinceStart = mySnapshotArray[i].getSnapshotDate().getTime() - myPDarray[0].getStartDate();

        // Webtransaction rate have meaning only if time changed

        boolean bWebRateValid = (totalPassedMillisSinceStart != oldSnapshotMillis);

        // The same-time rule avoids duplicate x values, including a second point at 0.
        if (bWebRateValid) {
          float webtransRate = mySnapshotArray[i].getWebTransactionRate();

          // add datapoints and remember old values

          vX.addElement(new Long(totalPassedMillisSinceStart));
          vY.addElement(new Float(webtransRate));

          oldSnapshotMillis = totalPassedMillisSinceStart;
        }
      }
    }

    // draw scale for Y axe: successful url calls per second

    float maxWebtransRate = 0;

    {
      // get max element

      for (int i = 0; i < vY.size(); i++) {
        // The origin value is part of this scan, so an all-negative or empty series leaves the
        // maximum at 0.
        float webtransactionRate = ((Float) vY.elementAt(i)).floatValue();

        if (webtransactionRate > maxWebtransRate) maxWebtransRate = webtransactionRate;
      }

      // draw scale with maximum

      drawYValueScale(myImg, "successful completed url calls per second", maxWebtransRate);

      // draw commentar and data points for performance warnings

      drawRealTimeComments(myImg, myPDarray[0].getRealTimeComments());
    }

    // draw info for maximum webtransaction rate

    if (maxWebtransRate > 0)
      drawYinfoValue(myImg, maxWebtransRate, 1, "max");

    // draw info for average webtransaction rate

    float calculatedAVWebTransactionRate = myPDarray[0].getWebTransactionRate();


    // The average label is drawn only when it is positive and below 90% of the maximum, so it
    // never lands near the max label.
    if ((calculatedAVWebTransactionRate > 0) && (calculatedAVWebTransactionRate < maxWebtransRate * 0.9f))
      drawYinfoValue(myImg, calculatedAVWebTransactionRate, 1, "av");

    {
      // draw datapoints

      int xImgOld = -1;
      // A value of -1 means there is no previous point yet, so the first point draws no line.
      int yImgOld = -1;

      for (int i = 0; i < vX.size(); i++) {
        long elapsedMillis = ((Long) vX.elementAt(i)).longValue();

        float rate = ((Float) vY.elementAt(i)).floatValue();

        // transform values to x,y image values

        int xImg = transformX(elapsedMillis / 1000.0F);
        int yImg = transformY(rate);

        // draw connect line from last point to new point

        if ((xImgOld >= 0) && (yImgOld >= 0)) {
          myImg.setDefaultColor(ServerImageColor.blue());
          myImg.drawLine(xImgOld, yImgOld, xImg, yImg);
        }

        // draw stars for each datapoint is not too many

        if (vY.size() <= 30) {
          // Star size depends on the number of points: 9x9 up to 30, 5x5 up to 80, and none above
          // that. The previous star is redrawn so the new line does not cover it.
          myImg.setDefaultColor(ServerImageColor.red());
          myImg.draw9x9Star(xImg, yImg);

          if ((xImgOld >= 0) && (yImgOld >= 0))
            myImg.draw9x9Star(xImgOld, yImgOld);
        } else if (vY.size() <= 80) {
          myImg.setDefaultColor(ServerImageColor.red());
          myImg.draw5x5Star(xImg, yImg);

          if ((xImgOld >= 0) && (yImgOld >= 0))
            myImg.draw5x5Star(xImgOld, yImgOld);
        }

        // last point

        xImgOld = xImg;
        yImgOld = yImg;
      }
    }


    // this is the gif codec which generates the gif-file of the image

    myResponse.setContent(myImg.getImageBytes());

    // never cache

    myResponse.setAdditionalHeaderField("Expires", "0");
    myResponse.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
    myResponse.setAdditionalHeaderField("Pragma", "no-cache");

    boolean isDownloadRequest = (myRequest.getParameterAsInt("download") == 1);

    if (!isDownloadRequest) {
      myResponse.setContentType("IMAGE/GIF");
    } else {
      // The same bytes as above are set again.
      myResponse.setContent(myImg.getImageBytes());

      // calc test file name to which we add a type tag

      String sKey = getPerformanceDataKeysFromCache(myRequest)[0];

      // The download name is built from the upload file name of the first cached key only.
      String sDataFileName = AnalyseLoadtestResultCache.getItem(sKey).getShortUploadFilename();

      // remove old extension

      int pos = sDataFileName.lastIndexOf(".");

      // A name without a dot is kept whole. For example, "run1.dat" becomes
      // "run1_WebTransactionRate.gif".
      if (pos >= 0)
        sDataFileName = sDataFileName.substring(0, pos);

      // add new extension

      String sDownloadName = sDataFileName + "_WebTransactionRate" + ".gif";

      String sDownloadType = "application/force-download; name=\"" + sDownloadName + "\"";

      myResponse.setContentType(sDownloadType);
      myResponse.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
      myResponse.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + sDownloadName + "\"");
    }
  }
}
