/*
 * Represents an image map element whose area collection is built lazily and exposed both through
 * the DOM getAreas call and to scripts. Script lookups try the base element first and fall back to
 * the area list for names or indexes the base element does not resolve. The "areas" and "length"
 * properties are read-only.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

public class DMapElement
    extends DElement
    implements HTMLMapElement {
  private DMapElementList areaList;

  protected DMapElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }

  /**
   * Created on first use and then reused; the list rebuilds itself when the document mutation
   * counter changes.
   */
  private DMapElementList getAreaList() {
    if (areaList == null) {
      areaList = new DMapElementList(this);
    }
    return areaList;
  }

  public HTMLCollection getAreas() {
    return getAreaList();
  }

  ////////////////////////////////////////////////////////////
  // SCRIPT ACCESS
  ////////////////////////////////////////////////////////////

  public Object getSlot(String name, DynEnv env) {
    // Names the base element does not resolve are looked up in the area list's name table, so a
    // named entry is reachable as a property of the map.
    Object result = super.getSlot(name, env);
    if (result == DynamicObject.NOT_FOUND) {
      result = getAreaList().getSlot(name, env);
    }
    return result;
  }

  public Object getSlot(int index, DynEnv env) {
    // Same fallback for numeric indexes; for example, index 0 reaches the first collected element.
    Object result = super.getSlot(index, env);
    if (result == DynamicObject.NOT_FOUND) {
      result = getAreaList().getSlot(index, env);
    }
    return result;
  }

  public Object getDynamicValue(String name, DynEnv env) {
    int id = propertyId(name);
    if (id < 0) {
      return env.wrapMethod(this, name);
    } else if (id > 0) {
      return getAreaProperty(id, env);
    }
    return super.getDynamicValue(name, env);
  }

  /**
   * Method names and both list properties refuse assignment with 2.
   */
  public int setDynamicValue(String name, Object value, DynEnv env) {
    int id = propertyId(name);
    if (id < 0) {
      return 2;
    } else if (id > 0) {
      return setAreaProperty(id, value, env);
    }
    return super.setDynamicValue(name, value, env);
  }

  private Object getAreaProperty(int id, DynEnv env) {
    switch (id) {
      case 1:
        return this.getAreas();
      case 2:
        return env.wrapInt(this.getAreaList().getLength());
      default:
        return null;
    }
  }

  private int setAreaProperty(int id, Object value, DynEnv env) {
    return 2; // Should not be set.
  }

  final static private int ID_AREAS = 1;
  final static private int ID_LENGTH = 2;

  /**
   * Only an exact, case-sensitive "areas" (1) or "length" (2) matches; anything else returns 0 and
   * falls through to the base class.
   */
  private static int propertyId(String name) {
    int id = 0;
    String prop = null;
    switch (name.length()) {
      case 5:
        prop = "areas";
        id = ID_AREAS;
        break;
      case 6:
        prop = "length";
        id = ID_LENGTH;
        break;
    }
    if (prop != null && (prop == name || prop.equals(name))) {
      return id;
    } else {
      return 0;
    }
  }
}
