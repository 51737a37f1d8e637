/*
 * Classifies files for a directory browser, mostly by lowercase filename suffix, and inspects
 * content where the suffix alone is not enough. getMimeType scans the MIME_TYPE table for the
 * first matching suffix. Class checks define the bytes in a new PopupDirectoryNavigatorClassLoader
 * and test them against syteto.utils.HttpLoadTest; that class is looked up once into the shared
 * static field loadTestClass, and if it is missing the JVM exits. XML checks look for a root tag
 * within the first three non-blank lines. The partial readers return a ProxyDataDump or
 * PerformanceData, or null on any failure.
 */
package syteto.webadmininterface;

import syteto.proxysniffer.ProxyDataDump;
import syteto.prxutils.GenericPluginClassLoader;
import syteto.utils.PerformanceData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * class for file endings mime type determination.
 * 
 */

public class PopupDirectoryNavigatorMime {

  /**
   * Stays null until isLoadTestClass or isLoadTestProgram first resolves it; both methods then
   * reuse the same Class object.
   */
  private static Class loadTestClass=null;

  /**
   * mime type determination: [x][0] mime type, [x][1] file extension
   */
  public final static String[][] MIME_TYPE = {
      {
          "text/plain",
          ".xml"
      },
      {
          "text/plain",
          ".java"
      },
      {
          "text/plain",
          ".bat"
      },
      {
          "text/plain",
          ".log"
      },
      {
          "text/plain",
          ".sh"
      },
      {
          "text/plain",
          ".ksh"
      },
      {
          "text/plain",
          ".csh"
      },
      {
          "text/plain",
          ".in"
      },
      {
          "text/plain",
          ".out"
      },
      {
          "text/plain",
          ".err"
      },
      {
          "text/plain",
          ".status"
      },
      {
          "text/plain",
          ".dat"
      },
      {
          "text/plain",
          ".conf"
      },
      {
          "text/plain",
          ".properties"
      },
      {
          "x-world/x-3dmf",
          ".3dm"
      },
      {
          "x-world/x-3dmf",
          ".3dmf"
      },
      {
          "application/postscript",
          ".ai"
      },
      {
          "audio/x-aiff",
          ".aif"
      },
      {
          "audio/x-aiff",
          ".aifc"
      },
      {
          "audio/x-aiff",
          ".aiff"
      },
      {
          "application/astound",
          ".asd"
      },
      {
          "application/astound",
          ".asn"
      },
      {
          "audio/basic",
          ".au"
      },
      {
          "video/x-msvideo",
          ".avi"
      },
      {
          "application/x-bcpio",
          ".bcpio"
      },
      {
          "application/x-macbinary",
          ".bin"
      },
      {
          "application/x-shockwave-flash",
          ".cab"
      },
      {
          "application/x-netcdf",
          ".cdf"
      },
      {
          "application/mshelp",
          ".chm"
      },
      {
          "audio/x-dspeeh",
          ".cht"
      },
      {
          "image/cis-cod",
          ".cod"
      },
      {
          "application/x-cpio",
          ".cpio"
      },
      {
          "application/x-director",
          ".dcr"
      },
      {
          "application/x-director",
          ".dir"
      },
      {
          "application/msword",
          ".doc"
      },
      {
          "application/msword",
          ".dot"
      },
      {
          "audio/x-dspeeh",
          ".dus"
      },
      {
          "application/x-dvi",
          ".dvi"
      },
      {
          "drawing/x-dwf",
          ".dwf"
      },
      {
          "application/acad",
          ".dwg"
      },
      {
          "application/dxf",
          ".dxf"
      },
      {
          "application/x-director",
          ".dxr"
      },
      {
          "application/postscript",
          ".eps"
      },
      {
          "audio/echospeech",
          ".es"
      },
      {
          "text/x-setext",
          ".etx"
      },
      {
          "application/x-envoy",
          ".evy"
      },
      {
          "image/x-freehand",
          ".fh4"
      },
      {
          "image/x-freehand",
          ".fh5"
      },
      {
          "image/x-freehand",
          ".fhc"
      },
      {
          "image/fif",
          ".fif"
      },
      {
          "image/gif",
          ".gif"
      },
      {
          "application/x-gtar",
          ".gtar"
      },
      {
          "application/gzip",
          ".gz"
      },
      {
          "application/x-hdf",
          ".hdf"
      },
      {
          "application/mshelp",
          ".hlp"
      },
      {
          "application/mac-binhex40",
          ".hqx"
      },
      {
          "text/html",
          ".htm"
      },
      {
          "text/html",
          ".html"
      },
      {
          "image/ief",
          ".ief"
      },
      {
          "image/jpeg",
          ".jpe"
      },
      {
          "image/jpeg",
          ".jpeg"
      },
      {
          "image/jpeg",
          ".jpg"
      },
      {
          "text/javascript",
          ".js"
      },
      {
          "application/x-latex",
          ".latex"
      },
      {
          "application/mbedlet",
          ".mbd"
      },
      {
          "image/vasa",
          ".mcf"
      },
      {
          "audio/x-midi",
          ".mid"
      },
      {
          "audio/x-midi",
          ".midi"
      },
      {
          "application/mif",
          ".mif"
      },
      {
          "video/quicktime",
          ".mov"
      },
      {
          "video/x-sgi-movie",
          ".movie"
      },
      {
          "audio/x-mpeg",
          ".mp2"
      },
      {
          "video/mpeg",
          ".mpe"
      },
      {
          "video/mpeg",
          ".mpeg"
      },
      {
          "video/mpeg",
          ".mpg"
      },
      {
          "application/x-netcdf",
          ".nc"
      },
      {
          "application/x-nschat",
          ".nsc"
      },
      {
          "application/oda",
          ".oda"
      },
      {
          "image/x-portable-bitmap",
          ".pbm"
      },
      {
          "application/pdf",
          ".pdf"
      },
      {
          "image/x-portable-graymap",
          ".pgm"
      },
      {
          "application/x-httpd-php",
          ".php"
      },
      {
          "application/x-httpd-php",
          ".phtml"
      },
      {
          "image/x-portable-anymap",
          ".pnm"
      },
      {
          "application/mspowerpoint",
          ".pot"
      },
      {
          "image/x-portable-pixmap",
          ".ppm"
      },
      {
          "application/mspowerpoint",
          ".pps"
      },
      {
          "application/mspowerpoint",
          ".ppt"
      },
      {
          "application/mspowerpoint",
          ".ppz"
      },
      {
          "application/postscript",
          ".ps"
      },
      {
          "application/listenup",
          ".ptlk"
      },
      {
          "x-world/x-3dmf",
          ".qd3"
      },
      {
          "x-world/x-3dmf",
          ".qd3d"
      },
      {
          "video/quicktime",
          ".qt"
      },
      {
          "audio/x-pn-realaudio",
          ".ra"
      },
      {
          "audio/x-pn-realaudio",
          ".ram"
      },
      {
          "image/cmu-raster",
          ".ras"
      },
      {
          "image/x-rgb",
          ".rgb"
      },
      {
          "audio/x-pn-realaudio-plugin",
          ".rpm"
      },
      {
          "application/rtc",
          ".rtc"
      },
      {
          "text/rtf",
          ".rtf"
      },
      {
          "text/richtext",
          ".rtx"
      },
      {
          "application/x-supercard",
          ".sca"
      },
      {
          "text/x-sgml",
          ".sgm"
      },
      {
          "text/x-sgml",
          ".sgml"
      },
      {
          "application/x-shar",
          ".shar"
      },
      {
          "text/html",
          ".shtml"
      },
      {
          "application/x-stuffit",
          ".sit"
      },
      {
          "application/studiom",
          ".smp"
      },
      {
          "audio/basic",
          ".snd"
      },
      {
          "text/x-speech",
          ".spc"
      },
      {
          "application/futuresplash",
          ".spl"
      },
      {
          "application/x-sprite",
          ".spr"
      },
      {
          "application/x-sprite",
          ".sprite"
      },
      {
          "application/x-wais-source",
          ".src"
      },
      {
          "audio/x-qt-stream",
          ".stream"
      },
      {
          "application/x-sv4cpio",
          ".sv4cpio"
      },
      {
          "application/x-sv4crc",
          ".sv4crc"
      },
      {
          "application/x-shockwave-flash",
          ".swf"
      },
      {
          "text/x-speech",
          ".talk"
      },
      {
          "application/x-tar",
          ".tar"
      },
      {
          "application/toolbook",
          ".tbk"
      },
      {
          "application/x-tcl",
          ".tcl"
      },
      {
          "application/x-tex",
          ".tex"
      },
      {
          "application/x-texinfo",
          ".texi"
      },
      {
          "application/x-texinfo",
          ".texinfo"
      },
      {
          "image/tiff",
          ".tif"
      },
      {
          "image/tiff",
          ".tiff"
      },
      {
          "audio/tsplayer",
          ".tsi"
      },
      {
          "application/dsptype",
          ".tsp"
      },
      {
          "text/tab-separated-values",
          ".tsv"
      },
      {
          "text/plain",
          ".txt"
      },
      {
          "application/x-ustar",
          ".ustar"
      },
      {
          "video/vnd.vivo",
          ".viv"
      },
      {
          "video/vnd.vivo",
          ".vivo"
      },
      {
          "application/vocaltec-media-desc",
          ".vmd"
      },
      {
          "application/vocaltec-media-file",
          ".vmf"
      },
      {
          "audio/voxware",
          ".vox"
      },
      {
          "workbook/formulaone",
          ".vts"
      },
      {
          "workbook/formulaone",
          ".vtts"
      },
      {
          "audio/x-wav",
          ".wav"
      },
      {
          "image/vnd.wap.wbmp",
          ".wbmp"
      },
      {
          "text/vnd.wap.wml",
          ".wml"
      },
      {
          "application/vnd.wap.wmlc",
          ".wmlc"
      },
      {
          "text/vnd.wap.wmlscript",
          ".wmls"
      },
      {
          "application/vnd.wap.wmlscriptc",
          ".wmlsc"
      },
      {
          "x-world/x-vrml",
          ".wrl"
      },
      {
          "image/x-xbitmap",
          ".xbm"
      },
      {
          "application/msexcel",
          ".xla"
      },
      {
          "application/msexcel",
          ".xls"
      },
      {
          "image/x-xpixmap",
          ".xpm"
      },
      {
          "image/x-windowdump",
          ".xwd"
      },
      {
          "application/x-compress",
          ".z"
      }
  };

