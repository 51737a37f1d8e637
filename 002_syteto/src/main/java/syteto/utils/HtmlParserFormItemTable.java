package syteto.utils;

import java.util.Vector;

/**
 * The items (input fields, option lists, text areas, buttons, labels) of one HTML form, in page
 * order.
 */
public class HtmlParserFormItemTable
{
 private Vector items = new Vector();

 void add(HtmlParserFormItem item)
 {
  items.addElement(item);
 }

 public HtmlParserFormItem[] getFormItems()
 {
  HtmlParserFormItem[] array = new HtmlParserFormItem[items.size()];
  items.copyInto(array);
  return array;
 }

 /** the first item with this name, or null */
 public HtmlParserFormItem getFormItem(String name)
 {
  // Items without a name are skipped. Names are compared with case. The first item in page order
  // wins, so a radio group gives its first button's value.
  for (int i = 0; i < items.size(); i++)
  {
   HtmlParserFormItem item = (HtmlParserFormItem) items.elementAt(i);
   if (item.hasName() && item.getName().equals(name))
    return item;
  }
  return null;
 }
}
