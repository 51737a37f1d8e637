/*
 * Holds one colour as public red, green, blue and alpha ints. Every named static factory returns a
 * new instance, so a caller can change the fields without affecting other users of the same
 * colour. getAwtColor turns it into a java.awt.Color that includes the alpha.
 */
package syteto.appserver;

import java.awt.Color;

/**
 * An RGB colour of a ServerImage. t is the alpha byte of the packed pixel: 255 (opaque) for
 * every colour except transp(), which has 0 and is written as the transparent colour of the GIF.
 */
public class ServerImageColor
{

  /**
   * The fields are public and mutable, and the constructor does not check ranges. Values outside
   * 0..255 only fail in getAwtColor, where the Color constructor throws IllegalArgumentException.
   */
  public int r,g,b,t;

  public ServerImageColor(int r,int g,int b)
  {
    this.r = r;
    this.g = g;
    this.b = b;
    this.t = 255;
  }

  public Color getAwtColor()
  {
    // Passing t as alpha makes transp() give a fully transparent Color and every other factory an
    // opaque one.
    return new Color(r,g,b,t);
  }

  public static ServerImageColor transp()
  {
    ServerImageColor color = new ServerImageColor(0,0,0);
    // Set after construction because the constructor always sets 255.
    color.t = 0;
    return color;
  }

  public static ServerImageColor black()
  {
    // black() and transp() have the same RGB 0,0,0 and differ only in t.
    return new ServerImageColor(0,0,0);
  }

  public static ServerImageColor white()
  {
    return new ServerImageColor(255,255,255);
  }

  public static ServerImageColor red()
  {
    return new ServerImageColor(255,0,0);
  }

  public static ServerImageColor green()
  {
    return new ServerImageColor(0,176,0);
  }

  public static ServerImageColor blue()
  {
    return new ServerImageColor(0,0,255);
  }

  public static ServerImageColor yellow()
  {
    return new ServerImageColor(255,255,0);
  }

  public static ServerImageColor cyan()
  {
    return new ServerImageColor(0,255,255);
  }

  public static ServerImageColor magenta()
  {
    return new ServerImageColor(255,0,255);
  }

  public static ServerImageColor orange()
  {
    return new ServerImageColor(255,128,0);
  }

  public static ServerImageColor orangeyellow()
  {
    return new ServerImageColor(255,192,0);
  }

  public static ServerImageColor darkyellow()
  {
    return new ServerImageColor(192,160,0);
  }

  public static ServerImageColor brown()
  {
    return new ServerImageColor(153,102,51);
  }

  public static ServerImageColor violett()
  {
    return new ServerImageColor(153,51,204);
  }

  public static ServerImageColor seagreen()
  {
    return new ServerImageColor(46,139,87);
  }

  public static ServerImageColor skyblue()
  {
    return new ServerImageColor(135,206,235);
  }

  public static ServerImageColor forestgreen()
  {
    return new ServerImageColor(34,139,34);
  }

  public static ServerImageColor darkBlue()
  {
    return new ServerImageColor(0,0,139);
  }

  /**
   * Returns the same RGB as darkBlue(); both names give equal colours.
   */
  public static ServerImageColor darkblue()
  {
    return new ServerImageColor(0,0,139);
  }

  public static ServerImageColor ultraLightMangenta()
  {
    return new ServerImageColor(255,221,255);
  }

  public static ServerImageColor prxLightgrey()
  {
    return new ServerImageColor(230,230,230);
  }

  public static ServerImageColor prxDarkgrey()
  {
    return new ServerImageColor(128,128,128);
  }

  public static ServerImageColor prxFailure()
  {
    return new ServerImageColor(204,0,0);
  }

  public static ServerImageColor prxBlueBg()
  {
    return new ServerImageColor(204,221,255);
  }

  public static ServerImageColor prxLightBlueImageBg()
  {
    return new ServerImageColor(225,235,250);
  }
}