  /**
   * determines mime type by file extension
   * 
   * @param filename
   *          the filename
   * @return mime type or <code>null</code> if not contained in list
   */
  public static String getMimeType(String filename) {
    // Lowercasing makes the match case-insensitive, since every suffix in the table is lowercase;
    // a null filename throws NullPointerException here.
    filename = filename.toLowerCase();
    // The first suffix that matches in table order wins. Each suffix includes its dot, so "x.eps"
    // does not match ".ps", and "x.bin" does not match ".in". Example: "Report.PDF" becomes
    // "report.pdf" and returns "application/pdf".
    for (int i = 0; i < MIME_TYPE.length; i++)
      if (filename.endsWith(MIME_TYPE[i][1]))
        return MIME_TYPE[i][0];
    // Names with no listed suffix, such as "Makefile" or "data.csv", reach this line, so callers
    // must handle null.
    return null;
  }

  /**
   * determines wether a file can be viewed and edited as text file
   * 
   * @param filename
   *          the filename
   * @return boolean
   */
  public static boolean isEditableTextFile(String filename) {
    // This list is not the same as the text/plain entries of MIME_TYPE. ".log" and ".java" have a
    // text MIME type but are not editable here, while ".bash" and ".csv" are editable but have no
    // MIME entry.
    filename = filename.toLowerCase();
    if (filename.endsWith(".txt"))
      return true;
    if (filename.endsWith(".xml"))
      return true;
    if (filename.endsWith(".bat"))
      return true;
    if (filename.endsWith(".sh"))
      return true;
    if (filename.endsWith(".csh"))
      return true;
    if (filename.endsWith(".ksh"))
      return true;
    if (filename.endsWith(".bash"))
      return true;
    if (filename.endsWith(".csv"))
      return true;
    if (filename.endsWith(".dat"))
      return true;
    if (filename.endsWith(".conf"))
      return true;
    if (filename.endsWith(".properties"))
      return true;
    if (filename.endsWith(".in"))
      return true;
    if (filename.endsWith(".out"))
      return true;
    if (filename.endsWith(".err"))
      return true;
    if (filename.endsWith(".status"))
      return true;
    // Any other suffix, or a name with no suffix, is not treated as editable text.
    return false;
  }

