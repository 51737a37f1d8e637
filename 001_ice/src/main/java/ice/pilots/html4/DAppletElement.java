/*
 * Applet element that stores the applet instance and a loaded flag. javaReflectionTarget returns
 * the applet once it is set, and Defs.NOT_FOUND until then.
 */
package ice.pilots.html4;

import ice.util.Defs;

import java.applet.Applet;

public class DAppletElement extends DElement {
    private boolean loaded = false;
    private Applet applet = null;

    protected DAppletElement(DDocument doc, int id){
	super(doc, id);
    }

    public void setApplet(Applet applet){
	this.applet = applet;
    }

    void setLoaded(){
	loaded = true;
    }

    boolean isLoaded(){
	return loaded;
    }

    public Object javaReflectionTarget() {
	return (applet != null) ? applet : Defs.NOT_FOUND;
    }

}
