/*
 * Renders a GIF pie chart of time spent per page in the first PerformanceData entry, splitting its
 * total URL response time at the page break indexes. Each page with a non-negative time becomes a
 * slice keyed by its break index, and whatever the measured pages leave of the total becomes an
 * unsuccessful slice. The slices are then recolored from a fixed list and cut down to as many as
 * that list has colors, with the rest merged into one grey slice. The chart is drawn with a legend
 * whose labels are resolved from the slice keys, and the image is sent uncached, inline or as a
 * named download.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.appserver.ServerImagePieChartItem;
import syteto.appserver.ServerImagePieChartItemList;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;

/**
* Analyse load test result - Session time per page (click-path),
* page times based on page breaks.
*
* module:        AnalyseLoadtestResultSessionTimePerPageImageWeblet
*/
public class AnalyseLoadtestResultSessionTimePerPageImageWeblet extends GenericPieChartDiagram implements HttpdWebletInterface {



    public void execute(HttpRequest request, HttpResponse response, HttpdProperties hpo) throws Exception {

        PerformanceData[] pda = getPerformanceDataFromCache(request);
        pda[0].getPerformanceDataRecord();
        resize(request);
        ServerImage si = new ServerImage("SessionTimePerPage", getWidth(), getHeight(), ServerImageColor.prxLightgrey());

        si.drawImageBorder(ServerImageColor.black());

        drawTitle(si, "Top Time-Consuming Pages (Total " + Lib.formatLong(pda[0].getUrlResponseTimeSum()) + " ms per Loop)");
        drawInfo(si, pda[0].getTestParameterInfoText());

        initPieChart(si, ServerImageColor.black());

        // Werte
        int[] pageBreaks = pda[0].getPageBreakIndexes();
        long p = 0L;
        for (int x = 0; x < pageBreaks.length; x++) {
            long pageTime =  pda[0].getPageTime(pageBreaks[x]);
            // A negative page time is skipped and not added to p, so its share falls into the
            // unsuccessful slice below.
            if (pageTime >= 0L) {
                addPieChartValue(pageTime, "", new Integer(pageBreaks[x]));
                p+=pageTime;
            }
        }

        // Fehlerzeiten
        if (p < pda[0].getUrlResponseTimeSum()) {
            addPieChartValue(pda[0].getUrlResponseTimeSum() - p, "[Unsuccessful Measured Pages]", null);
        }

        // Farben aus der festen Liste verwenden
        recolorSortWithFixedList();
        // Runs after the recolor step. Slices beyond the color list length are merged under a null
        // key, which the legend then shows by its text.
        stripPieChartDownToTop(ServerImagePieChartItemList.COLOR_LIST.length, ServerImageColor.prxDarkgrey(), "Other Successful Measured Pages", null);
        drawPieChart();

        // Width of the largest formatted value, used to left-pad every legend value so the ms
        // figures line up.
        int L = Lib.formatLong(Math.round(getMaxPieChartValue())).length();
        ServerImagePieChartItem[] spcia = getPieChartPieces();
        // Legend rows run upward 17 pixels apart, with the last piece on the bottom row just above
        // getTB() plus getD().
        for (int i = spcia.length - 1; i >= 0; i--) {
            int left = getLB() + getD() + 40;
            int top = getTB() + getD() - 9 - ((spcia.length - 1 - i) * 17);
            si.setDefaultColor(spcia[i].getColor());
            si.fillRect(left, top, 9, 9);
            si.setDefaultColor(ServerImageColor.black());
            si.drawRect(left, top, 9, 9);
            String pageName = "";
            Integer foreignKey = (Integer)spcia[i].getForeignKey();
            // Key -1 stands for the unlabeled start page, and any other key is a record index
            // whose info text names the page. A null key marks the unsuccessful or merged slice.
            if (foreignKey != null) {
                if (foreignKey.intValue() == -1) pageName = "Start Page (unlabeled)";
                else {
                    pageName = pda[0].getPerformanceDataRecord(foreignKey.intValue()).getInfoText();
                }
            } else {
                pageName = spcia[i].getTextDescription();
            }
            String m = Lib.formatLong(Math.round(spcia[i].getValue()));
            while (m.length() < L) { m = " " + m; }
            si.draw6x8Text(m + " ms - " + pageName, left + 20, top + 2);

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
            fileName = fileName.substring(0, lastDot) + "_TopTimeConsumingPages.gif";
            response.setContentType("application/force-download; name=\"" + fileName + "\"");
            response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
            response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }

    } // end execute()


} // end class