  /**
   * determines wether a file is a ZIP file
   * 
   * @param filename
   *          the filename
   * @return boolean
   */
  public static boolean isZipFile(String filename) {
    // Only ".zip" counts, in any letter case; ".jar" and ".gz" are not treated as ZIP files.
    filename = filename.toLowerCase();
    if (filename.endsWith(".zip"))
      return true;
    return false;
  }

  /**
   * determines wether a file contains java source code
   * 
   * @param filename
   *          the filename
   * @return boolean
   */
  public static boolean isJavaSourceFile(String filename) {
    filename = filename.toLowerCase();
    if (filename.endsWith(".java"))
      return true;
    return false;
  }

  
  /**
   * determines wether a Java byte code file contains a HTTP load test program
   * (class syteto.utils.HttpLoadTest need to be implemented by this program)
   * 
   * @param data
   *          byte array of Java byte code
   * @return boolean
   */
  public static boolean isLoadTestClass(byte[] data)  {
    
    // check for canical super class
    if (loadTestClass == null) {
      // This runs only on the first call. Class.forName uses the loader of this class, so
      // HttpLoadTest must be on the application classpath.
      try {
        loadTestClass = Class.forName("syteto.utils.HttpLoadTest");
      } catch (ClassNotFoundException ex) {

        System.out.println("");
        System.out.println("*** Error: class syteto.utils.HttpLoadTest not in CLASSPATH ***");
        System.out.println("*** --- program aborted --- ***");
        // The process ends here with exit code -1, so ClassNotFoundException never reaches the
        // caller.
        System.exit(-1);
        
      }
    }
    
    Class sniffClass = null;
    Object sniffObject = null;
    // A new loader is created on each call, so each byte array is defined independently of earlier
    // calls.
    PopupDirectoryNavigatorClassLoader cloader = new PopupDirectoryNavigatorClassLoader();
    try {
      // Malformed or unlinkable bytecode raises an Exception or an Error; both are turned into
      // false below instead of being passed to the caller.
      sniffClass = cloader.defineClass(null, data);
    } catch (Exception  ex) {
      return false;
    } catch (Error  ex) {
      return false;
    }

    // This is true for HttpLoadTest itself and for any class that extends or implements it.
    if (loadTestClass.isAssignableFrom(sniffClass))
      return true;
    
    return false;
  }
  
