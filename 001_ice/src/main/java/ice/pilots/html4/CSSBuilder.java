/*
 * Turns the callbacks of a CSSLex parse into rule objects inside a DStyleSheet. Selector callbacks
 * build each Selector from SimpleSelectors and collect finished selectors in selectorList.
 * Declaration callbacks append parsed CSSDecl chains to a linked list. endDeclBlock then makes one
 * style rule per collected selector, all pointing at the same declaration chain, and adds them to
 * the sheet or to the open @media rule. At-rules cover @import (parsed by a child builder), @media
 * and @namespace; @import is honoured only until the first block or selector starts.
 */
package ice.pilots.html4;

import ice.debug.Debug;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

public class
CSSBuilder implements CSSLexCallback
{
    private String baseUrl;
    private DStyleSheet styleSheet;

    /**
     * Selectors collected since the last declaration block, counted by ruleCount. The array starts
     * with 32 entries and doubles in endSelector when full, so the 33rd selector grows it to 64.
     */
    private Selector   [] selectorList = new Selector[32];
    private int ruleCount = 0;


    //these fields are temporarily used while parsing
    private Selector         currentSelector = null;
    /**
     * The compound selector being built. It is pushed into currentSelector only when a combinator,
     * a new type selector or endSelector arrives.
     */
    private SimpleSelector   simpleSelector = null;

    //pointers to linked list of declarations
    private CSSDecl firstDecl = null;
    /**
     * Tail of the declaration chain, kept so appends need no walk even when a shorthand expands
     * into several declarations.
     */
    private CSSDecl lastDecl = null;

    private DCSSRule mediaRule = null;
    private boolean  atRuleAllowed=true;
    private int defaultNamespaceId;
    private Hashtable namespacePrefixes = new Hashtable();
    private StormData stormData;
    private Names names;
    private DDocument document;
    // The builder whose @import started this one, or null for a top-level sheet.
    private CSSBuilder parentBuilder = null;


    public CSSBuilder(DDocument document) {
        super();
        stormData = document.getDom().getStormData();
        this.document = document;
        names =  document.getNames();
    }

    public void build(DStyleSheet styleSheet, String url)
        throws IOException{
        // The reader is closed in the finally block even when parsing throws.
        Reader reader = document.openUrlReader(url);
        try {
            build(styleSheet, reader, url);
        }
        finally {
            reader.close();
        }
    }

    public void build(DStyleSheet styleSheet, Reader r, String url)
        throws IOException
    {
        // baseUrl resolves relative @import URLs and is compared against by child builders to stop
        // import cycles.
        this.baseUrl = url;
        this.styleSheet = styleSheet;
        defaultNamespaceId = styleSheet.defaultNamespace;

        CSSLex parser = new CSSLex();
        parser.setLexCallback(this);
        parser.setReader(r);
        // Parsing runs synchronously; every callback below fires before this returns.
        parser.parse();
    }

    public void startStylesheet()
    {
    }

    public void endStylesheet()
    {
      //free used objects
        baseUrl = null;
        // Per-parse state is cleared here, but namespacePrefixes is kept; defaultNamespaceId is
        // reseeded on the next build.
        styleSheet = null;
        ruleCount = 0;
        currentSelector = null;
        simpleSelector = null;
        lastDecl = null;
        firstDecl = null;
        mediaRule = null;
        atRuleAllowed = true;
    }

    public void atRule(char[] array, int start, int length)
    {
        // array[start] is the first letter of the at-keyword. @media and @namespace are chosen by
        // that letter alone.
        char ch = array[start];
        int end = start + (length);


        //IMPORT RULES
        if((atRuleAllowed)&&
           !stormData.getLoadSingleOnly() &&
           ((array[start] == 'i') || (array[start] == 'I')) &&
                ((array[start + 1] == 'm') ||
                 (array[start + 1] == 'M')) &&
                ((array[start + 2] == 'p') ||
                 (array[start + 2] == 'P')) &&
                ((array[start + 3] == 'o') ||
                 (array[start + 3] == 'O')) &&
                ((array[start + 4] == 'r') ||
                 (array[start + 4] == 'R')) &&
                ((array[start + 5] == 't') ||
                 (array[start + 5] == 'T')))
        {
            start += 6;
            // Skips the keyword and excludes the last character of the rule text from what
            // follows.
            end--;

            start = CSSUtil.findNonSpace(array, start,end);
            int lastNonSpaceLocation = end;
            int match = -1;
            // parse to the closing ')' or quote, skipping nested quotes
            boolean doubleQuote = false;
            boolean singleQuote = false;

                // Finds where the URL ends: the first '(', '"' or '\'' fixes the closing char. For
                // url("a.css") screen, '(' sets match, the two '"' toggle doubleQuote, and the
                // unquoted ')' ends the scan. For "a.css" print, the second '"' ends it.
                for (int i=start;i <= end; i++) {
                    //match opens
                    if ((array[i] == '(') || array[i] == '\"' ||
                                             array[i] == '\'') {
                        if (match == -1) {
                            match = array[i];
                        }
                        else if (array[i] == '\"') {
                            if (match == '\"') {
                                lastNonSpaceLocation = i;
                                break;
                            }
                            else if (!singleQuote) {
                                doubleQuote = !doubleQuote;
                            }
                        }
                        else if (array[i] == '\'') {
                            if (match == '\'') {
                                lastNonSpaceLocation = i;
                                break;
                            }
                            else if (!doubleQuote) {
                                singleQuote = !singleQuote;
                            }
                        }
                    }
                    else if (array[i] == ')' && match == '(' && !doubleQuote &&
                             !singleQuote) {
                        lastNonSpaceLocation = i;
                        break;
                    }
                }
            String href = CSSUtil.parseUrl(array, start, lastNonSpaceLocation);
            // Without a URL the whole @import is dropped and no rule is added.
            if(href == null)
                return;

            href = document.resolveUrl(baseUrl,href);

            //find the media list after the url
            start = CSSUtil.findWhitespace(array, lastNonSpaceLocation, end);
            // Media text is whatever follows the first whitespace after the URL; with none it is
            // empty.
            if(start < 0)
                start = end;

            //import rule
            DCSSRule dcssRule = new DCSSRule(DCSSRule.IMPORT_RULE,styleSheet,null);
            String media = new String(array,start,end-start);
            dcssRule.mediaList.setCssText(media);
            DStyleSheet importSheet = document.getDom().
                createDStyleSheet(defaultNamespaceId,null, styleSheet, dcssRule);
            importSheet.getMedia().setMediaText( media);

            dcssRule.importedStyleSheet = importSheet;
            dcssRule.href = href;
            importSheet.setHref( dcssRule.href);

            ((DRuleList)styleSheet.getCssRules()).addRule(dcssRule);

            // A sheet already being parsed in this import chain is not parsed again.
            for (CSSBuilder b = this; b != null; b = b.parentBuilder) {
                // Walks the chain of importing builders. If a.css imports b.css and b.css imports
                // a.css, b's builder finds a.css as its parent's baseUrl and returns.
                if (href.equals(b.baseUrl))
                    return;
            }
            //use a new CSSBuilder to read/parse the stylesheet
            CSSBuilder subBuilder = new CSSBuilder(document);
            subBuilder.parentBuilder = this;
            try{
                // The child parses to completion before this returns. On IOException the imported
                // sheet stays empty and the error is only logged when Debug.ex is set.
                subBuilder.build(importSheet, href);
            }catch(IOException ioe){
                if(Debug.ex)
                    Debug.ex(ioe);
                //ignore for now
            }
        }
        else if ((ch == 'm') || (ch == 'M'))
         {
            //@media rule
            start += 5;
            // Skips the keyword; the rest of the text is the media list. Rules go under this rule
            // until endBlock.
            mediaRule = new DCSSRule(DCSSRule.MEDIA_RULE,styleSheet,null);
            mediaRule.mediaList.setCssText(new String(array,start,end-start));
            ((DRuleList)styleSheet.getCssRules()).addRule(mediaRule);
          }
       else if((ch == 'n')||
                (ch == 'N'))
         {
           //@namespace rule
           start += 9;
           String prefix = null;
           String namespaceURI = null;
           // Accepts "uri" or "prefix uri". The first token is taken as the URI; if more non-space
           // text follows, that first token becomes the prefix and the second token is parsed as
           // the URI.
           int uriStart = CSSUtil.findNonSpace(array, start,end);
           int uriEnd = CSSUtil.findWhitespace(array, uriStart,end);
           if(uriEnd > uriStart){
            int prefixEnd = CSSUtil.findNonSpace(array, uriEnd,end);
            if(prefixEnd < 0){
                //has no prefix
                namespaceURI = CSSUtil.parseUrl(array, uriStart, uriEnd);
            }else{
                int prefixStart = CSSUtil.findWhitespace(array,prefixEnd,end);
                if(prefixStart < 0)
                   prefixStart = end;
                prefix = new String(array, uriStart,uriEnd-uriStart);
                namespaceURI = CSSUtil.parseUrl(array, prefixEnd,prefixStart);
            }
           }
           else
            namespaceURI = CSSUtil.parseUrl(array, uriStart,end);

            if(namespaceURI != null){
                int namespace = names.getNamespace(namespaceURI);
                // Unknown namespace URIs, a negative id, are ignored.
                if(namespace >= 0){
                    if(prefix != null){
                        namespacePrefixes.put(prefix,new Integer(namespace));
                    }else{
                        //default for all elements
                        defaultNamespaceId = namespace;
                    }
                }
            }

       }
    }

    public void startBlock(){
        // Once any block opens, later @import rules are skipped.
        atRuleAllowed = false;
    }

    public void endBlock(){
        if(mediaRule != null) {
            //leave the media block
            mediaRule = null;
        }
    }


    public void startSelector(){
        atRuleAllowed = false;
        currentSelector = new Selector();
    }


    public void endSelector(){
        if(simpleSelector != null){
            currentSelector.addSimpleSelector(simpleSelector);
        }
        // now compute the weight
        currentSelector.computeWeight();
        // Selectors that end up empty are dropped, not collected.
        if( !currentSelector.isEmpty()){

            if(ruleCount >= (selectorList.length)){
                Selector [] newSelectors = new Selector[selectorList.length*2];
                System.arraycopy(selectorList,0,newSelectors,0,selectorList.length);
                selectorList = newSelectors;
            }
            selectorList[ruleCount++] = currentSelector;
        }
        currentSelector = null;
        simpleSelector  = null;
    }


    public void selectorCombinator(char combinator)
    {
        // The combinator is stored on the simple selector to its left. With no pending simple
        // selector it is lost.
        if(simpleSelector != null)
        {
            simpleSelector.combinator = combinator;
            currentSelector.addSimpleSelector(simpleSelector);
            simpleSelector = null;
        }
    }

    /* if type is '*', type  will be 0 */
    public void typeSelector(char [] array, int start, int length,
                             int colon) {
        // colon is the offset just past the prefix separator. For "svg:rect", colon 4 gives prefix
        // "svg" and local name "rect". An unknown prefix falls back to defaultNamespaceId, and '*'
        // leaves type 0.
        int type = 0;
        if(array[start] != '*') {
            int namespace=defaultNamespaceId;
            if(colon>0) {
                String namespacePrefix = new String(array,start,colon-1);
                Integer namespaceId = (Integer)
                    namespacePrefixes.get(namespacePrefix );

                if(namespaceId!=null)
                    namespace = namespaceId.intValue();
            }
            type = names.getTagId(namespace, array, start + colon,
                                  length - colon);

        }
        // A type selector starts a new compound, so any pending one is pushed first.
        if(simpleSelector != null){
            currentSelector.addSimpleSelector(simpleSelector);
        }
        simpleSelector = new SimpleSelector(stormData.names,type);
    }

    public void attributeSelector(char[] array, int start, int length)
    {
        String attribute = new String(array,start,length);
        String value = null;
        int match = AttributeSelector.MATCH_EXACT;

        // For lang|="en": '=' is at 5, the quotes are stripped to give en, '|' before '=' selects
        // hyphen matching, and the name becomes "lang". Only the first character is checked before
        // both ends are removed.
        int eqPos = attribute.indexOf('=');
        if(eqPos > 0){
            value = attribute.substring(eqPos+1).trim();
            if((value.length() > 1) &&
               ((value.charAt(0) == '\'') || (value.charAt(0) == '\"'))){
                value = value.substring(1,value.length()-1);
            }
            char mm = attribute.charAt(eqPos -1);
            if(mm =='~'){
                match = AttributeSelector.MATCH_IN_SPACE_SEPARATED_LIST;
                eqPos--;
            }else if(mm =='|'){
                match = AttributeSelector.MATCH_IN_HYPHEN_SEPARATED_LIST;
                eqPos--;
            }
            attribute = attribute.substring(0,eqPos).trim();
        }else{
            attribute = attribute.trim();
        }

        if((attribute == null) || (attribute.length() <= 0)){
            return;
        }
        // An attribute, class, pseudo or id selector with no type before it starts a type-0 simple
        // selector.
        if(simpleSelector == null) {
            simpleSelector = new SimpleSelector(stormData.names, 0);
        }
        // The attribute id is always looked up in the HTML namespace, whatever defaultNamespaceId
        // is.
        int attr = names.getAttrId(Names.NS_HTML,attribute);
        AttributeSelector attrSelector = new AttributeSelector(stormData.names,attr,value,match);
        simpleSelector.addAttributeSelector(attrSelector);
    }

    public void classSelector(char[] array, int start, int length)
    {
        if(simpleSelector == null){
            simpleSelector = new SimpleSelector(stormData.names, 0);
        }
        String classValue = new String(array,start,length);
        // A class selector is matched like a space-separated-list attribute selector on attribute
        // id 21.
        AttributeSelector attr = new AttributeSelector(stormData.names, 21,classValue,AttributeSelector.MATCH_IN_SPACE_SEPARATED_LIST);
        simpleSelector.addAttributeSelector(attr);
    }

    public void pseudoSelector(char[] array, int start, int length)
    {
        if(simpleSelector == null){
            simpleSelector = new SimpleSelector(stormData.names, 0);
        }
        String pseudo = new String(array,start,length);
        simpleSelector.addPseudoSelector(pseudo);
    }

    public void idSelector(char [] array, int start, int length)
    {
        if(simpleSelector == null){
            simpleSelector = new SimpleSelector(stormData.names, 0);
        }
        String idValue = new String(array,start,length);
        simpleSelector.setIDSelector(idValue);
    }


    public void startDeclBlock(){
    }

    public void endDeclBlock()
    {
        DRuleList ruleList;
        DCSSRule rule2 = null;
        if(mediaRule!= null) {
            ruleList = mediaRule.ruleList;
            rule2 = mediaRule;
        }
        else
            ruleList = (DRuleList)styleSheet.getCssRules();

        // Each selector gets its own STYLE_RULE and declaration object, but every one is given the
        // same firstDecl chain. Entries are nulled so finished selectors are not kept.
        for(int i = 0; i < ruleCount; i++){
            DCSSRule rule = new DCSSRule(DCSSRule.STYLE_RULE,styleSheet,rule2);
            DStyleDeclaration styleDecl = document.getDom().createDStyleDeclaration(rule,null);
            styleDecl.setFirstDecl(firstDecl);
            rule.setStyleRule(selectorList[i], styleDecl);
            ruleList.addRule(rule);
            selectorList[i] = null;
        }
        ruleCount = 0;
        lastDecl =  null;
        firstDecl = null;
    }


    /**
     * Only the partial selector is discarded; selectors already in selectorList stay.
     */
    public void resetSelector(){
        currentSelector = null;
        simpleSelector = null;
    }


    public void declaration(char[] array, int start, int length,
                            int line, int col){
        // add declaration
        CSSDecl decl = CSSLookup.parseDeclaration(stormData,array, start,length,
                                                  line,col,  document, baseUrl);
        // A null result adds nothing. A shorthand returning four declarations appends all four,
        // and lastDecl becomes the fourth.
        if(decl != null) {
            // if shorthand, get res. last decl
            CSSDecl tail = decl;
            while(tail.next != null)
                tail = tail.next;
            // add to current list
            if(firstDecl == null)
            {
                firstDecl = decl; lastDecl = tail;
            }
            else
            {
                lastDecl.next = decl; lastDecl = tail;
            }
        }
    }

}
