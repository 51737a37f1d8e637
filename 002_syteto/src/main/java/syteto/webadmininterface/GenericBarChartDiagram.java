/*
 * Lays out and draws a bar chart image whose plot area is BW by BH pixels, surrounded by left,
 * right, top and bottom margins. The margins start from the static defaults and can be overridden
 * per request by resize(). It also collects the cached load-test results named by request
 * parameters starting with "key_". initBarChart must run before drawYscale, drawYValueScale or
 * either drawXValueScale, because those read the chart it stores. Positions come from LB, TB, BW
 * and BH, so resize has to happen before initBarChart and before any drawing.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageBarChart;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.PerformanceData;

import java.util.Vector;

public class GenericBarChartDiagram {
	private ServerImageBarChart barChart=null;

	public static final int defaultBW = 240;
	public static final int defaultBH = 200;

	public static final int defaultLB = 50;
	public static final int defaultRB = 225;
	public static final int defaultTB = 44;
	public static final int defaultBB = 46;

	/**
	 * With the defaults the image is 50+240+225 = 515 pixels wide.
	 */
	public static int getDefaultWidth() {
		return defaultLB+defaultBW+defaultRB;
	}
	
	/**
	 * With the defaults the image is 44+200+46 = 290 pixels high.
	 */
	public static int getDefaultHeight() {
		return defaultTB+defaultBH+defaultBB;
	}
	
	private int BW = defaultBW;
	private int BH = defaultBH;
	
	private int LB = defaultLB;
	private int RB = defaultRB;
	private int TB = defaultTB;
	private int BB = defaultBB;

	public static int getDefaultBW() {
		return defaultBW;
	}

	public static int getDefaultBH() {
		return defaultBH;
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
	 * Only a parameter value above zero replaces a field, so any value of zero or less keeps the
	 * current size.
	 */
	public void resize(HttpRequest request) {
		if (request.getParameterAsInt("BW") > 0) {
			BW = request.getParameterAsInt("BW");
		}
		if (request.getParameterAsInt("BH") > 0) {
			BH = request.getParameterAsInt("BH");
		}
		if (request.getParameterAsInt("LB") > 0) {
			LB = request.getParameterAsInt("LB");
		}
		if (request.getParameterAsInt("RB") > 0) {
			RB = request.getParameterAsInt("RB");
		}
		if (request.getParameterAsInt("TB") > 0) {
			TB = request.getParameterAsInt("TB");
		}
		if (request.getParameterAsInt("BB") > 0) {
			BB = request.getParameterAsInt("BB");
		}
	}

	public int getWidth() {
		return LB + BW + RB;
	}

	public int getHeight() {
		return TB + BH + BB;
	}
	
	public int getBW() {
		return BW;
	}

	public int getBH() {
		return BH;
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
	 * Each parameter whose name starts with "key_" holds a cache key, and keys with no cache item
	 * are skipped. The result follows the order of getParameterNames() and is empty when no key
	 * matches.
	 */
	public PerformanceData[] getPerformanceDataFromCache(HttpRequest request) {
		Vector vector = new Vector();

		Object[] keys = request.getParameterNames();

		for (int i = 0; i < keys.length; i++) {
			if (((String) keys[i]).startsWith("key_")) {

				AnalyseLoadtestResultCacheItem item = AnalyseLoadtestResultCache
						.getItem(request.getParameter((String) keys[i]));
				if (item != null) {
					vector.addElement(item.getPerformanceData());
				}
			}
		}

		// Vector zu Array Konvertierung
		PerformanceData[] returnDataArray = new PerformanceData[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			returnDataArray[i] = (PerformanceData) vector.elementAt(i);
		}

		return returnDataArray;
	}

	/**
	 * Applies the same "key_" filter and cache check as getPerformanceDataFromCache, so both
	 * arrays have the same length and order for the same request.
	 */
	public String[] getPerformanceDataKeysFromCache(HttpRequest request) {
		Vector vector = new Vector();

		Object[] keys = request.getParameterNames();
		for (int i = 0; i < keys.length; i++) {
			if (((String) keys[i]).startsWith("key_")) {
				String key = request.getParameter((String) keys[i]);

				if (AnalyseLoadtestResultCache.getItem(key) != null) {
					vector.addElement(key);
				}
			}
		}

		// Vector zu Array Konvertierung
		String[] returnStringArray = new String[vector.size()];
		for (int i = 0; i < vector.size(); i++) {
			returnStringArray[i] = (String) vector.elementAt(i);
		}

		return returnStringArray;
	}

	public void drawTitle(ServerImage image, String title) {
		int title_pixel_length = image.get8x8TextWidth(title);
		// Centres the title on the whole image width, not on the plot area.
		int title_pixel_start = getWidth() / 2 - (title_pixel_length / 2);

		image.setDefaultColor(ServerImageColor.black());
		image.draw8x8Text(title, title_pixel_start, 14);

		// In demo mode a second, red, fixed line is centred 16 pixels below the title.
		if (ProxySnifferSettings.key.isOnlyDemo()) {
			title = "Proxy Sniffer Free Edition";
			title_pixel_length = image.get8x8TextWidth(title);
			title_pixel_start = getWidth() / 2 - (title_pixel_length / 2);

			image.setDefaultColor(ServerImageColor.red());
			image.draw8x8Text(title, title_pixel_start, 14 + 16);
		}

	}

	/**
	 * Centres 6x8 text 20 pixels above the bottom edge of the image.
	 */
	public void drawInfo(ServerImage image, String title) {
		int title_pixel_length = image.get6x8TextWidth(title);
		int title_pixel_start = getWidth() / 2 - (title_pixel_length / 2);

		image.setDefaultColor(ServerImageColor.black());
		image.draw6x8Text(title, title_pixel_start, getHeight() - 20);
	}

	/**
	 * Stores the chart for the later scale methods and places it at the current margins and size.
	 */
	public ServerImageBarChart initBarChart(ServerImage image) {
		barChart = new ServerImageBarChart(image, LB, TB, BW, BH);
		return barChart;
	}
	
	public void drawOuterBorder(ServerImage image, ServerImageColor color) {
		image.setDefaultColor(color);
		// The rectangle sits one pixel outside the plot on every side, which is why it is BW+2 by
		// BH+2.
		image.drawRect(LB-1, TB-1, BW+2, BH+2);
	}

	public void drawBottomBorder(ServerImage image, ServerImageColor color) {
		image.setDefaultColor(color);
		// The line runs one pixel below the last plot row.
		image.drawLine(LB, TB+BH+1, LB+BW, TB+BH+1);	
	}
	
	public void drawYscale(ServerImage image) {
		barChart.rasterMaxScale_1_2_5_10(barChart.getMaxValue());
	}
	
	
	public void drawYValueScale(ServerImage image, String unit) {
		// Rounds the chart maximum to a scale value, so the top label is that rounded maximum.
		double max_scale_value = barChart.rasterMaxScale_1_2_5_10(barChart.getMaxValue());

		// Y-Achse
		image.setDefaultColor(ServerImageColor.black());
		image.drawLine(LB - 2, TB, LB - 2, TB + BH);

		int rows = 10;

		// Strichliniert Hilfslinien im Diagram

		for (int i = 0; i <= rows; i++) {
			if (i<rows) {
				for (int x = LB; x < LB + BW; x = x + 3) {
					int xPos = x + (3 - 1);
					int yPos = TB + i * BH / rows;

					image.drawPoint(xPos, yPos);
				}
			}
		}
		
		// Y-Werte

		String[] values = new String[rows + 1];

		int max_char_before_comma = 0;
		for (int i = 0; i <= rows; i++) {
			// Each label is i/10 of the scale, rounded to three decimals. For a scale of 50 this
			// gives "0.0", "5.0", … "50.0".
			double value = max_scale_value / (double) rows * (double) i;
			double scaled_value = Math.rint(value*1000)/1000;
			values[i] = "" + scaled_value;

			// Distance to comma
			if (values[i].indexOf('.') > max_char_before_comma) {
				max_char_before_comma = values[i].indexOf('.');
			}
		}

		// Ziffern mit führenden Leerzeichen ergänzen bis zum Komma (für die rechts-bündig Darstellung)
		for (int i = 0; i <= rows; i++) {
			// Left-pads each label so the decimal points line up: "5.0" becomes " 5.0" when "50.0"
			// has its point at index 2.
			while (values[i].indexOf('.') < max_char_before_comma) {
				values[i] = ' ' + values[i];
			}
		}

		// Kommastelle entfernen, falls alle Werte mit ".0" enden
		boolean no_comma_needed=true;
		for (int i = 0; i <= rows; i++) {
			if (values[i].endsWith(".0")==false) {
				no_comma_needed = false;
				break;
			}
		}
		// Strips ".0" only when every label ends with it, so " 5.0" and "50.0" become " 5" and
		// "50", while a single "2.5" keeps all decimals.
		if (no_comma_needed) {
			for (int i = 0; i <= rows; i++) {
				values[i] = values[i].substring(0, values[i].length()-2);
			}
		}

		// Ermitteln der maximalen Pixellänge
		int max_textwidth = 0;
		for (int i = 0; i <= rows; i++) {
			int text_length = image.get5x7TextWidth(values[i]);
			if (text_length>max_textwidth) {
				max_textwidth = text_length;
			}
		}

		// Links-Rand für Rechts-Bündigkeit berechenen
		int x_left_offset = (LB-max_textwidth-8) ;

		// Y-Werte zeichnen
		for (int i = 0; i <= rows; i++) {


				// Draws values in reverse, so the maximum lands at the top row and 0 at the
				// bottom; the -4 roughly centres the 7-pixel-high text on its gridline.
				image.draw5x7Text(values[rows-i], x_left_offset, TB + i * BH / rows - 4);

		}
		
		// Einheiten, Skalen-Striche und Pfeil über der Y-Achse
		image.drawLine(LB-2,TB-1,LB-2,TB-7);
		image.drawYarrow(LB-5, TB-14);

		// Puts the unit label above the arrow, 28 pixels above the plot.
		image.draw5x7Text(unit, x_left_offset, TB-28);

		
	}
	
	
	public void drawXValueScale(ServerImage image, int xScaleValueCount, int xScaleValueCritical, int xScaleCalcMode, String xScalePrefix, String xScaleIcon) {

		image.setDefaultColor(ServerImageColor.black());

		for (int x = 0; x < xScaleValueCount; x++) {

			// The horizontal offset of bar x comes from the chart for the given calculation mode.
			int x_offset = (int)barChart.calcXscaleOffsetPix(x, xScaleCalcMode);

			// Labels are 1-based and centred under the bar offset, 7 pixels below the plot.
			String x_value = xScalePrefix + (x + 1);
			int text_length = image.get5x7TextWidth(x_value);
			image.draw5x7Text(x_value, LB + x_offset - (text_length / 2) + 1, TB + BH + 7);
			
			// Markierung unter dem kritischen Wert
        if (x==xScaleValueCritical) {
        	int icon_x = LB+x_offset;
        	int icon_y = TB + BH + 7 + 7 + 2;
        	image.drawPoint(icon_x, icon_y);
        	image.drawLine(icon_x-1,icon_y+1, icon_x+1,icon_y+1);
        	image.drawLine(icon_x-2,icon_y+2, icon_x+2,icon_y+2);
        }
			
			
		}
		
		// Einheit rechts neben der X-Achse
		if (xScaleIcon!=null)
			image.draw5x7Text(xScaleIcon, LB+BW+8, TB + BH + 7);

	}
	/**
	 * Works like the counting overload but takes label numbers from the array and draws no
	 * critical marker.
	 */
	public void drawXValueScale(ServerImage image, int[] xScaleValues, int xScaleCalcMode, String xScalePrefix, String xScaleIcon) {

		image.setDefaultColor(ServerImageColor.black());

		for (int x = 0; x < xScaleValues.length; x++) {

			int x_offset = (int)barChart.calcXscaleOffsetPix(x, xScaleCalcMode);

			String x_value = xScalePrefix + xScaleValues[x];
			int text_length = image.get5x7TextWidth(x_value);
			image.draw5x7Text(x_value, LB + x_offset - (text_length / 2) + 1, TB + BH + 7);
		}
		
		// Einheit rechts neben der X-Achse
		if (xScaleIcon!=null)
			image.draw5x7Text(xScaleIcon, LB+BW+8, TB + BH + 7);

	}

	
}
