/*
 * Keeps browser state that is shared per session: a font cache, user agent and user style sheets,
 * a cookie manager, an image cache and a name table. get looks up the instance stored under a
 * private key in the storm's Session, creates one when it is absent, and returns whatever
 * initEntry hands back. disposeResources only clears the font cache.
 */
package ice.pilots.html4;

import ice.storm.ImageCache;
import ice.storm.StormBase;
import ice.util.alg.ResourceOwner;
import ice.util.alg.Session;
import ice.util.net.CookieManager;
import ice.util.net.CookieSet;

final class StormData implements ResourceOwner
{

	private static final Object ENTRY_KEY = new Object();
	private Session session;

	final FontCache fontCache = new FontCache();

	final Object styleLock = new Object();

	volatile DStyleSheet uaStyle;
	volatile DStyleSheet userStyle;

        volatile boolean loadSingleOnly = false;

	volatile CookieManager cookieManager;

	ImageCache imageCache;
	DOM domImplementation;
	TransformerFactory transformerFactory;

	/**
	 * The master names object for this media.
	 */
	final Names names = new Names();

    {
	// Runs before the constructor body, so each instance starts with the CookieManager instance
	// that getCookieSet returns.
	cookieManager = CookieManager.getInstance();
    }

    private StormData(Session session)
    {
	this.session = session;
	imageCache = ImageCache.get(session);
    }

    static StormData get(StormBase storm)
    {
	Session session = storm.getSession();
	StormData stormData = (StormData)session.getEntry(ENTRY_KEY);
	if(stormData == null)
	    stormData = (StormData)session.initEntry(ENTRY_KEY, new StormData(session));

	return stormData;
    }

    public void disposeResources()
    {
	fontCache.clear();
    }
    public void setLoadSingleOnly(boolean b)
    {
	loadSingleOnly = b;
    }
    public boolean getLoadSingleOnly()
    {
	return loadSingleOnly;
    }

    public CookieSet getCookieSet()
    {
	return cookieManager;
    }
}
