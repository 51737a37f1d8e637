/*
 * Renders a GIF chart of average session time against parallel users, one point per
 * PerformanceData entry taken from the request's cache. execute sets the user scale and the
 * session scale first, because drawSessionsSpline and the point loop both turn values into pixels
 * with those two scales. A smoothed blue spline runs through the points, and red stars carry
 * image-map links to a detail popup. Page break delay sums are joined as a separate line. The
 * image map is stored under the requested name, and the bytes are sent uncached, either inline or
 * as a forced download.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.splines.Spline;
import syteto.utils.PerformanceData;

/**
* Analyse load test result - Image of average session time per user.
*
* module:        AnalyseLoadtestResultSessionImageWeblet
*/
public class AnalyseLoadtestResultSessionImageWeblet extends GenericDiagram implements HttpdWebletInterface {

    private static final int MIN_SCALE_SESSIONS = 5;
    /**
     * Top of the Y axis in whole seconds, set per request by getScaleSessions and never below 5;
     * drawSessionsSpline reads it, so it must be set before the spline is drawn.
     */
    private int max_scale_sessions = MIN_SCALE_SESSIONS;


    public void execute(HttpRequest request, HttpResponse response, HttpdProperties hpo) throws Exception {

        PerformanceData[] pda = getPerformanceDataFromCache(request);
        String imageMapName = request.getParameter("imageMapName");

        ServerImage si = new ServerImage("AverageSessionTime", 498, 258, ServerImageColor.prxLightgrey());
        drawTitle(si, "Average Session Time per User - per Loop");
        si.drawImageBorder(ServerImageColor.black());
        
        // Both scales are computed here before any plotting, because drawSessionsSpline reads the
        // same fields instead of taking them as arguments.
        max_scale_users = getScaleUsers(pda);
        drawUserScaleX(si, max_scale_users);
        max_scale_sessions = getScaleSessions(pda);
        drawSessionScaleY(si, max_scale_sessions);

        // Spline ueber die Eckpunkte zeichnen: Achtung - diese Kurve soll nicht unbedingt die tatsaechliche
        // Zeit haben, sonder nur zur optischen Visualisierung des Kurvenverlaufs
        drawSessionsSpline(si, ServerImageColor.blue(), pda);

        int lastImX = -1;
        int lastImY = -1;
        for (int j = 0; j < pda.length; j++) {
            int x = pda[j].getParallelUsers();
            // Session time arrives in milliseconds and is plotted in seconds, e.g. 12300 ms
            // becomes 12.3.
            float yF = pda[j].getSessionTime() / 1000F;
            int imX = transformX(x, max_scale_users);
            int imY = transformY(yF, max_scale_sessions);
            String users = " Users";
            if (x == 1) users = " User";
            // The popup key is taken by the same index j, so the key list has to line up with pda
            // entry for entry.
            String imageMapUrl = "javascript:PopupWindowAnalyseLoadtestAvSessTimeDetails('" + getPerformanceKeys()[j] + "')";
            String alt = null;
            String title = "Session Time per User Detail / " + x + users;
            drawStarMap(si, ServerImageColor.red(), imX, imY, imageMapUrl, alt, title);
            // Pagebreak delay
            if (pda[j].getPageBreakDelaySum() > 0) {
                // Only entries with a positive delay sum join the page break line. lastImX and
                // lastImY start at -1, so the first such entry gets a rounded seconds label
                // instead of a line, and each later one is joined to the previous one.
                yF = pda[j].getPageBreakDelaySum() / 1000F;
                int imYpb = transformY(yF, max_scale_sessions);
                if (lastImX > 0 && lastImY > 0) {
                    // Line draw
                    si.drawLine(lastImX, lastImY, imX, imYpb);
                } else {
                    // Text draw
                    si.draw5x7Text("" + Math.round(yF) + " sec", imX, imYpb + 4);
                }
                lastImX = imX;
                lastImY = imYpb;
            }
        }

        // Without imageMapName the clickable regions built by drawStarMap are dropped, and only
        // the picture is returned.
        if (imageMapName != null) {
            WebAdminHashtable.putString(imageMapName, si.getMap(imageMapName));
        }
        response.setContent(si.getImageBytes());
        // Expired Seiten nicht cachen!
        response.setAdditionalHeaderField("Expires", "0");
        // Together the three headers ask browsers and proxies not to reuse an earlier copy of the
        // chart.
        response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
        response.setAdditionalHeaderField("Pragma", "no-cache");
        int download = request.getParameterAsInt("download");
        // Only download=1 forces a download; any other value shows the image inline.
        boolean doDownload = (download == 1);
        if (! doDownload) {
            // Normale Bildanzeige im Browser
            response.setContentType("IMAGE/GIF");
        } else {
            // Forced Download
            String fileName = si.getImageName() + ".gif";
            response.setContentType("application/force-download; name=\"" + fileName + "\"");
            response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
            response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        }

    } // end execute()