  /**
   * determines wether a file contains a compiled HTTP load test program
   * (class syteto.utils.HttpLoadTest need to be implemented by this program)
   * 
   * @param filename
   *          filename of Java byte code file (file extension: *.class)
   * @return boolean
   */
  public static boolean isLoadTestProgram(String filename) throws IOException {
    
    // check for canical super class
    if (loadTestClass == null) {
      // This is the same lazy lookup as in isLoadTestClass and sets the same static field.
      try {
        loadTestClass = Class.forName("syteto.utils.HttpLoadTest");
      } catch (ClassNotFoundException ex) {

        System.out.println("");
        System.out.println("*** Error: class syteto.utils.HttpLoadTest not in CLASSPATH ***");
        System.out.println("*** --- program aborted --- ***");
        System.exit(-1);
        
      }
    }
    
    // Non-.class names are rejected before the file system is touched; the suffix check ignores
    // letter case.
    if (!filename.toLowerCase().endsWith(".class"))
      return false;
    
    // A missing file returns false, but other read failures below throw IOException to the caller.
    File file = new File(filename);
    if (!file.exists())
      return false;
    
    Class sniffClass = null;
    Object sniffObject = null;

    // read class bytes into byte array
    byte[] classBytes = new byte[(int) file.length()];
    BufferedInputStream classFis = new BufferedInputStream(new FileInputStream(file));
    int classBytesOffset = 0;
    // read may return fewer bytes than requested, so the loop advances the offset until the buffer
    // is full or the stream ends. Example: a 1000-byte file read as 600 then 400 gives offset 1000
    // and the loop breaks.
    int classBytesReadLast = classFis.read(classBytes, classBytesOffset, classBytes.length-classBytesOffset);

    while (classBytesReadLast != -1) {
      classBytesOffset += classBytesReadLast;
      // This break is needed because a read with zero bytes left to fill returns 0 rather than -1,
      // and the loop would never end.
      if (classBytesOffset == classBytes.length)
        break;
      classBytesReadLast = classFis.read(classBytes, classBytesOffset,
          classBytes.length-classBytesOffset);
    }
    classFis.close();
    
    // create Java class from byte array and check for assignablity to HttpLoadTest
    sniffClass = null;
    sniffObject = null;

    PopupDirectoryNavigatorClassLoader cloader = new PopupDirectoryNavigatorClassLoader();
    try {
      // The class is defined and tested the same way as in isLoadTestClass, but from the file's
      // bytes.
      sniffClass = cloader.defineClass(null, classBytes);
    } catch (Exception  ex) {
      return false;
    } catch (Error  ex) {
      return false;
    }

    if (loadTestClass.isAssignableFrom(sniffClass))
      return true;
    
    return false;
  }

