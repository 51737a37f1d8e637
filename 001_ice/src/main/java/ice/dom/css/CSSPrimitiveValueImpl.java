/*
 * Holds one CSS primitive value as a type code plus an untyped value object, and exposes it
 * through the W3C CSSPrimitiveValue interface and to scripts by name. Factory methods build
 * instances from the stylesheet's internal type codes. The setters store a W3C unit type and push
 * the new value back through the owning style declaration, using toUnitCode to translate the unit
 * into an internal code. Reads check the runtime class of the value, so a getter asked for a kind
 * the value does not hold returns null or zero. Script access resolves method names to negative
 * ids, handles those here, and passes every other name to CSSValueImpl.
 */
package ice.dom.css;

import ice.storm.DynEnv;

import java.awt.Color;

import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.Counter;
import org.w3c.dom.css.RGBColor;
import org.w3c.dom.css.Rect;

public class CSSPrimitiveValueImpl extends CSSValueImpl implements CSSPrimitiveValue {
    
    /**
     * One of the W3C CSSPrimitiveValue type constants, such as CSS_PX or CSS_RGBCOLOR.
     */
    short primitiveType;
    /**
     * A Float for numeric values, a String for idents and strings, or an RGBColorImpl for colors.
     * Getters test its class rather than relying on primitiveType.
     */
    Object value;
    /**
     * Indexed by W3C primitive type, with 26 entries from 0 up to CSS_RGBCOLOR (25). CSS_PX (5)
     * maps to T_LENGTH_PX. The angle, time, frequency and dimension types 11 to 18 all map to
     * T_FLOAT, CSS_STRING and CSS_URI map to T_STRING, and types with no internal code map to 0.
     */
    private static final int UNIT_CODES[] = {
        0, T_INTEGER, T_PERCENTAGE, T_LENGTH_EM, T_LENGTH_EX, 
        T_LENGTH_PX, T_LENGTH_CM, T_LENGTH_MM, T_LENGTH_IN, T_LENGTH_PT,
        T_LENGTH_PC, T_FLOAT, T_FLOAT, T_FLOAT, T_FLOAT,
        T_FLOAT, T_FLOAT, T_FLOAT, T_FLOAT,
        T_STRING, T_STRING, 0, 0, 0, 0, T_COLOR 
    };
    
    /**
     * Types above 25 also map to 0, so an unknown unit reaches the style declaration as code 0.
     */
    private int toUnitCode(short type) {
        return ((type > 25) ? 0 : UNIT_CODES[type]);
    }
    
    /**
     * Only angle units are converted, between CSS_DEG, CSS_RAD and CSS_GRAD. Every other pair
     * returns the stored number unchanged, and a non-Float value gives 0. Example: 90 deg to grad
     * is 90 * 100 / 90 = 100, and 100 grad to rad is 100 * pi / 200, about 1.5708.
     */
    private float convert(short from, short to) {
        if (!(value instanceof Float)) return 0;
        float piF = (float) Math.PI;
        float fvalue = ((Float)value).floatValue();
        float result = fvalue;
        switch (from) {
                    case CSSPrimitiveValue.CSS_DEG :
                        switch (to) {
                            case CSSPrimitiveValue.CSS_RAD : 
                                result = fvalue * piF / 180; break;
                            case CSSPrimitiveValue.CSS_GRAD : 
                                result = fvalue * 100 / 90; break;
                        }
                        break;
                    case CSSPrimitiveValue.CSS_RAD :
                        switch (to) {
                            case CSSPrimitiveValue.CSS_DEG : 
                                result = fvalue * 180 / piF; break;
                            case CSSPrimitiveValue.CSS_GRAD : 
                                result = fvalue * 200 / piF; break;
                        }
                        break;
                    case CSSPrimitiveValue.CSS_GRAD :
                        switch (to) {
                            case CSSPrimitiveValue.CSS_DEG : 
                                result = fvalue * 90 / 100; break;
                            case CSSPrimitiveValue.CSS_RAD : 
                                result = fvalue * piF / 200; break;
                        }
                        break;
        }
        return result;
    }
    
    /**
     * An ident keeps its raw CSS text as the value, so getStringValue returns that text.
     */
    static CSSValueImpl createIdent(CSSStyleDeclarationImpl styleDecl, String property, String cssText) {
        CSSPrimitiveValueImpl v = new CSSPrimitiveValueImpl(styleDecl, property);
        v.value = cssText;
        v.primitiveType = CSS_IDENT;
        v.valueType = CSS_PRIMITIVE_VALUE;
        return v;
    }   
    
    static CSSValueImpl createCSSPrimitiveValue(CSSStyleDeclarationImpl styleDecl, String property, int icssType, Object value) {
        // A null value yields no object at all, and createCSSValue passes that on as its own null
        // result.
        if (value == null) return null;
        CSSPrimitiveValueImpl v = new CSSPrimitiveValueImpl(styleDecl, property);
        v.valueType = CSS_PRIMITIVE_VALUE;
        if (icssType == T_COLOR) { 
            // Object is a AWT Color !
            v.value = new RGBColorImpl((Color)value);
            v.primitiveType = CSS_RGBCOLOR;
        } else {
            v.value = value;
            // Internal codes are mapped back to W3C types, and T_URL becomes CSS_URI. T_FLOAT and
            // any other code fall to the default, where the value's class decides: a String
            // becomes CSS_STRING and a Float becomes CSS_DIMENSION.
            switch (icssType) {
                case T_PERCENTAGE : v.primitiveType = CSS_PERCENTAGE; break;
                case T_LENGTH_PX : v.primitiveType = CSS_PX; break;
                case T_LENGTH_CM : v.primitiveType = CSS_CM; break;
                case T_LENGTH_MM : v.primitiveType = CSS_MM; break;
                case T_LENGTH_IN : v.primitiveType = CSS_IN; break;
                case T_LENGTH_PT : v.primitiveType = CSS_PT; break;
                case T_LENGTH_PC : v.primitiveType = CSS_PC; break;
                case T_LENGTH_EM : v.primitiveType = CSS_EMS; break;
                case T_LENGTH_EX : v.primitiveType = CSS_EXS; break;
                case T_URL : v.primitiveType = CSS_URI; break;
                case T_INTEGER : v.primitiveType = CSS_NUMBER; break;
                case T_STRING : v.primitiveType = CSS_STRING; break;
                default : 
                    if (value instanceof String) v.primitiveType = CSS_STRING; 
                    else if (value instanceof Float) v.primitiveType = CSS_DIMENSION;
                    else v.primitiveType = CSS_UNKNOWN;
            }
        }
                
        return v;
    }
    
