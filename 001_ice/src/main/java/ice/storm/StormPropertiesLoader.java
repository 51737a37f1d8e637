/*
 * Parses a UTF-8, line-oriented properties stream into plugin descriptions and an
 * extension-to-content-type map. A line ending in ':' opens a section: 'pilot' and 'scripter'
 * sections gather key=value fields into PilotInfo or ScripterInfo objects appended to infos or
 * scripters. Any other header names a content type, and the section's file_extensions are written
 * into the caller's map. Fields build up over lines that end in a backslash, and a record is
 * emitted only on a key=value line without one, after which most fields are cleared.
 */
package ice.storm;

import ice.util.encoding.ReaderUTF8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

  class StormPropertiesLoader 
{

  /**
   * Gains one PilotInfo per complete pilot record, in stream order, and keeps them across calls.
   */
  Vector infos = new Vector();
  /**
   * Same for complete scripter records.
   */
  Vector scripters = new Vector();
  
  /**
   * Reads to end of stream, then closes the reader; a later mapping for the same extension
   * overwrites the earlier one in loadTypeMap.
   */
  void loadProperties(InputStream in, Hashtable loadTypeMap) throws IOException
  {
    // Section kind: 0 for a content-type header, 1 for pilot, 2 for scripter.
    int phase = 0;
    String name = null, version = null, author = null, descr = null;
    String ctypes = null, exts = null, cn = null, urls = null, aliases = null;
    BufferedReader r = new BufferedReader(new ReaderUTF8(in));
    String line = r.readLine();
    while (line != null) {
      if (!line.startsWith("#")) {
        // An entry is complete only on a line without a trailing backslash
        boolean entryComplete = false;
        if (!line.endsWith("\\"))
          entryComplete = true;
        else {
          // On a continuation line, text from the first ';' on is dropped along with the
          // backslash, so "name = Foo; note \" keeps "name = Foo".
          int i = line.indexOf(";");
          if (i < 0)
            line = line.substring(0, line.length() - 1);
          else
            line = line.substring(0, i);
        }
        line = line.trim();
        if (line.endsWith(":")) {
          // A header such as "text/html:" keeps "text/html" as the content type for the
          // file_extensions line that follows.
          String token = line.substring(0, line.length()-1);
          if (token.equals("pilot"))
            phase = 1;
          else if (token.equals("scripter"))
            phase = 2;
          else {
            ctypes = token;
            phase = 0;
          }
        }
        else if (line.indexOf('=') >= 0) {
          // Only the first '=' separates key from value, so a value may itself contain '='; keys
          // are matched by prefix.
          String val = line.substring(line.indexOf('=')+1).trim();
          // Some keys count only in one section kind: file_extensions for content types,
          // content_types for pilots, aliases for scripters, while description counts everywhere.
          if (line.startsWith("file_extensions") && phase == 0)
            exts = val.replace(',', ' ');
          else if (line.startsWith("description"))
            descr = val;
          else if (line.startsWith("name") && phase > 0)
            name = val;
          else if (line.startsWith("version") && phase > 0)
            version = val;
          else if (line.startsWith("author") && phase > 0)
            author = val;
          else if (line.startsWith("classname") && phase > 0)
            cn = val;
          else if (line.startsWith("urls") && phase > 0)
            urls = val.replace(',', ' ');
          else if (line.startsWith("content_types") && phase == 1)
            ctypes = val.replace(',', ' ');
          else if (line.startsWith("aliases") && phase == 2)
            aliases = val.replace(',', ' ');
          // Header lines never reach this point, so only a key=value line without a trailing
          // backslash emits a record.
          if (entryComplete) {
            if (phase == 0) {
              if (ctypes != null && exts != null) {
                // Under "text/html:", "file_extensions = htm,html" becomes "htm html", mapping
                // both htm and html to text/html.
                String[] tk = splitTokens(exts);
                for (int i = 0; i < tk.length; i++)
                  loadTypeMap.put(tk[i], ctypes); 
              }
            }
            else if (phase == 1) {
              // Version, author and description may be missing; name,
              // class name and content types are required.
              if (name != null && 
                  cn != null &&
                  ctypes != null) {
                if (version == null)
                  version = "0";
                if (author == null)
                  author = "";
                if (descr == null)
                  descr = "";
                PilotInfo pi = new PilotInfo();
                pi.name      = name;
                pi.version   = version;
                pi.author    = author;
                pi.description = descr;
                pi.className   = cn;
                pi.supportedContentTypes = splitTokens(ctypes);
                // Strings the URL constructor rejects are skipped, so codeBaseURLs can be shorter
                // than the urls list, or empty.
                String[] us = splitTokens(urls);
                Vector Vurl = new Vector();
                for (int i = 0; i < us.length; i++) {
                  try {
                    Vurl.addElement(new URL(us[i]));
                  } catch (Exception ex) {}
                }
                URL[] b = new URL[Vurl.size()];
                Vurl.copyInto(b);
                pi.codeBaseURLs = b;
                infos.addElement(pi);
              }
            }
            else {
              // phase = 2
              if (name != null && 
                  cn != null &&
                  aliases != null) {
                if (version == null)
                  version = "0";
                if (author == null)
                  author = "";
                if (descr == null)
                  descr = "";
                ScripterInfo si = new ScripterInfo();
                si.name      = name;
                si.version   = version;
                si.author    = author;
                si.description = descr;
                si.className   = cn;
                // Scripters need aliases where pilots need content types.
                si.aliases = splitTokens(aliases);
                String[] us = splitTokens(urls);
                Vector Vurl = new Vector();
                for (int i = 0; i < us.length; i++) {
                  try {
                    Vurl.addElement(new URL(us[i]));
                  } catch (Exception ex) {}
                }
                URL[] b = new URL[Vurl.size()];
                Vurl.copyInto(b);
                si.codeBaseURLs = b;
                scripters.addElement(si);
              }
            }
            // Reset all variables except the aliases
            name = null; version = null; author = null; descr = null;
            ctypes = null; exts = null; cn = null; urls = null;
          }
        }
      }
      line = r.readLine();
    }
    r.close();
  }
  
  /**
   * Splits on whitespace, which is why commas were replaced by spaces; null gives an empty array,
   * so an absent urls list needs no check.
   */
  private String[] splitTokens(String s) {
    if (s == null)
      return new String[0];
    StringTokenizer st = new StringTokenizer(s);
    String[] tk = new String[st.countTokens()];
    int n = 0;
    while (st.hasMoreTokens())
      tk[n++] = st.nextToken();
    return tk;
  }
  
}
