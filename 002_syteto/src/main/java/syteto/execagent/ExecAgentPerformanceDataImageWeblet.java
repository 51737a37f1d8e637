/*
 * Draws one job's performance history as a GIF line chart for the web admin pages. The request
 * names a performance set, a series type, a minimum y-scale and the refresh interval. The weblet
 * fills the plot area, choosing the colour by whether the test is near its end. It then picks the
 * series and titles, overlays any live real-time comment, rounds the y maximum up to a fixed step
 * and paints both axes. Last, it draws one red vertical bar per sample.
 */
package syteto.execagent;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;
import syteto.webadmininterface.WebAdmin;

////////////////////////////////////////////////////////////////////////////////
//
// CLASS ExecAgentPerformanceDataImageWeblet
//
////////////////////////////////////////////////////////////////////////////////

/**
 * Displays the performance data in an image.
 *
 */
public class ExecAgentPerformanceDataImageWeblet implements HttpdWebletInterface
{
	/** Image type for the web transaction rate. */
	public static final int IMAGE_TYPE_TRANSACTION_RATE = 1;
	/** Image type for failed loops. */
	public static final int IMAGE_TYPE_SESSION_FAILURES = 2;
	/** Image type for active threads. */
	public static final int IMAGE_TYPE_CONCURRENT_USERS = 3;

	/**
	 * Plot geometry in pixels; the image is 35+180+16 = 231 wide and 30+100+26 = 156 high, and the
	 * 60 buffered samples at 3 px each span exactly the 180 px plot width.
	 */
	private static final int PLOT_WIDTH = 180;
	private static final int PLOT_HEIGHT = 100;
	private static final int LEFT_BORDER = 35;
	private static final int RIGHT_BORDER = 16;
	private static final int TOP_BORDER = 30;
	private static final int BOTTOM_BORDER = 26;

	/** The width of the performance data image. */
	public static final int WIDTH = LEFT_BORDER + PLOT_WIDTH + RIGHT_BORDER;
	/** The height of the performance data image. */
	public static final int HEIGHT = TOP_BORDER + PLOT_HEIGHT + BOTTOM_BORDER;

	/** Constructor. */
	public ExecAgentPerformanceDataImageWeblet()
	{
	}

////////////////////////////////////////////////////////////////////////////////

	/** Executes this weblet.
	@param req the request
	@param res the response
	@param ctx the http context
	@throws Exception
	*/
	public void execute(HttpRequest req,HttpResponse res,HttpdProperties ctx) throws Exception
	{
		String jobPerformanceKey = req.getParameterString("jobPerformanceKey");
		int imageType = req.getParameterAsInt("imageType");
		int minYvalue = req.getParameterAsInt("minYvalue");
		int refreshSeconds = req.getParameterAsInt("refreshSeconds");

		// The colour passed here covers the whole image, so the borders keep it while the plot
		// rectangle is refilled below.
		ServerImage img = new ServerImage("",WIDTH,HEIGHT, new ServerImageColor(100,189,230));

		// Tinting the plot area makes a test that is near its end visible in the chart itself.
		if(WebAdmin.jobPerformanceTable.isNearEndOfTest(jobPerformanceKey) == true)
			img.setDefaultColor(ServerImageColor.ultraLightMangenta());
		else img.setDefaultColor(ServerImageColor.white());
		img.fillRect(LEFT_BORDER,TOP_BORDER,PLOT_WIDTH,PLOT_HEIGHT);

		float yvalues[] = null;
		switch(imageType)
		{
			case IMAGE_TYPE_TRANSACTION_RATE:
			{
				drawTitle(img,"Web Transaction Rate");
				drawYscaleTitle(img,"tr/sec");
				yvalues = WebAdmin.jobPerformanceTable.getWebTransactionRateDiffSet(jobPerformanceKey);
				break;
			}
			case IMAGE_TYPE_SESSION_FAILURES:
			{
				drawTitle(img,"Session Failures");
				drawYscaleTitle(img,"   #");
				// Failure and thread counts arrive as integer arrays and are widened to float, so
				// the scaling and bar code handles a single element type.
				yvalues = toFloatArray(WebAdmin.jobPerformanceTable.getFailedLoopsDiffSet(jobPerformanceKey));
				break;
			}
			case IMAGE_TYPE_CONCURRENT_USERS:
			{
				drawTitle(img,"Concurrent Active Users");
				drawYscaleTitle(img,"   #");
				yvalues = toFloatArray(WebAdmin.jobPerformanceTable.getActiveThreadsSet(jobPerformanceKey));
				break;
			}
		}

		// do we have a real-time comment to draw?
		String rtc = WebAdmin.jobPerformanceTable.getRealTimeComment(jobPerformanceKey);
		if(rtc != null)
		{
			img.setDefaultColor(ServerImageColor.forestgreen());
			// The comment is drawn inside the plot's top-left corner after the background fill, so
			// it is not painted over by the fill.
			img.draw6x8Text(Lib.truncateString(rtc,28,".."),LEFT_BORDER+5,TOP_BORDER+4);
		}

		// find biggest y-scale value to paint
		float yScaleMax = findMaxYscale(yvalues,minYvalue);

		paintXscale(img,refreshSeconds);
		paintYscale(img,yScaleMax);

		img.setDefaultColor(ServerImageColor.red());
		for(int i=0;i < yvalues.length;i++)
		{
			int x = LEFT_BORDER + (i*3) + 1;
			// Bar height is the value's share of the rounded maximum times 100 px, measured up
			// from the x-axis at y=130; with max 25 and value 10 the bar runs from y=90 to y=130
			// at x=36 for sample 0.
			img.drawLine(x,PLOT_HEIGHT+TOP_BORDER-(int)(((float)PLOT_HEIGHT) * (yvalues[i]/yScaleMax)),x,PLOT_HEIGHT + TOP_BORDER);
		}

		res.setContent(img.getImageBytes());
		res.setContentType("IMAGE/GIF");
	} // execute

