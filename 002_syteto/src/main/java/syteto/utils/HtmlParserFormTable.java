/*
 * Holds the forms found in one page in insertion order, in a Vector filled through the
 * package-private add. Lookups scan it from the start, by form index or by first matching name.
 * getForms returns a fresh array, which sortByIndex can then put into ascending index order.
 */
package syteto.utils;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * The forms of an HTML page.
 */
public class HtmlParserFormTable
{
 private Vector forms = new Vector();

 void add(HtmlParserForm form)
 {
  forms.addElement(form);
 }

 public int size()
 {
  return forms.size();
 }

 public HtmlParserForm[] getForms()
 {
  HtmlParserForm[] array = new HtmlParserForm[forms.size()];
  forms.copyInto(array);
  return array;
 }

 /** the form with this index, or null */
 public HtmlParserForm getForm(int index)
 {
  for (int i = 0; i < forms.size(); i++)
  {
   if (((HtmlParserForm) forms.elementAt(i)).getIndex() == index)
    return (HtmlParserForm) forms.elementAt(i);
  }
  return null;
 }

 /** the first form with this name, or null */
 public HtmlParserForm getForm(String name)
 {
  for (int i = 0; i < forms.size(); i++)
  {
   HtmlParserForm form = (HtmlParserForm) forms.elementAt(i);
   // name must not be null here; a form whose name is null never matches, because equals(null) is
   // false.
   if (name.equals(form.getName()))
    return form;
  }
  return null;
 }

 public static void sortByIndex(HtmlParserForm[] forms)
 {
  Arrays.sort(forms, new Comparator()
  {
   public int compare(Object a, Object b)
   {
    return ((HtmlParserForm) a).getIndex() - ((HtmlParserForm) b).getIndex();
   }
  });
 }
}
