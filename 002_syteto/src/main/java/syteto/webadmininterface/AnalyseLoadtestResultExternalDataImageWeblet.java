/*
 * Renders one external data sequence of a load test as a GIF line diagram over time and returns it
 * inline or as a download. execute takes the first cached PerformanceData, picks one of its data
 * collection sequences by the dataCollectionIndex parameter, and orders and trims that sequence's
 * items by timestamp. It then draws the frame, axes, maximum and average marks and real-time
 * comments before plotting the points. The inherited diagram state must be set before plotting:
 * resize first, and drawXTimeScale and drawYValueScale before transformX and transformY.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.DataCollectionFloatItem;
import syteto.utils.DataCollectionSequence;
import syteto.utils.DataCollectionSet;
import syteto.utils.PerformanceData;

/**
 * Returns data for drawing the external data image of the load- / performance test analysis.
 */

public class AnalyseLoadtestResultExternalDataImageWeblet extends GenericTimeDiagram implements HttpdWebletInterface {
   
   public void execute(HttpRequest request, HttpResponse response, HttpdProperties props) throws Exception {

   PerformanceData[] datas = getPerformanceDataFromCache(request);
   // Only the first PerformanceData is read here; any further results from the cache are ignored
   // by this diagram.
   DataCollectionSequence[] dataCollectionSequences = datas[0].getDataCollectionSet().getDataCollectionSequences();
   DataCollectionSet.sortDataCollectionSequencesByTitle(dataCollectionSequences);  
      
   // The sequences were sorted by title just above, so the index counts in title order;
   // out-of-range values are clamped, e.g. 7 with three sequences gives 2 and -1 gives 0.
   int index= request.getParameterAsInt("dataCollectionIndex");
   if (index < 0) index = 0;
   if (index > dataCollectionSequences.length-1) index = dataCollectionSequences.length-1;
   DataCollectionSequence dcs = dataCollectionSequences[index];
   DataCollectionFloatItem[] floatItems = dcs.getFloatItems();
   // Items are sorted before being cut against the test's start and end dates, so the plotted line
   // runs left to right in time.
   DataCollectionSequence.sortByTimeStamp(floatItems);
   DataCollectionSequence.cutMinTimeStamp(floatItems, datas[0].getStartDate());
   DataCollectionSequence.cutMaxTimeStamp(floatItems, datas[0].getEndDate());
   
   
   // resize(request) runs before getWidth() and getHeight() are read for the image size.
   resize(request);
   ServerImage img = new ServerImage("externalData",getWidth(), getHeight(), ServerImageColor.prxLightgrey());
   img.drawImageBorder(ServerImageColor.black());
   
   drawTitle(img, dcs.getDiagramTitle());   
   // A blank or whitespace-only subtitle is skipped.
   if (dcs.getDiagramSubTitle().trim().length()>0) {
      drawSubTitle(img, dcs.getDiagramSubTitle());
   } 
   drawInfo(img, datas[0].getTestParameterInfoText());
   // The time axis covers the test duration in whole seconds plus one, e.g. 61500 ms gives
   // round(61.5)=62, then 63.
   drawXTimeScale(img, Math.round(datas[0].getTestDurationMillis() / 1000f) + 1);
   
   
   float maxValue = DataCollectionSequence.getFloatItemsMaxValue(floatItems);
   float maxScale = maxValue;
   // An all-zero sequence still gets a scale of 10, so the axis has a usable range.
   if (maxScale==0) maxScale=10;
   String s_unit = dcs.getYAxisLabel();
   if (s_unit==null) {s_unit="";}
   drawYValueScale(img, s_unit, maxScale);
   // The "ma" and "av" marks are drawn only when the maximum is below 100000; the maximum needs a
   // positive value.
   if (maxValue < 100000) {
      if (maxValue  > 0) {
         drawYinfoValue(img,  maxValue,1,"ma");
      }
      float avg = DataCollectionSequence.getFloatItemsAverageValue(floatItems);
      // The average is marked only when positive and below 90% of the maximum, e.g. with a maximum
      // of 200 only averages under 180 are shown.
      if (avg > 0 && avg < maxValue *0.9f ) {
         drawYinfoValue(img,  avg,1,"av"); 
      }
   }    
   
   drawRealTimeComments(img, datas[0].getRealTimeComments());
   
   
   
// iterate and draw values
   int last_x=-1, last_y=-1;
   long timeDiff=0;
   // last_x and last_y start at -1, meaning no previous point yet, so no line and no previous star
   // are drawn for the first item.
   for (int i=0; i<floatItems.length; i++) {  
      if (i==0) {
         // If the first item lies before the test start, its gap is added to every item, e.g.
         // start 10000 and first stamp 9500 give timeDiff 500, so an item at 12000 plots at 2.5 s.
         if ( (floatItems[0].getTimeStamp()-datas[0].getStartDate()) < 0) {
            // shift all items if the first one lies before the test start
            timeDiff = Math.abs( floatItems[0].getTimeStamp()-datas[0].getStartDate() );
         }
      }
      long millisFromStart = floatItems[i].getTimeStamp() - datas[0].getStartDate() + timeDiff;
      float value=floatItems[i].getFloatValue();
      int x = transformX(  (  millisFromStart / 1000f ) );
      int y = transformY(  value );
      if (last_x >=0 && last_y >=0) {
        img.setDefaultColor(ServerImageColor.blue());
        img.drawLine(last_x, last_y, x, y);
      } 
      // Star markers depend on the point count: up to 30 points get 9x9 stars, 31 to 80 get 5x5
      // stars, and more than 80 get only the blue line.
      if (floatItems.length<=30) {
         img.setDefaultColor(ServerImageColor.red());
         img.draw9x9Star(x, y);
         if (last_x >=0 && last_y >=0) {
            // Redrawing the previous star after the blue segment keeps it on top of that segment.
            img.draw9x9Star(last_x, last_y);
         }
      } else if (floatItems.length<=80) {
         img.setDefaultColor(ServerImageColor.red());
         img.draw5x5Star(x, y);
         if (last_x >=0 && last_y >=0) {
            img.draw5x5Star(last_x, last_y);
         }
      }
      last_x=x;
      last_y=y;     
   }
 
   // return the image
   response.setContent(img.getImageBytes());
   // These three headers ask browsers and proxies not to reuse an older rendering of the diagram.
   response.setAdditionalHeaderField("Expires", "0");  
   response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate"); 
   response.setAdditionalHeaderField("Pragma", "no-cache"); 
   // Only download=1 switches to the attachment branch; any other value returns the GIF inline.
   boolean download= (1==request.getParameterAsInt("download"));
         
   if (!download){
      response.setContentType("IMAGE/GIF");
   } else {
      response.setContent(img.getImageBytes());
      String shortUploadFilename =  AnalyseLoadtestResultCache.getItem(getPerformanceDataKeysFromCache(request)[0]).getShortUploadFilename();  
      int p = shortUploadFilename.lastIndexOf(".");
      // The filename is the upload name up to its last dot plus a 1-based sequence number, e.g.
      // "run.xml" with index 0 gives "run_ExternalData_1.gif".
      String picFilename = shortUploadFilename.substring(0, p) +  "_ExternalData_" + (index+1) + ".gif";
      response.setContentType("application/force-download; name=\"" + picFilename + "\"");
      response.setAdditionalHeaderField("Content-Transfer-Encoding","binary");
      response.setAdditionalHeaderField("Content-Disposition","attachment; filename=\"" + picFilename + "\"");
   }    
        
   }
} // eof class
