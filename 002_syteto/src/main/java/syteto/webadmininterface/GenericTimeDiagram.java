package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;
import syteto.utils.PerformanceData;
import syteto.utils.PerformanceDataRealTimeComment;

import java.util.Vector;

/**
 * Generic diagram painting utilities for the web admin interface.
 * Paints time based charts with scales, titles and info values.
 */
public class GenericTimeDiagram {

	/**
	 * Default plot area and border sizes; a total default image is 600+60+67 = 727 pixels wide and
	 * 240+70+62 = 372 high.
	 */
	public static final int defaultW=600; // center width
	public final static int defaultH=240; // center height
	public final static int defaultLB=60; // left border
	public final static int defaultRB=67; // right border
	public final static int defaultTB=70; // top border
	public final static int defaultBB=62; // bottom border

	private int W=defaultW; // center width
	private int H=defaultH; // center height
	private int LB=defaultLB; // left border
	private int RB=defaultRB; // right border
	private int TB=defaultTB; // top border
	private int BB=defaultBB; // bottom border

	/**
	 * Both are -1 until drawXTimeScale and drawYValueScale set them, so those must run before
	 * transformX or transformY.
	 */
	private long xScaleMaxSec = -1;
	private double yScaleMaxValue = -1;

	public static int getDefaultWidth() {
		return defaultW+defaultLB+defaultRB;
	}

	public static int getDefaultHeight() {
		return defaultH+defaultTB+defaultBB;
	}

	public static int getDefaultW() {
		return defaultW;
	}

	public static int getDefaultH() {
		return defaultH;
	}

	public static int getDefaultLB() {
		return defaultLB;
	}

	public static int getDefaultRB() {
		return defaultRB;
	}

	public static int getDefaultTB() {
		return defaultTB;
	}

	public static int getDefaultBB() {
		return defaultBB;
	}

	/**
	 * Request parameters:
	 * - W center width
	 * - H center height
	 * - LB left border width
	 * - RB right border width
	 * - TB top border width
	 * - BB bottom border width
	 * Only values greater than zero are applied.
	 *
	 * @param request
	 *            http request
	 */
	public void resize(HttpRequest request) {
		// A missing or non-positive parameter keeps the current value, so one call can resize only
		// some of the dimensions.
		if(request.getParameterAsInt("W")>0)
			W = request.getParameterAsInt("W");
		if(request.getParameterAsInt("H")>0)
			H = request.getParameterAsInt("H");
		if(request.getParameterAsInt("LB")>0)
			LB = request.getParameterAsInt("LB");
		if(request.getParameterAsInt("RB")>0)
			RB = request.getParameterAsInt("RB");
		if(request.getParameterAsInt("TB")>0)
			TB = request.getParameterAsInt("TB");
		if(request.getParameterAsInt("BB")>0)
			BB = request.getParameterAsInt("BB");
	}

	/**
	 * All borders included.
	 *
	 * @return total diagram width
	 */
	public int getWidth() {
		return LB+W+RB;
	}

	/**
	 * All borders included.
	 *
	 * @return total diagram height
	 */
	public int getHeight() {
		return TB+H+BB;
	}

	public int getW() {
		return W;
	}

	public int getH() {
		return H;
	}

	public int getLB() {
		return LB;
	}

	public int getRB() {
		return RB;
	}

	public int getTB() {
		return TB;
	}

	public int getBB() {
		return BB;
	}

	/**
	 * Collects the cached result of every request parameter whose name starts with "key_"; keys
	 * not found in the cache are skipped, so the array can be shorter than the number of such
	 * parameters, or empty.
	 */
	public PerformanceData[] getPerformanceDataFromCache(HttpRequest request) {
		Vector v = new Vector();
		String[] paramNames = request.getParameterNames();
		for(int pi=0; pi<paramNames.length; pi++) {
			if(paramNames[pi].startsWith("key_")) {
				AnalyseLoadtestResultCacheItem item = AnalyseLoadtestResultCache.getItem(request.getParameter(paramNames[pi]));
				if (item != null)
					v.addElement(item.getPerformanceData());
			}
		}
		PerformanceData[] performanceData = new PerformanceData[v.size()];
		for(int i=0; i<v.size(); i++) {
			performanceData[i] = (PerformanceData) v.elementAt(i);
		}
		return performanceData;
	}

