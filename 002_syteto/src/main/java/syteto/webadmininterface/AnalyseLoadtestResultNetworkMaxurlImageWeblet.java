/*
 * Draws, per cached load test result, the throughput of its fastest URL among responses of at
 * least MIN_BYTES, against parallel users, as a fixed-size GIF with an image map. execute sets the
 * user scale and the url throughput scale in fields, then draws the axes, a spline through all
 * results and a red star per result. Under each star it writes that URL's index in brackets, and
 * the star links to the details of that result and URL. The map is stored under the requested
 * name, and the image goes back inline or as a download.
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
 * Returns data for drawing the fastest url network throughput image of the load- / performance test analysis.
 */

public class AnalyseLoadtestResultNetworkMaxurlImageWeblet extends GenericDiagram implements HttpdWebletInterface {
   /**
    * The same byte threshold is passed to both getFastetUrlThroughput and getFastetUrlIndex and is
    * shown in the title, so the value and the index refer to the same selection.
    */
   public static final int MIN_BYTES=4096; // minimum bytes an url response has to have
   private static final int MIN_SCALE_URLNET = 5;
   /**
    * Computed in execute before drawUrlnetSpline and the marker loop read it through transformY.
    */
   private int max_scale_urlnet = MIN_SCALE_URLNET;
   
   public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception {
      

   PerformanceData[] datas = getPerformanceDataFromCache(request);
   
   
   String imageMapName = request.getParameter("imageMapName");   
   // Fixed 498x258 image; the axis geometry and the spline clamp at 5 and 218 assume this size.
   ServerImage img = new ServerImage("HighestURLThroughput", 498, 258 ,ServerImageColor.prxLightgrey());
   drawTitle(img, "Highest URL Throughput >= " + MIN_BYTES + " Bytes" );
   
   img.drawImageBorder(ServerImageColor.black());
   
   // max_scale_users is inherited and must be set before the x axis, spline and markers use it.
   max_scale_users = getScaleUsers(datas); 
   drawUserScaleX(img, max_scale_users);
   
   max_scale_urlnet = getScaleUrlnet(datas); 
   draUrlnetScaleY(img, max_scale_urlnet);
   
 // draw the sessions data   
   drawUrlnetSpline(img, ServerImageColor.blue(), datas);
   
   
   for (int i=0;i<datas.length;i++){

      int users   = datas[i].getParallelUsers();
      float value = datas[i].getFastetUrlThroughput(MIN_BYTES);     
      // The index is used both in the popup link and in the bracketed label, so the label names
      // the URL the star links to.
      int fastestIndex = datas[i].getFastetUrlIndex(MIN_BYTES);  
      int x = transformX(users, max_scale_users);
      int y = transformY(value, max_scale_urlnet);
      String user = " Users"; if (users==1) {user=" User";} 
      // The popup gets both the result's key and the fastest URL's index, e.g. key k and index 3
      // pass 'k','3'.
      String href = "javascript:PopupWindowAnalyseLoadtestDetailsDetails('" + getPerformanceKeys()[i] + "','" + fastestIndex + "')";
      String title = null;
      String alternate = "Url " + fastestIndex + " Detail / " + users + user;
      drawStarMap(img, ServerImageColor.red(), x, y, href, title, alternate);
      // The label is drawn 8 px left of and 6 px below the star.
      img.draw5x7Text("[" + fastestIndex + "]", x-8, y+6);
   }
    
   // The image map is stored only when imageMapName is given.
   if (imageMapName!=null){
      WebAdminHashtable.putString(imageMapName, img.getMap(imageMapName));
   }  
   
    // return the image
   response.setContent(img.getImageBytes());
   response.setAdditionalHeaderField("Expires", "0");  
   response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate"); 
   response.setAdditionalHeaderField("Pragma", "no-cache"); 
   // download=1 returns the GIF as the attachment "HighestURLThroughput.gif"; otherwise it is
   // shown inline.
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
    * Rounds the highest fastest-URL throughput up to a readable scale of at least 10. It rounds,
    * adds 1, rounds up to a multiple of 5, then steps through the bands. E.g. 23.4 gives 24, 25,
    * 30; 620 gives 621, 625, 1000; 3 stays at the floor 5, giving 6 and then 10.
    */
   private int getScaleUrlnet(PerformanceData[] datas) {
  // now determine  max scale
      
      float max;
      max=MIN_SCALE_URLNET;
      for (int i=0; i<datas.length;i++){
         
         float d =datas[i].getFastetUrlThroughput(MIN_BYTES);
         if (d>max) { max=d;}
      }

      max = Math.round(max)+1;
      
      if (max % MIN_SCALE_URLNET != 0 ) {
         max = max + MIN_SCALE_URLNET - (max%MIN_SCALE_URLNET);
      }
      if (max >10 && max <=50) { // round to next ten numeric
         max = max + 10 - (max%10);
      }
      if (max >50 && max <=100) { // round to next fifty numeric
         max = max + 50 - (max%50);
      }
      if (max >100 && max <=500) { // round to next hundred numeric
         max = max + 100 - (max%100);
      }
      // Above 500 every scale is a multiple of 500, even for large values, unlike the thousand
      // step of the total network diagram.
      if (max >500) { // round to next five hundred numeric
         max = max + 500 - (max%500);
      }
      
      return (int) max;
   }   
   
   
   private void draUrlnetScaleY(ServerImage img, int max_scale){  
      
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
            for (int p=0; p<width_x-4;p++) {
               if (p % 3 ==0){
                  img.drawPoint(x1 + p, y1 - y);
               }
            }
         }
         String val = "" + scaleVal;
         // Right-aligns each label 2 px left of the axis using its measured pixel width.
         int valPixelWidth = img.get5x7TextWidth(val);
         img.draw5x7Text(val + "", x1-valPixelWidth-2, y1-y-4);
      }
      img.draw5x7Text("kbytes per second", x1-20, marge_y-4);
   }

   /**
    * Builds the spline from pixel coordinates of the same fastest-URL values as the markers. It
    * draws one mini star per pixel column between the first and last x, and it returns early for
    * fewer than two results.
    */
   private void drawUrlnetSpline(ServerImage img, ServerImageColor color, PerformanceData[] datas) {
     if (datas.length<2) return; // no spline for one point
      
      float[] x = new float[datas.length];
      float[] y = new float[datas.length];
      
      for (int i = 0; i < datas.length; i++) {
         int users   = datas[i].getParallelUsers();
         float value = datas[i].getFastetUrlThroughput(MIN_BYTES);       
         int pixel_x = transformX(users, max_scale_users);
         int pixel_y = transformY(value, max_scale_urlnet);
         x[i] = pixel_x;
         y[i] = pixel_y;
      }
      
      Spline cs = new Spline(x, y, datas.length);
      img.setDefaultColor(color);

      int j=Math.round(x[0]); // start
      while (j<=x[x.length-1]) {
          float b = cs.CalcValue(j); 
          // Keeps the curve between y=5 and the base line at 218.
          if (b> 218) {b=218;}  
          if (b< 5)   {b=5;}   
          drawMiniStar(img, color, j, Math.round(b));
         j++;
      }
      
      
   }    
  
   
   
} // ef class
