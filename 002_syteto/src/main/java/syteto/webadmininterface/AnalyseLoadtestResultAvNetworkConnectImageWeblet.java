/*
 * Draws a GIF line chart of the average network connect time of a cached load test result over its
 * run time, with the scales and drawing helpers of GenericTimeDiagram. Snapshots that have a value
 * become pairs of milliseconds since the test start and that value; their maximum sets the y
 * scale. Reference lines and real-time comments are drawn before the points, which are joined by
 * blue lines and marked with red stars when there are few. The image is sent inline or, with
 * download=1, as an attachment named after the uploaded file.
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
* Analyse load test result - Average Network Connect Time
*
* module:        AnalyseLoadtestResultAvNetworkConnectImageWeblet
*/
public class AnalyseLoadtestResultAvNetworkConnectImageWeblet extends GenericTimeDiagram implements HttpdWebletInterface {


    /**
     * Plots the average network connect time of the first result over the test time, one point per snapshot.
     */
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties hpo) throws Exception {

        // Only the first result in the cache is plotted.
        PerformanceData[] pda = getPerformanceDataFromCache(request);
        PerformanceDataSnapshot[] pdssa = pda[0].getSnapshots();

        // resize comes before the image is created, which takes its size from getWidth and
        // getHeight.
        resize(request);
        ServerImage si = new ServerImage("averageNetworkConnectTime", getWidth(), getHeight(), ServerImageColor.prxLightgrey());
        si.drawImageBorder(ServerImageColor.black());

        drawTitle(si, "Average Network Connect Time");
        drawInfo(si, pda[0].getTestParameterInfoText());
        // The x scale spans the test duration rounded to whole seconds plus one, e.g. 59600 ms
        // gives 60 + 1 = 61 seconds.
        drawXTimeScale(si, Math.round(pda[0].getTestDurationMillis() / 1000F) + 1);

        Vector realTimeMillis = new Vector();
        Vector realTimeValues = new Vector();
        for (int i = 0; i < pdssa.length; i++) {
            // snapshots without a value are left out
            if (pdssa[i].getAverageNetworkEstablishTime() >= 0L) {
                // x values are offsets from the test start, so a snapshot taken 10000 ms after the
                // start is plotted at 10 seconds.
                realTimeMillis.addElement(new Long(pdssa[i].getSnapshotDate().getTime() - pda[0].getStartDate()));
                realTimeValues.addElement(new Float(pdssa[i].getAverageNetworkEstablishTime()));
            }
        }
        // max starts at 0, so with no values the scale gets 0 and no max line is drawn.
        float max = 0F;
        for (int i = 0; i < realTimeValues.size(); i++) {
            float value = ((Float)realTimeValues.elementAt(i)).floatValue();
            if (value > max) { max = value; }
        }

        drawYValueScale(si, "milliseconds", max);

        // max-Linie
        if (max > 0F) {
            drawYinfoValue(si, max, 0, "max");
        }
        // avg-Linie: the network connect time of the whole test
        float avg = pda[0].getAverageNetworkEstablishTime();
        // The average line needs a positive value below 90% of the maximum, e.g. with max 200 ms
        // an average of 170 is drawn but 185 (at or above 180) is not.
        if (avg > 0 && avg < max * 0.9F) {
            drawYinfoValue(si, avg, 0, "av");
        }

        drawRealTimeComments(si, pda[0].getRealTimeComments());

        // -1 marks that there is no previous point, so no line is drawn to the first one.
        int lastImX = -1;
        int lastImY = -1;
        for (int j = 0; j < realTimeValues.size(); j++) {
            // The millisecond offset is turned into seconds before transformX, to match the x
            // scale in seconds.
            long ts = ((Long)realTimeMillis.elementAt(j)).longValue();
            float value = ((Float)realTimeValues.elementAt(j)).floatValue();
            // Zeichnen
            int imX = transformX((float)ts / 1000F);
            int imY = transformY(value);

            // Linie zum vorherigen Wert
            if (lastImX >= 0 && lastImY >= 0) {
                si.setDefaultColor(ServerImageColor.blue());
                si.drawLine(lastImX, lastImY, imX, imY);
            }

            // Stern-Zeichnen
            if (realTimeValues.size() <= 30) {
                // Star size follows the point count: up to 30 points get 9x9 stars, 31 to 80 get
                // 5x5, more than 80 get none.
                si.setDefaultColor(ServerImageColor.red());
                si.draw9x9Star(imX, imY);
            } else if (realTimeValues.size() <= 80) {
                si.setDefaultColor(ServerImageColor.red());
                si.draw5x5Star(imX, imY);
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
        // Only download=1 forces an attachment; any other value shows the image inline.
        int download = request.getParameterAsInt("download");
        boolean doDownload = (download == 1);
        if (! doDownload) {
            // Normale Bildanzeige im Browser
            response.setContentType("IMAGE/GIF");
        } else {
            // Forced Download
            String fileName = AnalyseLoadtestResultCache.getItem(getPerformanceDataKeysFromCache(request)[0]).getShortUploadFilename();
            // Only the last extension of the short upload name is dropped, e.g. run1.prxres
            // becomes run1_AverageNetworkConnectTime.gif; a name without a dot is kept whole.
            int lastDot = fileName.lastIndexOf(".");
            if (lastDot >= 0) fileName = fileName.substring(0, lastDot);
            fileName = fileName + "_AverageNetworkConnectTime.gif";
            response.setContentType("application/force-download; name=\"" + fileName + "\"");
            response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
            response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }

    } // end execute()


} // end class
