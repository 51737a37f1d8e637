/*
 * Draws a percentile chart on a ServerImage: a plot area of W by H pixels framed by left, right,
 * top and bottom borders, with a title, subtitle, info line, a 0 to 100 percent X axis, a rounded
 * Y value scale and value markers at the right edge. Sizes start from the class defaults and can
 * be overridden per request through resize. drawYValueScale has to run before transformY or
 * drawYinfoValue, because it stores the rounded scale maximum that transformY divides by.
 * transformX and transformY map percent and value into pixel coordinates inside the borders.
 */
package syteto.webadmininterface;

import syteto.appserver.ServerImage;
import syteto.appserver.ServerImageColor;
import syteto.femtowebserver.httpd.HttpRequest;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.Lib;

public class GenericPercentileDiagram {
  public static final int defaultW  = 600;
  public static final int defaultH  = 240;
  public static final int defaultLB = 60;
  public static final int defaultRB = 67;
  public static final int defaultTB = 70;
  public static final int defaultBB = 62;
  /**
   * Plot area size and border widths in pixels; getWidth and getHeight add the borders, so the
   * default image is 60+600+67 = 727 wide and 70+240+62 = 372 high.
   */
  private int W                     = defaultW;
  private int H                     = defaultH;
  private int LB                    = defaultLB;
  private int RB                    = defaultRB;
  private int TB                    = defaultTB;
  private int BB                    = defaultBB;
  /**
   * Value that maps to the top of the plot area; it holds -1 until drawYValueScale stores its
   * rounded scale.
   */
  private double yScaleMaxValue = -1;

  public static int getDefaultWidth() {
      return defaultLB+defaultW+defaultRB;
  }

  public static int getDefaultHeight() {
      return defaultTB+defaultH+defaultBB;
  }

  public static int getDefaultW() {
      return defaultW;
  }

