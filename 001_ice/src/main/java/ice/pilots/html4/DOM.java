/*
 * Serves as the DOM implementation for one StormBase, held in that storm's StormData and either
 * created lazily or installed once through setInstance. It creates documents, style sheets and
 * style declarations, answers feature queries, and exposes five of these methods to scripts
 * through memberId and invokeMember. A copy made by createDocumentSlave carries a master document
 * whose pilot is passed to the documents it creates. createDocument and
 * parseEmbeddedDocumentFromReader read that master directly. The static methods that take no storm
 * argument only throw.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.dombase.LexBase;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.StormBase;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.html.HTMLDocument;

public class DOM extends DynamicObject
    implements org.w3c.dom.DOMImplementation,
	       Cloneable {

    /**
     * This holds per-storm shared data. Clones copy the reference, so every slave sees the same
     * names table and transformer factory.
     */
    StormData sdata;

    //----------------------------------------------------
    // instance support
    //----------------------------------------------------

    public static void setInstance(StormBase storm, DOM domImpl)
    {
	StormData sdata = StormData.get(storm);
	// Installing works once per storm and only with a non-null instance. A second call, or a call
	// made after getInstance has already created a default, throws IllegalArgumentException.
	if (domImpl != null && sdata.domImplementation == null) {
	    domImpl.sdata = sdata;
	    sdata.domImplementation = domImpl;
	}
	else {
	    throw new IllegalArgumentException();
	}
    }

    public static DOM getInstance(StormBase storm)
    {
	return getInstance(StormData.get(storm));
    }

    static DOM getInstance(StormData sdata)
    {
	// A plain DOM is created on first use. Later calls return whatever is stored, including an
	// instance installed by setInstance.
	if (sdata.domImplementation == null) {
	    DOM domImpl = new DOM();
	    domImpl.sdata = sdata;
	    sdata.domImplementation = domImpl;
	}
	return sdata.domImplementation;
    }

    public static void setInstance(DOM nanoSpecDOM)
    {
	throw new RuntimeException
	    ("Upgrade your code to use DOM.setInstance(StormBase, DOM)");
    }

    public static DOM getInstance()
    {
	throw new RuntimeException
	    ("Upgrade your code to use DOM.getInstance(StormBase)");
    }

    //----------------------------------------------------
    // for transformations
    //----------------------------------------------------

    public static TransformerFactory getTransformFactory(StormBase storm)
    {
	return getInstance(storm).getTransformFactory();
    }

    TransformerFactory getTransformFactory()
    {
	return sdata.transformerFactory;
    }

    public static void setTransformFactory(StormBase storm, TransformerFactory t)
    {
	StormData sdata = StormData.get(storm);
	// As with setInstance, the factory can be set only once; a null factory or a second set
	// throws.
	if (t != null && sdata.transformerFactory == null) {
	    sdata.transformerFactory = t;
	}
	else {
	    throw new IllegalArgumentException();
	}
    }

    //----------------------------------------------------
    // deprecated methods
    //----------------------------------------------------

    public static TransformerFactory getTransformerFactory()
    {
	throw new RuntimeException
	    ("Upgrade your code to use DOM.getTransformerFactory(StormBase)");
    }

    public static void setTransformerFactory(TransformerFactory t)
    {
	throw new RuntimeException
	    ("Upgrade your code to use DOM.setTransformerFactory("
	     + "StormBase, factory)");
    }

    //----------------------------------------------------
    // constructors
    //----------------------------------------------------

    protected DOM()
    {
    }

    //----------------------------------------------------
    // cloning
    //----------------------------------------------------

    final StormData getStormData()
    {
	return sdata;
    }

    DOM createDocumentSlave(DDocument master)
    {
	// The clone shares sdata but gets its own master, so the instance stored in StormData keeps
	// none.
	DOM dom = makeClone();
	dom._masterDocument = master;
	return dom;
    }

    protected final DOM makeClone()
    {
	DOM newClone;
	try {
	    // DOM implements Cloneable, so Object.clone makes a shallow field copy here.
	    newClone = (DOM) super.clone();
	}
	catch (CloneNotSupportedException e) {
	    newClone = null;
	}
	newClone.afterClone();
	return newClone;
    }

    protected void afterClone()
    {
	// Clears the master copied from the source, so a clone has none until createDocumentSlave sets
	// one. Subclasses can override this to reset their own fields.
	_masterDocument		= null;
    }
    protected DDocument getMasterDocument()
    {
	return _masterDocument;
    }

    //----------------------------------------------------
    // parsing support
    //----------------------------------------------------

    DDocument _masterDocument;

    public DDocument parseEmbeddedDocumentFromString(String xml)
    {
	// Reading from a StringReader is not expected to raise IOException, so that path is reported
	// through Debug.bug and yields null.
	StringReader sr = new StringReader(xml);
	try {
	    return parseEmbeddedDocumentFromReader(sr);
	}
	catch (IOException e) {
	    Debug.bug();
	    return null;
	}
    }

    public DDocument parseEmbeddedDocumentFromReader(Reader source)
	throws java.io.IOException
    {
	DDocument doc = null;
	// _masterDocument must be set, which holds only for instances made by createDocumentSlave. The
	// new document is in non-HTML mode, and Lex2 fills it through DOMBuilder.
	doc = createDDocument(_masterDocument.pilot, false);
	DOMBuilder builder = new DOMBuilder(doc, null);

	LexBase lex = new Lex2(builder);

	lex.setReader(source);
	lex.parse();
	return doc;
    }

    //----------------------------------------------------
    // DOMImplementation methods
    //----------------------------------------------------

    public boolean hasFeature(String feature, String version)
    {
	// A null or unrecognized version stays at Integer.MAX_VALUE and so passes every check below;
	// only "1.0" and "2.0" lower it.
	int versionNo = Integer.MAX_VALUE;
	if ( version != null ) {
	    if ( version.equals("1.0") ) {
		versionNo = 1;
	    }
	    else if ( version.equals("2.0") ) {
		versionNo = 2;
	    }
	}
	// Worked case: ("Core", "1.0") gives versionNo 1, fails the >= 2 test, is neither xml nor
	// html, and returns false. ("HTML", "1.0") fails here but passes the case-insensitive html
	// check below.
	if ( feature.equals("Core") ) {
	    if ( versionNo >= 2 ) {
		return true;
	    }
	}
	else if ( feature.equals("Views") ) {
	    if ( versionNo >= 2 ) {
		return true;
	    }
	}
	else if ( feature.equals("Events") ) {
	    if ( versionNo >= 2 ) {
		return true;
	    }
	}
	else if ( feature.equals("StyleSheets") ) {
	    if ( versionNo >= 2 ) {
		return true;
	    }
	}
	else if ( feature.equals("CSS") ) {
	    if ( versionNo >= 2 ) {
		return true;
	    }
	}
	else if ( feature.equals("HTML") ) {
	    if ( versionNo >= 2 ) {
		return true;
	    }
	}
	//----------------------------------------
	// additional backdoor for XML/HTML methods
	//----------------------------------------
	if ( feature.equalsIgnoreCase("xml") ) {
	    if ( versionNo >= 1 ) {
		return true;
	    }
	}
	else if ( feature.equalsIgnoreCase("html") ) {
	    if ( versionNo >= 1 ) {
		return true;
	    }
	}
	return false;
    }

    public Object getFeature(String feature, String version)
    {
	// The implementation itself serves as the feature object when the feature is supported.
	return hasFeature(feature, version) ? this : null;
    }

    public DocumentType createDocumentType(String qualifiedName,
					   String publicId,
					   String systemId, String intSubset)
    {
	return null;
    }

    public Document createDocument(String namespaceURI, String qName,
				   DocumentType doctype)
    {
	// A master document is required. The namespace URI becomes the default namespace, or
	// Names.NS_GLOBAL when it is null.
	DDocument doc = createDDocument(_masterDocument.pilot,
					false);

	if ( namespaceURI != null ) {
	    doc.defaultNamespace = sdata.names.getNamespace(namespaceURI);
	}
	else {
	    doc.defaultNamespace = Names.NS_GLOBAL;
	}
	return doc;
    }

    public HTMLDocument createHTMLDocument(String title)
    {
	// Unlike createDocument, this works without a master and passes a null pilot instead.
	DDocument doc = createDDocument(((_masterDocument!=null)
					 ?_masterDocument.pilot :null),
					true);
	DNode html = doc.createElement(43);
	DNode titleEle = doc.createElement(86);
	DNode head = doc.createElement(41);
	DElement body = doc.createElement(13);

	// A null title yields an empty text node rather than no title text.
	if ( title == null ) {
	    title = "";
	}

	DNode text = doc.createDTextNode(title);

	// The tree is built bottom-up: text into titleEle, titleEle into head, then head before body
	// under html, which is appended to the document last.
	titleEle.appendDChild(text);
	head.appendDChild(titleEle);
	html.appendDChild(head);
	html.appendDChild(body);
	doc.appendDChild(html);
	return doc;
    }

    public CSSStyleSheet createCSSStyleSheet(String title, String media)
    {
	DStyleSheet newSheet = createDStyleSheet(Names.NS_HTML, null,
						 null, null);
	// The sheet is always created in the HTML namespace with no owner, parent or rule.
	if ( title != null ) {
	    newSheet.setTitle(title);
	}
	return newSheet;
    }

    //----------------------------------------------------
    // internal factory methods
    //----------------------------------------------------

    public DStyleSheet createDStyleSheet(int id, DNode owner,
					    DStyleSheet parent,
					    DCSSRule rule)
    {
	return new DStyleSheet(id, owner, parent, rule);
    }

    public DDocument createDDocument(ThePilot pilot, boolean html)
    {
	// These factory methods are public and not final, so a subclass installed with setInstance can
	// substitute its own document, sheet and declaration classes.
	DDocument doc = new DDocument(pilot, this);
	doc.setHtmlMode(html);
	return doc;
    }

    public DStyleDeclaration createDStyleDeclaration(DCSSRule rule,
						    DElement owner)
    {
	return new DStyleDeclaration(this, rule, owner);
    }

    public DocumentType createDocumentType(String qualifiedName,
	String publicId, String systemId) { return null; }

    //--------------------------------------------------------
    // Dynamic support
    //--------------------------------------------------------

    /**
     * @DISPID -1
     */
    static private final int DISPID_createCSSStyleSheet = -1;
    /**
     * @DISPID -2
     */
    static private final int DISPID_createDocument = -2;
    /**
     * @DISPID -3
     */
    static private final int DISPID_createDocumentType = -3;
    /**
     * @DISPID -4
     */
    static private final int DISPID_createHTMLDocument = -4;
    /**
     * @DISPID -5
     */
    static private final int DISPID_hasFeature = -5;

    public Object getDynamicValue(String name, DynEnv denv)
    {
	// All five script members are methods with negative ids, so reading one returns a callable
	// wrapper; other names go to DynamicObject.
	int id = memberId(name);
	if ( id < 0 ) {
	    return denv.wrapMethod(this, name);
	}
	return super.getDynamicValue(name, denv);
    }
    public int setDynamicValue(String name, Object newVal, DynEnv denv)
    {
	int id = memberId(name);
	if ( id < 0 ) {
	    // Assigning to a method name returns 2 without changing anything.
	    return 2;
	}
	return super.setDynamicValue(name, newVal, denv);
    }
    public Object execDynamicMethod(String name, Object[] args,
				    DynEnv denv)
    {
	int id = memberId(name);
	if ( id < 0 ) {
	    return invokeMember(id, args, denv);
	}
	return super.execDynamicMethod(name, args, denv);
    }
    private Object invokeMember(int id, Object[] args, DynEnv denv)
    {
	switch(id) {
	case	DISPID_createCSSStyleSheet:
	    // Arguments are converted by position through DynEnv. For createDocument the third is
	    // unwrapped to a native object and cast to DocumentType, and hasFeature's boolean is
	    // wrapped for the script.
	    return createCSSStyleSheet(denv.toStr(args, 0),
				       denv.toStr(args, 1));
	case	DISPID_createDocument:
	    return createDocument(denv.toStr(args, 0),
				  denv.toStr(args, 1),
				  (DocumentType) denv.toNative(args, 2));
	case	DISPID_createDocumentType:
	    return createDocumentType(denv.toStr(args, 0),
				      denv.toStr(args, 1),
				      denv.toStr(args, 2),
				      denv.toStr(args, 3));
	case	DISPID_createHTMLDocument:
	    return createHTMLDocument(denv.toStr(args, 0));
	case	DISPID_hasFeature:
	    return denv.wrapBoolean
		(hasFeature(denv.toStr(args, 0),
			    denv.toStr(args, 1)));
	}
	return denv.wrapVoid();
    }
    private static int memberId(String name)
    {
	int id = 0;
	String other=null;
	// The name length picks a candidate and equals confirms it. The two 18-letter names differ at
	// index 6: 'D' in createDocumentType and 'H' in createHTMLDocument. Any other letter there
	// leaves no candidate and gives 0.
	switch(name.length()){
	case 19: // createCSSStyleSheet
	    other = "createCSSStyleSheet";
	    id = DISPID_createCSSStyleSheet;
	    break;
	case 14: // createDocument
	    other = "createDocument";
	    id = DISPID_createDocument;
	    break;
	case 18:
	    switch(name.charAt(6)) {
	    case 'D':
		other = "createDocumentType";
		id = DISPID_createDocumentType;
		break;
	    case 'H':
		other = "createHTMLDocument";
		id = DISPID_createHTMLDocument;
		break;
	    }
	    break;
	case 10: // hasFeature
	    other = "hasFeature";
	    id = DISPID_hasFeature;
	    break;
	}
	if (other != null && (other == name || other.equals(name))) {
	    return id;
	}
	return 0;
    }
}
