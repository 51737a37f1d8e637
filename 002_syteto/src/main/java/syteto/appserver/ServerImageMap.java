/*
 * Collects AREA tags as strings in the order they are added. getMap wraps them in a MAP element
 * under the caller's name, and hasMap tells whether any area exists.
 */
package syteto.appserver;

import java.util.Vector;

import syteto.utils.Lib;

/**
 * The clickable areas of a ServerImage, written as an HTML client-side image map.
 */
public class ServerImageMap
{

  private Vector mapEntries = new Vector();

  public ServerImageMap()
  {
  }

  public void addRectMapEntry(int x1,int y1,int x2,int y2,String href,String alt,String target)
  {
    // The coordinates are written as x1,y1,x2,y2, for example "10,20,30,40".
    addMapEntry("RECT",x1 + "," + y1 + "," + x2 + "," + y2,href,alt,target);
  }

  public void addPolyMapEntry(int xPoints[],int yPoints[],String href,String alt,String target)
  {
    StringBuffer coords = new StringBuffer();
    // The loop runs over xPoints, so yPoints must be at least as long. Points are flattened:
    // (1,2),(3,4) gives "1,2,3,4".
    for (int cnt=0;cnt<xPoints.length;cnt++)
    {
      if (cnt > 0)
        coords.append(',');
      coords.append(xPoints[cnt]).append(',').append(yPoints[cnt]);
    }
    addMapEntry("POLY",coords.toString(),href,alt,target);
  }

  private void addMapEntry(String shape,String coords,String href,String alt,String target)
  {
    StringBuffer area = new StringBuffer();
    area.append("<AREA SHAPE=\"").append(shape).append("\" COORDS=\"").append(coords).append('"');
    // Each optional attribute is left out when null and escaped otherwise.
    if (href != null)
      area.append(" HREF=\"").append(Lib.escapeXmlString(href)).append('"');
    if (alt != null)
      area.append(" ALT=\"").append(Lib.escapeXmlString(alt)).append('"');
    if (target != null)
      area.append(" TARGET=\"").append(Lib.escapeXmlString(target)).append('"');
    area.append('>');
    mapEntries.addElement(area.toString());
  }

  public boolean hasMap()
  {
    return mapEntries.size() > 0;
  }

  public String getMap(String prefixName)
  {
    StringBuffer map = new StringBuffer();
    // The map name is escaped too, and each line ends with "\n".
    map.append("<MAP NAME=\"").append(Lib.escapeXmlString(prefixName)).append("\">\n");
    for (int cnt=0;cnt<mapEntries.size();cnt++)
      map.append((String)mapEntries.elementAt(cnt)).append('\n');
    map.append("</MAP>\n");
    return map.toString();
  }
}
