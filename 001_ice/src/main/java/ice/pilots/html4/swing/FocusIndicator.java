package ice.pilots.html4.swing;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.JavaVersion;
import ice.util.alg.HashArray;

import java.awt.Color;
import java.awt.Graphics;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.UIManager;

/**
 * Contains support utilities associated with the display of a Focus Indicator around
 * components which display their components directly (like checkbox, buttons, etc.),
 * rather then another separate component (such as the caret in a text input field, etc.)
 */
public class FocusIndicator {

  /**
   * Simplified JVM version, the <code>major.minor</code>
   * numerical portion of the JVM version.
   */
  private static String shortVersion;

  /**
   * JVM version as <code>major.minor.update</code>.
   * @see #shortVersion
   */
  private static String fullVersion;
  static {
    // Assumes the VM version has at least three parts (major, minor, update). For example, 1.4.2
    // gives shortVersion "1.4" and fullVersion "1.4.2".
    int[] parts = JavaVersion.getVMVersion().getParts();

    StringBuffer buffer=new StringBuffer();
    buffer.append(parts[0]);
    buffer.append('.');
    buffer.append(parts[1]);

    shortVersion = buffer.toString();
    buffer.append('.');
    buffer.append(parts[2]);
    fullVersion  = buffer.toString();
  }

  /**
     * Finds a configuration object.
     * The search is based on a combination of the JVM version
     * and the UIManager L+F class name.
     * @param set Configuration objects keyed by JVM version and L+F class name.
     * @param defaultConfig Configuration used when none matches.
	 * @return Matching configuration object or the default ('generic') one <code>defaultConfig</code>
	 * if none was found.
	 */
	static LaFConfig findLaFConfig(HashArray set, LaFConfig defaultConfig) {

    String lafClass = UIManager.getLookAndFeel().getClass().getName();
    //In case when a user sets explicitly System
    //property 'swing.noxp' we need to switch from WindowsLookAndFeel class to
    //WindowsClassicLookAndFeel class.
    if((fullVersion.equals("1.4.2")||JavaVersion.isV15orGreater()) &&
       lafClass.equals("com.sun.java.swing.plaf.windows.WindowsLookAndFeel") &&
       Defs.sysProperty("swing.noxp")!=null) {
      lafClass="com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel";
    }

    //first search full VM version including update
		Object obj =set.get(fullVersion+lafClass);

    if(obj!=null) {
      obj = (LaFConfig)obj;
    }else {
      //If full VM version doesn't exist try the major.minor combination.
      obj = set.get(shortVersion+lafClass);

      if(obj != null) {
        obj = (LaFConfig)obj;
      }else {
        //If no matching was found in hashtable use at least defaultConfig candidate.
        obj = defaultConfig;
        if (Debug.trace)
          Debug.trace("LaFConfig not found for jvmVersion: '"+shortVersion+"', classname: '"+lafClass+"'.\n"
            + "Using DEFAULT LaFConfig.");
      }
    }

    if(Debug.all)
      Debug.trace("Found LaFConfig for specified jvmVersion: '"+shortVersion+"' and lafClassName: '"+lafClass+"': \n"
        + obj);

		return (LaFConfig)obj;
	}

	/**
	 * Parses string taken from the system property.
	 * @param type Document component type, e.g. XXX_CONFIG
	 * @param property System property
	 * @return A <code>HashArray</code> of configuration object instances,
	 * keyed by their configuration keys.
	 */
	static HashArray parseCustomConfigs(int type, String property)
	{
		// A missing property yields an empty set, never null.
		if(property == null)
			return new HashArray(0);

    //Tokens are split by the delimiter = ','  , and grouped together into one configuration object.
		StringTokenizer tok = new StringTokenizer(property, ",");
		String jvmVersion,lafClassName;
		String enabled;
    int x=0,y=0,w=0,h=0;
		HashArray list = new HashArray(4);
    LaFConfig lfc;

		try{
			while(true)
			{
        // Each entry is either "version,lafClass,none" or "version,lafClass,x,y,w,h". Running out
        // of tokens partway through an entry ends parsing, and that incomplete entry is dropped.
        try{ //Extract piecewise a jvmVersion and a L+F class name.
          jvmVersion = tok.nextToken();
          lafClassName = tok.nextToken();

          enabled = tok.nextToken();
          if(enabled.equalsIgnoreCase("NONE")) {
            lfc=new LaFConfig(type, jvmVersion, lafClassName, false);
            // A later entry with the same key replaces an earlier one.
            list.put(lfc.getKey(), lfc);

            if(Debug.all)
              Debug.trace("Custom focusIndicatorConfig created from system property:\n"+ lfc.toString());
          }else{
            /* parse and set a new LaFConfig.*/
            x = Integer.parseInt(enabled);
            y = Integer.parseInt(tok.nextToken());
            w = Integer.parseInt(tok.nextToken());
            h = Integer.parseInt(tok.nextToken());
            // Create configuration and store it in the list.
            lfc=new LaFConfig(type, jvmVersion, lafClassName, x, y, w, h);
            list.put(lfc.getKey(), lfc);

            if(Debug.all)
              Debug.trace("Custom focusIndicatorConfig created from system property:\n"+lfc.toString());
          }
        }catch(NoSuchElementException ex){
          break; //end of tokens
        }

			} // while(true)
		} catch(NumberFormatException ex) {
            if (Debug.trace) {
                String type_str = LaFConfig.getTypeAsString(type);
                Debug.trace("Incorrect format error while parsing '..." + type_str
                                                    + "' system property."
                    + "\nExpected format is: \n"
                    + "'jvmVersion(String),lookAndFeelClassname(String),enabled(String='none')"
                    + " OR xOffset(int),yOffset(int),widthOffest(int),heightOffset(int), etc.'"
                    + "\nParsing of '...'" + type_str + "' aborted.");
            }
		}

		return list;
	}

	/**
	 * Show a typical focus indication for a rectangle in the specified graphics context.
	 * Straight lines are draws as dashes rather then solid.
	 */
	static void drawFocusRect(Graphics g, int x, int y, int x2, int y2) {

		Color old = g.getColor();
		g.setColor(Color.black);
		// XOR mode means drawing the same rectangle a second time erases it.
		g.setXORMode(Color.white);
		// Every second pixel is set, from x+1 up to but not including x2-1. The bottom and right
		// edges are drawn at y2-1 and x2-1, so x2 and y2 are exclusive bounds.
		for(int i =x +1; i < x2 -1; i += 2) {
			g.drawLine(i, y, i, y);
		}
		for(int i =x +1; i < x2 -1; i += 2) {
			g.drawLine(i, y2 -1, i, y2-1);
		}
		for(int i =y +1; i < y2 -1; i += 2) {
			g.drawLine(x, i, x, i);
		}
		for(int i =y +1; i < y2 -1; i += 2) {
			g.drawLine(x2-1, i, x2-1, i);
		}
		g.setPaintMode();
		g  .setColor(old);
	}

}
