package syteto.proxysniffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Command-line style options read from the first line of prxsniff.dat. Keys keep their leading
 * "-". A flag without a value maps to "".
 */
public class ProxySnifferOptions extends HashMap
{
  private static final String OPTIONS_FILE = "prxsniff.dat";

  private static final String fileSeparator = "" + File.separatorChar;

  public ProxySnifferOptions()
  {
    super();

    File prxsniffOptionsFile = findPrxsniffOptions();
    // With no options file the map stays empty and no error is raised.
    if (prxsniffOptionsFile == null)
      return;

    String strLine = null;

    try {
      BufferedReader in = new BufferedReader(new FileReader(prxsniffOptionsFile));
      strLine = in.readLine();
      in.close();
    }   catch (Exception e) {
      e.printStackTrace();
      // A read failure ends the process with status -2.
      System.exit(-2);
    }

    if (strLine == null)
      return;

    StringTokenizer st = new StringTokenizer(strLine, " ");
    String pending = null;

    while (pending != null || st.hasMoreTokens())
    {
      String nextParam = (pending != null) ? pending : st.nextToken().trim();
      pending = null;
      // A token counts as a key only if it starts with "-". Any loose value is dropped. For
      // example, "-a 1 -b -c" gives {-a=1, -b="", -c=""}.
      if (nextParam.startsWith("-") && (st.hasMoreTokens()))
      {
        String value = st.nextToken().trim();
        if (!value.startsWith("-"))
          put(nextParam, value);
        else
        {
          // The next token is itself a flag, so the first is stored without a value and the
          // second is handled on the next pass of the loop.
          put(nextParam,"");
          pending = value;
        }
      }
      else if (nextParam.startsWith("-"))
        put(nextParam, "");
    }
  }


  private static File findPrxsniffOptions()
  {
    // The copy on the classpath takes precedence over one in the working directory.
    URL fURL =  ClassLoader.getSystemClassLoader().getResource(OPTIONS_FILE);

    if (fURL != null)
    {
      String path = fURL.getFile();
      // A resource URL escapes characters such as spaces, so the path is decoded before it is used
      // as a file name.
      if ((path.indexOf("+") >= 0) || (path.indexOf("%") >= 0))
        path = URLDecoder.decode(path);

      return new File(path);
    }

    try {
      File efile = new File("." + fileSeparator + OPTIONS_FILE);
      if (!efile.exists())
        return null;
      return efile.getCanonicalFile();
    }catch (IOException e)
    {
      return null;
    }
  }

  public boolean hasParameter(String key)
  {
    return (get(key) != null);
  }



  public String getParameter(String key)
  {
    Object o = get(key);

    if ( o == null)
      return null;

    // Returns a copy of the value. A value that is not a String would cause a ClassCastException
    // here.
    return new String((String)o);
  }


}
