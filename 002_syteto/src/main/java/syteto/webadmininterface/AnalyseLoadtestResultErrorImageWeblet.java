/*
 * Renders the session failure rate of each cached load-test result as a GIF line chart, with
 * parallel users on the X axis and failed-session percent on the Y axis. execute first computes
 * both axis maxima into fields, because drawErrorSpline reads max_scale_users and max_scale_errors
 * through transformX and transformY rather than taking them as arguments. It then draws each data
 * point as a star, and points with a nonzero rate also become image-map links. The map can be
 * stored for the page that embeds the image, and the response carries no-cache headers and can be
 * sent as a download.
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
 * generates an error rate graph image based on PerformanceData
 */
public class AnalyseLoadtestResultErrorImageWeblet extends GenericDiagram implements HttpdWebletInterface
{
private   static final int MIN_SCALE_ERRORS=1;
/**
 * Y-axis maximum, written by execute and then read by drawErrorSpline within the same call.
 */
private         int        max_scale_errors=MIN_SCALE_ERRORS;
/**
 * Draws the session failure rate over the number of parallel users
 * and returns it as GIF image. Points with errors are linked to the error detail popup.
 */

public void execute( HttpRequest request, HttpResponse response, HttpdProperties properties ) throws java.lang.Exception
	{
	PerformanceData          testobjarr[] =getPerformanceDataFromCache(request);

	String imageMapName=request.getParameter("imageMapName");
	ServerImage image = new ServerImage("SessionFailureRate", 498, 258, ServerImageColor.prxLightgrey() );
	drawTitle(image, "Session Failure Rate");
	image.drawImageBorder( ServerImageColor.black() );

	// Both scales must be set before drawErrorSpline runs, since it maps data to pixels through
	// these fields.
	max_scale_users    =getScaleUsers(testobjarr);
	drawUserScaleX(image, max_scale_users);

	max_scale_errors    =getScaleErrors(testobjarr);
	drawWebtransScaleY(image, max_scale_errors);

	drawErrorSpline(image, ServerImageColor.blue(), testobjarr);
	for(int i=0;i<testobjarr.length;i++){
			int parallel_users=(testobjarr[i].getParallelUsers());
			float error_rate    =(testobjarr[i].getSessionErrorRate());
			int tpx=transformX(parallel_users, max_scale_users);
			int tpy=transformY(error_rate, max_scale_errors);
			// A zero rate has no error details to show, so its star gets no link.
			if(error_rate == 0){
				drawStar(image, ServerImageColor.red(), tpx, tpy);
				}
			else{
				 String parallel_user_string=" Users";
				if(parallel_users==1)parallel_user_string=" User";
				String url,target=null;
				// Index i pairs each point with the performance key at the same position, and the
				// popup receives that key.
				url="javascript:PopupWindowAnalyseLoadtestErrorWeblet('" +getPerformanceKeys()[i]+ "')";
				String star_title="Error Detail / "+parallel_users+parallel_user_string;
	 			drawStarMap(image, ServerImageColor.red(), tpx, tpy,url,target,star_title);
				}
	}
	// The map is stored only when the caller names one, and under that same name.
	if(imageMapName!=null)WebAdminHashtable.putString(imageMapName,image.getMap(imageMapName));

	// set http response
	response.setContent(image.getImageBytes());
	// These three headers keep browsers and proxies from reusing an older chart.
	response.setAdditionalHeaderField("Expires", "0");
	response.setAdditionalHeaderField("Cache-Control", "no-cache, must-revalidate");
	response.setAdditionalHeaderField("Pragma", "no-cache");

	// Only download=1 sends the image as an attachment named after the image, here
	// SessionFailureRate.gif; any other value serves it inline as GIF.
	int downloadimage = request.getParameterAsInt("download");
	if(downloadimage!=1)response.setContentType("IMAGE/GIF");
	else{ 
	    	String filename = image.getImageName()+".gif";
	    	response.setContentType("application/force-download; name=\""+filename+"\"");
	    	response.setAdditionalHeaderField("Content-Transfer-Encoding", "binary");
	    	response.setAdditionalHeaderField("Content-Disposition", "attachment; filename=\""+filename+"\"");
		}	return;
	}
/**
 * Returns the Y-axis maximum: the largest session error rate (at least 1.0), rounded plus one,
 * raised to a multiple of 5 and, above 50, to a multiple of 50. For example 12.3 gives 13 then 15;
 * 57.6 gives 59, 60, then 100; all-zero rates give 2, then 5.
 */
private int getScaleErrors( PerformanceData perfdata [])
	{
	       float 	max_error_rate=1.0f;
	       for(int i=0;i<perfdata.length;i++){
			if(perfdata[i].getSessionErrorRate()>max_error_rate)
				max_error_rate=perfdata[i].getSessionErrorRate();
		}
	int max_sessionerrorrate=Math.round(max_error_rate)+1;

	// round up to next multiple of 5
	       if(max_sessionerrorrate%5!=0) max_sessionerrorrate += 5-(max_sessionerrorrate%5);

	       // round up to next multiple of 50
	       if(max_sessionerrorrate>50) max_sessionerrorrate += 50-(max_sessionerrorrate%50);
		return max_sessionerrorrate;
		}
/**
 * draw horizontal lines and value scale numbers for errors.
 * @param 	image on which to draw
 * @param	max_scale_value the maximum value of the scale
 */
private void drawWebtransScaleY(ServerImage image, int max_scale_value)
	{
	int offset_x=40;
	int offset_y=218;
	int diagram_weight=5;
	// The axis spans 160 px up from y=218 in five 32 px steps, and step i is labelled
	// round(max/5*i), so a maximum of 15 gives labels 0, 3, 6, 9, 12 and 15.
	int max_scale_y=32*diagram_weight;
	String out;
	image.setDefaultColor( ServerImageColor.black() );
	
	for (int i=0;i<=5;i++){
		int diagram_point_y=Math.round(max_scale_y/5f*i);
		int value_point_y  =Math.round(max_scale_value/5f*i);
		// Step 0 draws the solid baseline with its arrow; higher steps draw a dotted grid line,
		// one point every 3 px across 380 px.
		if(i==0){					// draw long line and arrow 
			image.drawLine (40,offset_y,424,offset_y);
			drawXarrow(image, ServerImageColor.black(),425,offset_y-3);
			}
		else{						// draw little spots
			for(int t=0;t<380;t++) if(t%3==0) image.drawPoint(t+40,offset_y-diagram_point_y);
			}
		// draw value as text
		out=""+value_point_y;
		while(out.length()<3)out=" "+out; // right justify text
		image.draw5x7Text( ""+out,offset_x-20,offset_y-diagram_point_y-4);
		}
	image.draw5x7Text( "failed sessions %",offset_x-20,offset_y-182);
	return;
	}
private void drawErrorSpline( ServerImage image, ServerImageColor serverimagecolor,  PerformanceData perfdata [])
	{
	// A spline needs at least two points; with fewer, execute draws only the stars.
	if(perfdata.length <2) return;

		float x[] = new float[perfdata.length];
		float y[] = new float[perfdata.length];


		for(int i=0;i<perfdata.length;i++){

				int parallel_users=(perfdata[i].getParallelUsers());
				float error_rate         	  =(perfdata[i].getSessionErrorRate());

				int tpx=transformX(parallel_users , max_scale_users);
				int tpy=transformY(error_rate       , max_scale_errors);


				x[i]=tpx;y[i]=tpy;
			}

		// The spline is built from pixel coordinates and evaluated once per pixel column, from the
		// first point's x to the last point's x; if the last x is smaller than the first, no curve
		// is drawn.
		Spline spline = new Spline(x, y, perfdata.length);

		int plot_ymax=218, plot_xmin=5;
		float yy;

		image.setDefaultColor( serverimagecolor );
		for(int i=Math.round(x[0]);i<=x[perfdata.length-1];i++){
			yy=spline.CalcValue(i);
			// Curve values are clamped to y between 5 and 218, so overshoot between points stays
			// inside the plot area.
			if(yy>plot_ymax) yy=plot_ymax;
			if(yy<plot_xmin) yy=plot_xmin;
			drawMiniStar(image, serverimagecolor, i, Math.round(yy));
			}
		return;
	}
}
