/*
 * Lays out a pie chart image, a circle of diameter D inside left, right, top and bottom borders,
 * with a centred title and info line, and forwards pie operations to a ServerImagePieChart.
 * initPieChart has to be called before any addPieChartValue, recolor, strip, draw or getter
 * method, since those all use the pieChart field. Two helpers also gather cached load test
 * results, or their keys, named by request parameters whose names start with "key_".
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.appserver.ServerImagePieChart;
import syteto.appserver.ServerImagePieChartItem;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.PerformanceData;

import java.util.Vector;

public class GenericPieChartDiagram {
  /**
   * Created by initPieChart on the image passed there; all add, strip, draw and query calls go to
   * this object.
   */
  private ServerImagePieChart pieChart=null;
  public static final int defaultD = 240;
  public static final int defaultLB = 30;
  public static final int defaultRB = 225;
  public static final int defaultTB = 44;
  public static final int defaultBB = 46;
  private int D = defaultD;
  private int LB = defaultLB;
  private int RB = defaultRB;
  private int TB = defaultTB;
  private int BB = defaultBB;

  /**
   * With the defaults the image is 30+240+225 = 495 wide and 44+240+46 = 330 high; the wide right
   * border leaves room beside the circle.
   */
  public static int getDefaultWidth() {
      return defaultLB+defaultD+defaultRB;
  }

  public static int getDefaultHeight() {
      return defaultTB+defaultD+defaultBB;
  }

  public static int getDefaultD() {
      return defaultD;
  }

  public static int getDefaultLB() {
      return defaultLB;
  }

  public static int getDefaultRB() {
      return defaultRB;
  }

  public static int getDefaultTB() {
      return defaultTB;
  }

  public static int getDefaultBB() {
      return defaultBB;
  }

  /**
   * Only positive values replace a dimension; D sets both width and height of the circle.
   */
  public void resize(HttpRequest request) {
    if (request.getParameterAsInt("D")>0) D=request.getParameterAsInt("D");
    if (request.getParameterAsInt("LB")>0) LB=request.getParameterAsInt("LB");
    if (request.getParameterAsInt("RB")>0) RB=request.getParameterAsInt("RB");
    if (request.getParameterAsInt("TB")>0) TB=request.getParameterAsInt("TB");
    if (request.getParameterAsInt("BB")>0) BB=request.getParameterAsInt("BB");
  }


  public int getWidth(){
    return LB + D + RB;
  }

  public int getHeight(){
    return TB + D + BB;
  }

    public int getD() {
        return D;
    }

    public int getLB() {
        return LB;
    }

    public int getRB() {
        return RB;
    }

    public int getTB() {
        return TB;
    }

    public int getBB() {
        return BB;
    }

    /**
     * Each parameter named key_... holds a cache key; keys with no cached item are skipped, so the
     * array can be shorter than the number of such parameters, or empty. Order follows
     * getParameterNames.
     */
    public PerformanceData[] getPerformanceDataFromCache(HttpRequest request){
    Vector pdList = new Vector();
    String[] names = request.getParameterNames();
    for (int i=0;i<names.length ;i++ ){
      if (names[i].startsWith("key_")){
        String key = request.getParameter(names[i]);
        AnalyseLoadtestResultCacheItem item = AnalyseLoadtestResultCache.getItem(key);
        if (item!=null){
          pdList.addElement(item.getPerformanceData());
        }
      }
    }

    // vector to array
    PerformanceData[] pds = new PerformanceData[pdList.size()];
    for (int i=0;i<pdList.size() ;i++ ) pds[i]=(PerformanceData)pdList.elementAt(i);
    return pds;
  }

  /**
   * Applies the same key_ filter as getPerformanceDataFromCache but returns the keys, so for the
   * same request and cache contents both arrays line up index by index.
   */
  public String[] getPerformanceDataKeysFromCache(HttpRequest request){
    Vector keys = new Vector();
    String[] names = request.getParameterNames();
    for (int i=0;i<names.length ;i++ ){
      if (names[i].startsWith("key_")){
        String key = request.getParameter(names[i]);
        if (AnalyseLoadtestResultCache.getItem(key)!=null){
          keys.addElement(key);
        }
      }
    }

    // vector to array
    String[] keyArray = new String[keys.size()];
    for (int i=0;i<keys.size() ;i++ ) keyArray[i]=(String)keys.elementAt(i);
    return keyArray;
  }

  public void drawTitle(ServerImage img,String title) {
    int txtWidth = img.get8x8TextWidth(title);
    int x = getWidth()/2 - txtWidth/2;
    img.setDefaultColor(ServerImageColor.black());
    img.draw8x8Text(title,x,14);

    if (ProxySnifferSettings.key.isOnlyDemo()) {
        txtWidth = img.get8x8TextWidth("Proxy Sniffer Free Edition");
        x = getWidth() / 2 - txtWidth / 2;
        img.setDefaultColor(ServerImageColor.red());
        // Unlike the percentile chart, the demo label goes just below the title rather than across
        // the middle.
        img.draw8x8Text("Proxy Sniffer Free Edition", x,30);
    }
  }

  public void drawInfo(ServerImage img,String info){
    int txtWidth = img.get6x8TextWidth(info);
    int x = getWidth()/2 - txtWidth/2;
    img.setDefaultColor(ServerImageColor.black());
    img.draw6x8Text(info, x, getHeight()-20);
  }

  public void initPieChart(ServerImage img,ServerImageColor fillColor){
    // The circle is centred in the square between the borders, e.g. defaults give a centre of
    // (150, 164).
    pieChart = new ServerImagePieChart(img, LB + D / 2, TB + D / 2, D, fillColor);
  }

  public ServerImagePieChartItem addPieChartValue( double value ){
    return pieChart.addItem(value);
  }
  public ServerImagePieChartItem addPieChartValue( double value , ServerImageColor color ){
    return pieChart.addItem(value,color);
  }
  public ServerImagePieChartItem addPieChartValue( double value , String name ){
    return pieChart.addItem(value,name);
  }
  public ServerImagePieChartItem addPieChartValue( double value , ServerImageColor color, String name ){
    return pieChart.addItem(value,color,name);
  }
  public ServerImagePieChartItem addPieChartValue( double value , String name, Object userObject ){
    return pieChart.addItem(value,name,userObject);
  }
  public ServerImagePieChartItem addPieChartValue( double value , ServerImageColor color, String name, Object userObject ){
    return pieChart.addItem(value,color,name,userObject);
  }
  public double getMaxPieChartValue(){
    return pieChart.getMaxValue();
  }
  public double getMaxPieChartPercent(){
    return pieChart.getMaxPercent();
  }
  public void recolorSortWithFixedList(){
    pieChart.recolorSortWithFixedList();
  }
  public void stripPieChartDownToTop( int itemCount ){
    pieChart.stripDownToTop( itemCount );
  }
  public void stripPieChartDownToTop( int itemCount, ServerImageColor oscillationColor ){
    pieChart.stripDownToTop( itemCount ,oscillationColor );
  }
  public void stripPieChartDownToTop( int itemCount, ServerImageColor oscillationColor, String oscillationName ){
    pieChart.stripDownToTop( itemCount ,oscillationColor, oscillationName );
  }
  public void stripPieChartDownToTop( int itemCount, ServerImageColor oscillationColor, String oscillationName, Object userObject ){
    pieChart.stripDownToTop( itemCount ,oscillationColor, oscillationName, userObject );
  }
  /**
   * Draws with the legend turned on.
   */
  public void drawPieChart(){
    pieChart.drawPieChart(true);
  }
  public void drawPieChart( boolean legendActive ){
    pieChart.drawPieChart(legendActive);
  }
  public ServerImagePieChartItem[] getPieChartPieces(){
    return pieChart.getItemList();
  }
}
