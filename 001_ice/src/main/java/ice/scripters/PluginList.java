/*
 * Read-only script list of the PluginObj entries that NavigatorObj builds, indexed by position.
 * Lookups by name always miss, and the refresh method is accepted but does nothing.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.util.Defs;

final class PluginList extends DynamicList {

    PluginList(NavigatorObj navigator, PluginObj[] array) {
        this.navigator = navigator;
        this.array = array;
    }


    protected int getLength() {
        return array.length;
    }


    /**
     * Out-of-range indexes, negative ones included, return Defs.NOT_FOUND instead of throwing.
     */
    protected Object script_item(int index, DynEnv dynEnv) {
        return 0 <= index && index < array.length ? array[index] : Defs.NOT_FOUND;
    }


    protected Object script_namedItem(String name, DynEnv dynEnv) {
        return Defs.NOT_FOUND;
    }


    public void refresh(boolean reload) {}


    public String toString() {
        return "[Plugin list: " + getLength() + "]";
    }


    /**
     * Exposes refresh as a callable method; execDynamicMethod runs it, reading the first argument
     * as the reload flag.
     */
    public Object getDynamicValue(String slot, DynEnv dynEnv) {
        if ("refresh".equals(slot)) {
            return dynEnv.wrapMethod(this, slot);
        } else {
            return super.getDynamicValue(slot, dynEnv);
        }
    }


    public Object execDynamicMethod(String method, Object[] args, DynEnv dynEnv) {
        if ("refresh".equals(method)) {
            refresh(dynEnv.toBoolean(args, 0));
            return dynEnv.wrapVoid();
        } else {
            return super.execDynamicMethod(method, args, dynEnv);
        }
    }


    NavigatorObj navigator;
    PluginObj[] array;

}
