/*
 * Holds the data of one pie slice. Only the colour can be changed after construction, which the
 * chart relies on when it recolours sorted slices; other named values go into an attribute table.
 */
package syteto.appserver;

import java.util.Hashtable;

/**
 * One slice of a ServerImagePieChart: its value, colour, description, the caller's foreign key
 * and further named attributes.
 */
public class ServerImagePieChartItem
{

  private double value;
  private ServerImageColor color;
  private String textDescription;
  private Object foreignKey;
  private Hashtable attributes = new Hashtable();

  public ServerImagePieChartItem(double value,ServerImageColor color,String textDescription,Object foreignKey)
  {
    this.value = value;
    this.color = color;
    this.textDescription = textDescription;
    this.foreignKey = foreignKey;
  }

  public double getValue()
  {
    return value;
  }

  public ServerImageColor getColor()
  {
    return color;
  }

  public void setColor(ServerImageColor color)
  {
    this.color = color;
  }

  public String getTextDescription()
  {
    return textDescription;
  }

  public Object getForeignKey()
  {
    return foreignKey;
  }

  public void put(String name,Object attribute)
  {
    // Hashtable.put throws NullPointerException on a null name or attribute, and a repeated name
    // replaces the earlier value.
    attributes.put(name,attribute);
  }
}
