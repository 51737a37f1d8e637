package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;

import java.io.BufferedInputStream;

/**
 * Display a chart for throughput.
 */

public class ThroughputImageWeblet implements HttpdWebletInterface
{
/**
 * The drawing area spans x 38..635 and y 15..95; the baseline sits at IMAGE_HEIGHT -
 * BORDER_OFFSET_Y = 95.
 */
public static final int IMAGE_WIDTH          = 688;
public static final int IMAGE_HEIGHT         = 110;
public static final int BORDER_OFFSET_X      =  38;
public static final int BORDER_OFFSET_Y      =  15;
public static final int DRAW_WIDTH           = 597;
public static final int DRAW_HEIGHT          =  80;
/**
 * Pixels per decade of the log throughput scale: 1, 10, 100 and 1000 kbytes/sec map to 20, 40, 60
 * and 80.
 */
public static final int LOG_10_PIX           =  20;

public ThroughputImageWeblet()
{
}

/**
 * Process a GIF image request.
 * This method is executed once per request.
 * 
 * @param httpRequest The user request. Request headers, request parameters,
 * request content data and user information are available in the
 * parameter <code>httpRequest</code>, see class {@link HttpRequest}.
 * @param httpResponse The user response. Response headers and content data
 * must be stored in the parameter <code>httpResponse</code>, see
 * class {@link HttpResponse}.
 * @param httpdProperties The server properties.
 */
public void execute (HttpRequest   httpRequest,
                     HttpResponse  httpResponse,
                     HttpdProperties httpdProperties)
                     throws Exception
{
String cacheKey = httpRequest.getParameter ("data");
long timeMark = -1;
if (httpRequest.getParameter ("timeMark") != null)
   timeMark = Long.valueOf (httpRequest.getParameter ("timeMark"));

// The data was stored earlier by putToCache; the "data" parameter is the key it returned.
ThroughputVector tv = ThroughputVector.readFromCache (cacheKey);
if (tv == null)
   {
   httpResponse.setError (404, "throughput data no longer available");
   return;
   }

// Create the image
ServerImage serverImage = 
   new ServerImage ("Throughput", IMAGE_WIDTH, IMAGE_HEIGHT,
      ServerImageColor.white ());

// Load x scale image from .jar file
BufferedInputStream xBmpInput =
   new BufferedInputStream
      (getClass().getClassLoader().getResourceAsStream
         ("syteto/webadmininterface/htdocs/throughputSmallXscale.bmp"));
// The scale bitmaps are drawn before the grid and graph, so later drawing lies on top of them.
serverImage.loadBMP (xBmpInput, 18, IMAGE_HEIGHT - BORDER_OFFSET_Y);  
xBmpInput.close ();

// Load y scale image from .jar file
BufferedInputStream yBmpInput =
   new BufferedInputStream
      (getClass().getClassLoader().getResourceAsStream
         ("syteto/webadmininterface/htdocs/throughputSmallYscale.bmp"));
serverImage.loadBMP (yBmpInput, 0, 10);  
yBmpInput.close ();

serverImage.setDefaultColor (ServerImageColor.black ());

// Draw horizontal dotted lines for the bandwidth limits
for (int line = 1; line <= 4; line++) 
   { // For each limit line
   for (int pos = 0; pos <= DRAW_WIDTH; pos++) 
      { // For each x position
      if (pos % 3 == 0)
         { // For each third x position
         // Dotted limit lines every third pixel at heights 20, 40, 60 and 80 above the baseline.
         serverImage.drawPoint (BORDER_OFFSET_X + pos,
            BORDER_OFFSET_Y + DRAW_HEIGHT - LOG_10_PIX * line);
         }
      if (pos % 6 == 0)
         { // For each sixth x position
         serverImage.drawPoint (BORDER_OFFSET_X + pos,
            BORDER_OFFSET_Y + DRAW_HEIGHT - LOG_10_PIX * line + LOG_10_PIX - 14);
         }
      }
   }

// Draw x scale numbers
for (int sec = 0; sec <= 10; sec++) 
   { // For each second
   // Labels are 60 px apart, a tenth of the roughly 600 px wide area; larger values shift left 5
   // px per extra digit to stay centered.
   int xPos = BORDER_OFFSET_X + (sec * 60) - 9;
   // Ten steps of 60 cover 600 units; e.g. total 12000 ms gives 1.2 at step 1 and 12 at step 10,
   // in seconds.
   float timeValue = (((float)(tv.getTotalDataTime () * (sec * 60)) / 600000f));
   if (timeValue >= 10f) xPos -= 5;
   if (timeValue >= 100f) xPos -= 5;
   if (timeValue >= 1000f) xPos -= 5;
   String timeText = Lib.formatFloat (timeValue);
   if (sec == 10) timeText += " sec";
   serverImage.draw5x7Text (timeText, xPos, IMAGE_HEIGHT - BORDER_OFFSET_Y + 7);
   }

// Draw time scale "pins"
for (int sec = 1; sec < 10; sec++)
   { // For each second
   for (int pos = BORDER_OFFSET_Y; pos < IMAGE_HEIGHT - BORDER_OFFSET_Y; pos++)
      { // For each vertical position
      // Starting at pos 18, every fifth pixel gives dotted vertical pins under the nine inner
      // labels.
      if ((pos - 3) % 5 == 0)
         { // For each fifth position
         serverImage.drawPoint (BORDER_OFFSET_X + (sec * 60) - 3, pos);
         }
      }
   }

// Draw timeMark (red marker)
if (timeMark >= 0)
   {
   // Scaled like posX below so the marker lines up with the graph; timeMark is in ms from the
   // first request.
   int markX = Math.round((float) (DRAW_WIDTH * timeMark) /
                          (float) (tv.getTotalDataTime ())) + BORDER_OFFSET_X - 1;
   serverImage.setDefaultColor (ServerImageColor.red ());
   serverImage.drawLine (markX, BORDER_OFFSET_Y - 7,
                         markX, IMAGE_HEIGHT - 1);
   serverImage.drawPoint (markX, BORDER_OFFSET_Y - 15);
   serverImage.drawLine (markX - 1, BORDER_OFFSET_Y - 14,
                         markX + 1, BORDER_OFFSET_Y - 14);
   serverImage.drawLine (markX - 2, BORDER_OFFSET_Y - 13,
                         markX + 2, BORDER_OFFSET_Y - 13);
   serverImage.drawLine (markX - 3, BORDER_OFFSET_Y - 12,
                         markX + 3, BORDER_OFFSET_Y - 12);
   serverImage.drawLine (markX - 2, BORDER_OFFSET_Y - 11,
                         markX + 2, BORDER_OFFSET_Y - 11);
   serverImage.drawLine (markX - 1, BORDER_OFFSET_Y - 10,
                         markX + 1, BORDER_OFFSET_Y - 10);
   serverImage.drawPoint (markX, BORDER_OFFSET_Y - 9);   
   }

serverImage.setDefaultColor (ServerImageColor.black ());

float accumulatedRate = 0f;
int lastX = BORDER_OFFSET_X;
// The graph starts at the left edge on the baseline.
int lastY = IMAGE_HEIGHT - BORDER_OFFSET_Y; // First vector is always "request start"
for (int same = 0; same < tv.getData ().size (); same++)
   { // For each ThroughputItem
   ThroughputItem ti = (ThroughputItem) tv.getData ().elementAt (same);
   // Items hold +rate at start and -rate at end, so the running sum is the total rate at this
   // instant; this needs the list sorted by time.
   accumulatedRate += ti.throughput;
   int posX = Math.round((float) (DRAW_WIDTH * ti.timeOffset) /
                         (float) (tv.getTotalDataTime ()));

   // Build logarithmic function with bandwidth limits 1, 10 and 100 kbyte:
   // 1 kbyte       -> 20
   // 10 kbyte      -> 40
   // 100 kbytes    -> 60
   // 1000 and more -> 80
   int posY = (int) Math.round ((float) LOG_10_PIX +
      ((Math.log (accumulatedRate) / Math.log(10)) * (float) LOG_10_PIX));
   if (posY < 0) posY = 0;
   // Rates above 1000 kbytes/sec are clamped to the top and flagged with a red square above the
   // chart.
   if (posY > DRAW_HEIGHT) 
      { // Check upper maximum
      posY = DRAW_HEIGHT;
      // Draw small red square to mark the "cut off"
      ServerImageColor actualColor = serverImage.getDefaultColor ();
      serverImage.setDefaultColor (ServerImageColor.red ());
      serverImage.drawRect (BORDER_OFFSET_X + posX - 1, BORDER_OFFSET_Y - 5, 3, 3);
      serverImage.setDefaultColor (actualColor);
      }
   // Vertical image position of the graph
   int graphY = IMAGE_HEIGHT - BORDER_OFFSET_Y - posY;
   // Several items at the same x draw only one fill column, from the higher of the old and new
   // level down to the baseline.
   if (posX + BORDER_OFFSET_X > lastX) 
      { // Fill area below graph
      int posYFill = (lastY > graphY) ? lastY : graphY;
      if (posYFill < IMAGE_HEIGHT - BORDER_OFFSET_Y)
         {
         serverImage.setDefaultColor (ServerImageColor.skyblue ());
         serverImage.drawLine (posX + BORDER_OFFSET_X, posYFill + 1,
                               posX + BORDER_OFFSET_X, IMAGE_HEIGHT - BORDER_OFFSET_Y);
         }
      }
   serverImage.setDefaultColor (ServerImageColor.black ());
   // A horizontal step is needed only if at least one pixel lies between the previous x and this
   // one.
   if (posX + BORDER_OFFSET_X > lastX + 1) 
      { // Draw last Y line
      serverImage.drawLine (lastX, lastY, posX + BORDER_OFFSET_X - 1, lastY);
      serverImage.setDefaultColor (ServerImageColor.skyblue ());
      if (lastY < IMAGE_HEIGHT - BORDER_OFFSET_Y)
         { // Fill below last Y line
         for (int xf = lastX + 1; xf < posX + BORDER_OFFSET_X; xf++)
            {
            serverImage.drawLine (xf, lastY + 1, xf, IMAGE_HEIGHT - BORDER_OFFSET_Y);
            }
         }
      }
   serverImage.setDefaultColor (ServerImageColor.black ());
   // The vertical edge joins the previous level to the new one at this x.
   serverImage.drawLine (BORDER_OFFSET_X + posX, graphY,
                         BORDER_OFFSET_X + posX, lastY);
   lastY = graphY;
   lastX = BORDER_OFFSET_X + posX;
   }

// Draw base line
serverImage.setDefaultColor (ServerImageColor.white ());
// Drawing the baseline white makes it transparent after replaceColor below.
serverImage.drawLine (BORDER_OFFSET_X, IMAGE_HEIGHT - BORDER_OFFSET_Y, 
                      BORDER_OFFSET_X + DRAW_WIDTH,
                      IMAGE_HEIGHT - BORDER_OFFSET_Y);

// Finish image by making the white color transparent
serverImage.replaceColor (ServerImageColor.white (), ServerImageColor.transp ());

// Add image data to the output (image)
httpResponse.setContent (serverImage.getImageBytes ());
httpResponse.setContentType ("IMAGE/GIF");
}

}
