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
* Analyse load test result - Response Time per Page (bar chart).
* The legend is drawn into the right border (parameter RB).
*
* module:        SessionTimePerPageBarChartImageWeblet
*/
public class SessionTimePerPageBarChartImageWeblet extends GenericBarChartDiagram implements HttpdWebletInterface {


    /**
     * Shows the response time of up to 20 pages of the first result, starting at page startPage (0 = first page).
     */
    public void execute(HttpRequest request, HttpResponse response, HttpdProperties hpo) throws Exception {

        PerformanceData[] pda = getPerformanceDataFromCache(request);

        resize(request);
        ServerImage si = new ServerImage("SessionTimePerPage", getWidth(), getHeight(), ServerImageColor.prxLightgrey());
        si.drawImageBorder(ServerImageColor.black());

        drawTitle(si, "Response Time per Page");
        drawInfo(si, pda[0].getTestParameterInfoText());

        ServerImageBarChart sibc = initBarChart(si);
        int serno = sibc.addSeries(getPerformanceDataKeysFromCache(request)[0]);
        int maxPages = 20;
        sibc.setMaxXunit(maxPages);

        int[] pageBreaks = pda[0].getPageBreakIndexes();
        int startPage = request.getParameterAsInt("startPage");
        if (startPage < 0 || startPage >= pageBreaks.length) startPage = 0;
        int pageCount = pageBreaks.length - startPage;
        if (pageCount > maxPages) pageCount = maxPages;

        int[] xScaleValues = new int[pageCount];
        for (int i = 0; i < pageCount; i++) {
            // pages that could not be measured have no bar
            long pageTime = pda[0].getPageTime(pageBreaks[startPage + i]);
            if (pageTime < 0L) pageTime = 0L;
            sibc.addSeriesValue(serno, pageTime / 1000F, null, null, "Page #" + (startPage + i + 1));
            xScaleValues[i] = startPage + i + 1;
        }

        drawYValueScale(si, "seconds");
        drawBottomBorder(si, ServerImageColor.black());
        sibc.drawBarChart();
        drawXValueScale(si, xScaleValues, 1, "", "Page");

        for (int i = 0; i < pageCount; i++) {
            int pageBreakIndex = pageBreaks[startPage + i];
            // the index -1 stands for the start page, which has no label record
            String pageName = "Start Page (unlabeled)";
            if (pageBreakIndex != -1) pageName = pda[0].getPerformanceDataRecord(pageBreakIndex).getInfoText();
            long pageTime = pda[0].getPageTime(pageBreakIndex);
            String time = pageTime < 0L ? "---" : Lib.formatFloat(pageTime / 1000F, 3);
            String text = "#" + (startPage + i + 1) + " " + time + " s  " + pageName;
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
            fileName = fileName + "_ResponseTimePerPage.gif";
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
        si.draw6x8Text(text, getLB() + getBW() + 20, getTB() + line * 12);
    }


} // end class
