/*
 * Provides two style sheets shared by all documents of one StormData: the user-agent sheet, parsed
 * from the ua.css resource, and an initially empty user sheet. Each is created lazily on first
 * request. A second null check inside a lock on styleLock makes sure only one thread builds it.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.encoding.ReaderUTF8;

import java.io.IOException;
import java.io.InputStream;

/**
 * Manager of CSS styles
 */

class CSSManager
{
    static DStyleSheet getUaStyle(DDocument doc) {
        StormData sdata = doc.pilot.sdata;
        if(sdata.uaStyle == null) {
            synchronized(sdata.styleLock) {
                if(sdata.uaStyle == null) {
                    sdata.uaStyle = createUaStyle(doc);
                }
            }
        }
        return sdata.uaStyle;
    }

    /**
     * Parses ua.css, looked up relative to the package of the builder's class, into a new sheet in
     * the HTML namespace. A missing resource or a read error is only traced, and the sheet is
     * returned anyway.
     */
    private static DStyleSheet createUaStyle(DDocument doc) {
        DOM dom = doc.getDom();
        DStyleSheet sheet = dom.createDStyleSheet(Names.NS_HTML, null, null, null);
        //ua.css load, parse
        CSSBuilder builder = new CSSBuilder(doc);
        InputStream in = builder.getClass().getResourceAsStream("ua.css");
        if(in == null) {
            if (Debug.trace) {
                Debug.trace("WARNING: can not fina ua.css");
            }
        } else {
            // read, parse ua.css
            try {
                try {
                    // Closing in the finally block also covers a build that throws; the outer
                    // catch also receives a failure from close.
                    builder.build(sheet, new ReaderUTF8(in), null);
                }
                finally {
                    in.close();
                }
            }
            catch(IOException e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
            }
        }
        return sheet;
    }

    /**
     * The sheet is created empty in the HTML namespace; nothing in this class adds rules to it.
     */
    static  DStyleSheet getUserStyle(StormData sdata) {
        if(sdata.userStyle == null) {
            synchronized(sdata.styleLock) {
                if(sdata.userStyle == null) {
                    DOM dom = DOM.getInstance(sdata);
                    sdata.userStyle = dom.createDStyleSheet(Names.NS_HTML, null, null, null);
                }
            }
        }
        return sdata.userStyle;
    }
}