	/**
	 * Same filter as getPerformanceDataFromCache, returning the keys instead, in the same order.
	 */
	public String[] getPerformanceDataKeysFromCache(HttpRequest request) {
		Vector v = new Vector();
		String[] paramNames = request.getParameterNames();
		for(int pi=0; pi<paramNames.length; pi++) {
			if(paramNames[pi].startsWith("key_")) {
				String key = request.getParameter(paramNames[pi]);
				AnalyseLoadtestResultCacheItem item = AnalyseLoadtestResultCache.getItem(key);
				if (item != null)
					v.addElement(key);
			}
		}
		String[] result = new String[v.size()];
		for(int i=0; i<v.size(); i++)
			result[i] = (String) v.elementAt(i);
		return result;
	}

	public void drawTitle(ServerImage pi, String title) {
		/* Paint diagram title */
		int titleX = getWidth()/2 - pi.get8x8TextWidth(title) / 2;
		pi.setDefaultColor(ServerImageColor.black());
		pi.draw8x8Text(title, titleX, 14);

		// free edition warning in the middle of the diagram
		if(ProxySnifferSettings.key.isOnlyDemo()) {
			String title2 = "Proxy Sniffer Free Edition";
			titleX = getWidth()/2 - pi.get8x8TextWidth(title2) / 2;
			pi.setDefaultColor(ServerImageColor.red());
			pi.draw8x8Text(title2, titleX, getHeight()/2);
		}
	}

	public void drawSubTitle(ServerImage pi, String title) {
		/* Paint some additional sub title */
		String title2 = new String(title);
		int titleWidth = pi.get6x8TextWidth(title2);
		boolean charsRemoved = false;
		// Drops one character at a time until the text fits with 20 pixels spare on each side; the
		// "..." is added after the loop, so the final text can be slightly wider than that limit.
		while(titleWidth>getWidth()-40) {
			title2 = title2.substring(0, title2.length()-1);
			titleWidth = pi.get6x8TextWidth(title2);
			charsRemoved = true;
		}
		if(charsRemoved)
			title2 += "...";
		int titleX = getWidth()/2 - pi.get6x8TextWidth(title2) / 2;
		pi.setDefaultColor(ServerImageColor.blue());
		pi.draw6x8Text(title2, titleX, 26);
	}

	public void drawInfo(ServerImage pi, String info) {
		int y = getHeight()-20;
		int x = getWidth()/2 - pi.get6x8TextWidth(info) / 2;
		pi.setDefaultColor(ServerImageColor.black());
		pi.draw6x8Text(info, x, y);
	}

	/* ------------------------------------------------------ */

	/**
	 * Paint X-ordinate time scale.
	 * The time scale is between 0 seconds and seconds.
	 *
	 * @param pi
	 *            image
	 * @param seconds
	 *            scale max seconds
	 * @return max chart scale
	 */
	public long drawXTimeScale(ServerImage pi, long seconds) {
		// The scale is rounded up to a value that splits into ten readable steps, for example 37 s
		// becomes 40 s with steps of 4 s.
		long maxScale = roundToNiceScaleLong(seconds);

		// fix the minimum of ten seconds
		if(maxScale < 10)
			maxScale = 10;

		pi.setDefaultColor(ServerImageColor.black());
		pi.drawLine(LB, TB+H, LB+W-1, TB+H); // |_
		// Eleven labels and ten grid columns; the column at i == 10 starts at TB so it also closes
		// the right edge of the plot.
		for(int i=0; i<=10; i++) {
			if(i>=1) { // first space line is boring
				/* Big vertical space gaps */
				for(int j=(i==10)?TB:TB+5; j<TB+H; j+=5)
					pi.drawPoint(LB+i*W/10-1, j);
			}
			/* Time value under the vertical gaps line */
			long scaleSeconds = ((maxScale/10)*i);
			long hours = scaleSeconds/3600;
			long secondsOfHour = scaleSeconds - (hours*3600);
			long minutes = secondsOfHour/60;
			long secondsOfMinute = secondsOfHour - (minutes*60);
			String hoursText = ""+hours;
			String minutesText = ""+minutes;
			String secondsText = ""+secondsOfMinute;
			if(minutesText.length()<2)
				minutesText = "0" + minutesText;
			if(secondsText.length()<2)
				secondsText = "0" + secondsText;
			String valText = hoursText + ":" + minutesText + ":" + secondsText;

			// The label is shifted left by the width of the hours part so the colons stay under
			// the grid line.
			pi.draw5x7Text(valText, LB+i*W/10 -3 -(5+1)*hoursText.length(), TB+H+10);
		}
		pi.drawLine(LB+W, TB+H, LB+W+11, TB+H);
		pi.drawXarrow(LB+W+12, TB+H-3);
		pi.draw5x7Text("time", LB+W+27, TB+H-2);

		// Stored so that transformX maps seconds onto this scale.
		xScaleMaxSec = maxScale;
		return maxScale;
	}

