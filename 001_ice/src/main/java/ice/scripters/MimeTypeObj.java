/*
 * Exposes one supported content type to scripts as a read-only object with four named slots,
 * resolved by slotIndex and served by getSlotValue. PluginObj creates one per content type and
 * passes itself in, so enabledPlugin can point back at the owning plugin. Any other name falls
 * through to DynamicObject.
 */
package ice.scripters;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

final class MimeTypeObj extends DynamicObject {

    MimeTypeObj(String type, PluginObj plugin) {
        this.type = type;
        this.plugin = plugin;
    }


    /**
     * Index 0 means the name is not one of this object's slots, so the base class answers it.
     */
    public Object getDynamicValue(String slotName, DynEnv dynEnv) {
        Object value;
        int slotIndex = slotIndex(slotName);
        if (slotIndex < 0) {
            return dynEnv.wrapMethod(this, slotName);
        } else if (slotIndex > 0) {
            value = getSlotValue(slotIndex, dynEnv);
        } else {
            value = super.getDynamicValue(slotName, dynEnv);
        }
        return value;
    }


    /**
     * Names that are not slots here go to the base class, which decides whether to store them.
     */
    public int setDynamicValue(String slotName, Object value, DynEnv dynEnv) {
        int result;
        int slotIndex = slotIndex(slotName);
        if (slotIndex < 0) {
            // Every known slot is read-only here: a write to a known name returns SETD_OK and
            // changes nothing.
            result = SETD_OK;
        } else if (slotIndex > 0) {
            result = SETD_OK;
        } else {
            result = super.setDynamicValue(slotName, value, dynEnv);
        }
        return result;
    }


    private Object getSlotValue(int slotIndex, DynEnv dynEnv) {
        Object value = null;
        switch (slotIndex) {
            case 4:
                value = type;
                break;
            // enabledPlugin yields the owning plugin only while its PilotInfo reports enabled;
            // otherwise the slot reads as null.
            case 2:
                if (plugin.pilotInfo.isEnabled()) {
                    value = plugin;
                }
                break;
            case 3:
                value = "";
                break;
            // description reads back the same type string as the type slot.
            case 1:
                value = type;
                break;
        }
        return value;
    }


    public String script_toString(DynEnv dynEnv) {
        return "[Object MimeType]";
    }


    /**
     * Picks one candidate name by length, then confirms the whole name; the identity test skips
     * equals when the same literal is passed. Example: "type" has length 4, matches the candidate
     * and gives 4, while "Type" has the same length, fails equals and gives 0.
     */
    private static int slotIndex(String slotName) {
        int result = 0;
        int length = slotName.length();
        String slot = null;
        switch (length) {
            case 4:
                slot = "type";
                result = 4;
                break;
            case 13:
                slot = "enabledPlugin";
                result = 2;
                break;
            case 11:
                slot = "description";
                result = 1;
                break;
            case 8:
                slot = "suffixes";
                result = 3;
                break;
        }
        if (slot == null || (slot != slotName && !slot.equals(slotName))) {
            result = 0;
        }
        return result;
    }


    String type;
    PluginObj plugin;

}