  /**
   * checks wether an XML file has the tag
   * "&lt;loadTestTemplate&gt;" as XML encoding header
   * 
   * @param file
   *          File
   * @return boolean
   */
  public static boolean isLoadTestXmlTemplate(File file) throws IOException {
    
    // Unlike the filename helpers, this suffix check is case-sensitive, so "plan.XML" is rejected.
    if (!file.getName().endsWith(".xml"))
      return false; 

    // check for XML tag
    BufferedReader brdr=null;
    try {
      // Only non-blank lines use up this budget. The tag must appear within the first three
      // non-blank lines. Example: "<?xml ...?>", a blank line, then "<loadTestTemplate>" returns
      // true, but the tag on the fourth non-blank line returns false.
      int maxReadLines=3;
      brdr = new BufferedReader(new FileReader(file));
      String s = brdr.readLine();
      
      while (s!=null) {
        // The whole trimmed line must equal the tag. A tag with attributes, or with other content
        // on the same line, does not match.
        if (s.trim().equalsIgnoreCase("<loadTestTemplate>")) {
          brdr.close();
          return true;
        }
        if (s.trim().length() > 0)
          maxReadLines--;
        if (maxReadLines <= 0) {
          brdr.close();
          return false;
        }
        s=brdr.readLine();  
      }
      
    } catch (Exception  ex) {
      try {
        if (brdr!=null)
          brdr.close();
      } catch (Exception  ex1) {}
  
      return false;
    }
    
    // This is reached when the file ends before either the tag or the line budget, for example on
    // an empty file.
    return false;
  }

  /**
   * checks wether an XML file has the tag
   * "&lt;loadTestTemplateSet&gt;" as XML encoding header
   * 
   * @param file
   *          File
   * @return boolean
   */
  public static boolean isLoadTestXmlTemplateSet(File file) throws IOException {
    
    // This uses the same case-sensitive ".xml" name filter as isLoadTestXmlTemplate.
    if (!file.getName().endsWith(".xml"))
      return false; 

    // check for XML tag
    BufferedReader brdr=null;
    try {
      int maxReadLines=3;
      brdr = new BufferedReader(new FileReader(file));
      String s = brdr.readLine();
      
      while (s!=null) {
        // This works like isLoadTestXmlTemplate: exact match after trimming, letter case ignored,
        // within three non-blank lines.
        if (s.trim().equalsIgnoreCase("<loadTestTemplateSet>")) {
          brdr.close();
          return true;
        }
        if (s.trim().length() > 0)
          maxReadLines--;
        if (maxReadLines <= 0) {
          brdr.close();
          return false;
        }
        s=brdr.readLine();  
      }
      
    } catch (Exception  ex) {
      try {
        if (brdr!=null)
          brdr.close();
      } catch (Exception  ex1) {}
  
      return false;
    }
    
    return false;
  }

  /**
   * checks wether a *.class file contains a valid Loadtest plugin class
   * 
   * @param file
   *          File
   * @return checked class loader or null if not a Loadtest plugin
   */
  public static GenericPluginClassLoader isLoadtestPlugin(File file) {
    
    // The suffix check is case-sensitive, so "X.CLASS" returns null without being read.
    if (!file.getName().endsWith(".class"))
      return null;
    
    try {
    
      // The loader is returned to the caller when all checks pass, so the class it defined from
      // the file remains available.
      GenericPluginClassLoader cloader = new GenericPluginClassLoader();
      // The steps run in order: define, validate, then check the plugin interface. Any failing
      // step returns null.
      cloader.defineClass(file);
      if (!cloader.isValid())
        return null;
      
      if (!cloader.implementsLoadtestPluginInterface())
        return null;
  
      return cloader;

    } catch (Exception  ex) {
      return null;
    } catch (Error  ex) {
      return null;
    }
  }
  
