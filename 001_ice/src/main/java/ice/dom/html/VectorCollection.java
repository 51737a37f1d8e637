/*
 * Holds a list of DOM nodes as an HTMLCollection that scripts can also read through DynamicList's
 * hooks. The constructor copies the given items in, flattening any nested collection, and every
 * lookup reads that copy.
 */
package ice.dom.html;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;

public class VectorCollection extends DynamicList implements HTMLCollection
{
  /**
   * Never null; getTheVector hands out this same object, so changes made through it show in the
   * collection.
   */
  private Vector items = new Vector();

  // Nested collections are flattened into this one
  VectorCollection(Vector items)
  {
    // A null vector gives an empty collection. Nested collections are copied one level deep, each
    // item cast to HTMLElement, while other elements are copied as they are. Example: a head's 1
    // row and a body's 2 rows become 3 entries.
    if (items != null)
    {
      Enumeration it = items.elements();
      while (it.hasMoreElements())
      {
        Object item = it.nextElement();
        if (item instanceof HTMLCollection)
        {
          HTMLCollection c = (HTMLCollection)item;
          for (int i = 0; i < c.getLength(); i++)
            this.items.addElement((HTMLElement)c.item(i));
        }
        else
          this.items.addElement(item);
      }
    }
  }

  Vector getTheVector()
  {
    return items;
  }
  
  public int getLength()
  {
    return items.size();
  }

  public Node namedItem(String name)
  {
    Enumeration it = items.elements();
    while (it.hasMoreElements())
    {
      Node node = (Node)it.nextElement();
      // Matches on the id or name attribute, and the first match wins.
      if (name != null && node instanceof Element
          && (name.equals(((Element)node).getAttribute("id"))
              || name.equals(((Element)node).getAttribute("name"))))
        return node;
    }
    return null;
  }

  public Node item(int index)
  {
    try
    {
      // Vector.elementAt throws for a negative index or one at or past the end; both come back as
      // null, which insertCell relies on.
      return (Node)items.elementAt(index);
    }
    catch (ArrayIndexOutOfBoundsException ex)
    {
      return null;
    }
  }

  // $$$ Script support

  protected Object script_item(int index, DynEnv env)
  {
    // Script lookups reuse the DOM methods, so an out-of-range index or unknown name gives null.
    return item(index);
  }

  protected Object script_namedItem(String name, DynEnv env)
  {
    return namedItem(name);
  }
}
