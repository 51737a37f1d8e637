/*
 * Collects the style rules of the user-agent, user and author sheets into linked lists ordered by
 * selector weight, then turns the rules that match one element into computed attributes and a
 * layout box. build fills tagRules and classRules once per rebuild. createCSSBox first calls
 * matchElement and addInlineDecls, which refill the shared declList and declFlags buffers for that
 * element. It then applies font-size, the other declarations, counters, direction mirroring and
 * the box choice by display and position, attaches the box, and builds any before/after content
 * and hover, active and focus variants. Counter resets and increments wait in fields between a
 * declaration scan and the next applyCounters call.
 */
package ice.pilots.html4;

import ice.debug.Debug;

import java.awt.Color;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Matches style rules to elements and builds their CSS boxes.
 */

class CSSMatcher {
    /**
     * Gives the stylesheets read by build and the DOM that creates the inline rule's declaration
     * object.
     */
    private DDocument document;
    /**
     * Indexed by selector key, with index 0 holding universal rules. Each slot heads a list linked
     * through _next in non-decreasing weight, and rules of equal weight keep the order they were
     * added in.
     */
    private DCSSRule tagRules[];
    /**
     * Universal rules that carry a class key, stored under that key string and ordered the same
     * way as the tagRules lists.
     */
    private Hashtable classRules;
    /**
     * Declaration chains matched for the element being styled, in ascending weight with inline
     * declarations last. The buffer is reused on every call, and addDecl doubles it when it is
     * full.
     */
    private CSSDecl declList[] = new CSSDecl[50];
    /**
     * Pseudo flag of the rule behind each declList entry, at the same index. A flag of 0 marks a
     * plain rule or an inline style; the before, after and dynamic passes select entries by flag
     * bits.
     */
    private byte declFlags[] = new byte[50];
    /**
     * Number of valid entries in declList and declFlags; matchElement resets it to 0 before each
     * element.
     */
    private int declCount = 0;

    private String mediaType;
    private StormData styleData;
    /**
     * Built once in the constructor and re-linked into tagRules[0] on every build.
     */
    private DCSSRule inlineRule;

    /**
     * Set by the declaration scans in createCSSBox, consumed and reset to null by applyCounters.
     * Only the last qualifying declaration of a scan is kept.
     */
    private Vector counterIncrements = null;
    private Vector counterResets = null;

    /**
     * Builds the inline rule before calling build, because build links that rule into the
     * universal list.
     */
    CSSMatcher(String mediaType, StormData data, DDocument doc) {
        this.mediaType = mediaType;
        this.styleData = data;
        document = doc;

        // universal rule at author weight whose declaration (id 1000) applies the HTML attributes
        inlineRule = new DCSSRule(DCSSRule.STYLE_RULE, null, null);
        inlineRule.sel = new Selector();
        // Equal to the weight given to author sheets. build inserts this rule before adding the
        // author sheets, and insertion walks past equal weights, so an author rule that ends up at
        // exactly 20000 lands after it and overrides the attribute mapping.
        inlineRule.sel.weight = 20000;
        inlineRule.sel.addSimpleSelector(new SimpleSelector(data.names, 0));
        inlineRule.decl = document.getDom().createDStyleDeclaration(inlineRule, null);
        // The id 1000 is the marker that the declaration passes in createCSSBox test for; they run
        // HtmlToCss.apply in its place instead of CSSLookup.apply.
        inlineRule.decl.firstDecl = new CSSDecl(1000, 0, null);

        build();
    }

    /**
     * Rebuilds both rule tables from scratch, so calling it again does not keep links from the old
     * tables. Sheets are added in ascending weight order, UA, user, inline rule, then author, and
     * the weight-ordered insert keeps source order among equal weights.
     */
    final void build() {
        // The inline rule object is reused, so its stale link from an earlier build is cleared
        // before it is inserted again. Without this the old chain would hang behind it.
        inlineRule._next = null;
        inlineRule.decl.firstDecl.next = null;

        // One slot per tag number, so a selector key from 0 to getNumTags() - 1 has a place.
        // addRules drops rules whose key falls outside this range.
        tagRules = new DCSSRule[styleData.names.getNumTags()];
        classRules = new Hashtable();

        DStyleSheet ss;

        // UA stylesheet, weight 0
        ss = CSSManager.getUaStyle(document);
        if (ss != null) addSheet(ss, 0);

        // user stylesheet, weight 10000
        ss = CSSManager.getUserStyle(styleData);
        if (ss != null) addSheet(ss, 10000);

        // Must run before the author loop so that author rules of equal weight are placed after
        // the inline rule, and after the UA and user sheets, whose lower weights put them ahead of
        // it.
        insertInlineRule();

        // author stylesheets, weight 20000
        StyleSheetList list = document.getStyleSheets();
        for (int i = 0; i < list.getLength(); i++) {
            ss = (DStyleSheet) list.item(i);
            addSheet(ss, 20000);
        }
    }

    /**
     * Insert the inline rule into the universal rule list, ordered by weight.
     */
    private final void insertInlineRule() {
        // Adds the single inline rule to the universal list (key 0) with the same ordering as
        // addRules. For example, with UA rules of weight 0 and 5 and a user rule of weight 10002
        // already present, it is linked after 10002.
        DCSSRule myRule = inlineRule;
        Selector inlineSelector = inlineRule.sel;
        int key = 0; // universal rules
        DCSSRule rule = tagRules[key];

        // When the list is non-empty and its head is not heavier, the loop walks to the last rule
        // whose weight is at most 20000 and splices in after it.
        if (rule != null && inlineSelector.weight >= rule.sel.weight) {
            while (rule._next != null && rule._next.sel.weight <= inlineSelector.weight) rule = rule._next;
            myRule._next = rule._next;
            rule._next = myRule;
            return;
        }

        // Reached for an empty list as well, where rule is null and the inline rule becomes a
        // one-element list.
        tagRules[key] = myRule;
        myRule._next = rule;
    }

    /**
     * A disabled sheet or one whose media does not fit is skipped as a whole, including its
     * imports, because addRules is never called for it.
     */
    private final void addSheet(DStyleSheet ss, int weight) {
        // Skip if disabled
        if (ss.getDisabled()) return;

        // Check if media matches
        if (ss.mediaList.worksWith(mediaType) == false) return;

        // Add the rules
        addRules(ss.getCssRules(), weight);
    }

