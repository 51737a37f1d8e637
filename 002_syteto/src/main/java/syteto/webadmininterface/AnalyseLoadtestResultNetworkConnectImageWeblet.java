/*
 * Draws the average network connect time of several cached load test results against their
 * parallel user counts as a fixed-size GIF with a clickable image map. execute computes the user
 * scale and the millisecond scale first and stores them in fields. The spline and the marker loop
 * then map points through transformX and transformY with those scales. Each result gets a red star
 * linking to a details popup by its performance key. The map is stored under the requested name,
 * and the image is returned inline or as a download.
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
 * Returns data for drawing the network connect duration image of the load- / performance test analysis.
 */

public class AnalyseLoadtestResultNetworkConnectImageWeblet extends GenericDiagram implements HttpdWebletInterface {
   /**
    * Lowest millisecond scale and the step the scale is first rounded to.
    */
   private static final int MIN_SCALE_CONNECT = 5;
   /**
    * Set by execute before drawSessionsSpline and the marker loop read it, so both map values with
    * the same scale.
    */
   private int max_scale_connections = MIN_SCALE_CONNECT;
   
   public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception {
      

   PerformanceData[] datas = getPerformanceDataFromCache(request);
   
   String imageMapName = request.getParameter("imageMapName");   
   // The fixed 498x258 size matches the pixel geometry hard-coded in drawSessionScaleY and the
   // spline clamp.
   ServerImage img = new ServerImage("AverageNetworkConnectTime", 498, 258 ,ServerImageColor.prxLightgrey());
   drawTitle(img, "Average Network Connect Time" );
   
   img.drawImageBorder(ServerImageColor.black());
   
   // max_scale_users is an inherited field; it must be set here before drawUserScaleX, the spline
   // and the markers use it.
   max_scale_users = getScaleUsers(datas); 
   drawUserScaleX(img, max_scale_users);
   
   max_scale_connections = getScaleConnections(datas); 
   drawSessionScaleY(img, max_scale_connections);
   
 // draw the sessions data   
   drawSessionsSpline(img, ServerImageColor.blue(), datas);
   
   
   // One red star per result, placed at its user count and average connect time.
   for (int i=0;i<datas.length;i++){
     
      int users  = datas[i].getParallelUsers();  
      float value = datas[i].getAverageNetworkEstablishTime();
      int x = transformX(users, max_scale_users);
      int y = transformY(value, max_scale_connections);
      // Uses the singular label only for exactly one user.
      String user = " Users"; if (users==1) {user=" User";} 
      // getPerformanceKeys() is indexed with the same i as datas, so each star opens the details
      // of its own result.
      String href = "javascript:PopupWindowAnalyseLoadtestAvNetConTimeDetails('" + getPerformanceKeys()[i] + "')";
      String title = null;
      String alternate = " Network Connect Time Detail / " + users + user;
      drawStarMap(img, ServerImageColor.red(), x, y, href, title, alternate);
   }
    
   // The image map is stored only when the request names it; without the parameter, no map is
   // kept.
   if (imageMapName!=null){
      WebAdminHashtable.putString(imageMapName, img.getMap(imageMapName));
   }  
   
    // return the image
   response.setContent(img.getImageBytes());
   response.setAdditionalHeaderField("Expires", "0");  
   response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate"); 
   response.setAdditionalHeaderField("Pragma", "no-cache"); 
   // Only download=1 returns the GIF as an attachment named after the image,
   // "AverageNetworkConnectTime.gif".
   boolean download= (1==request.getParameterAsInt("download"));
   if (!download){
      response.setContentType("IMAGE/GIF");
   } else {
      String imageFilename = img.getImageName() + ".gif";
      response.setContentType("application/force-download; name=\"" + imageFilename + "\"");
      response.setAdditionalHeaderField("Content-Transfer-Encoding","binary");
      response.setAdditionalHeaderField("Content-Disposition","attachment; filename=\"" + imageFilename + "\"");
   }    
   
   }
   
