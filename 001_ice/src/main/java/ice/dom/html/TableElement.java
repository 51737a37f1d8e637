/*
 * Gives a table element its DOM accessors for caption, head, foot, bodies and rows, and exposes
 * them to scripts. The getters scan direct children and tell section kinds apart by name id. The
 * setters and create methods reuse those getters to choose between replacing an existing child and
 * inserting a new one at a fixed place. Row operations work on the flat list from getRows and then
 * edit the parent section of the chosen row. Script access goes through propertyId, whose ids the
 * get, set and exec entry points route to getProperty, setProperty or invokeMethod.
 */
package ice.dom.html;

import ice.pilots.html4.DDocument;
import ice.pilots.html4.DNode;
import ice.storm.DynEnv;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLTableCaptionElement;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableSectionElement;

public class TableElement extends DefaultHTMLElement implements HTMLTableElement
{
  public TableElement(DDocument doc, int nameId)
  {
    super(doc, nameId);
  }

  /**
   * Returns the first direct child that is a caption element, or null; captions nested deeper are
   * not found.
   */
  public HTMLTableCaptionElement getCaption()
  {
    NodeList list = getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      DNode child = (DNode)list.item(i);
      if (child instanceof HTMLTableCaptionElement)
        return (HTMLTableCaptionElement)child;
    }
    return null;
  }

  /**
   * An existing caption is swapped in place by replaceChild; otherwise the new one goes ahead of
   * first, the same spot createCaption uses.
   */
  public void setCaption(HTMLTableCaptionElement value)
  {
    HTMLTableCaptionElement caption = getCaption();
    if (caption != null)
      replaceChild(value, caption);
    else
      insertBefore(value, first);
  }

  /**
   * Only direct section children with name id 85 count, the same id createTHead gives the section
   * it builds; the first match is returned.
   */
  public HTMLTableSectionElement getTHead()
  {
    NodeList list = getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      DNode child = (DNode)list.item(i);
      if (child instanceof HTMLTableSectionElement && child.getNameId() == 85)
        return (HTMLTableSectionElement)child;
    }
    return null;
  }

  /**
   * Keeps the head ahead of the foot and bodies: it goes before the foot if there is one, else
   * before the first body. With no bodies, item(0) is null, which DOM insertBefore treats as
   * appending at the end.
   */
  private void placeTHead(HTMLTableSectionElement value)
  {
    HTMLTableSectionElement tfoot = getTFoot();
    if (tfoot != null)
      insertBefore(value, tfoot);
    else
    {
      Node body = getTBodies().item(0);
      insertBefore(value, body);
    }
  }

  /**
   * Replacing an existing head keeps its position; only a table without one lets placeTHead pick
   * the spot.
   */
  public void setTHead(HTMLTableSectionElement value)
  {
    HTMLTableSectionElement head = getTHead();
    if (head != null)
      replaceChild(value, head);
    else
      placeTHead(value);
  }

  /**
   * Same scan as getTHead, but for name id 83, the id createTFoot uses.
   */
  public HTMLTableSectionElement getTFoot()
  {
    NodeList list = getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      DNode child = (DNode)list.item(i);
      if (child instanceof HTMLTableSectionElement && child.getNameId() == 83)
        return (HTMLTableSectionElement)child;
    }
    return null;
  }

  /**
   * An existing foot is replaced in place; a new one goes before the first body, or is appended
   * when there are no bodies.
   */
  public void setTFoot(HTMLTableSectionElement value)
  {
    HTMLTableSectionElement foot = getTFoot();
    if (foot != null)
      replaceChild(value, foot);
    else
      insertBefore(value, getTBodies().item(0));
  }

  /**
   * Takes every direct section child regardless of kind, in child order; each section's row
   * collection is added whole and VectorCollection flattens it. A head with 1 row followed by a
   * body with 2 gives indexes 0 to 2. Rows that are direct children of the table are not gathered.
   */
  public HTMLCollection getRows()
  {
    Vector v = new Vector();
    NodeList list = getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      Node child = list.item(i);
      if (child instanceof HTMLTableSectionElement)
      {
        HTMLTableSectionElement sect = (HTMLTableSectionElement)child;
        v.addElement(sect.getRows());
      }
    }
    return new VectorCollection(v);
  }

  /**
   * Collects direct section children with name id 80, in child order; insertRow wraps the first
   * row of an empty table in a section of this id.
   */
  public HTMLCollection getTBodies()
  {
    Vector v = new Vector();
    NodeList list = getChildNodes();
    for (int i = 0; i < list.getLength(); i++)
    {
      DNode child = (DNode)list.item(i);
      if (child instanceof HTMLTableSectionElement && child.getNameId() == 80)
        v.addElement(child);
    }
    return new VectorCollection(v);
  }

  /**
   * A new head is built and placed only when none exists, so repeated calls return the same
   * element.
   */
  public HTMLElement createTHead()
  {
    HTMLTableSectionElement res = getTHead();
    if (res == null)
    {
      res = new TableSectionElement(doc, 85);
      placeTHead(res);
    }
    return res;
  }

  /**
   * Does nothing when there is no head; only the first matching head is removed.
   */
  public void deleteTHead()
  {
    HTMLTableSectionElement res = getTHead();
    if (res != null)
      removeChild(res);
  }

  /**
   * Like createTHead, but the new foot goes before the first body, or at the end when there is
   * none.
   */
  public HTMLElement createTFoot()
  {
    HTMLTableSectionElement res = getTFoot();
    if (res == null)
    {
      res = new TableSectionElement(doc, 83);
      insertBefore(res, getTBodies().item(0));
    }
    return res;
  }

  public void deleteTFoot()
  {
    HTMLTableSectionElement res = getTFoot();
    if (res != null)
      removeChild(res);
  }

  /**
   * Builds a caption with name id 16 only when getCaption finds none, and puts it ahead of first.
   */
  public HTMLElement createCaption()
  {
    HTMLTableCaptionElement res = getCaption();
    if (res == null)
    {
      res = new TableCaptionElement(doc, 16);
      insertBefore(res, first);
    }
    return res;
  }

  public void deleteCaption()
  {
    HTMLTableCaptionElement res = getCaption();
    if (res != null)
      removeChild(res);
  }

  public HTMLElement insertRow(int index)
  {
    HTMLCollection rows = getRows();
    int len = rows.getLength();
    // Index may range from 0 to the row count inclusive; anything outside returns null and inserts
    // nothing.
    if (index > len || index < 0)
      return null;
    TableRowElement res = new TableRowElement(doc, 87);
    // For an empty table, the row is wrapped in a new id-80 section only when this element's own
    // name id is 79; otherwise it is appended directly.
    if (len == 0)
    {
      if (getNameId() == 79)
      {
        TableSectionElement sect = new TableSectionElement(doc, 80);
        sect.appendChild(res);
        appendChild(sect);
      }
      else
        appendChild(res);
    }
    else
    {
      // Index equal to the count appends to the last row's section; otherwise the row goes just
      // before the row now at index, inside that row's parent. Example: with 3 rows, index 3
      // appends after row 2, and index 1 inserts before row 1.
      if (len == index)
        rows.item(len - 1).getParentNode().appendChild(res);
      else
      {
        Node where = rows.item(index);
        where.getParentNode().insertBefore(res, where);
      }
    }
    return res;
  }

  public void deleteRow(int index)
  {
    HTMLCollection rows = getRows();
    // Indexes outside 0 to count-1 are ignored; the row is removed from whichever section holds
    // it.
    if (index >= rows.getLength() || index < 0)
      return;
    Node row = rows.item(index);
    row.getParentNode().removeChild(row);
  }

  // $$$ Script support

  public Object getDynamicValue(String name, DynEnv env)
  {
    // A method name yields a wrapper from env.wrapMethod rather than a call, a property its
    // current value, and any other name falls through to the superclass.
    int id = propertyId(name);
    if (id < 0)
      return env.wrapMethod(this, name);
    else if (id > 0)
      return getProperty(id, env);
    else
      return super.getDynamicValue(name, env);
  }

  public int setDynamicValue(String name, Object value, DynEnv env)
  {
    int id = propertyId(name);
    // Method names cannot be assigned and give 2, the same code setProperty uses for read-only
    // properties.
    if (id < 0)
      return 2;
    else if (id > 0)
      return setProperty(id, value, env);
    else
      return super.setDynamicValue(name, value, env);
  }

  public Object execDynamicMethod(String name, Object[] args, DynEnv env)
  {
    int id = propertyId(name);
    // Only negative ids are table methods; property names and unknown names go to the superclass.
    if (id < 0)
      return invokeMethod(id, args, env);
    else
      return super.execDynamicMethod(name, args, env);
  }

  private Object getProperty(int id, DynEnv env)
  {
    switch (id)
    {
      case 1: return getCaption();
      case 5: return getTHead();
      case 4: return getTFoot();
      case 2: return getRows();
      case 3: return getTBodies();
    }
    return null;
  }

  // Returns 1 when the value was set, 2 when the property is read-only
  private int setProperty(int id, Object value, DynEnv env)
  {
    switch (id)
    {
      // Each writable property converts the script value with env.toNative and casts it to the DOM
      // type its setter expects.
      case 1: setCaption((HTMLTableCaptionElement)env.toNative(value)); return 1;
      case 5: setTHead((HTMLTableSectionElement)env.toNative(value)); return 1;
      case 4: setTFoot((HTMLTableSectionElement)env.toNative(value)); return 1;
      case 2: return 2;
      case 3: return 2;
    }
    return 2;
  }

  private Object invokeMethod(int id, Object[] args, DynEnv env)
  {
    // Create methods return the element they produce; delete methods fall through to env.wrapVoid,
    // so the script gets no value. Row methods read their index with env.toInt(args, 0).
    switch (id)
    {
      case -1: return createCaption();
      case -2: return createTFoot();
      case -3: return createTHead();
      case -4: deleteCaption(); break;
      case -5: deleteRow(env.toInt(args, 0)); break;
      case -6: deleteTFoot(); break;
      case -7: deleteTHead(); break;
      case -8: return insertRow(env.toInt(args, 0));
    }
    return env.wrapVoid();
  }
  
  // Maps a script member name to its id: positive for properties, negative for methods, 0 if unknown
  private static int propertyId(String name)
  {
    int id = 0, index;
    String prop = null;
    // Dispatches on name length, then on one distinguishing character, and only then compares the
    // whole string. Example: createTFoot has length 11, charAt(0) c and charAt(10) t, so it is
    // compared with createTFoot and gets -2; createTHead ends in d instead.
    switch (name.length())
    {
      case 4:
        if (name.equals(prop = "rows"))
          id = 2;
        break;
      case 5:
        if ((index = name.charAt(1)) == 'F')
        {
          if (name.equals(prop = "tFoot"))
            id = 4;
        }
        else if (index == 'H')
        {
          if (name.equals(prop = "tHead"))
            id = 5;
        }
        break;
      case 7:
        if ((index = name.charAt(0)) == 'c')
        {     
          if (name.equals(prop = "caption"))
            id = 1;
        }
        else if (index == 't')
        {
          if (name.equals(prop = "tBodies"))
            id = 3;
        }
        break;
      case 9:
        if ((index = name.charAt(0)) == 'd')
        {
          if (name.equals(prop = "deleteRow"))
            id = -5;
        }
        else if (index == 'i')
        {
          if (name.equals(prop = "insertRow"))
            id = -8;
        }
        break;
      case 11:
        if ((index = name.charAt(0)) == 'c')
        {
          if ((index = name.charAt(10)) == 'd')
          {
            if (name.equals(prop = "createTHead"))
              id = -3;
          }
          else if (index == 't')
          {
            if (name.equals(prop = "createTFoot"))
              id = -2;
          }
        }
        else if (index == 'd')
        {
          if ((index = name.charAt(10)) == 'd')
          {
            if (name.equals(prop = "deleteTHead"))
              id = -7;
          }
          else if (index == 't')
          {
            if (name.equals(prop = "deleteTFoot"))
              id = -6;
          }
        }
        break;
      case 13:
        if ((index = name.charAt(0)) == 'c')
        {
          if (name.equals(prop = "createCaption"))
            id = -1;
        }
        else if (index == 'd')
        {
          if (name.equals(prop = "deleteCaption"))
            id = -4;
        }
        break;
    }
    // A name whose length or key character matches no candidate leaves prop null and gets 0; the
    // identity test skips equals when the caller passed the same string object.
    if (prop != null && (prop == name || prop.equals(name)))
      return id;
    else
      return 0;
  }
}
