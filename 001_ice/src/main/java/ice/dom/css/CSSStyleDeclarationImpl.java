package ice.dom.css;

import ice.pilots.html4.DCSSRule;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOM;
import ice.pilots.html4.DStyleDeclaration;

import org.w3c.dom.css.CSSValue;

/**
 * A style declaration that gives its properties as {@link CSSValueImpl}
 * objects; changing such a value changes the declaration.
 */
public class CSSStyleDeclarationImpl extends DStyleDeclaration {

    public CSSStyleDeclarationImpl(DOM domImpl, DCSSRule parentRule, DElement element) {
        super(domImpl, parentRule, element);
    }

    /**
     * Null when the property is unknown or not set.
     */
    public CSSValue getPropertyCSSValue(String name) {
        Object[] fields = getCSSDeclFields(name);
        if (fields == null) {
            return null;
        }
        return CSSValueImpl.createCSSValue(this, name, ((Integer) fields[1]).intValue(),
                fields[2], (String) fields[0]);
    }

    void updateCorrespondingCSSDecl(String property, Object value, int unit) {
        updateCSSDecl(property, value, unit);
    }
}
