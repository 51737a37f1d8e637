/*
 * Represents one CSS style sheet: its owner node, parent sheet or owning rule, media list, title,
 * href and rule list. Rules are added by parsing text into this sheet with CSSBuilder and then
 * moving them to the requested index. Changes are reported up a fixed chain, first the owner
 * node's document, else the parent sheet, else the owner rule, both for marking the document as
 * mutated and for sending CSSModified events.
 */
package ice.pilots.html4;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

public class DStyleSheet implements StyleSheet, CSSStyleSheet {

    private DNode owner;
    private DStyleSheet parentSheet;
    private DCSSRule ownerRule;
    private String href;
    
    private boolean disabled = false;
    private String title = "";
    private String id;
    DMediaList mediaList;
    private DRuleList rules;
    int defaultNamespace;
    
    public DStyleSheet(String title, int defaultNamespace, DNode owner, DStyleSheet parentStyleSheet, DCSSRule ownerRule) {
	this(defaultNamespace, owner, parentStyleSheet, ownerRule);
	this.title = title;
    }

    protected DStyleSheet(int defaultNamespace, DNode owner, DStyleSheet parentStyleSheet, DCSSRule ownerRule) {
	this.defaultNamespace = defaultNamespace;
	this.owner = owner;
	this.parentSheet = parentStyleSheet;
	this.ownerRule = ownerRule;
	mediaList = new DMediaList();
	rules = new DRuleList();
	if (owner instanceof Element) {
	    // For an element owner the sheet id is the element's id attribute; for any other owner it
	    // stays null.
	    id = ((Element) owner).getAttribute("id");
	}
    }

    public final String getId() {
	return id;
    }

    public String getType() {
	return "text/css";
    }

    public boolean getDisabled() {
	return disabled;
    }

    // Allow disabling from CSS-OM
    public void setDisabled(boolean disabled) {
	this.disabled = disabled;
	// The document is marked as changed before a DOMSubtreeModified event is sent on the owner
	// node.
	mutate();
	if (owner != null) {
	    DMutationEvent e = (DMutationEvent) owner.doc.createDOMEvent(DOMEvent.DOMSubtreeModified);
	    owner.dispatchEvent(e);
	}
    }

    public Node getOwnerNode() {
	return owner;
    }

    public StyleSheet getParentStyleSheet() {
	return parentSheet;
    }

    public String getHref() {
	return href;
    }

    void setHref(String href) {
	this.href = href;
    }

    public String getTitle() {
	return title;
    }

    void setTitle(String title) {
	this.title = title;
    }

    public MediaList getMedia() {
	return mediaList;
    }

    public CSSRule getOwnerRule() {
	return ownerRule;
    }

    public final CSSRuleList getCssRules() {
	return rules;
    }

    // for dynamic stuff
    protected DRuleList getDCssRules() {
	return rules;
    }

    /**
     * Parses the rule text into this sheet at <code>index</code>. The text is read against the
     * owner's document; a sheet without an owner node takes no rules.
     */
    public int insertRule(String rule, int index) {
	// The document is the owner's owner document, or the owner itself when it is a document.
	DDocument doc = owner != null ? owner.getOwnerDDocument() : null;
	if (doc == null && owner instanceof DDocument) {
	    doc = (DDocument) owner;
	}
	// Without a document, or with an index outside 0 to the current length, the request goes
	// straight to the rule list.
	if (doc == null || index < 0 || index > rules.getLength()) {
	    return rules.insertRule(rule, index);
	}
	int before = rules.getLength();
	try {
	    // The builder appends the parsed rules at the end of this sheet, so the length taken
	    // before parsing marks where the new rules start.
	    new CSSBuilder(doc).build(this, new java.io.StringReader(rule), doc.getBaseUrl());
	} catch (java.io.IOException e) {
	    // A read failure returns the index without moving any rules or marking a change.
	    return index;
	}
	// Moves the rules appended from position before onward so they begin at index; for example
	// with 3 rules, inserting at 1 parses one rule into position 3 and then moves it to 1.
	rules.moveTail(before, index);
	mutate();
	return index;
    }

    public void deleteRule(int index) {
	rules.deleteRule(index);
    }

    public CSSRuleList getRules() {
	return rules;
    }

    public void addRule(String selectors, String declarations) {
	// The selector and declaration text are joined as "selectors{declarations}" and appended after
	// the last rule.
	insertRule(selectors + "{" + declarations + "}", rules.getLength());
    }

    final void mutate() {
	if (owner != null) {
	    owner.getOwnerDDocument().mutate();
	} else if (parentSheet != null) {
	    parentSheet.mutate();
	} else if (ownerRule != null) {
	    ownerRule.mutate();
	}
    }

    protected final void dispatchDOMEvent(short action, String name, String value) {
	if (owner != null) {
	    DMutationEvent e = (DMutationEvent) owner.doc.createDOMEvent(DOMEvent.CSSModified, owner);
	    e.setMutationData(null, null, value, name, action);
	    owner.dispatchEvent(e);
	} else if (parentSheet != null) {
	    parentSheet.dispatchDOMEvent(action, name, value);
	} else if (ownerRule != null) {
	    ownerRule.dispatchDOMEvent(action, name, value);
	}
    }


}
