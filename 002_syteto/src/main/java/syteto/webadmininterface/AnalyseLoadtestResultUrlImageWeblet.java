/*
 * Draws a GIF chart of average response time against the number of parallel users for the URL
 * records named in the "perfIndex" parameters, and sends it inline or as a download. execute sets
 * the title and border, then the legend and navigation arrows, then the user scale. It computes
 * maxUrlTime before the Y scale and the curves, because transformY and drawPageTimeSpline read
 * that field and the inherited max_scale_users. Every measured point also gets a red star with a
 * link in the image map, which is stored under "imageMapName" when that parameter is given. All
 * responses carry headers that disable caching.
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
import syteto.utils.PerformanceDataRecord;

public class AnalyseLoadtestResultUrlImageWeblet extends GenericDiagram implements HttpdWebletInterface
{
  /**
   * Curve and legend colours, picked by getSplineColor in order of perfIndex position; with 18
   * entries the 19th URL starts again at blue.
   */
  public static final ServerImageColor COLOR_LIST[] =
  {
    ServerImageColor.blue(),
    ServerImageColor.red(),
    ServerImageColor.seagreen(),
    ServerImageColor.violett(),
    ServerImageColor.brown(),
    ServerImageColor.darkyellow(),
    ServerImageColor.magenta(),
    new ServerImageColor(0,204,153),
    ServerImageColor.forestgreen(),
    ServerImageColor.orange(),
    ServerImageColor.skyblue(),
    ServerImageColor.darkblue(),
    new ServerImageColor(204, 0, 204),
    new ServerImageColor(0, 204, 0),
    new ServerImageColor(238, 238, 32),
    ServerImageColor.cyan(),
    ServerImageColor.green(),
    ServerImageColor.yellow()
  };

  private static final int MIN_SCALE_URL_TIME   = 5;
  /**
   * Set in execute before any curve is drawn and read by drawPageTimeSpline, so it always holds
   * the Y scale of the current image.
   */
  private int maxUrlTime                       = MIN_SCALE_URL_TIME;

  public void execute( HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties ) throws Exception
  {
    PerformanceData[]  perfData    = getPerformanceDataFromCache( httpRequest );
    String[]           paIndex     = httpRequest.getParameterValues( "paIndex" );
    String[]           perfIndex   = httpRequest.getParameterValues( "perfIndex" );
    String             imageMapName = httpRequest.getParameter( "imageMapName" );
    // Replaces the computed Y scale only when it is greater than MIN_SCALE_URL_TIME; smaller
    // values fall back to the data maximum.
    long               predefinedMaxUrlTime = httpRequest.getParameterAsLong( "predefinedMaxUrlTime" );

    String imageName = "Url";

    // For perfIndex {"3","7"} the name becomes "Url_3_7", which is also the base of the download
    // filename.
    for( int i=0; i<perfIndex.length; i++ )
    {
      imageName += "_" + perfIndex[i];
    }

    // The fixed 498x258 size is what the hard-coded coordinates rely on: baseline 218, plot from
    // x=40, legend column at x=433.
    ServerImage image = new ServerImage( imageName, 498, 258, ServerImageColor.prxLightgrey() );

    String buildUrls = "Url ";

    for( int i=0; i<perfIndex.length; i++ )
    {
      if( i==0 )
        buildUrls += perfIndex[i];
      else
        buildUrls += "," + perfIndex[i];
    }

    drawTitle( image, buildUrls + " Response Time" );
    image.drawImageBorder( ServerImageColor.black() );

    drawUrlInfo( httpRequest, image, paIndex, perfIndex, getPerformanceKeys(), perfData );

    // max_scale_users must be set before drawPageTimeSpline and the star loop, which both pass it
    // to transformX.
    max_scale_users = getScaleUsers( perfData );
    drawUserScaleX( image, max_scale_users );

    maxUrlTime = getScalePageTime( perfData, perfIndex, predefinedMaxUrlTime );
    drawSessionScaleY( image, maxUrlTime );

    for( int i=0; i<perfIndex.length; i++ )
    {
      // Each perfIndex entry is parsed with Integer.valueOf, so a non-numeric value throws
      // NumberFormatException and no image is sent.
      drawPageTimeSpline( image, getSplineColor(i), perfData, Integer.valueOf( perfIndex[ i ] ) );
    }

    for( int i=0; i<perfIndex.length; i++ )
    {
      // j indexes perfData and getPerformanceKeys() together, so the key array needs at least as
      // many entries as there are load steps.
      for( int j=0; j<perfData.length; j++ ) 
      {
        int users = perfData[ j ].getParallelUsers();
        float avUrlTime = perfData[ j ].getPerformanceDataRecord( Integer.valueOf( perfIndex[ i ] ) ).getAverageTime();

        // A negative average is drawn as 0, so the point sits on the baseline.
        if( avUrlTime<0 ) avUrlTime=0;

        int x = transformX( users, max_scale_users );
        int y = transformY( avUrlTime, maxUrlTime );

        String usersField = " Users";

        if( users==1 ) usersField = " User";

        String href = "javascript:PopupWindowAnalyseLoadtestDetails('"+getPerformanceKeys()[ j ]+"','" + perfIndex[ i ] + "')";
        String target = null;
        String alt = "Url " + perfIndex[ i ] + " Detail / " + users + usersField;

        // Stars are red whatever the curve colour; each carries a link to the detail popup for
        // this load step and URL.
        drawStarMap( image, ServerImageColor.red(), x, y, href, target, alt );
      }
    }

    if( imageMapName!=null )
    {
      // Only the map markup is stored here, under the caller's name, so the page that embeds the
      // image can fetch it separately.
      WebAdminHashtable.putString( imageMapName, image.getMap( imageMapName ) );
    }

    httpResponse.setContent( image.getImageBytes() );
    
    httpResponse.setAdditionalHeaderField( "Expires", "0" );
    httpResponse.setAdditionalHeaderField( "Cache-Control", "no-cache, must-revalidate" );
    httpResponse.setAdditionalHeaderField( "Pragma", "no-cache" );

    // Only download=1 sends the image as an attachment; any other value shows it inline as a GIF.
    boolean download = ( httpRequest.getParameterAsInt( "download" )==1 ? true : false );

    if( download==false )
    {
      httpResponse.setContentType( "IMAGE/GIF" );
    }
    else
    {
      String gifFilename = image.getImageName() + ".gif";

      // For perfIndex {"3","7"} the file is offered as "Url_3_7.gif".
      httpResponse.setContentType( "application/force-download; name=\"" + gifFilename + "\"" );
      httpResponse.setAdditionalHeaderField( "Content-Transfer-Encoding", "binary" );
      httpResponse.setAdditionalHeaderField( "Content-Disposition", "attachment; filename=\"" + gifFilename + "\"" );
    }
  }


  /**
   * Returns the top value of the Y axis in milliseconds. It is never below MIN_SCALE_URL_TIME and
   * is rounded up to a readable step.
   */
  private int getScalePageTime( PerformanceData[] performanceData, String[] perfIndex, long predefinedMaxUrlTime )
  {
    int maxValue = MIN_SCALE_URL_TIME;

    // A preset scale wins; otherwise the largest average time across every selected record and
    // every load step is used, cut to int.
    if( predefinedMaxUrlTime>MIN_SCALE_URL_TIME )
    {
      maxValue = (int)predefinedMaxUrlTime;
    }
    else
    {
      for( int index=0; index<perfIndex.length; index++ )
      {
        for( int i=0; i<performanceData.length; i++ )
        {
          if( performanceData[ i ].getPerformanceDataRecord( Integer.valueOf( perfIndex[ index ] ) ).getAverageTime()>maxValue ) maxValue = (int)performanceData[ i ].getPerformanceDataRecord( Integer.valueOf( perfIndex[ index ] ) ).getAverageTime();
        }
      }
    }

    // If nothing is above the minimum, the scale stays at 5 ms and no rounding is done.
    if( maxValue==MIN_SCALE_URL_TIME ) return MIN_SCALE_URL_TIME;

    // round the maximum up to a readable scale step
    if( maxValue%5!=0 ) maxValue = maxValue + (5-maxValue%5);
    // The steps run one after another, so one value can be raised by several of them, and even an
    // exact multiple moves up a step: 37 gives 40, then 50; 50 gives 60, then 100; 123 gives 125,
    // then 200.
    if( maxValue>10 && maxValue<=50 ) maxValue = maxValue + (10-maxValue%10);
    if( maxValue>50 && maxValue<=100 ) maxValue = maxValue + (50-maxValue%50);
    if( maxValue>100 && maxValue<=1000 ) maxValue = maxValue + (100-maxValue%100);
    if( maxValue>1000 && maxValue<=10000 ) maxValue = maxValue + (1000-maxValue%1000);
    if( maxValue>10000 && maxValue<=100000 ) maxValue = maxValue + (10000-maxValue%10000);
    if( maxValue>100000 ) maxValue = maxValue + (100000-maxValue%100000);

    return maxValue;
  }


  /**
   * Draws six labels from 0 to maxTime, 32 pixels apart, from the baseline at y=218 up to y=58.
   * Step 0 is the solid axis with an arrow; the other steps are dotted lines with a point every
   * third pixel. With maxTime 50 the labels read 0, 10, 20, 30, 40, 50, each right-aligned to
   * x=38.
   */
  private void drawSessionScaleY( ServerImage image, int maxTime )
  {
    image.setDefaultColor( ServerImageColor.black() );

    for( int i=0; i<=5; i++ )
    {
      int y = Math.round( i * 32.0f );
      int scale = Math.round( i * (maxTime / 5.0f) );

      if( i==0 )
      {
        image.drawLine( 40, 218, 424, 218 );

        drawXarrow( image,  ServerImageColor.black(), 425 , 215  );
      }
      else
      {
        for( int x=0; x<380; x++ )
        {
          if( x%3==0 ) image.drawPoint( 40 + x, 218 - y );
        }
      }

      String scaleText = scale + "";

      int len = image.get5x7TextWidth( scaleText );

      image.draw5x7Text( scale + "", 38 - len, 218 - y - 4 );
    }

    image.draw5x7Text( "milliseconds", 20, 36 );
  }


  private void drawPageTimeSpline( ServerImage image, ServerImageColor color, PerformanceData[] performanceData, int urlRecIndex )
  {
    // A spline needs at least two load steps; with fewer, only the stars are drawn.
    if( performanceData.length<2 ) return;

    float x[] = new float[ performanceData.length ];
    float y[] = new float[ performanceData.length ];

    for( int i=0; i<performanceData.length; i++ )
    {
      int users = performanceData[ i ].getParallelUsers();
      long avUrlTime = performanceData[ i ].getPerformanceDataRecord( urlRecIndex ).getAverageTime();

      if( avUrlTime<0 ) avUrlTime=0;

      x[i] = transformX( users, max_scale_users );
      y[i] = transformY( avUrlTime, maxUrlTime );
    }

    // The spline is fitted in pixel coordinates, so it is evaluated directly at each pixel column.
    Spline spline = new Spline( x, y, x.length );

    image.setDefaultColor( color );

    float splineValue;

    // One mini star for each integer x from the first point to the last; if the last x is left of
    // the first, nothing is drawn.
    for( int i=Math.round(x[0]); i<=x[performanceData.length-1]; i++ )
    {
      splineValue = spline.CalcValue( i );

      // Spline overshoot is clamped between y=5 and the baseline at y=218, so the curve stays
      // inside the plot area.
      if( splineValue>218.0f ) splineValue = 218.0f;
      if( splineValue<5.0f ) splineValue = 5.0f;

      drawMiniStar( image, color, i, Math.round(splineValue) );
    }
  }


  /**
   * Writes one legend line per selected URL at x=433, from y=58 down in 12-pixel steps; each line
   * links to the detail popup for the last performance key. It also tracks the lowest and highest
   * selected record index, which decide where the previous and next arrows start.
   */
  private void drawUrlInfo( HttpRequest httpRequest, ServerImage image, String[] paIndex, String[] perfIndex, String[] perKey, PerformanceData[] perfData )
  {
    int maxUrlScale = -1;
    int minUrlScale = 1000000;

    for( int i=0; i<perfIndex.length; i++ )
    {
      image.setDefaultColor( getSplineColor(i) );

      int offset = 3 + image.get8x8TextWidth( "Url" );
      String href = "javascript:PopupWindowAnalyseLoadtestDetails('" + perKey[ perKey.length-1 ] + "','" + perfIndex[ i ] + "')";
      String target = null;
      String alt = "Url " + perfIndex[i] + " Detail";

      image.draw8x8TextMap( "Url", 433, 10+48+i*12, href, target, alt );
      image.draw8x8TextMap( perfIndex[i], 433 + offset, 10+48+i*12, href, target, alt );

      if( Integer.valueOf( perfIndex[ i ] ).intValue()>maxUrlScale ) maxUrlScale = Integer.valueOf( perfIndex[ i ] );
      if( minUrlScale > Integer.valueOf( perfIndex[ i ] ).intValue() ) minUrlScale = Integer.valueOf( perfIndex[ i ] );
    }

    // The record layout is taken from the first load step, so perfData must not be empty.
    PerformanceDataRecord perfRecord[] = perfData[ 0 ].getPerformanceDataRecord();

    int curDiaNr = httpRequest.getParameterAsInt( "curDiaNr" );

    // link to the (up to 8) valid urls before the displayed ones
    if( minUrlScale!=1000000 && minUrlScale>0 && minUrlScale<perfRecord.length )
    {
      // Searches downward from the record just before the lowest shown one. At the first valid
      // record it collects up to 8 valid indices, going downward, as the new diagram parameters.
      // For example, minUrlScale 10 with valid records 9 and 7 gives url9, url7, and so on.
      for( int i=minUrlScale-1; i>=0; i-- )
      {
        if( perfRecord[ i ].isValidPerformanceData()==false ) continue;

        AnalyseLoadtestResultImageParentContext pc = new AnalyseLoadtestResultImageParentContext( httpRequest );
        pc.stripDiaParams( curDiaNr );

        int count=0;

        for( int k=i; k>=0; k-- )
        {
          if( perfRecord[ k ].isValidPerformanceData() )
          {
            pc.addDiaParam( curDiaNr, "url"+k );
            count++;
          }

          if( count>=8 ) break;
        }

        image.drawFatUpArrowMap( 433, 28, "/syteto/webadmininterface/AnalyseLoadtestResultDiagramWeblet" + pc.getCgiParentContext(), "AnalyseLoadtestResultDiagramWeblet", "Previous Urls" );

        // Only one "previous" arrow is drawn, built from the first valid record found.
        break;
      }
    }

    // link to the (up to 8) passed urls after the displayed ones
    for( int i=maxUrlScale+1; i<perfRecord.length; i++ )
    {
      // "Next" uses a different test from "previous": the record must be performance data with a
      // passed count above zero, not just valid.
      if( perfRecord[ i ].getDataType()!=PerformanceDataRecord.TYPE_PERFORMANCE_DATA || perfRecord[ i ].getPassedCount()<=0 ) continue;

      AnalyseLoadtestResultImageParentContext pc = new AnalyseLoadtestResultImageParentContext( httpRequest );
      pc.stripDiaParams( curDiaNr );

      int count=0;

      for( int k=i; k<perfRecord.length; k++ )
      {
        if( perfRecord[ k ].getDataType()==PerformanceDataRecord.TYPE_PERFORMANCE_DATA && perfRecord[ k ].getPassedCount()>0 )
        {
          pc.addDiaParam( curDiaNr, "url"+k );
          count++;
        }

        if( count>=8 ) break;
      }

      image.drawFatDownArrowMap( 433, 40, "/syteto/webadmininterface/AnalyseLoadtestResultDiagramWeblet" + pc.getCgiParentContext(), "AnalyseLoadtestResultDiagramWeblet", "Next Urls" );

      // Stops after the first qualifying record, so at most one "next" arrow is drawn.
      return;
    }
  }


  private ServerImageColor getSplineColor( int index )
  {
    // Modulo wraps the index, so index 19 gives red again.
    return COLOR_LIST[ index % COLOR_LIST.length ];
  }
}