  public static int getDefaultH() {
      return defaultH;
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
   * Only a parameter whose int value is positive replaces a dimension; any other value keeps the
   * current size, so each dimension can be set on its own.
   */
  public void resize(HttpRequest request) {
    if (request.getParameterAsInt("W")>0) W=request.getParameterAsInt("W");
    if (request.getParameterAsInt("H")>0) H=request.getParameterAsInt("H");
    if (request.getParameterAsInt("LB")>0) LB=request.getParameterAsInt("LB");
    if (request.getParameterAsInt("RB")>0) RB=request.getParameterAsInt("RB");
    if (request.getParameterAsInt("TB")>0) TB=request.getParameterAsInt("TB");
    if (request.getParameterAsInt("BB")>0) BB=request.getParameterAsInt("BB");
  }

  public int getWidth(){
    return LB+W+RB;
  }

  public int getHeight(){
    return TB+H+BB;
  }

    public int getW() {
        return W;
    }

    public int getH() {
        return H;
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

    public void drawTitle(ServerImage img,String title) {
      int txtWidth = img.get8x8TextWidth(title);
      int x = getWidth()/2 - txtWidth/2;
      img.setDefaultColor(ServerImageColor.black());
      img.draw8x8Text(title,x,14);

      // The demo label is centred both ways over the whole image, so it lies across the plot.
      if (ProxySnifferSettings.key.isOnlyDemo()) {
          txtWidth = img.get8x8TextWidth("Proxy Sniffer Free Edition");
          x = getWidth() / 2 - txtWidth / 2;
          img.setDefaultColor(ServerImageColor.red());
          img.draw8x8Text("Proxy Sniffer Free Edition", x,getHeight()/2);
      }
    }

  public void drawSubTitle(ServerImage img,String title) {
    String s=new String(title);
    int txtWidth=img.get6x8TextWidth( s );
    boolean cut=false;
    // Drops one trailing character at a time until the text fits the image width minus 40 pixels;
    // the "..." is added afterwards and the width is measured again for centring.
    while (txtWidth>getWidth()-40){
      s=s.substring(0,s.length()-1);
      txtWidth=img.get6x8TextWidth( s );
      cut=true;
    }
    if (cut) s=s+"...";

    int txtWidth2 = img.get6x8TextWidth(s);
    int x2 = getWidth()/2 - txtWidth2/2;
    img.setDefaultColor(ServerImageColor.blue());
    img.draw6x8Text(s,x2,26);
  }


  public void drawInfo(ServerImage img,String info){
    int txtWidth = img.get6x8TextWidth(info);
    int x = getWidth()/2 - txtWidth/2;
    img.setDefaultColor(ServerImageColor.black());
    img.draw6x8Text(info,x,getHeight()-20);
  }

  /**
   * Percent 0 to 100 spans the plot width, e.g. W=600, LB=60, percent 25: round(600*25/100) + 60 =
   * 210.
   */
  public int transformX(float percent){
    return Math.round(W*percent/100) + LB;
  }

  /**
   * Pixel rows grow downwards, so the value is subtracted from the bottom edge; with H=240, TB=70
   * and a scale maximum of 50, value 10 gives round(48) = 48 and returns 262, value 0 gives 310
   * and value 50 gives 70.
   */
  public int transformY(float value){
    int y = Math.round(H*value/(float)yScaleMaxValue);
    return TB+H-y;
  }

  public void drawXPercentScale(ServerImage img) {
      img.setDefaultColor(ServerImageColor.black());
      img.drawLine(LB, TB + H, LB + W - 1, TB + H);
      // Eleven labels from 0% to 100% at tenths of W; dotted vertical grid lines, one point every
      // 5 pixels, are drawn for i of 1 and above, and only the 100% line starts at TB itself.
      for (int i = 0; i <= 10; i++) {
          if (i >= 1) {
              int y0 = TB + 5;
              if (i == 10) y0 = TB;
              for (int y = y0; y < TB + H; y += 5) {
                  img.drawPoint(LB + i * W / 10 - 1, y);
              }
          }

          String s = "" + (i * 10) + "%";
          // Subtracting 6 pixels per character ends each label about 10 pixels right of its tick.
          img.draw5x7Text(s, LB + i * W / 10 + 10 - (s.length() * 6), TB + H + 10);
      }
      img.drawLine(LB + W, TB + H, LB + W + 11, TB + H);
      img.drawXarrow(LB + W + 12, TB + H - 3);
      img.draw5x7Text("%", LB + W + 27, TB + H - 2);
  }

  /**
   * Rounds the requested maximum up to a 1-2-5 step, draws the axis, dotted horizontal grid lines
   * and eleven aligned labels, and returns the scale after storing it for transformY.
   */
  public double drawYValueScale(ServerImage img,String s,double maxScaleValue){

    // set scale
    double scale = rasterMaxScale_1_2_5_10(maxScaleValue);

    // y scale
    img.setDefaultColor(ServerImageColor.black());
    img.drawLine(LB-1 , TB , LB-1 , TB + H);
    for (int i=0;i<=10 ;i++){
      // Grid lines are drawn for tenths 0 to 9 only; the tenth at the bottom coincides with the X
      // axis.
      if (i < 10) for (int x=LB;x<LB+W ;x+=3) img.drawPoint(x+2 , TB+i*H/10) ;

    }
    String[] scaleValues = new String[11];
    int maxDot = 0;
    for (int i=0;i<=10 ;i++){
      // Labels are rounded to three decimals, e.g. scale 5 gives 0.0, 0.5, ..., 5.0.
      double scaleValue=Math.rint((scale/10.0*i)*1000.0)/1000.0;
      scaleValues[i] = ""+scaleValue;
      if (scaleValues[i].indexOf('.')>maxDot) maxDot = scaleValues[i].indexOf('.');
    }

    // Left-pads with spaces until every decimal point sits at the largest index found, so the
    // points line up in a column.
    for (int i=0;i<=10 ;i++){
      while (scaleValues[i].indexOf('.')<maxDot) scaleValues[i]=' '+scaleValues[i];
    }

    boolean all0=true;
    for (int i=0;i<=10 ;i++){
      if (!scaleValues[i].endsWith(".0")) { all0=false;break;}
    }
    // When every label ends in ".0" the suffix is removed, e.g. scale 50 gives 0, 5, ..., 50.
    if (all0){
      for (int i=0;i<=10 ;i++){
        scaleValues[i]=scaleValues[i].substring( 0 , scaleValues[i].length()-2 );
      }
    }

    int maxLength=0;
    for (int i=0;i<=10 ;i++){
      int pxWidth=img.get5x7TextWidth( scaleValues[i] );
      if (pxWidth>maxLength) maxLength=pxWidth;
    }
    // Labels start 8 pixels left of the widest label; index 10 is drawn first because row 0 is the
    // top.
    int leftPx=LB-maxLength-8;
    for (int i=0;i<=10 ;i++){
      img.draw5x7Text( scaleValues[10-i], leftPx , TB + i * H / 10 -4);
    }
    img.drawLine(LB-1 , TB-1 , LB-1 , TB-7);
    img.drawYarrow( LB-4 , TB-14);

    img.draw5x7Text(s, leftPx, TB-28);
    yScaleMaxValue=scale;
    return scale;
  }

  /**
   * Rounds a positive value up to 1, 2, 5 or 10 times a power of ten; zero and negatives come back
   * unchanged. Example: 37 becomes 3.7 with exponent 1, is raised to 5, and returns 50; 0.023
   * becomes 2.3 with exponent -2 and returns 0.05; exact steps such as 20 stay as they are.
   */
  private static double rasterMaxScale_1_2_5_10(double maxScaleValue){
    if (maxScaleValue == 0) return maxScaleValue;
    if (maxScaleValue < 0) return maxScaleValue;

    double scale=maxScaleValue;

    int scalePotenz = 0;
    while (scale>10){
      scale=scale/10.0;
      scalePotenz++;
    }
    while (scale<1){
      scale=scale*10;
      scalePotenz--;
    }

    if (scale<1) scale=1;
    if (scale>1 && scale<2) scale=2;
    if (scale>2 && scale<5) scale=5;
    if (scale>5 && scale<10) scale=10;

    if (scalePotenz>0){
      for (int i=0;i<scalePotenz ;i++) scale=scale*10;
    }
    if (scalePotenz<0){
      for (int i=scalePotenz;i<0 ;i++) scale=scale/10.0;
    }
    return scale;
  }

    public void drawYinfoValue(ServerImage img,float value,int afterComma){
      drawYinfoValue( img,value,afterComma,null );
    }

    public void drawYinfoValue(ServerImage img,float value,int afterComma,String name){
      drawYinfoValue( img,ServerImageColor.black(),value,afterComma,name );
    }

  /**
   * Marks a value with a short tick past the right edge of the plot and writes it with afterComma
   * decimals, followed by the optional name; the caller's default colour is restored afterwards.
   */
  public void drawYinfoValue(ServerImage img,ServerImageColor color,float value,int afterComma,String name){
    int y0 = transformY(value);
    int xright=LB+W;

    ServerImageColor backupColor=img.getDefaultColor();
    img.setDefaultColor(color);

    img.drawLine( xright,y0,xright+4,y0 );
    String s=Lib.formatFloat(value,afterComma);


    int maxlen=img.get5x7TextWidth(s);
    img.draw5x7Text(s, xright + 12, y0-3);

    if (name!=null){
      img.draw5x7Text(name, xright + 12 + maxlen + 3, y0 -3);
    }

    img.setDefaultColor(backupColor);
  }

    public void drawYinfoValue(ServerImage img,long value){
      drawYinfoValue( img,value,null );
    }

    public void drawYinfoValue(ServerImage img,long value,String name){
      drawYinfoValue( img,ServerImageColor.black(),value,name );
    }

  /**
   * Same layout as the float version, but the value is written as a plain decimal integer.
   */
  public void drawYinfoValue(ServerImage img,ServerImageColor color,long value,String name){
    int y0 = transformY(value);
    int xright=LB+W;

    ServerImageColor backupColor=img.getDefaultColor();
    img.setDefaultColor(color);

    img.drawLine( xright,y0,xright+4,y0 );
    String s=""+value;

    int maxlen=img.get5x7TextWidth(s);
    img.draw5x7Text(s, xright + 12, y0 - 3);
    if (name!=null){
      img.draw5x7Text(name, xright + 12 + maxlen + 3, y0 - 3);
    }
    img.draw5x7Text(s, xright + 12, y0 - 3);

    img.setDefaultColor(backupColor);
  }

}