	/**
	 * Starts from 1, or from minYvalue when it is above 1, so a quiet series still gets a fixed
	 * minimum scale; negative samples never lower it.
	 */
	private float findMaxYscale(float yvalues[],int minYvalue)
	{
		float yScaleMax = 1;
		if(minYvalue > 1) yScaleMax = (float)minYvalue;
		for(int i=0;i < yvalues.length;i++)
		{
			if(yvalues[i] > yScaleMax) yScaleMax = yvalues[i];
		}
		// Rounds up to the next step of 1, 2.5 and 5 times powers of ten, e.g. a peak of 37
		// becomes 50; anything above 5000 becomes 10000.
		if(yScaleMax <= 1) yScaleMax = 1;
		else
		if(yScaleMax <= 2.5f) yScaleMax = 2.5f;
		else
		if(yScaleMax <= 5) yScaleMax = 5;
		else
		if(yScaleMax <= 10) yScaleMax = 10;
		else
		if(yScaleMax <= 25) yScaleMax = 25;
		else
		if(yScaleMax <= 50) yScaleMax = 50;
		else
		if(yScaleMax <= 100) yScaleMax = 100;
		else
		if(yScaleMax <= 250) yScaleMax = 250;
		else
		if(yScaleMax <= 500) yScaleMax = 500;
		else
		if(yScaleMax <= 1000) yScaleMax = 1000;
		else
		if(yScaleMax <= 2500) yScaleMax = 2500;
		else
		if(yScaleMax <= 5000) yScaleMax = 5000;
		else yScaleMax = 10000;
		return(yScaleMax);
	} // findMaxYscale

////////////////////////////////////////////////////////////////////////////////

	private void paintXscale(ServerImage img,int refreshSeconds)
	{
		// draw xscale vertical ticks
		img.setDefaultColor(ServerImageColor.black());
		// Four dotted vertical grid lines at x = 71, 107, 143 and 179 divide the plot into fifths,
		// and only rows with y divisible by 3 are set.
		int x_spacing = PLOT_WIDTH / 5;
		for(int i=1;i < (PLOT_WIDTH / x_spacing);i++)
		{
			int x = LEFT_BORDER + (x_spacing * i);
			for(int y=TOP_BORDER;y < (TOP_BORDER + PLOT_HEIGHT);y++)
			{
				if((y % 3) == 0) img.drawPoint(x,y);
			}
		}

		// draw xscale horizontal line
		img.drawLine(LEFT_BORDER,TOP_BORDER + PLOT_HEIGHT,LEFT_BORDER + PLOT_WIDTH + 1,TOP_BORDER + PLOT_HEIGHT);

		// draw xscale arrow
		img.drawXarrow(LEFT_BORDER + PLOT_WIDTH + 2,TOP_BORDER + PLOT_HEIGHT - 3);

		// display xscale text values

		int sc = (refreshSeconds * 60) / 5; // # of seconds per tick
		// Label spacing equals x_spacing (180/5) so labels sit under the grid lines.
		int sp = 36;
		for(int i=5;i >= 0;i--)
		{
			int x = i * sp;
			// Labels count back from the right edge in whole minutes; with refreshSeconds 5, sc is
			// 60 and labels read -5 … -1, 0. Integer division truncates fractional minutes, and
			// zero gets a space in place of the minus sign to keep alignment.
			int tv = ((5 - i) * sc)/60;
			String s = "" + tv;
			if(tv > 0) s = "-" + s;
			else s = " " + s;
			img.draw5x7Text(s,LEFT_BORDER + x - 7,TOP_BORDER + PLOT_HEIGHT + 5);
		}
		img.draw5x7Text("minutes",LEFT_BORDER + PLOT_WIDTH - 31,TOP_BORDER + PLOT_HEIGHT + 15);
	} // paintXscale

////////////////////////////////////////////////////////////////////////////////

