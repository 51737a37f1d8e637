/*
 * Keeps an ordered list of media names for a style sheet and exposes it both through the DOM
 * MediaList interface and to scripts. setMediaText and appendMedium fill the vector, getMediaText
 * joins it back into text, and worksWith tests a target medium against it. Script access goes
 * through memberId, which maps a name to a negative id for the two methods or a positive id for
 * the two text properties. Names it does not recognise fall through to DynamicList.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

public class DMediaList extends DynamicList
    implements org.w3c.dom.stylesheets.MediaList
{
    /**
     * Entries stay in insertion order, and duplicates are allowed because appendMedium does not
     * check for them.
     */
    private java.util.Vector<String> media =
	new java.util.Vector<String>();

    public String getMediaText()
    {
	// Entries are joined with ", " and no trailing separator, so [screen, print] gives "screen,
	// print" and an empty list gives an empty string.
	StringBuffer buffer = new StringBuffer();

	for(int i=0; i<media.size(); i++) {
	    buffer.append(media.elementAt(i).toString());
	    if ( i < media.size()-1 ) buffer.append(", ");
	}
	return buffer.toString();
    }

    public void setMediaText(String mediaText)
    {
	java.util.StringTokenizer st = 
	    new java.util.StringTokenizer(mediaText," \t\n\r\f,");

	// The old entries are replaced, not merged. Spaces, tabs, line breaks and commas all split,
	// and runs of them count as one, so "screen,print  tv" yields three entries with no empty
	// tokens.
	media.removeAllElements();
	while( st.hasMoreTokens() ) {
	    media.addElement(st.nextToken());
	}
    }

    public String getCssText() 
    {
	return getMediaText();
    }

    public void setCssText(String text)
    {
	setMediaText(text);
    }

    public int getLength()
    {
	return media.size();
    }

    public String item(int index)
    {
	// Vector.elementAt throws ArrayIndexOutOfBoundsException outside 0..getLength()-1 instead of
	// returning null.
	return media.elementAt(index);
    }

    protected Object script_item(int index, DynEnv denv)
    {
	return item(index);
    }

    protected Object script_namedItem(String name, DynEnv denv)
    {
	// Media have no names here, so a lookup by name always yields null.
	return null;
    }

    public void deleteMedium(String oldMedium)
    {
	// removeElement drops only the first entry equal to oldMedium, so any later duplicates stay.
	media.removeElement(oldMedium);
    }

    public void appendMedium(String newMedium)
    {
	media.addElement(newMedium);
    }
    boolean worksWith(String targetMedium)
    {
	// An empty list places no restriction and matches any target. Otherwise a match needs an "all"
	// entry or an exact, case-sensitive equal of targetMedium.
	if( media.size() == 0 ) {
	    return true;
	}

	for(int i=0; i<media.size(); i++) {
	    String m = media.elementAt(i);
	    if		( m.equals("all") )	{ return true; }
	    else if	( m.equals(targetMedium)){ return true; }
	}

	return false;
    }
    //-----------------------------------------------------
    // dynamic support
    //-----------------------------------------------------

    public Object getDynamicValue(String name, DynEnv denv)
    {
	// Negative ids are methods and come back as callable wrappers, positive ids are the text
	// properties, and 0 means the name is not handled here.
	int id = memberId(name);
	if ( id < 0 ) {
	    return denv.wrapMethod(this, name);
	}
	if ( id > 0 ) {
	    return getMediaValue(id, denv);
	}
	return super.getDynamicValue(name, denv);
    }
    public int setDynamicValue(String name, Object newVal, DynEnv denv)
    {
	int id = memberId(name);
	if ( id < 0 ) {
	    // Method names cannot be assigned, so this returns 2, the same code setMediaValue returns
	    // for an id it does not handle.
	    return 2;
	}
	if ( id > 0 ) {
	    return setMediaValue(id, newVal, denv);
	}
	return super.setDynamicValue(name, newVal, denv);
    }
    public Object execDynamicMethod(String name, Object[] args,
				    DynEnv denv)
    {
	int id = memberId(name);
	if ( id < 0 ) {
	    // Only the negative method ids run here. A property name called as a method goes to
	    // DynamicList, just as an unknown name does.
	    return callMediaMethod(id, args, denv);
	}
	return super.execDynamicMethod(name, args, denv);
    }
    private Object getMediaValue(int id, DynEnv denv)
    {
	if ( id == VAR_mediaText ) {
	    return getMediaText();
	}
	if (id ==	VAR_cssText ) {
	    return getCssText();
	}
	return null;
    }
    private int setMediaValue(int id, Object newVal, DynEnv denv)
    {
	switch(id) {
	case VAR_mediaText:
	    // The script value is converted to a string first, so the new text is tokenized exactly as
	    // in a DOM call.
	    setMediaText(denv.toStr(newVal));
	    return 1;
	case VAR_cssText:
	    setCssText(denv.toStr(newVal));
	    return 1;
	}
	return 2;
    }
    private Object callMediaMethod(int id, Object[] args, DynEnv denv)
    {
	
	switch(id) {
	case METHOD_deleteMedium:
	    deleteMedium(denv.toStr(args, 0));
	    break;
	case METHOD_appendMedium:
	    appendMedium(denv.toStr(args, 0));
	    break;
	}
	// Both methods are void, so the script always gets the void wrapper.
	return denv.wrapVoid();
    }

    private static final int 	VAR_mediaText = 1;
    private static final int 	VAR_cssText = 2;
    private static final int	METHOD_deleteMedium =-1;
    private static final int	METHOD_appendMedium =-2;
    private static int memberId(String name)
    {
	int id = 0;
	String other = null;
	// The length picks one candidate cheaply and equals confirms it. For example, "cssText" has
	// length 7, matches, and gives 2. "deleteMediuX" has length 12 and starts with 'd', but it
	// fails equals and gives 0.
	switch(name.length()){
	case 12: // deleteMedium, appendMedium
	    switch(name.charAt(0)) {
	    case 'd':
		other = "deleteMedium";
		id = METHOD_deleteMedium;
		break;
	    case 'a':
		other = "appendMedium";
		id = METHOD_appendMedium;
		break;
	    }
	    break;
	case 9: // mediaText
	    other = "mediaText";
	    id = VAR_mediaText;
	    break;
	case 7: // cssText
	    other = "cssText";
	    id = VAR_cssText;
	    break;
	}
	if (other != null && (other == name || other.equals(name))) {
	    return id;
	}
	return 0;
    }

} // class
