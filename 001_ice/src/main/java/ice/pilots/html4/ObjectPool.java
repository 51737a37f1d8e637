/*
 * Keeps one pilot's images and embedded-object painters, keyed by URL and by document element, and
 * tracks how many images are still loading. Layout calls beginCreating, then
 * createEmbeddedObjectPainter for each element that needs a painter, then endCreating. Painters
 * from the last pass that were asked for again are kept, and the rest are disposed. Loaded images
 * are counted up in loadImage and down in imageUpdate, which acts as the AWT observer, and each
 * change fires an "outstandingImages" property change on the pilot. dispose gives images back to
 * the shared image cache and disposes every painter.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.StormBase;
import ice.util.Defs;

import java.awt.Container;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Contains table of loaded renderable objects (icons, video, embedded pages, java apps, etc)
 */

class ObjectPool implements ImageObserver {

    /**
     * Owning pilot; gives access to the shared image cache, the storm, layout, encoding and
     * property-change events.
     */
    private ThePilot pilot;

    /**
     * Maps a resolved (possibly space-encoded) image URL to the Image returned by the shared
     * cache; used as a per-document cache by loadImage.
     */
    private Hashtable loadedImages = new Hashtable();
    /**
     * Reverse of loadedImages (Image to URL), so imageUpdate can report which URL finished.
     */
    private Hashtable imageUrls = new Hashtable();
    /**
     * Maps each element to its painter for the current creation pass; beginCreating replaces it
     * with an empty table.
     */
    private Hashtable painters = new Hashtable();
    /**
     * Background images keyed by URL; filled only by addTiledImageToCache and flushed on dispose.
     */
    private Hashtable tiledImages = new Hashtable();
    /**
     * Images handed to prepareImage with this pool as observer that have not yet reported done;
     * raised in loadImage and lowered in imageUpdate.
     */
    private int outstandingImages = 0;

    // Painters from the previous creation pass:
    private Hashtable previousPainters = null;

    ObjectPool(ThePilot pilot) {
        this.pilot = pilot;
    }

    /**
     * Images go back to the cache through release rather than flush, because the cache may share
     * them; tiled images belong to this pool and are flushed directly.
     */
    void dispose() {
        // Dispose loaded images:
        Enumeration e = loadedImages.elements();
        while (e.hasMoreElements()) {
            Image img = (Image) e.nextElement();
            pilot.sdata.imageCache.release(img);
        }
        loadedImages.clear();

        // Flush tiled background images:
        e = tiledImages.elements();
        while (e.hasMoreElements()) {
            ((Image) e.nextElement()).flush();
        }
        tiledImages.clear();
        imageUrls.clear();

        // Dispose object painters:
        e = painters.elements();
        while (e.hasMoreElements()) {
            ((ObjectPainter) e.nextElement()).dispose();
        }
        painters.clear();
        // Runs after every local reference is dropped, so the cache can let go of images nobody
        // still holds; previousPainters is left untouched here.
        pilot.sdata.imageCache.flushImages(false);
    }

    /**
     * Covers only images from loadImage; tiled images and the outstanding count are left as they
     * are, since the count drops only through imageUpdate.
     */
    void stopImageLoading() {
        Enumeration e = loadedImages.elements();
        while (e.hasMoreElements()) {
            Image img = (Image) e.nextElement();
            pilot.sdata.imageCache.stopLoading(img);
        }
    }

    private void outstandingImagesChanged(String url) {
        // The URL goes in the old-value slot and the count, as a string, in the new-value slot;
        // for example, 3 outstanding images fires "3".
        pilot.firePropertyChange("outstandingImages", url, outstandingImages + "");
    }

    /**
     * Fires the outstanding images event without an image url.
     */
    void fireOutstandingImagesEvent() {
        outstandingImagesChanged(null);
    }

    // ********************************************
    // Stuff used to create objects
    // ********************************************

    void beginCreating() {
        // Prepare to create, or re-create content objects. This means
        // that if we already have a HashTable from previous parse, just
        // use it, and place objects that were recreated here, rather
        // than disposing them.
        previousPainters = painters;
        // previousPainters starts as null, so this must run before createEmbeddedObjectPainter or
        // endCreating are first called.
        painters = new Hashtable();
    }

