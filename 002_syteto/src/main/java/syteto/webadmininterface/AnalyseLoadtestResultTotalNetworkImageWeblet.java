/*
 * Renders a GIF line chart of network throughput in megabits per second over the test's duration,
 * from the snapshots of the first PerformanceData entry. A series of time and throughput pairs is
 * built first, starting with a zero point at time 0. Normal data takes its values from the growth
 * of the cumulative byte total between snapshots; cluster data collection takes each snapshot's
 * own throughput value. The series maximum sets the Y scale and a max line, and the overall
 * average adds a second line when it stands clear of the max. The points are then joined by blue
 * lines and marked with red stars sized by series length.
 */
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
* Analyse load test result - Network Throughput
*
* module:        AnalyseLoadtestResultTotalNetworkImageWeblet
*/
public class AnalyseLoadtestResultTotalNetworkImageWeblet extends GenericTimeDiagram implements HttpdWebletInterface {


    public void execute(HttpRequest request, HttpResponse response, HttpdProperties hpo) throws Exception {

        PerformanceData[] pda = getPerformanceDataFromCache(request);
        PerformanceDataSnapshot[] pdssa = pda[0].getSnapshots();
        boolean cdc = pda[0].isClusterDataCollection();

        resize(request);
        ServerImage si = new ServerImage("averageSessionTime", getWidth(), getHeight(), ServerImageColor.prxLightgrey());
        si.drawImageBorder(ServerImageColor.black());

        drawTitle(si, "Total Network Throughput");
        drawInfo(si, pda[0].getTestParameterInfoText());
        drawXTimeScale(si, Math.round(pda[0].getTestDurationMillis() / 1000F) + 1);

        Vector realTimeMillis = new Vector();
        Vector realTimeMbits = new Vector();
        // The seeded zero point starts the curve at the origin and keeps the two vectors the same
        // length, index for index.
        realTimeMillis.addElement(new Long(0L));
        realTimeMbits.addElement(new Float(0F));
        if (! cdc) {
            // Traffic
            long lastTs = 0L;
            long lastTotalSize = 0L;
            for (int i = 0; i < pdssa.length; i++) {
                long ts = pdssa[i].getSnapshotDate().getTime();
                ts -= pda[0].getStartDate();
                long totalSize = pdssa[i].getTotalSizeSum();
                // Snapshots sharing the previous timestamp are skipped, which keeps the divisor
                // below non-zero. A negative byte total is skipped as well and does not move the
                // baseline.
                if (ts != lastTs && totalSize >= 0) {
                    // bytes per millisecond    >>     mbit per second
                    float throughput = ((float)(totalSize - lastTotalSize) / (ts - lastTs)) * 8F / 1000F;
                    realTimeMillis.addElement(new Long(ts));
                    realTimeMbits.addElement(new Float(throughput));
                    lastTs = ts;
                    lastTotalSize = totalSize;
                }
            }
        } else {
            // Sum traffic
            long lastTs = 0L;
            for (int i = 0; i < pdssa.length; i++) {
                long ts = pdssa[i].getSnapshotDate().getTime();
                ts -= pda[0].getStartDate();
                if (ts != lastTs) {
                    // The snapshot's throughput value is scaled by the same factor of 8/1000. Only
                    // the timestamp check filters snapshots here.
                    float throughput = pdssa[i].getNetworkThroughput() * 8F / 1000F;
                    realTimeMillis.addElement(new Long(ts));
                    realTimeMbits.addElement(new Float(throughput));
                    lastTs = ts;
                }
            }
        }
        // max stays 0 when every value is 0 or negative, and then no max line is drawn.
        float max = 0F;
        for (int i = 0; i < realTimeMbits.size(); i++) {
            float mbits = ((Float)realTimeMbits.elementAt(i)).floatValue();
            if (mbits > max) { max = mbits; }
        }

        drawYValueScale(si, "mbit per second", max);

        // max-Linie
        if (max > 0F) {
            drawYinfoValue(si, max, 1, "ma");
        }
        // avg-Linie
        float avg = pda[0].getTotalNetworkThroughput() * 8F / 1000F;
        // The average line is drawn only when it is positive and below 90 percent of the max. With
        // a 10 Mbit/s max, an average of 8.95 is shown but 9.5 is not.
        if (avg > 0 && avg < max * 0.9F) {
            drawYinfoValue(si, avg, 1, "av");
        }

        drawRealTimeComments(si, pda[0].getRealTimeComments());

        int lastImX = -1;
        int lastImY = -1;
        for (int j = 0; j < realTimeMbits.size(); j++) {
            // Zeit & Sekunden
            long ts = ((Long)realTimeMillis.elementAt(j)).longValue();
            // mbits per second
            float throughput = ((Float)realTimeMbits.elementAt(j)).floatValue();
            // Zeichnen
            int imX = transformX((float)ts / 1000F);
            int imY = transformY(throughput);

            // Linie zum vorherigen Wert
            if (lastImX >= 0 && lastImY >= 0) {
                si.setDefaultColor(ServerImageColor.blue());
                si.drawLine(lastImX, lastImY, imX, imY);
            }

            // Stern-Zeichnen
            if (realTimeMbits.size() <= 30) {
                si.setDefaultColor(ServerImageColor.red());
                si.draw9x9Star(imX, imY);
                if (lastImX >= 0 && lastImY >= 0) {
                    si.draw9x9Star(lastImX, lastImY);
                }
            } else if (realTimeMbits.size() <= 80) {
                si.setDefaultColor(ServerImageColor.red());
                si.draw5x5Star(imX, imY);
                if (lastImX >= 0 && lastImY >= 0) {
                    si.draw5x5Star(lastImX, lastImY);
                }
            }

            // Zwischenspeichern
            lastImX = imX;
            lastImY = imY;
        }

        response.setContent(si.getImageBytes());
        // Expired Seiten nicht cachen!
        response.setAdditionalHeaderField("Expires", "0");
        response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
        response.setAdditionalHeaderField("Pragma", "no-cache");
        int download = request.getParameterAsInt("download");
        boolean doDownload = (download == 1);
        if (! doDownload) {
            // Normale Bildanzeige im Browser
            response.setContentType("IMAGE/GIF");
        } else {
            // Forced Download
            response.setContent(si.getImageBytes());
            // The download name is the uploaded file's short name with its last extension
            // replaced.
            String fileName = AnalyseLoadtestResultCache.getItem(getPerformanceDataKeysFromCache(request)[0]).getShortUploadFilename();
            int lastDot = fileName.lastIndexOf(".");
            fileName = fileName.substring(0, lastDot) + "_NetworkThroughput.gif";
            response.setContentType("application/force-download; name=\"" + fileName + "\"");
            response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
            response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }

    } // end execute()


} // end class
