package syteto.utils;

import java.util.Vector;

/**
 * One item of an HTML form. The item type is the tag (INPUT, SELECT, TEXTAREA, BUTTON, LABEL),
 * the type the type attribute. An option list (SELECT) holds its options; its value is the value
 * of the selected option, else of the first.
 */
public class HtmlParserFormItem
{
 private String itemType;
 private String type;
 private String name;
 private String value;
 private Vector optionValues = new Vector();
 private Vector optionDisplayTexts = new Vector();
 private boolean optionSelected = false;

 HtmlParserFormItem(String itemType, String type, String name, String value)
 {
  this.itemType = itemType;
  // The type is stored in lower case so that isControlButton can compare it directly.
  this.type = (type == null) ? null : type.toLowerCase();
  this.name = name;
  this.value = value;
 }

 void addOption(String optionValue, String displayText, boolean selected)
 {
  // Both lists grow together, so an index refers to the same option in each.
  optionValues.addElement(optionValue);
  optionDisplayTexts.addElement(displayText);
  // The first option sets the value. The first selected option replaces it; later selected ones do
  // not. Options a, b (selected), c (selected) give "b".
  if (optionValues.size() == 1 || (selected && !optionSelected))
   value = optionValue;
  if (selected)
   optionSelected = true;
 }

 public String getItemType()
 {
  return itemType;
 }

 /** the type attribute in lower case, or null */
 public String getType()
 {
  return type;
 }

 public boolean hasName()
 {
  // An empty name counts as no name.
  return name != null && name.length() > 0;
 }

 public String getName()
 {
  return name;
 }

 /** the value, or null */
 public String getValue()
 {
  return value;
 }

 public boolean isOptionList()
 {
  return itemType.equals("SELECT");
 }

 public boolean isLabel()
 {
  return itemType.equals("LABEL");
 }

 /** submit, reset, image and push buttons */
 public boolean isControlButton()
 {
  if (itemType.equals("BUTTON"))
   return true;
  // An INPUT without a type attribute is not a control button.
  return itemType.equals("INPUT") && type != null
      && (type.equals("submit") || type.equals("reset") || type.equals("button") || type.equals("image"));
 }

 public String[] getOptionValues()
 {
  String[] array = new String[optionValues.size()];
  optionValues.copyInto(array);
  return array;
 }

 public String[] getOptionDisplayTexts()
 {
  String[] array = new String[optionDisplayTexts.size()];
  optionDisplayTexts.copyInto(array);
  return array;
 }

 /** the value of the option at this index, or null */
 public String getOptionValue(int optionIndex)
 {
  if (optionIndex < 0 || optionIndex >= optionValues.size())
   return null;
  return (String) optionValues.elementAt(optionIndex);
 }
}
