/*
 * Renders a bar chart image of one cluster job's recent performance series for the web admin
 * pages. execute reads the job key, chart type, minimum Y scale and refresh interval from the
 * request, and takes the matching series from WebAdmin.clusterJobPerformanceTable. It draws
 * titles, an optional real-time comment, both axes and one red bar per sample onto a ServerImage,
 * and the image bytes become the response. findMaxYscale fixes the single scale that both
 * paintYscale and the bar heights divide by.
 */
package syteto.jobcontroller;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.femtowebserver.httpd.HttpResponse;
import syteto.femtowebserver.httpd.HttpdProperties;
import syteto.femtowebserver.httpd.HttpdWebletInterface;
import syteto.utils.Lib;
import syteto.webadmininterface.WebAdmin;

/**
 * Display a bar chart image of recent cluster job performance data.
 *
 */

public class JobPerformanceDataImageWeblet implements HttpdWebletInterface {
	// image types to display
	public static final int IMAGE_TYPE_TRANSACTION_RATE = 1;
	/**
	 * Values of the imageType request parameter that select which series is drawn.
	 */
	public static final int IMAGE_TYPE_SESSION_FAILURES = 2;
	public static final int IMAGE_TYPE_CONCURRENT_USERS = 3;

	// coordinates and dimensions
	private static final int W = 180;
	/**
	 * The plot area is W by H pixels, surrounded by the left, right, top and bottom margins LB,
	 * RB, TB and BB, so the whole image is 231 by 156 pixels. Each sample takes 3 pixels of width,
	 * so the 180-pixel plot fits 60 bars.
	 */
	private static final int H = 100;
	private static final int LB = 35;
	private static final int RB = 16;
	private static final int TB = 30;
	private static final int BB = 26;
	public static final int WIDTH = W + LB + RB;
	public static final int HEIGHT = H + TB + BB;

	public void execute(HttpRequest rqst, HttpResponse rspn, HttpdProperties props) throws Exception {
		// minYvalue sets a floor for the Y scale. refreshSeconds is used only to compute the
		// minute labels on the X axis.
		String key = rqst.getParameterString("jobPerformanceKey");
		int imageType = rqst.getParameterAsInt("imageType");
		int minYscale = rqst.getParameterAsInt("minYvalue");
		int refreshSeconds = rqst.getParameterAsInt("refreshSeconds");


		// The whole canvas starts in the frame color. The plot area is then filled white, or
		// ultra-light magenta when the table reports the job as near its end of test.
		ServerImage rawImage = new ServerImage("", W+LB+RB, H+TB+BB, new ServerImageColor(100, 189, 230));
		if (WebAdmin.clusterJobPerformanceTable.isNearEndOfTest(key)) {
			rawImage.setDefaultColor(ServerImageColor.ultraLightMangenta());
		} else {
			rawImage.setDefaultColor(ServerImageColor.white());
		}

		rawImage.fillRect(LB, TB, W, H);


		float[] rawImageData = null;
		switch (imageType) {
			case IMAGE_TYPE_TRANSACTION_RATE:
				drawTitle(rawImage, "Web Transaction Rate");
				drawYscaleTitle(rawImage, "tr/sec");
				rawImageData = WebAdmin.clusterJobPerformanceTable.getWebTransactionRateDiffSet(key);
				break;
				
			case IMAGE_TYPE_SESSION_FAILURES:
				drawTitle(rawImage, "Session Failures");
				drawYscaleTitle(rawImage, "   #");
				rawImageData = toFloatArray(WebAdmin.clusterJobPerformanceTable.getFailedLoopsDiffSet(key));
				break;
				
			case IMAGE_TYPE_CONCURRENT_USERS:
				drawTitle(rawImage, "Concurrent Active Users");
				drawYscaleTitle(rawImage, "   #");
				rawImageData = toFloatArray(WebAdmin.clusterJobPerformanceTable.getActiveThreadsSet(key));
				break;
		}
		
		// An optional real-time comment is written in green at the top-left inside the plot area,
		// shortened with Lib.truncateString to 28.
		String comment = WebAdmin.clusterJobPerformanceTable.getRealTimeComment(key);
		if (comment != null) {
			rawImage.setDefaultColor(ServerImageColor.forestgreen());
			rawImage.draw6x8Text(Lib.truncateString(comment, 28, ".."), LB+5, TB+4);
		}
		

		// The scale is computed before any axis is painted because the Y labels and every bar
		// height both divide by it.
		float maxYscale = findMaxYscale(rawImageData, minYscale);
		paintXscale(rawImage, refreshSeconds);
		paintYscale(rawImage, maxYscale);
		rawImage.setDefaultColor(ServerImageColor.red());
		for (int i = 0; i < rawImageData.length; i++) {
			// Bar i stands at x = LB+1+3i with height H*value/maxYscale, truncated to int. For
			// example, value 37 on a scale of 50 gives 74 pixels, so the line runs from y=56 down
			// to the baseline at y=130.
			int xPos = LB + 1 + i*3;
			int yPix = (int)((float)(H)*(rawImageData[i]/maxYscale));
			try {
				rawImage.drawLine(xPos, TB+H-yPix, xPos, TB+H);
			} catch (ArrayIndexOutOfBoundsException e) {
				System.out.println("--- vvv --- image calculation error --- vvv ---");
				System.out.println("JobPerformanceDataImageWeblet: imageType = "+imageType);
				System.out.println("xPos = "+xPos);
				System.out.println("TB = "+TB);
				System.out.println("H = "+H);
				System.out.println("yPix = "+yPix);
				System.out.println("rawImageData.length = "+rawImageData.length);
				for (int j = 0; j < rawImageData.length; j++) {
					System.out.println("rawImageData["+j+"] = "+rawImageData[j]);
				}
				System.out.println("maxYscale = "+maxYscale);
				System.out.println("--- ^^^ --- image calculation error --- ^^^ ---");
				break;
			}
		}

		rspn.setContent(rawImage.getImageBytes());
		// The response is labelled as a GIF image.
		rspn.setContentType("IMAGE/GIF");
	}

