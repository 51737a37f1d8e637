/*
 * Draws the keep-alive efficiency of the first cached result as a GIF bar chart: one bar for newly
 * opened and one for re-used network connections, each labelled below, with both counts and the
 * recycling rate written as a legend into the right border. The chart object is set up and filled
 * first, then the scale and border are drawn, then the bars, and the bar labels last. The response
 * is sent inline or, with download=1, as an attachment named after the upload.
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
* Analyse load test result - HTTP Keep-Alive Efficiency (bar chart).
* The legend is drawn into the right border (parameter RB).
*
* module:        AnalyseLoadtestResultRecycledConnectionsImageWeblet
*/
public class AnalyseLoadtestResultRecycledConnectionsImageWeblet extends GenericBarChartDiagram implements HttpdWebletInterface {


    /**
     * Compares the newly opened with the re-used (kept alive) network connections of the first result.
     */
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties hpo) throws Exception {

        PerformanceData[] pda = getPerformanceDataFromCache(request);

        resize(request);
        ServerImage si = new ServerImage("RecycledConnections", getWidth(), getHeight(), ServerImageColor.prxLightgrey());
        si.drawImageBorder(ServerImageColor.black());

        drawTitle(si, "HTTP Keep-Alive Efficiency");
        drawInfo(si, pda[0].getTestParameterInfoText());

        ServerImageBarChart sibc = initBarChart(si);
        // The series is named by the result's cache key; its values are added in order, so bar 0
        // holds the new and bar 1 the re-used connections, matching the indices given to
        // drawBarLabel.
        int serno = sibc.addSeries(getPerformanceDataKeysFromCache(request)[0]);
        sibc.setMaxXunit(4);

        int newCount = pda[0].getNewOpenNetworkConnectionCount();
        int reusedCount = pda[0].getRecycledNetworkConnectionCount();
        sibc.addSeriesValue(serno, newCount, null, null, "New Connections");
        sibc.addSeriesValue(serno, reusedCount, null, null, "Re-used Connections");

        drawYValueScale(si, "connections");
        drawBottomBorder(si, ServerImageColor.black());
        sibc.drawBarChart();
        drawBarLabel(si, sibc, 0, "new");
        drawBarLabel(si, sibc, 1, "re-used");

        drawLegendLine(si, 0, "New Connections:      " + Lib.formatLong(newCount));
        drawLegendLine(si, 1, "Re-used Connections:  " + Lib.formatLong(reusedCount));
        drawLegendLine(si, 3, "Keep-Alive Efficiency: " + Lib.formatFloat(pda[0].getRecycledNetworkConnectionRate()) + " %");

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
            String fileName = AnalyseLoadtestResultCache.getItem(getPerformanceDataKeysFromCache(request)[0]).getShortUploadFilename();
            int lastDot = fileName.lastIndexOf(".");
            if (lastDot >= 0) fileName = fileName.substring(0, lastDot);
            // E.g. run1.prxres gives run1_KeepAliveEfficiency.gif; only the part after the last
            // dot is cut.
            fileName = fileName + "_KeepAliveEfficiency.gif";
            response.setContentType("application/force-download; name=\"" + fileName + "\"");
            response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
            response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }

    } // end execute()


    /** Draws a text centred below bar index of the chart. */
    private void drawBarLabel(ServerImage si, ServerImageBarChart sibc, int index, String label) {
        si.setDefaultColor(ServerImageColor.black());
        // The label is centred on the bar's x position: half its 5x7 text width is subtracted,
        // then 1 pixel is added; it sits 7 pixels below getTB() + getBH().
        int x = getLB() + (int)sibc.calcXscaleOffsetPix(index, 1);
        si.draw5x7Text(label, x - si.get5x7TextWidth(label) / 2 + 1, getTB() + getBH() + 7);
    }

    /** Draws line number line of the legend into the right border. */
    private void drawLegendLine(ServerImage si, int line, String text) {
        si.setDefaultColor(ServerImageColor.black());
        si.draw6x8Text(text, getLB() + getBW() + 20, getTB() + line * 12);
    }


} // end class