    /**
     * Returns the Y axis maximum in seconds from the largest session time, rounded up in steps.
     * Trace: a 12.3 s maximum gives round 12 plus 1 = 13, then 15 on the 5-step, then 20 on the
     * 10-step. A 57 s maximum gives 58, then 60, then 100 on the 50-step. If no time exceeds 5 s,
     * the minimum of 5 is returned as is.
     */
    private int getScaleSessions(PerformanceData[] pda) {
        // Faktischer Maximalwert ...
        float fmax = MIN_SCALE_SESSIONS;
        for (int i = 0; i < pda.length; i++) {
            if (pda[i].getSessionTime() / 1000F > fmax) {
                fmax = pda[i].getSessionTime() / 1000F;
            }
        }
        if (fmax == MIN_SCALE_SESSIONS) return MIN_SCALE_SESSIONS;

        // ... aufrunden auf naechsthoeheren positive Zahl
        int max = Math.round(fmax) + 1;

        // Optische Korrekturen: Auf volle 5 Sekunden aufrunden
        if (max % 5 != 0) max += 5 - (max % 5);

        // Optische Korrekturen: Auf volle 10 Sekunden aufrunden, wenn kleiner als 50 Sekunden
        if (max > 10 && max <= 50) max += 10 - (max % 10);

        // Optische Korrekturen: Auf volle 50 Sekunden aufrunden, wenn kleiner als 100 Sekunden
        if (max > 50 && max <= 100) max += 50 - (max % 50);

        // Optische Korrekturen: Auf volle 100 Sekunden aufrunden, wenn groesser als 100 Sekunden
        if (max > 100) max += 100 - (max % 100);
        return max;
    }



    /**
     * Draws six Y labels from 0 to max_sessions, 32 pixels apart upward from the baseline at y
     * 218, so the top grid line sits at y 58. With max_sessions 20 the labels read 0, 4, 8, 12, 16
     * and 20. Row 0 is the solid axis with an arrow; the rest are dotted lines with a point on
     * every third pixel.
     */
    private void drawSessionScaleY(ServerImage si, int max_sessions) {
        // Skala (Sekunden)
        si.setDefaultColor(ServerImageColor.black());
        for (int i = 0; i <= 5; i++) {
            int imY = Math.round(32F * i);
            int imVal = Math.round((max_sessions / 5F) * i);
            if (i == 0) {
                // 0-Linie
                si.drawLine(40, 218, 424, 218);
                drawXarrow(si, ServerImageColor.black(), 425, 215);
            } else {
                // Punktlinie
                for (int imX2 = 0; imX2 < 380; imX2++) {
                    if (imX2 % 3 == 0) si.drawPoint(40 + imX2, 218 - imY);
                }
            }
            // Wertetext
            String m = "" + imVal;
            // Left padding to three characters keeps labels of up to three digits right-aligned at
            // x 20.
            while (m.length() < 3) { m = " " + m; }
            si.draw5x7Text("" + m, 20, 218 - imY - 4);
        }
        si.draw5x7Text("seconds", 20, 36);
    }



    /**
     * Builds the spline from the pixel positions of all points, so both scale fields must already
     * be set; fewer than two points draw nothing.
     */
    private void drawSessionsSpline(ServerImage si, ServerImageColor color, PerformanceData[] pda) {
        // Eckpunkte
        if (pda.length < 2) return;
        float[] ax = new float[pda.length];
        float[] ay = new float[pda.length];
        for (int i = 0; i < pda.length; i++) {
            int x = pda[i].getParallelUsers();
            float yF = pda[i].getSessionTime() / 1000F;
            int imX = transformX(x, max_scale_users);
            int imY = transformY(yF, max_scale_sessions);
            ax[i] = imX;
            ay[i] = imY;
        }

        // Eigentliche Funktion
        Spline si_spline = new Spline(ax, ay, pda.length);

        // Kurve vom Anfang bis zum Ende zeichnen
        si.setDefaultColor(color);
        // The curve is sampled at each integer pixel column from the first point's X to the last
        // point's X; if the last X lies left of the first, the loop does not run. Values are
        // clamped between 5 and the baseline 218.
        for (int k = Math.round(ax[0]); k <= ax[pda.length - 1]; k++) {
            float a = si_spline.CalcValue(k);
            // a kann leider manchmal stark auserhalb des Scalenrahmens liegen, dies
            // hier explizit abfangen
            if (a > 218F) a = 218F;
            if (a < 5F) a = 5F;
            int imY = Math.round(a);
            drawMiniStar(si, color, k, imY);
        }
    }


} // end class
