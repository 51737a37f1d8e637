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
 * The AnalyseLoadtestResultWebtransImageWeblet weblet draws a diagram of web transactions/seconds as a gif file.
 * All gif-requests are responsed from this route.
 */
public class AnalyseLoadtestResultWebtransImageWeblet extends GenericDiagram implements HttpdWebletInterface {
  // fields

  /**
   * Default value for scale_webtrans
   */
  private static final int MIN_SCALE_WEBTRANS = 1;

  /**
   * Maximum of the web transaction rate scale. Default value is 1. max_scale_webtrans is set to a value that is
   * bigger than the highest web transaction rate. This will then autoscale.
   */
  private int max_scale_webtrans = MIN_SCALE_WEBTRANS;


  // methods

  /**
   * This routine is called for every http-route that is assigned to this weblet.
   */
  public void execute(HttpRequest myRequest, HttpResponse myResponse, HttpdProperties myServerProps) throws Exception {
    // get performance data

    PerformanceData[] myStatArray = getPerformanceDataFromCache(myRequest);

    // take parameter for imagemap

    String sImageMapName = myRequest.getParameter("imageMapName");

    // create new image

    ServerImage myImg = new ServerImage("WebTransactionRate", 498, 258, ServerImageColor.prxLightgrey());

    // draw title

    drawTitle(myImg, "Web Transaction Rate");

    // draw border

    myImg.drawImageBorder(ServerImageColor.black());

    // calculate max_scale_users

    max_scale_users = getScaleUsers(myStatArray);

    // draw user scale

    drawUserScaleX(myImg, max_scale_users);

    // calculate max_scale_webtrans

    max_scale_webtrans = getScaleWebtrans(myStatArray);

    // The spline drawing reads the max_scale_users and max_scale_webtrans fields, so both must be
    // set before drawWebtransSpline is called.
    drawWebtransScaleY(myImg, max_scale_webtrans);

    // draw spline

    drawWebtransSpline(myImg, ServerImageColor.blue(), myStatArray);

    // draw html image map and special marks

    {
      // Each point also gets an image-map star. When there are fewer than two points this is the
      // only thing drawn, because the spline is skipped.
      for (int i = 0; i < myStatArray.length; i++) {
        // get current parallelUsers

        int parallelUsers = myStatArray[i].getParallelUsers();

        // get current web transaction rate

        float avWebtransWithoutOutoliers = myStatArray[i].getWebTransactionRate();

        // transform values to x,y image values

        int xImg = transformX(parallelUsers, max_scale_users);
        int yImg = transformY(avWebtransWithoutOutoliers, max_scale_webtrans);

        // This assumes getPerformanceKeys() is in the same order as myStatArray and at least as
        // long.
        String sJavaScript = "javascript:PopupWindowAnalyseLoadtestTrRateDetails('" + getPerformanceKeys()[i] + "')";
        String sJavaScriptOver = null;

        // get current userCount

        String sTitle = "Web Transaction Rate Detail / " + parallelUsers + " Users";
        // Uses the singular label for exactly one user.
        if (parallelUsers == 1) sTitle = "Web Transaction Rate Detail / " + parallelUsers + " User";

        drawStarMap(myImg, ServerImageColor.red(), xImg, yImg, sJavaScript, sJavaScriptOver, sTitle);
      }
    }

    // check if imagemap must be saved

    if (sImageMapName != null)
      WebAdminHashtable.putString(sImageMapName, myImg.getMap(sImageMapName));

    // this is the gif codec which generates the gif-file of the image

    myResponse.setContent(myImg.getImageBytes());

    // never cache

    myResponse.setAdditionalHeaderField("Expires", "0");
    myResponse.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
    myResponse.setAdditionalHeaderField("Pragma", "no-cache");

    // Only download=1 turns the response into an attachment. Any other value returns an inline
    // GIF.
    boolean isDownloadRequest = (myRequest.getParameterAsInt("download") == 1);

    if (!isDownloadRequest) {
      myResponse.setContentType("IMAGE/GIF");
    } else {
      String sDownloadName = myImg.getImageName() + ".gif";
      // The file name comes from the image name, giving "WebTransactionRate.gif".
      String sDownloadType = "application/force-download; name=\"" + sDownloadName + "\"";

      myResponse.setContentType(sDownloadType);
      myResponse.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
      myResponse.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\"" + sDownloadName + "\"");
    }
  }

  /**
   * Calculates the axe scale for the y axe.<br>
   * This routine searches the max web transaction rate and adds offset for better viewing the diagramm
   */
  private int getScaleWebtrans(PerformanceData[] thePD) {
    {
      // Starting at 1 sets a floor. An empty array or rates at or below 1 give 1 + 1 = 2, which
      // rounds up to a scale of 5.
      float localScale_webtrans = 1;

      {
        for (int i = 0; i < thePD.length; i++) {
          if (thePD[i].getWebTransactionRate() > localScale_webtrans) {
            localScale_webtrans = thePD[i].getWebTransactionRate();
          }
        }
      }

      // calc scale and add free space at the diagram for arrow or similar
      int myScale = Math.round(localScale_webtrans) + 1;

      // round scale to an nice value
      if (myScale % 5 != 0) myScale += (5 - (myScale % 5));
      // Above 50 the scale rises to the next multiple of 50, and above 100 to the next multiple of
      // 100. For a max rate of 62: 63, then 65, then 100. For 130: 131, then 135, then 150, then
      // 200.
      if (myScale > 50) myScale += (50 - (myScale % 50));
      if (myScale > 100) myScale += (100 - (myScale % 100));


      return myScale;
    }
  }

  /**
   * @param theScaleWebtrans is the max web transaction rate of the scale.
   */
  private void drawWebtransScaleY(ServerImage myImg, int theScaleWebtrans) {
    myImg.setDefaultColor(ServerImageColor.black());

    // Six labels from 0 to 5, 32 px apart, so the top grid line sits at y = 218 - 160 = 58.
    for (int i = 0; i <= 5; i++) {
      int yImg = Math.round(32 * i);
      // Each step is scale/5, rounded. A scale of 100 gives 0, 20, 40, 60, 80, 100.
      int scaleValue = Math.round(((float) theScaleWebtrans / 5) * i);

      if (i == 0) {
        // draw line on the X axe

        myImg.drawLine(40, 218, 424, 218);

        // draw arrow

        drawXarrow(myImg, ServerImageColor.black(), 425, 215);
      } else {
        // draw dotted grid line for this scale step

        for (int j = 0; j < 380; j++) {
          // Only every third pixel across the 380 px width is set, which makes the line dotted.
          if ((j % 3) == 0)
            myImg.drawPoint(40 + j, 218 - yImg);
        }
      }

      // draw scale value

      String sYscaleValue = "" + scaleValue;
      while (sYscaleValue.length() < 3) sYscaleValue = " " + sYscaleValue;

      // Labels are left-padded to three characters so they line up on the right. The -4 roughly
      // centres the 7 px high text on the grid line.
      myImg.draw5x7Text("" + sYscaleValue, 20, 218 - yImg - 4);
    }

    // draw measurement unit

    myImg.draw5x7Text("successful completed url calls per second", 20, 36);
  }


  /**
   * Draw a line between all datapoints and make a spline curve.
   */
  private void drawWebtransSpline(ServerImage theImage,
                                  ServerImageColor theColor, PerformanceData[] thePD) {
    // A spline needs at least two points.
    if (thePD.length < 2) return;

    // get all data points to a x,y data array
    float xArr[] = new float[thePD.length + 1];
    // There is one extra slot for the arrow point that is appended after the data.
    float yArr[] = new float[thePD.length + 1];

    for (int i = 0; i < thePD.length; i++) {
      int parallelUsers = thePD[i].getParallelUsers();
      float webtransRate = thePD[i].getWebTransactionRate();
      int xImg = transformX(parallelUsers, max_scale_users);
      int yImg = transformY(webtransRate, max_scale_webtrans);

      xArr[i] = xImg;
      yArr[i] = yImg;
    }

    // add one datapoint for the arrow

    xArr[thePD.length] = (xArr[thePD.length - 1] + 19);
    // A point 19 px to the right at the same height keeps the curve flat at its end. Painting
    // stops at the last real point, so this extra point is never drawn.
    yArr[thePD.length] = yArr[thePD.length - 1];

    // calc spline

    Spline spline = new Spline(xArr, yArr, thePD.length + 1);

    // paint spline

    {
      theImage.setDefaultColor(theColor);

      for (int i = Math.round(xArr[0]); i <= xArr[thePD.length - 1]; i++) {
        float v = spline.CalcValue(i);

        // Spline overshoot is clamped to between y = 5 and the x axis at 218.
        if (v > 218) v = 218;
        if (v < 5) v = 5;

        drawMiniStar(theImage, theColor, i, Math.round(v));
      }
    }
  }


}