	/**
	 * Paints the "time" ordinate comments.
	 *
	 * @param pi
	 *            image
	 * @param realTimeComments
	 *            time comments in temporal order
	 */
	public void drawRealTimeComments(ServerImage pi, PerformanceDataRealTimeComment[] realTimeComments) {
		if(realTimeComments==null)
			return;
		ServerImageColor defaultColor = pi.getDefaultColor();
		pi.setDefaultColor(ServerImageColor.forestgreen());
		for(int i=0; i<realTimeComments.length; i++) {
			/* Comment indicator line */
			PerformanceDataRealTimeComment comment = realTimeComments[i];
			int x = transformX(((float)comment.getElapsedTimeMillis())/1000);
			// The last comment gets the top row and earlier ones sit 10 pixels lower each, so the
			// text rows do not overlap.
			int y = TB+(realTimeComments.length-1-i)*10 -10;
			pi.drawLine(x, y+2, x, TB+H-1);

			/* display the comment text if it is less than 38 chars, otherwise truncate text */
			String text = Lib.truncateString(comment.getRealTimeComment(), 38, "..");
			// Text goes right of the marker in the left half of the plot and left of it in the
			// right half, so it stays inside the image.
			if(x<LB+W/2) {
				/* draw the text right */
				drawRealTimeMarkRight(pi, x, y+5);
				pi.draw6x8Text(text, x+7, y+2);
			} else {
				/* draw the text left */
				drawRealTimeMarkLeft(pi, x, y+5);
				pi.draw6x8Text(text, x-(5+pi.get6x8TextWidth(text)), y+2);
			}
		}
		pi.setDefaultColor(defaultColor);
	}

	private void drawRealTimeMarkRight(ServerImage pi, int x, int y) {
		pi.drawLine(x+1, y-2, x+1, y+2);
		pi.drawLine(x+2, y-1, x+2, y+1);
		pi.drawPoint(x+3, y);
	}

	private void drawRealTimeMarkLeft(ServerImage pi, int x, int y) {
		pi.drawLine(x-1, y-2, x-1, y+2);
		pi.drawLine(x-2, y-1, x-2, y+1);
		pi.drawPoint(x-3, y);
	}

	/**
	 * Paint Y-ordinate value scale.
	 * The value scale displays data for individual requests. To display
	 * the data correctly scale it relative to the max data value.
	 *
	 * @param pi
	 *            image
	 * @param dataName
	 *            name of the displayed data
	 * @param maxValue
	 *            scale max value
	 * @return max chart scale
	 */
	public double drawYValueScale(ServerImage pi, String dataName, double maxValue) {
		// Rounded up to a 1, 2 or 5 step, for example 3.7 becomes 5 and 0.3 becomes 0.5.
		double maxScale = roundToNiceScale125(maxValue);

		pi.setDefaultColor(ServerImageColor.black());
		pi.drawLine(LB-1, TB, LB-1, TB+H); // mark left border, |___

		for(int i=0; i<=10; i++) {

			if(i<10) {
				/* Big horizontal space gaps */
				for(int j=LB; j<LB+W; j+=3)
					pi.drawPoint(j+2, TB+i*H/10);
			}
		}

		/* --- make a temp array with all the text values --- */
		String[] valStr = new String[11];
		/* find each values round decimal place */
		int maxSignificant = 0;
		// Values are rounded to three decimals before being turned into text, so float noise does
		// not make the labels longer.
		for(int i=0; i<=10; i++) {
			double val = ((maxScale/10.0)*i);
			// limit numbers to three digits behind comma
			val = Math.rint(val*1000)/1000;
			valStr[i] = ""+val;
			if(valStr[i].indexOf('.')>maxSignificant)
				maxSignificant = valStr[i].indexOf('.');
		}
		/* now add spaces to the strings till all of them are at the same
		 * decimal place */
		for(int i=0; i<=10; i++) {
			// Left padding lines up the decimal points, for example "0.0", "10.0" and "100.0" are
			// padded to the point position of "100.0".
			while(valStr[i].indexOf('.')<maxSignificant)
				valStr[i] = " " + valStr[i];
		}
		/* if after the decimal place all elemets are 0, remove them all */
		boolean allZero = true;
		for(int i=0; i<=10; i++) {
			// The ".0" suffix is removed only if every label has it, so integer and fractional
			// labels never mix.
			if(!valStr[i].endsWith(".0")) {
				allZero = false;
				break;
			}
		}
		if(allZero) {
			for(int i=0; i<=10; i++)
				valStr[i] = valStr[i].substring(0, valStr[i].length()-2);
		}

		/* Find the longest text width */
		int encaseMaxWidth = 0;
		for(int i=0; i<=10; i++) {
			int width = pi.get5x7TextWidth(valStr[i]);
			if(width>encaseMaxWidth)
				encaseMaxWidth=width;
		}

		/* paint the values */
		int overheadX = LB-encaseMaxWidth-8;

		for(int i=0; i<=10; i++) {
			// Index 10-i puts the largest value at the top row.
			pi.draw5x7Text(valStr[10-i], overheadX, TB+i*H/10 -4);
		}

		pi.drawLine(LB-1, TB-1, LB-1, TB-1-6); // __| cuttin Y-ordinate
		pi.drawYarrow(LB-4, TB-1-7-6);
		// data name above the arrow
		pi.draw5x7Text(dataName, overheadX, TB-1-7-6-14);

		// Stored so that transformY maps values onto this scale.
		yScaleMaxValue = maxScale;
		return maxScale;
	}

