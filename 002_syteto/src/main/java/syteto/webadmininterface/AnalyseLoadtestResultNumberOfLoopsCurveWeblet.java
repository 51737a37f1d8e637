/*
 * Renders a GIF chart of completed loops per minute against the number of parallel users, with one
 * point per cached performance data set, and writes it to the HTTP response. execute first
 * computes the user scale and the loop scale into the inherited max_scale_users and the
 * max_scale_loops field. drawCompletedLoopsSpline and the point loop then read both fields through
 * transformX and transformY, so the scales must be set before any data is drawn. Points with a
 * non-zero rate become clickable image-map entries, and the map is stored in WebAdminHashtable
 * when a map name is requested. Caching is disabled, and download=1 turns the image into a forced
 * attachment.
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

public class AnalyseLoadtestResultNumberOfLoopsCurveWeblet extends GenericDiagram implements HttpdWebletInterface {

   private static final int MIN_SCALE_LOOPS = 1;

   /**
    * Reassigned on every execute call and read by drawCompletedLoopsSpline, so it has to be
    * assigned before the spline is drawn.
    */
   private int max_scale_loops = MIN_SCALE_LOOPS;

   public AnalyseLoadtestResultNumberOfLoopsCurveWeblet() {
   }

   public void execute(HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties) throws Exception {
      PerformanceData[] performanceData = getPerformanceDataFromCache(httpRequest);

      String imageMapName = httpRequest.getParameter("imageMapName");

      final int WIDTH = 498;
      final int HEIGHT = 258;

      ServerImage serverImage = new ServerImage("CompletedLoops", WIDTH, HEIGHT, ServerImageColor.prxLightgrey());
      drawTitle(serverImage, "Completed Loops");

      serverImage.drawImageBorder(ServerImageColor.black());

      // x-Achse: Users:
      max_scale_users = getScaleUsers(performanceData);
      drawUserScaleX(serverImage, max_scale_users);

      // y-Achse: Loops:
      max_scale_loops = getScaleCompletedLoops(performanceData);
      drawLoopsScaleY(serverImage, max_scale_loops);

      // The curve is drawn before the stars so the stars are painted on top of it.
      drawCompletedLoopsSpline(serverImage, ServerImageColor.blue(), performanceData);

      for (int i = 0; i < performanceData.length; i++) {
         int users = performanceData[i].getParallelUsers();
         float completedLoopsPerMinute = getCompetedLoopsPerMinute(performanceData[i]);

         int x = transformX(users, max_scale_users);
         int y = transformY(completedLoopsPerMinute, max_scale_loops);

         // A zero rate gets a plain star without a link. This also covers data sets with zero or
         // negative duration, because getCompetedLoopsPerMinute returns 0 for them.
         if (completedLoopsPerMinute == 0) {
            drawStar(serverImage, ServerImageColor.red(), x, y);
         } else {
            String usersString = " Users";
            if (users == 1) {
               usersString = " User";
            }

            // The popup key is taken by the same index i, so getPerformanceKeys() must line up
            // entry by entry with performanceData.
            String href = "javascript:PopupWindowAnalyseLoadtestCompletedLoopsDetails('" + getPerformanceKeys()[i] + "')";
            String target = null;
            String alt = "Completed Loops Detail / " + users + usersString;

            drawStarMap(serverImage, ServerImageColor.red(), x, y, href, target, alt);
         }
      }

      // The HTML image map is built only when the caller names it, and it is stored under that
      // name.
      if (imageMapName != null) {
         WebAdminHashtable.putString(imageMapName, serverImage.getMap(imageMapName));
      }

      httpResponse.setContent(serverImage.getImageBytes());

      httpResponse.setAdditionalHeaderField("Expires", "0");
      httpResponse.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
      httpResponse.setAdditionalHeaderField("Pragma", "no-cache");

      // Only the value 1 selects the attachment; any other value serves the GIF inline.
      boolean download = httpRequest.getParameterAsInt("download") == 1;
      if (download == false) {
         httpResponse.setContentType("IMAGE/GIF");
      } else {
         String downloadFilename = serverImage.getImageName() + ".gif";
         httpResponse.setContentType("application/force-download; name=\"" + downloadFilename + "\"");
         httpResponse.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
         httpResponse.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + downloadFilename + "\"");
      }
   }

   /**
    * Rounds the largest rate up to a scale end. Starting max at 1.0 keeps the scale at 5 or more.
    * Worked values: 1.0 gives 1+1=2, then 5; 23.4 gives 24, then 25; 61.2 gives 62, then 65, which
    * is over 50, so 65%50=15 adds 35 for 100; 98.6 gives 100, already a multiple of 5, and
    * 100%50=0 still adds 50 for 150.
    */
   private int getScaleCompletedLoops(PerformanceData[] performanceData) {
      float max = 1.0f;
      for (int i = 0; i < performanceData.length; i++) {
         if (getCompetedLoopsPerMinute(performanceData[i]) > max) {
            max = getCompetedLoopsPerMinute(performanceData[i]);
         }
      }

      int roundedMax = Math.round(max) + 1;
      if ((roundedMax % 5) != 0) {
         roundedMax += (5 - (roundedMax % 5));
      }

      if (roundedMax > 50) {
         roundedMax += (50 - (roundedMax % 50));
      }

      return roundedMax;
   }

   /**
    * Draws six labelled levels 32 px apart, from the baseline at y=218 up to 58. The baseline is a
    * solid line ending in an arrow, and the others are dotted at every third pixel across 380 px
    * from x=40. Labels are maxLoops/5*i rounded, so 25 gives 0, 5, 10, 15, 20, 25, left-padded to
    * three characters.
    */
   private void drawLoopsScaleY(ServerImage serverImage, int maxLoops) {
      final int LINES = 5;
      final int Y = 218;
      final int SCALE = 32;

      serverImage.setDefaultColor(ServerImageColor.black());
      for (int i = 0; i <= LINES; i++) {
         int y = Math.round(SCALE * i);
         int cnt = Math.round((maxLoops / (float)LINES) * i);

         if (i == 0) {
            serverImage.drawLine(40, Y, 380 + 44, Y);

            drawXarrow(serverImage, ServerImageColor.black(), 380 + 45, Y - 3);
         } else {
            for (int x = 0; x < 380; x++) {
               if ((x % 3) == 0) {
                  serverImage.drawPoint(40 + x, Y - y);
               }
            }
         }

         String text = "" + cnt;
         while (text.length() < 3) {
            text = " " + text;
         }

         serverImage.draw5x7Text("" + text, 20, Y - y - 4);
      }

      serverImage.draw5x7Text("successful completed loops per minute", 20, 36);
   }

   /**
    * Converts each point to pixel coordinates and fits a Spline through them. It then evaluates
    * the spline at every integer x from the first point to the last and plots a mini star there.
    * If the first x is greater than the last, the loop draws nothing.
    */
   private void drawCompletedLoopsSpline(ServerImage serverImage, ServerImageColor color, PerformanceData[] performanceData) {
      // Ausnahme: nur ein Datensatz:
      if (performanceData.length < 2) {
         return;
      }

      float[] x = new float[performanceData.length];
      float[] y = new float[performanceData.length];

      for (int i = 0; i < performanceData.length; i++) {
         int users = performanceData[i].getParallelUsers();
         float completedLoopsPerMinute = getCompetedLoopsPerMinute(performanceData[i]);

         int xInt = transformX(users, max_scale_users);
         int yInt = transformY(completedLoopsPerMinute, max_scale_loops);

         x[i] = xInt;
         y[i] = yInt;
      }

      Spline spline = new Spline(x, y, performanceData.length);

      serverImage.setDefaultColor(color);

      for (int xi = Math.round(x[0]); xi <= x[performanceData.length - 1]; xi++) {
         float yi = spline.CalcValue(xi);

         // Spline overshoot is clamped to the band from 5 to 218 (the baseline), so the curve
         // stays inside the plot area.
         if (yi > 218.0f) {
            yi = 218.0f;
         }

         if (yi < 5.0f) {
            yi = 5.0f;
         }

         drawMiniStar(serverImage, color, xi, Math.round(yi));
      }
   }

   /**
    * Divides passed loops by the test duration in minutes. For example, 1200 loops in 90000 ms,
    * which is 1.5 min, gives 800. A zero or negative duration returns 0 instead of dividing.
    */
   public static float getCompetedLoopsPerMinute(PerformanceData performanceData) {
      long passedLoops = performanceData.getPassedLoops();
      long durationMs = performanceData.getTestDurationMillis();
      if (durationMs <= 0) {
         return 0;
      }
      float duration = (float)durationMs / 60000.0f;
      return ((float) passedLoops / duration);

   }
}