  /**
   * checks wether an XML file has the tag
   * "&lt;loadTestPluginTemplate&gt;" as XML encoding header
   * 
   * @param file
   *          File
   * @return boolean
   */
  public static boolean isLoadtestPluginTemplate(File file) {
    
    // The name must end exactly, and case-sensitively, with "_LT_PluginTemplate.xml", which is
    // stricter than the other template checks.
    if (!file.getName().endsWith("_LT_PluginTemplate.xml"))
      return false; 
    
    // check for XML tag
    BufferedReader brdr=null;
    try {
      int maxReadLines=3;
      brdr = new BufferedReader(new FileReader(file));
      String s = brdr.readLine();
      
      while (s!=null) {
        // This uses the same three-non-blank-line scan as the other template checks, with a
        // different tag.
        if (s.trim().equalsIgnoreCase("<loadTestPluginTemplate>")) {
          brdr.close();
          return true;
        }
        if (s.trim().length() > 0)
          maxReadLines--;
        if (maxReadLines <= 0) {
          brdr.close();
          return false;
        }
        s=brdr.readLine();  
      }
      
    } catch (Exception  ex) {
      try {
        if (brdr!=null)
          brdr.close();
      } catch (Exception  ex1) {}
  
      return false;
    }
    
    return false;
  }
  
  /**
   * determines wether a file contains a serialised ProxyDataDump
   * 
   * @param filename
   *          filename of serialised ProxyDataDump instance (file extension:
   *          *.prxdat)
   * @return boolean
   */
  public static boolean isProxyDataDump(String filename) {
    // This is decided by the ".prxdat" suffix alone, ignoring letter case; the content is not
    // opened.
    filename = filename.toLowerCase();
    if (filename.endsWith(".prxdat"))
      return true;
    return false;
  }

  /**
   * reads a serialised ProxyDataDump partially
   * 
   * @param file
   *          File
   * @return ProxyDataDump
   */
  public static ProxyDataDump readProxyDataDumpPartially(File file) {

    ProxyDataDump dd = null;
    DataInputStream din = null;

    try {

      dd = new ProxyDataDump();
      // The dump is read from the raw file stream with no decompression, unlike
      // readPerformanceDataPartially.
      din = new DataInputStream(new FileInputStream(file));

      dd.readObjectPartially(din);
      din.close();
      // Clearing din marks the stream as already closed, for the cleanup in the catch block.
      din = null;

      return dd;

    } catch (Exception  ex) {
      // Every failure is printed and returned as null, so a null result can mean a missing,
      // truncated or malformed file.
      ex.printStackTrace();

      try {
        if (din != null)
          din.close();
      } catch (Exception  ex1) {
      }

      return null;
    }
  }

  /**
   * determines wether a file contains a serialised PagePageScanner
   * 
   * @param filename
   *          filename of PagePageScanner instance (file extension: *.prxscn)
   * @return boolean
   */
  public static boolean isPagePageScannerFile(String filename) {
    // This is decided by the ".prxscn" suffix alone, ignoring letter case.
    filename = filename.toLowerCase();
    if (filename.endsWith(".prxscn"))
      return true;
    return false;
  }

  /**
   * determines wether a file contains a serialised PerformanceData
   * 
   * @param filename
   *          filename of serialised PerformanceData instance (file extension:
   *          *.prxres)
   * @return boolean
   */
  public static boolean isPerformanceData(String filename) {
    // This is decided by the ".prxres" suffix alone, ignoring letter case.
    filename = filename.toLowerCase();
    if (filename.endsWith(".prxres"))
      return true;
    return false;
  }

  /**
   * reads a serialised PerformanceData partially
   * 
   * @param file
   *          File
   * @return PerformanceData
   */
  public static PerformanceData readPerformanceDataPartially(File file) {

    PerformanceData pd = null;
    DataInputStream din = null;

    try {

      pd = new PerformanceData();
      // Performance data files are read through an InflaterInputStream, so they must be
      // zlib-deflated; a plain file fails and returns null.
      din = new DataInputStream(new InflaterInputStream(new FileInputStream(file)));

      pd.readObjectPartially(din);
      din.close();
      din = null;

      return pd;

    } catch (Exception  ex) {
      ex.printStackTrace();

      try {
        if (din != null)
          din.close();
      } catch (Exception  ex1) {
      }

      return null;
    }
  }

