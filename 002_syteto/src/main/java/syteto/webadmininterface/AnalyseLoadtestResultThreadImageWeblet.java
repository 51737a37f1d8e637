/*
 * Renders a GIF line chart of active threads over the test's duration, from the snapshots of the
 * first PerformanceData entry. The X axis covers the test duration in seconds plus one. The Y axis
 * runs to the configured parallel user count, but to at least 10, and a labeled line marks the
 * highest thread count seen. Snapshots are reduced to one point per elapsed second, joined by blue
 * lines and marked with red stars whose size depends on the snapshot count.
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

/**
* Analyse load test result - Concurrent Users
*
* module:        AnalyseLoadtestResultThreadImageWeblet
*/
public class AnalyseLoadtestResultThreadImageWeblet extends GenericTimeDiagram implements HttpdWebletInterface {


    public void execute(HttpRequest request, HttpResponse response, HttpdProperties hpo) throws Exception {

        PerformanceData[] pda = getPerformanceDataFromCache(request);
        PerformanceDataSnapshot[] pdssa = pda[0].getSnapshots();

        resize(request);
        ServerImage si = new ServerImage("ConcurrentUsers", getWidth(), getHeight(), ServerImageColor.prxLightgrey());
        si.drawImageBorder(ServerImageColor.black());

        drawTitle(si, "Concurrent Users");
        drawInfo(si, pda[0].getTestParameterInfoText());
        drawXTimeScale(si, Math.round(pda[0].getTestDurationMillis() / 1000F) + 1);

        int XMAX = pda[0].getParallelUsers();
        // The floor of 10 means a 3-user test still gets a 0 to 10 axis.
        if (XMAX < 10) XMAX = 10;
        drawYValueScale(si, "number of concurrent users (threads)", XMAX);

        drawRealTimeComments(si, pda[0].getRealTimeComments());

        // max-Linie
        long max = 0L;
        for (int i = 0; i < pdssa.length; i++) {
            long x = pdssa[i].getActiveThreadCount();
            if (x > max) max = x;
        }
        // The max line is skipped when no snapshot shows an active thread.
        if (max > 0L) {
            drawYinfoValue(si, max, "max");
        }

        int lastImX = -1;
        int lastImY = -1;
        long lastSeconds = -1L;
        for (int j = 0; j < pdssa.length; j++) {
            // Zeit & Sekunden
            long ts = pdssa[j].getSnapshotDate().getTime();
            ts -= pda[0].getStartDate();
            // Elapsed time is cut to whole seconds, e.g. 2500 ms after start gives second 2, so a
            // later snapshot in the same second as the last drawn point is skipped.
            long sec = ts / 1000L;

            // Aktive Threads
            long value = pdssa[j].getActiveThreadCount();
            if (sec != lastSeconds) {
                // Zeichnen
                int imX = transformX(sec);
                int imY = transformY(value);

                // Linie zum vorherigen Wert (nur im Sekundentakt einzeichnen)
                if (lastImX >= 0 && lastImY >= 0) {
                    si.setDefaultColor(ServerImageColor.blue());
                    si.drawLine(lastImX, lastImY, imX, imY);
                }

                // Stern-Zeichnen
                if (pdssa.length <= 30) {
                    si.setDefaultColor(ServerImageColor.red());
                    si.draw9x9Star(imX, imY);
                    if (lastImX >= 0 && lastImY >= 0) {
                        si.draw9x9Star(lastImX, lastImY);
                    }
                } else if (pdssa.length <= 80) {
                    si.setDefaultColor(ServerImageColor.red());
                    si.draw5x5Star(imX, imY);
                    if (lastImX >= 0 && lastImY >= 0) {
                      si.draw5x5Star(lastImX, lastImY);
                    }
                }

                // Zwischenspeichern
                lastImX = imX;
                lastImY = imY;
                lastSeconds = sec;
            }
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
            fileName = fileName.substring(0, lastDot) + "_ConcurrentUsers.gif";
            response.setContentType("application/force-download; name=\"" + fileName + "\"");
            response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
            response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }

    } // end execute()


} // end class
