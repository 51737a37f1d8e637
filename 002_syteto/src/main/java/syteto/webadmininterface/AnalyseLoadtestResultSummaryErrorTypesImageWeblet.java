/*
 * Renders a GIF pie chart of client error counts summed over every cached PerformanceData entry. A
 * ClientErrorSummaryStatistic collects all entries first, then six error categories are added as
 * slices in fixed order and the chart is drawn. A legend lists each piece with its color, and the
 * image is sent uncached, inline or as a download named ErrorTypeSummary.gif.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.appserver.ServerImagePieChartItem;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.PerformanceData;

/**
* Analyse load test result - Error Types
*
* module:        AnalyseLoadtestResultSummaryErrorTypesImageWeblet
*/
public class AnalyseLoadtestResultSummaryErrorTypesImageWeblet extends GenericPieChartDiagram implements HttpdWebletInterface {



    public void execute(HttpRequest request, HttpResponse response, HttpdProperties hpo) throws Exception {

        PerformanceData[] pda = getPerformanceDataFromCache(request);
        resize(request);
        ServerImage si = new ServerImage("TopErrorTypes", getWidth(), getHeight(), ServerImageColor.prxLightgrey());

        si.drawImageBorder(ServerImageColor.black());

        drawTitle(si, "Error Type Summary");

        initPieChart(si, ServerImageColor.black());

        // Werte zusammenziehen
        ClientErrorSummaryStatistic cess = new ClientErrorSummaryStatistic();
        // Every entry feeds one summary, so the slices show totals across all cached data rather
        // than the first entry alone.
        for (int a = 0; a < pda.length; a++) {
            cess.addPerformanceData(pda[a]);
        }
        addPieChartValue(cess.getClientIpOverloadErrorCount(), "Client IP Stack Overloaded (Test Execution Error)");
        addPieChartValue(cess.getIpFailureErrorCount(), "TCP/IP Failures");
        addPieChartValue(cess.getTimeoutErrorCount(), "Response Timouts");
        addPieChartValue(cess.getHttpFailureErrorCount(), "HTTP Protocol Failures");
        addPieChartValue(cess.getContentFailureErrorCount(), "Invalid Content Received");
        addPieChartValue(cess.getOtherErrorCount(), "Other Errors");
        drawPieChart();

        ServerImagePieChartItem[] spcia = getPieChartPieces();
        // Legend rows are stacked upward 17 pixels apart from getTB() plus getD(), with the last
        // piece at the bottom. Only the slice texts are printed, with no counts.
        for (int i = spcia.length - 1; i >= 0; i--) {
            int left = getLB() + getD() + 40;
            int top = getTB() + getD() - 9 - ((spcia.length - 1 - i) * 17);
            si.setDefaultColor(spcia[i].getColor());
            si.fillRect(left, top, 9, 9);
            si.setDefaultColor(ServerImageColor.black());
            si.drawRect(left, top, 9, 9);
            String m = spcia[i].getTextDescription();
            si.draw6x8Text(m, left + 20, top + 2);
        }

        response.setContent(si.getImageBytes());
        // Expired Seiten nicht cachen!
        response.setAdditionalHeaderField("Expires", "0");
        response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
        response.setAdditionalHeaderField("Pragma", "no-cache");
        int download = request.getParameterAsInt("download");
        // Only download=1 switches to a forced download with a fixed file name.
        boolean doDownload = (download == 1);
        if (! doDownload) {
            // Normale Bildanzeige im Browser
            response.setContentType("IMAGE/GIF");
        } else {
            // Forced Download
            response.setContent(si.getImageBytes());
            String fileName = "ErrorTypeSummary.gif";
            response.setContentType("application/force-download; name=\"" + fileName + "\"");
            response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
            response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }

    } // end execute()


} // end class
