/*
 * Models a CSS rule of any of several kinds in one class, with type deciding which fields hold
 * data. initType clears every per-kind field and allocates the media list for import and media
 * rules, plus a nested rule list for media rules. A style rule needs setStyleRule, and an import
 * rule needs setImportRule, before its text or parts are read. getCssText rebuilds text only for
 * style, import and media rules; setCssText and setSelectorText do nothing. mutate and
 * dispatchDOMEvent climb the parentStyleSheet or parentRule chain to reach a style sheet.
 */
package ice.pilots.html4;

import org.w3c.dom.css.CSSCharsetRule;
import org.w3c.dom.css.CSSFontFaceRule;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSPageRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;

/**
 * Directly based on W3C org.w3c.dom.css interfaces.
 */
public class DCSSRule implements CSSRule, CSSStyleRule, CSSCharsetRule, CSSImportRule, CSSMediaRule, CSSFontFaceRule, CSSPageRule {

    /**
     * Link to the following rule in a list owned elsewhere in the package.
     */
    DCSSRule _next = null;

	/**
	 * One of the CSSRule type constants; chosen at construction and never changed afterwards.
	 */
	private short type =(short)0;
	DStyleSheet parentStyleSheet;
	DCSSRule parentRule;
	
		//CSSStyleRule field
	Selector sel;
	DStyleDeclaration decl;	
		//CSS_CHARSET_RULE,
	String encoding;
		//IMPORT_RULE	
	String href;
	DStyleSheet importedStyleSheet;
		//IMPORT_RULE, MEDIA_RULE	
	DMediaList mediaList;
		//MEDIA_RULE	
	DRuleList ruleList;
	
	//---------------------------------------------
	// 		CSSRule
	//---------------------------------------------

	DCSSRule(short type, DStyleSheet parentStyleSheet, DCSSRule parentRule) {
		this.parentStyleSheet = parentStyleSheet;
		this.parentRule	= parentRule ;
		initType( type);
	}
	
	/**
	 * Resets every kind-specific field first, so a rule only carries the parts its type allocates.
	 */
	private void initType(short type) {
		mediaList = null;
		ruleList = null;
		this.sel = null;
		this.decl = null;
		this.encoding = null;
		this.href = null;
		this.importedStyleSheet = null;
	
		this.type = type;
		switch(this.type) {
			case CSSRule.IMPORT_RULE :		
				mediaList = new DMediaList();
				break;
			case CSSRule.MEDIA_RULE :		
				mediaList = new DMediaList();
				ruleList =  new DRuleList();
				break;
		}
	}

  public short getType() 
  {
    return type;
  }


  public String getCssText() 
  {
  	switch(type) {
  		case CSSRule.STYLE_RULE :
  			return sel.toString() + " {" + decl.getCssText() + "} ";
	  	case CSSRule.IMPORT_RULE:
	  		return "@import \"" + href + "\" " + mediaList.getCssText() + ";";
	  	case CSSRule.MEDIA_RULE :
	  		return "@media " + mediaList.getCssText() + " {" + ruleList.getCssText() + "} ";
	  	default : 
	  		return null;		  	
  	}
   }

  public void setCssText(String cssText) 
  {  
  }

  public CSSStyleSheet getParentStyleSheet() 
  {
    return parentStyleSheet;
  }

  public CSSRule getParentRule() 
  {
    return parentRule;
  }

  /**
   * Only valid once setStyleRule has supplied a selector.
   */
  public String getSelectorText() 
  {
    return sel.toString();
  }

  public void setSelectorText(String selectorText) 
  {
  }

  public CSSStyleDeclaration getStyle() 
  {
    return decl;
  }

  void setStyleRule(Selector sel, DStyleDeclaration decl) 
  {
    this.sel = sel;
    this.decl = decl;
  }


  public MediaList getMedia() 
  {
    return mediaList; 
  }

  public CSSRuleList getCssRules()
  {
    return ruleList; 
  }

  /**
   * ruleList exists only for MEDIA_RULE, so insertRule and deleteRule apply only to media rules.
   */
  public int  insertRule(java.lang.String rule, int index) 
  {
	  return ruleList.insertRule(rule, index);
   }
  public void deleteRule(int index) 
  {
	ruleList.deleteRule(index);   
  }

  public String getHref()
  { 
    return href;
  }

  public CSSStyleSheet getStyleSheet() 
  {
    return importedStyleSheet; 
  }

  void setImportRule(DStyleSheet importedStyleSheet, String href) 
  {
    this.importedStyleSheet = importedStyleSheet;
    this.href = href; 
  }

  public String getEncoding() 
  {
    return encoding;
  } 

  public void setEncoding(String encoding) 
  { 
  	this.encoding = encoding;
  }

	public String toString() {
		return "CssStyleRule";
	}
	
	//---------------------------------------------

	final void mutate() {	
		// Reports a change to the owning sheet directly when there is one. Otherwise it is passed
		// up through parent rules until one has a sheet.
		if(parentStyleSheet != null)	parentStyleSheet.mutate();
		else if(parentRule  != null)	parentRule.mutate(); 		
	}

	protected final void dispatchDOMEvent(short type, String name, String cssParsed) {
		if(parentStyleSheet != null)	parentStyleSheet.dispatchDOMEvent(type,name,cssParsed);
		else if(parentRule  != null)	parentRule.dispatchDOMEvent(type,name,cssParsed);
	} 

}
