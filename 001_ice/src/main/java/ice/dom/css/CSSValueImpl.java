/*
 * Base class for CSS values exposed to the W3C DOM and to scripts. It holds the value kind, the
 * CSS text, and the owning style declaration and property name so that edits can be written back.
 * createCSSValue turns an internal stylesheet type code and value into a list, a primitive value
 * built by CSSPrimitiveValueImpl, or an inherit or custom value. Scripts reach cssText and
 * cssValueType by name through positive ids, while subclasses claim their own names with negative
 * ids before deferring here.
 */
package ice.dom.css;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.css.CSSValue;
import org.w3c.dom.css.CSSValueList;

public class CSSValueImpl extends DynamicList implements CSSValue, CSSValueList {
    
    protected short valueType;
    String cssText;
    /**
     * setCssText needs the declaration and the property name to write changes back.
     */
    protected CSSStyleDeclarationImpl styleDecl;
    protected String property;

    /**
     * Backs getLength and item. While this is null the list reads as empty: length 0 and every
     * item null.
     */
    private Vector items;

    // following code relates CSSValue to Ice Stylesheet infrastructure
    
    static final int T_STRING      = -1,
                     T_COLOR       = -2,
                     T_URL         = -3,
                     T_PERCENTAGE  = -4,
                     T_LENGTH_EM   = -5,
                     T_LENGTH_EX   = -6,
                     T_LENGTH_PX   = -7,
                     T_LENGTH_IN   = -8,
                     T_LENGTH_CM   = -9,
                     T_LENGTH_MM   = -10,
                     T_LENGTH_PT   = -11,
                     T_LENGTH_PC   = -12,
                     T_VECTOR      = -13,
		     T_INTEGER	   = -14,
		     T_FLOAT	   = -15;

    /**
     * A T_VECTOR with a null value takes the negative-code branch and comes back null. Among
     * non-negative codes, 4 gives CSS_INHERIT, 0 gives CSS_CUSTOM, and any other positive code
     * gives an ident built from cssText.
     */
    static CSSValue createCSSValue(CSSStyleDeclarationImpl styleDecl, String property, 
        int icssType, Object value, String cssText) {
        
        CSSValueImpl v = null;
        // A vector value yields an empty value list, as its items are not supported.
        if (icssType == T_VECTOR && value != null) {
            // vector values are not supported
            v = new CSSValueImpl(styleDecl, property);
            v.valueType = CSS_VALUE_LIST;
            
        } else if (icssType < 0) {
            // This result is null when value is null, and then null is returned.
            v = CSSPrimitiveValueImpl.createCSSPrimitiveValue(styleDecl, property, icssType, value);
        } else {
            // Negative codes were handled above, so icssType <= 0 here means exactly 0.
            if (icssType == 4 || icssType <= 0) {
                v = new CSSValueImpl(styleDecl, property);
                if (icssType == 4) v.valueType = CSS_INHERIT;
                else v.valueType = CSS_CUSTOM;
            } else {
                v = CSSPrimitiveValueImpl.createIdent(styleDecl, property, cssText);
            }
        }
        // The text is set only on a created value, so a null result stays null.
        if (v != null) v.cssText = cssText;
        return v;
    }   
    
    public String getCssText() {
        return cssText;
    }
    
    public void setCssText(String cssText) {
        this.cssText = cssText;
        // The new text is also sent to the declaration under this value's property name.
        styleDecl.setProperty(property, cssText, "");
    }
    
    
    public short getCssValueType() {
        return valueType;
    }
    
    public int getLength() {
        return (items == null ? 0 : items.size());
    }

    public CSSValue item(int index) {
        return (items == null ? null : (CSSValue)items.elementAt(index));
    }

    protected Object script_item(final int index, final DynEnv env) {
        return item(index);
    }

    protected Object script_namedItem(final String name, final DynEnv env) {
        return null;
    }
    
    public CSSValueImpl(CSSStyleDeclarationImpl styleDecl, String property) {
        this.styleDecl = styleDecl;
        this.property = property;
    }
    
    /**
     * lookupIdent gives 1 for cssText, 2 for cssValueType and 0 otherwise, so unknown names go to
     * DynamicList.
     */
    public Object getDynamicValue(final String prop, final DynEnv env) {


        int id = lookupIdent(prop);
        return (id < 0) ? env.wrapMethod(this, prop) :
                ((id > 0) ? getIdentValue(id, env) : super.getDynamicValue(prop, env));  
    }

    public int setDynamicValue(final String prop, final Object value,
                                                 final DynEnv env) {

        int id = lookupIdent(prop);
        // Only cssText is writable. Setting cssValueType reaches setIdentValue with id 2, which
        // returns 2 without any change.
        return (id < 0) ? 2 :
                ((id > 0) ? setIdentValue(id, value, env) : super.setDynamicValue(prop, value, env));  
    }

    private Object getIdentValue(final int id, final DynEnv env) {
        if (id == 1) {
            return getCssText();
        }
        if (id == 2) {
            // The short type is wrapped as an int for scripts.
            return env.wrapInt(getCssValueType());
        }
        return null;
    }

    private int setIdentValue(final int id, final Object value,
                                                 final DynEnv env) {
        if (id == 1) {
            setCssText(env.toStr(value));
            return 1;
        }
        return 2;
    }

    /**
     * Compares lengths first: "cssText" has 7 characters and "cssValueType" has 12. An equals
     * check then rules out other names of the same length.
     */
    private static int lookupIdent(final String prop) {
        int iN = 0;
        String sN = null;
        switch (prop.length()) {
	case 12: //cssValueType
            sN = "cssValueType";
            iN = 2;
            break;
        case 7: //cssText
            sN = "cssText";
            iN = 1;
            break;
        }
        return (sN != null && (sN == prop || (sN.equals(prop)))) ? iN : 0;
    }

    
}