	/**
	 * Starts from 1, or from minYscale when that is larger, and raises this to the largest sample.
	 * It then rounds up to the next step of the 1, 2.5, 5 series in each power of ten, capped at
	 * 10000. For example, a peak of 37 gives 50, and minYscale 120 with a peak of 80 gives 250.
	 */
	private float findMaxYscale(float[] rawImageData, int minYscale) {
		float maxYscale = 1;
		if (minYscale > 1) {
			maxYscale = minYscale;
		}
		
		for (int i = 0; i < rawImageData.length; i++) {
			if (rawImageData[i] > maxYscale) {
				maxYscale = rawImageData[i];
			}
		}

		if (maxYscale <= 1) {
			maxYscale = 1;
		} else if (maxYscale <= 2.5) {
			maxYscale = 2.5F;
		} else if (maxYscale <= 5) {
			maxYscale = 5;
		} else if (maxYscale <= 10) {
			maxYscale = 10;
		} else if (maxYscale <= 25) {
			maxYscale = 25;
		} else if (maxYscale <= 50) {
			maxYscale = 50;
		} else if (maxYscale <= 100) {
			maxYscale = 100;
		} else if (maxYscale <= 250) {
			maxYscale = 250;
		} else if (maxYscale <= 500) {
			maxYscale = 500;
		} else if (maxYscale <= 1000) {
			maxYscale = 1000;
		} else if (maxYscale <= 2500) {
			maxYscale = 2500;
		} else if (maxYscale <= 5000) {
			maxYscale = 5000;
		} else {
			maxYscale = 10000;
		}

		return maxYscale;
	}

	private void paintXscale(ServerImage rawImage, int refreshSeconds) {
		rawImage.setDefaultColor(ServerImageColor.black());

		int sd = 12 * 3;
		for (int i = 1; i < 5; i++) {
			int xPos = LB + sd * i;
			for (int k = TB; k < TB+H; k++) {
				if (k%3 == 0) {
					rawImage.drawPoint(xPos, k);
				}
			}
		}
		rawImage.drawLine(LB, TB+H, LB+W+1, TB+H);
		rawImage.drawXarrow(LB+W+2, TB+H-3);

		// seconds is the span of one grid interval, 12 samples of refreshSeconds each, and xStep
		// is W/5 = 36 pixels. Labels run from the oldest at the left to 0 at the right:
		// refreshSeconds 10 gives 120 seconds per interval and labels -10, -8, -6, -4, -2, 0.
		// Integer division truncates, so short intervals can repeat a label.
		int seconds = (refreshSeconds * 60)/5;
		int xStep = (LB+W-LB)/5;
		for (int i = 5; i >= 0; i--) {
			int xPos = i * xStep;
			int minutes = (5-i)*seconds/60;
			String valueStr = minutes+"";
			if (minutes > 0) {
				valueStr = "-"+valueStr;
			} else {
				valueStr = " "+valueStr;
			}
			rawImage.draw5x7Text(valueStr, LB+xPos-7, TB+H+5);
		}
		rawImage.draw5x7Text("minutes", LB+W-31, TB+H+15);
	}
	