	private void paintYscale(ServerImage img,float yScaleMax)
	{
		img.setDefaultColor(ServerImageColor.black());
		String ytext[] = new String[6];
		int ytextHeightOffset[] = new int[6];
		for(int i=5;i >= 0;i--)
		{
			// Six labels at 0 %, 20 % … 100 % of the maximum, placed 20 px apart from the x-axis
			// upward.
			float yscaleValue = (yScaleMax * 0.2f) * i;
			ytextHeightOffset[i] = (PLOT_HEIGHT * i)/5;
			ytext[i] = "" + Lib.formatInt((int)yscaleValue);
			// scale steps are fractional unless the maximum is a multiple of 5
			if((yScaleMax % 5) != 0) ytext[i] = "" + yscaleValue;
		}
		int maxDigits = 0;
		for(int i=5;i >= 0;i--)
		{
			if(ytext[i].length() > maxDigits) maxDigits = ytext[i].length();
		}
		// Left-padding to a common length right-aligns the labels, so one offset taken from
		// ytext[0] serves all of them.
		for(int i=5;i >= 0;i--)
		{
			while(ytext[i].length() < maxDigits) ytext[i] = " " + ytext[i];
		}

		int tlen = img.get5x7TextWidth(ytext[0]);
		int x_offset = (LEFT_BORDER - tlen) - 3;
		for(int i=5;i >= 0;i--)
		{
			img.draw5x7Text("" + ytext[i],x_offset,TOP_BORDER + PLOT_HEIGHT - ytextHeightOffset[i] - 4);
		}

		// draw yscale horizontal ticks
		int y_spacing = PLOT_HEIGHT / 5;
		// Dotted horizontal grid lines at 20 px intervals are drawn one row above each label
		// height, setting even x pixels only.
		for(int i=1;i < (PLOT_HEIGHT / y_spacing);i++)
		{
			int y = TOP_BORDER + PLOT_HEIGHT - (y_spacing * i);
			for(int x=LEFT_BORDER;x < (LEFT_BORDER + PLOT_WIDTH);x++)
			{
				if((x % 2) == 0) img.drawPoint(x,y-1);
			}
		}

		// The y-axis sits one pixel left of the plot and extends 3 px above it to meet the arrow.
		img.drawLine(LEFT_BORDER-1,TOP_BORDER-3,LEFT_BORDER-1,TOP_BORDER + PLOT_HEIGHT);
		img.drawYarrow(LEFT_BORDER - 4,TOP_BORDER - 10);
	} // paintYscale

////////////////////////////////////////////////////////////////////////////////

	// draw headline

	private static void drawTitle(ServerImage img,String s)
	{
		img.setDefaultColor(ServerImageColor.black());
		// Centres the title on the plot's midpoint x = 125, 22 px above the plot.
		img.draw6x8Text(s,(LEFT_BORDER + (PLOT_WIDTH / 2)) - (img.get6x8TextWidth(s) / 2),TOP_BORDER - 22);
	} // drawTitle


	private static void drawYscaleTitle(ServerImage img,String s)
	{
		img.setDefaultColor(ServerImageColor.black());
		img.draw5x7Text(s,5,TOP_BORDER - 20);
	} // drawYscaleTitle

////////////////////////////////////////////////////////////////////////////////

	private float[] toFloatArray(long l[])
	{
		// A null input returns null, so a missing performance set reaches the caller as a null
		// series.
		if(l == null) return(null);
		float f[] = new float[l.length];
		for(int i=0;i < l.length;i++) f[i] = (float)l[i];
		return(f);
	} // toFloatArray


	private float[] toFloatArray(int l[])
	{
		if(l == null) return(null);
		float f[] = new float[l.length];
		for(int i=0;i < l.length;i++) f[i] = (float)l[i];
		return(f);
	} // toFloatArray

////////////////////////////////////////////////////////////////////////////////

} // class ExecAgentPerformanceDataImageWeblet
