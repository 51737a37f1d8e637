/*
 * Draws the ten slowest measured URLs of the first cached result as a GIF bar chart, with one bar
 * per URL showing its average response time in seconds, longest first. The record indices of
 * qualifying records are collected, sorted by average time and cut to ten. The same indices label
 * the x axis and open each legend line in the right border, which also shows the time and the
 * record's info text. The response is sent inline or, with download=1, as an attachment.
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
import syteto.utils.PerformanceDataRecord;

/**
* Analyse load test result - Top Time-Consuming URLs (bar chart).
* The legend is drawn into the right border (parameter RB).
*
* module:        AnalyseLoadtestResultResponseTimePerUrlImageWeblet
*/
public class AnalyseLoadtestResultResponseTimePerUrlImageWeblet extends GenericBarChartDiagram implements HttpdWebletInterface {


    /**
     * Shows the URLs of the first result with the longest average response time, longest first.
     */
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties hpo) throws Exception {

        PerformanceData[] pda = getPerformanceDataFromCache(request);

        resize(request);
        ServerImage si = new ServerImage("ResponseTimePerUrl", getWidth(), getHeight(), ServerImageColor.prxLightgrey());
        si.drawImageBorder(ServerImageColor.black());

        drawTitle(si, "Top Time-Consuming URLs");
        drawInfo(si, pda[0].getTestParameterInfoText());

        ServerImageBarChart sibc = initBarChart(si);
        int serno = sibc.addSeries(getPerformanceDataKeysFromCache(request)[0]);
        int maxUrls = 10;
        sibc.setMaxXunit(maxUrls);

        // the measured urls, sorted by average response time, longest first
        PerformanceDataRecord[] prdra = pda[0].getPerformanceDataRecord();
        // urlIndex holds positions in prdra, not the records themselves; only its first urlCount
        // entries are filled.
        int[] urlIndex = new int[prdra.length];
        int urlCount = 0;
        for (int i = 0; i < prdra.length; i++) {
            if (prdra[i].getDataType() == PerformanceDataRecord.TYPE_PERFORMANCE_DATA && prdra[i].isValidPerformanceData() && prdra[i].getAverageTime() >= 0L) {
                urlIndex[urlCount++] = i;
            }
        }
        // Exchange sort, descending: any later entry with a longer time is swapped into slot i.
        // With times 300, 900, 500 at indices 0, 1, 2 the order becomes 1, 2, 0; equal times are
        // never swapped.
        for (int i = 0; i < urlCount; i++) {
            for (int j = i + 1; j < urlCount; j++) {
                if (prdra[urlIndex[j]].getAverageTime() > prdra[urlIndex[i]].getAverageTime()) {
                    int swap = urlIndex[i];
                    urlIndex[i] = urlIndex[j];
                    urlIndex[j] = swap;
                }
            }
        }
        // The cut comes after sorting, so the ten longest are kept; the x scale was already sized
        // to maxUrls above.
        if (urlCount > maxUrls) urlCount = maxUrls;

        int[] xScaleValues = new int[urlCount];
        for (int i = 0; i < urlCount; i++) {
            // Times are in milliseconds, so 1250 ms becomes a 1.25 s bar, labelled with its record
            // index, e.g. URL [7].
            sibc.addSeriesValue(serno, prdra[urlIndex[i]].getAverageTime() / 1000F, null, null, "URL [" + urlIndex[i] + "]");
            xScaleValues[i] = urlIndex[i];
        }

        drawYValueScale(si, "seconds");
        drawBottomBorder(si, ServerImageColor.black());
        sibc.drawBarChart();
        drawXValueScale(si, xScaleValues, 1, "", "URL");

        // With no qualifying record no bars are added, and the legend shows only this note.
        if (urlCount == 0) {
            drawLegendLine(si, 0, "[No Measured URLs]");
        }
        for (int i = 0; i < urlCount; i++) {
            PerformanceDataRecord pdr = prdra[urlIndex[i]];
            String text = "[" + urlIndex[i] + "] " + Lib.formatFloat(pdr.getAverageTime() / 1000F, 3) + " s  " + pdr.getInfoText();
            // Each line is cut to (getRB() - 30) / 6 characters and ends in '..'; for an RB of 330
            // that is 50 characters.
            drawLegendLine(si, i, Lib.truncateString(text, (getRB() - 30) / 6, ".."));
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
            String fileName = AnalyseLoadtestResultCache.getItem(getPerformanceDataKeysFromCache(request)[0]).getShortUploadFilename();
            int lastDot = fileName.lastIndexOf(".");
            if (lastDot >= 0) fileName = fileName.substring(0, lastDot);
            // E.g. run1.prxres gives run1_TopTimeConsumingUrls.gif; only the part after the last
            // dot is cut.
            fileName = fileName + "_TopTimeConsumingUrls.gif";
            response.setContentType("application/force-download; name=\"" + fileName + "\"");
            response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
            response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }

    } // end execute()


    /** Draws a text centred below bar index of the chart. */
    private void drawBarLabel(ServerImage si, ServerImageBarChart sibc, int index, String label) {
        si.setDefaultColor(ServerImageColor.black());
        int x = getLB() + (int)sibc.calcXscaleOffsetPix(index, 1);
        si.draw5x7Text(label, x - si.get5x7TextWidth(label) / 2 + 1, getTB() + getBH() + 7);
    }

    /** Draws line number line of the legend into the right border. */
    private void drawLegendLine(ServerImage si, int line, String text) {
        si.setDefaultColor(ServerImageColor.black());
        // Legend lines start at getTB() and are 12 pixels apart, 20 pixels right of getLB() +
        // getBW(), so line i of the ten URLs is at getTB() + 12 * i.
        si.draw6x8Text(text, getLB() + getBW() + 20, getTB() + line * 12);
    }


} // end class