  /**
   * determines wether a file contains a CSV table exported by the PrxSniff GUI
   * 
   * @param filename
   *          filename of PrxSniff GUI performance data table CSV export file
   *          (file extension: *.csv)
   * @return boolean
   */
  public static boolean isCsvDataExport(String filename) {
    // Any ".csv" file counts, whatever its content.
    filename = filename.toLowerCase();
    if (filename.endsWith(".csv"))
      return true;
    return false;
  }

  /**
   * determines wether a file contains a MS Windows command file
   * 
   * @param filename
   *          (file extension: *.bat)
   * @return boolean
   */
  public static boolean isWindowsScriptFile(String filename) {
    filename = filename.toLowerCase();
    if (filename.endsWith(".bat")) {
      // The whole lowercased argument is compared, so "SETENV.BAT" is excluded but a path such as
      // "bin/setenv.bat" is not. The argument must therefore be a bare name.
      if (filename.compareTo("setenv.bat") == 0)
        return false;
      return true;
    }
    return false;
  }

  /**
   * determines wether a file is a PrxSniffer jar file
   * 
   * @param filename
   *          (file extension: *.jar)
   * @return boolean
   */
  public static boolean isPrxJar(String filename) {
    filename = filename.toLowerCase();
    // The first "jar" must start after position 8. Example: "prxsniff.jar" has index 9 and returns
    // true, while "prxsniffjar" has index 8 and returns false. "jar" need not be the extension.
    if (filename.startsWith("prxsniff") && filename.indexOf("jar") > "prxsniff".length())
      return true;
    return false;
  }
  
  /**
   * determines wether a ZIP file contains a HTTP load test program
   * (class syteto.utils.HttpLoadTest need to be implemented by a Java program
   * in the ZIP file)
   * 
   * @param file
   *          ZIP file (file extension: *.zip)
   * @return boolean
   */
  public static boolean isZipFileWithLoadTestProgram(File file) throws IOException {

    // isZipFile is reused here, so the suffix check ignores letter case.
    if (!isZipFile(file.getName()))
      return false;
    
    try {
  
      byte[] classBytes;
      int      classBytesOffset;
      int      classBytesReadLast;
  
      // A corrupt or unreadable archive throws inside the try, which prints the error and returns
      // false.
      ZipFile zf = new ZipFile(file);
      Enumeration zipEntries = zf.entries();
      ZipEntry zipEntry;
      BufferedInputStream fis;
      while (zipEntries.hasMoreElements()) {
        
        zipEntry = (ZipEntry)zipEntries.nextElement();
        String filename = zipEntry.getName();
        
        // Entries are visited in archive order, and only names ending in ".class" (any case) are
        // buffered, using the size from the entry header. If that size is unknown, getSize returns
        // -1, the array allocation throws, and the method returns false.
        if ( filename.toLowerCase().endsWith(".class") ) {
          
          // read class bytes into byte array
          classBytes       = new byte[(int)zipEntry.getSize()];
          fis    = new BufferedInputStream(zf.getInputStream(zipEntry));
          classBytesOffset = 0;
          // This is the same fill loop as in isLoadTestProgram, including the break needed when
          // the buffer is full.
          classBytesReadLast = fis.read(classBytes, 0, classBytes.length - classBytesOffset);
      
          while (classBytesReadLast != -1) {
            classBytesOffset += classBytesReadLast;
            if (classBytesOffset == classBytes.length)
              break;
            classBytesReadLast = fis.read(classBytes,
                classBytesOffset,
                classBytes.length-classBytesOffset);
          }
          fis.close();
      
          // The first qualifying class ends the scan early; each entry is tested on its own in a
          // new loader.
          if (isLoadTestClass(classBytes)) {
            zf.close();
            return true;
          }
          
        }
      }
      // No .class entry was a load test, so the method returns false.
      zf.close();
  
    } catch (Exception  ex) {
      ex.printStackTrace();
      return false;
    }

    return false;
  }

}
