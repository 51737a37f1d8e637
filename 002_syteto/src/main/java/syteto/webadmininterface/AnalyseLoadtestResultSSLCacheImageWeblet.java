/*
 * Draws the SSL cache efficiency of the first cached result as a GIF bar chart: bar 0 for newly
 * created and bar 1 for re-used SSL sessions, each labelled below, with both counts and the
 * efficiency written as a legend into the right border. The values are added to the chart before
 * it is drawn, and the labels are placed at the same bar indices afterwards. The response is sent
 * inline or, with download=1, as an attachment.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageBarChart;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;

/**
* Analyse load test result - SSL Cache Efficiency (bar chart).
* The legend is drawn into the right border (parameter RB).
*
* module:        AnalyseLoadtestResultSSLCacheImageWeblet
*/
public class AnalyseLoadtestResultSSLCacheImageWeblet extends GenericBarChartDiagram implements HttpdWebletInterface {


    /**
     * Compares the newly created with the re-used SSL sessions of the first result.
     */
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties hpo) throws Exception {

        PerformanceData[] pda = getPerformanceDataFromCache(request);

        resize(request);
        ServerImage si = new ServerImage("SSLCache", getWidth(), getHeight(), ServerImageColor.prxLightgrey());
        si.drawImageBorder(ServerImageColor.black());

        drawTitle(si, "SSL Cache Efficiency");
        drawInfo(si, pda[0].getTestParameterInfoText());

        ServerImageBarChart sibc = initBarChart(si);
        // The series is named by the result's cache key; four x units are reserved, while only two
        // values are added.
        int serno = sibc.addSeries(getPerformanceDataKeysFromCache(request)[0]);
        sibc.setMaxXunit(4);

        int createCount = pda[0].getSSLSessionCreateCount();
        int reuseCount = pda[0].getSSLSessionReuseCount();
        sibc.addSeriesValue(serno, createCount, null, null, "New SSL Sessions");
        sibc.addSeriesValue(serno, reuseCount, null, null, "Re-used SSL Sessions");

        drawYValueScale(si, "SSL sessions");
        drawBottomBorder(si, ServerImageColor.black());
        sibc.drawBarChart();
        drawBarLabel(si, sibc, 0, "new");
        drawBarLabel(si, sibc, 1, "re-used");

        // -1 means the efficiency cannot be determined
        float efficiency = pda[0].getSSLCacheEfficiency();
        drawLegendLine(si, 0, "New SSL Sessions:      " + Lib.formatLong(createCount));
        drawLegendLine(si, 1, "Re-used SSL Sessions:  " + Lib.formatLong(reuseCount));
        drawLegendLine(si, 3, "SSL Cache Efficiency: " + (efficiency < 0F ? "---" : Lib.formatFloat(efficiency)) + " %");

        response.setContent(si.getImageBytes());
        // Expired Seiten nicht cachen!
        response.setAdditionalHeaderField("Expires", "0");
        response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
        response.setAdditionalHeaderField("Pragma", "no-cache");
        int download = request.getParameterAsInt("download");
        // Only download=1 forces the attachment; any other value shows the GIF inline.
        boolean doDownload = (download == 1);
        if (! doDownload) {
            // Normale Bildanzeige im Browser
            response.setContentType("IMAGE/GIF");
        } else {
            // Forced Download
            String fileName = AnalyseLoadtestResultCache.getItem(getPerformanceDataKeysFromCache(request)[0]).getShortUploadFilename();
            int lastDot = fileName.lastIndexOf(".");
            if (lastDot >= 0) fileName = fileName.substring(0, lastDot);
            // E.g. run1.prxres gives run1_SSLCacheEfficiency.gif; without a dot the whole name is
            // kept.
            fileName = fileName + "_SSLCacheEfficiency.gif";
            response.setContentType("application/force-download; name=\"" + fileName + "\"");
            response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
            response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }

    } // end execute()


    /** Draws a text centred below bar index of the chart. */
    private void drawBarLabel(ServerImage si, ServerImageBarChart sibc, int index, String label) {
        si.setDefaultColor(ServerImageColor.black());
        // The label is centred on the bar: half the 5x7 text width is subtracted and 1 pixel
        // added, and the y position is 7 pixels below getTB() + getBH().
        int x = getLB() + (int)sibc.calcXscaleOffsetPix(index, 1);
        si.draw5x7Text(label, x - si.get5x7TextWidth(label) / 2 + 1, getTB() + getBH() + 7);
    }

    /** Draws line number line of the legend into the right border. */
    private void drawLegendLine(ServerImage si, int line, String text) {
        si.setDefaultColor(ServerImageColor.black());
        si.draw6x8Text(text, getLB() + getBW() + 20, getTB() + line * 12);
    }


} // end class
