/*
 * Keeps CSS rules in a growable array in insertion order and exposes them both as a CSSRuleList
 * and to scripts through DynamicList. addRule appends, deleteRule closes the gap, and moveTail
 * rotates a block of rules to an earlier position. For scripts, nameCode maps deleteRule and
 * insertRule to negative codes: lookups of those names yield method wrappers and calls with them
 * go to execNative, while every other name goes to the superclass.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

public class DRuleList extends DynamicList implements CSSRuleList {

    /**
     * Declared before rules because field initializers run in order and rules is sized from it.
     */
    private int 		  capacity = 16;
    private int			  size			= 0;
    private DCSSRule 	  rules[] 		= new DCSSRule[capacity];
    
    DRuleList() {
    }

    public int getLength() {
        return size;
    }

    /**
     * Out-of-range indexes give null rather than an exception.
     */
    public CSSRule item(int index) {
        if (index < 0 ||
            index >= size) {
            return null;
        } else {
            return rules[index];
        }
    }

    protected Object script_item(int index, DynEnv e) {
        return item(index);
    }

    protected Object script_namedItem(String s, DynEnv e) {
        return null;
    }

    public int insertRule(String rule, int index) {
        return 0;
    }

    public void deleteRule(int index) {
        if (index < 0 ||
            index >= size) {
            return;
        }

        for (int k = index ; k < size - 1 ; k++) {
            rules[k] = rules[k + 1];
        }

        // After the shift the old last slot repeats its neighbour, so it is cleared and no slot
        // past the new size refers to a rule.
        rules[size - 1] = null;
        size--;
    }

    /**
     * Moves the rules from <code>from</code> to the end so that they start at <code>index</code>.
     */
    void moveTail(int from, int index) {
        // Rotates without changing size: with size 6, from 4 and index 1, rules 4 and 5 are saved,
        // rules 1 to 3 slide to 3 to 5, and the saved pair lands at 1, giving the order 0, 4, 5,
        // 1, 2, 3. Nothing happens when no rules lie past from or index is not before from.
        int n = size - from;
        if (n <= 0 || index >= from) {
            return;
        }
        DCSSRule moved[] = new DCSSRule[n];
        System.arraycopy(rules, from, moved, 0, n);
        System.arraycopy(rules, index, rules, index + n, from - index);
        System.arraycopy(moved, 0, rules, index, n);
    }

    void addRule(DCSSRule rule) {
        // Capacity doubles when full, so the 17th rule grows the array from 16 to 32 slots.
        if (size == capacity) {
            capacity *= 2;
            DCSSRule nRules[] = new DCSSRule[capacity];
            System.arraycopy(rules, 0, nRules, 0, size);
            rules = nRules;
        }
        
        rules[size++] = rule;
    }

    String getCssText() {
        StringBuffer cssText = new StringBuffer();
        for (int k = 0 ; k < size ; k++) {
            // Rule texts are joined with no separator between them.
            cssText.append(rules[k].getCssText());
        }
        return cssText.toString();
    }

    /**
     * Script access to deleteRule and insertRule.
     */
    public Object getDynamicValue(String name, DynEnv environment) {
        if (nameCode(name) < 0) {
            return environment.wrapMethod(this, name);
        }

        return super.getDynamicValue(name, environment);
    }

    public int setDynamicValue(String name, Object value, DynEnv environment) {
        // The two method names cannot be assigned; the call returns 2 and leaves the list
        // unchanged.
        if (nameCode(name) < 0) {
            return 2;
        }

        return super.setDynamicValue(name, value, environment);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv environment) {
        int code = nameCode(name);

        if (code < 0) {
            return execNative(code, args, environment);
        } else {
            return super.execDynamicMethod(name, args, environment);
        }
    }

    /**
     * Arguments are read by position: deleteRule takes an int at 0, insertRule a string at 0 and
     * an int at 1, and its int result is wrapped for the script. Any other code gives a void
     * wrapper.
     */
    private Object execNative(int code, Object args[], DynEnv environment) {
        switch (code) {
 
        case -2: // deleteRule
            {
                this.deleteRule(environment.toInt(args, 0));
                return environment.wrapVoid();
            }

        case -1: // insertRule
            {
                return environment.wrapInt(this.insertRule(environment.toStr(args, 0), environment.toInt(args, 1)));
            }

        default:
            break;
        }

        return environment.wrapVoid();
    }

    /**
     * Codes are -2 for deleteRule, -1 for insertRule and 0 for every other name, which callers
     * test with < 0. The length and first-char checks filter names before the full comparison, and
     * the == test matches the same string instance at once.
     */
    private static int nameCode(String name) {
        int code = 0;
        String match = null;

        if (name.length() == 10) {
            char c1 = name.charAt(0);

            if (c1 == 'd') {
                match = "deleteRule";
                code = -2;
            } else if (c1 == 'i') {
                match = "insertRule";
                code = -1;
            }
        }

        if (match != null && (match == name || match.equals(name))) {
            return code;
        } else {
            return 0;
        }
    }
}
