/*
 * Command-line converter that reads a recorded proxy session dump, named by the first argument,
 * and writes an equivalent load-test program as Java source into the working directory. After the
 * key check, the -test, -tz and -dgs options are parsed; -test sets a local content-test code, and
 * -tz and -dgs set static fields of ProxySnifferSettings before the dump is read and the code
 * generated. Each record of the dump is copied into a DisplayListCache, which
 * CreateLoadtestProgram turns into source together with the dump's variable handlers. The exit
 * status reports the outcome: -1 after help, 0 after writing, -2 on any exception.
 */
package syteto.generator;

import syteto.keymanager.common.TestKey;
import syteto.proxysniffer.ProxyDataDump;
import syteto.proxysniffer.ProxyDataRecord;
import syteto.proxysniffer.ProxySnifferSettings;
import syteto.utils.ParseArgs;
import syteto.webadmininterface.DisplayListCache;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Vector;

// ==========================================================
public class PageScannerSessionToJava {
// ==========================================================

  // ------------------------------------------------
  public static void main(String[] vArg) {
  // ------------------------------------------------

   // help option
   if (ParseArgs.hasOption(vArg, "-h") ||
       ParseArgs.hasOption(vArg, "-help")
       ||(vArg.length==0)
   ) {
     System.out.println();
     System.out.println("Help PageScannerSessionToJava");
     System.out.println("-----------------------------");
     System.out.println();
     System.out.println("usage: java PageScannerSessionToJava <input-file> [options]");
     System.out.println();
     System.out.println("options:");
     System.out.println("");
     System.out.println("-tz <timezone>             ->> set time zone (default = ECT)");
     System.out.println("-dgs a|c                   ->> set number format (decimal group separator) a = '  c = ,");
     System.out.println("-test heuristic|size|none  ->> set the content test algorithm (default = heuristic)");
     System.out.println("");
     System.out.println("-h                         ->> display this help text");
     System.out.println("-help                      ->> display this help text");
     System.out.println("");
     System.out.println("----------------------------------------");
     System.out.println("");
     System.out.println("exit status:");
     System.out.println("");
     System.out.println(" -2 = internal error");
     System.out.println(" -1 = convert not started");
     System.out.println("  0 = convert normal terminated");
     System.out.println("");
     System.exit(-1);
   }

   // Any exception from here on, including a missing or unreadable input file, is printed and
   // turns into exit status -2.
   try {
	   
     // validate license key
     TestKey tk = new TestKey();
     tk.validate(true, true);
     // The key is kept in a static field of ProxySnifferSettings before any option is applied or
     // data read.
     ProxySnifferSettings.key = tk.getKey();
     
     
     // 0 = heuristic, 1 = size, 2 = none
     int contentTestAlgorithm = 0;
     // Get the options -test
     String contentTest = ParseArgs.getString(vArg, "-test");
     // The two tests are independent; any value other than size or none, including heuristic,
     // leaves code 0.
     if (contentTest!=null) {
       if (contentTest.equalsIgnoreCase("size")) {
         contentTestAlgorithm = 1;
       }  
       if (contentTest.equalsIgnoreCase("none")) {
         contentTestAlgorithm = 2;
       }
     }
     
     // Get the options -tz
     String tz = ParseArgs.getString(vArg, "-tz");
     if (tz!=null) {
       ProxySnifferSettings.setTimeZone(tz);
     }
     
     // Get the options -dgs (decimal group separator)
     String dgs = ParseArgs.getString(vArg, "-dgs");
     // Only a or c change the separator; any other value leaves the existing default untouched.
     if (dgs!=null) {
       if (dgs.equalsIgnoreCase("a")) {
         ProxySnifferSettings.defaultNumberGroupingSeparator = '\'';
       }
       if (dgs.equalsIgnoreCase("c")) {
         ProxySnifferSettings.defaultNumberGroupingSeparator = ',';
       }
     }
     
     // read data (ProxyDataDump)
     File f = new File(vArg[0]);
     DataInputStream dis = new DataInputStream(new FileInputStream(f));
     ProxyDataDump pdd = new ProxyDataDump(f.getName());
     
     // The whole dump is consumed by readObject before the stream is closed.
     pdd.readObject(dis);
     dis.close();

     // set default filename
     String fn = f.getName();
     // The base name is cut at the first dot, so session.v2.dat gives session; a dot at index 0
     // keeps the whole name, so .rec becomes .rec.java.
     int i = fn.indexOf(".");
     if (i>0) {
       fn=fn.substring(0, i);
     }

     // load data into DisplayList
     DisplayListCache dlc = new DisplayListCache();
     Vector pdr = pdd.getProxyData();
     // add data to the dlc
     for (int k=0; k<pdr.size(); k++) {
       // Each record is added with its position in the dump passed as both index arguments, so the
       // cache keeps dump order.
       dlc.add((ProxyDataRecord)pdr.elementAt(k), k , k);
     }    

     // create PrintWriter
     PrintWriter out = new PrintWriter(new FileWriter(fn+".java"));
     
     //create and write loadtest program
     CreateLoadtestProgram clp = new CreateLoadtestProgram(null, contentTestAlgorithm, fn);
     // These settings must be applied before write is called; the numeric codes are handed
     // unchanged to CreateLoadtestProgram.
     clp.setHttpProtocolVersion(1);                        
     clp.setCodeStructureModel(2);
     clp.setCharEncoding(2);
     clp.write(dlc, null, pdd.getVarSourceHandler(), pdd.getVarHandler(), out);

     // Closing flushes the generated source; without it the output file could stay incomplete.
     out.close();

    System.out.println(); 
    System.out.println("web session converted to load test program:");
    System.out.println("- " + fn + ".java");
	  
    System.out.println("[end of list]");  

    System.exit(0);
      
    }
    catch (Exception e) {
	    e.printStackTrace();

      System.exit(-2);
    }
  }

}
