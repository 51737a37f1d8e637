/*
 * Draws the response-time percentile curve of one URL record from a cached load-test result,
 * chosen by the "key" and "urlTargetIndex" parameters, and sends it inline or as a download GIF.
 * The image size comes from resize, and the scales and coordinates come from the inherited
 * percentile-diagram helpers. The curve is sampled at every percent from 0 to 100, with labelled
 * markers at 80, 90 and 95.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Percentile;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRecord;

public class AnalyseLoadtestResultUrlPercentileImageWeblet extends GenericPercentileDiagram implements HttpdWebletInterface
{ 
  public void execute( HttpRequest httpRequest, HttpResponse httpResponse, HttpdProperties httpdProperties ) throws Exception
  {
    String cacheEntryKey = httpRequest.getParameter( "key" );

    PerformanceData perfData = AnalyseLoadtestResultCache.getItem( cacheEntryKey ).getPerformanceData();
    PerformanceDataRecord[] perfRecord = perfData.getPerformanceDataRecord();

    int urlTargetIndex = httpRequest.getParameterAsInt( "urlTargetIndex" );

    resize( httpRequest );

    ServerImage image = new ServerImage( "AvNetworkConnectTime", getWidth(), getHeight(), ServerImageColor.prxLightgrey() );
    image.drawImageBorder( ServerImageColor.black() );

    String title = "URL Response Time Percentile - " + perfData.getPercentileUrlSamplingRate() + "% Sampling Rate";

    drawTitle( image, title );

    drawSubTitle( image, "[" + urlTargetIndex + "] " + perfRecord[ urlTargetIndex ].getInfoText() );

    drawInfo( image, perfData.getTestParameterInfoText() );

    drawXPercentScale( image );
    Percentile perc = perfRecord[ urlTargetIndex ].getPercentile();

    // The Y axis runs to the largest sampled time, so the 100th percentile reaches the top.
    int maxPercentileScale = perc.getMaxValue();

    drawYValueScale( image, "milliseconds", maxPercentileScale );

    int pageMaxTime = perc.getMaxValue();
    int pageAvTime = perc.getAverage();

    // The average is marked only when both values are positive and the average is at least a
    // twentieth of the maximum. With a maximum of 2000 ms, an average of 99 is not labelled, but
    // 100 is.
    if( pageMaxTime>0 && pageAvTime>0 &&  pageAvTime>=(pageMaxTime/20) )
    {
      drawYinfoValue( image, pageAvTime, "av" );
    }

    image.setDefaultColor( ServerImageColor.blue() );

    // lastX == -1 means no point has been drawn yet, so the first percent only sets the start of
    // the line.
    int lastX = -1, lastY = -1, x, y;

    for( int i=0; i<=100; i++ )
    {
      try
      {
        x = transformX( i );
        y = transformY( perc.getPercent( i ) );
        
        if( lastX!=-1 )
        {
          image.drawLine( lastX, lastY, x, y );
        }
        
        lastX = x;
        lastY = y;
      }
      catch( ArrayIndexOutOfBoundsException outOfBoundException )
      {
        // no value for this percent: continue the curve horizontally
        x = transformX( i );
        image.drawLine( lastX, lastY, x, lastY );
        lastX = x;
      }
    }

    // Checks every fifth percent, but only 80, 90 and 95 get a red star with their value offset by
    // (5,6). The colour is reset to blue after each one. Percents without a value are skipped.
    for( int i=0; i<=100; i+=5 )
    {
      try
      {
        x = transformX( i );
        y = transformY( perc.getPercent( i ) );

        if( i==80 || i==90 || i==95 )
        {
          image.setDefaultColor( ServerImageColor.red() );
          image.draw9x9Star( x, y );
          image.draw5x7Text( perc.getPercent( i ) + "", x+5, y+6 );
          image.setDefaultColor( ServerImageColor.blue() );
        }
      }
      catch( ArrayIndexOutOfBoundsException outOfBoundException )
      {
      }
    }


    httpResponse.setContent( image.getImageBytes() );

    httpResponse.setAdditionalHeaderField( "Expires", "0" );
    httpResponse.setAdditionalHeaderField( "Cache-Control", "no-cache, must-revalidate" );
    httpResponse.setAdditionalHeaderField( "Pragma", "no-cache" );

    boolean download = ( httpRequest.getParameterAsInt( "download" )==1 ? true : false );

    if( download==false )
    {
      httpResponse.setContentType( "IMAGE/GIF" );
    }
    else
    {
      httpResponse.setContent( image.getImageBytes() );

      String filename = AnalyseLoadtestResultCache.getItem( cacheEntryKey ).getShortUploadFilename();
      // With an upload named "run.csv" and target 3, the filename becomes
      // "run_Url_3_Percentile.gif".
      int index = filename.lastIndexOf( "." );

      filename = filename.substring( 0, index );

      filename += "_Url_" + urlTargetIndex + "_Percentile.gif";

      httpResponse.setContentType( "application/force-download; name=\"" + filename + "\"" );
      httpResponse.setAdditionalHeaderField( "Content-Transfer-Encoding", "binary" );
      httpResponse.setAdditionalHeaderField( "Content-Disposition", "attachment; filename=\"" + filename + "\"" );
    }
  }
}