	/**
	 * Round a double value so that it is easier to create a scale.
	 * (with meaningful marks on the scale)
	 *
	 * @param number
	 * @return rounded meaningfull scale value
	 */
	private static double roundToNiceScale1246810(double number) {
		if(number == 0)
			return number;
		if(number<0)
			return number;
		double cippedNumber = number;
		int factor10 = 0;
		// Brings the value into the range 1 to 10 and counts the power of ten to restore it
		// afterwards.
		while(cippedNumber>10) {
			cippedNumber = cippedNumber / 10;
			factor10++;
		}
		while(cippedNumber<1) {
			cippedNumber = cippedNumber * 10;
			factor10--;
		}
		if(cippedNumber<1)
			cippedNumber = 1;
		if(cippedNumber>1 && cippedNumber<2)
			cippedNumber = 2;
		if(cippedNumber>2 && cippedNumber<4)
			cippedNumber = 4;
		if(cippedNumber>4 && cippedNumber<6)
			cippedNumber = 6;
		if(cippedNumber>6 && cippedNumber<8)
			cippedNumber = 8;
		if(cippedNumber>8 && cippedNumber<10)
			cippedNumber = 10;
		if(factor10>0) {
			for(int i=0; i<factor10; i++)
				cippedNumber = cippedNumber * 10;
		}
		if(factor10<0) {
			for(int i=factor10; i<0; i++)
				cippedNumber = cippedNumber / 10;
		}
		return cippedNumber;
	}

	private static double roundToNiceScale125(double number) {

		if(number == 0)
			return number;
		if(number<0)
			return number;
		double cippedNumber = number;
		int factor10 = 0;
		while(cippedNumber>10) {
			cippedNumber = cippedNumber / 10;
			factor10++;
		}
		while(cippedNumber<1) {
			cippedNumber = cippedNumber * 10;
			factor10--;
		}
		if(cippedNumber<1)
			cippedNumber = 1;
		if(cippedNumber>1 && cippedNumber<2)
			cippedNumber = 2;
		if(cippedNumber>2 && cippedNumber<5)
			cippedNumber = 5;
		if(cippedNumber>5 && cippedNumber<10)
			cippedNumber = 10;
		if(factor10>0) {
			for(int i=0; i<factor10; i++)
				cippedNumber = cippedNumber * 10;
		}
		if(factor10<0) {
			for(int i=factor10; i<0; i++)
				cippedNumber = cippedNumber / 10;
		}
		return cippedNumber;
	}

	/**
	 * Integer version with finer steps (1.5, 2, 3, 4, 5, 6, 8, 10), for example 37 becomes 40 and
	 * 120 becomes 150; 1.5 is used only above 15, so 15 becomes 20.
	 */
	private static long roundToNiceScaleLong(long number) {


		if(number == 0)
			return number;
		if(number<0)
			return number;
		double cippedNumber = (double) number;
		int factor10 = 0;
		while(cippedNumber>10) {
			cippedNumber = cippedNumber / 10;
			factor10++;
		}
		while(cippedNumber<1) {
			cippedNumber = cippedNumber * 10;
			factor10--;
		}
		if(cippedNumber<1)
			cippedNumber = 1;
		if(number>15) {
			if(cippedNumber>1 && cippedNumber<1.5)
				cippedNumber = 1.5;
			if(cippedNumber>1.5 && cippedNumber<2)
				cippedNumber = 2;
		} else {
			if(cippedNumber>1 && cippedNumber<2)
				cippedNumber = 2;
		}
		if(cippedNumber>2 && cippedNumber<3)
			cippedNumber = 3;
		if(cippedNumber>3 && cippedNumber<4)
			cippedNumber = 4;
		if(cippedNumber>4 && cippedNumber<5)
			cippedNumber = 5;
		if(cippedNumber>5 && cippedNumber<6)
			cippedNumber = 6;
		if(cippedNumber>6 && cippedNumber<8)
			cippedNumber = 8;
		if(cippedNumber>8 && cippedNumber<10)
			cippedNumber = 10;
		if(factor10>0) {
			for(int i=0; i<factor10; i++)
				cippedNumber = cippedNumber * 10;
		}
		if(factor10<0) {
			for(int i=factor10; i<0; i++)
				cippedNumber = cippedNumber / 10;
		}
		return Math.round(cippedNumber);
	}