    public short getPrimitiveType() {
        return primitiveType;
    }

    /**
     * The stored type is replaced outright, and the declaration receives the internal code. For
     * example, CSS_PX (5) with 12 is passed on as T_LENGTH_PX with Float 12.
     */
    public void setFloatValue(short unitType, float floatValue) {
        primitiveType = unitType;
        value = new Float(floatValue);
        styleDecl.updateCorrespondingCSSDecl(property, value, toUnitCode(primitiveType));
    }

    /**
     * A differing unit goes through convert, so only angle units change; a 12 px value asked for
     * in CSS_PT comes back as 12.
     */
    public float getFloatValue(short unitType) {
        if (unitType != primitiveType) return convert(primitiveType, unitType);
        return (value instanceof Float ? ((Float)value).floatValue() : 0f);
    }

    public void setStringValue(short stringType, String stringValue) {
        primitiveType = stringType;
        value = stringValue;
        styleDecl.updateCorrespondingCSSDecl(property, value, toUnitCode(primitiveType));
    }

    public String getStringValue() {
        return (value instanceof String ? (String)value : null);
    }

    /**
     * This class never holds counters or rectangles, so this getter and getRectValue always return
     * null.
     */
    public Counter getCounterValue() {
        return null;
    }

    public Rect getRectValue() {
        return null;
    }

    public RGBColor getRGBColorValue() {
        return (value instanceof RGBColor ? (RGBColor)value : null);
    }
 
    CSSPrimitiveValueImpl(CSSStyleDeclarationImpl styleDecl, String property) {
        super(styleDecl, property);
    }
    
    /**
     * methodId yields a negative id only for the seven method names, and these come back as
     * callable wrappers. All other names, including cssText, go to CSSValueImpl.
     */
    public Object getDynamicValue(String prop, DynEnv env) {
        int id = methodId(prop);
        return (id < 0) ? env.wrapMethod(this, prop) : super.getDynamicValue(prop, env);
    }

    public int setDynamicValue(String prop, Object value, DynEnv env) {
        int id = methodId(prop);
        // Method names cannot be assigned. The result 2 is the same one CSSValueImpl.setIdentValue
        // gives for a name it does not store.
        return (id < 0) ? 2 : super.setDynamicValue(prop, value, env);
    }

    public Object execDynamicMethod(String met, Object[] aP, DynEnv env) {
        int id = methodId(met);
        return (id < 0) ? invokeDynamic(id, aP, env) : super.execDynamicMethod(met, aP, env);
    }

    /**
     * Script arguments arrive in aP. The float getter reads a short unit from index 0. The setters
     * read the unit from index 0 as an int cast to short, and the value from index 1.
     */
    private Object invokeDynamic(int id, Object[] aP, DynEnv env) {
        switch (id)    {

        case -2:
            return env.wrapDouble(getFloatValue(env.toShort(aP, 0)));
        case -7:
            this.setStringValue((short)env.toInt(aP, 0), env.toStr(aP, 1));
            return env.wrapVoid();
        case -6:
            this.setFloatValue((short)env.toInt(aP, 0), (float)env.toDouble(aP, 1));
            return env.wrapVoid();
        case -5:
            return getStringValue();
        case -4:
            return getRGBColorValue();
        case -3:
            return getRectValue();
        case -1:
            return getCounterValue();
        }
        // Reached only for id 0 or an unlisted id, which execDynamicMethod never passes in.
        return env.wrapVoid();
    }
    
    /**
     * Narrows by length and, for lengths 13 and 14, by first character, then confirms with an
     * identity or equals check. Example: "getFloatValue" has length 13 and starts with 'g', giving
     * -2. "setRGBColorValue" has length 16, fails the equals check against getRGBColorValue, and
     * gives 0.
     */
    private static int methodId(String prop)    {
        int iN = 0;
        String sN = null;
        switch (prop.length()) {
        case 16: // '\020'
            sN = "getRGBColorValue";
            iN = -4;
            break;
        case 15: // '\017'
            sN = "getCounterValue";
            iN = -1;
            break;
        case 12: // '\f'
            sN = "getRectValue";
            iN = -3;
            break;
        case 13: // '\r'
            switch (prop.charAt(0)) {
            case 115: // 's'
                sN = "setFloatValue";
                iN = -6;
                break;
            case 103: // 'g'
                sN = "getFloatValue";
                iN = -2;
                break;
            }
            break;
        case 14: // '\016'
            switch (prop.charAt(0)) {
            case 115: // 's'
                sN = "setStringValue";
                iN = -7;
                break;
            case 103: // 'g'
                sN = "getStringValue";
                iN = -5;
                break;
            }
            break;
        }
        return (sN != null && (sN == prop || (sN.equals(prop)))) ? iN : 0;
    }
        
    
}
