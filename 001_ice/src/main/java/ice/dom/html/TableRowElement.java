/*
 * Gives a table row its table and section index lookups, its cell list, and cell insertion and
 * removal. Script access uses the same scheme as the table: propertyId maps names to positive
 * property ids or negative method ids, and the dynamic entry points dispatch on the sign.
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
import org.w3c.dom.html.HTMLTableCellElement;
import org.w3c.dom.html.HTMLTableElement;
import org.w3c.dom.html.HTMLTableRowElement;
import org.w3c.dom.html.HTMLTableSectionElement;

public class TableRowElement extends DefaultHTMLElement implements HTMLTableRowElement
{
  public TableRowElement(DDocument doc, int nameId)
  {
    super(doc, nameId);
  }

  /**
   * Walks up from this row, itself included, to the nearest ancestor with name id 79, treats it as
   * a table and returns this row's position in its getRows, matched by identity. Gives -1 when
   * there is no such ancestor or the row is not among those rows, such as a row placed directly
   * under the table.
   */
  public int getRowIndex()
  {
    DNode table = this;
    while (table != null && table.getNameId() != 79)
      table = (DNode)table.getParentNode();
    if (table != null)
    {
      HTMLCollection rows = ((HTMLTableElement)table).getRows();
      for (int i = 0; i < rows.getLength(); i++)
      {
        if (rows.item(i) == this)
          return i;
      }
      return -1;
    }
    return -1;
  }

  /**
   * Only a row whose direct parent is a section has a section index; any other parent, or none,
   * gives -1.
   */
  public int getSectionRowIndex()
  {
    Node sect = getParentNode();
    if (sect instanceof HTMLTableSectionElement)
    {
      HTMLCollection rows = ((HTMLTableSectionElement)sect).getRows();
      for (int i = 0; i < rows.getLength(); i++)
      {
        if (rows.item(i) == this)
          return i;
      }
      return -1;
    }
    return -1;
  }

  /**
   * Only direct children that are cell elements count, in child order.
   */
  public HTMLCollection getCells()
  {
    Vector list = new Vector();
    NodeList nodes = getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      Node node = nodes.item(i);
      if (node instanceof HTMLTableCellElement)
        list.addElement(node);
    }
    return new VectorCollection(list);
  }

  /**
   * Index may equal the cell count; cells.item then returns null, because VectorCollection.item
   * maps an out-of-range index to null, and insertBefore with a null reference appends. Example:
   * with 2 cells, index 2 adds a third at the end, and index 0 puts the new cell first.
   */
  public HTMLElement insertCell(int index)
  {
    HTMLCollection cells = getCells();
    if (index < 0 || index > cells.getLength())
      return null;
    TableCellElement res = new TableCellElement(doc, 81);
    insertBefore(res, cells.item(index));
    return res;
  }

  public void deleteCell(int index)
  {
    HTMLCollection cells = getCells();
    // Out-of-range indexes are ignored; since getCells takes only direct children, the parent is
    // always this row.
    if (index < 0 || index >= cells.getLength())
      return;
    Node cell = cells.item(index);
    cell.getParentNode().removeChild(cell);
  }

  // $$$ Script support

  public Object getDynamicValue(String name, DynEnv env)
  {
    int id = propertyId(name);
    // A method name yields a callable wrapper instead of running the method; execDynamicMethod
    // does the call.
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
    if (id < 0)
      return invokeMethod(id, args, env);
    else
      return super.execDynamicMethod(name, args, env);
  }

  private Object getProperty(int id, DynEnv env)
  {
    switch (id)
    {
     case 1: return getCells();
     // Indexes are wrapped with env.wrapInt, so -1 reaches the script as a number when the row has
     // no table or section.
     case 2: return env.wrapInt(getRowIndex());
     case 3: return env.wrapInt(getSectionRowIndex());
    }
    return null;
  }

  // All properties of a row are read-only (2)
  private int setProperty(int id, Object value, DynEnv env)
  {
    switch (id)
    {
     case 1: return 2;
     case 2: return 2;
     case 3: return 2;
    }
    return 2;
  }

  private Object invokeMethod(int id, Object[] args, DynEnv env)
  {
    switch (id)
    {
     // deleteCell gives the script no value; insertCell returns the new cell, or null for a bad
     // index.
     case -1: deleteCell(env.toInt(args, 0)); break;
     case -2: return insertCell(env.toInt(args, 0));
    }
    return env.wrapVoid();
  }
  
  // Maps a script member name to its id: positive for properties, negative for methods, 0 if unknown
  private static int propertyId(String name)
  {
    int id = 0, index;
    String prop = null;
    // Only names of length 10 need a second check, the first letter, to tell deleteCell from
    // insertCell; every other length has one candidate. Example: rowIndex has length 8 and gets 2.
    switch (name.length())
    {
      case 5:
        if (name.equals(prop = "cells"))
          id = 1;
        break;
      case 8:
        if (name.equals(prop = "rowIndex"))
          id = 2;
        break;
      case 10:
        if ((index = name.charAt(0)) == 'd')
        {
          if (name.equals(prop = "deleteCell"))
            id = -1;
        }
        else if (index == 'i')
        {
          if (name.equals(prop = "insertCell"))
            id = -2;
        }
        break;
      case 15:
        if (name.equals(prop = "sectionRowIndex"))
          id = 3;
        break;
    }
    if (prop != null && (prop == name || prop.equals(name)))
      return id;
    return 0;
  }
}