    /**
     * Whatever is left in previousPainters was not asked for during this pass, because
     * createEmbeddedObjectPainter moves each reused painter out of it.
     */
    void endCreating() {
        // Now dispose painters from the previous pass that were not reused:
        Enumeration e = previousPainters.elements();
        while (e.hasMoreElements()) {
            ((ObjectPainter) e.nextElement()).dispose();
        }
        // Clearing keeps a second endCreating call from disposing the same painters again.
        previousPainters.clear();
    }

    // Note: This requires that actual instance of the node get retrieved
    // in painters cache.
    ObjectPainter getNodePainter(DNode node) {
        // Returns null for elements that got no painter in the current pass, including those whose
        // creation returned null.
        return (ObjectPainter) painters.get(node);
    }

    /**
     * Looks in three places in turn: the previous pass's painters, this pass's painters, and
     * finally a new painter chosen by tag id, form-control status or box type. A non-null result
     * is stored in painters under the element. A null result means nothing to paint: content was
     * disabled, an attribute was missing, or an image could not be loaded.
     */
    ObjectPainter createEmbeddedObjectPainter(DElement element,
                                              CSSBox box) {
        // If created, store for future reference:
        ObjectPainter op;

        // Check previousPainters table for most recently opened copy -
        // if it's there, then there is no need to re-create anything!

        op = (ObjectPainter) previousPainters.get(element);
        if (op != null) {
            // A reused container may be placed in a new layout, so it is invalidated to force it
            // to lay out again.
            if (op instanceof Container) {
                // Re-layout in container case.
                ((Container) op).invalidate();
            }
            // Moving the painter into the current table keeps endCreating from disposing it.
            previousPainters.remove(element);
            painters.put(element, op);
            return op;
        }

        // If we have it now, then no need to re-create it:
        op = (ObjectPainter) painters.get(element);
        if (op != null) {
            return op;
        }

        // Okay, nothing is around to help us, we'll have to
        // manufacture painter.

        if (element.isFormControl()) {
            // Only tag id 47 with type "image" gets an image painter here; every other form
            // control is built by the document pane.
            if (element.tagId == 47 && "image".equalsIgnoreCase(element.getAttribute("type"))) {
                String href = element.getAttribute(102);
                if (href != null) {
                    Image loaded = loadImage(element.doc.resolveUrl(href));
                    if (loaded != null) {
                        op = new ImageObjectPainter(loaded);
                    }
                }
            }
            else {
                op = pilot.getCSSLayout().docPane.createFormControl(element);
            }
        }
        else if (element.tagId == 93) {
            op = new MarqueeObjectPainter(element.doc);
        }
        else if (element.tagId == 46) {
            String src = element.getAttribute(102);
            if (src == null) {
                // no src attribute, empty image painter.
                op = new ImageObjectPainter(null);
            } else {
                // loadImage returns null when image MIME types are disabled or the pilot cannot
                // load images, and then no painter is made.
                Image loaded = loadImage(element.doc.resolveUrl(src));
                if (loaded != null) {
                    op = new ImageObjectPainter(loaded);
                }
            }
        }
        else if (element.tagId == 45) {
            // No painter for iframes nested in an ancestor with name id 60 below name id 13.
            for (DNode node = element.getParentDNode(); (node != null) && (node.getNameId() != 13); node = node.getParentDNode()) {
                // Walks up the ancestors and stops at the root or at the first node with name id
                // 13; a name id 60 found before that stops painter creation.
                if (node.getNameId() == 60) {
                    return null;
                }
            }

            EmbeddedObject ifr = new EmbeddedObject(pilot.getStorm(), element);
            ifr.setFrameArrayMember();

            String width = element.getAttribute(119);
            String height = element.getAttribute(45);
            if (width != null && height != null) {
                int w = CSSUtil.parseLength(width);
                int h = CSSUtil.parseLength(height);
                // CSSUtil.parseLength gives a negative value for lengths it rejects, so the
                // default size is set only when both parse; for example width "200" with a
                // rejected height leaves the size unset.
                if (w >= 0 && h >= 0) {
                    ifr.setDefaultSize(w, h);
                }
            }

            op = (ObjectPainter) ifr;
            // Under history navigation the iframe is configured but its content is not rendered or
            // cleared.
            configureIFrame((DIFrameElement) element, ifr, pilot.isFromHistory);

        }
        else if (element.tagId == 5) {
            // Returning null here leaves no painter, so a later pass may try this element again.
            if (!((DAppletElement)element).isLoaded()) {
                return null;
            }
            Hashtable params = getElementParameters (element);
            String code = (String)params.get ("code");
            if (code == null) {
                if (Debug.trace) Debug.trace ("No applet code: elem=" + element);
                return null;
            }

            // Turns a path-style class name into a dotted one and drops a trailing .class or
            // .java, ignoring case; for example "pkg/Main.CLASS" becomes "pkg.Main". When the name
            // is shorter than the suffix, regionMatches gets a negative offset and returns false,
            // so the name is kept as it is.
            code = code.replace('/', '.');
            int len = code.length();
            if (".class".regionMatches(true, 0, code, len - 6, 6)) {
                code = code.substring(0, len - 6);
            }
            else if (".java".regionMatches (true, 0, code, len - 5, 5)) {
                code = code.substring(0, len - 5);
            }

            String mimeType = "application/java";
            // The same Java MIME switch controls both this branch and the object-tag Java mappings
            // below.
            if (!pilot.getStorm().isMimeTypeEnabled(mimeType)) {
                return null;
            }

            op = loadEmbeddedContent (element, mimeType, code, params);

        }
        else if (element.tagId == 60) {
            Hashtable params = getElementParameters (element);
            String data = (String)params.get ("data");
            String mime = (String)params.get ("type");

            // First, handle Internet Explorer special cases:
            // For certain cases, InternetExplorer just ignore the classid, and take data/type instead
            String classid = (String)params.get ("classid");
            if (classid != null) {
                // Only the lowercase "clsid:" prefix is stripped, and the comparisons below are
                // case-sensitive on what remains.
                if (classid.startsWith ("clsid:")) {
                    classid = classid.substring (6);
                }
                // Each recognised classid replaces both mime and data, and the location is taken
                // from a different parameter in each case.
                if (classid.equals ("D27CDB6E-AE6D-11cf-96B8-444553540000")) {
                    // Map: ignore classid and use flash mime type:
                    mime = "application/x-shockwave-flash";
                    data = (String)params.get ("movie");
                }
                else if (classid.equals ("8AD9C840-044E-11D1-B3E9-00805F499D93")
                    ||
                    (classid.startsWith ("CAFEEFAC") && classid.endsWith ("ABCDEFFEDCBA"))) {
                    // Also, always ignore Java plugin, and map to internal:
                    mime = "application/java";
                    data = (String)params.get ("code");
                    addJavaPluginParams (element, params);
                }
                else if (classid.startsWith ("java:")) {
                    // First part is not official, but it is really nice to allow
                    // direct classes to be loaded thru this tag.
                    data = classid.substring (5);
                    mime = "application/java";
                    addJavaPluginParams (element, params);
                }
                else if (classid.equals ("02BF25D5-8C17-4B23-BC80-D3488ABDDC6B")) {
                    // Also, map quicktime control:
                    data = (String)params.get ("src");
                    mime = "video/quicktime";
                }
                else {
                    // Okay, try official plugin syntax next:
                    String codetype = (String)params.get ("codetype");
                    // A classid that is not recognised is used only when codetype is exactly
                    // "application/java"; otherwise mime and data stay as the type and data
                    // parameters gave them.
                    if (codetype != null && codetype.equals ("application/java")) {
                        data = classid;
                        mime = "application/java";
                        addJavaPluginParams (element, params);
                    }
                }
            } else if (mime != null && mime.equals("application/x-weblet")) {
                // The docbase fallback is the document base URL that getElementParameters adds,
                // unless a parameter named docbase replaced it earlier.
                data = (String)params.get ("weblet_codebase");
                if (data == null) {
                    data = (String)params.get ("docbase");
                    if (data == null) {
                        if (Debug.trace) Debug.trace ("Bad weblet tag: elem=" + element);
                        return null;
                    }
                }
                // Only weblet objects receive the DOM context objects and the separate
                // elementProperties table.
                addObjectContext(element, params);
            }

            if (data == null && mime == null) {
                if (Debug.trace) Debug.trace ("NO location and type: elem=" + element);
                return null;
            }
            // A disabled MIME type ends creation, except for the DOM-extension type, which goes on
            // to its own handler.
            if (mime != null && !pilot.getStorm().isMimeTypeEnabled(mime)) {
                if (!mime.equals("application/x-ice-dom-extension"))
                    return null; //bail out. Non-supported content.
            }
            if (mime != null && mime.equals("application/x-ice-dom-extension")) {
                // createDomExtensionPainter always returns null, so DOM-extension objects get no
                // stored painter.
                op = createDomExtensionPainter(element, params);
            }
            else {
                op = loadEmbeddedContent(element,
                                         mime, // mime type
                                         data, // location
                                         params
                );
            }


        }
        else if (box != null && box instanceof ScrollBox) {
            // Reached only for elements that matched none of the tag branches above and whose
            // layout box is a ScrollBox.
            op = pilot.getCSSLayout().docPane.createScroller();
        }

        // A null painter is not stored, so getNodePainter returns null for this element too.
        if (op != null) {
            painters.put(element, op); // Warning: other things get in there as well.
        }
        return op;
    }