    /**
     * Walks a rule list and links each style rule into tagRules or classRules by weight. Import
     * and media rules recurse with the same weight, so nested rules rank with their enclosing
     * sheet.
     */
    private final void addRules(CSSRuleList rules, int weight) {
        for (int i = 0; i < rules.getLength(); i++) {
            DCSSRule rule = (DCSSRule) rules.item(i);
            switch (rule.getType()) {
                case DCSSRule.STYLE_RULE: { // style rule
                    if (weight == 0) {
                        // copy the shared UA rule so linking it does not change the original
                        DCSSRule newRule = new DCSSRule(DCSSRule.STYLE_RULE, null, null);
                        newRule.sel = rule.sel;
                        newRule.decl = rule.decl;
                        rule = newRule;
                    }

                    Selector sel = rule.sel;
                    // Adds the sheet weight to the selector's own weight, for example 11 in a user
                    // sheet becomes 10011. A selector already at 10000 or more is left unchanged,
                    // so a second build over the same sheet objects does not raise it again. UA
                    // rules (weight 0) never change.
                    if (sel.weight < 10000 && weight > 0) {
                        sel.weight += weight;
                    }
                    int selectorKey = sel.getSelectorKey();
                    // A negative key or one beyond the table size means the rule cannot be
                    // indexed, and it is dropped without error.
                    if (selectorKey < 0 || selectorKey >= tagRules.length) break;
                    // Universal selectors that name a class go into classRules under that class.
                    // They are then matched only for elements carrying the class, instead of being
                    // tested against every element through tagRules[0].
                    if (selectorKey == 0) {
                        String classKey = sel.getUniversalClassKey();
                        if (classKey != null) {
                            DCSSRule last = null;
                            last = (DCSSRule) classRules.get(classKey);
                            // An empty list, or a rule lighter than the current head, makes the
                            // new rule the head.
                            if (last == null || sel.weight < last.sel.weight) {
                                classRules.put(classKey, rule);
                                rule._next = last;
                                break;
                            }
                            while (last._next != null && last._next.sel.weight <= sel.weight) last = last._next;
                            rule._next = last._next;
                            last._next = rule;
                            break;
                        }
                    }
                    DCSSRule last = tagRules[selectorKey];

                    // Same head-or-splice insertion as for class lists. For example, adding weight
                    // 20011 to a list 0, 20000, 20100 links it between 20000 and 20100.
                    if (last == null || sel.weight < last.sel.weight) {
                        tagRules[selectorKey] = rule;
                        rule._next = last;
                        break;
                    }
                    while (last._next != null && last._next.sel.weight <= sel.weight) last = last._next;
                    rule._next = last._next;
                    last._next = rule;
                    break;
                }
                case DCSSRule.IMPORT_RULE: { // import rule
                    // The imported sheet goes through addSheet, so its own disabled and media
                    // checks apply, and it gets the importing sheet's weight.
                    if (rule.importedStyleSheet != null) addSheet(rule.importedStyleSheet, weight);
                    break;
                }
                case DCSSRule.MEDIA_RULE: { // media rule
                    if (rule.mediaList.worksWith(mediaType)) {
                        addRules(rule.ruleList, weight);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Returns the box for the element, or null when the computed display is 8. The box is usually
     * already attached to parent or registered with cssLayout. Before/after content goes to
     * cssLayout.pseudoBefore and pseudoAfter, and dynamic state styles go to
     * cssLayout.dynamicStyles. When a scroll wrapper is made, the inner scroll box is returned
     * instead.
     */
    CSSBox createCSSBox(DElement el, CSSBox parent, CSSLayout cssLayout) {
        // Must come first, because it resets declCount and fills the buffers with matched rules in
        // ascending weight. addInlineDecls then appends the element's style declarations with flag
        // 0, so they are applied after every rule.
        byte pseudoMatch = matchElement(el);
        addInlineDecls(el);

        CSSAttribs parentCss;
        CSSAttribs css;
        CSSBox childBox;
        // Keeps the low three pseudo flag bits, the same bits that the hover (1), active (1 and 2)
        // and focus (4) passes test in declFlags.
        byte dynamic = (byte) (pseudoMatch & 7);
        int childDepth = 0;

        parentCss = null;
        if (parent != null) {
            parentCss = parent.css;
            css = new CSSAttribs(styleData, parent.css);
            // Inherit dynamic flag
            if (parent.dynamic > 0 && dynamic == 0) {
                dynamic = parent.dynamic;
                pseudoMatch |= dynamic;
            }
        } else {
            // The root of the box tree starts from zoom-based defaults instead of inheriting from
            // a parent box.
            css = new CSSAttribs(styleData, cssLayout.zoom);
            // check for top element
            if (el == cssLayout.doc.getDocumentElement()) css.misc |= CSSAttribs.MISC_VISIBILITY;
        }

        // Font-size is resolved in its own pass so its final value is in css before any other
        // declaration is applied. css.font_size is only written after the loop, so every font-size
        // declaration is computed against the inherited size, and the last one in weight order
        // wins.
        int font_size = css.font_size;
        for (int i = 0; i < declCount; i++) {
            // Only flag-0 entries (plain rules and inline style) feed the element's own style;
            // pseudo-class and pseudo-element declarations wait for their own passes below.
            if (declFlags[i] != 0) continue;
            for (CSSDecl decl = declList[i]; decl != null; decl = decl.next) {
                // Apply font-size first
                switch (decl.id) {
                    case 46:
                        // Compute font-size based on parent style
                        font_size = CSSLookup.computeFontSize(styleData, decl, css, cssLayout.zoom);
                        break;
                }
            }
        }
        css.font_size = font_size;

        for (int i = 0; i < declCount; i++) {
            if (declFlags[i] != 0) continue;
            for (CSSDecl decl = declList[i]; decl != null; decl = decl.next) {
                switch (decl.id) {
                    // Counter properties are not applied to css but kept for applyCounters. Only
                    // values of type -13 are stored, and a later declaration replaces an earlier
                    // one.
                    case 36: // counter-reset
                        if (decl.type == -13) counterResets = (Vector) decl.value;
                        continue;
                    case 35: // counter-increment
                        if (decl.type == -13) counterIncrements = (Vector) decl.value;
                        continue;
                }

                // The inline rule's marker declaration maps the element's HTML attributes at the
                // inline rule's weight position, between lighter and heavier CSS rules.
                if (decl.id == 1000) HtmlToCss.apply(el, css, parent, cssLayout.zoom); else
                    CSSLookup.apply(css, decl, cssLayout.zoom, parentCss);
            }
        }

        // Runs after the scan so the collected resets and increments take effect before any
        // before/after content reads a counter value.
        applyCounters(el, cssLayout);

        // A side whose style value is 8 gets width 0, so no space is kept for it. The other three
        // sides below follow the same rule.
        if (css.border_top_width > 0 && css.border_top_style == 8) css.border_top_width = 0;

        if (css.border_left_width > 0 && css.border_left_style == 8) css.border_left_width = 0;

        if (css.border_right_width > 0 && css.border_right_style == 8) css.border_right_width = 0;

        if (css.border_bottom_width > 0 && css.border_bottom_style == 8) css.border_bottom_width = 0;

        // Zeroes the outline or records it in the misc flags and in the layout's largest outline
        // width.
        checkOutline(css, cssLayout);
        // if backgrounds are not printed and the color is white, use black instead
        if (css.color != Color.black && cssLayout.getPrintBack() == false) {
            if (Color.white.equals(css.color)) css.color = Color.black;
        }

        // the document element is laid out as a block
        if (css.display != 41 && css.display != 46 && el == cssLayout.doc.getDocumentElement())

        css.display = 41; else
        if (el.getNameId() == 79 && css.display == 40)
            css.display = 47;

        // when frames are not shown, lay frame elements out as blocks
        if (ThePilot.viewNoframes & (58 == el.getNameId() || 34 == el.getNameId())) {
            css.display = 41;
        }

        // right-to-left: mirror the alignment, margins and padding
        if (css.directionFlag == CSSAttribs.DIR_RTL_SET) {
            if (css.text_align == 15)
                css.text_align = 3; else
                    if (css.text_align == 130)
                        css.text_align = 3;
            int tmp = css.margin_left;
            css.margin_left = css.margin_right;
            css.margin_right = tmp;

            tmp = css.padding_left;
            css.padding_left = css.padding_right;
            css.padding_right = tmp;
        } else if (css.directionFlag == CSSAttribs.DIR_LTR_SET) {
            // Under a set left-to-right direction, only text_align 3 is changed, to 1, and only
            // then are margins and paddings swapped back.
            if (css.text_align == 3) {
                css.text_align = 1;
                int tmp = css.margin_right;
                css.margin_right = css.margin_left;
                css.margin_left = tmp;

                tmp = css.padding_right;
                css.padding_right = css.padding_left;
                css.padding_left = tmp;
            }
        }
        // positioned element with name id 87 is made static
        if (css.position == 6 || css.position == 126 || css.position == 125) {
            if (el.getNameId() == 87)
            css.position = 124;
        }
        CSSBox res = null;

        // Display 8 returns null at once, so no box is attached and no before/after content or
        // state styles are built for the element.
        switch (css.display) {
            case 8:
                return null;
            case 41:
                // Positions 126 and 6 make a PositionedBox with floats turned off.
                // parent.getLast() is called here, so parent must be non-null on this path.
                if (css.position == 126 || css.position == 6) {
                    css.do_floats = CSSAttribs.FLOATS_NONE;
                    res = new PositionedBox(el, css, cssLayout, dynamic, parent.getLast());
                } else
                    res = new BlockBox(el, css, cssLayout, dynamic);
                break;
            case 46:
            case 47:
                res = new TableBox(el, css, cssLayout);
                break;
            case 48:
            case 49:
            case 50:
                res = new TableRowGroupBox(el, css, cssLayout);
                // childDepth 1 marks table parts; when they sit directly in a BlockBox, the
                // attachment step wraps them in an anonymous TableBox.
                childDepth = 1;
                break;
            case 51:
                res = new TableRowBox(el, css, cssLayout);
                childDepth = 1;
                break;
            case 52:
                res = new TableColBox(el, css, cssLayout, true);
                childDepth = 1;
                break;
            case 53:
                res = new TableColBox(el, css, cssLayout, false);
                childDepth = 1;
                break;
            case 54:
                res = new TableCellBox(el, css, cssLayout);
                childDepth = 1;
                break;
            case 55:
                res = new TableCellBox(el, css, cssLayout);
                childDepth = 1;
                break;
            default:
                // For other display values the choice is PositionedBox for 126 or 6, then BlockBox
                // when floated left or right, ButtonBox for tag id 15, and InlineBox otherwise.
                if (css.position == 126 || css.position == 6) {
                    css.do_floats = CSSAttribs.FLOATS_NONE;
                    res = new PositionedBox(el, css, cssLayout, dynamic, parent.getLast());
                } else
                    if ((css.do_floats & (CSSAttribs.FLOATS_LEFT | CSSAttribs.FLOATS_RIGHT)) != 0) {
                        res = new BlockBox(el, css, cssLayout, dynamic);
                    } else
                        if (el.tagId == 15) res = new ButtonBox(el, css, cssLayout, dynamic); else
                            res = new InlineBox(el, css, cssLayout, dynamic);
                break;
        }// switch(css.display)

        // Position 126 registers the box with the layout instead of the parent. Floats are wrapped
        // in a FloatBox and added to the parent. Position 6 goes to the fixed list. Positions
        // other than 124 and 125 are not added to the parent at all.
        if (css.position == 126) cssLayout.addAbsoluteBox(res, parent); else
            if ((css.do_floats & (CSSAttribs.FLOATS_LEFT | CSSAttribs.FLOATS_RIGHT)) != 0) {
                childBox = new FloatBox(el, res);
                // parent is replaced by what addChild returns, and the relative-box registration
                // below uses that value.
                if (parent != null) parent = parent.addChild(childBox);
            } else
                if (css.position != 124 && css.position != 125) {
                    if (css.position == 6) cssLayout.addFixedBox(res);
                } else
                    if (parent != null) {
                        // table parts inside a block get a wrapping table
                        if (childDepth > 0 && parent instanceof BlockBox)
                        {
                            CSSAttribs tableCss;

                            // The anonymous table's attributes are derived from the part's own
                            // attributes with display 46, and it has no element. The part is added
                            // inside it rather than directly to the block.
                            tableCss = new CSSAttribs(styleData, css);
                            tableCss.display = 46;
                            CSSBox tmpBox = new TableBox(null, tableCss, cssLayout);
                            parent.addChild(tmpBox);
                            parent = tmpBox.addChild(res);
                        } else
                            parent = parent.addChild(res);
                    }

        // Relative boxes stay in the flow and are also reported to the layout, together with the
        // parent returned by the attachment.
        if (css.position == 125) {
            cssLayout.addRelativeBox(res, parent);
        }

        // Shared by every counter piece of both the before and the after content. A counters()
        // piece passes whatever value is here, which is 0 unless an earlier counter() piece set
        // it.
        int listStyle = 0;
        CSSBox contentBox = null;

        // BEFORE
        if ((pseudoMatch & CSSLayout.PSEUDO_BEFORE) != 0) {

            String content = null;
            CSSDecl decl;

            // Content styles are derived from the element's computed css, so unset properties come
            // from the element.
            CSSAttribs tmpCss = new CSSAttribs(styleData, css);

            for (int i = 0; i < declCount; i++) {

                // Bit 8 in declFlags selects declarations from rules whose selector has this flag,
                // the ones feeding before-content.
                if ((declFlags[i] & 8) == 0) continue;

                for (decl = declList[i]; decl != null; decl = decl.next) {
                    switch (decl.id) {
                        case 36: // counter-reset
                            if (decl.type == -13) counterResets = (Vector) decl.value;
                            continue;
                        case 35: // counter-increment
                            if (decl.type == -13) counterIncrements = (Vector) decl.value;
                            continue;
                        case 34: // content
                            // Only a content value of type -1 is read as a string; the last one
                            // found wins.
                            if (decl.type == -1) content = (String) decl.value;
                            continue;
                    }
                    CSSLookup.apply(tmpCss, decl, cssLayout.zoom, parentCss);
                }
            }

            // Applies any counter-reset or counter-increment given in the before rules, ahead of
            // reading counter values for the content.
            applyCounters(el, cssLayout);

            if (content != null) {

                EnumeratedText myText[] = parseContent(content);
                String strContent;
                int length, type;

                for (int i = 0; i < myText.length; i++) {
                    strContent = myText[i].getContent();
                    type = myText[i].getType();
                    contentBox = null; //resets each piece

                    switch (type) {
                        case EnumeratedText.ATTR: {
                            // Takes the name between the parentheses of attr(name) and uses that
                            // attribute's value as text. Unlike the after branch, the value is not
                            // trimmed.
                            String attValue = strContent.substring(strContent.indexOf('(') + 1, strContent.indexOf(')'));
                            DTextNode text = el.getOwnerDDocument().createDTextNode(el.getAttribute(attValue));
                            contentBox = new TextBox(text, cssLayout);
                            break;
                        }

                        case EnumeratedText.TEXT: {
                            DTextNode text = el.getOwnerDDocument().createDTextNode(strContent);
                            contentBox = new TextBox(text, cssLayout);
                            break;
                        }

                        case EnumeratedText.COUNTER:
                            String counterIdentifier = null;
                            int comma = -1;
                            // 8 is the length of "counter(". For "counter(item, upper-roman)" the
                            // comma is at 12, so the identifier is "item" and the style comes from
                            // "upper-roman", with the closing parenthesis cut off. For
                            // "counter(item)" the identifier is substring(8, 12), "item", and the
                            // element's listStyleType is used.
                            length = 8;

                            comma = strContent.indexOf(',');
                            if (comma > length) {
                                counterIdentifier = strContent.substring(length, comma).trim();
                                listStyle = CSSLookup.getListStyle(strContent.substring(comma + 1, strContent.length() - 1).trim());
                            } else {
                                counterIdentifier = strContent.substring(length, strContent.length() - 1).trim();
                                listStyle = css.listStyleType;
                            }

                            String counterValue = null;

                            // numeric styles get a text value, the others are drawn as bullets
                            if (listStyle != 97 && listStyle != 98 && listStyle != 99 && listStyle != 8) counterValue = new StringBuffer().append(cssLayout.getCounterValue(counterIdentifier, false, null, listStyle)).append(".").toString(); else
                                counterValue = null;

                            addPseudoBox(counterValue, listStyle, el, cssLayout, tmpCss, css, res, true);

                            break;
                        case EnumeratedText.COUNTERS: {
                            String listStyleName = "disc";
                            int delimiter = strContent.indexOf(',');
                            // 9 is the length of "counters(". Without a comma after that prefix,
                            // nothing is added for the piece. Otherwise the text comes from
                            // getCounterValue with "." as separator and style 100.
                            length = 9;

                            if (delimiter > length) {
                                counterIdentifier = strContent.substring(length, delimiter).trim();

                                int next = strContent.indexOf((delimiter + 1), ',');
                                if (next > 0) {
                                    listStyleName = strContent.substring(delimiter + 1, next).trim();
                                    strContent.substring(next + 1, strContent.length() - 1).trim();
                                } else {
                                    listStyleName = strContent.substring(delimiter + 1, strContent.length() - 1).trim();
                                }

                                if (counterIdentifier != null) {
                                    strContent = cssLayout.getCounterValue(counterIdentifier, true, ".", 100);
                                }
                                addPseudoBox(strContent, listStyle, el, cssLayout, tmpCss, css, res, true);
                            }
                            break;
                        }
                        case EnumeratedText.OPEN_QUOTE:
                        case EnumeratedText.CLOSE_QUOTE: {
                            // Both quote keywords produce a straight double quote character.
                            DTextNode text = el.getOwnerDDocument().createDTextNode("\"");
                            contentBox = new TextBox(text, cssLayout);
                            break;
                        }

                        case EnumeratedText.URL: {
                            // url() content is not rendered
                            int start = strContent.indexOf("(");
                            int end = strContent.indexOf(")");
                            if (start > 0 && end > 0) {
                                strContent.substring(start + 1, end);
                            }
                            break;
                        }

                        case EnumeratedText.NO_OPEN_QUOTE:
                        case EnumeratedText.NO_CLOSE_QUOTE:
                            break;

                        case EnumeratedText.BREAK:
                            // A break replaces whatever pseudoBefore held with a BreakBox, and
                            // adds no content box for this piece.
                            cssLayout.pseudoBefore = new BreakBox(el, tmpCss, cssLayout);
                            contentBox = null;
                            break;
                        default:
                            Debug.p("Unknown start tag: " + myText[i].getType() + ", -> " + myText[i].getContent());
                    }

                    //if circumstances warrant a contentbox apply it
                    if (contentBox != null) {
                        // The container for literal pieces is created lazily with the content
                        // styles on the first such piece; later pieces are appended to it in
                        // order.
                        if (cssLayout.pseudoBefore == null) cssLayout.pseudoBefore = new InlineBox(el, tmpCss, cssLayout, (byte) 0);
                        cssLayout.pseudoBefore.addChild(contentBox);
                    }
                }
            }
        }

        // AFTER
        if ((pseudoMatch & CSSLayout.PSEUDO_AFTER) != 0) {

            String content = null;
            CSSDecl decl;

            CSSAttribs tmpCss = new CSSAttribs(styleData, css);

            for (int i = 0; i < declCount; i++) {

                // Bit 0x10 selects declarations for after-content. Counter properties are not
                // special-cased here and applyCounters is not called in this branch, so they go
                // through CSSLookup.apply like any other declaration.
                if ((declFlags[i] & 0x10) == 0) continue;

                for (decl = declList[i]; decl != null; decl = decl.next) {
                    switch (decl.id) {
                        case 34: // content
                            if (decl.type == -1) content = (String) decl.value;
                            continue;
                    }
                    CSSLookup.apply(tmpCss, decl, cssLayout.zoom, parentCss);
                }
            }

            if (content != null) {

                EnumeratedText myText[] = parseContent(content);
                String strContent;
                int length, type;

                for (int i = 0; i < myText.length; i++) {
                    strContent = myText[i].getContent();
                    type = myText[i].getType();
                    contentBox = null;//resets each piece

                    switch (type) {
                        case EnumeratedText.ATTR: {
                            String attValue = strContent.substring(strContent.indexOf('(') + 1, strContent.indexOf(')'));
                            // The attribute value is trimmed before the text node is made.
                            DTextNode text = el.getOwnerDDocument().createDTextNode(el.getAttribute(attValue).trim());
                            contentBox = new TextBox(text, cssLayout);
                            break;
                        }

                        case EnumeratedText.TEXT: {
                            DTextNode text = el.getOwnerDDocument().createDTextNode(strContent);
                            contentBox = new TextBox(text, cssLayout);
                            break;
                        }

                        case EnumeratedText.COUNTER:
                            String counterIdentifier = null;
                            int comma = -1;
                            length = 8;

                            comma = strContent.indexOf(',');
                            if (comma > length) {
                                counterIdentifier = strContent.substring(length, comma).trim();
                                listStyle = CSSLookup.getListStyle(strContent.substring(comma + 1, strContent.length() - 1).trim());
                            } else {
                                counterIdentifier = strContent.substring(length, strContent.length() - 1).trim();
                                listStyle = css.listStyleType;
                            }

                            String counterValue = null;

                            // numeric styles get a text value, the others are drawn as bullets
                            if (listStyle != 97 && listStyle != 98 && listStyle != 99 && listStyle != 8) counterValue = new StringBuffer().append(cssLayout.getCounterValue(counterIdentifier, false, null, listStyle)).append(".").toString(); else
                                counterValue = null;
                            addPseudoBox(counterValue, listStyle, el, cssLayout, tmpCss, css, res, false);
                            break;
                        case EnumeratedText.COUNTERS: {
                            String listStyleName = "disc";
                            int delimiter = strContent.indexOf(',');
                            length = 9;

                            if (delimiter > length) {
                                counterIdentifier = strContent.substring(length, delimiter).trim();

                                int next = strContent.indexOf((delimiter + 1), ',');
                                if (next > 0) {
                                    listStyleName = strContent.substring(delimiter + 1, next).trim();
                                    strContent.substring(next + 1, strContent.length() - 1).trim();
                                } else {
                                    listStyleName = strContent.substring(delimiter + 1, strContent.length() - 1).trim();
                                }

                                if (counterIdentifier != null) {
                                    strContent = cssLayout.getCounterValue(counterIdentifier, true, ".", 100);
                                }
                                addPseudoBox(strContent, listStyle, el, cssLayout, tmpCss, css, res, false);
                            }
                            break;
                        }
                        case EnumeratedText.OPEN_QUOTE:
                        case EnumeratedText.CLOSE_QUOTE: {
                            DTextNode text = el.getOwnerDDocument().createDTextNode("\"");
                            contentBox = new TextBox(text, cssLayout);
                            break;
                        }

                        case EnumeratedText.URL: {
                            // url() content is not rendered
                            int start = strContent.indexOf("(");
                            int end = strContent.indexOf(")");
                            if (start > 0 && end > 0) {
                                strContent.substring(start + 1, end);
                            }
                            break;
                        }

                        case EnumeratedText.NO_OPEN_QUOTE:
                        case EnumeratedText.NO_CLOSE_QUOTE:
                            break;

                        case EnumeratedText.BREAK:
                            // Unlike the before branch, a break here is appended as a child of the
                            // after container, so earlier after content stays in place.
                            contentBox = new BreakBox(el, tmpCss, cssLayout);
                            break;
                        default:
                            break;
                    }

                    //if circumstances warrant a contentbox apply it
                    if (contentBox != null) {
                        if (cssLayout.pseudoAfter == null) cssLayout.pseudoAfter = new InlineBox(el, tmpCss, cssLayout, (byte) 0);
                        cssLayout.pseudoAfter.addChild(contentBox);
                    }
                }
            }
        }

        // DYNAMIC STYLES
        if (dynamic > 0) {
            // Slot 0 holds the element's normal style, and slots 1 to 3 hold the hover, active and
            // focus variants. A state that did not match leaves its slot null. The array is
            // registered before it is filled, so children styled later can read it.
            res.dynamic = dynamic;
            CSSAttribs tmpCss;

            CSSAttribs[] styles = new CSSAttribs[4];
            styles[0] = css;
            cssLayout.dynamicStyles.put(el, styles);

            // HOVER
            if ((pseudoMatch & CSSLayout.PSEUDO_HOVER) != 0) {
                // When the parent has a hover style, it becomes the base, so hovered values
                // inherit from the hovered parent. doInherit then makes the font-size pass include
                // plain declarations too.
                CSSAttribs base = css;
                boolean doInherit = false;
                if (parent != null) {
                    base = cssLayout.getDynamicStyle(parent, 1);
                    if (base == null) base = css;
                    else doInherit = true;
                }
                tmpCss = new CSSAttribs(styleData, base);

                // set font size for declarations before others
                for (int i = 0; i < declCount; i++) {
                    byte flags = declFlags[i];
                    // Font sizes go first, from hover declarations (bit 1) and, when inheriting,
                    // plain ones. Here each size is computed against the one set just before it.
                    if ((flags & 1) != 0 || (doInherit && flags == 0)) applyFontSize(tmpCss, declList[i], cssLayout);
                }

                // Plain declarations are applied again on top of the base, because the base may be
                // the parent's hover style rather than css.
                for (int i = 0; i < declCount; i++) {
                    if (declFlags[i] != 0) continue;
                    for (CSSDecl decl = declList[i]; decl != null; decl = decl.next) {
                        if (decl.id == 1000) HtmlToCss.apply(el, tmpCss, parent, cssLayout.zoom); else
                            CSSLookup.apply(tmpCss, decl, cssLayout.zoom, base);
                    }
                }
                // Hover declarations come last so they override the plain values.
                for (int i = 0; i < declCount; i++) {
                    if ((declFlags[i] & 1) == 0) continue;
                    for (CSSDecl decl = declList[i]; decl != null; decl = decl.next) {
                        CSSLookup.apply(tmpCss, decl, cssLayout.zoom, base);
                    }
                }
                styles[1] = tmpCss;
                checkOutline(tmpCss, cssLayout);
            }

            // ACTIVE
            if ((pseudoMatch & CSSLayout.PSEUDO_ACTIVE) != 0) {
                CSSAttribs base = css;
                boolean doInherit = false;
                if (parent != null) {
                    base = cssLayout.getDynamicStyle(parent, 2);
                    if (base == null) base = css;
                    else doInherit = true;
                }
                tmpCss = new CSSAttribs(styleData, base);

                // set font size for declarations before others
                for (int i = 0; i < declCount; i++) {
                    byte flags = declFlags[i];
                    // The mask 3 takes both hover and active declarations, so a rule flagged 1
                    // also shapes the active style, applied after the plain ones.
                    if ((flags & 3) != 0 || (doInherit && flags == 0)) applyFontSize(tmpCss, declList[i], cssLayout);
                }

                for (int i = 0; i < declCount; i++) {
                    if (declFlags[i] != 0) continue;
                    for (CSSDecl decl = declList[i]; decl != null; decl = decl.next) {
                        if (decl.id == 1000) HtmlToCss.apply(el, tmpCss, parent, cssLayout.zoom); else
                            CSSLookup.apply(tmpCss, decl, cssLayout.zoom, base);
                    }
                }

                for (int i = 0; i < declCount; i++) {
                    if ((declFlags[i] & 3) == 0) continue;
                    for (CSSDecl decl = declList[i]; decl != null; decl = decl.next) {
                        CSSLookup.apply(tmpCss, decl, cssLayout.zoom, base);
                    }
                }
                styles[2] = tmpCss;
                checkOutline(tmpCss, cssLayout);
            }

            // FOCUS
            if ((pseudoMatch & CSSLayout.PSEUDO_FOCUS) != 0) {
                CSSAttribs base = css;
                boolean doInherit = false;
                if (parent != null) {
                    base = cssLayout.getDynamicStyle(parent, 3);
                    if (base == null) base = css;
                    else doInherit = true;
                }
                tmpCss = new CSSAttribs(styleData, base);

                // set font size for declarations before others
                for (int i = 0; i < declCount; i++) {
                    byte flags = declFlags[i];
                    // The focus style uses only bit 4 declarations on top of the plain ones; hover
                    // and active rules do not take part.
                    if ((flags & 4) != 0 || (doInherit && flags == 0)) applyFontSize(tmpCss, declList[i], cssLayout);
                }

                for (int i = 0; i < declCount; i++) {
                    if (declFlags[i] != 0) continue;
                    for (CSSDecl decl = declList[i]; decl != null; decl = decl.next) {
                        if (decl.id == 1000) HtmlToCss.apply(el, tmpCss, parent, cssLayout.zoom); else
                            CSSLookup.apply(tmpCss, decl, cssLayout.zoom, base);
                    }
                }

                for (int i = 0; i < declCount; i++) {
                    if ((declFlags[i] & 4) == 0) continue;
                    for (CSSDecl decl = declList[i]; decl != null; decl = decl.next) {
                        CSSLookup.apply(tmpCss, decl, cssLayout.zoom, base);
                    }
                }
                styles[3] = tmpCss;
                checkOutline(tmpCss, cssLayout);
            }
        }

        // without background printing a given background color becomes white
        if (cssLayout.getPrintBack() == false) {
            // Any set background color becomes white when backgrounds are not printed; a null
            // background stays null.
            if (css.background_color != null) css.background_color = Color.white;
        }

        // wrap the content in a scroll box
        if ((css.misc & CSSAttribs.MISC_OVERFLOW_SCROLL) != 0 && res instanceof BlockBox) {

            CSSAttribs attribs;

            attribs = new CSSAttribs(styleData, css);
            attribs.display = 41;
            attribs.percentage_flag |= CSSAttribs.PERCENTAGE_WIDTH | CSSAttribs.PERCENTAGE_HEIGHT;
            attribs.width = 100;
            attribs.height = 100;
            attribs.stealBackgroundFrom(css);
            CSSBox scrollPaneBox = new ScrollBox(el, attribs, cssLayout, (byte) 0);
            res.addChild(scrollPaneBox);
            res = scrollPaneBox;
        }
        return res;
    }

    /**
     * Add boxes for contents maybe with a text box
     */
    private void addPseudoBox(String counterValue, int listStyle, DElement el, CSSLayout cssLayout, CSSAttribs pseudo, CSSAttribs parent, CSSBox container, boolean isBefore) {

        if (counterValue != null && counterValue.length() == 0) counterValue = null;

        if (counterValue != null || listStyle != 0) {
            // text node for contents, pseudos which have textual content (counters)
            CSSBox textBox = null;
            if (counterValue != null) {
                DTextNode text = el.getOwnerDDocument().createDTextNode(counterValue);
                textBox = new TextBox(text, cssLayout);
            } else {
                textBox = new BulletBox(el, pseudo, listStyle, cssLayout);
            }

            CSSBox pseudoInnerBox;
            // A BlockBox wrapper is used only when the content display is 41 or 45 and the
            // element's css has text_align 1 or 15 or a set right-to-left direction; otherwise the
            // wrapper is an InlineBox.
            if ((pseudo.display == 41 || pseudo.display == 45) && (parent.text_align == 1 || parent.text_align == 15 || parent.directionFlag == CSSAttribs.DIR_RTL_SET)) pseudoInnerBox = new BlockBox(el, pseudo, cssLayout, (byte) 0); else
                    pseudoInnerBox = new InlineBox(el, pseudo, cssLayout, (byte) 0);

            CSSBox added = pseudoInnerBox.addChild(textBox);
            // Display 45 under the same alignment condition becomes the container's markerBefore
            // instead of joining the before/after content. If the container is not a BlockBox, the
            // box is not attached anywhere. isBefore is not consulted on this path.
            if (pseudo.display == 45 && (parent.text_align == 1 || parent.text_align == 15 || parent.directionFlag == CSSAttribs.DIR_RTL_SET)) {
                if (container instanceof BlockBox) {
                    ((BlockBox) container).markerBefore = (BlockBox) added;
                    added.setParentBox(container);
                }
            } else if (isBefore) {
                // The first box becomes pseudoBefore itself; later ones are added as its children.
                if (cssLayout.pseudoBefore == null) cssLayout.pseudoBefore = added; else
                    cssLayout.pseudoBefore.addChild(added);
            } else {
                if (cssLayout.pseudoAfter == null) cssLayout.pseudoAfter = added; else
                    cssLayout.pseudoAfter.addChild(added);
            }
        }
    }

    /**
     * Parse content property.
     * The pieces are told apart by their starting keyword or quote:
     * url, counters, counter, attr, open-quote, close-quote, string, no-open-quote, no-close-quote
     */
    private EnumeratedText[] parseContent(String content) {
        Vector pseudoElements = new Vector();

        int start = 0;
        int end = 0;

        if (content.equalsIgnoreCase("\\A")) {
            EnumeratedText update = new EnumeratedText();
            update.setContent("\\A");
            update.setType(EnumeratedText.BREAK);
            pseudoElements.addElement(update);
        } else {

            char[] pseudos = content.toCharArray();

            boolean needCast = true;
            while (needCast) {

                EnumeratedText update = new EnumeratedText();

                // For "\"a\" counter(x)" the quote match returns 3, just past the closing quote;
                // start becomes 1 and end becomes 2, so the piece is "a". The next piece starts at
                // 4, after the space is skipped.
                if ((end = matchKeyword(pseudos, start, "\"", '"')) > 0) {
                    start++; //after opening quote
                    end--; //before closing quote
                    //store the quoted text with its type
                    update.setType(EnumeratedText.TEXT);
                } else if ((end = matchKeyword(pseudos, start, "'", '\'')) > 0) {
                    start++; //after opening quote
                    end--; //before closing quote
                    //store the quoted text with its type
                    update.setType(EnumeratedText.TEXT);
                } else if ((end = matchKeyword(pseudos, start, "url", ')')) > 0) {
                    update.setType(EnumeratedText.URL);
                } else if ((end = matchKeyword(pseudos, start, "counters", ')')) > 0) {
                    update.setType(EnumeratedText.COUNTERS);
                } else if ((end = matchKeyword(pseudos, start, "counter", ')')) > 0) {
                    update.setType(EnumeratedText.COUNTER);
                } else if ((end = matchKeyword(pseudos, start, "attr", ')')) > 0) {
                    update.setType(EnumeratedText.ATTR);
                } else if ((end = matchKeyword(pseudos, start, "open-quote", (char) 0)) > 0) {
                    update.setType(EnumeratedText.OPEN_QUOTE);
                } else if ((end = matchKeyword(pseudos, start, "close-quote", (char) 0)) > 0) {
                    update.setType(EnumeratedText.CLOSE_QUOTE);
                } else if ((end = matchKeyword(pseudos, start, "no-open-quote", (char) 0)) > 0) {
                    update.setType(EnumeratedText.NO_OPEN_QUOTE);
                } else if ((end = matchKeyword(pseudos, start, "no-close-quote", (char) 0)) > 0) {
                    update.setType(EnumeratedText.NO_CLOSE_QUOTE);
                } else { // STRING
                    update.setType(EnumeratedText.TEXT);

                    // 34 is the double quote character. Plain text runs up to the next double
                    // quote; if none is found, the rest of the value becomes the last piece.
                    end = content.indexOf(34, start); // next "

                    if (end <= 0) {
                        update.setContent(content.substring(start));
                        pseudoElements.addElement(update);
                        break;
                    }
                }
                if (start >= 0 && end > 0) {

                    // Pieces that are empty after trimming are dropped, but the scan still moves
                    // past them.
                    String val = content.substring(start, end).trim();
                    if (!val.equalsIgnoreCase("")) {
                        update.setContent(val);
                        pseudoElements.addElement(update);
                    }

                    // Only spaces are skipped between pieces. When end reaches the last index or
                    // beyond, the loop stops.
                    if (end < (content.length() - 1)) {
                        for (start = end + 1; start < pseudos.length; ++start) {
                            if (pseudos[start] != ' ') break;
                        }
                    } else
                        needCast = false;
                } else {
                    break;
                }
            }
        }

        EnumeratedText[] myText = new EnumeratedText[pseudoElements.size()];
        pseudoElements.copyInto(myText);
        return myText;
    }

    /**
     * Match a keyword case-insensitively at offset. Returns the index after the
     * keyword, or after the delimiter if one is given, or -1.
     */
    private int matchKeyword(char[] a, int offset, String value, char delimiter) {

        int keywordEnd = offset + value.length();
        // Keeps the comparison inside the array when the keyword would run past the end.
        if (keywordEnd > a.length) return -1;
        int end = offset;

        for (int i = 0; i < value.length(); i++) {
            char vc = value.charAt(i);
            if (vc >= 97 && vc <= 122) vc = (char) (vc - 32);
            char ac = a[offset + i];
            if (ac >= 97 && ac <= 122) ac = (char) (ac - 32);
            if (ac != vc) return -1;
            end++;
        }

        if (delimiter == (char) 0) return end;
        // For keywords the search starts one past the keyword, so the character right after it is
        // never taken as the delimiter. For a quote it starts right after the opening quote.
        if (delimiter != '"' && delimiter != '\'') end++;

        for (; end < a.length; end++) {
            if (a[end] == delimiter) {
                // Returns the index just past the delimiter, for example 14 for "counter(x)"
                // starting at 4 with ')' at 13.
                return end + 1;
            }
        }
        return -1;
    }

    /**
     * Resets are handled before increments, and each pending list is cleared once used.
     */
    final private void applyCounters(DElement el, CSSLayout cssLayout) {
        if (counterResets != null) {
            // For tag id 61 with a non-negative number n in attribute 104, "_hcount" is reset to n
            // - 1 instead of the declared resets; for example "5" gives 4. An early return here
            // leaves pending increments in their field. A negative or unparsable value, which
            // parseInt turns into -1, falls back to the declared resets.
            if (el.tagId == 61) {
                String value = el.getAttribute(104);

                if (value != null) {
                    int start = CSSUtil.parseInt(value, -1);

                    if (0 <= start) {
                        Vector resets = new Vector();
                        resets.addElement("_hcount");
                        resets.addElement(new Integer(start - 1));
                        cssLayout.resetCounters(resets);
                        counterResets = null;
                        return;
                    }
                }
            }
            cssLayout.resetCounters(counterResets);
            counterResets = null;
        }

        if (counterIncrements != null) {
            // For tag id 53 with a non-negative number in attribute 114, "_hcount" is set to that
            // value through updateCounters, and the declared increments are discarded.
            if (el.tagId == 53) {
                String value = el.getAttribute(114);
                if (value != null) {
                    int val = CSSUtil.parseInt(value, -1);
                    if (0 <= val) {
                        Vector resets = new Vector();
                        resets.addElement("_hcount");
                        resets.addElement(new Integer(val));
                        cssLayout.updateCounters(resets);
                        counterIncrements = null;
                        return;
                    }
                }
            }
            cssLayout.incCounters(counterIncrements);
            counterIncrements = null;
        }
    }

    /**
     * Outline style 8 cancels the outline. Any other style sets MISC_OUTLINE and raises the
     * layout's maxOutlineWidth, a running largest value across every box styled with this layout.
     */
    private final void checkOutline(CSSAttribs css, CSSLayout layout) {
        if (css.outline_width > 0) {
            if (css.outline_style == 8) css.outline_width = 0; else {
                css.misc |= CSSAttribs.MISC_OUTLINE;
                if (css.outline_width > layout.maxOutlineWidth) layout.maxOutlineWidth = css.outline_width;
            }
        }
    }

    /**
     * Walks the whole chain; each font-size declaration is computed against the size left by the
     * one before it, so the last one wins.
     */
    private final void applyFontSize(CSSAttribs attribs, CSSDecl decl, CSSLayout layout) {
        while (decl != null) {
            if (decl.id == 46) attribs.font_size = CSSLookup.computeFontSize(styleData, decl, attribs, layout.zoom);
            decl = decl.next;
        }
    }

    /**
     * See what style declarations match. Return the pseudo flags of the
     * matched rules.
     */
    private final byte matchElement(DElement el) {
        DCSSRule p1, p2, p3;
        declCount = 0;

        p1 = tagRules[0];
        p2 = null;
        if (el.tagId < tagRules.length) p2 = tagRules[el.tagId];
        p3 = null;

        String classValue = null;
        classValue = el.getAttribute(21);
        if (classValue != null && classValue.length() > 0) {
            byte locked = 0;
            StringTokenizer stringTokenizer = new StringTokenizer(classValue);
            DCSSRule merged = null;

            while (stringTokenizer.hasMoreTokens()) {
                String str = stringTokenizer.nextToken();
                // Outside strict mode class names are lowercased before lookup. The class lists
                // of the whitespace-separated tokens are merged by weight and matched once.
                if (!DDocument.STRICT) {
                    // to make HTML case insensitive
                    str = str.toLowerCase();
                    p3 = (DCSSRule) classRules.get(str);
                } else {
                    p3 = (DCSSRule) classRules.get(str);
                }
                // Class lists are merged through copies, so the shared lists in classRules keep
                // their links. A token repeated in the attribute inserts its rules again.
                for (; p3 != null; p3 = p3._next) merged = insertByWeight(merged, p3);
            }
            locked |= matchRules(p1, p2, merged, el);
            return locked;
        }
        return matchRules(p1, p2, null, el);
    }

    /**
     * Insert a copy of the rule into a weight-ordered list, after rules of equal weight.
     */
    private final DCSSRule insertByWeight(DCSSRule head, DCSSRule rule) {
        // A fresh rule shares the selector and declaration but has its own link, so the original
        // list is not relinked.
        DCSSRule copy = new DCSSRule(DCSSRule.STYLE_RULE, null, null);
        copy.sel = rule.sel;
        copy.decl = rule.decl;
        if (head == null || copy.sel.weight < head.sel.weight) {
            copy._next = head;
            return copy;
        }
        DCSSRule last = head;
        while (last._next != null && last._next.sel.weight <= copy.sel.weight) last = last._next;
        copy._next = last._next;
        last._next = copy;
        return head;
    }

    /**
     * Loop thru the rules and add them if they match.
     */
    private byte matchRules(DCSSRule p1, DCSSRule p2, DCSSRule p3, DElement el) {
        byte pseudoLocks = 0;
        while ((p1 != null) || (p2 != null) || (p3 != null)) {
            int q, max1, max2, max3;
            DCSSRule p;
            int max;

            // 99999999 stands in for an exhausted list, so real weights must stay below it for the
            // comparisons to hold.
            max1 = max2 = max3 = 99999999;
            if (p1 != null) {
                max1 = p1.sel.weight;
            }
            if (p2 != null) {
                max2 = p2.sel.weight;
            }
            if (p3 != null) {
                max3 = p3.sel.weight;
            }
            // take the list with the lowest weight, up to the lowest weight of the others
            if (max1 <= max2) {
                if (max1 <= max3) {
                    p = p1;
                    q = 0; // we are from p1
                    if (max2 <= max3) max = max2;
                    else max = max3;
                } else {
                    p = p3;
                    q = 2; // we are from p3
                    max = max1;
                }
            } else if (max2 <= max3) {
                p = p2;
                q = 1; // we are from p2
                if (max1 <= max3) max = max1;
                else max = max3;
            } else {
                p = p3;
                q = 2; // we are from p3
                max = max2;
            }

            for (; p != null && p.sel.weight <= max; p = p._next) {
                // Each rule is tested with its full selector here. A matching rule adds its
                // declaration chain with the selector's pseudo flag, which later decides which
                // pass applies it.
                if (p.sel.match(el)) {
                    addDecl(p.decl.firstDecl, p.sel.pseudo);
                    pseudoLocks |= p.sel.pseudo;
                }
            }

            // update the pointer (always points forward)
            if (q == 0) p1 = p; // from p1
            else if (q == 1) p2 = p; // from p2
            else if (q == 2) p3 = p;
        }

        return pseudoLocks;
    }

    /**
     * Called after matchElement, so the element's inline declarations come last with flag 0 and
     * override every rule in the plain passes.
     */
    private void addInlineDecls(DElement el) {
        // Add the element's inline style declarations
        DStyleDeclaration style = el.inlineStyle;
        if (style == null) return;
        CSSDecl decl = style.firstDecl;
        if (decl != null) addDecl(decl, (byte) 0);
    }

    private final void addDecl(CSSDecl decl, byte flag) {
        // Both arrays are doubled together, starting at 50, so they always keep the same length
        // and stay index-parallel.
        if (declCount >= declList.length) {
            CSSDecl[] list = new CSSDecl[declList.length * 2];
            System.arraycopy(declList, 0, list, 0, declList.length);
            declList = list;
            byte[] flags = new byte[declFlags.length * 2];
            System.arraycopy(declFlags, 0, flags, 0, declFlags.length);
            declFlags = flags;
        }
        declList[declCount] = decl;
        declFlags[declCount] = flag;
        declCount++;
    }

    // one parsed piece of a content property
    class EnumeratedText {
        /**
         * Type codes for the pieces built by parseContent, which uses each of these ten values;
         * createCSSBox switches on them.
         */
        static final int TEXT = 0;
        //definite type (for content) or code (for strings)
        static final int ATTR = 1;
        //given element`s attribute to access for its content
        static final int COUNTER = 2;
        //given record to provide access for content
        static final int COUNTERS = 3;
        //nested counters to provide the content
        static final int URL = 4;
        //string is a url to access for the content
        static final int OPEN_QUOTE = 5;
        //open-quote
        static final int CLOSE_QUOTE = 6;
        //close-quote
        static final int NO_OPEN_QUOTE = 7;
        //no-open-quote
        static final int NO_CLOSE_QUOTE = 8;
        //no-close-quote
        static final int BREAK = 9;
        //hard break

        String text;
        /**
         * Holds one of the type codes; it stays 0, the TEXT code, until setType is called.
         */
        int key;

        /**
         * For quoted pieces this is the text without quotes; for keyword pieces it is the whole
         * function text, including parentheses.
         */
        public void setContent(String text) {
            this.text = text;
        }

        public void setType(int key) {
            this.key = key;
        }

        public String getContent() {
            return text;
        }

        public int getType() {
            return key;
        }
    }

}
