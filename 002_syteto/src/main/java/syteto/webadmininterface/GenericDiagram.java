/*
 * Draws a fixed-size line diagram of response values against concurrent users: a 380x160 plot area
 * inside fixed margins, which makes a 498x258 pixel image. Cached load-test results named by
 * "key_" request parameters are loaded and sorted by user count. getScaleUsers rounds the largest
 * user count to an axis maximum, and transformX and transformY map data values into pixel
 * positions for that maximum. The star, arrow and title helpers draw markers and labels.
 * drawStarMap also adds a clickable map area over each star.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.PerformanceData;

import java.util.Vector;

public class GenericDiagram {

    public static final int W = 380; // Pixel Breite des Diagrams (ohne Border) 
    public static final int H = 160; // Pixel Hoehe des Diagrams (ohne Border) 
    
    public static final int LB = 40; // Pixel (Left Border) Rand von Links bis Anfang Diagram
    public static final int RB = 78; // Pixel (Right Border) Rand von Rechts bis Ende Diagram
    public static final int TB = 58; // Pixel (Top Border) Rand von Oben bis Anfang Diagram
    public static final int BB = 40; // Pixel (Bottom Border) Rand von Unten bis Ende Diagram

    public static int getWidth() {
    	return LB+W+RB;
    }
    
    public static int getHeight() {
    	return TB+H+BB;
    }
    
    
    
    public static final int MIN_SCALE_USERS = 10;
    /**
     * Starts at the minimum scale of 10 users.
     */
    public int max_scale_users = MIN_SCALE_USERS;

    /**
     * Collects the key of every item found by getPerformanceDataFromCache; successive calls keep
     * appending to it.
     */
    private Vector performanceKeyVector = new Vector();

    public PerformanceData[] getPerformanceDataFromCache(HttpRequest request) {
        Vector vector = new Vector();

        String[] keys = request.getParameterNames();
        for (int i=0; i < keys.length; i++) {
            if ( keys[i].startsWith("key_")  ) {
                String key = request.getParameter(keys[i]);

                AnalyseLoadtestResultCacheItem item = AnalyseLoadtestResultCache.getItem(key);
                if (item != null) {
                    // Keys are stored in the order the parameters are scanned, before the data
                    // array below is sorted.
                    performanceKeyVector.addElement(new String(key));
                    vector.addElement( item.getPerformanceData() );
                }
            }
        }

        // Vector zu Array Konvertierung
        PerformanceData[] returnDataArray = new PerformanceData[ vector.size() ];
        for (int i=0; i<vector.size(); i++) {
            returnDataArray[i] = (PerformanceData) vector.elementAt(i) ;
        }

        // Sort Data Entrys by Parallel Users (Bubble-Sort)
        boolean sorted =false;
        // Repeats passes until one pass swaps nothing, leaving the data in ascending order of
        // parallel users; an empty or one-element array passes at once.
        while (!sorted) {
            sorted=true;
            for (int i=0; i<returnDataArray.length-1; i++) {
                if (returnDataArray[i].getParallelUsers() > returnDataArray[i+1].getParallelUsers()) {
                    sorted=false;
                    PerformanceData swap_item = returnDataArray[i+1];
                    returnDataArray[i+1] = returnDataArray[i];
                    returnDataArray[i]   = swap_item;
                }
            }
        }
        return returnDataArray;
    }

    public String[] getPerformanceKeys() {
        String[] returnStringArray = new String[ performanceKeyVector.size() ];
        for (int i=0; i<performanceKeyVector.size(); i++) {
            returnStringArray[i] = (String) performanceKeyVector.elementAt(i) ;
        }
        return returnStringArray;
    }

    public int getScaleUsers(PerformanceData[] datas) {
        // Code to adjust the x-axis
        // determine maximum of x values and calculate adapted scale
        int scale_users = MIN_SCALE_USERS;

        // The maximum is never below MIN_SCALE_USERS, so an empty array yields 10.
        for (int i=0; i< datas.length; i++) {
            if (datas[i].getParallelUsers() > scale_users)
                scale_users = datas[i].getParallelUsers();
        }

        // Rounds up to a multiple of 10, and past 100 to a multiple of 100. For example, 37
        // becomes 40, and 137 becomes 140 and then 200.
        int delta = scale_users % MIN_SCALE_USERS;
        if (delta != 0)
            scale_users = scale_users + (MIN_SCALE_USERS - delta);

        if (scale_users > 100) {
            delta = scale_users % 100;
            if (delta != 0)
                scale_users = scale_users + (100 - delta);
        }
        return scale_users;
    }

    public void drawUserScaleX(ServerImage image, int max_scale_users) {
    	image.setDefaultColor(ServerImageColor.black());

    	// Uses eleven tick positions 38 pixels apart, which matches W/10 from LB=40. Label i is
    	// i/10 of the maximum, rounded, so with 40 users the label at i=3 is 12.
    	for (int i = 0; i <= 10; i++) {
        int x_delta = Math.round(38.0F * i);
        int label_value = Math.round((float) max_scale_users / 10F * i);

        if (i==0) {
            // At i=0 this draws the solid Y axis from just above TB down past TB+H, with the arrow
            // on top.
            image.drawLine(40,54,40,218);
            drawYarrow(image,ServerImageColor.black(),37,47);
        } else {
        		// Every other tick gets a vertical dotted gridline over the 160-pixel plot height,
        		// one dot per 5 pixels.
        		for (int y=0; y<160; y++) {
                if (y%5==0)
                	image.drawPoint(x_delta+40, 58+y);
        		}
        }

        image.draw5x7Text("" + label_value, (40 + x_delta) - 2, 225);
    }

	// X-Einheit
	image.draw5x7Text("concurrent users", 370, 237);

    }


	public void drawTitle(ServerImage image, String title) {
		int title_pixel_length = image.get8x8TextWidth(title);
		int title_pixel_start = getWidth()/2 - (title_pixel_length/2);

		image.setDefaultColor(ServerImageColor.black());
		image.draw8x8Text(title, title_pixel_start, 13);

		// In demo mode a fixed red line is centred across the vertical middle of the image.
		if (ProxySnifferSettings.key.isOnlyDemo()) {
			title = "Proxy Sniffer Free Edition";
			title_pixel_length = image.get8x8TextWidth(title);
			title_pixel_start = getWidth()/2 - (title_pixel_length/2);

			image.setDefaultColor(ServerImageColor.red());
			image.draw8x8Text(title, title_pixel_start, getHeight()/2);
		}
	}

	/**
	 * Draws a 5x5 filled square with a 3-pixel edge on each side and single tip points 4 pixels
	 * from the centre, giving a rounded star shape.
	 */
	public void drawStar(ServerImage image, ServerImageColor color, int x, int y) {
        image.setDefaultColor(color);
        image.fillRect(x - 2, y - 2, 5, 5);

        image.drawLine(x - 1, y - 3, x + 1, y - 3);
        image.drawLine(x - 1, y + 3, x + 1, y + 3);
        image.drawLine(x - 3, y - 1, x - 3, y + 1);
        image.drawLine(x + 3, y - 1, x + 3, y + 1);

        image.drawPoint(x, y - 4);
        image.drawPoint(x, y + 4);
        image.drawPoint(x - 4, y);
        image.drawPoint(x + 4, y);
	}

	public void drawStarMap(ServerImage image, ServerImageColor color, int x, int y, String href, String alt, String title) {
		drawStar(image, color, x, y);

		// The map polygon is the diamond through the star's four tip points, so the clickable area
		// matches the drawn marker.
		int[] Px = new int[4];
		int[] Py = new int[4];

		Px[0] = x;
		Py[0] = y - 4;

		Px[1] = x + 4;
		Py[1] = y;

		Px[2] = x;
		Py[2] = y + 4;

		Px[3] = x - 4;
		Py[3] = y;

		image.addPolyMapEntry(Px, Py, href, alt, title);
	}

	public void drawMiniStar(ServerImage image, ServerImageColor color, int x, int y) {
        image.setDefaultColor(color);
        image.drawPoint(x, y);
        image.drawPoint(x - 1, y);
        image.drawPoint(x + 1, y);
        image.drawPoint(x, y - 1);
        image.drawPoint(x, y + 1);
		}

	/**
	 * Draws a 7x7 right-pointing arrowhead with its shaft along row y+3.
	 */
	public void drawXarrow(ServerImage image, ServerImageColor color, int x, int y) {
		image.drawPoint(x + 3, y);
		image.drawLine(x + 3, y + 1, x + 4, y + 1);
		image.drawLine(x + 3, y + 2, x + 5, y + 2);

		image.drawLine(x, y + 3, x + 6, y + 3);
		image.drawLine(x + 3, y + 4, x + 5, y + 4);
		image.drawLine(x + 3, y + 5, x + 4, y + 5);
		image.drawPoint(x + 3, y + 6);
	}

    /**
     * Draws a 7-pixel upward arrow: a triangle widening over the first four rows, then a stem of
     * three points.
     */
    public void drawYarrow(ServerImage image, ServerImageColor color, int x, int y) {
        image.drawPoint(x + 3, y);
        image.drawLine(x + 2, y + 1, x + 4, y + 1);
        image.drawLine(x + 1, y + 2, x + 5, y + 2);

        image.drawLine(x, y + 3, x + 6, y + 3);
        image.drawPoint(x + 3, y + 4);
        image.drawPoint(x + 3, y + 5);
        image.drawPoint(x + 3, y + 6);
    }

	/**
	 * Maps 0..max_scale_users onto LB..LB+W, so with 100 users a value of 50 lands at 40+190 =
	 * 230.
	 */
	public int transformX(float x_value, int max_scale_users) {
        // max: 380 Pixel mapped to max_scale_users
        return LB + Math.round(( (float)W * x_value) /(float)max_scale_users);
	}

    /**
     * The y axis is inverted: 0 maps to the plot bottom TB+H = 218 and max_scale_millis to the top
     * TB = 58.
     */
    public int transformY(float y_value, int max_scale_millis) {
        return (TB+H) - Math.round(( (float)H * y_value) /(float)max_scale_millis);
	}

}