	/**
	 * Builds six labels at 0, 20, 40, 60, 80 and 100 percent of maxYscale, placed 20 pixels apart.
	 * Scales 1 and 2.5 are not multiples of 5, so they keep the float text: 2.5 gives 0.0, 0.5,
	 * 1.0, 1.5, 2.0, 2.5. Every other scale uses Lib.formatInt of the integer value.
	 */
	private void paintYscale(ServerImage rawImage, float maxYscale) {
		rawImage.setDefaultColor(ServerImageColor.black());
		String[] ys = new String[6];
		int[] yp = new int[6];
		for (int i = 5; i >= 0; i--) {
			float yVal = (maxYscale*0.2F)*i;
			int yPos = (H*i)/5;
			ys[i] = ""+Lib.formatInt((int)yVal);
			if (maxYscale%5 != 0) {
				ys[i] = ""+yVal;
			}
			yp[i] = yPos;
		}
		
		// pad right justify
		int tlen = 0;
		// Every label is left-padded with spaces to the length of the longest, so a single x
		// position computed from ys[0] right-aligns them all against the axis.
		for (int i = 5; i >= 0; i--) {
			String str = ys[i];
			if (str.length() > tlen) {
				tlen = str.length();
			}
		}
		for (int i = 5; i >= 0; i--) {
			while (ys[i].length() < tlen) {
				ys[i] = " "+ys[i];
			}
		}
		
		int xPos = LB - rawImage.get5x7TextWidth(ys[0]) - 3;
		for (int i = 5; i >= 0; i--) {
			// Moving the text 4 pixels above its tick position makes it sit on its grid line.
			rawImage.draw5x7Text(""+ys[i], xPos, TB+H-yp[i]-4);
		}
		
		// Dotted horizontal grid lines at 20, 40, 60 and 80 pixels above the baseline match the
		// label steps, with a dot at every even x.
		for (int i = 1; i < 5; i++) {
			 int yPos = TB+H-20*i;			 
			 for (int k = LB; k < LB+W; k++) {
				 if (k%2 == 0) {
					rawImage.drawPoint(k, yPos-1);
				 }
			 }
		}			
		// The Y axis sits one pixel left of the plot area and reaches 3 pixels above it, toward
		// the arrow.
		rawImage.drawLine(LB-1, TB-3, LB-1, TB+H);
		rawImage.drawYarrow(LB-4, TB-10);
	}
	
	private static void drawTitle(ServerImage rawImage, String text) {
		rawImage.setDefaultColor(ServerImageColor.black());
		// Centres the title over the plot area rather than over the whole image, 8 pixels from the
		// top.
		rawImage.draw6x8Text(text, LB+(W/2)-(rawImage.get6x8TextWidth(text)/2), 8);
	}
	
	private static void drawYscaleTitle(ServerImage rawImage, String text) {
		rawImage.setDefaultColor(ServerImageColor.black());
		rawImage.draw5x7Text(text, LB-30, TB-20);
	}
	
	/**
	 * Widens an integer series for the float-based scale and bar code, and a null series stays
	 * null. Long values above 2^24 can be rounded when converted to float.
	 */
	private float[] toFloatArray(long[] longSet) {
		if (longSet == null) {
			return null;
		}
		float[] floatSet = new float[longSet.length];
		for(int i = 0; i < longSet.length; i++) {
			floatSet[i] = (float)longSet[i];
		}
		return floatSet;
	}
	
	private float[] toFloatArray(int[] intSet) {
		if (intSet == null) {
			return null;
		}
		float[] floatSet = new float[intSet.length];
		for(int i = 0; i < intSet.length; i++) {
			floatSet[i] = (float)intSet[i];
		}
		return floatSet;
	}
}
