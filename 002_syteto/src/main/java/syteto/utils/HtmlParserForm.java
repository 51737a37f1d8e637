package syteto.utils;

/**
 * One form of an HTML page: its index in the page, name, action, method, target and items.
 */
public class HtmlParserForm
{
 private int index;
 private String name;
 private String action;
 private String method;
 private String target;
 private HtmlParserFormItemTable formItemTable = new HtmlParserFormItemTable();

 /**
  * index is the position of the form in the page, counting from 0.
  */
 HtmlParserForm(int index, String name, String action, String method, String target)
 {
  this.index = index;
  this.name = name;
  this.action = (action == null) ? "" : action;
  // The method defaults to GET and is put in upper case, e.g. "post" gives "POST".
  this.method = (method == null) ? "GET" : method.toUpperCase();
  this.target = target;
 }

 void addFormItem(HtmlParserFormItem item)
 {
  formItemTable.add(item);
 }

 public int getIndex()
 {
  return index;
 }

 /** the name of the form, or null */
 public String getName()
 {
  return name;
 }

 public String getAction()
 {
  return action;
 }

 /** GET or POST, in upper case */
 public String getMethod()
 {
  return method;
 }

 /** the target attribute, or null */
 public String getTarget()
 {
  return target;
 }

 public boolean hasFormItems()
 {
  return formItemTable.getFormItems().length > 0;
 }

 public HtmlParserFormItemTable getFormItemTable()
 {
  return formItemTable;
 }

 /** the value of a CGI parameter of the action URL, or null */
 public String getActionParam(String paramName)
 {
  // The action is parsed anew on each call.
  return new ParseUrlCgi(action).getParameter(paramName);
 }

 /** the value of a CGI parameter of the target, or null */
 public String getTargetParam(String paramName)
 {
  return (target == null) ? null : new ParseUrlCgi(target).getParameter(paramName);
 }

 /** the value of the first form item with this name, or null */
 public String getFormItemValue(String itemName)
 {
  // For an option list this is the value of the selected option (see HtmlParserFormItem).
  HtmlParserFormItem item = formItemTable.getFormItem(itemName);
  return (item == null) ? null : item.getValue();
 }
}
