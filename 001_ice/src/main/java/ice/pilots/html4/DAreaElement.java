/*
 * Implements the HTML area element of an image map and hit-tests points against its shape.
 * findBoundingBox and isInside call checkCoords first, which reparses the coords attribute into
 * the shared coords field on every use. Rect, the default when shape is missing, circle and poly
 * or polygon are handled. In isInside, negative coordinates are scaled against the given width or
 * height. Scripts reach the getters and setters through propertyIndex.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.awt.Rectangle;
import java.util.StringTokenizer;

import org.w3c.dom.html.HTMLAreaElement;

public class DAreaElement extends DHrefElement implements HTMLAreaElement{

    /**
     * For the three handled shapes, checkCoords sets the length to 4 for rect, 3 for circle, and
     * an even count of at least 6 for polygons.
     */
    int[] coords;

    protected DAreaElement(DDocument doc, int id){
	super(doc, id);
    }

    public String getAccessKey(){
	return getAttribute(4);
    }
    public void setAccessKey(String keySeq){
	setAttribute(4, keySeq);
    }

    public String getAlt(){
	return getAttribute(8);
    }
    public void setAlt(String text){
	setAttribute(8, text);
    }

    public String getCoords(){
	return getAttribute(32);
    }
    public void setCoords(String coords){
	setAttribute(32, coords);
    }

    public boolean getNoHref(){
	return false;
    }
    public void setNoHref(boolean value){
    }

    public String getShape(){
	return getAttribute(99);
    }
    public void setShape(String shape){
	setAttribute(99, shape);
    }

    public int getTabIndex(){
	return -1;
    }
    public void setTabIndex(int tabIndex){
    }

    public String getTarget(){
	return getAttribute(108);
    }
    public void setTarget(String target){
	setAttribute(108, target);
    }

    /**
     * Only rect or a missing shape sets the box, with the corners ordered so width and height are
     * not negative. Other shapes, or coords that fail to parse, leave the box untouched.
     */
    void findBoundingBox(Rectangle box){
	if (!checkCoords()) return ;
	String shape = getShape();
	if (shape == null || shape.equalsIgnoreCase("rect")){
	    int x0 = coords[0];
	    int y0 = coords[1];
	    int x1 = coords[2];
	    int y1 = coords[3];
	    if (x1 < x0) { int t=x0; x0=x1; x1=t; }
	    if (y1 < y0) { int t=y0; y0=y1; y1=t; }
	    box.x = x0;
	    box.y = y0;
	    box.width = x1 - x0;
	    box.height = y1 - y0;
	}
    }
    

    boolean isInside(int x, int y, int w, int h){
	if (!checkCoords()) return false;
	String shape = getShape();
	if (shape == null || shape.equalsIgnoreCase("rect")){
	    int left = coords[0];
	    // A negative value is scaled: -50 with w = 200 gives -(200 * -50) / 100 = 100.
	    if (left < 0) left = - (w * left) / 100;
	    int upper = coords[1];
	    if (upper < 0) upper = - (h * upper) / 100;
	    int right = coords[2];
	    if (right < 0) right = - (w * right) / 100;
	    int lower = coords[3];
	    if (lower < 0) lower = - (h * lower) / 100;
	    // The left and top edges are inclusive; the right and bottom edges are exclusive.
	    if (x >= left && x < right
		&&
		y >= upper && y < lower) return true;
	}else if (shape.equalsIgnoreCase("circle")){
	    int centerX = coords[0];
	    if (centerX < 0) centerX = - (w * centerX) / 100;
	    int centerY = coords[1];
	    if (centerY < 0) centerY = - (h * centerY) / 100;
	    int radius = coords[2];
	    // A negative radius is scaled against the smaller of w and h.
	    if (radius < 0){
		if (w < h){
		    radius= - (w * radius) / 100;
		}else{
		    radius= - (h * radius) / 100;
		}
	    }
	    int dx = x - centerX;
	    int dy = y - centerY;
	    // The strict comparison leaves a point exactly on the circle outside it.
	    if (dx*dx + dy*dy < (radius*radius)) return true;
	}else if (shape.equalsIgnoreCase("poly") || shape.equalsIgnoreCase("polygon")){
	    // Uses the even-odd rule: vertices are shifted so the test point is the origin, and N
	    // counts edges, the closing one included, that cross the positive x-axis. For the square
	    // (0,0),(10,0),(10,10),(0,10) and point (5,5), the shifted corners are
	    // (-5,-5),(5,-5),(5,5),(-5,5). Only the right edge crosses, so N = 1, which is odd, and
	    // the point is inside.
	    int N = 0;
	    int i = 0;
	    int x0 = coords[i++];
	    if (x0 < 0) x0 = - (w * x0) / 100;
	    int y0 = coords[i++];
	    if (y0 < 0) y0 = - (h * y0) / 100;
	    int xf = x0 - x;
	    int yf = y0 - y;
	    int x_1 = xf;
	    int y_1 = yf;
	    // Coordinates are read in pairs; checkCoords keeps a polygon's length even, so the second
	    // read stays in range.
	    while(i < coords.length){
		int xi = coords[i++];
		if (xi < 0) xi = - (w * xi) / 100;
		int yi = coords[i++];
		if (yi < 0) yi = - (h * yi) / 100;
		xi -= x;
		yi -= y;
		if (crossesPositiveX(x_1, y_1, xi, yi)) N++;
		x_1 = xi;
		y_1 = yi;
	    }
	    if (crossesPositiveX(x_1, y_1, xf, yf)) N++;
	    if ((N & 1) > 0) return true;
	}
	return false;
    }


    private final boolean crossesPositiveX(int x0, int y0, int x1, int y1){
	// The edge must straddle y = 0, with one end at or below it and one above it. This also
	// guarantees that y1 - y0 is nonzero in the division.
	if (y0 <= 0 && y1 > 0 || y0 > 0 && y1 <= 0){
	    if (x0 >= 0 && x1 >= 0){
		return true;
	    }else if (x0 > 0 || x1 > 0){
		// Integer interpolation finds where the edge meets y = 0, and only a crossing strictly to
		// the right of the point counts.
		int xc = x0 + (x1 - x0) * (0 - y0) / (y1 - y0);
		if (xc > 0) return true;
	    }
	}
	return false;
    }

    boolean checkCoords(){
	String coordsString = getCoords();
	if (coordsString == null) return false;
	String shape = getShape();
	// Commas become spaces, so "1,2, 3" and "1 2 3" tokenize alike.
	coordsString = coordsString.replace(',', ' ');
	StringTokenizer st = new StringTokenizer(coordsString);
	int n = st.countTokens();
	// a missing shape is treated as a rectangle
	if (shape == null || "rect".equalsIgnoreCase(shape)){
	    if (n < 4) return false;
	    n = 4;
	}else if ("circle".equalsIgnoreCase(shape)){
	    if (n < 3) return false;
	    n = 3;
	}else if ("poly".equalsIgnoreCase(shape) || "polygon".equalsIgnoreCase(shape)){
	    // Clearing the low bit drops an unpaired last value, so 7 tokens become 6.
	    if ((n & 1) > 0) n = n ^ 1;
	    if (n < 6) return false;
	}
	coords = new int[n];
	int i = 0;
	int v;
	while(st.hasMoreTokens() && i < n){
	    v = CSSUtil.parseLength(st.nextToken());
	    // A token that parseLength rejects is stored as 0.
	    if (v == Integer.MIN_VALUE) v = 0;
	    coords[i++] = v;
	}
	return true;
    }

    /*
     * Scriptable
     */
    
    public Object getDynamicValue(String name, DynEnv dynEnv){
	int pid = propertyIndex(name);
	if (pid < 0){
	    return dynEnv.wrapMethod(this, name);
	}else if (pid > 0){
	    return getProperty(pid, dynEnv);
	}else{
	    return super.getDynamicValue(name, dynEnv);
	}
    }

    public int setDynamicValue(String name, Object newValue, DynEnv dynEnv){
	int pid = propertyIndex(name);
	if (pid < 0) return 2;
	if (pid > 0) return setProperty(pid, newValue, dynEnv);
	return super.setDynamicValue(name, newValue, dynEnv);
    }
    
    private Object getProperty(int pid, DynEnv dynEnv){
	switch(pid){
	case 1:              return getAccessKey();
	case 2:              return getAlt();
	case 3:              return getCoords();
	case 4:              return dynEnv.wrapBoolean(getNoHref());
	case 5:              return getShape();
	case 6:              return dynEnv.wrapInt(getTabIndex());
	case 7:              return getTarget();
	default:             return null;
	}
    }

    private int setProperty(int pid, Object value, DynEnv dynEnv){
	switch(pid){
	case 1:           setAccessKey(dynEnv.toStr(value));         return 1;
	case 2:           setAlt(dynEnv.toStr(value));               return 1;
	case 3:           setCoords(dynEnv.toStr(value));            return 1;
	case 4:           setNoHref(dynEnv.toBoolean(value));        return 1;
	case 5:           setShape(dynEnv.toStr(value));             return 1;
	case 6:           setTabIndex(dynEnv.toInt(value));          return 1;
	case 7:           setTarget(dynEnv.toStr(value));            return 1;
	default:          return 2;
	}
    }

    private static int propertyIndex(String name){
	int propId = 0;
	String propName = null;
	switch(name.length()){
	case 3:
	    propId =  2; propName = "alt";        break; // alt
	case 5:
	    propId =  5; propName = "shape";        break; // shape
        case 6:
	    switch(name.charAt(0)){
	    case 'c': propId =  3; propName = "coords";       break; // coords
	    case 'n': propId =  4; propName = "noHref";       break; // noHref
	    case 't': propId =  7; propName = "target";       break; // target
	    }
	    break;
	case 8:
	    propId =  6; propName = "tabIndex";       break; // tabIndex
	case 9:
	    propId =  1; propName = "accessKey";      break; // accessKey
	}
	// Every length except 6 has a single candidate name, so the full equality check turns near
	// misses such as "alx" into 0.
	if (propName != null && (propName == name || propName.equals(name))) return propId;
	return 0; // means not found
    }


}