   /**
    * Rounds the largest average connect time up to a readable scale. Values are cut to int first,
    * and the floor is 5, e.g. 37 becomes 40, then 50; 123 becomes 125, then 200; 8 becomes 10. The
    * bands cascade, so 48 becomes 50, then 60, then 100.
    */
   private int getScaleConnections(PerformanceData[] datas) {
  // now determine  max scale
      
      int max;
      max=MIN_SCALE_CONNECT;
      for (int i=0; i<datas.length;i++){
         int d =(int) datas[i].getAverageNetworkEstablishTime();
         if (d>max) { max=d;}
      }
      // If no average exceeds 5, the scale stays at the 5 ms floor.
      if (max==MIN_SCALE_CONNECT) {
         return MIN_SCALE_CONNECT;
      }
      if (max % MIN_SCALE_CONNECT != 0 ) {
         max = max + MIN_SCALE_CONNECT - max%MIN_SCALE_CONNECT;
      }
      // Even an exact multiple of ten moves up one step here, e.g. 40 becomes 50.
      if (max >10 && max <=50) { // round to next ten numeric
         max = max + 10 - max%10;
      }
      if (max >50 && max <=100) { // round to next fifty numeric
         max = max + 50 - max%50;
      }
      if (max >100 ) { // round to next hundred numeric
         max = max + 100 - max%100;
      }
      return max;
   }   
   
   
   private void drawSessionScaleY(ServerImage img, int max_scale){  
      
      int lines = 5;
      int intervall_y  = 32; // pixel
      int marge_x = 40;
      int marge_y = 40;
      int width_x = 384;
      int width_y = lines * intervall_y;
      int x1 = marge_x;
      int x2 = marge_x + width_x;
      int y1 = marge_y + width_y + 18;
      img.setDefaultColor(ServerImageColor.black());
      for (int i=0; i<=lines; i++){
         int y = Math.round(intervall_y * i);
         int scaleVal = Math.round(max_scale / (float) lines * i);
         if (i==0) {
            img.drawLine(x1, y1, x2, y1);
            drawXarrow(img, ServerImageColor.black(), x2 + 1, y1 -3);
         } else {
            // Dotted line: only every third pixel is set.
            for (int p=0; p<width_x-4;p++) {
               if (p % 3 ==0){
                  img.drawPoint(x1 + p, y1 - y);
               }
            }
         }
         String val = "" + scaleVal;
         // Left-pads labels to three characters so values up to 999 line up left of the axis.
         while (val.length()<3) { val = " " + val;}
         img.draw5x7Text(val + "", x1-20, y1-y-4);
      }
      img.draw5x7Text("milliseconds", x1-20, marge_y-4);
   }

   /**
    * Draws a smoothed curve through the results in pixel space. It needs at least two points, and
    * it plots one mini star per pixel column from the first point's x to the last point's x.
    */
   private void drawSessionsSpline(ServerImage img, ServerImageColor color, PerformanceData[] datas) {
     if (datas.length<2) return; // no spline for one point
      
      float[] x = new float[datas.length];
      float[] y = new float[datas.length];
      
      for (int i = 0; i < datas.length; i++) {
         int users 	= datas[i].getParallelUsers();  
         long value 	= datas[i].getAverageNetworkEstablishTime();
         int pixel_x = transformX(users, max_scale_users);
         int pixel_y = transformY(value, max_scale_connections);
         x[i] = pixel_x;
         y[i] = pixel_y;
      }
      
      Spline cs = new Spline(x, y, datas.length);
      img.setDefaultColor(color);
      int j=Math.round(x[0]); // start
      while (j<=x[x.length-1]) {
          float b = cs.CalcValue(j); 
          // Keeps the curve between y=5 and the base line at y=218, so spline overshoot stays
          // inside the plot.
          if (b> 218) {b=218;}  
          if (b< 5)   {b=5;}   
          drawMiniStar(img, color, j, Math.round(b));
         j++;
      }
      
   }    
  
   
   
} // ef class