	/**
	 * Transform X value to image coordinate.
	 * Depends on width.
	 *
	 * @param x value to transform
	 * @return image x value
	 */
	public int transformX(float x) {
		// For example with W = 600, LB = 60 and a 300 s scale, x = 150 s maps to 60 + 300 = 360.
		return Math.round( (W*x) / xScaleMaxSec ) + LB;
	}

	/**
	 * Transform Y value to image coordinate.
	 * Depends on height.
	 *
	 * @param y y value to transform
	 * @return image y value
	 */
	public int transformY(float y) {
		// The y axis points down in the image, so the value is subtracted from the bottom of the
		// plot; with H = 240, TB = 70 and a scale of 50, y = 25 gives 190.
		int iy = Math.round( (H*y) / (float)yScaleMaxValue );
		return TB+H-iy;
	}

	public void drawYinfoLine(ServerImage pi, ServerImageColor color, float y, String infoText) {
		ServerImageColor defaultColor = pi.getDefaultColor();
		pi.setDefaultColor(color);
		int x1 = LB;
		int x2 = LB+W-1;
		int iy = transformY(y);
		// Drawing errors are ignored here, so a line far outside the scale does not stop the rest
		// of the diagram.
		try {
			pi.drawLine(x1, iy, x2, iy);
			if(infoText!=null)
				pi.draw5x7Text(infoText, x1+6, iy-8);
		} catch (Exception e) {
			// ignore
		}
		pi.setDefaultColor(defaultColor);
	}

	public void drawYinfoValue(ServerImage pi, float y, int decPlaces) {
		drawYinfoValue(pi, y, decPlaces, null);
	}

	public void drawYinfoValue(ServerImage pi, float y, int decPlaces, String infoText) {
		drawYinfoValue(pi, ServerImageColor.black(), y, decPlaces, infoText);
	}

	public void drawYinfoValue(ServerImage pi, ServerImageColor color, float y, int decPlaces, String infoText) {
		int iy = transformY(y);
		/* value pointer line */
		int x = LB+W;
		// The previous default color is put back at the end so callers keep their own drawing
		// color.
		ServerImageColor defaultColor = pi.getDefaultColor();
		pi.setDefaultColor(color);
		pi.drawLine(x, iy, x+4, iy);
		/* value display text */
		String text = Lib.formatFloat(y, decPlaces);
		int textSize = pi.get5x7TextWidth(text);
		pi.draw5x7Text(text, x+12, iy-3);
		/* additional information */
		if(infoText!=null) {
			pi.draw5x7Text(infoText, x+12+textSize+3, iy-3);
		}
		pi.setDefaultColor(defaultColor);
	}

	public void drawYinfoValue(ServerImage pi, long y) {
		drawYinfoValue(pi, y, null);
	}

	public void drawYinfoValue(ServerImage pi, long y, String infoText) {
		drawYinfoValue(pi, ServerImageColor.black(), y, infoText);
	}

	public void drawYinfoValue(ServerImage pi, ServerImageColor color, long y, String infoText) {
		int iy = transformY(y);
		/* value pointer line */
		int x = LB+W;
		ServerImageColor defaultColor = pi.getDefaultColor();
		pi.setDefaultColor(color);
		pi.drawLine(x, iy, x+4, iy);
		/* value display text */
		String text = ""+y;
		int textSize = pi.get5x7TextWidth(text);
		pi.draw5x7Text(text, x+12, iy-3);
		/* additional information */
		if(infoText!=null) {
			pi.draw5x7Text(infoText, x+12+textSize+3, iy-3);
		}
		pi.draw5x7Text(text, x+12, iy-3);

		pi.setDefaultColor(defaultColor);
	}
}