    // Java plugin codebase is moved to "jpi_codebase", and a codebase
    // given by a child element is taken over.
    private void addJavaPluginParams (DElement objectElement, Hashtable table) {
        // Works only when attribute id 25 is present: that attribute's value moves under the key
        // "jpi_codebase", and a param child named "codebase" (any case) supplies the new codebase.
        DAttr jpi_codebase = objectElement.getDAttr (25);
        if (jpi_codebase != null) {
            table.remove (jpi_codebase.getName());
            table.put ("jpi_codebase", jpi_codebase.getValue());

            for (DNode node = objectElement.getFirstDChild(); node != null; node = node.next) {
                if (node.getNameId() == 65) {
                    DAttr attr = node.getDAttr (63);
                    if (attr != null) {
                        String value = attr.getNodeValue();
                        // The value is put under the param's name exactly as written, not
                        // lowercased, so "CodeBase" stays as the key "CodeBase".
                        if (value != null && value.equalsIgnoreCase ("codebase")) {
                            attr = node.getDAttr (114);
                            if (attr != null) {
                                table.put (value, attr.getNodeValue());
                            }
                            // The search stops at the first matching param, even if it has no
                            // attribute 114.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Entry point for loading an iframe again later; it always renders, whatever the history
     * state.
     */
    void loadIFrame(DIFrameElement ele, EmbeddedObject ifr) {
        configureIFrame(ele, ifr, false);
    }

    private void configureIFrame(DIFrameElement ele, EmbeddedObject ifr, boolean fromHistory) {
        // Configure iframe here:

        String src = null;
        // An empty src counts as no src, so the viewport is cleared instead of loading the
        // document URL.
        String attr = ele.getAttribute(102);
        if (attr != null && attr.length() > 0) {
            src = ele.doc.resolveUrl(attr);
        }
        attr = ele.getAttribute(97);
        if (attr != null) {
            ifr.setProperty("scrolling", attr);
        }
        // Margins default to "0" when not given, unlike loadEmbeddedContent, which sets margins
        // only when present.
        attr = ele.getAttribute(58);
        if (attr == null) {
            attr = "0";
        }
        ifr.setProperty("marginwidth", attr);
        attr = ele.getAttribute(57);
        if (attr == null) {
            attr = "0";
        }
        ifr.setProperty("marginheight", attr);
        attr = pilot.getEncoding();
        if (attr != null) {
            ifr.setProperty("encoding", attr);
        }
        ele.setAsEmbeddedViewHolder(ifr);
        // The value of attribute id 111 is passed as the loader's second argument, and when there
        // is no src it is the content type used to clear the viewport, defaulting to text/html.
        attr = ele.getAttribute(111);

        if (src != null) {

            // Extract properties from parameter children:
            Hashtable properties = ele.getAttributesAsHashtable();
            // Param children override element attributes with the same name, compared in
            // lowercase, because param names are lowercased before they are put in.
            for (DNode node = ele.getFirstDChild(); node != null; node = node.next) {
                if (node.getNameId() == 65) {
                    DElement param = (DElement) node;
                    String name = param.getAttribute(63);
                    String value = param.getAttribute(114);
                    if (name != null && value != null) {
                        properties.put(name.toLowerCase(), value);
                    }
                }
            }

            ContentLoader lo = pilot.getStorm().getContentLoaderFactory().createContentLoader(src, attr);
            lo.setParams(properties);
            lo.setIframe(true);
            // Under history navigation the loader is built and set up but never handed to the
            // storm.
            if (!fromHistory)
                pilot.getStorm().renderViewportContent(lo, ifr);
        }
        else {

            //EmbeddedObjects reside across history repaint.
            if (attr==null)
                attr = "text/html";
            if (!fromHistory)
                pilot.getStorm().clearViewportContent(attr,ifr);
        }
    }

    // ********************************************
    // Cached image methods
    // ********************************************

    Image loadImage(String src) {
        // The MIME check guesses the type from the extension: names ending in .gif (any case) test
        // image/gif, and everything else tests image/jpeg.
        String testLoadType = "image/jpeg";
        if(src.toLowerCase().endsWith(".gif")){
            testLoadType = "image/gif";
        }
        if ((!pilot.getStorm().isMimeTypeEnabled(testLoadType))
            ||
            (!pilot.canLoadImages()))
            return null;

        // Spaces in http image urls are encoded when
        // ice.pilots.html4.encodeImageURL is set.
        if (src.indexOf(' ')!=-1 &&  
        	(src.startsWith("http") || src.startsWith("HTTP")) &&
        	Defs.booleanProperty("ice.pilots.html4.encodeImageURL",false))
        src = checkForAnimatedImagesBug(src);

        Image img = (Image) loadedImages.get(src);
        if (img == null) {
            img = pilot.sdata.imageCache.getImage(src);
            if (img != null) {
                loadedImages.put(src, img);
                imageUrls.put(img, src);
                // No need to wait if the image is already done, failed or aborted
                boolean done = (pilot.sdata.imageCache.getAwtToolkit().checkImage(img, -1, -1, this) & (FRAMEBITS | ALLBITS | ERROR | ABORT)) != 0;
                // Images the toolkit reports as done, failed or aborted are returned without being
                // counted, because no imageUpdate call would come to lower the count.
                if (done) {
                    return img;
                }
                // Counted once per new URL; a repeated request for the same URL takes the cached
                // branch and is not counted again.
                outstandingImages++;
                fireOutstandingImagesEvent();

                // This pool is the observer, so imageUpdate lowers the count when loading ends.
                ThePilot.prepareImage(img, this);
            }
        } else {
            // A null observer starts or continues loading without adding another callback that
            // would lower the count a second time.
            ThePilot.prepareImage(img, null);
        }

        return img;
    }

    public Image getTiledImage(String url) {
        return (Image) tiledImages.get(url);
    }

    public void addTiledImageToCache(String url, Image img) {
        // Hashtable accepts no null keys or values, so nulls are turned away here with a clearer
        // exception.
        if (url == null || img == null) {
            throw new IllegalArgumentException("Arguments to tiledImageCache are invalid");
        }

        tiledImages.put(url, img);
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        // Done means a full frame, all bits, an error or an abort; images whose pilot cannot load
        // images also count as done, so the counter still goes down.
        boolean loaded = (flags & (FRAMEBITS | ALLBITS | ERROR | ABORT)) != 0;

        if (!loaded) {
            if (pilot != null) {
                if (!pilot.canLoadImages()) {
                    loaded = true;
                }
            }
            else {
                loaded = true;
            }
        }
        if (loaded) {
            if ((flags & (FRAMEBITS)) != 0) {
                // Any image that delivers a complete animation frame makes the shared cache run
                // its own animation check.
                pilot.sdata.imageCache.checkForAnimatedImagesBug();
            }
            outstandingImages--;
            outstandingImagesChanged((String) imageUrls.get(img));
            // Returning false tells AWT to stop sending updates for this image, so each image
            // lowers the count at most once.
            return false;
        }
        return true;
    }

    // Begin private methods

    private ObjectPainter loadEmbeddedContent(
        // Parameters from parent doc:
        DElement element,
        // Loading parameters for embedded doc:
        String mime,
        String src,
        Hashtable properties) {
        if (src == null && mime == null) {
            Debug.bug();
        }
        // Only the keys copied below become viewport properties on the object; the whole table
        // goes on to the loader as params.
        EmbeddedObject obj = new EmbeddedObject(pilot.getStorm(), element);

        String str = (String) properties.get("scrolling");
        if (str != null) {
            obj.setProperty("scrolling", str);
        }
        str = (String) properties.get("marginwidth");
        if (str != null) {
            obj.setProperty("marginwidth", str);
        }
        str = (String) properties.get("marginheight");
        if (str != null) {
            obj.setProperty("marginheight", str);
        }
        str = pilot.getEncoding();
        if (str != null) {
            obj.setProperty("encoding", str);
        }
        str = (String) properties.get("name");
        if (str != null) {
            obj.setProperty("name", str);
        }
        str = (String) properties.get("height");
        if (str != null) {
            obj.setProperty("height", str);
        }
        str = (String) properties.get("width");
        if (str != null) {
            obj.setProperty("width", str);
        }

        // Same rule as for iframes: the default size is set only when both width and height parse
        // to non-negative lengths.
        String width = (String) properties.get("width");
        String height = (String) properties.get("height");
        if (width != null && height != null) {
            int w = CSSUtil.parseLength(width);
            int h = CSSUtil.parseLength(height);
            if (w >= 0 && h >= 0) {
                obj.setDefaultSize(w, h);
            }
        }

        element.setAsEmbeddedViewHolder(obj);

        String baseUrl;
        // With no location, the document's base URL is the load target and the MIME type alone
        // picks the content.
        if (src == null) {
            baseUrl = element.doc.getBaseUrl();
        }
        else {
            baseUrl = element.doc.resolveUrl(src);
        }

        StormBase storm = pilot.getStorm();
        ContentLoader lo = storm.getContentLoaderFactory().createContentLoader(baseUrl, mime);

        // The referer is the embedding document's base URL, even when the load target was resolved
        // from src.
        lo.setReferer(element.doc.getBaseUrl());
        lo.setParams(properties);
        storm.renderViewportContent(lo, obj);
        return obj;
    }

    /**
     * Always returns null, so the DOM-extension branch never stores a painter.
     */
    private ObjectPainter createDomExtensionPainter(DElement element, Hashtable params) {
        // No DOM extension painters are created.
        return null;
    }

    /**
     * Builds a fresh parameter table from the element's attributes, then adds the param children.
     * Children override attributes with the same name, compared in lowercase.
     */
    private Hashtable getElementParameters(DElement osElement) {

        // Extract parameters from the object/applet tag:
        Hashtable params = osElement.getAttributesAsHashtable();
        if (params == null) {
            params = new Hashtable();
        }

        for (DNode node = osElement.getFirstDChild(); node != null; node = node.next) {
            if (node.getNameId() == 65) {
                DElement param = (DElement) node;
                String name = param.getAttribute(63);
                String value = param.getAttribute(114);
                if (name != null && value != null) {
                    // Both the name and the value must be present, so a param with a name but no
                    // value is left out.
                    params.put(name.toLowerCase(), value);
                }
            }
        }

        // Add 'docbase' attribute for convenience of plugin:
        String docbase = osElement.doc.getBaseUrl();
        if (docbase != null) {
            // Put last, so docbase overrides any param or attribute called docbase whenever the
            // document has a base URL.
            params.put("docbase", docbase);
        }
        return params;
    }

    /**
     * Puts live DOM objects into the params table next to the string entries, so loaders reading
     * params must not assume every value is a string.
     */
    private void addObjectContext(DElement elt, Hashtable params) {
        // These attributes are loaded always:
        params.put("ownerDocument", elt.getOwnerDocument());
        params.put("objectElement", elt);
        params.put("creatorViewportId", pilot.getViewportId());

        // If there are param arguments, then construct a properties
        // object and store it too:

        Hashtable elementProperties = new Properties();
        // Extract properties from parameter children:
        for (DNode node = elt.getFirstDChild(); node != null; node = node.next) {
            if (node.getNameId() == 65) {
                DElement param = (DElement) node;
                String name = param.getAttribute(63);
                String value = param.getAttribute(114);
                if (name != null && value != null) {
                    // Unlike getElementParameters, names keep their original case here.
                    elementProperties.put(name, value);
                }
            }
        }
        params.put("elementProperties", elementProperties);
    }


    /**
     * Rebuilds the URL character by character and swaps each space for "%20"; for example "a b c"
     * becomes "a%20b%20c". Other characters are left unchanged.
     */
    private static String checkForAnimatedImagesBug(String url) {
        // Replaces the spaces in the url with their encoded escape sequence.
        int len = url.length();
        StringBuffer buf = new StringBuffer();
        for(int i=0; i<len; i++){
            char ch = url.charAt(i);
            if(ch==' '){
                buf.append("%20");
            }
            else{
                buf.append(ch);
            }
        }
        return buf.toString();
    }
}
